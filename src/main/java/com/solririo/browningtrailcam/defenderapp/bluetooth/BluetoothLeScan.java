/*
 * Scans with the adapter API used below API 21 and reports each advertisement whose local name
 * carries the expected camera ID. The name is read from the raw scan record through
 * BluetoothAdvData, not from the device object. Matches are broadcast from the UI thread as
 * BLE_DEVICE_FOUND with name, address and RSSI.
 */
package com.solririo.browningtrailcam.defenderapp.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public class BluetoothLeScan implements BluetoothAdapter.LeScanCallback {
   private static final String TAG = "BluetoothLeScanCallback";
   private Activity mActivity;
   private String mBBCamID;
   
   public BluetoothLeScan(Activity activity, String BBCamID) {
      mActivity = activity;
      mBBCamID = BBCamID;
   }
   
   /**
    * This object is the scan callback, so stopping needs the same instance that started the scan.
    */
   public void scanLeDevice(boolean enable) {     
      if (enable) {
         if (BluetoothAdapter.getDefaultAdapter() != null)
            BluetoothAdapter.getDefaultAdapter().startLeScan(this);
      } else {
         if (BluetoothAdapter.getDefaultAdapter()!= null)
            BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
      }
   }   

   @Override
   public void onLeScan(BluetoothDevice device, int rssi,
                     byte[] scanRecord) {                 
      BluetoothAdvData btData = new BluetoothAdvData(scanRecord);
      final String deviceName = btData.getDeviceName();
      final String deviceAddress = device.getAddress();
      final int deviceRSSI = rssi;      
      // The ID is exactly characters 10 to 13; for example, a 14-character name ending in "BTCB"
      // gives "BTCB". Shorter names give null, so equals fails and they are never reported.
      final String CamID = (deviceName.length() >= 14) ? deviceName.substring(10, 14) : null;
      
      mActivity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (mBBCamID.equals(CamID)) {
               broadcastUpdate(BluetoothConnect.BLE_DEVICE_FOUND, deviceName, deviceAddress, deviceRSSI);
            }
         }
      });                
   }   
   
   private void broadcastUpdate(final String action, String name, String address, int rssi) {
      final Intent intent = new Intent(action);
      intent.putExtra("name", name);
      intent.putExtra("addr", address);
      intent.putExtra("rssi", rssi);
      mActivity.sendBroadcast(intent);
   } 
}
