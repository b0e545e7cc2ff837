// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): an event the camera sends
// to the listeners of its id.
package com.lannotix.wificam.customer.type;

public class ICatchEvent {
	private final int intValue1;
	private final double doubleValue1;

	public ICatchEvent(int intValue1, double doubleValue1) {
		this.intValue1 = intValue1;
		this.doubleValue1 = doubleValue1;
	}

	public int getIntValue1() {
		return intValue1;
	}

	public double getDoubleValue1() {
		return doubleValue1;
	}
}
