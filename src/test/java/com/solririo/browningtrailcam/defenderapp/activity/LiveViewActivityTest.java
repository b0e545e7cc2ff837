/*
 * Runs LiveViewActivity in Robolectric with native graphics against a camera whose card holds one
 * red JPEG. The tests check that the main screen's button opens the live view, that frames reach
 * the surface, and that pausing stops both stream and drawing. They also check that a refused
 * stream leaves a toast and the spinner, that the full-screen button flips orientation, and the
 * letterbox maths. A custom SurfaceView shadow gives the preview a canvas backed by a bitmap and
 * counts posted frames, which the tests poll with waitFor.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.bluetoothReady;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.connectCamera;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.jpeg;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.phoneOnWifi;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.resetApp;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.startMain;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lannotix.wcmapp3.Tool.ScaleTool;
import com.lannotix.wificam.customer.ICatchWificamPreview;
import com.lannotix.wificam.customer.exception.IchStreamNotRunningException;
import com.lannotix.wificam.customer.type.ICatchVideoFormat;
import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LiveViewActivityTest.ShadowCanvasSurfaceView.class)
public class LiveViewActivityTest {

    /** Gives the preview's surface a canvas over a bitmap, as a device's ready surface would. */
    @Implements(SurfaceView.class)
    public static class ShadowCanvasSurfaceView extends ShadowSurfaceView {
        /**
         * The last bitmap posted to any shadowed surface; volatile because the preview thread
         * writes it and the test thread reads it.
         */
        static volatile Bitmap screen;
        /**
         * Posted frames across all surfaces, reset in setUp; tests wait on it to know that drawing
         * has begun or stopped.
         */
        static volatile int frames;
        /**
         * The bitmap behind the canvas last handed out, published to screen on unlock.
         */
        private Bitmap drawing;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Before layout there is no surface, as on a device.
                if (realView.getWidth() == 0) {
                    return null;
                }
                // A new bitmap for each frame, sized to the view, so screen keeps a whole finished
                // frame while the next one is drawn.
                drawing = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
                return new Canvas(drawing);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                screen = drawing;
                frames++;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            // Every getHolder call on a shadowed view returns this one holder, so PreviewMjpg's
            // lock and post calls reach it.
            return holder;
        }
    }

    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private ActivityController<LiveViewActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Clears app singletons so one test's camera does not carry into the next; the static
        // counters are reset for the same reason.
        resetApp();
        ShadowCanvasSurfaceView.screen = null;
        ShadowCanvasSurfaceView.frames = 0;
        // The card's newest photo is plain red: the stand-in's preview frames show it.
        Files.write(new File(card.getRoot(), "IMG_0001.JPG").toPath(), jpeg(Color.RED));
        // Points the camera at this test's temporary card folder.
        System.setProperty("wificam.card", card.getRoot().getPath());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes a still-running activity through its full shutdown, so its preview thread and
            // sensor listener end before the next test.
            controller.pause().stop().destroy();
        }
        System.clearProperty("wificam.card");
    }

    private LiveViewActivity startLiveView() {
        // setup runs create, start and resume, which starts the preview.
        controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        return controller.get();
    }

    @Test
    public void liveViewButtonStartsThePreviewAndDrawsTheCardsPhoto() throws Exception {
        phoneOnWifi("TRAILCAM");
        bluetoothReady();

        MainActivity main = startMain().get();
        // Waits for the main screen's start work to connect the camera before the button is
        // pressed.
        waitFor(() -> GlobalInfo.getInstance().isWifiDeviceConnected());
        main.findViewById(R.id.live_view_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click only records the intent in Robolectric; the activity is built from it by hand
        // below.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), next.getComponent().getClassName());

        controller = Robolectric.buildActivity(LiveViewActivity.class, next).setup();
        LiveViewActivity live = controller.get();
        // Waits for several posted frames, then idles the main looper so UI changes posted by the
        // activity run before the checks.
        waitFor(() -> ShadowCanvasSurfaceView.frames > 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Asks the camera's preview client directly for the frame size it serves, 720x400 here.
        ICatchVideoFormat format = GlobalInfo.getInstance().getWifiCamera().getpreviewStreamClient().getVideoFormat();
        assertEquals(720, format.getVideoW());
        assertEquals(400, format.getVideoH());
        assertEquals(View.GONE, live.findViewById(R.id.loading_progress).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.preview_mjpg).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_view_full_screen_button).getVisibility());
        // The middle of the surface shows the card's red photo, not the stand-in's grey.
        Bitmap screen = ShadowCanvasSurfaceView.screen;
        // The drawn frame is centred in the surface, so the centre pixel lies inside the image
        // whatever the surface's shape.
        int pixel = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
        // Loose bounds allow for JPEG colour shifts; the pixel in hex is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    @Test
    public void leavingStopsTheViewAndTheStreamAndClosingStopsTheSensor() throws Exception {
        // Session and clients are set up directly, skipping the main screen.
        ICatchWificamPreview preview = connectCamera().getpreviewStreamClient();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Gives the device an accelerometer so the activity has a sensor to register for.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startLiveView();
        waitFor(() -> ShadowCanvasSurfaceView.frames > 0);

        controller.pause();
        // The stream counts as stopped once the preview client throws
        // IchStreamNotRunningException; any other exception, or a returned format, keeps waiting.
        waitFor(() -> {
            try {
                preview.getVideoFormat();
                return false;
            } catch (Exception stopped) {
                return stopped instanceof IchStreamNotRunningException;
            }
        });
        int frames = ShadowCanvasSurfaceView.frames;
        // No frame may be posted during these 200 ms, which shows the drawing thread ended with
        // the stream.
        Thread.sleep(200);
        assertEquals(frames, ShadowCanvasSurfaceView.frames);
        // Pause leaves the sensor listener registered; only stop and destroy remove it.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        controller.stop().destroy();
        // Already destroyed, so tearDown must skip it.
        controller = null;
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void refusedStartLeavesAToastAndTheSpinner() throws Exception {
        // A camera whose session has gone refuses the stream.
        connectCamera().getSDKsession().destroySession();
        // The session was destroyed above, so the activity starts on a dead session and the stream
        // start fails.
        LiveViewActivity live = startLiveView();
        String message = live.getString(R.string.msg_preview_fail);
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, live.findViewById(R.id.loading_progress).getVisibility());
        assertEquals(0, ShadowCanvasSurfaceView.frames);
    }

    @Test
    public void fullScreenButtonTogglesTheOrientation() throws Exception {
        connectCamera();
        LiveViewActivity live = startLiveView();
        View button = live.findViewById(R.id.live_view_full_screen_button);
        // The system applies the manifest's orientation on start; Robolectric leaves that to the test.
        live.setRequestedOrientation(live.getPackageManager().getActivityInfo(live.getComponentName(), 0).screenOrientation);

        // The first click switches from the manifest's orientation to sensor landscape, and the
        // second switches back to portrait.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, live.getRequestedOrientation());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
    }

    @Test
    public void scaledPositionLetterboxesWiderAndTallerFrames() {
        // Wider frame: 400*400/720 = 222 high, top (400-222)/2 = 89, bottom 311.
        assertEquals(new Rect(0, 89, 400, 311), ScaleTool.getScaledPosition(720, 400, 400, 400));
        // Taller frame: 400*720/400 = 720 exceeds 400, so the height is 400 and the width
        // 400*400/720 = 222, left 89.
        assertEquals(new Rect(89, 0, 311, 400), ScaleTool.getScaledPosition(400, 720, 400, 400));
    }
}
