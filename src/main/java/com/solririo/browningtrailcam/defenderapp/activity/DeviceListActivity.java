/*
 * Activity that lists devices in mDeviceList, which is shared with the adapter. The first row
 * shows the current connection (Wi-Fi, BLE or none), history entries follow, and devices reported
 * by ACTION_DEVICE_FOUND broadcasts come after; addDevice merges every row by address. onResume
 * registers the receiver, rebuilds the list and starts scanning, and onPause stops scanning and
 * unregisters. A row click sets the adapter's single selection and turns the button into Connect
 * or Disconnect; the button then opens a confirm dialog or starts a connection under a loading
 * dialog. A connect broadcast writes history and shows a success message whose timeout finishes
 * the activity, while a loading timeout shows a failure message instead.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.adapter.DeviceListAdapter;
import com.solririo.browningtrailcam.defenderapp.bluetooth.BluetoothConnect;
import com.solririo.browningtrailcam.defenderapp.camera.CameraSetting;
import com.solririo.browningtrailcam.defenderapp.dialog.IndetermineDialog;
import com.solririo.browningtrailcam.defenderapp.dialog.IndetermineDialogCallback;
import com.solririo.browningtrailcam.defenderapp.dialog.MessageDialog;
import com.solririo.browningtrailcam.defenderapp.dialog.MessageDialogCallback;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.item.BLEDevice;
import com.solririo.browningtrailcam.defenderapp.item.Device;
import com.solririo.browningtrailcam.defenderapp.item.WifiDevice;
import com.solririo.browningtrailcam.defenderapp.receiver.BluetoothReceiver;
import com.solririo.browningtrailcam.defenderapp.util.ConnectedHistory;
import com.solririo.browningtrailcam.defenderapp.util.WifiUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends AppCompatActivity implements
        MessageDialogCallback, IndetermineDialogCallback,
        DeviceListAdapter.OnDeleteClickListener{

    private static final String TAG = "DeviceListActivity";
    /**
     * Outcome codes used inside addDevice: the address is new, the address exists with a changed
     * state or name, or nothing changed. Only DEVICE_NEW_FOUND appends a row.
     */
    private static final int DEVICE_NEW_FOUND = 1;
    private static final int DEVICE_STATE_CHANGE = 2;
    private static final int DEVICE_STATE_UNCHANGE = 3;
    /**
     * Timeout in milliseconds given to the loading dialog shown while a BLE connection is being
     * made.
     */
    private static final long CONNECTION_TIMEOUT = 5000;
    /**
     * Delay in milliseconds before the pull-to-refresh spinner stops and scanning restarts.
     */
    private static final long REFRESH_TIMEOUT = 1000;
    /**
     * Display time in milliseconds given to the success and failure message dialogs.
     */
    private static final long PROMPT_TIMEOUT = 1000;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private Handler mHandler;
    private Button mConnectButton;
    private DeviceListAdapter mAdapter;
    private BluetoothConnect mBluetoothConnect;
    private ConnectedHistory mConnectedHistory;
    private GlobalInfo mGlobalInfo;
    /**
     * Rows shown by the adapter; addDevice keeps them unique by address, and the adapter's
     * selection index is a position in this list.
     */
    private List<BLEDevice> mDeviceList = new ArrayList<BLEDevice>();
    /**
     * Keeps register and unregister paired so each runs once, because unregisterReceiver throws
     * for a receiver that is not registered.
     */
    private boolean mReceiverReg = false;
    /**
     * Latest loading dialog, kept so that a connect broadcast can remove it.
     */
    private IndetermineDialog mIndetermineDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        initComponent();

        mSwipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.prometheusColor));
        mSwipeRefreshLayout.setOnRefreshListener(mDeviceListRefreshListener);

        // The adapter reads mDeviceList directly, and this activity receives its delete clicks
        // through onDeleteClick.
        mAdapter = new DeviceListAdapter(this, mDeviceList, this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemClickListener);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mConnectButton.setEnabled(false);
        mConnectButton.setOnClickListener(mConnectClickListener);

        mConnectedHistory = ConnectedHistory.getInstance(this, GlobalInfo.CONNECTED_HISTORY);

        mGlobalInfo = GlobalInfo.getInstance();
        mBluetoothConnect = BluetoothConnect.getInstance(this, BluetoothConnect.TI_SERVICE, BluetoothConnect.BBCAM_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* Register the BroadcastReceiver */
        registerBroadcastReceiver();

        // The list is rebuilt from scratch on every resume, so the first row and the history rows
        // match the current connection state; clearing also resets the selection and the button.
        clearDeviceList();
        initDeviceList();

        mBluetoothConnect.scanLeDevice(true);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops scanning while the screen is not in the foreground.
        if (mBluetoothConnect != null)
            mBluetoothConnect.scanLeDevice(false);

        /* Unregister the BroadcastReceiver */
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
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.device_refresh_layout);
        mListView = (ListView) findViewById(R.id.device_list);
        mConnectButton = (Button) findViewById(R.id.connect_button);
        mHandler = new Handler();
    }

    /* The method to register a BroadcastReceiver */
    private void registerBroadcastReceiver() {
        if (!mReceiverReg) {
            mReceiverReg = true;

            IntentFilter Filter = new IntentFilter(BluetoothReceiver.ACTION_DEVICE_FOUND);
            Filter.addAction(BluetoothReceiver.ACTION_DEVICE_CONNECT);

            registerReceiver(mBluetoothReceiver, Filter);
        }
    }

    /* The method to unregister a BroadcastReceiver */
    private void unregisterBroadcastReceiver() {
        if (mReceiverReg) {
            mReceiverReg = false;

            unregisterReceiver(mBluetoothReceiver);
        }
    }

    /**
     * Upserts a row by address. The first row with the same address takes the new state and name
     * (STATE_CHANGE), or stays as it is when both already match (STATE_UNCHANGE); if no row
     * matches, a new row is appended. Rssi is stored only for new rows. Example: a history row for
     * address A with CONNECT_NOTFOUND, followed by a found broadcast for A with CONNECT_FOUND,
     * updates that same row and does not add a second one. The adapter is notified in every case.
     */
    private void addDevice(int connectionState, String DeviceName, String DeviceAddress, int Rssi) {
        int Result = DEVICE_NEW_FOUND;

        if (mDeviceList.size() > 0) {
            for (BLEDevice device : mDeviceList) {
                if (device.getDeviceAddress().equals(DeviceAddress)) {
                    if ((device.getConnectionState() != connectionState) ||
                        !(device.getDeviceName().equals(DeviceName))) {
                        Result = DEVICE_STATE_CHANGE;
                        device.setConnectionState(connectionState);
                        device.setDeviceName(DeviceName);
                    } else {
                        Result = DEVICE_STATE_UNCHANGE;
                    }
                    break;
                }
            }
        }

        if (Result == DEVICE_NEW_FOUND) {
            mDeviceList.add(new BLEDevice(connectionState, DeviceName, DeviceAddress, Rssi));
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Positions are meaningless once the list is emptied, so the selection is reset to -1 and the
     * button is disabled.
     */
    private void clearDeviceList() {
        mDeviceList.clear();

        mAdapter.setSelItem(-1);
        mConnectButton.setEnabled(false);
    }

    /**
     * Builds the first row, then the history. A history entry with the same address as the first
     * row is skipped, since addDevice upserts by address and would overwrite its state 4.
     */
    private void initDeviceList() {
        WifiDevice wifiDevice = mGlobalInfo.getWifiDevice();
        BLEDevice bleDevice = mGlobalInfo.getBLEDevice();
        BLEDevice lastBLEDevice = mGlobalInfo.getLastConnectedBLEDevice();

        // Wi-Fi mode takes precedence over BLE: the row shows the Wi-Fi name as connected, with
        // the last BLE address or an empty one if there is no last device.
        if (wifiDevice != null) {
            String DeviceName = wifiDevice.getDeviceName();

            String DeviceAddress = "";
            if (lastBLEDevice != null) {
                DeviceAddress = lastBLEDevice.getDeviceAddress();
            }

            addDevice(Device.DEVICE_STATE_CONNECT, DeviceName, DeviceAddress, 0);
        } else if (bleDevice != null) {
            String DeviceName = bleDevice.getDeviceName();
            String DeviceAddress = bleDevice.getDeviceAddress();
            addDevice(Device.DEVICE_STATE_CONNECT, DeviceName, DeviceAddress, 0);
        } else {
            // With no connection, a placeholder row with state NONE and an empty address takes the
            // first position.
            String DeviceName = getString(R.string.no_connected);
            addDevice(Device.DEVICE_STATE_NONE, DeviceName, "", 0);
        }

        // A null result means there is no stored history, and only the first row remains.
        List<BLEDevice> connList = mConnectedHistory.connectedHistoryRead(GlobalInfo.CONNECTED_HISTORY);
        if (connList != null) {
            for (BLEDevice device : connList) {
                String DeviceName = device.getDeviceName();
                String DeviceAddress = device.getDeviceAddress();

                // In Wi-Fi mode the history is filtered by name against the current SSID and by
                // the first row's address, while in BLE mode it is filtered by address.
                if (wifiDevice != null) {
                    String SSID = WifiUtil.getSSID(this);
                    if (!DeviceName.equals(SSID) && !(lastBLEDevice != null
                            && DeviceAddress.equals(lastBLEDevice.getDeviceAddress())))
                        addDevice(Device.DEVICE_STATE_CONNECT_NOTFOUND, DeviceName, DeviceAddress, 0);
                } else if (bleDevice != null) {
                    if (!DeviceAddress.equals(bleDevice.getDeviceAddress()))
                        addDevice(Device.DEVICE_STATE_CONNECT_NOTFOUND, DeviceName, DeviceAddress, 0);
                } else {
                    addDevice(Device.DEVICE_STATE_CONNECT_NOTFOUND, DeviceName, DeviceAddress, 0);
                }
            }
        }
    }

    /**
     * Reached only when isWifiDeviceConnected() is true. On OK it resets the camera settings,
     * turns off Wi-Fi mode, starts the BLE connection and shows the loading dialog; a connect
     * broadcast or the loading timeout then ends that dialog.
     */
    private void showDisconnectWifiDialog(final String deviceAddress) {
        GlobalInfo globalInfo = GlobalInfo.getInstance();
        String SSID = globalInfo.getWifiDevice().getDeviceName();
        // A null name becomes an empty string, so the formatted message never shows "null".
        if (SSID != null)
            SSID = SSID.trim();
        else
            SSID = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_connect_ble_disconnect_wifi, SSID));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                CameraSetting cameraSetting = CameraSetting.getInstance();
                cameraSetting.initCameraSetting();
                cameraSetting.turnOffWifiMode();

                mBluetoothConnect.connectToDevice(deviceAddress);
                mIndetermineDialog = new IndetermineDialog(DeviceListActivity.this,
                                                     R.string.loading,
                                                     DeviceListActivity.this,
                                                     CONNECTION_TIMEOUT);
                mIndetermineDialog.showIndetermineDialog();
            }
        });
        // Cancel has no listener, so it only dismisses the dialog and nothing is connected.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Confirms dropping the current BLE link. OK closes GATT and leaves the screen, and Cancel
     * changes nothing.
     */
    private void showDisconnectBleDialog(String deviceName) {
        if (deviceName != null)
            deviceName = deviceName.trim();
        else
            deviceName = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_disconnect_ble, deviceName));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mBluetoothConnect.closeGatt();
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void deleteDevice(int position) {
        BLEDevice device = mDeviceList.get(position);

        // The connected row cannot be deleted. Any other row is removed both from the list and
        // from the stored history, so it does not return on the next rebuild.
        if (device.getConnectionState() != Device.DEVICE_STATE_CONNECT) {
            mDeviceList.remove(device);
            mConnectedHistory.connectedHistoryDelete(GlobalInfo.CONNECTED_HISTORY, device.getDeviceAddress());

            // The selection is positional: a deleted selected row clears it, and rows below the
            // deleted one move up by one.
            int selItem = mAdapter.getSelItem();
            // Example: rows 0 to 3 with row 3 selected; deleting row 1 moves the selection to 2,
            // which is the same device.
            if (selItem == position) {
                mAdapter.setSelItem(-1);
                mConnectButton.setEnabled(false);
            } else if (selItem > position) {
                mAdapter.setSelItem(selItem - 1);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The list is rebuilt at once, but scanning restarts only after REFRESH_TIMEOUT, together with
     * stopping the spinner.
     */
    SwipeRefreshLayout.OnRefreshListener mDeviceListRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mSwipeRefreshLayout.setRefreshing(true);

            clearDeviceList();
            initDeviceList();

            /* Delay a moment to stop refreshing Animation */
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);

                    mBluetoothConnect.scanLeDevice(true);
                }
            }, REFRESH_TIMEOUT);
        }
    };

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The click position indexes mDeviceList directly, because the adapter's rows follow
            // that list in order.
            BLEDevice device = mDeviceList.get(position);

            mAdapter.setSelItem(position);
            mAdapter.notifyDataSetChanged();

            // FOUND and CONNECT_FOUND rows can be connected. A CONNECT row can be disconnected
            // only in BLE mode. NONE, CONNECT_NOTFOUND, and CONNECT in Wi-Fi mode leave the button
            // disabled.
            if ((device.getConnectionState() == Device.DEVICE_STATE_FOUND) ||
                (device.getConnectionState() == Device.DEVICE_STATE_CONNECT_FOUND)) {
                mConnectButton.setEnabled(true);
                mConnectButton.setText(R.string.connect);
            } else if ((device.getConnectionState() == Device.DEVICE_STATE_CONNECT) &&
                       (!GlobalInfo.getInstance().isWifiDeviceConnected())) {
                /* If connected device is BLE not wifi mode, display disconnect option */
                mConnectButton.setEnabled(true);
                mConnectButton.setText(R.string.disconnect);
            } else {
                mConnectButton.setEnabled(false);
                mConnectButton.setText(R.string.connect);
            }

            Log.i(TAG, "Select " + device.getDeviceName() + " "
                       + device.getConnectionState());
        }
    };

    View.OnClickListener mConnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is enabled only after a row click; clearDeviceList and deleteDevice
            // disable it whenever the selection becomes -1, so the position here indexes a row.
            int position = mAdapter.getSelItem();
            BLEDevice device = mDeviceList.get(position);
            String deviceAddress = device.getDeviceAddress();

            if (mBluetoothConnect != null) {
                // The button is disabled on a CONNECT row in Wi-Fi mode, so this branch is the BLE
                // disconnect case.
                if (device.getConnectionState()== Device.DEVICE_STATE_CONNECT) {
                    showDisconnectBleDialog(device.getDeviceName());
                } else if (GlobalInfo.getInstance().isWifiDeviceConnected()) {
                    showDisconnectWifiDialog(deviceAddress);
                } else {
                    // Any existing GATT link is closed before connecting to the selected address.
                    mBluetoothConnect.closeGatt();
                    mBluetoothConnect.connectToDevice(deviceAddress);
                    mIndetermineDialog = new IndetermineDialog(DeviceListActivity.this,
                                                         R.string.loading,
                                                         DeviceListActivity.this,
                                                         CONNECTION_TIMEOUT);
                    mIndetermineDialog.showIndetermineDialog();
                }
            }

        }
    };

    BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "" + intent);

            // Names longer than 10 characters are cut, so "ABCDEFGHIJKL" is shown as "ABCDEFGHIJ".
            // Whether the address is in history decides between CONNECT_FOUND and FOUND, and
            // addDevice updates a history row with the same address instead of adding a new one.
            if (intent.getAction().equals(BluetoothReceiver.ACTION_DEVICE_FOUND)) {
                /* Truncate string to 10 characters, if length > 10. */
                String DeviceName = intent.getExtras().getString("name");
                if (DeviceName.length() > 10)
                    DeviceName = DeviceName.substring(0, 10);
                String DeviceAddress = intent.getExtras().getString("addr");
                int Rssi = intent.getExtras().getInt("rssi");

                if (mConnectedHistory.isDeviceInConnectedHistory(GlobalInfo.CONNECTED_HISTORY, DeviceAddress)) {
                    addDevice(Device.DEVICE_STATE_CONNECT_FOUND, DeviceName, DeviceAddress, Rssi);
                } else {
                    addDevice(Device.DEVICE_STATE_FOUND, DeviceName, DeviceAddress, Rssi);
                }
            } else if (intent.getAction().equals(BluetoothReceiver.ACTION_DEVICE_CONNECT)) {
                /* Truncate string to 10 characters, if length > 10. */
                String DeviceName = intent.getExtras().getString("name");
                if (DeviceName.length() > 10)
                    DeviceName = DeviceName.substring(0, 10);
                String DeviceAddress = intent.getExtras().getString("addr");

                // The device is saved to history before success is shown, so it appears as a
                // history row on the next rebuild.
                mConnectedHistory.connectedHistoryWrite(GlobalInfo.CONNECTED_HISTORY, DeviceName, DeviceAddress);

                // The loading dialog is null if no connection was started from this screen.
                if (mIndetermineDialog != null)
                    mIndetermineDialog.removeIndetermineDialog();

                // Passing this activity as the callback makes MessageDialogTimeout run and finish
                // the screen after PROMPT_TIMEOUT.
                MessageDialog messageDialog = new MessageDialog(DeviceListActivity.this,
                        R.string.success, DeviceListActivity.this, PROMPT_TIMEOUT);
                messageDialog.showMessageDialog();
            }
        }
    };

    @Override
    public void MessageDialogTimeout() {
        finish();
    }

    @Override
    public void IndetermineDialogTimeout() {
        MessageDialog messageDialog = new MessageDialog(DeviceListActivity.this,
                R.string.fail, null, PROMPT_TIMEOUT);
        messageDialog.showMessageDialog();
    }

    @Override
    public void onDeleteClick(int position) {
        deleteDevice(position);
    }
}
