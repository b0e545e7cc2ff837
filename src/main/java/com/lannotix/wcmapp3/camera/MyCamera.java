/*
 * Bundles one camera SDK session with the five clients that initCamera takes from it: property,
 * control, playback, preview and video playback. Callers prepare the session through getSDKsession
 * first, then call initCamera. The wrappers read the clients through the getters.
 */
package com.lannotix.wcmapp3.camera;

import com.lannotix.wcmapp3.SDKAPI.SDKSession;
import com.lannotix.wificam.customer.ICatchWificamControl;
import com.lannotix.wificam.customer.ICatchWificamPlayback;
import com.lannotix.wificam.customer.ICatchWificamPreview;
import com.lannotix.wificam.customer.ICatchWificamProperty;
import com.lannotix.wificam.customer.ICatchWificamSession;
import com.lannotix.wificam.customer.ICatchWificamVideoPlayback;
import com.lannotix.wificam.customer.exception.IchInvalidSessionException;

/**
 * The Wi-Fi camera: its SDK session and the clients taken from it by initCamera.
 */
public class MyCamera {
	/**
	 * Created with the camera and never replaced, so every client comes from this one session.
	 */
	private SDKSession sdkSession = new SDKSession();
	private ICatchWificamProperty propertyClient;
	private ICatchWificamControl actionClient;
	private ICatchWificamPlayback playbackClient;
	private ICatchWificamPreview previewStreamClient;
	private ICatchWificamVideoPlayback videoPlaybackClient;

	public SDKSession getSDKsession() {
		return sdkSession;
	}

	/**
	 * Needs the session prepared; the clients stay null otherwise.
	 */
	public void initCamera() {
		ICatchWificamSession session = sdkSession.getSDKSession();
		// The clients are taken in this order. If one getter throws, the clients before it are
		// kept and the rest keep their old values, which are null on the first call.
		try {
			propertyClient = session.getPropertyClient();
			actionClient = session.getControlClient();
			playbackClient = session.getPlaybackClient();
			previewStreamClient = session.getPreviewClient();
			videoPlaybackClient = session.getVideoPlaybackClient();
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
	}

	public ICatchWificamProperty getCameraPropertyClint() {
		return propertyClient;
	}

	public ICatchWificamControl getcameraActionClient() {
		return actionClient;
	}

	public ICatchWificamPlayback getplaybackClient() {
		return playbackClient;
	}

	public ICatchWificamPreview getpreviewStreamClient() {
		return previewStreamClient;
	}

	public ICatchWificamVideoPlayback getVideoPlaybackClient() {
		return videoPlaybackClient;
	}
}
