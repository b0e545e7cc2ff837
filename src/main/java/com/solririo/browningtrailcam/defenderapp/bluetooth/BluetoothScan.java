/*
 * Scans with the API 21 scanner in low-latency mode, and the stack filters advertisements to those
 * carrying the given service UUID. Each result whose name, from character 10 on, contains
 * BluetoothConnect.BBCAM_ID in any letter case is broadcast from the UI thread as
 * BLE_DEVICE_FOUND, with name, address and RSSI. The match uses that shared constant.
 */
package com.solririo.browningtrailcam.defenderapp.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(21)  
public class BluetoothScan extends ScanCallback {
	private static final String TAG = "BluetoothScan";
	private Activity mActivity;
	private ScanSettings mScanSettings;
    private List<ScanFilter> mScanFilters;

    private String mBBCamID;
   
   public BluetoothScan(Activity activity, String serviceUUID, String BBCamID) {
      mActivity = activity;
      
      mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(); 
      mScanFilters = new ArrayList<ScanFilter>();
      ScanFilter.Builder mBuilder = new ScanFilter.Builder();
      // UUID.fromString throws IllegalArgumentException on a malformed serviceUUID, so
      // construction fails.
      mBuilder.setServiceUuid(new ParcelUuid(UUID.fromString(serviceUUID)));
      mScanFilters.add(mBuilder.build());
      
      mBBCamID = BBCamID;
   }
   
   public void scanLeDevice(boolean enable) {     
      // getBluetoothLeScanner returns null while Bluetooth is off, and then nothing happens.
      if (BluetoothAdapter.getDefaultAdapter() != null) {
         if (enable) {
            if (BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null)
               BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(mScanFilters, mScanSettings, this);
         } else {
            if (BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null)
               BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(this);
         }
      }
   }   
   
   @Override
   public void onScanResult(int callbackType, final ScanResult result) {
      Log.i("Bluetooth.onScanResult", result.toString());
      final String deviceName = result.getDevice().getName();
      final String deviceAddress = result.getDevice().getAddress();
      final int deviceRSSI = result.getRssi();      
      
      // Example: "ABCDEFGHIJbtcb01" gives "btcb01", which upper-cased contains "BTCB" and is
      // reported. Null names, and names of 10 characters or fewer, give "" and are never reported.
      final String CamID = (!TextUtils.isEmpty(deviceName) && deviceName.length() > 10) ? deviceName.substring(10, deviceName.length()) : "";
      
      mActivity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (CamID.toUpperCase().contains(BluetoothConnect.BBCAM_ID)) {
               broadcastUpdate(BluetoothConnect.BLE_DEVICE_FOUND, deviceName, deviceAddress, deviceRSSI);
            }
         }
      });
   }
   
   @Override
   public void onBatchScanResults(List<ScanResult> result) {
      
   }
   
   @Override
   public void onScanFailed(int errorCode) {
      
   }
   
   private void broadcastUpdate(final String action, String name, String address, int rssi) {
      final Intent intent = new Intent(action);
      intent.putExtra("name", name);
      intent.putExtra("addr", address);
      intent.putExtra("rssi", rssi);

      mActivity.sendBroadcast(intent);
   }
}
