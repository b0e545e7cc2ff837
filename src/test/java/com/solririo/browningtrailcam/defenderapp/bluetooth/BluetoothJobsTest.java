/*
 * Exercises the app's Bluetooth LE jobs under Robolectric: auto-connecting a camera from history,
 * reacting to ACK notifications, listing, connecting and deleting cameras, and sending a remote
 * capture. The radio helpers play the camera: camera() advertises and serves a GATT service once
 * the app connects, accept() completes a link the app opened, and ack() delivers a notification
 * through the app's own GATT callback. The user helpers write history, open screens the way the
 * main screen launches them, and read list rows as an address-to-state map. Tests follow the order
 * advertise, open or connect, accept, then ack, idling the main looper between steps.
 */
package com.solririo.browningtrailcam.defenderapp.bluetooth;

import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.bluetoothReady;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.dialogText;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.phoneOnWifi;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.resetApp;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.startMain;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannotix.wcmapp3.camera.MyCamera;
import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.activity.DeviceListActivity;
import com.solririo.browningtrailcam.defenderapp.activity.MainActivity;
import com.solririo.browningtrailcam.defenderapp.activity.RemoteActivity;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.item.BLEDevice;
import com.solririo.browningtrailcam.defenderapp.util.ConnectedHistory;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The Bluetooth jobs: auto-connect, ACK, device list, remote capture, with Robolectric's Bluetooth shadows as the camera's radio. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    /**
     * NAME is what the camera advertises; SHORT, its first ten characters, is what history stores
     * and what the title shows once connected.
     */
    private static final String ADDR = "00:11:22:33:44:55";
    private static final String NAME = "TRAILCAM01BTCB0001";
    private static final String SHORT = "TRAILCAM01";

    /**
     * Card folders for the tests that also bring up a Wi-Fi camera; those tests set the card
     * property.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each service() call, so it is the notify characteristic served to the latest
     * link; ack() and the descriptor check both use it.
     */
    private BluetoothGattCharacteristic ackChar;

    @Before
    public void setUp() {
        resetApp();
        bluetoothReady();
    }

    @After
    public void tearDown() {
        // Some tests set the card property; it is cleared after every test.
        System.clearProperty("wificam.card");
    }

    // ---- the camera's radio ----

    /** A camera in range: advertises the service with its name, serves the service once connected. */
    private BluetoothDevice camera(String addr, String name) {
        // Registers the address as an LE device with the given name and adds a scan result for it
        // at RSSI -50.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The record is a six-byte header followed by the name's bytes; the header's fifth byte is
        // name length + 1, so the 18-character NAME gives 19.
        byte[] record = new byte[6 + name.length()];
        System.arraycopy(new byte[] {3, 0x03, (byte) 0xF0, (byte) 0xFF, (byte) (name.length() + 1), 0x09}, 0, record, 0, 6);
        System.arraycopy(name.getBytes(), 0, record, 6, name.length());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
        // The service is added only when the app opens GATT to this device, so discovery can find
        // it only after a connect attempt.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service()));
        return device;
    }

    /** The camera's service fff0: notifications on fff1 (with its client configuration), writes on fff2. */
    private BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ackChar = new BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The notify characteristic carries the 2902 client configuration descriptor; the first
        // test checks that the app wrote the notification enable value to it.
        ackChar.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ackChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /**
     * Expands a 16-bit id into the standard Bluetooth base UUID; fff0 gives
     * 0000fff0-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGatt gatt(BluetoothDevice device) {
        // The newest GATT the app opened to this device, or null if it never tried, which tests
        // use to tell whether a connect was attempted.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** The camera accepts the link the app opened, and stops advertising while connected. */
    private void accept(BluetoothDevice device) {
        // Removes the camera from the scanner's results through a private field so a later scan no
        // longer finds it, then reports it connected to the manager before firing the state
        // change.
        Set<ScanResult> inRange = ReflectionHelpers.getField(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()), "scanResults");
        inRange.removeIf(result -> result.getDevice().equals(device));
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    /** The camera notifies an ACK on its first characteristic. */
    private void ack(BluetoothDevice device, byte... data) {
        // Calls onCharacteristicChanged on the app's callback directly with the bytes, then idles
        // so anything it posts runs.
        BluetoothGatt gatt = gatt(device);
        ackChar.setValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ackChar, data);
        idle();
    }

    // ---- the user ----

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock; timed steps use
        // idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void history(String addr, String name) {
        // Entries are keyed by address and keep the name given; the same store name both opens the
        // instance and names the history.
        ConnectedHistory.getInstance(app, "ConnectedHistory").connectedHistoryWrite("ConnectedHistory", name, addr);
    }

    private boolean inHistory(String addr) {
        return ConnectedHistory.getInstance(app, "ConnectedHistory").isDeviceInConnectedHistory("ConnectedHistory", addr);
    }

    /** The main screen, connected over BLE to a camera it has met before (the auto-connect path). */
    private ActivityController<MainActivity> connectedMain(BluetoothDevice device) throws InterruptedException {
        // History is written first so the main screen's auto-connect has a camera to open; waiting
        // for a GATT shows it tried before the camera accepts.
        history(device.getAddress(), SHORT);
        ActivityController<MainActivity> main = startMain();
        waitFor(() -> gatt(device) != null);
        accept(device);
        waitFor(() -> GlobalInfo.getInstance().isBLEDeviceConnected());
        return main;
    }

    /** Clicks a main-screen button and starts, the way the app does, the screen it opens. */
    private <T extends Activity> ActivityController<T> open(ActivityController<MainActivity> main, int button, Class<T> screen) {
        // Main is paused before the new screen is built, and the intent check fails the test if
        // the click opened another screen.
        main.get().findViewById(button).performClick();
        idle();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        main.pause();
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return opened;
    }

    private ActivityController<DeviceListActivity> deviceList(ActivityController<MainActivity> main) {
        return open(main, R.id.device_list_button, DeviceListActivity.class);
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.connect_device_name)).getText().toString();
    }

    /** The list's rows, address to connection state. */
    private static Map<String, Integer> rows(DeviceListActivity list) {
        // Any two rows with the same address fail the assertNull on put.
        ListView view = (ListView) list.findViewById(R.id.device_list);
        Map<String, Integer> rows = new HashMap<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            BLEDevice row = (BLEDevice) view.getAdapter().getItem(i);
            assertNull(rows.put(row.getDeviceAddress(), row.getConnectionState()));
        }
        return rows;
    }

    private static View deleteButton(DeviceListActivity list, int row) {
        ListView view = (ListView) list.findViewById(R.id.device_list);
        // Builds a new row view so the button's visibility reflects the adapter's current
        // selection.
        return view.getAdapter().getView(row, null, view).findViewById(R.id.btn_device_delete);
    }

    private static void select(DeviceListActivity list, int row) {
        ListView view = (ListView) list.findViewById(R.id.device_list);
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        idle();
    }

    private static void connect(DeviceListActivity list, int row) {
        select(list, row);
        // The connect button acts on the row selected just before.
        list.findViewById(R.id.connect_button).performClick();
        idle();
    }

    // ---- the jobs ----

    @Test
    public void knownCameraIsConnectedFromMainScreen() throws Exception {
        BluetoothDevice device = camera(ADDR, NAME);
        MainActivity main = connectedMain(device).get();

        // Once connected, the title shows the ten-character name, the icon is bt_conn_6, the BLE
        // device has the camera's address, and notifications are enabled on the ACK
        // characteristic.
        waitFor(() -> SHORT.equals(title(main)));
        ImageView icon = (ImageView) main.findViewById(R.id.connect_device_state);
        assertEquals(R.mipmap.bt_conn_6, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(ADDR, GlobalInfo.getInstance().getBLEDevice().getDeviceAddress());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ackChar.getDescriptors().get(0).getValue());
    }

    @Test
    public void goodAckOutsideRemoteClosesLinkBadOneDoesNot() throws Exception {
        BluetoothDevice device = camera(ADDR, NAME);
        MainActivity main = connectedMain(device).get();
        BluetoothGatt gatt = gatt(device);

        // The two ACKs differ only in their last byte: ending 0x38 leaves the link open, while
        // ending 0x37 closes it, clears the BLE device and sets the title to disconnect.
        ack(device, (byte) 3, (byte) 0x34, BluetoothCmd.ACK_OK, (byte) 0x38);
        assertFalse(shadowOf(gatt).isClosed());
        ack(device, (byte) 3, (byte) 0x34, BluetoothCmd.ACK_OK, (byte) 0x37);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(GlobalInfo.getInstance().getBLEDevice());
        waitFor(() -> main.getString(R.string.disconnect).equals(title(main)));
    }

    @Test
    public void rowsShowNewKnownAndHistoryCamerasAndRefreshFindsMore() throws Exception {
        camera(ADDR, NAME);
        camera("00:11:22:33:44:66", "OTHERCAM01XXXX0001");   // not a camera of this make
        history(ADDR, SHORT);
        history("00:11:22:33:44:77", "OLDCAM0001");
        // Opened on its own: from the main screen, the known camera would be connected first.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle();
        // Expected states: the advertising camera that is also in history is 2, the history entry
        // not advertising is 3, the other make is absent, and a row with an empty address has
        // state 6.
        assertEquals(Map.of("", 6, ADDR, 2, "00:11:22:33:44:77", 3), rows(list));

        // Added after the first scan, so only the refresh can find it; it appears as state 1,
        // advertising but not in history.
        camera("00:11:22:33:44:88", "NEWCAM0001BTCB0002");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                list.findViewById(R.id.device_refresh_layout), "mListener")).onRefresh();
        // The refresh listener is taken from the layout's private field and called, then one
        // second of main-looper time runs so the rescan's rows arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Map.of("", 6, ADDR, 2, "00:11:22:33:44:77", 3, "00:11:22:33:44:88", 1), rows(list));
    }

    @Test
    public void connectWritesHistoryPromptsSuccessAndMainShowsCamera() throws Exception {
        BluetoothDevice device = camera(ADDR, NAME);
        ActivityController<MainActivity> main = startMain();
        ActivityController<DeviceListActivity> list = deviceList(main);
        // Before connect, the camera is state 1 and no GATT is open, so listing alone does not
        // connect.
        assertEquals(Map.of("", 6, ADDR, 1), rows(list.get()));
        assertNull(gatt(device));

        // Connecting row 1 shows a progress dialog until the camera accepts, then a success
        // prompt, and history is written.
        connect(list.get(), 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        accept(device);
        assertEquals(list.get().getString(R.string.success), dialogText(R.id.message_dialog_msg));
        assertTrue(inHistory(ADDR));
        // One more second of looper time lets the list finish itself after the success prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(list.get().isFinishing());

        // The list is torn down and main resumed, as on returning to it, and then main's title
        // shows the camera.
        list.pause().stop().destroy();
        main.resume();
        waitFor(() -> SHORT.equals(title(main.get())));
    }

    @Test
    public void noConnectInFiveSecondsOrFailedDiscoveryPromptsFail() throws Exception {
        BluetoothDevice device = camera(ADDR, NAME);
        DeviceListActivity list = deviceList(startMain()).get();
        connect(list, 1);
        assertNotNull(gatt(device));
        // The link comes up but the camera's services cannot be read: that is no connect.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        // Discovery is reported as GATT_FAILURE even though the manager lists the device as
        // connected.
        shadowOf(gatt(device)).getGattCallback().onServicesDiscovered(gatt(device), BluetoothGatt.GATT_FAILURE);
        idle();

        // After five seconds of looper time the fail prompt shows, no history is written and the
        // list stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(list.getString(R.string.fail), dialogText(R.id.message_dialog_msg));
        assertFalse(inHistory(ADDR));
        assertFalse(list.isFinishing());
    }

    @Test
    public void onWifiTheLastBluetoothCameraKeepsTheConnectedRow() throws Exception {
        BluetoothDevice device = camera(ADDR, NAME);
        ActivityController<MainActivity> main = connectedMain(device);
        // The camera moves to Wi-Fi: its Bluetooth link ends and the phone joins its network.
        BluetoothConnect.getInstance().closeGatt();
        idle();
        // A new card folder is set before the phone joins the camera's network.
        System.setProperty("wificam.card", folder.newFolder().getPath());
        phoneOnWifi("TRAILCAM");
        // Reload makes main pick up the Wi-Fi camera, after which the title shows the network
        // name.
        main.get().findViewById(R.id.btn_reload).performClick();
        waitFor(() -> "TRAILCAM".equals(title(main.get())));

        DeviceListActivity list = deviceList(main).get();
        // Only the Bluetooth camera's row is listed, still in state 4 though its link was closed,
        // and no empty-address row appears.
        assertEquals(Map.of(ADDR, 4), rows(list));
    }

    @Test
    public void disconnectConnectedRowClosesLink() throws Exception {
        BluetoothDevice device = camera(ADDR, NAME);
        DeviceListActivity list = deviceList(connectedMain(device)).get();
        // The connected camera is the only row, row 0, in state 4.
        assertEquals(Map.of(ADDR, 4), rows(list));

        select(list, 0);
        Button button = (Button) list.findViewById(R.id.connect_button);
        // For a connected row the connect button reads disconnect, and clicking it asks for
        // confirmation.
        assertEquals(list.getString(R.string.disconnect), button.getText().toString());
        button.performClick();
        // Confirming closes the GATT, clears the BLE device and finishes the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(gatt(device)).isClosed());
        assertNull(GlobalInfo.getInstance().getBLEDevice());
        assertTrue(list.isFinishing());
    }

    @Test
    public void connectOnWifiTurnsCameraWifiOffThenConnectsBle() throws Exception {
        // A Wi-Fi camera comes first: the card is set, the phone joins TRAILCAM, and main shows
        // that name before the list opens.
        System.setProperty("wificam.card", folder.newFolder().getPath());
        phoneOnWifi("TRAILCAM");
        BluetoothDevice device = camera(ADDR, NAME);
        ActivityController<MainActivity> main = startMain();
        waitFor(() -> "TRAILCAM".equals(title(main.get())));
        MyCamera wifiCamera = GlobalInfo.getInstance().getWifiCamera();

        DeviceListActivity list = deviceList(main).get();
        // On Wi-Fi the empty-address row has state 4 and the advertising camera is 1.
        assertEquals(Map.of("", 4, ADDR, 1), rows(list));
        connect(list, 1);
        // Connecting here first asks for confirmation; no GATT is opened before the positive
        // button.
        assertNull(gatt(device));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming writes 1 to property 0xD710 on the Wi-Fi camera, the code the settings tests
        // call SAVE_COMMAND, and only then opens the GATT.
        assertEquals(1, wifiCamera.getCameraPropertyClint().getCurrentPropertyValue(0xD710));
        assertNotNull(gatt(device));
        accept(device);
        assertEquals(list.getString(R.string.success), dialogText(R.id.message_dialog_msg));
    }

    @Test
    public void deleteRemovesHistoryRowButNeverConnectedOne() throws Exception {
        BluetoothDevice device = camera(ADDR, NAME);
        history("00:11:22:33:44:77", "OLDCAM0001");
        DeviceListActivity list = deviceList(connectedMain(device)).get();
        // The connected camera is 4 and the old history entry, not advertising, is 3.
        assertEquals(Map.of(ADDR, 4, "00:11:22:33:44:77", 3), rows(list));

        select(list, 1);
        // A selected history row shows its delete button; a click removes both the row and its
        // history entry.
        assertEquals(View.VISIBLE, deleteButton(list, 1).getVisibility());
        deleteButton(list, 1).performClick();
        assertEquals(Map.of(ADDR, 4), rows(list));
        assertFalse(inHistory("00:11:22:33:44:77"));

        select(list, 0);
        // The connected row's delete button is invisible, and clicking it changes neither the rows
        // nor the history.
        assertEquals(View.INVISIBLE, deleteButton(list, 0).getVisibility());
        deleteButton(list, 0).performClick();
        assertEquals(Map.of(ADDR, 4), rows(list));
        assertTrue(inHistory(ADDR));
    }

    @Test
    public void deletingTheSelectedCameraLeavesNothingToConnect() throws Exception {
        camera(ADDR, NAME);
        history(ADDR, SHORT);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle();
        // Row 1 is the known, advertising camera; selecting it enables connect.
        select(list, 1);
        Button button = (Button) list.findViewById(R.id.connect_button);
        assertTrue(button.isEnabled());

        // Deleting the selected row leaves only the empty-address row and connect disabled.
        deleteButton(list, 1).performClick();
        assertEquals(Map.of("", 6), rows(list));
        assertFalse(button.isEnabled());
    }

    @Test
    public void captureWritesPacketAndAckShowsDoneOrFail() throws Exception {
        BluetoothDevice device = camera(ADDR, NAME);
        RemoteActivity remote = open(connectedMain(device), R.id.remote_button, RemoteActivity.class).get();

        // Capture writes one 20-byte packet; the expected bytes are filled field by field, with
        // zeros after the checksum.
        remote.findViewById(R.id.capture_button).performClick();
        byte[] packet = new byte[20];
        packet[0] = 4;
        packet[1] = (byte) 0x80;   // last frame, sequence 0
        packet[2] = 1;             // retry
        packet[3] = BluetoothCmd.SETCAM_CAPTURE;
        packet[4] = (byte) (4 + 0x80 + 1 + 0x34);   // checksum of the bytes before it
        assertArrayEquals(packet, shadowOf(gatt(device)).getLatestWrittenBytes());

        // In the remote screen an ACK ending 0x37 shows done and one ending 0x38 shows fail, and
        // neither closes the link, unlike on the main screen.
        ack(device, (byte) 3, (byte) 0x34, BluetoothCmd.ACK_OK, (byte) 0x37);
        assertEquals(remote.getString(R.string.done), dialogText(R.id.message_dialog_msg));
        ack(device, (byte) 3, (byte) 0x34, BluetoothCmd.ACK_OK, (byte) 0x38);
        assertEquals(remote.getString(R.string.fail), dialogText(R.id.message_dialog_msg));
        assertFalse(shadowOf(gatt(device)).isClosed());
    }

    // ---- the rules ----

    @Test
    public void advDataReadsFieldsByTypeAndStopsAtBadLength() {
        // Each field is a length byte that counts the type and the data, then a type byte: {5,
        // 0x09, 'C', 'A', 'M', '1'} gives the name CAM1, the 0x02 field gives the service id and
        // the 0xFF field the manufacturer data. The final {9, 0x09} claims more bytes than remain,
        // so reading stops there and the earlier fields are kept.
        byte[] adv = {2, 0x01, 0x06, 3, 0x02, (byte) 0xF0, (byte) 0xFF, 4, (byte) 0xFF, 0x0D, 0x00, 0x2A,
                5, 0x09, 'C', 'A', 'M', '1', 9, 0x09};
        BluetoothAdvData data = new BluetoothAdvData(adv);
        assertEquals("CAM1", data.getDeviceName());
        assertArrayEquals(new byte[] {(byte) 0xF0, (byte) 0xFF}, data.getServiceUUID());
        assertArrayEquals(new byte[] {0x0D, 0x00, 0x2A}, data.getManufacturerData());
        // A name field whose length runs past the end is not read, leaving the name empty; a zero
        // length in the first field stops parsing at once, so no service id is found.
        assertEquals("", new BluetoothAdvData(new byte[] {2, 0x01, 0x06, 9, 0x09, 'C'}).getDeviceName());
        assertNull(new BluetoothAdvData(new byte[] {0, 3, 0x03, (byte) 0xF0, (byte) 0xFF}).getServiceUUID());
    }

    @Test
    public void receiverIgnoresConnectedCameraWithTenCharacterName() throws Exception {
        BluetoothDevice device = camera(ADDR, NAME);
        connect(deviceList(startMain()).get(), 1);
        // The camera is renamed to its ten-character form before it accepts; the app then sets no
        // BLE device and writes no history for it.
        shadowOf(device).setName(SHORT);
        accept(device);
        assertNull(GlobalInfo.getInstance().getBLEDevice());
        assertFalse(inHistory(ADDR));
    }
}
