/*
 * A SurfaceView that plays a camera clip: two background threads pull decoded RGBA video frames
 * and PCM audio frames from an ICatchWificamVideoPlayback, draw each video frame scaled into the
 * view, and write the audio into an AudioTrack. start() hands the playback to the shared
 * VideoPlayback singleton and waits for a frame size. It then allocates one pixel array that both
 * the decoder and the bitmap use, starts the video thread once a surface exists, and starts the
 * audio thread at once. Surface callbacks start the video thread or stop playback. stop() joins
 * both threads and clears the init flag, so the next start() allocates the buffers again.
 */
package com.lannotix.wcmapp3.ExtendComponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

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

import java.nio.ByteBuffer;

public class LocalVideoPbMjpg extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder holder;
	private Bitmap videoFrameBitmap;
	private ByteBuffer bmpBuf;
	private Rect drawFrameRect;
	/**
	 * Backing array of bmpBuf, also handed to the video thread's frame buffer, so the decoder
	 * writes into the same bytes the bitmap copies from.
	 */
	private byte[] pixelBuf;
	private int frameWidth;
	private int frameHeight;
	/**
	 * Last view size the video thread drew at; init() resets it to zero so the first loop pass
	 * redraws.
	 */
	private int myWidth;
	private int myHeight;
	private VideoThread mySurfaceViewThread;
	private AudioThread audioThread;

	private ICatchWificamVideoPlayback videoPb;

	private VideoPlayback videoPlayback = VideoPlayback.getInstance();
	
	private LocalMjpgVideoPbUpdateBarLitener videoPbUpdateBarLitener;

	private AudioTrack audioTrack;
	public final int ADJUST_LAYOUT_VIDEOPB = 1;
	private boolean hasSurface = false;
	private boolean hasInit = false;
	/**
	 * Written by the calling thread in requestExitAndWait and read by the video loop and the
	 * layout listener; it stays false from VideoThread construction until an exit is requested.
	 */
	private volatile boolean videoThreadDone = false;

	public LocalVideoPbMjpg(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = getHolder();
		holder.addCallback(this);
		// RGBA_8888 matches the four bytes per pixel that the decoder fills and the ARGB_8888
		// bitmap holds.
		holder.setFormat(PixelFormat.RGBA_8888);
		// Redraws the last frame on layout changes only after the video thread was told to exit;
		// while it runs, the thread handles size changes itself.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				if (videoThreadDone) {
					reDrawBitmap();
				}
			}
		});

	}

	private void init() {
		frameWidth = 0;
		frameHeight = 0;
		// Wait until the playback reports a valid frame size
		while (frameWidth == 0 || frameHeight == 0) {
			frameWidth = videoPlayback.getVideoFormat().getVideoW();
			frameHeight = videoPlayback.getVideoFormat().getVideoH();
			try {
				// Polls every 33 ms with no timeout, so start() blocks its caller until both
				// dimensions are non-zero.
				Thread.sleep(33);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Four bytes per pixel: a 640x480 frame gives 640*480*4 = 1,228,800 bytes, exactly what
		// copyPixelsFromBuffer needs for the bitmap.
		pixelBuf = new byte[frameWidth * frameHeight * 4];
		bmpBuf = ByteBuffer.wrap(pixelBuf);
		videoFrameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		drawFrameRect = new Rect(0, 0, frameWidth, frameHeight);
		hasInit = true;
		myWidth = 0;
		myHeight = 0;
	}

	public void start(ICatchWificamVideoPlayback videoPlayback) {
		Log.d("1111", "start preview   hasInit =" + hasInit);
		videoPb = videoPlayback;
		// Must come before init(), which reads the frame size from this singleton.
		this.videoPlayback.initVideoPlayback(videoPb);
		if (!hasInit) {
			init();
		}
		// A thread made while no surface exists is left unstarted; surfaceCreated starts it later.
		if (mySurfaceViewThread == null) {
			Log.d("1111", "mySurfaceViewThread == null) start new VideoThread!");
			mySurfaceViewThread = new VideoThread();
			if (hasSurface == true) {
				mySurfaceViewThread.start();
			}
		}
		if (audioThread == null) {
			audioThread = new AudioThread();
			audioThread.start();
		}

	}

	public boolean stop() {
		Log.d("1111", "stop preview");
		if (mySurfaceViewThread != null) {
			// Blocks until the video loop sees its flag, which happens only after the current
			// getNextVideoFrame call returns.
			mySurfaceViewThread.requestExitAndWait();
			mySurfaceViewThread = null;
		}
		if (audioThread != null) {
			audioThread.requestExitAndWait();
			audioThread = null;
		}
		if (holder != null) {
			holder.removeCallback(this);
		}
		// Forces the next start() to query the frame size and rebuild the buffers and bitmap.
		hasInit = false;
		Log.d("1111", "end preview");
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("1111", "surfaceCreated");
		hasSurface = true;
		if (mySurfaceViewThread != null) {
			Log.d("1111", "surfaceCreated start mySurfaceViewThread");
			// Thread.start on a thread that was already started throws
			// IllegalThreadStateException, so this guards against a second start.
			if (!mySurfaceViewThread.isAlive()) {
				Log.d("1111", "surfaceCreated mySurfaceViewThread.isAlive() == false");
				mySurfaceViewThread.start();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("tigertiger", "surfaceDestroyed");
		Log.d("1111", " surfaceDestroyed");
		hasSurface = false;
		// Losing the surface stops playback, since the video thread cannot lock a canvas without
		// it. stop() unregisters this view, so it registers again to hear of the next surface.
		stop();
		holder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d("1111", " surfaceChanged");
		if (videoFrameBitmap != null) {
			Canvas canvas;
			canvas = holder.lockCanvas();
			// ScaleTool gives the rectangle that fits the frame into the view's current width and
			// height.
			drawFrameRect = ScaleTool.getScaledPosition(frameWidth, frameHeight, getWidth(), getHeight());
			canvas.drawBitmap(videoFrameBitmap, null, drawFrameRect, null);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	private class VideoThread extends Thread {
		VideoThread() {
			super();
			videoThreadDone = false;
		}

		@Override
		public void run() {
			SurfaceHolder videoHolder = holder;
			Canvas videoCanvas;
			// Wrapping pixelBuf means each decoded frame lands directly in the bitmap's source
			// buffer with no extra copy.
			ICatchFrameBuffer frameBuffer = new ICatchFrameBuffer(frameWidth * frameHeight * 4);
			frameBuffer.setBuffer(pixelBuf);

			while (!videoThreadDone) {
				// Redraw the last frame when the view size has changed
				if (myWidth != getWidth() || myHeight != getHeight()) {
					// With ||, a view with one positive dimension still updates the remembered
					// size; an all-zero view leaves it unchanged, so the check fires again next
					// pass.
					if (getWidth() > 0 || getHeight() > 0) {
						myWidth = getWidth();
						myHeight = getHeight();
						if (videoFrameBitmap != null) {
							videoCanvas = videoHolder.lockCanvas();
							if (videoCanvas != null) {
								drawFrameRect = ScaleTool.getScaledPosition(frameWidth, frameHeight, getWidth(), getHeight());
								videoCanvas.drawBitmap(videoFrameBitmap, null, drawFrameRect, null);
								videoHolder.unlockCanvasAndPost(videoCanvas);
							}
						}
					}
				}
				
				// IchTryAgainException retries at once, a paused stream leaves ret false and polls
				// again, and every other listed exception ends the thread by returning.
				boolean ret = false;
				try {
					ret = videoPb.getNextVideoFrame(frameBuffer);
				} catch (IchSocketException e) {
					e.printStackTrace();
					return;
				} catch (IchBufferTooSmallException e) {
					e.printStackTrace();
					return;
				} catch (IchCameraModeException e) {
					e.printStackTrace();
					return;
				} catch (IchInvalidSessionException e) {
					e.printStackTrace();
					return;
				} catch (IchTryAgainException e) {
					e.printStackTrace();
					continue;
				} catch (IchStreamNotRunningException e) {
					e.printStackTrace();
					return;
				} catch (IchInvalidArgumentException e) {
					e.printStackTrace();
					return;
				} catch (IchVideoStreamClosedException e) {
					e.printStackTrace();
					return;
				} 
				catch (IchPbStreamPausedException e) {
					 e.printStackTrace();
				}
				
				if (ret) {
					if (frameBuffer == null) {
						Log.e("Preview", "break");
						continue;
					} else {
						// copyPixelsFromBuffer advances the buffer position, so without rewinding
						// the second frame would find no bytes left.
						bmpBuf.rewind();
						videoFrameBitmap.copyPixelsFromBuffer(bmpBuf);
						// No canvas until the surface exists: the frame is not drawn.
						videoCanvas = videoHolder.lockCanvas();
						if (videoCanvas != null) {
							drawFrameRect = ScaleTool.getScaledPosition(frameWidth, frameHeight, getWidth(), getHeight());
							videoCanvas.drawBitmap(videoFrameBitmap, null, drawFrameRect, null);
							videoHolder.unlockCanvasAndPost(videoCanvas);
						}
						// Reported for every decoded frame, even when no canvas was available to
						// draw it.
						videoPbUpdateBarLitener.updateBar(frameBuffer.getPresentationTime());
					}
				}
			}
			Log.d("1111", "stop video thread");
		}

		public void requestExitAndWait() {
			// Make the video thread done.
			videoThreadDone = true;
			try {
				join();
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Only clears the flag; a running thread continues, and a thread created later waits for
	 * surfaceCreated.
	 */
	public void destorySurface() {
		hasSurface = false;
	}

	private class AudioThread extends Thread {
		/**
		 * Unlike the shared video flag, each AudioThread has its own exit flag.
		 */
		private volatile boolean done = false;

		@Override
		public void run() {
			int samFreq;
			int chn;
			int sampBit;
			int bufsiz;
			// A clip without audio ends this thread at once and never creates an AudioTrack.
			if (videoPlayback.containsAudioStream()) {
				ICatchAudioFormat audioFormat = videoPlayback.getAudioFormat();
				samFreq = audioFormat.getFrequency();
				// Two channels map to stereo and any other count to mono; 16 sample bits map to
				// PCM 16-bit and anything else to 8-bit.
				chn = (audioFormat.getNChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO
						: AudioFormat.CHANNEL_OUT_MONO);
				sampBit = (audioFormat.getSampleBits() == 16 ? AudioFormat.ENCODING_PCM_16BIT
						: AudioFormat.ENCODING_PCM_8BIT);

				// The smallest buffer the platform accepts for this format serves as the streaming
				// track's buffer.
				bufsiz = AudioTrack.getMinBufferSize(samFreq, chn, sampBit);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samFreq, chn, sampBit, bufsiz,
						AudioTrack.MODE_STREAM);

				audioTrack.play();
				Log.d("1111", "audioTrack play");
				// Each audio frame must fit in 1024*50 = 51,200 bytes; IchBufferTooSmallException
				// ends the loop.
				byte[] audioBuf = new byte[1024 * 50];
				ICatchFrameBuffer buffer = new ICatchFrameBuffer();
				buffer.setBuffer(audioBuf);
				while (!done) {
					boolean ret = false;
					try {
						ret = videoPb.getNextAudioFrame(buffer);
					} catch (IchSocketException e) {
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
					} catch (IchBufferTooSmallException e) {
						e.printStackTrace();
						break;
					} catch (IchTryAgainException e) {
						e.printStackTrace();
						continue;
					} catch (IchInvalidArgumentException e) {
						e.printStackTrace();
						break;
					}catch (IchAudioStreamClosedException e) {
						 e.printStackTrace();
						 break;
					}catch (IchPbStreamPausedException e) {
						 e.printStackTrace();
					}

					if (ret) {
						if (buffer != null) {
							// Writes only getFrameSize() bytes, the length of the current frame,
							// not the whole array.
							audioTrack.write(buffer.getBuffer(), 0, buffer.getFrameSize());
						}
					}
				}
				// Stream errors and a closed audio stream end the loop, so the track is always
				// stopped and released here.
				audioTrack.stop();
				audioTrack.release();
			}
		}

		public void requestExitAndWait() {
			// join() returns once the loop has exited and the track is stopped and released.
			done = true;
			try {
				join();
			} catch (InterruptedException ex) {
			}
		}
	}

	public void addVideoPbUpdateBarLitener(LocalMjpgVideoPbUpdateBarLitener videoPbUpdateBarLitener) {
		this.videoPbUpdateBarLitener = videoPbUpdateBarLitener;
	}

	/**
	 * The video thread calls updateBar on each decoded frame, so a listener must be set before
	 * start().
	 */
	public interface LocalMjpgVideoPbUpdateBarLitener {
		void updateBar(double PTS);
	}
	
	
	/**
	 * Runs on the thread that calls it and returns quietly when the surface gives no canvas.
	 */
	public void reDrawBitmap(){
		if (videoFrameBitmap != null) {
			Canvas canvas;
			canvas = holder.lockCanvas();
			if (canvas == null) {
				return;
			}
			drawFrameRect = ScaleTool.getScaledPosition(frameWidth, frameHeight, getWidth(), getHeight());
			canvas.drawBitmap(videoFrameBitmap, null, drawFrameRect, null);
			holder.unlockCanvasAndPost(canvas);
		}
	}

}
