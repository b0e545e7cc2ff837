// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry). The stand-in camera's SD
// card is the folder of this machine named by the system property "wificam.card"; with it unset or
// missing, no camera answers. The address handed to prepareSession is not dialled.
package com.lannotix.wificam.customer;

import com.lannotix.wificam.customer.exception.IchInvalidSessionException;

import java.io.File;

public class ICatchWificamSession {
	private volatile File card;
	final ICatchWificamProperty property = new ICatchWificamProperty(this);
	final ICatchWificamControl control = new ICatchWificamControl(this);
	final ICatchWificamPlayback playback = new ICatchWificamPlayback(this);
	final ICatchWificamPreview preview = new ICatchWificamPreview(this);
	final ICatchWificamVideoPlayback videoPlayback = new ICatchWificamVideoPlayback(this);

	public boolean prepareSession(String ipAddress) {
		String path = System.getProperty("wificam.card");
		card = (path != null && new File(path).isDirectory()) ? new File(path) : null;
		return card != null;
	}

	public boolean checkConnection() {
		File card = this.card;
		return card != null && card.isDirectory();
	}

	public boolean destroySession() {
		videoPlayback.end();
		card = null;
		return true;
	}

	/** The card of the open session; every client call goes through here. */
	File card() throws IchInvalidSessionException {
		File card = this.card;
		if (card == null) {
			throw new IchInvalidSessionException();
		}
		return card;
	}

	public ICatchWificamProperty getPropertyClient() throws IchInvalidSessionException {
		card();
		return property;
	}

	public ICatchWificamControl getControlClient() throws IchInvalidSessionException {
		card();
		return control;
	}

	public ICatchWificamPlayback getPlaybackClient() throws IchInvalidSessionException {
		card();
		return playback;
	}

	public ICatchWificamPreview getPreviewClient() throws IchInvalidSessionException {
		card();
		return preview;
	}

	public ICatchWificamVideoPlayback getVideoPlaybackClient() throws IchInvalidSessionException {
		card();
		return videoPlayback;
	}
}
