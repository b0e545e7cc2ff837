/*
 * Receives the stack's GATT events for the connection opened by BluetoothConnect and turns them
 * into activity broadcasts. A connect only starts service discovery. BLE_DEVICE_CONNECT goes out
 * once discovery succeeds, so receivers can use the camera's characteristics when they hear it. A
 * disconnect closes the connection object and broadcasts BLE_DEVICE_DISCON. Each notification on
 * TI_CHAR1 is broadcast as BLE_DEVICE_DATA_ACK, with its bytes under "data".
 */
package com.solririo.browningtrailcam.defenderapp.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Log;

public class BluetoothGattCb extends BluetoothGattCallback {
   private static final String TAG = "BluetoothGattCb";
   private Activity mActivity; 
   
   public BluetoothGattCb(Activity activity) {
      mActivity = activity;
   }
   
   @Override
   public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // status is only logged. The switch goes by newState alone, so a disconnect with an error
      // status is handled like a clean one.
      Log.i(TAG, "onConnectionStateChange Status: " + status + "\t" + newState);
      String name = "";
      String address = "";
      
      if (gatt != null) {
         BluetoothDevice mDevice = gatt.getDevice();
         // getName can return null for a device whose name is unknown, so the name extra may be
         // null.
         name = mDevice.getName();
         address = mDevice.getAddress();
      }
      
      switch (newState) {
         // Other states, such as connecting, fall through the switch untouched.
         case BluetoothProfile.STATE_CONNECTED:
            if (gatt != null)
               gatt.discoverServices();
            break;
            
         case BluetoothProfile.STATE_DISCONNECTED:
            if (gatt != null)
               gatt.close();
            broadcastUpdate(BluetoothConnect.BLE_DEVICE_DISCON, name, address);
            break;
      }
   }
   
   @Override
   public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      gatt.getServices();
     
      String name = "";
      String address = "";
      if (gatt != null) {
         BluetoothDevice mDevice = gatt.getDevice();
         name = mDevice.getName();
         address = mDevice.getAddress();
      }
      
      // Without its services the link cannot be used: no connect is told.
      if (status == BluetoothGatt.GATT_SUCCESS)
         broadcastUpdate(BluetoothConnect.BLE_DEVICE_CONNECT, name, address); 
   }
   
   @Override
   public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
   
   }
   
   @Override
   public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // Only logs, and the write's outcome is not broadcast.
      if (status == BluetoothGatt.GATT_SUCCESS) {
         Log.i(TAG, "char write");
      }
   }
   
   @Override
   public  void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      Log.i(TAG, "char changed");
      BluetoothDevice mDevice = gatt.getDevice();
      String name = mDevice.getName();
      String address = mDevice.getAddress();
      
      // UUID.toString yields lowercase, which matches the lowercase constant; other
      // characteristics are ignored.
      if (characteristic.getUuid().toString().equals(BluetoothConnect.TI_CHAR1)) {
         // The value is taken now: a later notification overwrites the characteristic's.
         final byte[] value = characteristic.getValue();
         // GATT callbacks arrive off the UI thread, so the broadcast is sent from the UI thread.
         mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               ackBroadcastUpdate(BluetoothConnect.BLE_DEVICE_DATA_ACK, name, address, value);
            }
         });
      }
   }   
      
   private void broadcastUpdate(final String action, String name, String address) {
      final Intent intent = new Intent(action);
      intent.putExtra("name", name);
      intent.putExtra("addr", address);
      mActivity.sendBroadcast(intent);
   }
   
   private void ackBroadcastUpdate(final String action, String name, String address, byte[] value) {
      final Intent intent = new Intent(action);
      intent.putExtra("name", name);
      intent.putExtra("addr", address);
      intent.putExtra("data", value);
      mActivity.sendBroadcast(intent);      	
   }
}
