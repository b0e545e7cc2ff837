/*
 * Sends a capture command to a Bluetooth camera remote and reports the camera's acknowledgement in
 * a short message dialog. The capture button calls cameraCapture on the BluetoothConnect singleton
 * obtained in onCreate. Replies arrive as broadcasts, and the receiver handles them only while the
 * activity is resumed, since it is registered in onResume and removed in onPause.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.bluetooth.BluetoothConnect;
import com.solririo.browningtrailcam.defenderapp.dialog.MessageDialog;
import com.solririo.browningtrailcam.defenderapp.receiver.BluetoothReceiver;

public class RemoteActivity extends AppCompatActivity {
    private static final String TAG = "RemoteActivity";
    private static final long PROMPT_TIMEOUT = 1000;
    private BluetoothConnect mBluetoothConnect;
    /**
     * Tracks whether mBluetoothReceiver is registered, so that register and unregister each happen
     * at most once per resume and pause; unregistering a receiver that is not registered throws.
     */
    private boolean mReceiverReg = false;
    // UI组件
    private Button mCaptureButton;
    BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "" + intent);
            if (intent.getAction().equals(BluetoothReceiver.ACTION_DEVICE_WRITE_RSP)) {
                // write response needs no handling
            } else if (intent.getAction().equals(BluetoothReceiver.ACTION_DEVICE_DATA_ACK)) {
                byte[] data = intent.getByteArrayExtra("data");
                // An ack passes only if data[0] is a valid index into the array and the checksum
                // computed with that length equals the byte stored there. For a 5-byte ack with
                // data[0] = 4, calculateChksum(data, 4) must equal data[4]. Bytes are signed, so a
                // first byte above 127 reads as negative and fails.
                if (data != null && data.length > 0 && data[0] >= 0 && data[0] < data.length
                        && mBluetoothConnect.calculateChksum(data, data[0]) == data[data[0]]) {
                    // Both outcomes show the same kind of dialog, closed after PROMPT_TIMEOUT, and
                    // differ only in the done or fail text.
                    MessageDialog messageDialog = new MessageDialog(RemoteActivity.this, R.string.done, null, PROMPT_TIMEOUT);
                    messageDialog.showMessageDialog();
                } else {
                    MessageDialog messageDialog = new MessageDialog(RemoteActivity.this, R.string.fail, null, PROMPT_TIMEOUT);
                    messageDialog.showMessageDialog();
                }
            }
        }
    };
    // 拍照点击事件监听
    View.OnClickListener mCaptureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mBluetoothConnect != null) {
                mBluetoothConnect.cameraCapture();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        initComponent();

        mCaptureButton.setOnClickListener(mCaptureClickListener);

        // 蓝牙标识，在数据交换时用于发现相应的remote蓝牙设备
        mBluetoothConnect = BluetoothConnect.getInstance(this, BluetoothConnect.TI_SERVICE, BluetoothConnect.BBCAM_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBroadcastReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    private void initComponent() {
        mCaptureButton = (Button) findViewById(R.id.capture_button);
    }

    private void registerBroadcastReceiver() {
        if (!mReceiverReg) {
            mReceiverReg = true;
            IntentFilter Filter = new IntentFilter(BluetoothReceiver.ACTION_DEVICE_WRITE_RSP);
            Filter.addAction(BluetoothReceiver.ACTION_DEVICE_DATA_ACK);
            registerReceiver(mBluetoothReceiver, Filter);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (mReceiverReg) {
            mReceiverReg = false;
            unregisterReceiver(mBluetoothReceiver);
        }
    }
}
