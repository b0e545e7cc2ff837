/*
 * Shows a live MJPEG preview streamed from the Wi-Fi camera held in GlobalInfo, and keeps the
 * screen orientation in step with the device sensor and a full-screen button. Each onResume
 * submits a PreviewRunnable to a single-thread executor, and that runnable opens the media stream
 * and starts the view. Each onPause queues stopPreview on the same thread, so start and stop never
 * overlap and run in the order they were submitted. Every orientation change, from the sensor
 * listener or the button, goes through orientationChangeMsgSend to mActivityHandler, which calls
 * setRequestedOrientation; onConfigurationChanged then resizes the preview surface to match.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lannotix.wcmapp3.ExtendComponent.PreviewMjpg;
import com.lannotix.wcmapp3.SDKAPI.PreviewStream;
import com.lannotix.wcmapp3.Tool.ScaleTool;
import com.lannotix.wcmapp3.baseItems.Tristate;
import com.lannotix.wcmapp3.camera.MyCamera;
import com.lannotix.wificam.customer.ICatchWificamPreview;
import com.lannotix.wificam.customer.type.ICatchMJPGStreamParam;
import com.lannotix.wificam.customer.type.ICatchPreviewMode;
import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LiveViewActivity extends AppCompatActivity {
    private static final String TAG = "LiveViewActivity";
    private MyCamera mCamera = null;

    private PreviewMjpg mPreviewMjpg = null;
    private ProgressBar mLoadingProgress;
    private PreviewStream mPreviewStream;
    private ICatchWificamPreview mPreviewStreamClient;

    // 调用SDK参数
    private int mPreviewWidth = 720;
    /**
     * Together with mPreviewWidth, this is sent to the camera as the requested stream size in
     * changeCameraMode, and it is the source size when the portrait preview is scaled.
     */
    private int mPreviewHeight = 400;
    // 图传码率
    private int mBitRate = 6000000;
    // 图传质量
    private int mQualitySize = 50;
    // 图传编码类型 (134: MJPEG)
    private int mCurrentCodec = 134;

    // 屏幕方向标志
    private int mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Display rotation captured in onCreate; when it is ROTATION_90 or ROTATION_270, the sensor
     * angles treated as portrait and as landscape shift by 90 degrees.
     */
    private int mInitialRotation;

    // UI Components
    private ImageButton mFullScreenButton;
    private OrientationEventListener mOrientationEventListener;

    // 预览显示控制线程池
    private ExecutorService mExecutor;
    /**
     * Handle of the pending start-up task, kept so onPause can cancel it if it has not finished.
     */
    private Future<Object> mPreviewFuture;

    // 消息
    public static final int MSGID_ORIENTATION_CHANGE = 1;


    /**
     * Created with no explicit Looper, so it binds to the thread that constructs the activity, and
     * setRequestedOrientation runs on that thread.
     */
    private Handler mActivityHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSGID_ORIENTATION_CHANGE:
                    int orientation = msg.getData().getInt("orien");
                    // Only portrait and sensor-landscape are applied; any other value in the
                    // bundle is ignored.
                    if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        setRequestedOrientation(orientation);
                    else if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                        setRequestedOrientation(orientation);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_view);
        initComponent();
        initClient();

        mFullScreenButton.setOnClickListener(mFullScreenButtonOnClickListener);

        // Set the orientation event listener.
        mInitialRotation = getWindowManager().getDefaultDisplay().getRotation();
        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                int tolarence = 10;
                int checkedOrientaion = 0;
                int checkedLeftLandscape = 270;
                int checkedRightLandscape = 90;
                // OrientationEventListener reports -1 when the device lies flat and the angle is
                // unknown, so such readings are skipped.
                if (orientation >= 0) {
                    // Example: with an initial rotation of ROTATION_90, a reading of 95 is within
                    // 10 of 90 and counts as portrait, while 185 or 5 counts as landscape; a
                    // reading between the bands, such as 45, changes nothing.
                    if (mInitialRotation == Surface.ROTATION_90
                            || mInitialRotation == Surface.ROTATION_270) {
                        checkedOrientaion = 90;
                        checkedLeftLandscape = 180;
                        checkedRightLandscape = 0;
                    }
                    if (checkOrientation(orientation, checkedOrientaion, tolarence)) {
                        // A message is sent only when the band changes, so a steady reading does
                        // not request the same orientation over and over.
                        if (mCurrentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            orientationChangeMsgSend(mCurrentOrientation);
                        }
                    } else if (checkOrientation(orientation, checkedLeftLandscape, tolarence) || checkOrientation(orientation, checkedRightLandscape, tolarence)) {
                        if (mCurrentOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                            mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                            orientationChangeMsgSend(mCurrentOrientation);
                        }
                    }
                }
            }
        };

        mOrientationEventListener.enable();

        // With one worker thread, preview start and stop run strictly one after the other.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * @param currentOrien 当前屏幕方向角度
     * @param checkedOrien 目标屏幕方向角度
     * @param tolarence    方向角度容差值
     * @return true:当前屏幕角度在容差范围内
     * false:当前屏幕角度在容差范围外
     */
    private boolean checkOrientation(int currentOrien, int checkedOrien, int tolarence) {
        // The difference is taken around the circle: with a target of 0 and tolerance 10,
        // readings 350 to 359 and 0 to 10 match.
        int difference = Math.abs(currentOrien - checkedOrien);
        return (Math.min(difference, 360 - difference) <= tolarence);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // 监听预览开启
        showLoadingProgress(true);
        // The spinner stays up until startPreview hides it after a successful stream start.
        mPreviewFuture = mExecutor.submit(new PreviewRunnable(), null);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // 监听预览关闭
        if (mPreviewFuture != null && !mPreviewFuture.isDone()) {
            // cancel(true) interrupts the worker if start-up is already running, or drops the task
            // if it has not begun.
            mPreviewFuture.cancel(true);
        }
        // The stop runs on the preview thread too, after a start-up that is still running.
        mExecutor.submit(new Runnable() {
            public void run() {
                stopPreview();
            }
        });
    }

    @Override
    protected void onDestroy() {
        mOrientationEventListener.disable();
        mExecutor.shutdown();
        try {
            // Gives a queued stopPreview up to one second to finish before shutdownNow interrupts
            // the worker.
            if (!mExecutor.awaitTermination(1L, TimeUnit.SECONDS)) {
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            mExecutor.shutdownNow();
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resize the preview surface: full screen in landscape, scaled in portrait
        super.onConfigurationChanged(newConfig);

        //计算图传显示大小
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // rect is the area ScaleTool returns for the 720x400 stream inside the current screen
        // size; only its width and height are used, in the portrait case.
        Rect rect = ScaleTool.getScaledPosition(mPreviewWidth, mPreviewHeight, dm.widthPixels, dm.heightPixels);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPreviewMjpg.getHolder().setFixedSize(dm.widthPixels, dm.heightPixels);
        } else {
            mPreviewMjpg.getHolder().setFixedSize(rect.width(), rect.height());
        }
    }

    private void initComponent() {
        mPreviewMjpg = (PreviewMjpg) findViewById(R.id.preview_mjpg);
        mFullScreenButton = (ImageButton) findViewById(R.id.live_view_full_screen_button);
        mLoadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
    }

    private void initClient() {
        mCamera = GlobalInfo.getInstance().getWifiCamera();
        mPreviewStream = PreviewStream.getInstance();
        // Audio is switched on or off for the stream client before any preview starts, depending
        // on what the stream reports it supports.
        mPreviewStreamClient = mCamera.getpreviewStreamClient();
        if (mPreviewStream.supportAudio(mPreviewStreamClient)) {
            Log.i(TAG, "support Audio");
            mPreviewStream.enableAudio(mPreviewStreamClient);
        } else {
            Log.i(TAG, "NOT support Audio");
            mPreviewStream.disableAudio(mPreviewStreamClient);
        }
    }

    /**
     * Handler the full screen button.
     */
    View.OnClickListener mFullScreenButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles between the two requested orientations; any other requested value leaves the
            // click without effect, and mCurrentOrientation is not updated here.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                orientationChangeMsgSend(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                orientationChangeMsgSend(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    };

    class PreviewRunnable implements Runnable {
        @Override
        public void run() {
            // Runs on the executor thread because opening the media stream blocks. Only a NORMAL
            // result leads on to startPreview; otherwise a toast is posted to the UI thread and
            // the spinner stays visible.
            Tristate ret = changeCameraMode(ICatchPreviewMode.ICH_VIDEO_PREVIEW_MODE);
            if (ret == Tristate.NORMAL) {
                startPreview();
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(LiveViewActivity.this, R.string.msg_preview_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    private Tristate changeCameraMode(ICatchPreviewMode previewMode) {
        ICatchMJPGStreamParam param = new ICatchMJPGStreamParam(mPreviewWidth, mPreviewHeight, mBitRate, mQualitySize);
        return mPreviewStream.startMediaStream(mPreviewStreamClient, param, previewMode);
    }

    private void showLoadingProgress(boolean isShow) {
        if (isShow) {
            mLoadingProgress.setVisibility(View.VISIBLE);
        } else {
            mLoadingProgress.setVisibility(View.GONE);
        }
    }


    private void startPreview() {
        // The view is started only when the stream reports codec 134. Visibility changes are
        // posted to the UI thread, while start itself runs on the calling worker thread.
        if (mPreviewStream.getCodec(mPreviewStreamClient) == 134) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mPreviewMjpg.setVisibility(View.VISIBLE);
                    mFullScreenButton.setVisibility(View.VISIBLE);
                    showLoadingProgress(false);
                }
            });
            mPreviewMjpg.start(mCamera);
        }
    }

    private boolean stopPreview() {
        boolean retValue = false;
        if (mCurrentCodec == 134) {
            retValue = mPreviewMjpg.stop();
        }

        // Because && short-circuits, stopMediaStream is called only after the MJPEG view reports a
        // successful stop; the result is true only when both steps succeed.
        retValue = retValue && mPreviewStream.stopMediaStream(mPreviewStreamClient);
        if (retValue) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Packs the orientation under the key "orien", which mActivityHandler reads back.
     */
    private void orientationChangeMsgSend(int orientation) {
        Bundle bundle = new Bundle();
        bundle.putInt("orien", orientation);
        activityMsgSend(MSGID_ORIENTATION_CHANGE, bundle);
    }

    private void activityMsgSend(int msgID, Bundle bundle) {
        Message msg = Message.obtain();
        msg.what = msgID;
        msg.setData(bundle);
        // Sending through the handler means the orientation is applied on the handler's thread,
        // whatever thread calls this.
        mActivityHandler.sendMessage(msg);
    }
}
