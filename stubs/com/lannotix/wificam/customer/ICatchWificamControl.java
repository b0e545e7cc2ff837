// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): the camera's control
// client, which formats the card and hands camera events to the listeners of their id.
package com.lannotix.wificam.customer;

import com.lannotix.wificam.customer.exception.IchCameraModeException;
import com.lannotix.wificam.customer.exception.IchInvalidSessionException;
import com.lannotix.wificam.customer.exception.IchSocketException;
import com.lannotix.wificam.customer.exception.IchStorageFormatException;
import com.lannotix.wificam.customer.type.ICatchEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners are kept in copy-on-write lists per event id, made on first use, so send can walk one
 * list while others are added or removed. formatStorage deletes each top entry of the card folder
 * depth first, not following symbolic links, and throws when an entry stays.
 */
public class ICatchWificamControl {
	private final ICatchWificamSession session;
	private final Map<Integer, List<ICatchWificamListener>> listeners = new HashMap<>();

	ICatchWificamControl(ICatchWificamSession session) {
		this.session = session;
	}

	/** Empties the card. */
	public boolean formatStorage()
			throws IchStorageFormatException, IchCameraModeException, IchInvalidSessionException, IchSocketException {
		File[] files = session.card().listFiles();
		if (files == null) {
			throw new IchStorageFormatException();
		}
		for (File file : files) {
			if (!delete(file)) {
				throw new IchStorageFormatException();
			}
		}
		return true;
	}

	private static boolean delete(File file) {
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	public boolean addEventListener(int eventId, ICatchWificamListener listener) throws IchInvalidSessionException {
		session.card();
		return listeners(eventId).add(listener);
	}

	public boolean delEventListener(int eventId, ICatchWificamListener listener) throws IchInvalidSessionException {
		session.card();
		return listeners(eventId).remove(listener);
	}

	private synchronized List<ICatchWificamListener> listeners(int eventId) {
		if (!listeners.containsKey(eventId)) {
			listeners.put(eventId, new CopyOnWriteArrayList<ICatchWificamListener>());
		}
		return listeners.get(eventId);
	}

	void send(int eventId, int intValue1, double doubleValue1) {
		for (ICatchWificamListener listener : listeners(eventId)) {
			listener.eventNotify(new ICatchEvent(intValue1, doubleValue1));
		}
	}
}
