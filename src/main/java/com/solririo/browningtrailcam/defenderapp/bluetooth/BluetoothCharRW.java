/*
 * Static helpers that find a GATT characteristic by its service and characteristic UUID strings
 * and start a read or a write on it. The string overloads resolve the service and then the
 * characteristic. When the connection or either lookup is missing, a read does nothing and a write
 * returns false. Read results arrive later through the connection's callback.
 */
package com.solririo.browningtrailcam.defenderapp.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public class BluetoothCharRW {
	public static void readValue(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic) {
		gatt.readCharacteristic(gattCharacteristic);
	}
	
	public static void readValue(BluetoothGatt gatt, String service, String characteristic) {
		if (gatt != null) {
			BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
			if (gattService != null) {
				BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
				if (gattCharacteristic != null)
					readValue(gatt, gattCharacteristic);
			}
		}
	}
	
	/**
	 * Returns whether the stack accepted the write request, not whether the peer acknowledged it,
	 * and false when gatt is null. The write type and value are set on the characteristic object
	 * itself before the write.
	 */
	public static boolean writeValue(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, int writeType, byte[] writeData) {
		boolean val = false;
		if (gatt != null) {			
			gattCharacteristic.setWriteType(writeType);
			gattCharacteristic.setValue(writeData);				
			
			val = gatt.writeCharacteristic(gattCharacteristic);
			Log.d("writeValue", "success = " + String.valueOf(val));
		}
		return val;
	}
	
	public static boolean writeValue(BluetoothGatt gatt, String service, String characteristic, byte[] writeData) {
		if (gatt != null) {
			BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
			if (gattService != null) {
				BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
				if (gattCharacteristic != null) {
					// WRITE_TYPE_DEFAULT asks for a write with response.
					return writeValue(gatt, gattCharacteristic, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, writeData);
				}
			}
		}
		return false;
	}
}
