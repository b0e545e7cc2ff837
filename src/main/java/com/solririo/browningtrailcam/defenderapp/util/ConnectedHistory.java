/*
 * Keeps small string maps in private SharedPreferences files, one file per caller-given key:
 * Bluetooth device address to name, and Wi-Fi BSSID to SSID. A single instance built on the
 * application context serves all callers. Each method opens the named file afresh, so nothing is
 * cached between calls.
 */
package com.solririo.browningtrailcam.defenderapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solririo.browningtrailcam.defenderapp.item.BLEDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConnectedHistory {

    private static ConnectedHistory instance = null;
    private Context mContext;

    private ConnectedHistory(Context context) {
        mContext = context;
    }

    /**
     * The first call fixes the context; later calls return the same instance whatever they pass.
     */
    public static ConnectedHistory getInstance(Context context, String token) {
        if (instance == null)
       {
            instance = new ConnectedHistory(context.getApplicationContext() );
        }
        return instance;
    }

    /**
     * An address already stored gets its name overwritten, so each address appears once; apply
     * writes to disk in the background.
     */
    public void connectedHistoryWrite(String key, String devName, String devAddr) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(devAddr, devName);

        editor.apply();
    }

    public List<BLEDevice> connectedHistoryRead(String key) {
        List<BLEDevice> connectedList = new ArrayList<BLEDevice>();
        SharedPreferences sharedPref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);

        // getAll gives the entries in no guaranteed order, so the list order is not stable between
        // reads.
        Map<String, ?> prefKeys = sharedPref.getAll();

        // Each entry maps a device address to its name
        for (Map.Entry<String, ?> entry : prefKeys.entrySet()) {
            // Values are read with toString, so a key also used by saveConnectedWifi would list
            // its BSSID-to-SSID pairs here as devices.
            String  nameStr = entry.getValue().toString();
            String  addrStr = entry.getKey();


            BLEDevice bleDevice = new BLEDevice(0,nameStr, addrStr, 0);
            connectedList.add(bleDevice);
            Log.i("connectedHistoryRead", nameStr + " " + addrStr);
        }

        return connectedList;
    }

    public boolean isDeviceInConnectedHistory(String key, String addr) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        // Presence is tested by the lookup returning non-null, with null as the default.
        String name = sharedPref.getString(addr, null);
        if(name != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public void connectedHistoryDelete(String key, String addr) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(addr);
        editor.apply();
    }

    /**
     * Uses the same layout as the device history, with the BSSID as key and the SSID as value; a
     * repeated BSSID overwrites.
     */
    public void saveConnectedWifi(String key, String bssid, String ssid) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(bssid, ssid);
        editor.apply();
    }

    public boolean isConnectedWifi(String key, String bssid) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        String name = sharedPref.getString(bssid, null);
        if(name != null) {
            return true;
        }
        else {
            return false;
        }
    }
}
