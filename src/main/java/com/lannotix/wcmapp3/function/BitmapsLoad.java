package com.lannotix.wcmapp3.function;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.lannotix.wcmapp3.SDKAPI.FileOperation;
import com.lannotix.wificam.customer.type.ICatchFile;
import com.lannotix.wificam.customer.type.ICatchFrameBuffer;
import com.solririo.browningtrailcam.defenderapp.activity.PlaybackActivity;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads the thumbnails of camera files, one at a time on its own thread, and posts each result to
 * the handler given with it.
 */
public class BitmapsLoad {
	private static BitmapsLoad instance;
	private ExecutorService executor;
	/**
	 * Each submitted task stays listed until cancelAllTasks, finished ones too.
	 */
	private List<Future<?>> tasks = new LinkedList<Future<?>>();

	public static BitmapsLoad getInstance() {
		if (instance == null) {
			instance = new BitmapsLoad();
		}
		return instance;
	}

	/**
	 * Starts the load thread again after killLoadThread.
	 */
	public void initData() {
		if (executor == null || executor.isShutdown()) {
			// One thread, so thumbnails are fetched one at a time, in the order asked.
			executor = Executors.newSingleThreadExecutor();
		}
	}

	public void cancelAllTasks() {
		for (Future<?> task : tasks) {
			// The load never checks for interruption, so a task already running may still post its
			// message.
			task.cancel(true);
		}
		tasks.clear();
	}

	public void killLoadThread() {
		cancelAllTasks();
		// The executor is then unusable until initData makes a new one.
		executor.shutdownNow();
	}

	/**
	 * The file is the one with this handle in GlobalInfo's file list. Success posts
	 * MSG_LOAD_THUMBNAIL_SUCCESS with a ThreadInfo; no file or no image posts
	 * MSG_LOAD_THUMBNAIL_FAILED.
	 */
	public void startLoadOneBitmap(final int fileHandle, final Handler handler, int position, final String filePath) {
		// initData must have run: the executor is null before it.
		tasks.add(executor.submit(new Runnable() {
			@Override
			public void run() {
				ThreadInfo threadInfo = new ThreadInfo();
				threadInfo.mFilePath = filePath;
				// The file is looked up by handle when the task runs, not when it is asked for.
				// The first match wins.
				for (ICatchFile file : GlobalInfo.getInstance().getFilelist()) {
					if (file.getFileHandle() == fileHandle) {
						ICatchFrameBuffer buffer = FileOperation.getInstance().getThumbnail(file);
						if (buffer != null) {
							// Only the first getFrameSize bytes hold the image, which can be fewer
							// than the buffer's length.
							threadInfo.mBitmap = BitmapFactory.decodeByteArray(buffer.getBuffer(), 0, buffer.getFrameSize());
						}
						break;
					}
				}
				if (threadInfo.mBitmap != null) {
					handler.obtainMessage(PlaybackActivity.MSG_LOAD_THUMBNAIL_SUCCESS, threadInfo).sendToTarget();
				} else {
					// The failure message carries no ThreadInfo, so it does not say which file
					// failed.
					handler.obtainMessage(PlaybackActivity.MSG_LOAD_THUMBNAIL_FAILED).sendToTarget();
				}
			}
		}));
	}

	public static class ThreadInfo {
		public Bitmap mBitmap;
		public String mFilePath;
	}
}
