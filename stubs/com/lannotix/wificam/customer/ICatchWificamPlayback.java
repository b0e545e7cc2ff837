// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): the camera's file client.
// The files are the JPG (image) and MP4 (video) files under the card folder, listed newest path
// first; each file's path is "/DCIM/" and its path under the folder.
package com.lannotix.wificam.customer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lannotix.wificam.customer.exception.IchInvalidSessionException;
import com.lannotix.wificam.customer.type.ICatchFile;
import com.lannotix.wificam.customer.type.ICatchFileType;
import com.lannotix.wificam.customer.type.ICatchFrameBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ICatchWificamPlayback {
	private static final String CARD_ROOT = "/DCIM/";
	private static byte[] videoFrameJpeg;
	private final ICatchWificamSession session;

	ICatchWificamPlayback(ICatchWificamSession session) {
		this.session = session;
	}

	static List<ICatchFile> cardFiles(File card) {
		List<ICatchFile> files = new ArrayList<>();
		collect(card, card, files);
		Collections.sort(files, new Comparator<ICatchFile>() {
			@Override
			public int compare(ICatchFile f0, ICatchFile f1) {
				return f1.getFilePath().compareTo(f0.getFilePath());
			}
		});
		return files;
	}

	private static void collect(File card, File folder, List<ICatchFile> files) {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = child.getName().toUpperCase(Locale.US);
			if (child.isDirectory()) {
				collect(card, child, files);
			} else if (name.endsWith(".JPG") || name.endsWith(".MP4")) {
				String path = card.toURI().relativize(child.toURI()).getPath();
				// The handle is the same for a path every time the card is listed.
				files.add(new ICatchFile(path.hashCode() & 0x7fffffff,
						name.endsWith(".JPG") ? ICatchFileType.ICH_TYPE_IMAGE : ICatchFileType.ICH_TYPE_VIDEO,
						CARD_ROOT + path, child.getName()));
			}
		}
	}

	File cardFile(ICatchFile file) throws IchInvalidSessionException {
		return new File(session.card(), file.getFilePath().substring(CARD_ROOT.length()));
	}

	/** The files of the type, within the window "start count" last written to 0xD821, if any. */
	public List<ICatchFile> listFiles(ICatchFileType type) throws IchInvalidSessionException {
		List<ICatchFile> files = cardFiles(session.card());
		Object range = session.property.written(ICatchWificamProperty.START_INDEX_FOR_RANGE);
		if (range instanceof String && ((String) range).matches("\\d+ \\d+")) {
			String[] startCount = ((String) range).split(" ");
			int start = Math.min(Integer.parseInt(startCount[0]), files.size());
			files = new ArrayList<>(files.subList(start, Math.min(start + Integer.parseInt(startCount[1]), files.size())));
		}
		if (type != ICatchFileType.ICH_TYPE_ALL) {
			for (Iterator<ICatchFile> it = files.iterator(); it.hasNext(); ) {
				if (it.next().getFileType() != type) {
					it.remove();
				}
			}
		}
		return files;
	}

	public ICatchFrameBuffer getThumbnail(ICatchFile file) throws IchInvalidSessionException {
		return getQuickview(file);
	}

	/** The image's JPEG bytes, or for a video a plain JPEG frame; null when the file is gone. */
	public ICatchFrameBuffer getQuickview(ICatchFile file) throws IchInvalidSessionException {
		try {
			byte[] jpeg = file.getFileType() == ICatchFileType.ICH_TYPE_VIDEO ? videoFrameJpeg(cardFile(file))
					: Files.readAllBytes(cardFile(file).toPath());
			ICatchFrameBuffer buffer = new ICatchFrameBuffer();
			buffer.setBuffer(jpeg);
			buffer.setFrameSize(jpeg.length);
			return buffer;
		} catch (IOException e) {
			return null;
		}
	}

	private static synchronized byte[] videoFrameJpeg(File video) throws IOException {
		if (!video.isFile()) {
			throw new IOException(video + " is gone");
		}
		if (videoFrameJpeg == null) {
			Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.DKGRAY);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			videoFrameJpeg = out.toByteArray();
		}
		return videoFrameJpeg;
	}

	public boolean downloadFile(ICatchFile file, String localPath) throws IchInvalidSessionException {
		return copy(cardFile(file), new File(localPath));
	}

	public boolean deleteFile(ICatchFile file) throws IchInvalidSessionException {
		return cardFile(file).delete();
	}

	/** Copies a local file onto the card under the given name. */
	public boolean uploadFile(String localPath, String remoteName) throws IchInvalidSessionException {
		return copy(new File(localPath), new File(session.card(), remoteName));
	}

	private static boolean copy(File from, File to) {
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
