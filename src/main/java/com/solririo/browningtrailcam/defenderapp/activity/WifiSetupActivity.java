/*
 * Sends the user to the system Wi-Fi picker and closes itself when they come back. On the first
 * onResume it waits two seconds and opens the picker; on any later resume, which follows a return
 * from the picker, it waits two seconds and finishes.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.solririo.browningtrailcam.defenderapp.R;

public class WifiSetupActivity extends AppCompatActivity {
    // 超时常量
    private static final long TIME_DELAY_TO_WIFI_SETTINGS = 2000;

    /**
     * Cleared on the first resume, so the picker is launched only once per activity instance.
     */
    private boolean mFirstIn = true;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setup);
        mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mFirstIn) {
            mFirstIn = false;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK));
                }
            }, TIME_DELAY_TO_WIFI_SETTINGS);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, TIME_DELAY_TO_WIFI_SETTINGS);
        }
    }
}
