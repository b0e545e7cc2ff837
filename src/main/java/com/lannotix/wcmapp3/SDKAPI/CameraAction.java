/*
 * Keeps one shared object that passes event listener registration for a given event id to the
 * camera's control client, turning an invalid-session error into false.
 */
package com.lannotix.wcmapp3.SDKAPI;

import com.lannotix.wificam.customer.ICatchWificamControl;
import com.lannotix.wificam.customer.ICatchWificamListener;
import com.lannotix.wificam.customer.exception.IchInvalidSessionException;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;

/**
 * Camera events, over the control client of the camera in GlobalInfo.
 */
public class CameraAction {
	private static CameraAction instance;
	private ICatchWificamControl control;

	public static CameraAction getInstance() {
		if (instance == null) {
			instance = new CameraAction();
		}
		return instance;
	}

	/**
	 * Must run before either listener call, and again whenever GlobalInfo gets a new camera, since
	 * the client is read once here and kept.
	 */
	public void initCameraAction() {
		control = GlobalInfo.getInstance().getWifiCamera().getcameraActionClient();
	}

	public boolean addEventListener(int eventId, ICatchWificamListener listener) {
		try {
			return control.addEventListener(eventId, listener);
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean delEventListener(int eventId, ICatchWificamListener listener) {
		try {
			return control.delEventListener(eventId, listener);
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return false;
	}
}
