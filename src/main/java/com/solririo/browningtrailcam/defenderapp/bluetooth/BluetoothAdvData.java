/*
 * Splits a raw BLE advertising payload into its length-type-data fields and pulls out the service
 * UUID list, the complete local name and the manufacturer data. Each getter searches the stored
 * bytes on first use and caches what it finds. A value that is absent stays null, so the search
 * runs again on every later call. Both search methods walk the same layout and return only the
 * field's data, without its length and type bytes.
 */
package com.solririo.browningtrailcam.defenderapp.bluetooth;

import java.util.Arrays;

public class BluetoothAdvData {
	private static final byte COMPLETE_LOCAL_NAME = (byte) 0x09;
	private static final byte MANUFACTURER_DATA   = (byte) 0xFF;

	private final static byte INCOMPLETE_SERVICE_UUID = (byte) 0x02;
	private final static byte COMPLETE_SERVICE_UUID   = (byte) 0x03;

	/**
	 * Held as given, and every lookup reads it.
	 */
	private byte[] advData;
	
	private byte[] serviceUUID;
	private byte[] deviceName;
	private byte[] manufacturerData;

	public BluetoothAdvData(byte[] advData) {
		this.advData = advData;
	}
	
	public byte[] getServiceUUID() {
		if (serviceUUID == null)
			serviceUUID = getDataFromID(INCOMPLETE_SERVICE_UUID, COMPLETE_SERVICE_UUID);
		return serviceUUID;
	}
	
	public String getDeviceName() {
		if (deviceName == null)
			deviceName = getDataFromID(COMPLETE_LOCAL_NAME);
		// Bytes are decoded with the platform default charset, and a missing name gives "" rather
		// than null.
		if (deviceName == null)
			return "";
		return new String(deviceName);
	}

	public byte[] getManufacturerData() {
		if (manufacturerData == null)
			manufacturerData = getDataFromID(MANUFACTURER_DATA);
		return manufacturerData;
	}
	
   /**
    * Each field is one length byte counting the type byte plus data, followed by that many bytes.
    * Example: {0x05,0x09,'C','A','M','1'} gives fieldLen 5 and entryBuf {0x09,'C','A','M','1'},
    * and for ID 0x09 the result is {'C','A','M','1'}. Returns null if no field matches.
    */
   private byte[] getDataFromID(byte dataID) {
      int remainingLen;
      int fieldLen;
      byte[] entryBuf = null;

      remainingLen = advData.length;
      while (remainingLen > 0) {
         // get field len
         fieldLen = advData[advData.length-remainingLen];
         
         fieldLen &= 0xFF;
         // A zero length ends the walk, and so does a field whose length byte plus body would run
         // past the bytes left.
         if (fieldLen == 0 || fieldLen >= remainingLen)
            break;
         
         entryBuf = Arrays.copyOfRange(advData, advData.length-remainingLen+1, (advData.length-remainingLen+1)+(fieldLen));         
         if (entryBuf[0] == dataID) {
            entryBuf = Arrays.copyOfRange(entryBuf, 1, fieldLen);            
            break;           
         }
         entryBuf = null;
         remainingLen -= (fieldLen + 1); 
      }
      return entryBuf;
   }
   
   /**
    * Same walk, but the first field whose type matches either ID is returned.
    */
   private byte[] getDataFromID(byte dataID1, byte dataID2) {
      int remainingLen;
      int fieldLen;
      byte[] entryBuf = null;

      remainingLen = advData.length;
      while (remainingLen > 0) {
         // get field len
         fieldLen = advData[advData.length-remainingLen];
         
         fieldLen &= 0xFF;
         if (fieldLen == 0 || fieldLen >= remainingLen)
        	 break;
         
         entryBuf = Arrays.copyOfRange(advData, advData.length-remainingLen+1, (advData.length-remainingLen+1)+(fieldLen));         
         if ((entryBuf[0] == dataID1) || (entryBuf[0] == dataID2)) {
            entryBuf = Arrays.copyOfRange(entryBuf, 1, fieldLen);            
            break;
         }
         entryBuf = null;
         remainingLen -= (fieldLen + 1); 
      }
      return entryBuf;
   }
}
