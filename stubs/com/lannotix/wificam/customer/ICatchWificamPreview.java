// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): the camera's live
// preview client. Its MJPEG stream (codec 134) gives RGBA frames at the requested size, taken from
// the newest JPEG on the card (plain grey with none), about 30 a second.
package com.lannotix.wificam.customer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.lannotix.wificam.customer.exception.IchBufferTooSmallException;
import com.lannotix.wificam.customer.exception.IchInvalidSessionException;
import com.lannotix.wificam.customer.exception.IchStreamNotRunningException;
import com.lannotix.wificam.customer.type.ICatchFile;
import com.lannotix.wificam.customer.type.ICatchFileType;
import com.lannotix.wificam.customer.type.ICatchFrameBuffer;
import com.lannotix.wificam.customer.type.ICatchMJPGStreamParam;
import com.lannotix.wificam.customer.type.ICatchPreviewMode;
import com.lannotix.wificam.customer.type.ICatchVideoFormat;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * start stores the stream parameters and resets the frame clock, and stop clears them, so
 * getVideoFormat and getNextVideoFrame throw IchStreamNotRunningException from a stop until the
 * next start. Each frame call sleeps 33 ms and finds the image with the latest modification time.
 * It rebuilds its cached pixels only when that image, its time or the frame size changes.
 * Presentation times step by 1/30 s.
 */
public class ICatchWificamPreview {
	private static final int CODEC_MJPEG = 134;
	private final ICatchWificamSession session;
	private volatile ICatchMJPGStreamParam param;
	private double pts;
	private String shownJpeg;
	private byte[] pixels;

	ICatchWificamPreview(ICatchWificamSession session) {
		this.session = session;
	}

	public synchronized boolean start(ICatchMJPGStreamParam param, ICatchPreviewMode mode, boolean enableAudio)
			throws IchInvalidSessionException {
		session.card();
		this.param = param;
		pts = 0;
		shownJpeg = null;
		return true;
	}

	public boolean stop() throws IchInvalidSessionException {
		session.card();
		param = null;
		return true;
	}

	public int getCodec() throws IchInvalidSessionException {
		session.card();
		return CODEC_MJPEG;
	}

	public ICatchVideoFormat getVideoFormat() throws IchInvalidSessionException, IchStreamNotRunningException {
		ICatchMJPGStreamParam param = running();
		return new ICatchVideoFormat(param.getWidth(), param.getHeight(), "video/mjpeg");
	}

	private ICatchMJPGStreamParam running() throws IchInvalidSessionException, IchStreamNotRunningException {
		session.card();
		ICatchMJPGStreamParam param = this.param;
		if (param == null) {
			throw new IchStreamNotRunningException();
		}
		return param;
	}

	public synchronized boolean getNextVideoFrame(ICatchFrameBuffer buffer)
			throws IchInvalidSessionException, IchStreamNotRunningException, IchBufferTooSmallException {
		ICatchMJPGStreamParam param = running();
		int width = param.getWidth();
		int height = param.getHeight();
		if (buffer.getBuffer().length < width * height * 4) {
			throw new IchBufferTooSmallException();
		}
		try {
			Thread.sleep(33);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		File newest = null;
		for (ICatchFile file : ICatchWificamPlayback.cardFiles(session.card())) {
			File jpeg = session.playback.cardFile(file);
			if (file.getFileType() == ICatchFileType.ICH_TYPE_IMAGE
					&& (newest == null || jpeg.lastModified() > newest.lastModified())) {
				newest = jpeg;
			}
		}
		String shown = newest == null ? "" : newest.getPath() + newest.lastModified();
		if (!shown.equals(shownJpeg) || pixels == null || pixels.length != width * height * 4) {
			Bitmap jpeg = newest == null ? null : BitmapFactory.decodeFile(newest.getPath());
			Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			if (jpeg == null) {
				frame.eraseColor(Color.GRAY);
			} else {
				frame = Bitmap.createScaledBitmap(jpeg, width, height, true);
			}
			pixels = new byte[width * height * 4];
			frame.copyPixelsToBuffer(ByteBuffer.wrap(pixels));
			shownJpeg = shown;
		}
		System.arraycopy(pixels, 0, buffer.getBuffer(), 0, pixels.length);
		buffer.setFrameSize(pixels.length);
		buffer.setPresentationTime(pts);
		pts += 1 / 30.0;
		return true;
	}
}
