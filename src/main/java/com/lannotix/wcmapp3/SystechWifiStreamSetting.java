/*
 * Holds one global static flag, audioForbid, which starts as true.
 */
package com.lannotix.wcmapp3;

public class SystechWifiStreamSetting {
	public static boolean audioForbid =  true;
}
