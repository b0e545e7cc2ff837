package com.solririo.browningtrailcam.defenderapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.lannotix.wcmapp3.camera.MyCamera;
import com.solririo.browningtrailcam.defenderapp.activity.MainActivity;
import com.solririo.browningtrailcam.defenderapp.activity.SettingsActivity;
import com.solririo.browningtrailcam.defenderapp.bluetooth.BluetoothConnect;
import com.solririo.browningtrailcam.defenderapp.camera.CameraSetting;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.item.WifiDevice;
import com.solririo.browningtrailcam.defenderapp.util.ConnectedHistory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/** What the job tests share: a fresh app, the phone's radios, the camera's session, waits and card files. */
public final class JobTestSupport {
    /** The camera's access point. */
    public static final String BSSID = "02:00:00:00:00:01";

    private JobTestSupport() {
    }

    /** The app as newly started: no singletons, no settings update running, no camera card. */
    public static void resetApp() {
        for (Class<?> c : new Class<?>[]{GlobalInfo.class, CameraSetting.class, BluetoothConnect.class, ConnectedHistory.class}) {
            // Clears the static field named instance in each, so no state from an earlier test
            // carries over.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        SettingsActivity.sIsUpdating = false;
        // Tests that need a card set this again.
        System.clearProperty("wificam.card");
    }

    /** The phone is on the Wi-Fi network of that name, served by the camera's access point. */
    public static void phoneOnWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(BSSID);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's WifiManager reports this info as the current connection.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Bluetooth and location on and the location permission given: nothing for the app to ask. */
    public static void bluetoothReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // High accuracy, so location counts as on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Waits up to 5 s, pumping the main looper, for work on the app's threads to be done. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(5, done);
    }

    /** Waits up to that many seconds, pumping the main looper, for work on the app's threads to be done. */
    public static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
        // 20 passes of 50 ms a second, so the default 5 s allows up to 100 checks.
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs the messages that background work posted to the main thread. Robolectric does
            // not run them while the test thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the last pass, so a condition met on that pass still counts.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the main screen and waits until its start work (the Wi-Fi probe, else the BLE scan) has ended. */
    public static ActivityController<MainActivity> startMain() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> {
            // Null until the activity has submitted its start work.
            Future<?> start = ReflectionHelpers.getField(main.get(), "mStartFuture");
            return start != null && start.isDone();
        });
        return main;
    }

    /** A camera session on the card, as MainActivity's Wi-Fi start leaves it in GlobalInfo. */
    public static MyCamera connectCamera() {
        MyCamera camera = new MyCamera();
        // Fails the test when no session can be prepared.
        assertTrue(camera.getSDKsession().prepareSession());
        camera.initCamera();
        GlobalInfo.getInstance().setWifiCamera(camera);
        GlobalInfo.getInstance().setWifiDevice(new WifiDevice(0, "TRAILCAM"));
        return camera;
    }

    /** The text of the view of that id in the dialog on the screen, else null. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing or the dialog has no such view.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /** A 64x36 JPEG of one colour. */
    public static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 is lossy, so decoded pixels come close to the colour rather than equal it.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** An MP4 holding only moov{mvhd, trak{tkhd}}: its length and frame size. */
    public static void mp4(File file, int millis, int width, int height) throws Exception {
        // Each box size counts its own 8-byte header: moov 136 = 8 + mvhd 28 + trak 100, and trak
        // 100 = 8 + tkhd 92. Unwritten bytes stay zero from allocate.
        ByteBuffer box = ByteBuffer.allocate(136).putInt(136).put("moov".getBytes()).putInt(28).put("mvhd".getBytes());
        // Offset 28 is mvhd's timescale of 1000 units a second, so the duration that follows is in
        // milliseconds.
        box.position(28).putInt(1000).putInt(millis).putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes());
        // Offset 128 is tkhd's width, then height, in 16.16 fixed point, hence the shift. 720 is
        // written as 47185920.
        Files.write(file.toPath(), box.position(128).putInt(width << 16).putInt(height << 16).array());
    }
}
