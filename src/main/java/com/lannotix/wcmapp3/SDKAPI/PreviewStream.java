/*
 * Starts, stops and queries a preview stream on whichever preview client the caller passes,
 * through one shared instance. The only state kept is the audio choice. enableAudio and
 * disableAudio set it, and startMediaStream passes it to the client, so it must be chosen before
 * the stream starts.
 */
package com.lannotix.wcmapp3.SDKAPI;

import com.lannotix.wcmapp3.SystechWifiStreamSetting;
import com.lannotix.wcmapp3.baseItems.Tristate;
import com.lannotix.wificam.customer.ICatchWificamPreview;
import com.lannotix.wificam.customer.exception.IchInvalidSessionException;
import com.lannotix.wificam.customer.type.ICatchMJPGStreamParam;
import com.lannotix.wificam.customer.type.ICatchPreviewMode;

/**
 * The camera's live preview stream, over the preview client handed in.
 */
public class PreviewStream {
	private static PreviewStream instance;
	/**
	 * False until enableAudio is called; the clients passed to the three audio methods are not
	 * used.
	 */
	private boolean audioEnabled;

	public static PreviewStream getInstance() {
		if (instance == null) {
			instance = new PreviewStream();
		}
		return instance;
	}

	public boolean supportAudio(ICatchWificamPreview previewStreamClient) {
		// Reads the global audioForbid setting, not anything from the client.
		return !SystechWifiStreamSetting.audioForbid;
	}

	public void enableAudio(ICatchWificamPreview previewStreamClient) {
		audioEnabled = true;
	}

	public void disableAudio(ICatchWificamPreview previewStreamClient) {
		audioEnabled = false;
	}

	/**
	 * NORMAL once the stream runs, FALSE when the camera refuses it, ABNORMAL on an SDK error.
	 */
	public Tristate startMediaStream(ICatchWificamPreview previewStreamClient, ICatchMJPGStreamParam param,
			ICatchPreviewMode previewMode) {
		try {
			return previewStreamClient.start(param, previewMode, audioEnabled) ? Tristate.NORMAL : Tristate.FALSE;
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return Tristate.ABNORMAL;
	}

	public int getCodec(ICatchWificamPreview previewStreamClient) {
		try {
			return previewStreamClient.getCodec();
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public boolean stopMediaStream(ICatchWificamPreview previewStreamClient) {
		try {
			return previewStreamClient.stop();
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return false;
	}
}
