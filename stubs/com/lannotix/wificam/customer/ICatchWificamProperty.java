// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): the camera's property
// client. Written values are kept per card for the life of the process, as a camera keeps its
// settings; ints read 0 and strings "" until written.
package com.lannotix.wificam.customer;

import com.lannotix.wificam.customer.exception.IchCameraModeException;
import com.lannotix.wificam.customer.exception.IchDevicePropException;
import com.lannotix.wificam.customer.exception.IchInvalidSessionException;
import com.lannotix.wificam.customer.exception.IchSocketException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ICatchWificamProperty {
	private static final int DEFAULT_SETTINGS = 0xD73E;
	private static final int IS_FILE_READY = 0xD751;
	private static final int MAX_FILES = 0xD820;
	static final int START_INDEX_FOR_RANGE = 0xD821;
	private static final Map<String, Map<Integer, Object>> cards = new HashMap<>();
	private final ICatchWificamSession session;

	ICatchWificamProperty(ICatchWificamSession session) {
		this.session = session;
	}

	private Map<Integer, Object> values() throws IchInvalidSessionException {
		String card = session.card().getAbsolutePath();
		synchronized (cards) {
			if (!cards.containsKey(card)) {
				cards.put(card, new ConcurrentHashMap<Integer, Object>());
			}
			return cards.get(card);
		}
	}

	Object written(int property) throws IchInvalidSessionException {
		return values().get(property);
	}

	public int getCurrentPropertyValue(int property)
			throws IchInvalidSessionException, IchCameraModeException, IchDevicePropException, IchSocketException {
		// The file list is always ready at once.
		if (property == IS_FILE_READY) {
			return 1;
		}
		Object value = written(property);
		return value instanceof Integer ? (Integer) value : 0;
	}

	public boolean setPropertyValue(int property, int value)
			throws IchInvalidSessionException, IchCameraModeException, IchDevicePropException, IchSocketException {
		// Restoring the defaults forgets everything written.
		if (property == DEFAULT_SETTINGS && value == 1) {
			values().clear();
		} else {
			values().put(property, value);
		}
		return true;
	}

	public String getCurrentStringPropertyValue(int property)
			throws IchInvalidSessionException, IchCameraModeException, IchDevicePropException, IchSocketException {
		if (property == MAX_FILES) {
			return String.valueOf(ICatchWificamPlayback.cardFiles(session.card()).size());
		}
		Object value = written(property);
		return value instanceof String ? (String) value : "";
	}

	public boolean setStringPropertyValue(int property, String value)
			throws IchInvalidSessionException, IchCameraModeException, IchDevicePropException, IchSocketException {
		values().put(property, value);
		return true;
	}
}
