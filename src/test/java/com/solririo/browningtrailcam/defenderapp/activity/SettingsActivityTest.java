/*
 * Drives the settings screen under Robolectric against a simulated camera. The tests check that
 * rows show the camera's property values, that choices and actions in row dialogs write the
 * expected properties, and that leaving the screen saves. Each test resets the app, puts one file
 * on a temporary card whose path goes through a system property, and connects either through the
 * main screen or through connectCamera. The row, click and press helpers build rows from the list
 * adapter and drive dialogs, idling the main looper after each click so posted work has run before
 * the assertions. A few tests call CameraSetting directly for location formatting, name validation
 * and file counting.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.bluetoothReady;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.connectCamera;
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

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannotix.wificam.customer.ICatchWificamProperty;
import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.camera.CameraSetting;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Property codes as passed to the camera's property client; tests set them before the screen
     * opens, or read them back after a dialog or lifecycle step.
     */
    private static final int OPERATION_MODE = 0xD730;
    private static final int PHOTO_QUALITY = 0xD731;
    private static final int SAVE_COMMAND = 0xD710;
    private static final int SYNC_GPS = 0xD830;
    private static final int CAMERA_NAME = 0xD832;

    /**
     * A new temporary folder per test serves as the camera's card; the delete-all and file-count
     * tests assert on its contents.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    /**
     * Set by startSettings so a test can drive the lifecycle afterwards, as the save-on-leaving
     * test does with pause.
     */
    private ActivityController<SettingsActivity> controller;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        resetApp();
        // The card holds exactly one file, which is why getTotalNumFile later expects 1.
        assertTrue(card.newFile("IMG_0001.JPG").exists());
        // The card path is passed through this system property; tearDown clears it so later tests
        // in the same JVM do not see it.
        System.setProperty("wificam.card", card.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("wificam.card");
    }

    /**
     * Takes the settings screen through create, start and resume with no intent, and keeps the
     * controller for later lifecycle calls.
     */
    private SettingsActivity startSettings() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        return controller.get();
    }

    /**
     * Asks the adapter for a new view of the row on each call, so the text comes from the
     * adapter's current data, read from the row's current-option view.
     */
    private static String row(SettingsActivity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.setting_current_option)).getText().toString();
    }

    /**
     * Clicks a row through a newly built view, runs posted main-looper work, then returns the
     * latest dialog Robolectric recorded; the sync GPS test with no location expects null here.
     */
    private static AlertDialog click(SettingsActivity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a dialog button such as BUTTON_POSITIVE, then idles the main looper so its handler
     * and anything it posts have run.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null if there is
     * none; a view that is neither an EditText nor a group ends the loop at once.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void settingsButtonShowsTheCamerasValuesInTheRows() throws Exception {
        // The phone is joined to the network named TRAILCAM with Bluetooth ready, and the test
        // waits until the main screen reports a Wi-Fi camera.
        phoneOnWifi("TRAILCAM");
        bluetoothReady();

        MainActivity main = startMain().get();
        waitFor(() -> GlobalInfo.getInstance().isWifiDeviceConnected());
        // Values are set on the connected camera before Settings opens, so the rows are built from
        // them.
        ICatchWificamProperty camera = GlobalInfo.getInstance().getWifiCamera().getCameraPropertyClint();
        camera.setPropertyValue(OPERATION_MODE, 2);
        camera.setPropertyValue(PHOTO_QUALITY, 9);
        // The stored name is padded with spaces to ten characters; row 16 expects it shown
        // trimmed.
        camera.setStringPropertyValue(CAMERA_NAME, "CAM 7     ");
        main.findViewById(R.id.settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click only records the intent; the settings screen is then built from that intent by
        // hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // 22 rows; the checks rely on fixed positions: 0 the mode (value 2 shows as Time lapse), 1
        // photo quality, 12 an on/off row, 16 the camera name, 21 a version string.
        assertEquals(22, ((ListView) settings.findViewById(R.id.settings_list)).getAdapter().getCount());
        assertEquals("Time lapse", row(settings, 0));
        // An index outside the option list shows "unknown".
        assertEquals(settings.getString(R.string.unknown), row(settings, 1));
        String[] onOff = settings.getResources().getStringArray(R.array.on_off);
        assertEquals(onOff[0], row(settings, 12));
        assertEquals("CAM 7", row(settings, 16));
        assertEquals("1.0.2.1705230", row(settings, 21));
    }

    @Test
    public void changedOptionIsWrittenAndSavedOnLeaving() throws Exception {
        ICatchWificamProperty camera = connectCamera().getCameraPropertyClint();
        SettingsActivity settings = startSettings();

        // In row 1's dialog, picking item 2 and confirming writes 2 to PHOTO_QUALITY at once,
        // while the save property stays 0 until the screen pauses.
        AlertDialog dialog = click(settings, 1);
        dialog.getListView().performItemClick(null, 2, 2);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, camera.getCurrentPropertyValue(PHOTO_QUALITY));
        assertEquals(settings.getResources().getStringArray(R.array.photo_quality)[2], row(settings, 1));
        assertEquals(0, camera.getCurrentPropertyValue(SAVE_COMMAND));

        // Pausing is what writes 2 to the save property; stop and destroy then finish the
        // lifecycle.
        controller.pause();
        assertEquals(2, camera.getCurrentPropertyValue(SAVE_COMMAND));
        controller.stop().destroy();
    }

    @Test
    public void restoreDefaultsResetsTheCameraAndTheRows() throws Exception {
        ICatchWificamProperty camera = connectCamera().getCameraPropertyClint();
        // Mode 2 is set before the screen opens, so row 0 starts as Time lapse and the reset is
        // visible.
        camera.setPropertyValue(OPERATION_MODE, 2);
        SettingsActivity settings = startSettings();
        assertEquals("Time lapse", row(settings, 0));

        // Row 13 restores defaults; the row updates later, so the test polls until row 0 reads
        // Photo, and the camera's mode is then 0.
        press(click(settings, 13), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Photo".equals(row(settings, 0)));
        assertEquals(0, camera.getCurrentPropertyValue(OPERATION_MODE));
    }

    @Test
    public void deleteAllFormatsTheCardAndShowsDone() throws Exception {
        connectCamera();
        // A second file inside a DCIM folder shows that formatting removes nested content as well
        // as top-level files.
        assertTrue(new File(card.newFolder("DCIM"), "VID_0002.MP4").createNewFile());
        SettingsActivity settings = startSettings();

        // Row 14 with a positive answer formats the card; the done message appears, and after that
        // the card root is empty.
        press(click(settings, 14), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> settings.getString(R.string.done).equals(dialogText(R.id.message_dialog_msg)));
        assertEquals(0, card.getRoot().list().length);
    }

    @Test
    public void syncGpsSendsTheLastFixInTheCamerasFormat() throws Exception {
        ICatchWificamProperty camera = connectCamera().getCameraPropertyClint();
        // A last known GPS location of 45.5, 7.125 is set before the screen opens, so row 15
        // already shows it in the app format, six significant digits per value.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(7.125);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        SettingsActivity settings = startSettings();
        assertEquals("(N45.5000 , E7.12500)", row(settings, 15));

        press(click(settings, 15), AlertDialog.BUTTON_POSITIVE);
        // Camera format traced: 45.5 is 45 degrees, 0.5 x 60 = 30 minutes, 0 left; 7.125 is 7
        // degrees, 0.125 x 60 = 7.5 minutes, written as 7 and the half minute as 5000.
        assertEquals("N 45 30 0 E 7 7 5000", camera.getCurrentStringPropertyValue(SYNC_GPS));
        assertEquals(settings.getString(R.string.done), dialogText(R.id.message_dialog_msg));
    }

    @Test
    public void syncGpsWithoutAFixDoesNothing() throws Exception {
        ICatchWificamProperty camera = connectCamera().getCameraPropertyClint();
        SettingsActivity settings = startSettings();
        // With no last known location, row 15 shows unknown, a click opens no dialog and nothing
        // is written.
        assertEquals(settings.getString(R.string.unknown), row(settings, 15));

        assertNull(click(settings, 15));
        assertEquals("", camera.getCurrentStringPropertyValue(SYNC_GPS));
    }

    @Test
    public void southAndWestLocationsInBothFormats() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Negative coordinates choose S and W, and the camera format keeps the minus sign on each
        // part: -33.875 gives -33, 0.875 x 60 = 52.5 minutes as -52 and -5000; -122.25 gives -122,
        // -15 and 0.
        fix.setLatitude(-33.875);
        fix.setLongitude(-122.25);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        CameraSetting setting = CameraSetting.getInstance();
        assertEquals("S -33 -52 -5000 W -122 -15 0", setting.getLocation(app, CameraSetting.LOCATION_FORMAT_CAMERA));
        assertEquals("(S-33.8750 , W-122.250)", setting.getLocation(app, CameraSetting.LOCATION_FORMAT_APP));
    }

    @Test
    public void cameraNameDialogWritesThePaddedNameAndRenamesTheDevice() throws Exception {
        ICatchWificamProperty camera = connectCamera().getCameraPropertyClint();
        SettingsActivity settings = startSettings();

        AlertDialog dialog = click(settings, 16);
        // The name dialog's input is found by walking its window's view tree.
        EditText input = editText(dialog.getWindow().getDecorView());
        // The confirm button starts disabled with empty input and stays disabled while the input
        // holds a hyphen.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input.setText("CAM-1");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Lower case is turned upper case as it is typed; digits include 0.
        input.setText("cam 01");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        // The camera receives the name padded with spaces to ten characters, while the device
        // name, the row and the toast use it unpadded.
        assertEquals("CAM 01    ", camera.getCurrentStringPropertyValue(CAMERA_NAME));
        assertEquals("CAM 01", GlobalInfo.getInstance().getWifiDevice().getDeviceName());
        assertEquals("CAM 01", row(settings, 16));
        assertEquals(settings.getString(R.string.msg_change_name_success, "CAM 01"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setCameraNameTakesOneToTenOfAToZDigitsAndSpaces() throws Exception {
        ICatchWificamProperty camera = connectCamera().getCameraPropertyClint();
        CameraSetting setting = CameraSetting.getInstance();
        setting.initCameraSetting();

        // Called directly, without the dialog's upper-casing, lower case is refused; so are empty
        // and eleven-character names, and a refused name writes nothing.
        assertFalse(setting.setCameraName("cam1"));
        assertFalse(setting.setCameraName(""));
        assertFalse(setting.setCameraName("ABCDEFGHIJK"));
        assertEquals("", camera.getCurrentStringPropertyValue(CAMERA_NAME));
        // Exactly ten characters, including the digits 0 and 9, is accepted and written as given.
        assertTrue(setting.setCameraName("ABCDEFGH09"));
        assertEquals("ABCDEFGH09", camera.getCurrentStringPropertyValue(CAMERA_NAME));
    }

    @Test
    public void totalNumFileIsTheCardsCountAndALostSessionFailsPaging() {
        connectCamera();
        CameraSetting setting = CameraSetting.getInstance();
        // initCameraSetting is called before any query in these tests that use CameraSetting
        // directly.
        setting.initCameraSetting();
        assertEquals(1, setting.getTotalNumFile());

        // A lost session gives no count: paging fails and the list end is unknown, nothing throws.
        GlobalInfo.getInstance().getWifiCamera().getSDKsession().destroySession();
        // -1 is the count for the lost session.
        assertEquals(-1, setting.getTotalNumFile());
        assertFalse(setting.offsetNextFileList());
        assertFalse(setting.offsetPreviousFileList());
        assertFalse(setting.isFileListEnd());
    }
}
