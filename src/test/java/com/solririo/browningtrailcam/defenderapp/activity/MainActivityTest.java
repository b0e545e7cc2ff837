/*
 * Checks that the main screen, started from a reset app with no camera and the Bluetooth adapter
 * off, asks the user to turn on Bluetooth.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.dialogText;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.resetApp;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.solririo.browningtrailcam.defenderapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithNoCameraAndBluetoothOffAsksToTurnOnBluetooth() throws Exception {
        resetApp();
        // The adapter is turned off after the reset, so the start begins at the Bluetooth step.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Confirms the layout is inflated before waiting on work done off the UI thread.
        assertNotNull(activity.findViewById(R.id.device_list_button));

        // The start work runs on the activity's executor and posts the dialog back to the UI thread.
        String expected = activity.getString(R.string.alert_turn_on_ble);
        waitFor(() -> expected.equals(dialogText(android.R.id.message)));
        // The wait only ends on a match. This repeats the check so a failure is reported with both
        // texts.
        assertEquals(expected, dialogText(android.R.id.message));
    }
}
