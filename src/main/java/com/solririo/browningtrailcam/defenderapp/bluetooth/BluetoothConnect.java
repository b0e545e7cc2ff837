/*
 * Central point for scanning for cameras, opening one GATT connection and sending fixed command
 * packets. Scanning goes through BluetoothScan on API 21 and later and through BluetoothLeScan
 * below it, and stops by itself after ten seconds. Found devices, connection changes and
 * notifications come back as broadcasts sent through the activity by those classes and by
 * BluetoothGattCb. Commands are framed into 20-byte packets and written to TI_CHAR2, and
 * setNotification switches TI_CHAR1 notifications. mGatt is set only by connectToDevice and
 * cleared only by closeGatt.
 */
package com.solririo.browningtrailcam.defenderapp.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import java.util.List;
import java.util.UUID;

@TargetApi(21)
public class BluetoothConnect {
	private static final String TAG = "BluetoothConnect";
   /**
    * Created by the first three-argument getInstance call; until then getInstance() returns null.
    */
   private static BluetoothConnect instance = null;
  
   public static final String BLE_DEVICE_FOUND   = "BLE_DEVICE_FOUND";
   public static final String BLE_DEVICE_CONNECT = "BLE_DEVICE_CONNECT";
   public static final String BLE_DEVICE_DISCON  = "BLE_DEVICE_DISCON";
   public static final String BLE_DEVICE_DATA_ACK = "BLE_DEVICE_DATA_ACK";
   public static final String BLE_DEVICE_WRITE_RSP = "BLE_DEVICE_WRITE_RSP";
   
   public static final String BBCAM_ID = "BTCB";
   
   public static final String TI_SERVICE           = "0000fff0-0000-1000-8000-00805f9b34fb";
   public static final String TI_PRI_SERVICE       = "";
   public static final String TI_CHAR1              = "0000fff1-0000-1000-8000-00805f9b34fb";	//notification
   public static final String TI_CHAR2		        = "0000fff2-0000-1000-8000-00805f9b34fb";	//write 
   public static final String TI_CHAR3             = "";
   public static final String TI_CHAR4             = "";
   public static final String TI_CHAR5             = "";
   public static final String TI_CLIENT_CONFIG      = "00002902-0000-1000-8000-00805f9b34fb";  
   
   private BluetoothAdapter mBluetoothAdapter;
   private BluetoothGatt mGatt;
   
   private final long SCAN_TIMEOUT = 10 *1000;   
   /**
    * Every packet is this size. The five header bytes are length, sequence, retry, command and
    * checksum, which leaves 15 bytes for parameters.
    */
   private final int  BLUETOOTH_TOTAL_LEN  = 20;  
   private final int  BLUETOOTH_HEADER_LEN  = 5;
   
   /**
    * Posted by scanLeDevice(true). It runs on mHandler's thread after SCAN_TIMEOUT and stops
    * whichever scanner this API level uses.
    */
   Runnable mStopScanDelay = new Runnable() {
      @Override
      public void run() {
         if (Build.VERSION.SDK_INT >= 21)
           mBluetoothScan.scanLeDevice(false);
         else
           mBluetoothLeScan.scanLeDevice(false);
      }
   };  

   /**
    * Later calls return the first instance and ignore their arguments.
    */
   public static BluetoothConnect getInstance(Activity activity, String serviceUUID, String BBCamID) {
      if (instance == null)
         instance = new BluetoothConnect( activity, serviceUUID, BBCamID);
      return instance;
   }
   
   public static BluetoothConnect getInstance() {
      return instance;
   }   
   
   private Activity mActivity;   
   private BluetoothLeScan mBluetoothLeScan;
   private BluetoothScan   mBluetoothScan;   
   private BluetoothGattCb mBluetoothGattCallback;   
   private Handler mHandler;
   private String  mBBCamID;
   
   public BluetoothConnect(Activity activity, String serviceUUID, String BBCamID) {
      mActivity = activity;
      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      mBBCamID = BBCamID;
      
      if (Build.VERSION.SDK_INT >= 21) {
      	mBluetoothLeScan = null;
      	mBluetoothScan = new BluetoothScan(mActivity, serviceUUID, mBBCamID);
      } else {
      	mBluetoothLeScan = new BluetoothLeScan(mActivity, mBBCamID);
      	mBluetoothScan = null;
      }
      mBluetoothGattCallback = new BluetoothGattCb(mActivity);
            
      // Bound to the looper of the thread running the constructor, which is where the delayed scan
      // stop runs.
      mHandler = new Handler();      
   }
   
   public void scanLeDevice(boolean enable) {
      if (enable) {
         // Removing the pending stop first gives each new scan a full ten seconds instead of the
         // older deadline.
         mHandler.removeCallbacks(mStopScanDelay);
         
         mHandler.postDelayed(mStopScanDelay, SCAN_TIMEOUT);         
         if (Build.VERSION.SDK_INT >= 21) {
        	 // Stopping before starting replaces a scan that is already running with the same
        	 // callback.
        	 mBluetoothScan.scanLeDevice(false);
             mBluetoothScan.scanLeDevice(true); 
         } else {
        	 mBluetoothLeScan.scanLeDevice(false);
             mBluetoothLeScan.scanLeDevice(true); 
         }
      } else {
    	 if (Build.VERSION.SDK_INT >= 21) {
    		 mBluetoothScan.scanLeDevice(false);
    	 } else {
    		 mBluetoothLeScan.scanLeDevice(false);
    	 } 
      }
   }
   
   /**
    * Does nothing while mGatt is set, even after a remote disconnect, until closeGatt clears it.
    * The connection is direct (autoConnect false), its outcome arrives in BluetoothGattCb, and
    * scanning stops at once.
    */
   public void connectToDevice(String deviceAddress) {
      BluetoothDevice device;
      if (mGatt == null) {         
         device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
         mGatt = device.connectGatt(mActivity, false, mBluetoothGattCallback);
         scanLeDevice(false);
      }
   }
   
   /**
    * Returns null when no connection was opened here; otherwise it returns every device the system
    * reports as GATT-connected.
    */
   public List<BluetoothDevice> getConnectedDevices() {
	   List<BluetoothDevice> devices = null;
	   
	   if (mGatt != null) {
		   final BluetoothManager bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		   devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
	   }	   
	   return devices;
   }
   
   public void closeGatt() {
      if (mGatt != null) {
         mGatt.close();
         mGatt = null;
         // Receivers get an empty name and address here, unlike the disconnect broadcast from
         // BluetoothGattCb.
         broadcastUpdate(BLE_DEVICE_DISCON, "", "");
      }      
   }
   
   /**
    * Must run after services are discovered, as signalled by BLE_DEVICE_CONNECT, because the
    * service lookup depends on them. The local setting only routes events to the callback. Writing
    * the client configuration descriptor is what makes the camera send them, and 0x0000 turns them
    * off.
    */
   public void setNotification(boolean enable) {
	   if (mGatt != null) {
		   BluetoothGattService mService = mGatt.getService(UUID.fromString(TI_SERVICE));
		   BluetoothGattCharacteristic chAck = mService.getCharacteristic(UUID.fromString(TI_CHAR1));
		   BluetoothGattDescriptor chAckClientCfg = chAck.getDescriptor(UUID.fromString(TI_CLIENT_CONFIG));
		   mGatt.setCharacteristicNotification(chAck, enable);
		   chAckClientCfg.setValue(enable? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE: new byte[] {0x00, 0x00});
		   mGatt.writeDescriptor(chAckClientCfg);
	   }
   }
   
   /**
    * Layout: [0] index of the checksum byte, [1] flag in bit 7 with the sequence in bits 0-6, [2]
    * retry in bits 0-6, [3] command, then the parameters, then the checksum; the rest stays zero.
    */
   private void sendInternalCmd(byte last, byte mFrSeq, byte mRetry, byte mCmd, byte[] param) {
      byte bluetoothPacket[] = new byte[BLUETOOTH_TOTAL_LEN];
      int  i;
      
      // Parameters longer than 15 bytes cause nothing to be sent.
      if (param.length <= (BLUETOOTH_TOTAL_LEN - BLUETOOTH_HEADER_LEN)) {
         i = 1;
         bluetoothPacket[i++] = (byte) ((last << 7)|(mFrSeq & 0x7F));
         bluetoothPacket[i++] = (byte) (mRetry & 0x7F);         
         bluetoothPacket[i++] = mCmd;
         
         for (byte j = 0; j < param.length; j++)
            bluetoothPacket[i++] = param[j];  
         // Set before summing so that the length byte is part of the checksum.
         bluetoothPacket[0] = (byte) i;
         // Summing all 20 bytes equals summing the filled part, because the checksum slot and the
         // tail are still zero.
         bluetoothPacket[i++] = calculateChksum(bluetoothPacket, bluetoothPacket.length);
         BluetoothCharRW.writeValue(mGatt, TI_SERVICE, TI_CHAR2, bluetoothPacket);
      }
   }

   /**
    * Builds the same frame as sendInternalCmd. Example for cameraCapture:
    * [0x04,0x80,0x01,0x34,0xB9], where 0x04+0x80+0x01+0x34 = 0xB9.
    */
   private void sendCmd(byte last, byte mFrSeq, byte mRetry, byte mCmd, byte[] param) {
      byte bluetoothPacket[] = new byte[BLUETOOTH_TOTAL_LEN];
      int  i;
      
      if (param.length <= (BLUETOOTH_TOTAL_LEN  - BLUETOOTH_HEADER_LEN)) {
         i = 1;
         bluetoothPacket[i++] = (byte) ((last << 7)|(mFrSeq & 0x7F));
         bluetoothPacket[i++] = (byte) (mRetry & 0x7F);         
         bluetoothPacket[i++] = mCmd;
         
         for (byte j = 0; j < param.length; j++)
            bluetoothPacket[i++] = param[j]; 
         bluetoothPacket[0] = (byte) i;
         bluetoothPacket[i++] = calculateChksum(bluetoothPacket, bluetoothPacket.length);
         
         BluetoothCharRW.writeValue(mGatt, TI_SERVICE, TI_CHAR2, bluetoothPacket);
      }
   }

   /**
    * Adds the first len bytes, wrapping modulo 256 in the byte.
    */
   public byte calculateChksum(byte[] data, int len) {
      int i;
      byte chksum = 0;
      for ( i = 0; i < len; i++) {
         chksum += data[i];
      }
      return chksum;
   }
   
   /**
    * Gives [0x04,0x80,0x01,0x70,0xF5], since 4+128+1+112 = 245.
    */
   public void cameraConnectType() {
	   sendInternalCmd(BluetoothCmd.CONNTYPE_APP, (byte) 0, (byte) 1, BluetoothCmd.SETCAM_CONNTYPE, new byte[]{});
   }
   
   /**
    * Writes a zero-length value to TI_CHAR2, with no packet framing.
    */
   public void cameraCaptureOldVer() {
      BluetoothCharRW.writeValue(mGatt, TI_SERVICE, TI_CHAR2, new byte[]{});
   }
   
   public void cameraCapture() {
	   sendCmd(BluetoothCmd.CAPTURE, (byte) 0, (byte) 1, BluetoothCmd.SETCAM_CAPTURE, new byte[]{});
   }
   
   public void cameraWifiOnOldVer() {
      BluetoothCharRW.writeValue(mGatt, TI_SERVICE, TI_CHAR2, new byte[]{});
   }
   
   /**
    * Gives [0x04,0x80,0x01,0x35,0xBA], since 4+128+1+53 = 186.
    */
   public void cameraWifiOn() {
	   sendCmd(BluetoothCmd.WIFI, (byte) 0, (byte) 1, BluetoothCmd.SETCAM_WIFI, new byte[]{});
   }
   
   /**
    * Uses the same extras, "name" and "addr", as the broadcasts from BluetoothGattCb.
    */
   private void broadcastUpdate(final String action, String name, String address) {
      final Intent intent = new Intent(action);
      intent.putExtra("name", name);
      intent.putExtra("addr", address);
      mActivity.sendBroadcast(intent);
   }
}
