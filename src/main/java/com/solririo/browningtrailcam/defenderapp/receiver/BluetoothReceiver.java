/*
 * Turns low-level BLE events, broadcast under BluetoothConnect's action names, into this app's
 * ACTION_DEVICE_* broadcasts that carry name and addr extras plus either rssi or data. onReceive
 * logs every extra, saves the context, then picks a branch by action. The connect and disconnect
 * branches also update the current device held in GlobalInfo before rebroadcasting. The two
 * private helpers send through the saved context, so it must be stored before either is called.
 * Actions other than the four matched ones are logged and then dropped.
 */
package com.solririo.browningtrailcam.defenderapp.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.solririo.browningtrailcam.defenderapp.bluetooth.BluetoothConnect;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.item.BLEDevice;

import java.util.List;

public class BluetoothReceiver extends BroadcastReceiver {

    private static final String TAG = "BluetoothReceiver";

    public static final String ACTION_DEVICE_FOUND ="ACTION_DEVICE_FOUND";
    public static final String ACTION_DEVICE_CONNECT ="ACTION_DEVICE_CONNECT";
    public static final String ACTION_DEVICE_DISCON ="ACTION_DEVICE_DISCON";
    public static final String ACTION_DEVICE_DATA_ACK ="ACTION_DEVICE_DATA_ACK";
    public static final String ACTION_DEVICE_WRITE_RSP ="ACTION_DEVICE_WRITE_RSP";

    /**
     * Context of the broadcast being handled, replaced on each onReceive and read by both send
     * helpers.
     */
    private Context mContext;

    public BluetoothReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, intent.toString());

        StringBuilder sb = new StringBuilder();
        sb.append("Extras { ");

        // Dumps every extra as key=value for debugging; each value is read with toString, so every
        // extra value is expected to be non-null.
        for (String key: intent.getExtras().keySet())
        {
            sb.append(key + "=" + intent.getExtras().get(key).toString() + " ");
        }
        sb.append("}");

        Log.i(TAG, sb.toString());

        mContext = context;

        if (intent.getAction().equals(BluetoothConnect.BLE_DEVICE_FOUND)) {
            String devName = intent.getExtras().getString("name");
            String devAddr = intent.getExtras().getString("addr");
            int    rssi    = intent.getExtras().getInt("rssi");

            broadcastUpdate(ACTION_DEVICE_FOUND, devName, devAddr, rssi);
        }
        else if (intent.getAction().equals(BluetoothConnect.BLE_DEVICE_CONNECT)) {
            // The connect branch reads none of the incoming extras; the device is found by asking
            // BluetoothConnect for its connected devices.
            BluetoothDevice bDev = getConnectedDevice();
            // Only names longer than ten characters pass, and only their first ten are kept, so a
            // 14-character name becomes its first 10. A missing, empty or shorter name sends no
            // connect broadcast and leaves GlobalInfo unchanged.
            if(bDev != null && !TextUtils.isEmpty(bDev.getName()) && bDev.getName().length() > 10) {
                String devName  = bDev.getName().substring(0,10);
                String devAddr  = bDev.getAddress();
                int   rssi = 0;

                BLEDevice bleDevice = new BLEDevice(0, devName, devAddr, 0);
                // The same device becomes both the current and the last connected one; only the
                // current one is cleared on disconnect.
                GlobalInfo.getInstance().setBLEDevice(bleDevice);
                GlobalInfo.getInstance().setLastConnectedBLEDevice(bleDevice);

                // Notifications are turned on before listeners hear of the connection.
                BluetoothConnect.getInstance().setNotification(true);

                broadcastUpdate(ACTION_DEVICE_CONNECT, devName, devAddr, rssi);
            }
        }
        else if (intent.getAction().equals(BluetoothConnect.BLE_DEVICE_DISCON)) {
            // Clears the current device; the last connected one stays.
            GlobalInfo.getInstance().setBLEDevice(null);

            String devName  = "";
            String devAddr  = "";
            int   rssi = 0;

            broadcastUpdate(ACTION_DEVICE_DISCON, devName, devAddr, rssi);
        }
        else if (intent.getAction().equals(BluetoothConnect.BLE_DEVICE_DATA_ACK)) {
            String devName = intent.getExtras().getString("name");
            String devAddr = intent.getExtras().getString("addr");
            byte[] data = intent.getExtras().getByteArray("data");

            ackBroadcastUpdate(ACTION_DEVICE_DATA_ACK, devName, devAddr, data);
        }

    }

    /**
     * Returns the first connected device of LE type, or null when the list is null or holds none.
     */
    private  BluetoothDevice getConnectedDevice() {
        BluetoothDevice btdev = null;
        List<BluetoothDevice> connectedDevList = BluetoothConnect.getInstance().getConnectedDevices();
        if(connectedDevList != null) {
            for(BluetoothDevice dev : connectedDevList) {
                if(dev.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    btdev = dev;
                    break;
                }
            }
        }

        return btdev;
    }

    /**
     * Sends on mContext, which onReceive sets before any branch runs.
     */
    private void broadcastUpdate(String action, String devName, String devAddr, int rssi) {
        Intent intent = new Intent(action);
        intent.putExtra("name", devName);
        intent.putExtra("addr", devAddr);
        intent.putExtra("rssi", rssi);

        mContext.sendBroadcast(intent);
    }

    private void ackBroadcastUpdate(String action, String devName, String devAddr, byte[] data) {
        Intent intent = new Intent(action);
        intent.putExtra("name", devName);
        intent.putExtra("addr", devAddr);
        intent.putExtra("data", data);

        mContext.sendBroadcast(intent);
    }

}
