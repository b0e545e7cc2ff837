/*
 * Application subclass whose start-up does nothing beyond the platform default.
 */
package com.solririo.browningtrailcam.defenderapp.global;

import android.app.Application;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
