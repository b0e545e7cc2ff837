/*
 * Turns the system's Wi-Fi network state broadcast into one of two app actions, so other parts of
 * the app can listen for a plain connected or disconnected signal.
 */
package com.solririo.browningtrailcam.defenderapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Relays the phone's Wi-Fi network state changes as ACTION_WIFI_CONNECT when connected and
 * ACTION_WIFI_DISCON when not.
 */
public class WifiReceiver extends BroadcastReceiver {

    private static final String TAG = "WifiReceiver";

    public static final String ACTION_WIFI_CONNECT = "ACTION_WIFI_CONNECT";
    public static final String ACTION_WIFI_DISCON = "ACTION_WIFI_DISCON";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, intent.toString());

        // Any other action the receiver gets is only logged.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Without a NetworkInfo extra there is no state to relay, so nothing is sent.
            if (info == null) {
                return;
            }
            context.sendBroadcast(new Intent(info.isConnected() ? ACTION_WIFI_CONNECT : ACTION_WIFI_DISCON));
        }
    }

}
