/*
 * Wraps the playback client of the connected camera for listing, thumbnails, quick views,
 * downloading, deleting and uploading files. One shared instance caches the client when
 * initICatchWificamPlayback runs, and every call after that goes to the cached client.
 */
package com.lannotix.wcmapp3.SDKAPI;

import com.lannotix.wificam.customer.ICatchWificamPlayback;
import com.lannotix.wificam.customer.exception.IchInvalidSessionException;
import com.lannotix.wificam.customer.type.ICatchFile;
import com.lannotix.wificam.customer.type.ICatchFileType;
import com.lannotix.wificam.customer.type.ICatchFrameBuffer;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's files, over the playback client of the camera in GlobalInfo. SDK errors give an
 * empty list, null or false.
 */
public class FileOperation {
	private static FileOperation instance;
	private ICatchWificamPlayback playback;

	public static FileOperation getInstance() {
		if (instance == null) {
			instance = new FileOperation();
		}
		return instance;
	}

	/**
	 * Call this before any other method, and again after the camera in GlobalInfo changes; until
	 * then playback is null.
	 */
	public void initICatchWificamPlayback() {
		playback = GlobalInfo.getInstance().getWifiCamera().getplaybackClient();
	}

	public List<ICatchFile> getFileList(ICatchFileType type) {
		try {
			return playback.listFiles(type);
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		// A new empty list on error, so callers can iterate over it, or add to it, without a null
		// check.
		return new ArrayList<ICatchFile>();
	}

	public ICatchFrameBuffer getThumbnail(ICatchFile file) {
		try {
			return playback.getThumbnail(file);
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		// Null on a dead session; BitmapsLoad treats that as a failed thumbnail.
		return null;
	}

	public ICatchFrameBuffer getQuickview(ICatchFile file) {
		try {
			return playback.getQuickview(file);
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The path goes to the SDK unchanged, and the result is the SDK's own success flag.
	 */
	public boolean downloadFile(ICatchFile file, String path) {
		try {
			return playback.downloadFile(file, path);
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean deleteFile(ICatchFile file) {
		try {
			return playback.deleteFile(file);
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean uploadFile(String localPath, String remoteName) {
		try {
			return playback.uploadFile(localPath, remoteName);
		} catch (IchInvalidSessionException e) {
			e.printStackTrace();
		}
		return false;
	}
}
