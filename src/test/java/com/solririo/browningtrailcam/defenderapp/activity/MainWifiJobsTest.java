/*
 * Runs the main screen under Robolectric against a simulated camera whose card is the folder named
 * by the "wificam.card" system property, with the phone's Wi-Fi and Bluetooth prepared by shared
 * test helpers. Each test resets the app and puts the phone on the network "TRAILCAM". It then
 * drives buttons, confirm dialogs and Wi-Fi state broadcasts, and checks the title, icons, toasts,
 * camera properties, the WIFI_HISTORY preferences and Bluetooth LE scanning. Background work is
 * awaited by polling with waitFor, while delayed work is reached by idling or advancing the main
 * looper by hand. The last test calls WifiUtil's configured-network helpers directly.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.BSSID;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.bluetoothReady;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.dialogText;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.phoneOnWifi;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.resetApp;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.startMain;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotix.wificam.customer.ICatchWificamProperty;
import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.bluetooth.BluetoothConnect;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.util.ConnectedHistory;
import com.solririo.browningtrailcam.defenderapp.util.WifiUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/** The main screen's Wi-Fi camera session: the start on the camera's Wi-Fi, Reload, Switch, the phone's Wi-Fi changes. */
@RunWith(RobolectricTestRunner.class)
public class MainWifiJobsTest {
    /**
     * Bluetooth address of the simulated camera; connectBluetoothCamera uses it to create the
     * device, to ask BluetoothConnect to connect, and to report the connection.
     */
    private static final String CAMERA_ADDRESS = "00:11:22:33:44:55";
    // Camera properties written by CameraSetting: clock, app idle time, Wi-Fi mode command.
    private static final int SYNC_TIME = 0xD831;
    private static final int APP_IN_IDLE = 0xD711;
    private static final int WIFI_COMMAND = 0xD710;

    /**
     * Folder the simulated camera reads as its card; cameraOn puts a photo in it, and JUnit
     * deletes it after each test.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private Application app;
    private WifiManager wifiManager;

    /**
     * Runs before each test: app state is reset first, then the phone is reported on TRAILCAM with
     * Bluetooth ready. No camera answers until a test calls cameraOn.
     */
    @Before
    public void setUp() throws Exception {
        resetApp();
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        phoneOnWifi("TRAILCAM");
        bluetoothReady();
    }

    /**
     * The card property is JVM-wide, so it is cleared here; otherwise the next test in the same
     * JVM would find a camera.
     */
    @After
    public void tearDown() {
        System.clearProperty("wificam.card");
    }

    /**
     * cameraOn runs before startMain, so the first session attempt at startup already finds the
     * camera.
     */
    @Test
    public void startOnTheCameraWifiOpensTheSession() throws Exception {
        cameraOn();
        MainActivity activity = startMain().get();

        // Waits for both the title and the saved BSSID, so the checks below on history and camera
        // properties run after the session setup has written them.
        waitFor(() -> "TRAILCAM".equals(title(activity)) && wifiHistory().contains(BSSID));
        ImageView state = (ImageView) activity.findViewById(R.id.connect_device_state);
        // Once connected, the state icon and each of the three session buttons must carry their
        // enabled drawables.
        assertEquals(R.mipmap.wifi_conn_6, shadowOf(state.getDrawable()).getCreatedFromResId());
        for (int button : new int[]{R.id.live_view_button, R.id.settings_button, R.id.switch_button}) {
            assertEquals(R.mipmap.button_enable, shadowOf(activity.findViewById(button).getBackground()).getCreatedFromResId());
        }
        ICatchWificamProperty camera = GlobalInfo.getInstance().getWifiCamera().getCameraPropertyClint();
        // The clock property holds text in "yyyy MM dd HH mm ss". Parsed back, it must lie within
        // a minute of now, which allows for the test's run time without fixing an exact second.
        long clock = new SimpleDateFormat("yyyy MM dd HH mm ss", Locale.US).parse(camera.getCurrentStringPropertyValue(SYNC_TIME)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - clock) < 60000);
        assertEquals(90, camera.getCurrentPropertyValue(APP_IN_IDLE));
        // The history maps the access point's BSSID to the network name it had when it was first
        // stored.
        assertEquals("TRAILCAM", wifiHistory().getString(BSSID, null));
        // The Wi-Fi record stays apart from the Bluetooth device history.
        assertTrue(ConnectedHistory.getInstance(app, "").connectedHistoryRead("ConnectedHistory").isEmpty());
    }

    /**
     * Without the card property the Wi-Fi session cannot open, so the app falls back to a
     * Bluetooth LE scan. A registered scan callback shows that the scan began.
     */
    @Test
    public void startWithNoCameraScansOverBluetooth() throws Exception {
        MainActivity activity = startMain().get();

        waitFor(() -> !scanner().getScanCallbacks().isEmpty());
        assertFalse(GlobalInfo.getInstance().isWifiDeviceConnected());
        assertEquals(activity.getString(R.string.disconnect), title(activity));
    }

    @Test
    public void reloadRetriesTheWifiSessionAndKeepsTheFirstRecordOfACamera() throws Exception {
        MainActivity activity = startMain().get();
        waitFor(() -> !scanner().getScanCallbacks().isEmpty());

        // First Reload with no camera: the retry fails and the failure toast appears.
        activity.findViewById(R.id.btn_reload).performClick();
        waitFor(() -> activity.getString(R.string.msg_wifi_reconnect_failed).equals(ShadowToast.getTextOfLatestToast()));

        // With the camera on, the same button now opens the session.
        cameraOn();
        activity.findViewById(R.id.btn_reload).performClick();
        waitFor(() -> "TRAILCAM".equals(title(activity)));
        assertTrue(GlobalInfo.getInstance().isWifiDeviceConnected());

        // The same access point under a new name: shown by its new name, stored once by BSSID.
        phoneOnWifi("TRAILCAM 2");
        activity.findViewById(R.id.btn_reload).performClick();
        waitFor(() -> "TRAILCAM 2".equals(title(activity)));
        assertEquals("TRAILCAM", wifiHistory().getString(BSSID, null));
        // Only the first, failed Reload showed a toast; the two successful ones showed none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void switchFromWifiTellsTheCameraToLeaveWifiAndScans() throws Exception {
        cameraOn();
        MainActivity activity = startMain().get();
        waitFor(() -> "TRAILCAM".equals(title(activity)) && wifiHistory().contains(BSSID));
        ICatchWificamProperty camera = GlobalInfo.getInstance().getWifiCamera().getCameraPropertyClint();

        // Switch while on Wi-Fi asks for confirmation with the turn-off message before anything is
        // sent.
        activity.findViewById(R.id.switch_button).performClick();
        confirm(activity, R.string.alert_turn_off_wifi);

        // After the confirm, the camera's Wi-Fi command property holds 1.
        assertEquals(1, camera.getCurrentPropertyValue(WIFI_COMMAND));
        // The phone drops the camera's network and joins another: that connect is not probed.
        app.sendBroadcast(wifiStateChange(false));
        phoneOnWifi("HOME");
        app.sendBroadcast(wifiStateChange(true));
        // Right after the title falls back to the disconnect text no scan runs yet. After ten
        // seconds of looper time one does, so the scan is started by delayed work.
        waitFor(() -> activity.getString(R.string.disconnect).equals(title(activity)));
        assertTrue(scanner().getScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void switchFromBluetoothSendsWifiOnAndOpensTheWifiPicker() throws Exception {
        // Wi-Fi starts off, so the assertion below shows that the switch itself turned it on.
        wifiManager.setWifiEnabled(false);
        MainActivity activity = startMain().get();
        waitFor(() -> !scanner().getScanCallbacks().isEmpty());
        BluetoothGatt gatt = connectBluetoothCamera();
        // The device is named TRAILCAM01BTCB, and the title expected once the Bluetooth link is up
        // is TRAILCAM01.
        waitFor(() -> "TRAILCAM01".equals(title(activity)));

        activity.findViewById(R.id.switch_button).performClick();
        confirm(activity, R.string.alert_turn_on_wifi);

        assertTrue(wifiManager.isWifiEnabled());
        // Length 4, last frame, retry 1, the Wi-Fi command, then the checksum of the four.
        byte[] packet = shadowOf(gatt).getLatestWrittenBytes();
        // Only the first five bytes are compared. The checksum byte is the sum wrapped to a byte:
        // 4 + 128 + 1 + 53 = 186, which casts to -70.
        assertArrayEquals(new byte[]{4, (byte) 0x80, 1, 0x35, (byte) (4 + 0x80 + 1 + 0x35)}, Arrays.copyOf(packet, 5));
        // The Wi-Fi picker is not opened at once; it opens only after the looper has advanced ten
        // seconds.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void phoneWifiStateChangesRetryOrDropTheSession() throws Exception {
        MainActivity activity = startMain().get();
        waitFor(() -> !scanner().getScanCallbacks().isEmpty());

        // The camera appears after startup; the Wi-Fi connected broadcast is what makes the app
        // try the session again.
        cameraOn();
        app.sendBroadcast(wifiStateChange(true));
        waitFor(() -> "TRAILCAM".equals(title(activity)));

        // While connected, Playback opens the chooser and its camera button starts
        // PlaybackActivity.
        activity.findViewById(R.id.playback_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera_playback).performClick();
        assertEquals(PlaybackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Losing Wi-Fi drops the session: the Wi-Fi camera is cleared, and exactly one toast, the
        // disconnect message, has been shown.
        app.sendBroadcast(wifiStateChange(false));
        waitFor(() -> activity.getString(R.string.disconnect).equals(title(activity)));
        assertNull(GlobalInfo.getInstance().getWifiCamera());
        assertFalse(GlobalInfo.getInstance().isWifiDeviceConnected());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.msg_wifi_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiLostClosesTheSettingsPageOnlyWhenNoUpdateRuns() throws Exception {
        cameraOn();
        MainActivity activity = startMain().get();
        waitFor(() -> "TRAILCAM".equals(title(activity)));
        activity.findViewById(R.id.settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With the static sIsUpdating flag set, losing Wi-Fi still drops the session but shows no
        // toast.
        SettingsActivity.sIsUpdating = true;
        app.sendBroadcast(wifiStateChange(false));
        waitFor(() -> !GlobalInfo.getInstance().isWifiDeviceConnected());
        assertEquals(0, ShadowToast.shownToastCount());

        SettingsActivity.sIsUpdating = false;
        // With the flag cleared, the next loss broadcast shows the disconnect toast, although the
        // session is already down.
        app.sendBroadcast(wifiStateChange(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.msg_wifi_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiUtilAddsJoinsAndRemovesConfiguredNetworksByQuotedSsid() {
        // An empty password makes an open network (KeyMgmt NONE), while a non-empty one makes a
        // WPA-PSK network. Both SSIDs and the key are stored wrapped in double quotes.
        assertTrue(WifiUtil.createConfiguredWifi(app, "TRAILCAM", ""));
        assertTrue(WifiUtil.createConfiguredWifi(app, "HOME", "SECRET12"));
        WifiConfiguration open = configured("\"TRAILCAM\"");
        WifiConfiguration secured = configured("\"HOME\"");
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(secured.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("\"SECRET12\"", secured.preSharedKey);

        // Connecting enables the network id of the matching configuration; an SSID with no
        // configuration returns false.
        assertTrue(WifiUtil.connectConfiguredWifi(app, "TRAILCAM"));
        assertEquals(open.networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertFalse(WifiUtil.connectConfiguredWifi(app, "OTHER"));

        // Clearing removes the configuration and saves. A second clear of the same SSID returns
        // false because nothing matches any more.
        assertTrue(WifiUtil.clearConfiguredWifi(app, "TRAILCAM"));
        assertTrue(shadowOf(wifiManager).wasConfigurationSaved());
        assertNull(configured("\"TRAILCAM\""));
        assertFalse(WifiUtil.clearConfiguredWifi(app, "TRAILCAM"));
    }

    /**
     * Writes one photo into the temporary folder and points the card property at it, so any later
     * session attempt finds a camera.
     */
    private void cameraOn() throws Exception {
        card.newFile("IMG_0001.JPG");
        System.setProperty("wificam.card", card.getRoot().getPath());
    }

    /** The system's broadcast for the phone joining or leaving a Wi-Fi network. */
    private static Intent wifiStateChange(boolean connected) {
        // The detailed and the coarse state are set to agree, as Wi-Fi (TYPE_WIFI), subtype 0 and
        // available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    /** A camera with the app's GATT service connects, as after the app's auto-connect. */
    private BluetoothGatt connectBluetoothCamera() {
        // Registers a Bluetooth LE device as GATT-connected, asks BluetoothConnect to connect,
        // then builds the service that the app's connection code looks for.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAMERA_ADDRESS);
        shadowOf(device).setName("TRAILCAM01BTCB");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        BluetoothConnect.getInstance().connectToDevice(CAMERA_ADDRESS);
        // Takes the first GATT opened for this device, which is the one connectToDevice just
        // created.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);

        // Service layout: TI_CHAR1 notifies and carries the client-config descriptor, and TI_CHAR2
        // takes writes; the app's command packets land on the GATT.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BluetoothConnect.TI_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ack = new BluetoothGattCharacteristic(UUID.fromString(BluetoothConnect.TI_CHAR1),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        ack.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BluetoothConnect.TI_CLIENT_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ack);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BluetoothConnect.TI_CHAR2),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // The service is added before the connection is reported, so the discovery that follows
        // the connection finds it.
        shadowOf(gatt).notifyConnection(CAMERA_ADDRESS);
        return gatt;
    }

    /**
     * Idles so the dialog is shown, checks its message, presses the positive button, then idles
     * again to run the work the click posts.
     */
    private static void confirm(MainActivity activity, int message) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), dialogText(android.R.id.message));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first configured network whose stored SSID equals the quoted name, or null if
     * none does.
     */
    private WifiConfiguration configured(String quotedSsid) {
        for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
            if (quotedSsid.equals(conf.SSID)) {
                return conf;
            }
        }
        return null;
    }

    /**
     * Preferences file the app writes the Wi-Fi camera history to.
     */
    private SharedPreferences wifiHistory() {
        return app.getSharedPreferences("WIFI_HISTORY", Context.MODE_PRIVATE);
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /**
     * Text of the device-name view: the network or Bluetooth name, or the disconnect string when
     * no session is open.
     */
    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.connect_device_name)).getText().toString();
    }
}
