// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): the camera's video
// playback client. A played MP4's length and frame size come from its own header boxes; its stream
// gives plain RGBA frames in real time, 30 a second, and ends at the length. Through the control
// client it sends events 70 (caching: 1 started, 2 done), 69 (cached position in seconds) and 67
// (end of video). There is no audio stream.
package com.lannotix.wificam.customer;

import com.lannotix.wificam.customer.exception.IchAudioStreamClosedException;
import com.lannotix.wificam.customer.exception.IchBufferTooSmallException;
import com.lannotix.wificam.customer.exception.IchCameraModeException;
import com.lannotix.wificam.customer.exception.IchInvalidArgumentException;
import com.lannotix.wificam.customer.exception.IchInvalidSessionException;
import com.lannotix.wificam.customer.exception.IchPbStreamPausedException;
import com.lannotix.wificam.customer.exception.IchSocketException;
import com.lannotix.wificam.customer.exception.IchStreamNotRunningException;
import com.lannotix.wificam.customer.exception.IchTryAgainException;
import com.lannotix.wificam.customer.exception.IchVideoStreamClosedException;
import com.lannotix.wificam.customer.type.ICatchAudioFormat;
import com.lannotix.wificam.customer.type.ICatchFile;
import com.lannotix.wificam.customer.type.ICatchFrameBuffer;
import com.lannotix.wificam.customer.type.ICatchVideoFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * play stops any stream and reads the MP4 box tree into timescale, duration, width and height. It
 * fills one fixed frame and starts a daemon thread. That thread sends the caching events once,
 * then polls every 33 ms until the clock position passes the length, and sends end of video unless
 * a later play or stop has replaced it. The position is nanoTime since started, frozen at pausedAt
 * while paused; resume shifts started by the pause, so paused time is not counted.
 * getNextVideoFrame hands out frame n only once n/30 s is reached. A duration of 2500 at timescale
 * 1000 gives 2.5 s, so frames 0 to 74 are handed out, then the stream closes.
 */
public class ICatchWificamVideoPlayback {
	private static final int EVENT_END_OF_VIDEO = 67;
	private static final int EVENT_CACHED_POSITION = 69;
	private static final int EVENT_CACHING = 70;
	private final ICatchWificamSession session;
	private volatile Thread streamer;
	private volatile boolean paused;
	private long started;
	private long pausedAt;
	private double length;
	private int nextFrame;
	private int width;
	private int height;
	private byte[] frame;

	ICatchWificamVideoPlayback(ICatchWificamSession session) {
		this.session = session;
	}

	public synchronized boolean play(ICatchFile file) throws IchInvalidSessionException {
		stop();
		// {timescale, duration, width, height}
		long[] header = new long[4];
		try (RandomAccessFile mp4 = new RandomAccessFile(session.playback.cardFile(file), "r")) {
			readBoxes(mp4, 0, mp4.length(), header);
		} catch (IOException e) {
			return false;
		}
		if (header[0] <= 0 || header[2] <= 0 || header[3] <= 0) {
			return false;
		}
		length = (double) header[1] / header[0];
		width = (int) header[2];
		height = (int) header[3];
		frame = new byte[width * height * 4];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) (i % 4 == 3 ? 0xFF : 0x60);
		}
		nextFrame = 0;
		paused = false;
		started = System.nanoTime();
		streamer = new Thread() {
			@Override
			public void run() {
				stream(this);
			}
		};
		streamer.setDaemon(true);
		streamer.start();
		return true;
	}

	/** Walks the box tree down moov and trak, reading mvhd's timescale and duration and tkhd's size. */
	private static void readBoxes(RandomAccessFile mp4, long from, long to, long[] header) throws IOException {
		long at = from;
		while (at + 8 <= to) {
			mp4.seek(at);
			long size = mp4.readInt() & 0xFFFFFFFFL;
			String type = new String(new byte[]{mp4.readByte(), mp4.readByte(), mp4.readByte(), mp4.readByte()}, "ISO-8859-1");
			long body = at + 8;
			if (size == 1) {
				size = mp4.readLong();
				body += 8;
			} else if (size == 0) {
				size = to - at;
			}
			if (size < body - at) {
				return;
			}
			int version = type.equals("mvhd") || type.equals("tkhd") ? mp4.readUnsignedByte() : 0;
			if (type.equals("moov") || type.equals("trak")) {
				readBoxes(mp4, body, at + size, header);
			} else if (type.equals("mvhd")) {
				mp4.seek(body + (version == 1 ? 20 : 12));
				header[0] = mp4.readInt() & 0xFFFFFFFFL;
				header[1] = version == 1 ? mp4.readLong() : mp4.readInt() & 0xFFFFFFFFL;
			} else if (type.equals("tkhd") && header[2] == 0) {
				mp4.seek(body + (version == 1 ? 36 : 24) + 52);
				header[2] = mp4.readInt() >>> 16;
				header[3] = mp4.readInt() >>> 16;
			}
			at += size;
		}
	}

	private void stream(Thread self) {
		ICatchWificamControl control = session.control;
		control.send(EVENT_CACHING, 1, 0);
		control.send(EVENT_CACHED_POSITION, 0, length);
		control.send(EVENT_CACHING, 2, 0);
		while (streamer == self && position() < length) {
			sleep(33);
		}
		if (streamer == self) {
			control.send(EVENT_END_OF_VIDEO, 0, 0);
		}
	}

	private synchronized double position() {
		return ((paused ? pausedAt : System.nanoTime()) - started) / 1e9;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public synchronized boolean pause() throws IchInvalidSessionException {
		session.card();
		if (streamer == null || paused) {
			return false;
		}
		pausedAt = System.nanoTime();
		paused = true;
		return true;
	}

	public synchronized boolean resume() throws IchInvalidSessionException {
		session.card();
		if (streamer == null || !paused) {
			return false;
		}
		started += System.nanoTime() - pausedAt;
		paused = false;
		return true;
	}

	public boolean stop() throws IchInvalidSessionException {
		session.card();
		end();
		return true;
	}

	void end() {
		streamer = null;
	}

	/** The played video's length in seconds. */
	public double getLength() throws IchInvalidSessionException {
		session.card();
		return length;
	}

	public ICatchVideoFormat getVideoFormat()
			throws IchSocketException, IchCameraModeException, IchInvalidSessionException, IchStreamNotRunningException {
		session.card();
		if (streamer == null) {
			throw new IchStreamNotRunningException();
		}
		return new ICatchVideoFormat(width, height, "video/raw");
	}

	/**
	 * Gives the next frame once its time has come; a paused stream or a frame not yet due throws,
	 * after a short wait, and the stream ends by throwing IchVideoStreamClosedException.
	 */
	public boolean getNextVideoFrame(ICatchFrameBuffer buffer) throws IchSocketException, IchBufferTooSmallException,
			IchCameraModeException, IchInvalidSessionException, IchTryAgainException, IchStreamNotRunningException,
			IchInvalidArgumentException, IchVideoStreamClosedException, IchPbStreamPausedException {
		session.card();
		synchronized (this) {
			if (streamer == null) {
				throw new IchStreamNotRunningException();
			}
			if (nextFrame / 30.0 >= length) {
				throw new IchVideoStreamClosedException();
			}
			if (buffer.getBuffer().length < frame.length) {
				throw new IchBufferTooSmallException();
			}
			if (!paused && nextFrame / 30.0 <= position()) {
				System.arraycopy(frame, 0, buffer.getBuffer(), 0, frame.length);
				buffer.setFrameSize(frame.length);
				buffer.setPresentationTime(nextFrame++ / 30.0);
				return true;
			}
		}
		sleep(10);
		if (paused) {
			throw new IchPbStreamPausedException();
		}
		throw new IchTryAgainException();
	}

	public boolean containsAudioStream() throws IchInvalidSessionException {
		session.card();
		return false;
	}

	public ICatchAudioFormat getAudioFormat() throws IchInvalidSessionException, IchAudioStreamClosedException {
		session.card();
		throw new IchAudioStreamClosedException();
	}

	public boolean getNextAudioFrame(ICatchFrameBuffer buffer) throws IchSocketException, IchCameraModeException,
			IchInvalidSessionException, IchStreamNotRunningException, IchBufferTooSmallException, IchTryAgainException,
			IchInvalidArgumentException, IchAudioStreamClosedException, IchPbStreamPausedException {
		session.card();
		throw new IchAudioStreamClosedException();
	}
}
