/*
 * Shows the photos and videos kept in a folder named after the app on external storage as a grid,
 * with a preview area above it. A single-thread executor runs two jobs, the file-list load and the
 * delete, and each reports back through one UI-thread handler. In playback mode a tap previews the
 * file: images load into the drag image view, and videos show a thumbnail with a button that opens
 * LocalVideoActivity. In operation mode taps toggle a multi-selection that the delete dialog
 * consumes. An orientation sensor listener requests portrait or landscape, and landscape hides the
 * grid so the preview fills the screen.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.Space;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.lannotix.wcmapp3.ExtendComponent.DragImageView;
import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.adapter.LocalPlaybackAdapter;
import com.solririo.browningtrailcam.defenderapp.dialog.MessageDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Handles clicks for the play, full-screen, select and operation buttons through onClick.
 */
public class LocalPlaybackActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = LocalPlaybackActivity.class.getSimpleName();
    private static final long PROMPT_TIMEOUT = 2500;
    /**
     * Milliseconds before the loading dialog closes itself if no list-done message has dismissed
     * it first, which is 30 seconds.
     */
    private static final long PROGRESS_TIMEOUT = 30000;
    public static final int MSG_LOAD_THUMBNAIL_FAILED = 11;
    public static final int MSG_LOAD_THUMBNAIL_SUCCESS = 12;
    public static final int MSG_ALL_TASKS_DONE = 21;
    public static final int MSG_CHECK_FILE_LIST_READY = 2;
    public static final int MSG_OFFSET_FILE_LIST_FAILDED = 3;
    public static final int MSG_OFFSET_FILE_LIST_SUCCESS = 4;
    public static final int MSG_OFFSET_PREVIOUS_FILE_LIST = 0;
    public static final int MSG_OFFSET_NEXT_FILE_LIST = 1;
    private static final int MSG_DOWNLOAD_FAILED = 22;
    private static final int MSG_DOWNLOAD_SUCCESS = 23;
    private static final int MSG_DELETE_FAILED = 24;
    private static final int MSG_DELETE_SUCCESS = 25;
    private static final int MSG_ORIENTATION_CHANGE = 31;
    private static final int MSG_LOAD_PHOTO_FAILED = 13;
    private static final int MSG_LOAD_PHOTO_SUCCESS = 14;
    private static final int MSG_GET_FILE_LIST_DONE = 1;
    private static final int MSG_VIDEO_PLAY_COMPLETED = 43;
    private static final int MSG_UPDATE_VIDEO_BAR = 44;
    /**
     * Playback mode keeps exactly one previewed file in mActionList. Operation mode collects any
     * number of marked files for deletion.
     */
    public static final int MODE_PLAYBACK = 0;
    public static final int MODE_OPERATION = 1;
    /**
     * Set by startVideoPlayback, pauseVideoPlayback and stopVideoPlayback to record the player's
     * last requested state.
     */
    private static final int ACTION_IDLE = 0;
    private static final int ACTION_VIDEO_PLAY = 1;
    private static final int ACTION_VIDEO_PAUSE = 2;
    private static final int MSG_CACHE_STATE_CHANGED = 41;
    private static final int MSG_CACHE_PROGRESS_NOTIFY = 42;
    /**
     * Changed only by switchMode. The item click listener, back handling and the delete result all
     * read it.
     */
    private int mCurrentMode = MODE_PLAYBACK;
    private int mCurrentAction = ACTION_IDLE;
    private DragImageView mDragImageView;
    private Button mSelectBtn;
    private ImageButton mOperationBtn;
    /**
     * Keyed by absolute path. true means marked in operation mode. A deselected file keeps its
     * entry with the value false until unmarkSelectedPhoto clears the map.
     */
    private HashMap<String, Boolean> mPhotoSelectedMap;
    private GridView mPhotoWall;
    /**
     * Filled on the executor thread by GetFileListThread and then read on the UI thread. The
     * adapter receives this same list object, so changes show after notifyDataSetChanged.
     */
    private List<File> mFileList;
    /**
     * Holds the tapped file in playback mode and the marked files in operation mode. It is also
     * shared with the adapter, and DeleteThread deletes every file in it.
     */
    private List<File> mActionList;
    /**
     * DeleteThread fills this with each file whose File.delete() returned false. The failure
     * branch of the handler then reads it and clears it.
     */
    private LinkedList<File> mDeleteFailedList;
    private LocalPlaybackAdapter mLocalPlaybackAdapter;
    private ProgressDialog mProgressDialog;
    private MessageDialog mMessageDialog;
    private Toast mToast;
    /**
     * Both futures are kept so onStop can cancel a job that has not finished.
     */
    private Future<Object> mGetListFuture;
    private Future<Object> mDeleteFuture;
    /**
     * A single worker thread, so a list load and a delete never run at the same time; a later
     * submit waits behind the earlier one.
     */
    private ExecutorService mExecutor;
    private ImageButton mPlayLocalVideoBtn;
    private ImageButton mFullScreenBtn;
    private RelativeLayout mControllerLayout;
    /**
     * Display rotation captured once in onCreate. It tells the orientation listener whether the
     * device's natural orientation is portrait or landscape.
     */
    private int mInitialRotation;
    /**
     * Static, so the value outlives a single activity instance and is shared by all of them.
     */
    private static int sCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private OrientationEventListener mOrientationEventListener;
    private Space mSpace;
    private int mScreenWidth;
    private TextView mFilenameTxt;
    private SeekBar mProgressBar;
    private Runnable mUpdateProgressRunnable;
    private ImageButton mPlayBtn;

    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private SimpleExoPlayer mSimpleExoPlayer;
    private SimpleExoPlayerView mSimpleExoPlayerView;
    private DefaultTrackSelector mTrackSelector;

    /**
     * Built during construction on the UI thread, so it runs there. Worker threads never touch
     * views directly; they post one of the message codes below and the handler does the view work.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELETE_SUCCESS:
                    // Counted first because unmarkSelectedPhoto below clears mActionList.
                    int numSuccess = mActionList.size();
                    // Must run before unmarkSelectedPhoto, which empties mActionList and would
                    // leave nothing to remove.
                    mFileList.removeAll(mActionList);
                    mFilenameTxt.setText(null);
                    unmarkSelectedPhoto();
                    if (mLocalPlaybackAdapter != null) {
                        mLocalPlaybackAdapter.notifyDataSetChanged();
                    }
                    if (mCurrentMode == MODE_OPERATION) {
                        switchMode();
                    }
                    dismissDialog();
                    Toast.makeText(LocalPlaybackActivity.this, getString(R.string.msg_delete_success, numSuccess), Toast.LENGTH_SHORT).show();
                    // The first visible position may now be past the shortened list; selectItem
                    // clamps it to the last file.
                    selectItem(mPhotoWall.getFirstVisiblePosition());
                    break;
                case MSG_DELETE_FAILED:
                    // Example: 5 marked, 2 fail. numFailed is 2, the 3 deleted files leave
                    // mFileList, and the 2 failed files stay marked in both the map and
                    // mActionList. Operation mode stays on so the user can retry.
                    int numFailed = mDeleteFailedList.size();
                    mActionList.removeAll(mDeleteFailedList);
                    mPhotoSelectedMap.clear();
                    for (File f : mDeleteFailedList) {
                        mPhotoSelectedMap.put(f.getAbsolutePath(), true);
                    }
                    mFileList.removeAll(mActionList);
                    mActionList.clear();
                    mActionList.addAll(mDeleteFailedList);
                    mDeleteFailedList.clear();
                    mLocalPlaybackAdapter.notifyDataSetChanged();
                    dismissDialog();
                    Toast.makeText(LocalPlaybackActivity.this, getString(R.string.msg_delete_failed, numFailed), Toast.LENGTH_SHORT).show();
                    break;
                // The adapter is created once, on the first non-empty load, and shares mFileList
                // and mActionList by reference. Later loads only refresh it. An empty first load
                // leaves it null, so the select and delete paths notify it only when it exists.
                case MSG_GET_FILE_LIST_DONE:
                    // A non-empty result shows the controller bar. An empty one hides it and the
                    // full-screen button, and the grid falls back to its empty view.
                    if (mFileList.size() > 0) {
                        if (mLocalPlaybackAdapter == null) {
                            mLocalPlaybackAdapter = new LocalPlaybackAdapter(LocalPlaybackActivity.this, mFileList, mActionList, mScreenWidth);
                            mPhotoWall.setAdapter(mLocalPlaybackAdapter);
                            selectItem(0);
                        } else {
                            unmarkSelectedPhoto();
                            mLocalPlaybackAdapter.notifyDataSetChanged();
                        }
                        mControllerLayout.setVisibility(View.VISIBLE);
                    } else {
                        mFullScreenBtn.setVisibility(View.GONE);
                        mControllerLayout.setVisibility(View.GONE);
                    }
                    dismissDialog();
                    break;
                case MSG_ORIENTATION_CHANGE:
                    // arg1 carries the requested orientation. Any value other than sensor
                    // landscape is treated as portrait.
                    int orientation = msg.arg1;
                    if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_playback);
        // Keeps the display awake for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in pixels, later handed to the adapter when it is first created.
        mScreenWidth = dm.widthPixels;
        mInitialRotation = this.getWindowManager().getDefaultDisplay().getRotation();
        // Each screen starts in the manifest's portrait.
        sCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        initComponent();
        // Must be created before the submit below and before any delete is confirmed.
        mExecutor = Executors.newSingleThreadExecutor();
        initEventListener();

        mFileList = new ArrayList<>();
        mActionList = new ArrayList<>();
        mDeleteFailedList = new LinkedList<>();
        mPhotoSelectedMap = new HashMap<>();

        // A maximum of 0 marks the video length as unknown. The player listener sets the real
        // duration the first time it reaches READY with play requested.
        mProgressBar.setMax(0);
        // Shown before the load is submitted so the list-done message is what dismisses it, with
        // the 30 second timeout as the fallback.
        showProgressDialog(getString(R.string.loading), PROGRESS_TIMEOUT);
        mUpdateProgressRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        // Submitting with a null result gives a Future that yields null on completion; it is kept
        // only for cancellation.
        mGetListFuture = mExecutor.submit(new GetFileListThread(), null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Enabled here and disabled in onStop, so sensor readings only arrive while the activity
        // is visible.
        mOrientationEventListener.enable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen while it is in landscape asks for portrait again through the
        // handler.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            sendMessage(MSG_ORIENTATION_CHANGE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 0, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mOrientationEventListener.disable();
        // cancel(true) interrupts a running task and stops a queued one from ever starting. A
        // finished task is left alone.
        if (mGetListFuture != null && !mGetListFuture.isDone()) {
            mGetListFuture.cancel(true);
        }
        if (mDeleteFuture != null && !mDeleteFuture.isDone()) {
            mDeleteFuture.cancel(true);
        }
        // Closes any progress dialog so it is not left attached to a window that is no longer
        // shown.
        dismissDialog();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets the current task finish. If it takes longer than 1 second, shutdownNow
        // interrupts it.
        mExecutor.shutdown();
        try {
            if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            mExecutor.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared when it threw.
            Thread.currentThread().interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSpace.setVisibility(View.GONE);
            mControllerLayout.setVisibility(View.GONE);
            mPhotoWall.setVisibility(View.GONE);
            mSimpleExoPlayerView.setUseController(true);
        } else {
            mSpace.setVisibility(View.VISIBLE);
            // Shows the controller only when files exist, the same rule the list-done message
            // applies.
            if (mFileList.size() > 0) {
                mControllerLayout.setVisibility(View.VISIBLE);
            }
            mPhotoWall.setVisibility(View.VISIBLE);
            mSimpleExoPlayerView.setUseController(false);
        }
    }

    @Override
    public void onBackPressed() {
        // In operation mode Back only leaves selection mode. Otherwise it closes the screen with a
        // slide-out animation.
        if (mCurrentMode == MODE_OPERATION) {
            switchMode();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play_local:
                // Opens the single previewed file, passing its absolute path under the extra key
                // "file path".
                if (mActionList.size() > 0) {
                    File file = mActionList.get(0);
                    startActivity(new Intent(this, LocalVideoActivity.class).putExtra("file path", file.getAbsolutePath()));
                }
                break;
            case R.id.btn_playback_full_screen:
                // Toggles between the two requested orientations. Any other requested value leaves
                // the click with no effect.
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    sendMessage(MSG_ORIENTATION_CHANGE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 0, null);
                } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    sendMessage(MSG_ORIENTATION_CHANGE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 0, null);
                }
                break;
            case R.id.btn_select:
                switchMode();
                break;
            case R.id.btn_operation:
                showOperationDialog();
                break;
        }
    }

    private void initComponent() {
        mSpace = (Space) findViewById(R.id.space_playback);
        mDragImageView = (DragImageView) findViewById(R.id.playback_photo);
        mSimpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.exo_player_view);
        // Stretches the video to fill the view, ignoring its aspect ratio.
        mSimpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        mSimpleExoPlayerView.setVisibility(View.GONE);
        mFullScreenBtn = (ImageButton) findViewById(R.id.btn_playback_full_screen);
        mPlayLocalVideoBtn = (ImageButton) findViewById(R.id.btn_play_local);
        mPlayBtn = (ImageButton) findViewById(R.id.btn_play);
        mProgressBar = (SeekBar) findViewById(R.id.progress_bar_playback);
        mFilenameTxt = (TextView) findViewById(R.id.txt_filename);
        mSelectBtn = (Button) findViewById(R.id.btn_select);
        mOperationBtn = (ImageButton) findViewById(R.id.btn_operation);
        mPhotoWall = (GridView) findViewById(R.id.photo_wall);
        // GridView shows this view whenever it has no adapter or the adapter is empty.
        mPhotoWall.setEmptyView(findViewById(R.id.empty_photo_wall));
        mControllerLayout = (RelativeLayout) findViewById(R.id.plackback_controller);
        // Hidden until a list load finds at least one file.
        mControllerLayout.setVisibility(View.GONE);
    }

    private void initEventListener() {
        mPlayLocalVideoBtn.setOnClickListener(this);
        mFullScreenBtn.setOnClickListener(this);
        mSelectBtn.setOnClickListener(this);
        mOperationBtn.setOnClickListener(this);

        mPhotoWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mFileList directly, which is valid because the adapter was
                // built on the same list.
                Log.i(TAG, "Current position " + position);
                File file = mFileList.get(position);
                Log.i(TAG, "Current file " + Uri.fromFile(file));
                // A playback tap selects one file and updates the filename and preview. An
                // operation tap only toggles the mark.
                switch (mCurrentMode) {
                    case MODE_PLAYBACK:
                        markSelectedPhoto(view, position);
                        mFilenameTxt.setText(file.getName());
                        if (isVideo(file)) {
                            prepareVideoPlayback(file);
                        } else {
                            prepareImagePlayback();
                        }
                        break;
                    case MODE_OPERATION:
                        markSelectedPhoto(view, position);
                        break;
                }
            }
        });

        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                int leftLandscape;
                int rightLandscape;
                int portrait;
                // Degrees on each side of a target angle that still count as that orientation.
                int tolerance = 10;
                // The listener reports ORIENTATION_UNKNOWN, a negative value, when the device lies
                // flat; such readings are ignored.
                if (orientation >= 0) {
                    // Sensor angles are shifted by 90 degrees on devices whose natural orientation is landscape
                    if (mInitialRotation == Surface.ROTATION_0 || mInitialRotation == Surface.ROTATION_180) {
                        leftLandscape = 270;
                        rightLandscape = 90;
                        portrait = 0;
                    } else {
                        leftLandscape = 180;
                        rightLandscape = 0;
                        portrait = 90;
                    }

                    // Example on a natural-portrait device: a reading of 85 is within 10 of 90, so
                    // it counts as landscape. Readings outside every window, such as 45, change
                    // nothing and the last detected state holds.
                    if (checkOrientation(orientation, portrait, tolerance)) {
                        // sCurrentOrientation holds the last detected orientation, reset in
                        // onCreate. A message is sent only on a real change.
                        if (sCurrentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            sCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            sendMessage(MSG_ORIENTATION_CHANGE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 0, null);
                        }
                    } else if (checkOrientation(orientation, leftLandscape, tolerance) || checkOrientation(orientation, rightLandscape, tolerance)) {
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
        if (mSimpleExoPlayer != null) {
            // The player is null until initializePlayer has run, so it is stopped only when it
            // exists.
            mSimpleExoPlayer.stop();
        }
        mSimpleExoPlayerView.setVisibility(View.GONE);
        mDragImageView.setVisibility(View.VISIBLE);
        mFullScreenBtn.setVisibility(View.VISIBLE);

        mPlayBtn.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mPlayLocalVideoBtn.setVisibility(View.GONE);
        // Reads the file that markSelectedPhoto just put at index 0 of mActionList.
        File file = mActionList.get(0);
        // Skips Glide's disk cache so each preview decodes from the file itself. A load failure
        // shows the empty-photo drawable.
        Glide.with(this)
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .error(R.drawable.empty_photo)
                .centerCrop()
                .into(mDragImageView);
    }

    private void prepareVideoPlayback(File file) {
        // The play button stays hidden until the thumbnail is ready. The listener below reveals
        // it, so a failed load leaves it hidden behind the error drawable.
        mFullScreenBtn.setVisibility(View.GONE);
        mPlayLocalVideoBtn.setVisibility(View.GONE);

        Glide.with(this)
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .error(R.drawable.empty_photo)
                .centerCrop()
                .listener(new RequestListener<File, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false in both callbacks lets Glide still set the image or
                        // error drawable on the view itself.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        mPlayLocalVideoBtn.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(mDragImageView);
    }

    private void startVideoPlayback() {
        // Requires a player created by initializePlayer. Playback begins once the player is ready.
        mSimpleExoPlayer.setPlayWhenReady(true);
        mPlayBtn.setImageResource(R.drawable.ic_video_pause);
        mSelectBtn.setVisibility(View.GONE);
        mOperationBtn.setVisibility(View.GONE);
        // Repeating progress work is posted here and removed in pause and stop, so it runs only
        // during playback.
        mHandler.post(mUpdateProgressRunnable);
        mCurrentAction = ACTION_VIDEO_PLAY;
    }

    private void pauseVideoPlayback() {
        mSimpleExoPlayer.setPlayWhenReady(false);
        // Paused playback brings back the select and operation buttons that playing hid.
        mPlayBtn.setImageResource(R.drawable.ic_video_play);
        mSelectBtn.setVisibility(View.VISIBLE);
        mOperationBtn.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mUpdateProgressRunnable);
        mCurrentAction = ACTION_VIDEO_PAUSE;
    }

    private void stopVideoPlayback() {
        mSimpleExoPlayer.stop();
        mPlayBtn.setImageResource(R.drawable.ic_video_play);
        mHandler.removeCallbacks(mUpdateProgressRunnable);
        // Stopping also rewinds the seek bar to 0.
        mProgressBar.setProgress(0);
        mCurrentAction = ACTION_IDLE;
    }

    /**
     * The difference is taken around the circle, so 355 is 5 away from 0 and portrait at 0
     * matches readings 350-359 and 0-10.
     */
    private boolean checkOrientation(int orientation, int detectOrien, int tolarence) {
        // Example: reading 80 against 90 gives a difference of 10 and matches, while 79 gives 11
        // and does not.
        int difference = Math.abs(orientation - detectOrien);
        if (Math.min(difference, 360 - difference) <= tolarence) {
            return true;
        }
        return false;
    }

    /**
     * Both directions clear every mark. Going back to playback reselects the first visible item so
     * the preview is filled again.
     */
    private void switchMode() {
        switch (mCurrentMode) {
            case MODE_PLAYBACK:
                mCurrentMode = MODE_OPERATION;
                mSelectBtn.setText(R.string.cancel);
                unmarkSelectedPhoto();
                break;
            case MODE_OPERATION:
                mCurrentMode = MODE_PLAYBACK;
                mSelectBtn.setText(R.string.select);
                unmarkSelectedPhoto();
                selectItem(mPhotoWall.getFirstVisiblePosition());
                break;
        }
    }

    private void markSelectedPhoto(View view, int index) {
        switch (mCurrentMode) {
            case MODE_PLAYBACK:
                // Playback mode replaces the whole selection with the tapped file.
                view.findViewById(R.id.photo_boarder).setVisibility(View.VISIBLE);
                mActionList.clear();
                mActionList.add(mFileList.get(index));
                break;
            case MODE_OPERATION:
                File file = mFileList.get(index);
                String filePath = file.getAbsolutePath();
                // containsKey is checked first because get returns null for an unknown path, and
                // unboxing null would throw. A deselected path stays in the map with the value
                // false.
                if (mPhotoSelectedMap.containsKey(filePath) && mPhotoSelectedMap.get(filePath)) {
                    mActionList.remove(file);
                    mPhotoSelectedMap.remove(filePath);
                    mPhotoSelectedMap.put(filePath, false);
                } else {
                    mActionList.add(file);
                    mPhotoSelectedMap.put(filePath, true);
                }
                break;
        }
        // Grid clicks happen only after the adapter has been set, so it is non-null here.
        mLocalPlaybackAdapter.notifyDataSetChanged();
    }

    private void unmarkSelectedPhoto() {
        // Looks up each marked cell's image view by a tag equal to the file's absolute path and
        // hides the border in its parent. Cells not on screen return null and are skipped; the
        // data change below redraws them.
        for (File f : mActionList) {
            String selectFilePath = f.getAbsolutePath();
            ImageView selectImageView = (ImageView) mPhotoWall.findViewWithTag(selectFilePath);
            if (selectImageView != null) {
                View selectView = (View) selectImageView.getParent();
                if (selectView != null) {
                    selectView.findViewById(R.id.photo_boarder).setVisibility(View.GONE);
                }
            }
        }
        mPhotoSelectedMap.clear();
        mActionList.clear();
        if (mLocalPlaybackAdapter != null) {
            mLocalPlaybackAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Simulates a tap through the grid's click listener so selection, filename and preview follow
     * the same path as a real tap. A position past the end, as the first visible one can be after
     * a delete, selects the last file, because the listener indexes mFileList directly.
     */
    private void selectItem(int position) {
        if (mFileList.size() > 0) {
            // Example: with 3 files and position 5, the position becomes 2.
            position = Math.min(position, mFileList.size() - 1);
            // A fresh view from the adapter stands in for the tapped cell and is passed to the
            // listener with the clamped position and item id.
            mPhotoWall.performItemClick(mLocalPlaybackAdapter.getView(position, null, null), position, mLocalPlaybackAdapter.getItemId(position));
        }
    }

    private void showOperationDialog() {
        final AlertDialog.Builder operationBuilder = new AlertDialog.Builder(this);
        // The list has one entry, so position 0 is the only choice and means delete.
        operationBuilder.setItems(new String[]{
                        getString(R.string.delete)
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        switch (position) {
                            case 0:
                                AlertDialog.Builder builder = new AlertDialog.Builder(LocalPlaybackActivity.this);
                                builder.setTitle(R.string.warning)
                                        .setMessage(getString(R.string.msg_delete_file, mActionList.size()))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // A timeout of 0 keeps the dialog open until the
                                                // delete result arrives.
                                                showProgressDialog(getString(R.string.deleting), 0);
                                                // DeleteThread reads mActionList on the worker
                                                // thread.
                                                mDeleteFuture = mExecutor.submit(new DeleteThread(), null);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null);
                                builder.show();
                                break;
                        }
                    }
                });
        operationBuilder.show();
    }

    /**
     * A timeout of 0 means no automatic dismiss; deleting uses this, so its dialog stays until the
     * result message. Any positive timeout posts a dismiss, which does nothing if the dialog has
     * already closed or a newer one has replaced it.
     */
    private void showProgressDialog(String msg, long timeout) {
        // Indeterminate and not cancelable by the user. It closes only through dismissDialog.
        mProgressDialog = ProgressDialog.show(this, "", msg, true, false, null);
        mProgressDialog.show();
        if (timeout > 0) {
            // Remembers this dialog so the delayed dismiss can tell whether it is still the
            // current one.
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

    private void dismissDialog() {
        // Clears the field only when the dialog was showing. mMessageDialog is only dropped as a
        // reference, not dismissed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mMessageDialog != null) {
            mMessageDialog = null;
        }
    }

    private void showToast(int msg) {
        // Cancels the previous toast so repeated calls replace it rather than queueing.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        // obtainMessage takes a pooled Message bound to mHandler, and sendToTarget enqueues it.
        // This lets worker threads hand work to the UI thread.
        mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    private boolean isVideo(File file) {
        String fileName = file.getName();
        // The suffix checks are case-sensitive: "A.MP4" and "a.mp4" match, but "a.Mp4" does not.
        return fileName.endsWith(".MP4") || fileName.endsWith("mp4") ? true : false;
    }

    private boolean isImage(File file) {
        String fileName = file.getName();
        // Same rule as isVideo for photos: "A.JPG" and "a.jpg" match, but "a.Jpg" does not.
        return fileName.endsWith(".JPG") || fileName.endsWith("jpg") ? true : false;
    }

    /**
     * Builds a player with adaptive track selection driven by the shared bandwidth meter. The
     * player starts with its on-screen controls off, and onConfigurationChanged turns them on in
     * landscape.
     */
    private void initializePlayer() {
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);

        mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, mTrackSelector,
                new DefaultLoadControl());
        mSimpleExoPlayer.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object o) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

            }

            @Override
            public void onLoadingChanged(boolean b) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // When a video ends, the current selection's thumbnail and play button are shown
                // again.
                if (playbackState == ExoPlayer.STATE_ENDED) {
                    if (mActionList.size() > 0) {
                        File file = mActionList.get(0);
                        prepareVideoPlayback(file);
                    }
                } else if (playbackState == ExoPlayer.STATE_READY) {
                    // READY with play requested starts playback and, on first use, sets the seek
                    // bar maximum to the duration in milliseconds, narrowed to int. READY without
                    // play requested pauses.
                    if (playWhenReady) {
                        if (mProgressBar.getMax() == 0) {
                            mProgressBar.setMax((int) mSimpleExoPlayer.getDuration());
                        }
                        startVideoPlayback();
                    } else {
                        pauseVideoPlayback();
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {

            }

            @Override
            public void onPositionDiscontinuity() {

            }
        });
        mSimpleExoPlayerView.setPlayer(mSimpleExoPlayer);
        mSimpleExoPlayerView.setUseController(false);
    }

    /**
     * Stops before releasing, which also resets the seek bar. The fields are nulled so later null
     * checks skip the released player.
     */
    private void releasePlayer() {
        if (mSimpleExoPlayer != null) {
            stopVideoPlayback();
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
            mTrackSelector = null;
        }
    }

    class DeleteThread implements Runnable {
        @Override
        public void run() {
            // Cleared first so failures from an earlier run are not counted again.
            mDeleteFailedList.clear();
            for (File f : mActionList) {
                if (!f.delete()) {
                    mDeleteFailedList.add(f);
                }
            }
            // Exactly one result message is sent: success only when every delete returned true.
            if (mDeleteFailedList.isEmpty()) {
                sendMessage(MSG_DELETE_SUCCESS, 0, 0, null);
            } else {
                sendMessage(MSG_DELETE_FAILED, 0, 0, null);
            }
        }
    }

    class GetFileListThread implements Runnable {
        @Override
        public void run() {
            // Cleared first so a reload does not duplicate entries.
            mFileList.clear();
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The folder is the external storage root, then "/", then the app_name string,
                // then "/".
                String path = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name) + "/";
                // Keeps only entries whose names pass isVideo or isImage.
                File[] files = new File(path).listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (isVideo(file)) {
                            return true;
                        } else if (isImage(file)) {
                            return true;
                        }
                        return false;
                    }
                });
                // listFiles returns null when the folder is missing or cannot be read, and the
                // list then stays empty.
                if (files != null) {
                    mFileList.addAll(Arrays.asList(files));
                }
                // reverseOrder uses File.compareTo, which compares path names, so names sort
                // descending: IMG_0002.JPG comes before IMG_0001.JPG.
                Collections.sort(mFileList, Collections.<File>reverseOrder());
                Log.i(TAG, "file list size " + mFileList.size());
                // Sent only when storage is mounted. Otherwise nothing is posted and the loading
                // dialog stays until its 30 second timeout.
                sendMessage(MSG_GET_FILE_LIST_DONE, 0, 0, null);
            }
        }
    }
}
