package com.lannotix.wcmapp3.SDKAPI;

import com.lannotix.wificam.customer.ICatchWificamSession;

import java.net.InetAddress;

/**
 * The camera's SDK session. The camera's address is the system property "wificam.address", this
 * machine's loopback address when unset.
 */
public class SDKSession {
	public static final String ADDRESS_SETTING = "wificam.address";
	private ICatchWificamSession session = new ICatchWificamSession();

	public boolean prepareSession() {
		// Read at each prepare, so a change to the property applies to the next session.
		String address = System.getProperty(ADDRESS_SETTING, InetAddress.getLoopbackAddress().getHostAddress());
		return session.prepareSession(address);
	}

	public boolean checkWifiConnection() {
		return session.checkConnection();
	}

	public boolean destroySession() {
		return session.destroySession();
	}

	/**
	 * The same object for the whole life of this SDKSession.
	 */
	public ICatchWificamSession getSDKSession() {
		return session;
	}
}
