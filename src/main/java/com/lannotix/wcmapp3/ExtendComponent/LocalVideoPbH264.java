/*
 * Plays a camera playback stream in this view, with video through a MediaCodec decoder and audio
 * through an AudioTrack. start() sets up shared state and creates two threads. The decode thread
 * pulls frames from the playback object, feeds them to a decoder that renders onto this view's
 * Surface, and reports each frame's presentation time to the listener. The audio thread pulls
 * audio frames into a bounded queue and writes them to the AudioTrack only after the first video
 * frame has been rendered. stop() flags both threads and joins them; surfaceDestroyed() calls it.
 */
package com.lannotix.wcmapp3.ExtendComponent;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.lannotix.wcmapp3.SDKAPI.VideoPlayback;
import com.lannotix.wcmapp3.Tool.ScaleTool;
import com.lannotix.wificam.customer.ICatchWificamVideoPlayback;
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
import com.lannotix.wificam.customer.type.ICatchFrameBuffer;
import com.lannotix.wificam.customer.type.ICatchVideoFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class LocalVideoPbH264 extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder;

	private H264DecodeThread mySurfaceViewThread;
	/**
	 * Set and cleared by the surface callbacks; the decoder needs the Surface, so setFormat() and
	 * the decode thread wait for this.
	 */
	private boolean hasSurface = false;

	/**
	 * Cleared by stop() so the next start() rebuilds the queue, the flags and the handler.
	 */
	private boolean hasInit = false;

	private ICatchWificamVideoPlayback videoPb;
	private VideoPlayback videoPlayback = VideoPlayback.getInstance();
	private MediaCodec decoder;
	/**
	 * Filled by setFormat(); while they are zero, setSurfaceViewArea() changes nothing.
	 */
	private int frmW;
	private int frmH;

	private View parent;
	/**
	 * Last parent size that a layout was requested for; reset to 0 in initH264() so the decode
	 * loop's first pass always requests a layout.
	 */
	private int myWidth;
	private int myHeight;

	private LocalH264VideoPbUpdateBarLitener videoPbUpdateBarLitener;
	private Handler handler;
	public final int ADJUST_LAYOUT_H264 = 1;
	public final int test_message = 2;

	// audio H264
	private AudioTrack audioTrack;
	Queue<ICatchFrameBuffer> audioQueue;
	private AudioThread audioThread;
	/**
	 * Written by the decode thread after its first rendered output buffer; until then the audio
	 * thread only queues frames and writes none.
	 */
	boolean audioPlayFlag;
	boolean audioInfoFetchFlag;
	boolean audioFist = true;
	volatile boolean avSyncFlag = false;
	boolean videotestflag = false;

	public LocalVideoPbH264(Context context, AttributeSet attrs) {
		super(context, attrs);

		holder = getHolder();
		holder.addCallback(this);

		// Resizes are handled here only once the decode thread is told to exit; while it runs, its
		// own loop compares sizes and posts ADJUST_LAYOUT_H264.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (H264DecodeThreadDone) {
					if ((myWidth != parent.getWidth() || myHeight != parent.getHeight())) {
						myWidth = parent.getWidth();
						myHeight = parent.getHeight();
						setSurfaceViewArea(parent.getWidth(), parent.getHeight());
					}
				}

			}
		});

	}

	private void initH264() {
		audioQueue = new LinkedList<ICatchFrameBuffer>();
		audioPlayFlag = false;
		audioInfoFetchFlag = false;
		audioFist = true;
		avSyncFlag=false;
		videotestflag = false;

		hasInit = true;
		parent = (View) this.getParent();
		myWidth = 0;
		myHeight = 0;
		// No-arg Handler binds to the Looper of the thread calling start(), which must have one.
		// setLayoutParams runs here, not on the decode thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ADJUST_LAYOUT_H264:
					setSurfaceViewArea(parent.getWidth(), parent.getHeight());
					// Lets the decode loop, which spins while this is false, go back to fetching
					// frames.
					adjustLayoutH264Complete = true;
					break;

				default:
					break;
				}
			}
		};
	}

	public void start(ICatchWificamVideoPlayback videoPlayback) {
		this.videoPb = videoPlayback;
		this.videoPlayback.initVideoPlayback(videoPlayback);
		if (!hasInit)
			initH264();
		// Without a surface the thread is created but not started; surfaceCreated() starts it
		// later.
		if (mySurfaceViewThread == null) {
			mySurfaceViewThread = new H264DecodeThread();
			if (hasSurface && setFormat()) {
				mySurfaceViewThread.start();
			}
		}
		if (audioThread == null) {
			audioThread = new AudioThread();
			audioThread.start();
		}
	}

	private volatile boolean adjustLayoutH264Complete = false;
	private volatile boolean H264DecodeThreadDone = false;

	/**
	 * Video is joined before audio, and each reference is nulled so a later start() creates fresh
	 * threads.
	 */
	public boolean stop() {
		if (mySurfaceViewThread != null) {
			mySurfaceViewThread.requestExitAndWait();
			mySurfaceViewThread = null;
		}
		if (audioThread != null) {
			audioThread.requestExitAndWait();
			audioThread = null;
		}
		hasInit = false;
		return true;
	}

	private class H264DecodeThread extends Thread {
		private MediaCodec.BufferInfo info;

		H264DecodeThread() {
			H264DecodeThreadDone = false;
		}

		public void run() {
			adjustLayoutH264Complete = false;
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();
			info = new MediaCodec.BufferInfo();


			// One buffer is reused for every frame, since each frame is copied into a decoder
			// input buffer before the next fetch.
			byte[] mPixel = new byte[BUFFER_LENGTH];
			ICatchFrameBuffer frameBuffer = new ICatchFrameBuffer();
			frameBuffer.setBuffer(mPixel);

			while (H264DecodeThreadDone == false) {
				if ((myWidth != parent.getWidth() || myHeight != parent.getHeight())) {
					if (parent.getWidth() > 0 && parent.getHeight() > 0) {
						adjustLayoutH264Complete = false;
						myWidth = parent.getWidth();
						myHeight = parent.getHeight();
						handler.obtainMessage(ADJUST_LAYOUT_H264).sendToTarget();
					}
				}
				// Busy-waits with no sleep until the UI handler has applied the new margins.
				if (adjustLayoutH264Complete == false)
					continue;

				// Try-again and paused errors retry the fetch; the others leave the loop, and the
				// decoder is then stopped and released.
				try {
					boolean fetchflag = videoPb.getNextVideoFrame(frameBuffer);
					if (fetchflag == false) {
						continue;
					}
				} catch (IchTryAgainException ex) {
					ex.printStackTrace();
					continue;
				} catch (IchSocketException e) {
					e.printStackTrace();
					break;
				} catch (IchBufferTooSmallException e) {
					e.printStackTrace();
					break;
				} catch (IchCameraModeException e) {
					e.printStackTrace();
					break;
				} catch (IchInvalidSessionException e) {
					e.printStackTrace();
					break;
				} catch (IchStreamNotRunningException e) {
					e.printStackTrace();
					break;
				} catch (IchInvalidArgumentException e) {
					e.printStackTrace();
					break;
				} catch (IchVideoStreamClosedException e) {
					e.printStackTrace();
					break;
				} catch (IchPbStreamPausedException e) {
					e.printStackTrace();
					continue;
				}

				if (frameBuffer.getFrameSize() <= 0)
					continue;

				if (frameBuffer != null) {
					// timeout is 0, so this returns at once with a negative index when no input
					// slot is free.
					int inIndex = decoder.dequeueInputBuffer(timeout); // Do
																		// not
																		// wait
					if (inIndex >= 0) {
						int sampleSize = frameBuffer.getFrameSize();
						// Presentation time in seconds becomes microseconds for MediaCodec, e.g.
						// 1.5 becomes 1,500,000.
						long pts = (long) (frameBuffer.getPresentationTime() * 1000 * 1000);
						ByteBuffer buffer = inputBuffers[inIndex];
						// clear() sets position to 0 and limit to capacity, so the whole frame
						// fits from the start of the slot.
						buffer.clear();
						buffer.rewind();
						buffer.put(frameBuffer.getBuffer(), 0, sampleSize);
						decoder.queueInputBuffer(inIndex, 0, sampleSize, pts, 0);
						// One output buffer is drained per queued input, without waiting.
						dequeueAndRenderOutputBuffer(timeout);
					} else {
						// With no free input slot this frame is not queued; draining first without
						// waiting and then for up to 30000 microseconds frees a slot for the next
						// frame.
						if (!dequeueAndRenderOutputBuffer(timeout)) {
							if (dequeueAndRenderOutputBuffer(30000)) {

							} else {

							}
						}
					}

					// info.flags comes from the latest dequeueOutputBuffer call.
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						break;
					}
					// The listener must be set before playback starts; it is called on the decode
					// thread.
					videoPbUpdateBarLitener.updateBar(frameBuffer.getPresentationTime());
				}
			}

			decoder.stop();
			decoder.release();
		}

		/**
		 * Returns true only when a buffer was rendered; the format-changed, buffers-changed and
		 * try-again codes all return false.
		 */
		public boolean dequeueAndRenderOutputBuffer(int outtime) {
			int outIndex = decoder.dequeueOutputBuffer(info, outtime);
			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				return false;
			default:
				break;
			}
			// Passing true renders the buffer to the configured Surface.
			decoder.releaseOutputBuffer(outIndex, true);

			// set audio status to allow init
			if (audioPlayFlag == false) {
				audioPlayFlag = true;
			}

			return true;
		}

		public void requestExitAndWait() {
			// Also makes the global layout listener take over resizing.
			H264DecodeThreadDone = true;
			try {
				join();
			} catch (InterruptedException ex) {
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (mySurfaceViewThread != null && !mySurfaceViewThread.isAlive() && setFormat()) {
			mySurfaceViewThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		// Losing the surface ends playback, since the decoder renders into it.
		stop();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

	}

	/**
	 * ScaleTool gives the frame's rectangle inside the area; its left and top are used as margins
	 * on both sides, which centres the view. The view's layout params must be
	 * RelativeLayout.LayoutParams.
	 */
	public void setSurfaceViewArea(int mWidth, int mHeight) {
		if (frmH > 0 && frmW > 0) {
			Rect drawFrameRect = ScaleTool.getScaledPosition(frmW, frmH, mWidth, mHeight);
			RelativeLayout.LayoutParams surfaceViewLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
			surfaceViewLayoutParams.setMargins(drawFrameRect.left, drawFrameRect.top, drawFrameRect.left,
				drawFrameRect.top);
			setLayoutParams(surfaceViewLayoutParams);
		}
	}

	public void destorySurface() {
		hasSurface = false;
	}

	private int BUFFER_LENGTH = 3686400;
	private int timeout = 0;

	/**
	 * Decoder setup needs the Surface, so it runs only when hasSurface is true. Returns false,
	 * and the decode thread is not started, when the format fetch or the decoder fails.
	 */
	private boolean setFormat() {
		ICatchVideoFormat videoFormat = null;
		try {
			videoFormat = videoPb.getVideoFormat();
		} catch (IchSocketException e1) {
			e1.printStackTrace();
		} catch (IchCameraModeException e1) {
			e1.printStackTrace();
		} catch (IchInvalidSessionException e1) {
			e1.printStackTrace();
		} catch (IchStreamNotRunningException e1) {
			e1.printStackTrace();
		}
		// Any caught fetch error leaves videoFormat null.
		if (videoFormat == null) {
			return false;
		}
		frmW = videoFormat.getVideoW();
		frmH = videoFormat.getVideoH();

		String type = videoFormat.getMineType();
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(type, frmW, frmH);

		decoder = null;
		try {
			decoder = MediaCodec.createDecoderByType(type);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Configuring with the holder's Surface makes releaseOutputBuffer(..., true) draw into
		// this view.
		decoder.configure(mediaFormat, holder.getSurface(), null, 0);
		decoder.start();
		return true;
	}

	// /////////////////////audio h264 ////////////////////////////

	private class AudioThread extends Thread {
		private volatile boolean done = false;

		public void run() {

			// Comes from the VideoPlayback singleton, which start() has set up before this thread
			// runs.
			ICatchAudioFormat audioFormat = videoPlayback.getAudioFormat();
			// Two channels map to stereo, any other count to mono; 16 sample bits map to 16-bit
			// PCM, any other value to 8-bit.
			final int sys_min_buffer_size = AudioTrack.getMinBufferSize(audioFormat.getFrequency(), audioFormat.getNChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, audioFormat.getSampleBits() == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioFormat.getFrequency(),
					audioFormat.getNChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
					audioFormat.getSampleBits() == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
					sys_min_buffer_size, AudioTrack.MODE_STREAM);
			audioTrack.play();

			while (done == false) {
				// A new buffer each pass because queued frames keep their buffers; reusing one
				// would overwrite frames still in the queue.
				ICatchFrameBuffer icatchBuffer = new ICatchFrameBuffer(51200);
				byte[] audioBuffer = new byte[51200];
				icatchBuffer.setBuffer(audioBuffer);

				boolean ret = false;
				try {
					ret = videoPb.getNextAudioFrame(icatchBuffer);
				} catch (IchSocketException e) {
					e.printStackTrace();
					// Fatal stream errors end the loop, and the AudioTrack is stopped and released
					// below.
					break;
				} catch (IchBufferTooSmallException e) {
					e.printStackTrace();
					break;
				} catch (IchCameraModeException e) {
					e.printStackTrace();
					break;
				} catch (IchInvalidSessionException e) {
					e.printStackTrace();
					break;
				} catch (IchTryAgainException e) {
					// Try-again and paused leave ret false, so the loop just fetches again.
					e.printStackTrace();
				} catch (IchStreamNotRunningException e) {
					e.printStackTrace();
					break;
				} catch (IchInvalidArgumentException e) {
					e.printStackTrace();
					break;
				} catch (IchAudioStreamClosedException e) {
					e.printStackTrace();
					break;
				} catch (IchPbStreamPausedException e) {
					e.printStackTrace();
				}
				if (ret) {
					// Drops the oldest frame once more than 100 are held, so at most 101 stay
					// queued. After playback begins, each pass adds one frame and writes one, so a
					// backlog built up before the first video frame stays in the queue.
					if (audioQueue.size() > 100) {
						audioQueue.poll();
					}
					audioQueue.offer(icatchBuffer);
					if (audioPlayFlag) {
						ICatchFrameBuffer temp = audioQueue.poll();
						audioTrack.write(temp.getBuffer(), 0, temp.getFrameSize());
					}
				}
			}
			// Runs after any exit from the loop, whether done was set or a fatal error broke it.
			audioTrack.stop();
			audioTrack.release();
		}

		public void requestExitAndWait() {
			done = true;
			try {
				join();
			} catch (InterruptedException ex) {
			}
		}
	}

	// //////////////videoPlayback listener//////////////////////////
	public void addVideoPbUpdateBarLitener(LocalH264VideoPbUpdateBarLitener videoPbUpdateBarLitener) {
		this.videoPbUpdateBarLitener = videoPbUpdateBarLitener;
	}

	// ////////////vidoePb update Bar/////////////////
	public interface LocalH264VideoPbUpdateBarLitener {
		/**
		 * Receives each decoded frame's presentation time in seconds, on the decode thread.
		 */
		public void updateBar(double currPos);
	}
}
