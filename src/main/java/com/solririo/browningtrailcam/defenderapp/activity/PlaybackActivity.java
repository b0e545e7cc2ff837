/*
 * Lists the files on a connected Wi-Fi camera as a thumbnail grid, previews the chosen photo or
 * streams the chosen video, and downloads or deletes selected files. Blocking camera calls run as
 * Runnables on one single-thread executor and report back by posting messages to mHandler, which
 * changes views and lists on the UI thread. mFileList holds the sorted list the adapter shows, and
 * mActionList holds the selection: one file in playback mode, any number in operation mode.
 * CheckFileListReadyThread first shifts the camera's list by an offset and polls until the list is
 * ready; its success message starts GetFileListThread, whose result MSG_GET_FILE_LIST_DONE puts in
 * place. Sensor angles and the full-screen button both request orientation through
 * MSG_ORIENTATION_CHANGE.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.Space;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.wcmapp3.ExtendComponent.DragImageView;
import com.lannotix.wcmapp3.ExtendComponent.VideoPbMjpg;
import com.lannotix.wcmapp3.SDKAPI.CameraAction;
import com.lannotix.wcmapp3.SDKAPI.FileOperation;
import com.lannotix.wcmapp3.SDKAPI.VideoPlayback;
import com.lannotix.wcmapp3.Tool.BitmapDecode;
import com.lannotix.wcmapp3.function.BitmapsLoad;
import com.lannotix.wificam.customer.ICatchWificamListener;
import com.lannotix.wificam.customer.type.ICatchEvent;
import com.lannotix.wificam.customer.type.ICatchFile;
import com.lannotix.wificam.customer.type.ICatchFileType;
import com.lannotix.wificam.customer.type.ICatchFrameBuffer;
import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.adapter.PlaybackAdapter;
import com.solririo.browningtrailcam.defenderapp.camera.CameraSetting;
import com.solririo.browningtrailcam.defenderapp.dialog.MessageDialog;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class PlaybackActivity extends AppCompatActivity {
    private static final String TAG = "PlaybackActivity";
    /**
     * Milliseconds after which showProgressDialog closes a loading dialog by itself if no result
     * message has closed it first.
     */
    private static final long PROGRESS_TIMEOUT = 30000;
    private static final long PROMPT_TIMEOUT = 1000;
    public static final int MSG_LOAD_THUMBNAIL_FAILED = 11;
    public static final int MSG_LOAD_THUMBNAIL_SUCCESS = 12;
    public static final int MSG_GET_FILE_LIST_DONE = 1;
    public static final int MSG_CHECK_FILE_LIST_READY = 2;
    /**
     * These two are offsets carried in arg1 and in the CheckFileListReadyThread constructor, not
     * handler message codes, so sharing the value 1 with MSG_GET_FILE_LIST_DONE does not clash in
     * the handler switch.
     */
    public static final int MSG_OFFSET_PREVIOUS_FILE_LIST = 0;
    public static final int MSG_OFFSET_NEXT_FILE_LIST = 1;
    public static final int MSG_OFFSET_FILE_LIST_FAILDED = 3;
    public static final int MSG_OFFSET_FILE_LIST_SUCCESS = 4;
    public static final int MSG_ALL_TASKS_DONE = 21;
    /**
     * Playback mode previews one tapped file; operation mode toggles any number of files for the
     * download and delete dialog.
     */
    public static final int MODE_PLAYBACK = 0;
    public static final int MODE_OPERATION = 1;
    /**
     * States of the play button for a video file: idle, playing and paused. Any grid tap or a
     * completion event returns the state to idle.
     */
    private static final int ACTION_IDLE = 0;
    private static final int ACTION_VIDEO_PLAY = 1;
    private static final int ACTION_VIDEO_PAUSE = 2;
    private static final int MSG_LOAD_PHOTO_FAILED = 13;
    private static final int MSG_LOAD_PHOTO_SUCCESS = 14;
    private static final int MSG_ORIENTATION_CHANGE = 31;
    private static final int MSG_CACHE_STATE_CHANGED = 41;
    private static final int MSG_CACHE_PROGRESS_NOTIFY = 42;
    private static final int MSG_VIDEO_PLAY_COMPLETED = 43;
    private static final int MSG_UPDATE_VIDEO_BAR = 44;
    private static final int MSG_DOWNLOAD_FAILED = 22;
    private static final int MSG_DOWNLOAD_SUCCESS = 23;
    private static final int MSG_DELETE_FAILED = 24;
    private static final int MSG_DELETE_SUCCESS = 25;
    /**
     * Last orientation the sensor listener requested. The listener compares against it so a
     * message is sent only when the reading crosses into the other orientation, not for every
     * sensor sample.
     */
    private static int sCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Camera library singletons, set up in onCreate before any worker task runs against them.
     */
    private FileOperation mFileOperation = FileOperation.getInstance();
    private VideoPlayback mVideoPlayback = VideoPlayback.getInstance();
    private CameraAction mCameraAction = CameraAction.getInstance();
    private CameraSetting mCameraSetting = CameraSetting.getInstance();
    private int mCurrentMode = MODE_PLAYBACK;
    private int mCurrentAction = ACTION_IDLE;
    /**
     * The same list object is handed to the adapter and to GlobalInfo, so it is only refilled in
     * place and never replaced; the adapter stays bound to it.
     */
    private List<ICatchFile> mFileList;
    /**
     * True until the first thumbnail arrives; that event selects the first file and records the
     * portrait preview size.
     */
    private boolean mFirstIn = true;
    private BitmapDecode mBitmapDecode;
    private BitmapsLoad mBitmapsLoad;
    /**
     * Path sent with MSG_CHECK_FILE_LIST_READY; after the reload the grid scrolls back to the file
     * with this path.
     */
    private String mPreviousLastFilePath;
    private ExecutorService mExecutor;
    /**
     * Current selection, also given to the adapter and read by the download, delete and photo
     * workers.
     */
    private List<ICatchFile> mActionList;
    /**
     * Working queue of DownloadThread, copied from the selection when the task starts so that the
     * queue does not follow later taps.
     */
    private LinkedList<ICatchFile> mDownloadList;
    private LinkedList<ICatchFile> mDeleteFailedList;
    /**
     * Futures are kept only so that onStop can cancel any task still pending.
     */
    private Future<Object> mGetListFuture;
    private Future<Object> mCheckFileListReadyFuture;
    private Future<Object> mPhotoFuture;
    private Future<Object> mDownloadFuture;
    private Future<Object> mDeleteFuture;
    /**
     * False while a getQuickview call is in progress; LoadPhotoThread waits for it to turn true
     * before it starts its own call.
     */
    private boolean mCompleteLoadPhoto = true;
    /**
     * Thumbnails keyed by file path, limited by kilobytes rather than by entry count.
     */
    private LruCache<String, BitmapsLoad.ThreadInfo> mBitmapMemeryCache;
    private DragImageView mDragImageView;
    private VideoPbMjpg mVideoPbMjpg;
    private VideoIsEndListener mVideoIsEndListener;
    private ImageButton mFullScreenBtn;
    private ProgressBar mCachingProgress;
    private ImageButton mPlayBtn;
    private ProgressBar mProgressBar;
    private TextView mFilenameTxt;
    private Button mSelectBtn;
    private ImageButton mOperationBtn;
    private GridView mPhotoWall;
    private int mScreenWidth;
    private PlaybackAdapter mPlaybackAdapter;
    /**
     * Operation-mode selection state by file path: true means selected, and false means selected
     * once and then deselected.
     */
    private HashMap<String, Boolean> mPhotoSelectedMap;
    private ProgressDialog mProgressDialog;
    private Toast mToast;
    /**
     * Placeholder shown in the preview for a video whose thumbnail is not in the cache.
     */
    private Bitmap mEmptyPhoto;
    /**
     * True only while a video plays; cache state and cache progress messages are ignored while it
     * is false.
     */
    private boolean mCacheFlag;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Display rotation at creation, used to tell whether the device's natural orientation is
     * landscape.
     */
    private int mInitialRotation;

    private RelativeLayout mControllerLayout;
    private Space mSpace;
    /**
     * Preview size in portrait, restored when leaving landscape. Both stay 0 until the first
     * thumbnail arrives.
     */
    private int mPhotoWidth;
    private int mPhotoHeight;
    private MessageDialog mMessageDialog;
    private CacheProgressListener mCacheProgressListener;
    private CacheStateChangedListener mCacheStateChangedListener;
    /**
     * Heap limit in kilobytes. For example, a 256 MB limit gives 262144 KB, so cacheSize is 32768
     * KB.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024 );
    //分配1/8的内存
    final int cacheSize = maxMemory / 8 ;

    /**
     * Built on the UI thread when the activity is created, so every message posted by a worker or
     * a camera listener is handled on the UI thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_FILE_LIST_DONE:
                    // The list the adapter is bound to changes here, on the UI thread.
                    mFileList.clear();
                    // msg.obj is the list already sorted by GetFileListThread.
                    mFileList.addAll((List<ICatchFile>) msg.obj);
                    // GlobalInfo receives the same list object, not a copy made here.
                    GlobalInfo.getInstance().setFilelist(mFileList);
                    // An empty list hides the controller and full-screen button. The grid's empty
                    // view then shows instead, and an existing adapter drops the old selection.
                    if (mFileList.size() > 0) {
                        // The first non-empty result creates the adapter and binds it, giving it
                        // mHandler so that it can post messages here. Later results reuse it and
                        // clear the old selection.
                        if (mPlaybackAdapter == null) {
                            mPlaybackAdapter = new PlaybackAdapter(PlaybackActivity.this, mHandler, mFileList, mActionList, mBitmapMemeryCache, mScreenWidth, mPhotoWall);
                            mPhotoWall.setAdapter(mPlaybackAdapter);
                        } else {
                            unmarkSelectedPhoto();
                            mPlaybackAdapter.notifyDataSetChanged();
                            mPlaybackAdapter.initFirstIn();
                            boolean isFind = false;
                            // After an offset reload, the grid scrolls so that the file that was
                            // last before the shift is at the top. For example, if that path is
                            // now at index 37, row 37 moves to the top.
                            if (!TextUtils.isEmpty(mPreviousLastFilePath)) {
                                for (int i = 0; i < mFileList.size(); i++) {
                                    ICatchFile file = mFileList.get(i);
                                    if (file.getFilePath().equals(mPreviousLastFilePath)) {
                                        isFind = true;
                                        mPhotoWall.smoothScrollToPositionFromTop(i, 0);
                                        Log.i(TAG, mPreviousLastFilePath + " index " + i);
                                        break;
                                    }
                                }
                            }
                            if (!isFind) {
                                mPhotoWall.smoothScrollToPositionFromTop(399, 0);
                            }
                        }
                        // The controller bar is shown only when there is at least one file.
                        mControllerLayout.setVisibility(RelativeLayout.VISIBLE);

                    } else {
                        // unmarkSelectedPhoto calls notifyDataSetChanged on the adapter, so it is
                        // called here only when an adapter already exists.
                        if (mPlaybackAdapter != null) {
                            unmarkSelectedPhoto();
                        }
                        mFullScreenBtn.setVisibility(Space.GONE);
                        mControllerLayout.setVisibility(RelativeLayout.GONE);
                    }
                    // Closes the loading dialog opened by onCreate or by
                    // MSG_CHECK_FILE_LIST_READY.
                    dismissDialog();
                    break;
                case MSG_CHECK_FILE_LIST_READY:
                    // arg1 picks the previous or the next shift, and obj is the path to scroll
                    // back to after the reload.
                    int offset = msg.arg1;
                    mPreviousLastFilePath = (String) msg.obj;
                    showProgressDialog(getString(R.string.loading), PROGRESS_TIMEOUT);
                    Log.i(TAG, "MSG_CHECK_FILE_LIST_READY " + offset);
                    // Queued on the single-thread executor, so it starts only after any task ahead
                    // of it has finished.
                    mCheckFileListReadyFuture = mExecutor.submit(new CheckFileListReadyThread(offset), null);

                    break;
                case MSG_OFFSET_FILE_LIST_FAILDED:
                    Log.i(TAG, "MSG_OFFSET_FILE_LIST_FAILDED");
                    dismissDialog();
                    showToast(R.string.msg_offset_file_list_failed);
                    break;
                case MSG_OFFSET_FILE_LIST_SUCCESS:
                    Log.i(TAG, "UPDATE_FILE_LIST");
                    // The new list needs new thumbnails, so every cached one is dropped;
                    // entryRemoved clears the bitmap reference of each entry.
                    mBitmapMemeryCache.evictAll();
                    mGetListFuture = mExecutor.submit(new GetFileListThread(), null);
                    break;
                case MSG_LOAD_THUMBNAIL_FAILED:
                    showToast(R.string.msg_load_thumbnail_fail);
                    break;
                case MSG_LOAD_THUMBNAIL_SUCCESS:
                    BitmapsLoad.ThreadInfo threadInfo = (BitmapsLoad.ThreadInfo) msg.obj;
                    // Grid cells are tagged with their file path. A cell that has scrolled away
                    // gives null, and its thumbnail is then neither shown nor cached.
                    ImageView imageView = (ImageView) mPhotoWall.findViewWithTag(threadInfo.mFilePath);
                    if (imageView != null && threadInfo.mBitmap != null) {
                        addThreadInfoToMemoryCache(threadInfo.mFilePath, threadInfo);
                        imageView.setImageBitmap(threadInfo.mBitmap);
                    }
                    // The first thumbnail to arrive selects the first file, so the preview fills
                    // without a tap.
                    if (mFirstIn) {

                        mFirstIn = false;
                        selectItem(0);
                        // remember the photo size shown in portrait layout
                        mPhotoWidth = mDragImageView.getWidth();
                        mPhotoHeight = mDragImageView.getHeight();
                    }
                    break;
                case MSG_LOAD_PHOTO_SUCCESS:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // The bitmap was decoded at roughly the preview's current size by
                    // LoadPhotoThread.
                    mDragImageView.setImageBitmap(bitmap, mDragImageView.getWidth(), mDragImageView.getHeight());
                    break;
                case MSG_LOAD_PHOTO_FAILED:
                    showToast(R.string.msg_load_photo_fail);
                    break;
                case MSG_DOWNLOAD_SUCCESS:
                    dismissDialog();
                    showToast(R.string.msg_download_success);
                    // A finished download in operation mode returns to playback mode, which clears
                    // the selection and selects the first visible file.
                    if (mCurrentMode == MODE_OPERATION)
                        switchMode();
                    break;
                case MSG_DOWNLOAD_FAILED:
                    dismissDialog();
                    showToast(R.string.msg_download_failed);
                    break;
                case MSG_DELETE_SUCCESS:
                    // The count is taken before the selection is cleared. For example, three
                    // selected files that all delete give a toast for 3.
                    int numSuccess = mActionList.size();
                    mFileList.removeAll(mActionList);
                    mFilenameTxt.setText(null);
                    GlobalInfo.getInstance().setFilelist(mFileList);
                    unmarkSelectedPhoto();
                    mPlaybackAdapter.initFirstIn();
                    mPlaybackAdapter.notifyDataSetChanged();
                    if (mCurrentMode == MODE_OPERATION)
                        switchMode();
                    dismissDialog();
                    Toast.makeText(PlaybackActivity.this, getString(R.string.msg_delete_success, numSuccess), Toast.LENGTH_SHORT).show();
                    // After a delete the first visible position can be past the new end;
                    // selectItem clamps it to the last file.
                    selectItem(mPhotoWall.getFirstVisiblePosition());
                    break;
                case MSG_DELETE_FAILED:
                    // Keeps only the failed files selected and drops the deleted ones from the
                    // list. Trace: A, B and C are selected and only B fails; A and C leave
                    // mFileList, the selection becomes just B, and the map holds B as true. The
                    // screen stays in operation mode.
                    int numFailed = mDeleteFailedList.size();
                    mActionList.removeAll(mDeleteFailedList);
                    mPhotoSelectedMap.clear();
                    for (ICatchFile file : mDeleteFailedList) {
                        mPhotoSelectedMap.put(file.getFilePath(), true);
                    }
                    mFileList.removeAll(mActionList);
                    GlobalInfo.getInstance().setFilelist(mFileList);
                    mActionList.clear();
                    mActionList.addAll(mDeleteFailedList);
                    mDeleteFailedList.clear();
                    mPlaybackAdapter.notifyDataSetChanged();
                    dismissDialog();
                    Toast.makeText(PlaybackActivity.this, getString(R.string.msg_delete_failed, numFailed), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_ORIENTATION_CHANGE:
                    int orientation = msg.arg1;
                    // Any value other than sensor landscape is treated as a request for portrait.
                    if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                case MSG_CACHE_STATE_CHANGED:

                    if (mCacheFlag) {
                        // arg1 comes from the event's first int value: 1 shows the caching
                        // spinner, 2 hides it, and any other value changes nothing.
                        int cache_state = msg.arg1;
                        if (cache_state == 1) {
                            showCachingProgress(true);
                        } else if (cache_state == 2) {
                            showCachingProgress(false);
                        }
                    }
                    break;
                case MSG_CACHE_PROGRESS_NOTIFY:
                    if (mCacheFlag) {
                        // arg2 is the event's double value times 100, cut to an int, the same
                        // scale updateBar uses for the play position. For example, 12.345 becomes
                        // 1234.
                        mProgressBar.setSecondaryProgress(msg.arg2);

                    }
                    break;
                case MSG_VIDEO_PLAY_COMPLETED:
                    // The camera reported the end of the video; the controls reset as they do when
                    // another file is tapped.
                    stopVideoPlayback();
                    mPlayBtn.setImageResource(R.drawable.ic_video_play);
                    mSelectBtn.setVisibility(View.VISIBLE);
                    mOperationBtn.setVisibility(View.VISIBLE);
                    mCurrentAction = ACTION_IDLE;
                    break;
                case MSG_UPDATE_VIDEO_BAR:
                    // Position updates that arrive after a pause or stop are dropped, so the bar
                    // does not move while paused.
                    if (mCurrentAction == ACTION_VIDEO_PLAY) {

                        mProgressBar.setProgress(msg.arg1);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        // Keeps the screen from turning off during long playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // All four singletons are set up before the first worker task is submitted below.
        mFileOperation.initICatchWificamPlayback();
        mVideoPlayback.initVideoPlayback();
        mCameraAction.initCameraAction();
        mCameraSetting.initCameraSetting();
        mScreenWidth = dm.widthPixels;

        // Read once here; the orientation listener uses it to shift the target angles.
        mInitialRotation = getWindowManager().getDefaultDisplay().getRotation();
        // Each screen starts in the manifest's portrait.
        sCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        mBitmapMemeryCache = new LruCache<String, BitmapsLoad.ThreadInfo>(cacheSize) {
            // Each entry weighs its bitmap's byte count in kilobytes. For example, a 1024 by 768
            // ARGB_8888 bitmap takes 3145728 bytes, which counts as 3072.
            @Override
            protected int sizeOf(String key, BitmapsLoad.ThreadInfo value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                //这个方法会在每次存入缓存的时候调用
                return value.mBitmap.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapsLoad.ThreadInfo oldValue, BitmapsLoad.ThreadInfo newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);

                if (oldValue != null) {
                    // The bitmap is not recycled: grid cells and the preview may still show it.
                    // It is dropped here and freed by the garbage collector once no view holds it.
                    oldValue.mBitmap = null;

                }
            }
        };

        initComponent();
        // With one worker thread, tasks run one at a time in the order they were submitted. For
        // example, a photo load queued during a list reload waits until the reload is done.
        mExecutor = Executors.newSingleThreadExecutor();
        mBitmapDecode = new BitmapDecode();
        mBitmapsLoad = BitmapsLoad.getInstance();
        mBitmapsLoad.initData();
        initEventListener();
        mFileList = new ArrayList<ICatchFile>();
        mActionList = new ArrayList<ICatchFile>();
        mDownloadList = new LinkedList<ICatchFile>();
        mDeleteFailedList = new LinkedList<ICatchFile>();
        mPhotoSelectedMap = new HashMap<>();
        // The bar has no range until a video starts and startVideoPlayback sets its maximum to the
        // video's duration.
        mProgressBar.setMax(0);
        mEmptyPhoto = BitmapFactory.decodeResource(getResources(), R.mipmap.empty_photo);
        showProgressDialog(getString(R.string.loading), PROGRESS_TIMEOUT);
        // The first load uses the previous-offset path, shifting the camera's list before polling
        // it for readiness.
        mCheckFileListReadyFuture = mExecutor.submit(new CheckFileListReadyThread(MSG_OFFSET_PREVIOUS_FILE_LIST), null);

        mVideoPbMjpg.destorySurface();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are created fresh on each start and removed in onStop under the same ids, so
        // camera events reach the handler only between those two calls.
        mOrientationEventListener.enable();
        mCacheStateChangedListener = new CacheStateChangedListener(mHandler);
        mCacheProgressListener = new CacheProgressListener(mHandler);
        mVideoIsEndListener = new VideoIsEndListener(mHandler);

        mCameraAction.addEventListener(70, mCacheStateChangedListener);

        mCameraAction.addEventListener(69, mCacheProgressListener);

        mCameraAction.addEventListener(67, mVideoIsEndListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen that comes back in landscape is sent back to portrait.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            sendMessage(MSG_ORIENTATION_CHANGE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 0, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        mOrientationEventListener.disable();
        // Every pending worker is interrupted on stop. LoadPhotoThread swallows the interrupt,
        // and CheckFileListReadyThread ends on it only when the screen is closing, so otherwise
        // they may still run to the end and post messages.
        if (mGetListFuture != null && !mGetListFuture.isDone())
            mGetListFuture.cancel(true);
        if (mPhotoFuture != null && !mPhotoFuture.isDone())
            mPhotoFuture.cancel(true);
        if (mDownloadFuture != null && !mDownloadFuture.isDone())
            mDownloadFuture.cancel(true);
        if (mDeleteFuture != null && !mDeleteFuture.isDone())
            mDeleteFuture.cancel(true);
        if (mCheckFileListReadyFuture != null && !mCheckFileListReadyFuture.isDone())
            mCheckFileListReadyFuture.cancel(true);
        // Dialogs and playback end on stop. mCurrentAction is not changed here.
        dismissDialog();
        stopVideoPlayback();

        if (mCacheStateChangedListener != null) {
            mCameraAction.delEventListener(70, mCacheStateChangedListener);
        }

        if (mCacheProgressListener != null) {
            mCameraAction.delEventListener(69, mCacheProgressListener);
        }

        if (mVideoIsEndListener != null) {
            mCameraAction.delEventListener(67, mVideoIsEndListener);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown refuses new tasks but lets the running task and any queued ones go on.
        mExecutor.shutdown();
        try {
            // A task still running after 1 s is interrupted.
            if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            mExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Thumbnail loads still pending in the loader are cancelled before the cache is emptied.
        mBitmapsLoad.cancelAllTasks();
        // Each eviction runs entryRemoved, which clears the bitmap reference held by that entry.
        mBitmapMemeryCache.evictAll();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // In landscape only the preview stays: the grid, the controller and the spacer are hidden,
        // and the preview is sized to the full display.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSpace.setVisibility(Space.GONE);
            mControllerLayout.setVisibility(RelativeLayout.GONE);
            mPhotoWall.setVisibility(GridView.GONE);
            RelativeLayout.LayoutParams dragImageViewLayoutParams = (RelativeLayout.LayoutParams) mDragImageView.getLayoutParams();
            dragImageViewLayoutParams.width = dm.widthPixels;
            dragImageViewLayoutParams.height = dm.heightPixels;
            mDragImageView.setLayoutParams(dragImageViewLayoutParams);
            mDragImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mDragImageView.requestLayout();
        } else {
            mSpace.setVisibility(Space.VISIBLE);
            // As in the list handler, the controller comes back only when files exist.
            if (mFileList.size() > 0)
                mControllerLayout.setVisibility(RelativeLayout.VISIBLE);
            mPhotoWall.setVisibility(GridView.VISIBLE);
            RelativeLayout.LayoutParams dragImageViewLayoutParams = (RelativeLayout.LayoutParams) mDragImageView.getLayoutParams();
            // Returns to the size recorded at the first thumbnail.
            dragImageViewLayoutParams.width = mPhotoWidth;
            dragImageViewLayoutParams.height = mPhotoHeight;
            mDragImageView.setLayoutParams(dragImageViewLayoutParams);
            mDragImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mDragImageView.requestLayout();
        }
    }

    @Override
    public void onBackPressed() {
        // In operation mode, back leaves select mode instead of closing the screen.
        if (mCurrentMode == MODE_OPERATION)
            switchMode();
        else {
            // Before closing, playback stops and the thumbnail loader's tasks and thread are
            // ended.
            stopVideoPlayback();
            mBitmapsLoad.cancelAllTasks();
            mBitmapsLoad.killLoadThread();
            super.onBackPressed();
            overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
        }
    }

    private void initComponent() {
        mSpace = (Space) findViewById(R.id.space_playback);
        mDragImageView = (DragImageView) findViewById(R.id.playback_photo);
        mVideoPbMjpg = (VideoPbMjpg) findViewById(R.id.playback_video);
        mFullScreenBtn = (ImageButton) findViewById(R.id.btn_playback_full_screen);
        mCachingProgress = (ProgressBar) findViewById(R.id.caching_progress);
        mPlayBtn = (ImageButton) findViewById(R.id.btn_play);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar_playback);
        mFilenameTxt = (TextView) findViewById(R.id.txt_filename);
        mSelectBtn = (Button) findViewById(R.id.btn_select);
        mOperationBtn = (ImageButton) findViewById(R.id.btn_operation);
        mPhotoWall = (GridView) findViewById(R.id.photo_wall);
        // The grid shows the empty-photo view whenever it has no items, including before an
        // adapter is set.
        mPhotoWall.setEmptyView(findViewById(R.id.empty_photo_wall));

        mControllerLayout = (RelativeLayout) findViewById(R.id.plackback_controller);
        // Hidden until a non-empty list arrives.
        mControllerLayout.setVisibility(RelativeLayout.GONE);

    }

    private void initEventListener() {
        // Cycles a video through idle, playing and paused. A non-video file in the selection makes
        // the button do nothing.
        mPlayBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In playback mode a grid click always leaves exactly one file in the action list;
                // select mode empties it, and the button then does nothing.
                if (mActionList.isEmpty()) {
                    return;
                }
                // In playback mode the selection holds exactly the one tapped file.
                final ICatchFile file = mActionList.get(0);
                if (file.getFileType() == ICatchFileType.ICH_TYPE_VIDEO) {
                    switch (mCurrentAction) {
                        case ACTION_IDLE:
                            Log.i(TAG, "Play video");
                            mVideoPbMjpg.setVisibility(View.VISIBLE);
                            // The camera stream must open before startVideoPlayback, which reads
                            // the duration from it. On failure the state stays idle.
                            if (mVideoPlayback.startPlaybackStream(file)) {
                                startVideoPlayback();
                                mPlayBtn.setImageResource(R.drawable.ic_video_pause);
                                mSelectBtn.setVisibility(View.INVISIBLE);
                                mOperationBtn.setVisibility(View.INVISIBLE);
                                mCurrentAction = ACTION_VIDEO_PLAY;
                            } else {
                                showToast(R.string.msg_load_video_fail);
                            }
                            break;
                        case ACTION_VIDEO_PLAY:
                            Log.i(TAG, "Pause video");
                            if (!mVideoPlayback.pausePlayback())
                                showToast(R.string.msg_load_video_fail);
                            mCacheFlag = false;
                            showCachingProgress(false);
                            mPlayBtn.setImageResource(R.drawable.ic_video_play);
                            mSelectBtn.setVisibility(View.VISIBLE);
                            mOperationBtn.setVisibility(View.VISIBLE);
                            mCurrentAction = ACTION_VIDEO_PAUSE;
                            break;
                        case ACTION_VIDEO_PAUSE:
                            Log.i(TAG, "Resume video");
                            // If resume fails the state stays paused, so the next tap tries to
                            // resume again.
                            if (!mVideoPlayback.resumePlayback()) {
                                showToast(R.string.msg_load_video_fail);
                                break;
                            }
                            mCacheFlag = true;
                            mPlayBtn.setImageResource(R.drawable.ic_video_pause);
                            mSelectBtn.setVisibility(View.INVISIBLE);
                            mOperationBtn.setVisibility(View.INVISIBLE);
                            mCurrentAction = ACTION_VIDEO_PLAY;
                            break;
                        default:
                            break;
                    }
                }
            }
        });



        // Called with the current play time; it is scaled by 100 to an int and posted to the
        // handler so the bar changes on the UI thread.
        mVideoPbMjpg.addVideoPbUpdateBarListener(new VideoPbMjpg.VideoPbUpdateBarListener() {
            @Override
            public void updateBar(double timepts) {
                if (mCurrentAction == ACTION_VIDEO_PLAY) {
                    // For example, 3.57 becomes 357, which is compared against the duration set as
                    // the bar's maximum.
                    int currentTime = (int) (timepts * 100);
                mHandler.obtainMessage(MSG_UPDATE_VIDEO_BAR, currentTime, 0).sendToTarget();
            }
            }
        });

        mFullScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "RequestedOrientation " + getRequestedOrientation());
                // Switches between the two orientations. Any other requested value, such as
                // unspecified, leaves the orientation as it is.
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    sendMessage(MSG_ORIENTATION_CHANGE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 0, null);
                } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    sendMessage(MSG_ORIENTATION_CHANGE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 0, null);
                }
            }
        });

        mSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMode();
            }
        });

        mOperationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOperationDialog();
            }
        });

        mPhotoWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap always ends any playing or paused video first, so playback never carries
                // over to another file.
                if (mCurrentAction != ACTION_IDLE) {
                    stopVideoPlayback();
                    mPlayBtn.setImageResource(R.drawable.ic_video_play);
                    mSelectBtn.setVisibility(View.VISIBLE);
                    mOperationBtn.setVisibility(View.VISIBLE);
                    mCurrentAction = ACTION_IDLE;
                }

                // position indexes mFileList, which is the list the adapter shows.
                ICatchFile file = mFileList.get(position);
                switch (mCurrentMode) {
                    case MODE_PLAYBACK: {
                        markSelectedPhoto(view, position);
                        mFilenameTxt.setText(file.getFileName());
                        switch (file.getFileType()) {
                            case ICH_TYPE_VIDEO:
                                prepareVideoPlayback(file);
                                break;
                            case ICH_TYPE_IMAGE:
                                prepareImagePlayback();
                                break;
                            // For a file that is neither image nor video, the video controls are
                            // hidden and no preview is loaded.
                            default:
                                mVideoPbMjpg.setVisibility(View.GONE);
                                mPlayBtn.setVisibility(View.GONE);
                                mProgressBar.setVisibility(View.GONE);
                                break;
                        }
                        break;
                    }
                    case MODE_OPERATION:
                        markSelectedPhoto(view, position);
                        break;
                    default:
                        break;
                }
            }
        });

        // Requests portrait or landscape from the sensor angle, so turning the device switches the
        // layout.
        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {

                int delta = 10;
                int left = 90;
                int right = 270;
                int portrait = 0;
                // The angle is negative, the unknown value, when the device lies flat; such
                // readings are ignored.
                if (orientation >= 0) {
                    // devices whose natural orientation is landscape report angles shifted by 90 degrees
                    if (mInitialRotation == Surface.ROTATION_90 || mInitialRotation == Surface.ROTATION_270) {
                        left = 0;
                        right = 180;
                        portrait = 90;
                    }
                    // The angle must be within 10 degrees of a target. For example, 8 means
                    // portrait, 85 means landscape, and 45 changes nothing, which keeps the
                    // current orientation between the targets.
                    if (checkOrientation(orientation, portrait, delta)) {
                        // A message is sent only on a change from the last request, not for every
                        // reading inside the same range.
                        if (sCurrentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            sCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            sendMessage(MSG_ORIENTATION_CHANGE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 0, null);
                        }
                    } else if (checkOrientation(orientation, left, delta) || checkOrientation(orientation, right, delta)) {
                        if (sCurrentOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                            sCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                            sendMessage(MSG_ORIENTATION_CHANGE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 0, null);
                        }
                    }
                }
            }
        };
    }

    private void prepareImagePlayback() {
        mDragImageView.setVisibility(View.VISIBLE);
        mFullScreenBtn.setVisibility(View.VISIBLE);
        mVideoPbMjpg.setVisibility(View.GONE);
        mPlayBtn.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        // The worker reads the first selected file when it runs; markSelectedPhoto has already put
        // the tapped file there.
        mPhotoFuture = mExecutor.submit(new LoadPhotoThread(), null);
    }

    private void prepareVideoPlayback(ICatchFile file) {
        mDragImageView.setVisibility(View.VISIBLE);
        mFullScreenBtn.setVisibility(View.VISIBLE);
        mVideoPbMjpg.setVisibility(View.GONE);
        // Shows the grid's cached thumbnail as a still, or the placeholder if it is not cached,
        // until the video stream starts.
        Bitmap bitmap = (getThreadInfoFromMemoryCache(file.getFilePath())==null) ? mEmptyPhoto : getThreadInfoFromMemoryCache(file.getFilePath()).mBitmap;
        mDragImageView.setImageBitmap(bitmap);
        mPlayBtn.setVisibility(View.VISIBLE);
        mPlayBtn.setImageResource(R.drawable.ic_video_play);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
        mProgressBar.setSecondaryProgress(0);
    }

    private void startVideoPlayback() {
        // The bar's range becomes the duration reported for the opened stream.
        mProgressBar.setMax(mVideoPlayback.getVideoDuration());
        mCacheFlag = true;
        showCachingProgress(true);
        mVideoPbMjpg.setVisibility(View.GONE);
        mVideoPbMjpg.setVisibility(View.VISIBLE);
        // The MJPEG view pulls frames from the camera and posts updates through mHandler.
        if (!mVideoPbMjpg.start(GlobalInfo.getInstance().getWifiCamera(), mHandler)) {
            showToast(R.string.msg_load_video_fail);
        }
    }

    private void stopVideoPlayback() {
        // The flag is cleared first so that any late cache messages are ignored while the stream
        // is being torn down.
        mCacheFlag = false;
        showCachingProgress(false);
        // The renderer stops before the camera stream is closed.
        mVideoPbMjpg.stop();
        mVideoPbMjpg.setVisibility(View.GONE);
        mVideoPlayback.stopPlaybackStream();
        mProgressBar.setProgress(0);
        mProgressBar.setSecondaryProgress(0);
    }

    private void showCachingProgress(boolean isShow) {
        if (isShow) {
            mCachingProgress.setVisibility(ProgressBar.VISIBLE);
        } else {
            mCachingProgress.setVisibility(ProgressBar.GONE);
        }
    }

    /**
     * Returns whether an angle lies within a tolerance of a target in degrees, treating the two as
     * points on a circle.
     */
    private boolean checkOrientation(int orientation, int detectOrien, int tolarence) {
        // The difference is taken around the circle, so a reading of 355 matches 0.
        int difference = Math.abs(orientation - detectOrien);
        // The bound is inclusive. For example, 100 against 90 gives 10 and matches, while 101
        // gives 11 and does not.
        if (Math.min(difference, 360 - difference) <= tolarence) {
            return true;
        }
        return false;
    }

    /**
     * Toggles between the two modes and clears the selection each time.
     */
    private void switchMode() {
        switch (mCurrentMode) {
            case MODE_OPERATION:
                mCurrentMode = MODE_PLAYBACK;
                mSelectBtn.setText(R.string.select);
                unmarkSelectedPhoto();
                // Selecting the first visible file restores the one-file selection and preview of
                // playback mode.
                selectItem(mPhotoWall.getFirstVisiblePosition());
                break;
            case MODE_PLAYBACK:
                mCurrentMode = MODE_OPERATION;
                mSelectBtn.setText(R.string.cancel);
                // Select mode starts with nothing selected, so the play button does nothing until
                // playback mode returns.
                unmarkSelectedPhoto();
                break;
            default:
                break;
        }
    }

    /**
     * Updates the selection for a tapped cell and then redraws the grid, so the adapter must
     * already exist.
     */
    private void markSelectedPhoto(View view, int position) {
        switch (mCurrentMode) {
            case MODE_PLAYBACK:
                view.findViewById(R.id.photo_boarder).setVisibility(View.VISIBLE);
                mActionList.clear();
                mActionList.add(mFileList.get(position));
                break;
            case MODE_OPERATION:
                ICatchFile file = mFileList.get(position);
                String filePath = file.getFilePath();
                // Toggles one file. A first tap on path P adds it and stores P as true; a second
                // tap removes it and stores P as false.
                if (mPhotoSelectedMap.containsKey(filePath) && mPhotoSelectedMap.get(filePath)) {
                    mActionList.remove(file);
                    mPhotoSelectedMap.remove(filePath);
                    mPhotoSelectedMap.put(filePath, false);
                } else {
                    mActionList.add(file);
                    mPhotoSelectedMap.put(filePath, true);
                }
                break;
            default:
                break;
        }
        mPlaybackAdapter.notifyDataSetChanged();
    }

    private void unmarkSelectedPhoto() {
        // Hides the border of each selected cell that is on screen, found by its path-tagged image
        // and that image's parent.
        for (ICatchFile file : mActionList) {
            String selectFilePath = file.getFilePath();
            ImageView selectImageView = (ImageView) mPhotoWall.findViewWithTag(selectFilePath);
            if (selectImageView != null) {
                View selectView = (View) selectImageView.getParent();
                if (selectView != null) {
                    selectView.findViewById(R.id.photo_boarder).setVisibility(View.GONE);
                }
            }
        }
        // Both the map and the selection are cleared, then the grid is redrawn, which needs an
        // adapter.
        mPhotoSelectedMap.clear();
        mActionList.clear();
        mPlaybackAdapter.notifyDataSetChanged();
    }

    /**
     * Simulates a real click so that selection, preview and mode logic all take the same path. It
     * is skipped when the list is empty; a position past the end, as the first visible one can be
     * after a delete, selects the last file.
     */
    private void selectItem(int position) {
        // An empty list selects nothing.
        if (mFileList.size() > 0) {
            position = Math.min(position, mFileList.size() - 1);
            mPhotoWall.performItemClick(
                    mPlaybackAdapter.getView(position, null, null),
                    position, mPlaybackAdapter.getItemId(position));
        }
    }

    private void showOperationDialog() {
        // The choice index follows the order of the file_operation array: 0 downloads and 1 asks
        // before deleting.
        AlertDialog.Builder operationBuilder = new AlertDialog.Builder(this);
        operationBuilder.setItems(R.array.file_operation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        // A timeout of 0 means no automatic close; the download result message
                        // closes this dialog.
                        showProgressDialog(getString(R.string.downloading), 0);
                        mDownloadFuture = mExecutor.submit(new DownloadThread(), null);
                        break;
                    case 1:
                        AlertDialog.Builder builder = new AlertDialog.Builder(PlaybackActivity.this);
                        // The confirmation shows the selection count at the moment this dialog is
                        // built.
                        builder.setTitle(R.string.warning)
                                .setMessage(getString(R.string.msg_delete_file, mActionList.size()))
                                .setCancelable(false)
                                .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The delete result message, success or failure, closes
                                        // this dialog.
                                        showProgressDialog(getString(R.string.deleting), 0);
                                        mDeleteFuture = mExecutor.submit(new DeleteThread(), null);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null);
                        builder.show();

                        break;
                    default:
                        break;
                }
            }
        });
        operationBuilder.show();
    }

    private void showProgressDialog(String message, long timeout) {
        // An indeterminate dialog that the user cannot cancel; it closes on a result message or on
        // its timeout.
        mProgressDialog = ProgressDialog.show(PlaybackActivity.this, "", message, true, false, null);
        mProgressDialog.show();
        // Only a positive timeout schedules an automatic close.
        if (timeout > 0) {
            // The timeout closes only its own dialog, not a newer one shown meanwhile.
            final ProgressDialog dialog = mProgressDialog;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog == dialog) {
                        dismissDialog();
                    }
                }
            }, timeout);
        }
    }

    /**
     * Closes the progress dialog if it is showing and drops the message dialog reference.
     */
    private void dismissDialog() {
        // A dialog that is no longer showing keeps its reference here.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mMessageDialog != null) {
            mMessageDialog = null;
        }
    }

    /**
     * Fetches the camera's quick-view image of the selected file, decodes it, and posts the bitmap
     * or a failure.
     */
    class LoadPhotoThread implements Runnable {

        @Override
        public void run() {
            // Waits in 50 ms steps while another quick-view call is in progress; an interrupt here
            // is only logged.
            while (!mCompleteLoadPhoto) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ICatchFile file = mActionList.get(0);
            // Marks a quick-view call as in progress until it returns.
            mCompleteLoadPhoto = false;
            ICatchFrameBuffer buffer = mFileOperation.getQuickview(file);
            mCompleteLoadPhoto = true;
            if (buffer != null && buffer.getFrameSize() > 0) {
                // Decoded with sampling toward the preview's current size; a null bitmap counts as
                // a failure.
                Bitmap decodeBitmap = mBitmapDecode.decodeSampledBitmapFromByteArray(buffer.getBuffer(), 0, buffer.getFrameSize(),
                        mDragImageView.getWidth(), mDragImageView.getHeight());
                if (decodeBitmap == null) {
                    sendMessage(MSG_LOAD_PHOTO_FAILED, 0, 0, null);
                } else {
                    sendMessage(MSG_LOAD_PHOTO_SUCCESS, 0, 0, decodeBitmap);
                }
            } else {
                sendMessage(MSG_LOAD_PHOTO_FAILED, 0, 0, null);
            }
        }
    }

    /**
     * Fetches the camera's file list of every type and sorts it for display.
     */
    class GetFileListThread implements Runnable {
        public void run() {
            // Builds the new list apart from the one the adapter is bound to; MSG_GET_FILE_LIST_DONE
            // puts it in place on the UI thread.
            List<ICatchFile> fileList = new ArrayList<ICatchFile>(mFileOperation.getFileList(ICatchFileType.ICH_TYPE_ALL));
            // Sorted by full path in descending string order. For example, a path ending in
            // IMG_0002.JPG comes before one ending in IMG_0001.JPG.
            Collections.sort(fileList, new Comparator<ICatchFile>() {
                @Override
                public int compare(ICatchFile t0, ICatchFile t1) {
                    return t1.getFilePath().compareTo(t0.getFilePath());
                }
            });
            sendMessage(MSG_GET_FILE_LIST_DONE, 0, 0, fileList);
        }
    }

    /**
     * Shifts the camera's file list by the given offset, then waits for it to be ready and posts
     * success or failure.
     */
    class CheckFileListReadyThread implements Runnable {
        private int mOffset;

        public CheckFileListReadyThread(int offset) {
            mOffset = offset;
        }

        @Override
        public void run() {
            // A failed shift posts failure at once and skips the wait.
            switch (mOffset) {
                case MSG_OFFSET_PREVIOUS_FILE_LIST:
                    if (!mCameraSetting.offsetPreviousFileList()) {
                        sendMessage(MSG_OFFSET_FILE_LIST_FAILDED, 0, 0, null);
                        return;
                    }
                    break;
                case MSG_OFFSET_NEXT_FILE_LIST:
                    if (!mCameraSetting.offsetNextFileList()) {
                        sendMessage(MSG_OFFSET_FILE_LIST_FAILDED, 0, 0, null);
                        return;
                    }
                    break;
                // Any other offset skips the shift and only waits for readiness.
                default:
                    break;
            }

            boolean isFileReady = false;
            int numTrial = 0;
            // Polls at most 10 times with a 1 s sleep before each check, so the camera gets about
            // 10 s to report the list ready. An interrupt ends the wait, with nothing posted, once
            // the screen is closing; else the list still loads for the screen's return.
            while (!isFileReady && numTrial < 10) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (isFinishing()) {
                        return;
                    }
                }
                isFileReady = mCameraSetting.isFileListReady();
                numTrial++;
            }

            // Success makes the handler empty the thumbnail cache and start GetFileListThread.
            if (isFileReady) {
                sendMessage(MSG_OFFSET_FILE_LIST_SUCCESS, 0, 0, null);
            } else {
                sendMessage(MSG_OFFSET_FILE_LIST_FAILDED, 0, 0, null);
            }

        }
    }

    /**
     * Downloads every selected file into a folder named after the app on external storage, then
     * posts one result for the whole batch.
     */
    class DownloadThread implements Runnable {

        @Override
        public void run() {
            // The selection is copied into the queue when the task starts.
            mDownloadList.clear();
            mDownloadList.addAll(mActionList);
            // When external storage is not mounted, the download fails at once.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The target folder is created if it does not exist; if that fails, the whole
                // download fails.
                String path = Environment.getExternalStorageDirectory().getPath() + "/"
                        + getString(R.string.app_name) + "/";
                File file = new File(path);
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        sendMessage(MSG_DOWNLOAD_FAILED, 0, 0, null);
                        return;
                    }
                }
                boolean allDownloadSuccess = true;
                while (!mDownloadList.isEmpty()) {
                    ICatchFile downloadIcatchFile = mDownloadList.getFirst();
                    File localFile = new File(path + downloadIcatchFile.getFileName());
                    // A name whose resolved path leaves the folder, such as one starting with
                    // "../", is skipped and counted as a failure.
                    if (!isInsideFolder(file, localFile)) {
                        mDownloadList.removeFirst();
                        allDownloadSuccess = false;
                        Log.i(TAG, "failed " + downloadIcatchFile.getFileName());
                        continue;
                    }
                    localFile = FileUtil.processDuplicateFile(localFile);
                    boolean downloadSuccess = mFileOperation.downloadFile(downloadIcatchFile, localFile.getAbsolutePath());
                    // The file leaves the queue whether or not its download worked, so the loop
                    // always ends.
                    mDownloadList.removeFirst();
                    if (downloadSuccess) {
                        // Only files that downloaded are reported to the media scanner.
                        addToMediaStore(localFile);
                        Log.i(TAG, "success " + localFile.getAbsolutePath());
                    } else {
                        allDownloadSuccess = false;
                        Log.i(TAG, "failed " + localFile.getAbsolutePath());
                    }
                }
                // One failed file makes the whole batch report failure, even though the other
                // files were saved.
                if (allDownloadSuccess)
                    sendMessage(MSG_DOWNLOAD_SUCCESS, 0, 0, null);
                else
                    sendMessage(MSG_DOWNLOAD_FAILED, 0, 0, null);
            } else {
                sendMessage(MSG_DOWNLOAD_FAILED, 0, 0, null);
            }
        }
    }

    /**
     * Tries to delete each selected file on the camera and collects the ones that fail.
     */
    class DeleteThread implements Runnable {

        @Override
        public void run() {
            mDeleteFailedList.clear();
            // Every file is tried; one failure does not stop the rest.
            for (ICatchFile file : mActionList) {
                if (!mFileOperation.deleteFile(file)) {
                    mDeleteFailedList.add(file);
                } else {
                    // Each file the camera deleted is also passed to the camera settings delete
                    // command.
                    mCameraSetting.deleteCommand(file.getFilePath());
                }
            }
            // An empty failure list means every selected file was deleted.
            if (mDeleteFailedList.isEmpty()) {
                sendMessage(MSG_DELETE_SUCCESS, 0, 0, null);
            } else {
                sendMessage(MSG_DELETE_FAILED, 0, 0, null);
            }
        }

    }

    /**
     * Cancels the previous toast so that quick messages replace one another instead of queuing.
     */
    private void showToast(int id) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, id, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Asks the media scanner to index a downloaded file so that it shows up in gallery apps.
     */
    private void addToMediaStore(File file)
    {
        if (file.exists())
        {
            Uri uri = Uri.fromFile(file);
            // The scan request is sent only for a file that exists.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(intent);
        }
    }

    /**
     * Posts through the handler, so every worker result is handled on the UI thread.
     */
    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    /**
     * Checks, by canonical paths, that a child path lies inside a folder.
     */
    private static boolean isInsideFolder(File folder, File child) {
        try {
            // The trailing separator stops a sibling folder with a longer name from matching. For
            // example, /sd/App2/x does not start with /sd/App/.
            String base = folder.getCanonicalPath() + File.separator;
            return child.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps the first entry for a path; later thumbnails for the same path are not stored.
     */
    private void addThreadInfoToMemoryCache(String filePath,BitmapsLoad.ThreadInfo threadInfo) {
        if (getThreadInfoFromMemoryCache(filePath)== null) {
            mBitmapMemeryCache.put(filePath, threadInfo);
        }
    }

    /**
     * The lookup also marks the entry as most recently used, so it is evicted later.
     */
    public BitmapsLoad.ThreadInfo getThreadInfoFromMemoryCache(String filePath) {
        return mBitmapMemeryCache.get(filePath);
    }


    /**
     * A static class holds no reference to the activity; it relays the camera's cache-state events
     * to the handler.
     */
    private static class CacheStateChangedListener implements ICatchWificamListener {
        //使用弱引用
        WeakReference<Handler> handler;

        public CacheStateChangedListener(Handler handler) {
            this.handler = new WeakReference<Handler>(handler);
        }

        @Override
        public void eventNotify(ICatchEvent event) {
            // The handler is read from the weak reference on each event; the int value becomes
            // arg1.
            Handler mHandler = handler.get();
            mHandler.obtainMessage(MSG_CACHE_STATE_CHANGED, event.getIntValue1(),
                    0).sendToTarget();
        }
    }

    /**
     * Relays cache progress events, sending the int value as arg1 and the double value times 100
     * as arg2.
     */
    private static class CacheProgressListener implements ICatchWificamListener {
        //使用弱引用
        WeakReference<Handler> handler;

        public CacheProgressListener(Handler handler) {
            this.handler = new WeakReference<Handler>(handler);
        }

        @Override
        public void eventNotify(ICatchEvent event) {
            Handler mHandler = handler.get();
            mHandler.obtainMessage(MSG_CACHE_PROGRESS_NOTIFY,
                    event.getIntValue1(), (int) (event.getDoubleValue1() * 100)).sendToTarget();
        }
    }

    /**
     * Relays the end-of-video event; any event it receives becomes a completion message.
     */
    private static class VideoIsEndListener implements ICatchWificamListener {
        WeakReference<Handler> handler;

        public VideoIsEndListener(Handler handler) {
            this.handler = new WeakReference<Handler>(handler);
        }

        @Override
        public void eventNotify(ICatchEvent event) {
            // Carries no event data; the handler only needs to know that playback ended.
            handler.get().obtainMessage(MSG_VIDEO_PLAY_COMPLETED, 0,
                    0).sendToTarget();
        }
    }
}
