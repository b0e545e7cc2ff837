/*
 * Byte constants for the packets BluetoothConnect builds. SETCAM_* values go in the command byte.
 * CONNTYPE_APP, WIFI and CAPTURE are passed as the flag shifted into bit 7 of the sequence byte,
 * so their value 0x01 sets that bit.
 */
package com.solririo.browningtrailcam.defenderapp.bluetooth;

public class BluetoothCmd {
	public static final byte CONNTYPE               = (byte) 0x01;
	public static final byte CONNTYPE_APP           = (byte) 0x01;
	public static final byte CONNTYPE_REMOTE        = (byte) 0x02;
	public static final byte WIFI                   = (byte) 0x01;
	public static final byte CAPTURE                = (byte) 0x01;
			
	public static final byte SETTING_OFF            = (byte) 0x01;
	public static final byte SETTING_ON             = (byte) 0x02;		
	public static final byte SETCAM_CONNTYPE        = (byte) 0x70;
	public static final byte SETCAM_WIFI            = (byte) 0x35;
	public static final byte SETCAM_CAPTURE         = (byte) 0x34;	
	
	public static final byte ACK_OK                 = (byte) 0x00;
	public static final byte ACK_FAIL               = (byte) 0x01;
	public static final byte ACK_UNKNOWN            = (byte) 0x0E;
}
