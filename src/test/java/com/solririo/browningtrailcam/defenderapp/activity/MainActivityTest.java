package com.solririo.browningtrailcam.defenderapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import com.solririo.browningtrailcam.defenderapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithNoCameraAndBluetoothOffAsksToTurnOnBluetooth() throws Exception {
        System.clearProperty("wificam.card");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.device_list_button));

        // The start work runs on the activity's executor and posts the dialog back to the UI thread.
        String expected = activity.getString(R.string.alert_turn_on_ble);
        String shown = null;
        for (int i = 0; i < 100 && !expected.equals(shown); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            shown = message == null ? null : message.getText().toString();
        }
        assertEquals(expected, shown);
    }
}
