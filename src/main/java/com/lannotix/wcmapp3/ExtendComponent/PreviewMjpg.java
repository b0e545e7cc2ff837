/*
 * Renders a camera's live MJPEG stream onto this surface. start hands the camera's preview client
 * to a new worker thread. That thread reads each frame into one reused RGBA buffer, copies it into
 * a bitmap and draws it letterboxed on black whenever a canvas can be locked. stop sets the
 * thread's exit flag and joins it, so nothing more is drawn once stop returns. The thread also
 * ends by itself when the SDK reports the session or stream gone.
 */
package com.lannotix.wcmapp3.ExtendComponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import com.lannotix.wcmapp3.Tool.ScaleTool;
import com.lannotix.wcmapp3.camera.MyCamera;
import com.lannotix.wificam.customer.ICatchWificamPreview;
import com.lannotix.wificam.customer.exception.IchBufferTooSmallException;
import com.lannotix.wificam.customer.exception.IchInvalidSessionException;
import com.lannotix.wificam.customer.exception.IchStreamNotRunningException;
import com.lannotix.wificam.customer.type.ICatchFrameBuffer;
import com.lannotix.wificam.customer.type.ICatchVideoFormat;

import java.nio.ByteBuffer;

/**
 * Draws the camera's MJPEG preview frames, scaled to fit, on its own thread between start and
 * stop. Frames that come while there is no surface to draw on are skipped.
 */
public class PreviewMjpg extends SurfaceView {
	/**
	 * Null while no preview runs; start does nothing while it is set, so a second start without a
	 * stop keeps the first thread.
	 */
	private PreviewThread previewThread;

	public PreviewMjpg(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().setFormat(PixelFormat.RGBA_8888);
	}

	public void start(MyCamera camera) {
		if (previewThread == null) {
			previewThread = new PreviewThread(camera.getpreviewStreamClient());
			previewThread.start();
		}
	}

	public boolean stop() {
		if (previewThread != null) {
			previewThread.requestExitAndWait();
			previewThread = null;
		}
		return true;
	}

	private class PreviewThread extends Thread {
		private ICatchWificamPreview preview;
		private volatile boolean done = false;

		PreviewThread(ICatchWificamPreview preview) {
			this.preview = preview;
		}

		@Override
		public void run() {
			try {
				ICatchVideoFormat format = preview.getVideoFormat();
				int width = format.getVideoW();
				int height = format.getVideoH();
				// Four bytes per pixel, the size copyPixelsFromBuffer needs for an ARGB_8888
				// bitmap of the frame's size; a 720x400 frame takes 1,152,000 bytes.
				byte[] pixelBuf = new byte[width * height * 4];
				ICatchFrameBuffer frameBuffer = new ICatchFrameBuffer();
				frameBuffer.setBuffer(pixelBuf);
				Bitmap frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				while (!done) {
					if (!preview.getNextVideoFrame(frameBuffer)) {
						continue;
					}
					frameBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixelBuf));
					// Null while the surface is not ready; the frame just read is then dropped,
					// not kept for later.
					Canvas canvas = getHolder().lockCanvas();
					if (canvas != null) {
						canvas.drawColor(Color.BLACK);
						canvas.drawBitmap(frameBitmap, null, ScaleTool.getScaledPosition(width, height, getWidth(), getHeight()), null);
						getHolder().unlockCanvasAndPost(canvas);
					}
				}
			} catch (IchInvalidSessionException | IchStreamNotRunningException | IchBufferTooSmallException e) {
				// The stream has ended.
				Log.i("PreviewMjpg", "preview ended " + e);
			}
		}

		public void requestExitAndWait() {
			done = true;
			try {
				join();
			} catch (InterruptedException ex) {
			}
		}
	}
}
