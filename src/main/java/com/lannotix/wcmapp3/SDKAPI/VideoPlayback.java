/*
 * Keeps one shared instance that caches a video playback client: either the one from GlobalInfo's
 * camera or one the caller supplies, whichever init ran last. Every other method forwards one call
 * to that client.
 */
package com.lannotix.wcmapp3.SDKAPI;

import com.lannotix.wificam.customer.ICatchWificamVideoPlayback;
import com.lannotix.wificam.customer.exception.IchAudioStreamClosedException;
import com.lannotix.wificam.customer.exception.IchCameraModeException;
import com.lannotix.wificam.customer.exception.IchInvalidSessionException;
import com.lannotix.wificam.customer.exception.IchSocketException;
import com.lannotix.wificam.customer.exception.IchStreamNotRunningException;
import com.lannotix.wificam.customer.type.ICatchAudioFormat;
import com.lannotix.wificam.customer.type.ICatchFile;
import com.lannotix.wificam.customer.type.ICatchVideoFormat;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;

/**
 * Plays a camera video, over the video playback client of the camera in GlobalInfo or the one
 * handed in. SDK errors give false, 0 or null.
 */
public class VideoPlayback {
	private static VideoPlayback instance;
	private ICatchWificamVideoPlayback videoPlayback;

	public static VideoPlayback getInstance() {
		if (instance == null) {
			instance = new VideoPlayback();
		}
		return instance;
	}

	/**
	 * Reads the client once; call this again after GlobalInfo gets a new camera.
	 */
	public void initVideoPlayback() {
		videoPlayback = GlobalInfo.getInstance().getWifiCamera().getVideoPlaybackClient();
	}

	/**
	 * Lets a caller drive a client it already holds, replacing any client taken from GlobalInfo.
	 */
	public void initVideoPlayback(ICatchWificamVideoPlayback videoPlayback) {
		this.videoPlayback = videoPlayback;
	}

	public boolean startPlaybackStream(ICatchFile file) {
		try {
			return videoPlayback.play(file);
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean pausePlayback() {
		try {
			return videoPlayback.pause();
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean resumePlayback() {
		try {
			return videoPlayback.resume();
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean stopPlaybackStream() {
		try {
			return videoPlayback.stop();
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * In hundredths of a second, the unit of the progress bar.
	 */
	public int getVideoDuration() {
		try {
			// Multiplies before the int cast, so a length of 12 gives 1200.
			return (int) (videoPlayback.getLength() * 100);
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public ICatchVideoFormat getVideoFormat() {
		try {
			return videoPlayback.getVideoFormat();
		} catch (IchSocketException | IchCameraModeException | IchInvalidSessionException
				| IchStreamNotRunningException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Also false when the session is invalid, so a video without audio and a lost link look the
	 * same here.
	 */
	public boolean containsAudioStream() {
		try {
			return videoPlayback.containsAudioStream();
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return false;
	}

	public ICatchAudioFormat getAudioFormat() {
		try {
			return videoPlayback.getAudioFormat();
		} catch (IchInvalidSessionException | IchAudioStreamClosedException e) {
			e.printStackTrace();
		}
		return null;
	}
}
