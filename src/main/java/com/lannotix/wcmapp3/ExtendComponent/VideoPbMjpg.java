package com.lannotix.wcmapp3.ExtendComponent;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.lannotix.wcmapp3.camera.MyCamera;

/**
 * LocalVideoPbMjpg on the camera's video playback client.
 */
public class VideoPbMjpg extends LocalVideoPbMjpg {

	public VideoPbMjpg(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The stream must have been started on the camera. stop() unregisters the view from its
	 * surface, so it registers again here to hear of the next surface.
	 */
	public boolean start(MyCamera camera, Handler handler) {
		// Without a camera, no callback is registered and nothing starts.
		if (camera == null) {
			return false;
		}
		getHolder().addCallback(this);
		start(camera.getVideoPlaybackClient());
		return true;
	}

	public void addVideoPbUpdateBarListener(VideoPbUpdateBarListener listener) {
		addVideoPbUpdateBarLitener(listener);
	}

	/**
	 * Adds nothing to the base listener, so callers can use this name for it.
	 */
	public interface VideoPbUpdateBarListener extends LocalMjpgVideoPbUpdateBarLitener {
	}
}
