/*
 * Robolectric tests of the main screen, starting each time from a reset app with the phone on a
 * Wi-Fi network named TRAILCAM and Bluetooth ready. Tests take away Bluetooth, location, or the
 * fine-location permission, or set up a camera, then press buttons through press(), playback() and
 * answer(). press() clears earlier dialogs, clicks, runs the main looper, and reports the screen
 * started or else the alert text. startOnCameraWifi() points the wificam.card system property at a
 * temporary folder holding one photo and waits for TRAILCAM to show as the connected device.
 * tearDown clears that property because it is JVM-wide.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.bluetoothReady;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.dialogText;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.phoneOnWifi;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.resetApp;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.startMain;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.bluetooth.BluetoothConnect;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.item.BLEDevice;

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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Set;

/** The main screen's permission chain and button routes, and the Wi-Fi setup screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /** The system's permission screen, which ActivityCompat.requestPermissions opens. */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /**
     * JUnit deletes this folder after each test. It only backs the card path that
     * startOnCameraWifi sets.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        resetApp();
        app = RuntimeEnvironment.getApplication();
        phoneOnWifi("TRAILCAM");
        bluetoothReady();
    }

    @After
    public void tearDown() {
        // System properties outlive the test, so leaving this set would give later tests a camera.
        System.clearProperty("wificam.card");
    }

    @Test
    public void aButtonRunsTheRequestChainAndOpensNothingUntilAllThreeAreGiven() throws Exception {
        MainActivity activity = startOnCameraWifi();
        // All three requirements are taken away after the camera screen is up, so the chain must
        // walk every step.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        locationOn(false);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);

        assertEquals(activity.getString(R.string.alert_turn_on_ble), press(activity, R.id.device_list_button));
        // Accepting turns the adapter on and moves straight to the location alert without a second
        // press.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(activity.getString(R.string.alert_turn_on_gps), dialogText(android.R.id.message));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Accepting the location alert opens the system location settings, and nothing else is
        // started.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back from the location settings with location on: the permission is asked, nothing opens.
        locationOn(true);
        // With Bluetooth and location now on, the same button skips to the permission request.
        assertEquals(REQUEST_PERMISSIONS, press(activity, R.id.device_list_button));
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Once all three are in place, the button opens the device list.
        assertEquals(DeviceListActivity.class.getName(), press(activity, R.id.device_list_button));
    }

    @Test
    public void theChainResumesAtTheNextStepAndAButtonRestartsItAtBluetooth() throws Exception {
        locationOn(false);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        // Bluetooth is on from setUp, so only location and the permission are missing at start.
        MainActivity activity = startMain().get();

        // Start with no camera: Bluetooth is on, so the location step comes first.
        waitFor(() -> activity.getString(R.string.alert_turn_on_gps).equals(dialogText(android.R.id.message)));
        // Declining location still moves on to the permission request.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No scan runs while the permission is missing.
        assertTrue(scanCallbacks().isEmpty());

        // Bluetooth turned off since: a button starts over at the Bluetooth step; declining it goes
        // on to the location step and leaves the adapter off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(activity.getString(R.string.alert_turn_on_ble), press(activity, R.id.settings_button));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(activity.getString(R.string.alert_turn_on_gps), dialogText(android.R.id.message));
    }

    @Test
    public void theStartScansOnceTheChainHasAllThree() throws Exception {
        // Bluetooth off: turned on from the chain's dialog, with location and permission given.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = startMain().get();
        waitFor(() -> activity.getString(R.string.alert_turn_on_ble).equals(dialogText(android.R.id.message)));
        // Accepting turns Bluetooth on, and the start's scan begins at once because location and
        // the permission are already in place.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(scanCallbacks().isEmpty());
        // Turns the first scan off so the later empty check sees only the second activity's scan.
        BluetoothConnect.getInstance().scanLeDevice(false);

        // The permission missing: the scan starts when it is granted.
        resetApp();
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        MainActivity second = startMain().get();
        waitFor(() -> shadowOf(second).getLastRequestedPermission() != null);
        assertTrue(scanCallbacks().isEmpty());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The permission result is delivered by hand with the activity's request code. The scan
        // should start from this callback.
        second.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_FINE_LOCATION,
                new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(scanCallbacks().isEmpty());
    }

    /**
     * Returns the callbacks registered with the default adapter's LE scanner; an empty set means
     * no scan is running.
     */
    private static Set<ScanCallback> scanCallbacks() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void buttonsWithNoCameraLeadToTheDeviceList() throws Exception {
        MainActivity activity = startMain().get();
        // Waits for the start's scan so the chain is done before buttons are pressed.
        waitFor(() -> !scanCallbacks().isEmpty());
        String deviceList = DeviceListActivity.class.getName();

        for (int button : new int[]{R.id.device_list_button, R.id.remote_button, R.id.live_view_button, R.id.settings_button}) {
            assertEquals(deviceList, press(activity, button));
        }
        assertEquals(deviceList, playback(activity, R.id.btn_camera_playback));
        assertEquals(LocalPlaybackActivity.class.getName(), playback(activity, R.id.btn_local_playback));
        // The switch button neither starts a screen nor shows an alert when there is no camera.
        assertNull(press(activity, R.id.switch_button));
    }

    @Test
    public void buttonsWithABluetoothCameraOpenTheRemoteOrAskToTurnOnWifi() throws Exception {
        // Built directly rather than through startMain, and the Bluetooth camera is set only after
        // setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GlobalInfo.getInstance().setBLEDevice(new BLEDevice(0, "TRAILCAM01", "00:11:22:33:44:55", 0));
        String turnOnWifi = activity.getString(R.string.alert_turn_on_wifi);

        // With only a Bluetooth camera, remote control opens. Pages that need the camera's Wi-Fi
        // ask to turn Wi-Fi on instead.
        assertEquals(RemoteActivity.class.getName(), press(activity, R.id.remote_button));
        for (int button : new int[]{R.id.live_view_button, R.id.settings_button, R.id.switch_button}) {
            assertEquals(turnOnWifi, press(activity, button));
        }
        assertEquals(turnOnWifi, playback(activity, R.id.btn_camera_playback));
        assertEquals(DeviceListActivity.class.getName(), press(activity, R.id.device_list_button));
    }

    @Test
    public void buttonsWithAWifiCameraOpenItsPagesOrAskToTurnOffWifi() throws Exception {
        MainActivity activity = startOnCameraWifi();
        String turnOffWifi = activity.getString(R.string.alert_turn_off_wifi);

        // On the camera's Wi-Fi, remote and switch ask to turn Wi-Fi off, while the Wi-Fi pages
        // open directly.
        assertEquals(turnOffWifi, press(activity, R.id.remote_button));
        assertEquals(turnOffWifi, press(activity, R.id.switch_button));
        assertEquals(LiveViewActivity.class.getName(), press(activity, R.id.live_view_button));
        assertEquals(SettingsActivity.class.getName(), press(activity, R.id.settings_button));
        assertEquals(PlaybackActivity.class.getName(), playback(activity, R.id.btn_camera_playback));
        assertEquals(DeviceListActivity.class.getName(), press(activity, R.id.device_list_button));
    }

    @Test
    public void theLoadingDialogTimeoutStopsTheScan() throws Exception {
        startMain();
        waitFor(() -> !scanCallbacks().isEmpty());
        // The latest dialog here is the loading dialog shown while the start scans.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // A scan restarted meanwhile would run to 15 s on its own timer; the dialog's 10 s stop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        BluetoothConnect.getInstance().scanLeDevice(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // At 10 s the dialog is gone and the scan is stopped, although the restarted scan's own
        // timer has not run out.
        assertFalse(loading.isShowing());
        assertTrue(scanCallbacks().isEmpty());
    }

    @Test
    public void wifiSetupOpensTheWifiPickerAfterTwoSecondsAndClosesTwoSecondsAfterTheReturn() {
        ActivityController<WifiSetupActivity> controller = Robolectric.buildActivity(WifiSetupActivity.class).setup();
        WifiSetupActivity activity = controller.get();

        // At 1.9 s nothing is started yet; the picker opens at exactly 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(activity).getNextStartedActivity().getAction());

        // Pausing and resuming stands in for coming back from the Wi-Fi picker. That starts the 2
        // s close timer.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        // Resuming does not open the picker a second time.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The wait on the shown device name ensures the camera is picked up before any button is
     * pressed.
     */
    private MainActivity startOnCameraWifi() throws Exception {
        card.newFile("IMG_0001.JPG");
        System.setProperty("wificam.card", card.getRoot().getPath());
        MainActivity activity = startMain().get();
        waitFor(() -> "TRAILCAM".equals(((TextView) activity.findViewById(R.id.connect_device_name)).getText().toString()));
        return activity;
    }

    private void locationOn(boolean on) {
        // High-accuracy mode counts as location on, and LOCATION_MODE_OFF as off.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    /** Presses a button; returns the screen it started, else the alert it showed, else null. */
    private static String press(MainActivity activity, int button) {
        return press(activity, activity.findViewById(button));
    }

    private static String press(MainActivity activity, View button) {
        // Clears earlier dialogs so the returned text comes only from a dialog this press shows.
        ShadowDialog.reset();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // An explicit intent reports its class name, and an implicit one such as the
            // permission request reports its action.
            return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
        }
        // Null when the press neither started anything nor showed a message.
        return dialogText(android.R.id.message);
    }

    /** Playback's chooser, then one of its two buttons. */
    private static String playback(MainActivity activity, int choice) {
        // The chooser opens as a dialog, so the press result itself is not needed.
        press(activity, R.id.playback_button);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        String route = press(activity, chooser.findViewById(choice));
        // Choosing either button also closes the chooser.
        assertFalse(chooser.isShowing());
        return route;
    }

    private static void answer(int which) {
        // Answers whichever alert is newest, then runs the main looper so the next step's dialog
        // or activity is posted before callers check.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
