/*
 * Main screen of a trail-camera controller app that reaches a camera either through a Wi-Fi
 * session (MyCamera's SDK session) or over Bluetooth LE, shows which link is up, and sends each
 * button tap to another screen. Clicks, broadcasts and background work all reach the UI as
 * messages to mActivityHandler, which checks Bluetooth, location and permission before navigating
 * and redraws the title through drawTitle. The first onResume shows a loading dialog and runs a
 * Wi-Fi probe on a single-thread executor; only if that fails does it fall back to a BLE scan or
 * the permission dialogs. GlobalInfo holds the current Wi-Fi and BLE device shared with other
 * screens, and mForegroundCode records which child screen is in front.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.wcmapp3.camera.MyCamera;
import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.bluetooth.BluetoothConnect;
import com.solririo.browningtrailcam.defenderapp.camera.CameraSetting;
import com.solririo.browningtrailcam.defenderapp.dialog.IndetermineDialog;
import com.solririo.browningtrailcam.defenderapp.dialog.IndetermineDialogCallback;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.item.BLEDevice;
import com.solririo.browningtrailcam.defenderapp.item.Device;
import com.solririo.browningtrailcam.defenderapp.item.WifiDevice;
import com.solririo.browningtrailcam.defenderapp.receiver.BluetoothReceiver;
import com.solririo.browningtrailcam.defenderapp.receiver.WifiReceiver;
import com.solririo.browningtrailcam.defenderapp.util.ConnectedHistory;
import com.solririo.browningtrailcam.defenderapp.util.WifiUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Implements IndetermineDialogCallback so that the startup loading dialog can call
 * IndetermineDialogTimeout, which stops the BLE scan.
 */
public class MainActivity extends AppCompatActivity implements IndetermineDialogCallback {
    private static final String TAG = "MainActivity";

    /**
     * Message ids handled by mActivityHandler. Each one arrives with a Bundle built by the
     * matching send method below.
     */
    public static final int MSGID_APP_START = 1;
    public static final int MSGID_APP_RESUME = 2;
    public static final int MSGID_BLE_CHECK = 3;
    public static final int MSGID_BLE_CONN_UPDATE = 4;
    public static final int MSGID_WIFI_CONN_UPDATE = 5;
    public static final int MSGID_TO_NEXT_ACT = 6;
    /**
     * Intent action given to SettingsActivity by mWifiSetPasswordPosListener.
     */
    public static final String ACTION_SET_PASSWORD = "action set password";
    /**
     * Milliseconds before showProgressDialog closes its own dialog, so a switch or reload that
     * never reports back still clears the screen after 20 s.
     */
    private static final long TIMEOUT_SWITCH_MODE = 20000;
    /**
     * Timeout in milliseconds passed to the startup IndetermineDialog.
     */
    private static final long INDETERMINATE_DIALOG_TIMEOUT = 10000;
    /**
     * Delay in milliseconds between asking the camera to change mode and acting on it, either by
     * opening the Wi-Fi picker or by restarting the BLE scan.
     */
    private static final long TIME_DELAY_SWITCH_MODE = 10000;

    /**
     * Screen codes. They serve as the nextAct value in messages, as the request code for
     * startActivityForResult and as the value kept in mForegroundCode, where 0 means no child
     * screen is in front.
     */
    private static final int DEVICE_LIST = 1;
    private static final int REMOTE_PAGE = 2;
    private static final int PLAYBACK_PAGE = 3;
    private static final int LIVE_VIEW = 4;
    private static final int SETTINGS_PAGE = 5;
    private static final int WIFI_SETUP = 6;
    private static final int LOCAL_PLAYBACK_PAGE = 7;

    /**
     * Request code checked in onRequestPermissionsResult to recognise the location permission
     * reply.
     */
    public static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    /**
     * Steps of the BLE prerequisite chain, in the order checkBLEPermission and
     * requestBLEPermission walk them: Bluetooth on, then location on, then the fine-location
     * permission.
     */
    public static final int PERMISSION_STATE_BLE = 1;
    public static final int PERMISSION_STATE_GPS = 2;
    public static final int PERMISSION_STATE_GPS_PERMISSION = 3;

    private Button mDeviceListButton;
    private Button mRemoteButton;
    private Button mPlaybackButton;
    private Button mLiveViewButton;
    private Button mSettingsButton;
    private Button mSwitchButton;
    private ImageButton mReloadButton;
    private TextView mConnectedDeviceName;
    private ImageView mConnectedDeviceState;

    private BluetoothConnect mBluetoothConnect;

    private GlobalInfo mGlobalInfo;
    private ConnectedHistory mConnectedHistory;
    private MyCamera mCamera;
    private CameraSetting mCameraSetting;

    private Handler mProgressHandler;
    private ProgressDialog mProgressDialog;
    private IndetermineDialog mIndetermineDialog;
    private ExecutorService mExecutor;
    /**
     * Future of the startup probe, cancelled in onDestroy if it is still running.
     */
    private Future<Object> mStartFuture;
    private Future<Object> mResumeFuture;
    /**
     * True until the first onResume, which is the only one that posts MSGID_APP_START.
     */
    private boolean mAppStart = true;
    /**
     * Step at which requestBLEPermission resumes. It moves forward by one for each step visited
     * and is reset to the first step by each MSGID_BLE_CHECK that fails.
     */
    private int mPermissionState = PERMISSION_STATE_BLE;
    /**
     * Code of the child screen started last, reset to 0 in onResume. Auto-connect on device found,
     * DATA_ACK handling and the screens closed on Wi-Fi loss all depend on it.
     */
    private int mForegroundCode = 0;
    /**
     * Set once the camera has been asked to leave Wi-Fi mode, so the next Wi-Fi connect broadcast
     * is swallowed. Cleared by that broadcast or by onPause.
     */
    private boolean mIsTurnOffWifi;

    /**
     * Waits 10 s, adds an open network with the given SSID, then switches the phone to it. The
     * match against configured networks is exact string equality, so mSSID must be in the same
     * form, quotes included, as the system stores it.
     */
    class WifiRunnable implements Runnable {
        String mSSID;

        WifiRunnable(String SSID) {
            mSSID = SSID;
        }

        @Override
        public void run() {
            try {
                // An interrupt only logs the stack trace, and the connect attempt still goes
                // ahead.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = mSSID;
            // KeyMgmt.NONE registers the network with no password.
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.addNetwork(wifiConfig);
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration conf : list) {
                if (conf.SSID != null && conf.SSID.equals(mSSID)) {
                    Log.i(TAG, "ssid " + conf.SSID);
                    // Disconnect, enableNetwork with disableOthers true, then reconnect, which
                    // moves the phone onto the matched network. Only the first match is used.
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(conf.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }
        }
    }

    /**
     * Redraws the title when a BLE device is connected. Otherwise it runs the blocking Wi-Fi
     * probe, unless a Wi-Fi device is already recorded.
     */
    class ResumeRunnable implements Runnable {
        @Override
        public void run() {
            if (mGlobalInfo.isBLEDeviceConnected()) {
                Log.i(TAG, "isBLEDeviceConnected true");
                showConnectedDevice();
            } else {
                Log.i(TAG, "isBLEDeviceConnected false");
                if (!mGlobalInfo.isWifiDeviceConnected()) {
                    wifiConnection();
                }
            }
        }
    }

    /**
     * Startup work on the executor. Wi-Fi is tried first. Only when that probe fails does the BLE
     * path run: it scans straight away if all three prerequisites hold, and otherwise starts the
     * permission dialogs on the UI thread.
     */
    class StartRunnable implements Runnable {
        @Override
        public void run() {
            if(!wifiConnection()) {
                if (checkBLEPermission()) {
                    startBLEScan();
                } else {
                    requestBLEPermission();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Listeners are attached in initComponent's wake, so that the views exist before any click
        // can be dispatched.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initComponent();
        mRemoteButton.setOnClickListener(mRemoteButtonListener);
        mPlaybackButton.setOnClickListener(mPlaybackButtonListener);
        mLiveViewButton.setOnClickListener(mLiveButtonListener);
        mSettingsButton.setOnClickListener(mSettingsButtonListener);
        mSwitchButton.setOnClickListener(mSwitchButtonListener);
        mDeviceListButton.setOnClickListener(mDeviceListButtonListener);
        mReloadButton.setOnClickListener(mReloadButtonListener);

        mConnectedHistory = ConnectedHistory.getInstance(this, GlobalInfo.CONNECTED_HISTORY);
        mGlobalInfo = GlobalInfo.getInstance();
        mBluetoothConnect = BluetoothConnect.getInstance(this, BluetoothConnect.TI_SERVICE, BluetoothConnect.BBCAM_ID);
        mCameraSetting = CameraSetting.getInstance();
        // A single worker thread runs every wifiConnection call and the disconnect reset one at a
        // time, in the order they were submitted, so GlobalInfo's Wi-Fi fields are never written
        // by two probes at once.
        mExecutor = Executors.newSingleThreadExecutor();

        // The Wi-Fi receiver stays registered from onCreate until onDestroy, so a Wi-Fi drop is
        // still seen while a child screen is in front. The Bluetooth receiver only lives between
        // onResume and onPause.
        registerWifiReceiver();
        createFolder();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume to pair with the unregister in onPause.
        registerBluetoothReceiver();
        // Only the first resume runs the full connect attempt. Later resumes just redraw the title
        // from whatever GlobalInfo holds.
        if (mAppStart) {
            mAppStart = false;
            sendAppStartMsg();
        } else {
            sendAppResumeMsg();
        }

        // Back in front, so mBluetoothReceiver may again auto-connect to known devices.
        mForegroundCode = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBluetoothConnect != null) {
            // Stops the scan so that it does not keep running while this screen is hidden.
            mBluetoothConnect.scanLeDevice(false);
        }
        unregisterReceiver(mBluetoothReceiver);
        // Clears the flag so that a stale switch request cannot swallow a connect that happens
        // after the user returns.
        mIsTurnOffWifi = false;
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so that no broadcast can submit new work to the executor after it
        // has been shut down below.
        unregisterReceiver(mWifiReceiver);
        disconnectBluetooth();
        if (mStartFuture != null && !mStartFuture.isDone()) {
            // cancel(true) interrupts the worker if the startup probe is still blocking.
            mStartFuture.cancel(true);
        }
        if (mCamera != null && mCamera.getSDKsession() != null) {
            mCamera.getSDKsession().destroySession();
        }
        // Lets queued probes finish for up to 1 s, then interrupts them with shutdownNow.
        mExecutor.shutdown();
        try {
            if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            mExecutor.shutdownNow();
            // Restores the interrupt status that awaitTermination cleared, after forcing the
            // shutdown.
            Thread.currentThread().interrupt();
        }


        // Closes the dialog now, because the pending 20 s dismiss is dropped on the next line.
        dismissProgressDialog();
        // Drops the delayed switch-mode work (BLE scan, Wi-Fi picker, dialog timeout).
        mProgressHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Looks up the views and creates mProgressHandler on the main thread. It must run before any
     * showProgressDialog or postDelayed call.
     */
    private void initComponent() {
        mConnectedDeviceName = (TextView) findViewById(R.id.connect_device_name);
        mConnectedDeviceState = (ImageView) findViewById(R.id.connect_device_state);

        mRemoteButton = (Button) findViewById(R.id.remote_button);
        mPlaybackButton = (Button) findViewById(R.id.playback_button);
        // Playback looks enabled from the start because its dialog also offers local playback,
        // which needs no camera.
        mPlaybackButton.setBackgroundResource(R.mipmap.button_enable);
        mLiveViewButton = (Button) findViewById(R.id.live_view_button);
        mSettingsButton = (Button) findViewById(R.id.settings_button);
        mSwitchButton = (Button) findViewById(R.id.switch_button);
        mDeviceListButton = (Button) findViewById(R.id.device_list_button);

        mReloadButton = (ImageButton) findViewById(R.id.btn_reload);

        mProgressHandler = new Handler();
    }

    /**
     * Records the code in mForegroundCode before starting, so the receivers know which child is in
     * front. The same code is the request code, so finishActivity(code) can close that child
     * later; for example, LIVE_VIEW starts with request code 4 and a Wi-Fi drop calls
     * finishActivity(4).
     */
    private void startNextActivity(Class nextActivity, int activityCode, String action) {
        Intent intent = new Intent(this, nextActivity);
        if (action != null) {
            intent.setAction(action);
        }

        mForegroundCode = activityCode;
        startActivityForResult(intent, mForegroundCode);
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_none);
    }

    private void registerWifiReceiver() {
        // Listens only for the app's own Wi-Fi connect and disconnect actions.
        IntentFilter intentFilter = new IntentFilter(WifiReceiver.ACTION_WIFI_CONNECT);
        intentFilter.addAction(WifiReceiver.ACTION_WIFI_DISCON);
        registerReceiver(mWifiReceiver, intentFilter);
    }

    private void registerBluetoothReceiver() {
        // Device found, connect, disconnect and data acknowledgement actions feed
        // mBluetoothReceiver.
        IntentFilter intentFilter = new IntentFilter(BluetoothReceiver.ACTION_DEVICE_FOUND);
        intentFilter.addAction(BluetoothReceiver.ACTION_DEVICE_CONNECT);
        intentFilter.addAction(BluetoothReceiver.ACTION_DEVICE_DISCON);
        intentFilter.addAction(BluetoothReceiver.ACTION_DEVICE_DATA_ACK);
        registerReceiver(mBluetoothReceiver, intentFilter);
    }

    private void disconnectBluetooth() {
        if(mBluetoothConnect != null) {
            mBluetoothConnect.closeGatt();
        }
    }

    /**
     * False when the phone has no Bluetooth adapter or when the adapter is off.
     */
    private boolean checkBluetoothOnOff() {
        boolean result = true;

        if (BluetoothAdapter.getDefaultAdapter() == null) {
            result = false;
        } else if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            result = false;
        }

        return result;
    }

    /**
     * Reads LOCATION_MODE. If the setting is missing the value stays 0 and location counts as off;
     * any nonzero mode counts as on.
     */
    private boolean checkGpsOnOff() {
        boolean result = true;
        int gpsOn = 0;
        try {
            gpsOn = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        if (gpsOn == 0) {
            result = false;
        }

        return result;
    }

    private boolean checkGpsPermission() {
        boolean result = true;

        // Below API 23 permissions are granted at install time, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks the steps in chain order. Because the loop condition includes result, it stops at the
     * first failure; for example, with Bluetooth on and location off, step 1 passes, step 2 fails
     * and the permission is never checked.
     */
    private boolean checkBLEPermission() {
        boolean result = true;
        for (int i = PERMISSION_STATE_BLE; i <= PERMISSION_STATE_GPS_PERMISSION && result; i++) {
            if (i == PERMISSION_STATE_BLE) {
                result = checkBluetoothOnOff();
            } else if (i == PERMISSION_STATE_GPS) {
                result = checkGpsOnOff();
            } else if (i == PERMISSION_STATE_GPS_PERMISSION) {
                result = checkGpsPermission();
            }
        }

        return result;
    }

    private boolean requestBluetoothTurnOn() {
        boolean result = true;

        // Shows the turn-on dialog only when an adapter exists and is off. With no adapter it
        // returns true and the chain moves on.
        if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            showAlertDialog(R.string.alert_turn_on_ble, mBluetoothTurnOnPosListener, mBluetoothTurnOnNegListener);
            result = false;
        }

        return result;
    }

    private boolean requestGpsTurnOn() {
        boolean result = true;

        int gpsOn = 0;
        try {
            gpsOn = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // A zero LOCATION_MODE, including a missing setting, shows the turn-on-location dialog.
        if (gpsOn == 0) {
            showAlertDialog(R.string.alert_turn_on_gps, mGpsTurnOnPosListener, mGpsTurnOnNegListener);
            result = false;
        }

        return result;
    }

    private boolean requestGpsPermission() {
        boolean result = true;
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The system replies asynchronously through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
            result = false;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is the chain's last step: once every step has passed, the scan starts.
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION && checkBLEPermission()) {
            startBLEScan();
        }
    }

    private void requestBLEPermission() {
        // Runs on the UI thread because each step may show a dialog, and because StartRunnable
        // calls this from the executor thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean result = true;
                // Resumes at mPermissionState. The counter moves past the failing step too, so
                // when that step's dialog button calls back here the chain goes on to the next
                // step. For example, starting at 1 with Bluetooth off, the dialog is shown and the
                // state becomes 2; either button then restarts the loop at the location step.
                for (int i = mPermissionState; i <= PERMISSION_STATE_GPS_PERMISSION && result; i++) {
                    if (i == PERMISSION_STATE_BLE) {
                        result = requestBluetoothTurnOn();
                    } else if (i == PERMISSION_STATE_GPS) {
                        result = requestGpsTurnOn();
                    } else if (i == PERMISSION_STATE_GPS_PERMISSION) {
                        result = requestGpsPermission();
                    }
                    mPermissionState++;
                }
                // The chain ran to its end with every step passed: the scan starts.
                if (result && checkBLEPermission()) {
                    startBLEScan();
                }
            }
        });
    }

    private void startBLEScan() {
        Log.i(TAG, "startBLEScan");
        mBluetoothConnect.scanLeDevice(true);
    }

    /**
     * A Wi-Fi device takes precedence over a BLE device. With neither recorded, the title shows
     * the localized disconnect text in the disconnected state.
     */
    private void showConnectedDevice() {
        WifiDevice wifiDevice = mGlobalInfo.getWifiDevice();
        BLEDevice bleDevice = mGlobalInfo.getBLEDevice();

        if (wifiDevice != null) {
            String ssid = wifiDevice.getDeviceName();
            sendWifiConnUpdateMsg(Device.DEVICE_STATE_CONNECT, ssid);
        } else if (bleDevice != null) {
            String deviceName = bleDevice.getDeviceName();
            sendBLEConnUpdateMsg(Device.DEVICE_STATE_CONNECT, deviceName);
        } else {
            String deviceName = getResources().getString(R.string.disconnect);
            sendBLEConnUpdateMsg(Device.DEVICE_STATE_DISCON, deviceName);
        }
    }

    /**
     * Blocking camera probe, run from the executor. While SettingsActivity.sIsUpdating is set it
     * returns false without touching any state or the dialog. Success needs both prepareSession
     * and checkWifiConnection to return true.
     */
    private boolean wifiConnection() {
        boolean result = false;

        if (!SettingsActivity.sIsUpdating) {
            if (mCamera == null) {
                // The MyCamera object is created lazily and kept across probes until a failed
                // probe or a disconnect clears it.
                mCamera = new MyCamera();
            }
            Log.i(TAG, "before prepareSession");
            if (mCamera.getSDKsession().prepareSession() && mCamera.getSDKsession().checkWifiConnection()) {
                Log.i(TAG, "prepareSession success");
                result = true;

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // WifiManager reports the SSID wrapped in double quotes, and they are stripped
                // here; for example, "\"MyCam\"" becomes MyCam.
                String ssid = wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
                WifiDevice wifiDevice = new WifiDevice(0, ssid);

                // The camera is initialised and published to GlobalInfo before the UI message and
                // the settings calls that follow.
                mCamera.initCamera();
                mGlobalInfo.setWifiCamera(mCamera);
                mGlobalInfo.setWifiDevice(wifiDevice);

                sendWifiConnUpdateMsg(Device.DEVICE_STATE_CONNECT, ssid);
                // Sends the initial settings, the time sync and the idle time to the newly
                // connected camera.
                mCameraSetting.initCameraSetting();
                mCameraSetting.syncTime();
                mCameraSetting.setIdleTime();
                checkFirstTimeWifi();
            } else {
                // On failure the camera and GlobalInfo's Wi-Fi fields are cleared, so the next
                // probe starts with a new MyCamera.
                mCamera = null;
                mGlobalInfo.setWifiCamera(null);
                mGlobalInfo.setWifiDevice(null);
            }

            Log.i(TAG, "leave wifiConnection");
            // Closes any progress dialog whatever the outcome, once the probe has run.
            dismissProgressDialog();
        }

        return result;
    }

    /**
     * Shows the switching dialog, which closes after 20 s at most. If Wi-Fi is already up it only
     * redraws the title. Over BLE it tells the camera to turn on Wi-Fi, then opens the system
     * Wi-Fi picker 10 s later so the user can join the camera's network. With no link, only the
     * dialog is shown.
     */
    private void connectCameraWifi() {
        showProgressDialog(getString(R.string.switching));
        if (mGlobalInfo.isWifiDeviceConnected()) {
            Log.i(TAG, "connectCameraWifi isWifiDeviceConnected");
            sendWifiConnUpdateMsg(Device.DEVICE_STATE_CONNECT, mGlobalInfo.getWifiDevice().getDeviceName());
        } else if (mGlobalInfo.isBLEDeviceConnected()) {
            Log.i(TAG, "connectCameraWifi BLEDeviceConnected");
            String bleName = "\"" + mGlobalInfo.getBLEDevice().getDeviceName() + "\"";
            mBluetoothConnect.cameraWifiOn();
            // give the camera time to bring up its access point before opening the Wi-Fi picker
            mProgressHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                }
            }, TIME_DELAY_SWITCH_MODE);
        }
        Log.i(TAG, "connectCameraWifi end");
    }

    /**
     * Stores the current BSSID and SSID in the Wi-Fi history only if that BSSID is not yet
     * recorded, so reconnecting to the same access point adds no duplicate.
     */
    private void checkFirstTimeWifi() {
        String bssid = WifiUtil.getBSSID(this);
        String ssid = WifiUtil.getSSID(this);
        Log.i(TAG, ssid + "\t" + bssid);

        if (!mConnectedHistory.isConnectedWifi(GlobalInfo.WIFI_HISTORY, bssid)) {
            mConnectedHistory.saveConnectedWifi(GlobalInfo.WIFI_HISTORY, bssid, ssid);
        }
    }

    private void drawTitle(boolean bleConnect, int connectioinState, String deviceName) {
        int width = (int) getResources().getDimension(R.dimen.activity_list_circle_width);
        int height = (int) getResources().getDimension(R.dimen.activity_list_circle_height);
        
        // Leaves the title unchanged if the status-circle dimensions resolve to zero or less.
        if (width <= 0 || height <= 0) {
            return;
        }

        mConnectedDeviceName.setText(deviceName);

        // Enabled and disabled only change the button background and text colour. Taps still go
        // through MSGID_BLE_CHECK and MSGID_TO_NEXT_ACT, which check GlobalInfo again. Over BLE,
        // Remote and Switch look enabled; over Wi-Fi, everything except Remote does.
        if (connectioinState == Device.DEVICE_STATE_CONNECT) {
            if (bleConnect) {
                mConnectedDeviceState.setImageResource(R.mipmap.bt_conn_6);
                mRemoteButton.setBackgroundResource(R.mipmap.button_enable);
                mRemoteButton.setTextColor(Color.BLACK);
                mLiveViewButton.setBackgroundResource(R.mipmap.button_disable);
                mLiveViewButton.setTextColor(Color.GRAY);
                mSettingsButton.setBackgroundResource(R.mipmap.button_disable);
                mSettingsButton.setTextColor(Color.GRAY);
                mSwitchButton.setBackgroundResource(R.mipmap.button_enable);
                mSwitchButton.setTextColor(Color.BLACK);
            } else {
                mConnectedDeviceState.setImageResource(R.mipmap.wifi_conn_6);
                mRemoteButton.setBackgroundResource(R.mipmap.button_disable);
                mRemoteButton.setTextColor(Color.GRAY);
                mLiveViewButton.setBackgroundResource(R.mipmap.button_enable);
                mLiveViewButton.setTextColor(Color.BLACK);
                mSettingsButton.setBackgroundResource(R.mipmap.button_enable);
                mSettingsButton.setTextColor(Color.BLACK);
                mPlaybackButton.setBackgroundResource(R.mipmap.button_enable);
                mSwitchButton.setBackgroundResource(R.mipmap.button_enable);
                mSwitchButton.setTextColor(Color.BLACK);
            }

            mReloadButton.setVisibility(View.GONE);
        } else {
            mConnectedDeviceState.setImageDrawable(null);
            mRemoteButton.setBackgroundResource(R.mipmap.button_disable);
            mRemoteButton.setTextColor(Color.GRAY);
            mLiveViewButton.setBackgroundResource(R.mipmap.button_disable);
            mLiveViewButton.setTextColor(Color.GRAY);
            mSettingsButton.setBackgroundResource(R.mipmap.button_disable);
            mSettingsButton.setTextColor(Color.GRAY);
            mSwitchButton.setBackgroundResource(R.mipmap.button_disable);
            mSwitchButton.setTextColor(Color.GRAY);

            mReloadButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null listener leaves that button out.
     */
    private void showAlertDialog(int message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        if (positiveListener != null) {
            builder.setPositiveButton(R.string.positive_button, positiveListener);
        }
        if (negativeListener != null) {
            builder.setNegativeButton(R.string.negative_button, negativeListener);
        }

        // Not cancelable, so the only way out is a button, which makes sure the chain's listeners
        // run.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Each call posts its own 20 s dismiss, which closes whichever dialog is current when it
     * fires. For example, two calls 5 s apart leave the second dialog on screen for 15 s.
     */
    private void showProgressDialog(String message) {
        mProgressDialog = ProgressDialog.show(this, "", message, false);
        mProgressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        }, TIMEOUT_SWITCH_MODE);
    }

    /**
     * Does nothing when no dialog has been shown yet or when the current one is already closed.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The send methods below only wrap their arguments in a Bundle. All the handling happens in
     * mActivityHandler.
     */
    private void sendAppStartMsg() {
        Bundle bundle = new Bundle();
        sendActivityMsg(MSGID_APP_START, bundle);
    }

    private void sendAppResumeMsg() {
        Bundle bundle = new Bundle();
        sendActivityMsg(MSGID_APP_RESUME, bundle);
    }

    /**
     * The target screen travels under the key nextAct and is read back after the prerequisite
     * check.
     */
    private void sendBLECheckMsg(int nextAct) {
        Bundle bundle = new Bundle();
        bundle.putInt("nextAct", nextAct);
        sendActivityMsg(MSGID_BLE_CHECK, bundle);
    }

    /**
     * A BLE update carries the state under conn and the label under name.
     */
    private void sendBLEConnUpdateMsg(int connectionState, String deviceName) {
        Bundle bundle = new Bundle();
        bundle.putInt("conn", connectionState);
        bundle.putString("name", deviceName);
        sendActivityMsg(MSGID_BLE_CONN_UPDATE, bundle);
    }

    /**
     * A Wi-Fi update uses the key ssid rather than name. MSGID_WIFI_CONN_UPDATE reads that key.
     */
    private void sendWifiConnUpdateMsg(int connectionState, String ssid) {
        Bundle bundle = new Bundle();
        bundle.putInt("conn", connectionState);
        bundle.putString("ssid", ssid);
        sendActivityMsg(MSGID_WIFI_CONN_UPDATE, bundle);
    }

    private void sendChgActMsg(int nextAct) {
        Bundle bundle = new Bundle();
        bundle.putInt("nextAct", nextAct);
        sendActivityMsg(MSGID_TO_NEXT_ACT, bundle);
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * This is how the executor's probes reach the views.
     */
    private Handler mActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage " + msg.what);
            switch (msg.what) {
                case MSGID_APP_START:
                    // Passes the 10 s timeout and this activity as its callback. Any connection
                    // update message closes the dialog.
                    mIndetermineDialog = new IndetermineDialog(MainActivity.this, R.string.loading, MainActivity.this, INDETERMINATE_DIALOG_TIMEOUT);
                    mIndetermineDialog.showIndetermineDialog();
                    // The probe runs off the main thread because prepareSession blocks. The Future
                    // is kept for cancellation in onDestroy.
                    mStartFuture = mExecutor.submit(new StartRunnable(), null);
                    break;
                case MSGID_APP_RESUME:
                    showConnectedDevice();
                    break;
                case MSGID_BLE_CHECK:
                    // Every navigation first needs Bluetooth on, location on and the permission
                    // granted. On failure the chain restarts at the Bluetooth step, and the
                    // requested screen is not kept, so the user has to tap again once the chain is
                    // done.
                    if (checkBLEPermission()) {
                        int nextAct = msg.getData().getInt("nextAct");
                        // Only known screen codes are forwarded; any other value is dropped.
                        switch (nextAct) {
                            case DEVICE_LIST:
                            case REMOTE_PAGE:
                            case PLAYBACK_PAGE:
                            case LIVE_VIEW:
                            case SETTINGS_PAGE:
                            case WIFI_SETUP:
                            case LOCAL_PLAYBACK_PAGE:
                                sendChgActMsg(nextAct);
                                break;
                            default:
                                break;
                        }
                    } else {
                        mPermissionState = PERMISSION_STATE_BLE;
                        requestBLEPermission();
                    }
                    break;
                case MSGID_BLE_CONN_UPDATE:
                    int connState = msg.getData().getInt("conn");
                    String deviceName = msg.getData().getString("name");

                    // Any connection update closes the startup dialog and stops scanning before
                    // the title is redrawn.
                    mIndetermineDialog.removeIndetermineDialog();
                    mBluetoothConnect.scanLeDevice(false);
                    drawTitle(true, connState, deviceName);
                    break;
                case MSGID_WIFI_CONN_UPDATE:
                    int conn = msg.getData().getInt("conn");
                    String ssid = msg.getData().getString("ssid");

                    mIndetermineDialog.removeIndetermineDialog();
                    mBluetoothConnect.scanLeDevice(false);
                    drawTitle(false, conn, ssid);
                    break;
                case MSGID_TO_NEXT_ACT:
                    int nextAct = msg.getData().getInt("nextAct");
                    switch (nextAct) {
                        case DEVICE_LIST:
                            startNextActivity(DeviceListActivity.class, DEVICE_LIST, null);
                            break;
                        case REMOTE_PAGE:
                            Log.i(TAG, "mRemoteButton " + mRemoteButton.getBackground().getConstantState() + " " + getResources().getDrawable(R.mipmap.button_enable).getConstantState());
                            // The remote page needs BLE. With Wi-Fi up, the user is offered to
                            // switch the camera out of Wi-Fi mode; with no link, the device list
                            // opens instead.
                            if (mGlobalInfo.isWifiDeviceConnected()) {
                                showAlertDialog(R.string.alert_turn_off_wifi, mWifiTurnOffPosListener, mWifiTurnOnNegListener);
                            } else if (mGlobalInfo.isBLEDeviceConnected()) {
                                startNextActivity(RemoteActivity.class, REMOTE_PAGE, null);
                            } else {
                                startNextActivity(DeviceListActivity.class, DEVICE_LIST, null);
                            }
                            break;
                        case PLAYBACK_PAGE:
                            // Full-screen chooser. The camera option looks enabled only with
                            // Wi-Fi, while local playback is always available.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.FullScreenDialog);
                            View customView = getLayoutInflater().inflate(R.layout.dialog_select_playback_location, null);
                            Button cameraBtn = (Button) customView.findViewById(R.id.btn_camera_playback);
                            Button localBtn = (Button) customView.findViewById(R.id.btn_local_playback);
                            if (mGlobalInfo.isWifiDeviceConnected()) {
                                cameraBtn.setBackgroundResource(R.mipmap.button_enable);
                                cameraBtn.setTextColor(Color.BLACK);
                            }
                            builder.setView(customView);
                            final AlertDialog dialog = builder.show();

                            cameraBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Camera playback needs Wi-Fi. Over BLE the user is offered to
                                    // turn Wi-Fi on; with no link the device list opens. The
                                    // chooser closes in every case.
                                    if (mGlobalInfo.isWifiDeviceConnected()) {
                                        startNextActivity(PlaybackActivity.class, PLAYBACK_PAGE, null);
                                    } else if (mGlobalInfo.isBLEDeviceConnected()) {
                                        showAlertDialog(R.string.alert_turn_on_wifi, mWifiTurnOnPosListener, mWifiTurnOnNegListener);
                                    } else {
                                        startNextActivity(DeviceListActivity.class, DEVICE_LIST, null);
                                    }
                                    dialog.dismiss();
                                }
                            });
                            localBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startNextActivity(LocalPlaybackActivity.class, LOCAL_PLAYBACK_PAGE, null);
                                    dialog.dismiss();
                                }
                            });

                            break;
                        case LIVE_VIEW:
                            Log.i(TAG, "mLiveViewButton " + mLiveViewButton.getBackground().getConstantState() + " " + getResources().getDrawable(R.mipmap.button_enable).getConstantState());
                            // Live view and settings follow the same rule: Wi-Fi opens the page,
                            // BLE offers to turn Wi-Fi on, and no link opens the device list.
                            if (mGlobalInfo.isWifiDeviceConnected()) {
                                startNextActivity(LiveViewActivity.class, LIVE_VIEW, null);
                            } else if (mGlobalInfo.isBLEDeviceConnected()) {
                                showAlertDialog(R.string.alert_turn_on_wifi, mWifiTurnOnPosListener, mWifiTurnOnNegListener);
                            } else {
                                startNextActivity(DeviceListActivity.class, DEVICE_LIST, null);
                            }
                            break;
                        case SETTINGS_PAGE:
                            Log.i(TAG, "mSettingsButton " + mSettingsButton.getBackground().getConstantState() + " " + getResources().getDrawable(R.mipmap.button_enable).getConstantState());
                            if (mGlobalInfo.isWifiDeviceConnected()) {
                                startNextActivity(SettingsActivity.class, SETTINGS_PAGE, null);
                            } else if (mGlobalInfo.isBLEDeviceConnected()) {
                                showAlertDialog(R.string.alert_turn_on_wifi, mWifiTurnOnPosListener, mWifiTurnOnNegListener);
                            } else {
                                startNextActivity(DeviceListActivity.class, DEVICE_LIST, null);
                            }
                            break;
                        case WIFI_SETUP:
                            Log.i(TAG, "mSwitchButton " + mSwitchButton.getBackground().getConstantState() + " " + getResources().getDrawable(R.mipmap.button_enable).getConstantState());
                            // Switch toggles the link. BLE is checked first and leads to the
                            // turn-on-Wi-Fi offer; Wi-Fi leads to the turn-off offer; with no link
                            // nothing happens.
                            if (GlobalInfo.getInstance().isBLEDeviceConnected()) {
                                showAlertDialog(R.string.alert_turn_on_wifi, mWifiTurnOnPosListener, mWifiTurnOnNegListener);
                            } else if (mGlobalInfo.isWifiDeviceConnected()) {
                                showAlertDialog(R.string.alert_turn_off_wifi, mWifiTurnOffPosListener, mWifiTurnOnNegListener);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void sendActivityMsg(int msgID, Bundle bundle) {
        // Message.obtain reuses a pooled message. sendMessage queues it on the main thread, so
        // this may be called from any thread.
        Message msg = Message.obtain();
        msg.what = msgID;
        msg.setData(bundle);
        mActivityHandler.sendMessage(msg);
    }

    /**
     * Ensures a folder named after the app exists at the root of external storage. It returns
     * false when storage is not mounted or mkdirs fails; onCreate ignores the result.
     */
    private boolean createFolder() {
        boolean returnValue = false;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name) + "/";
            File file = new File(path);

            if (file.exists() || file.mkdirs()) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "mBluetoothReceiver " + intent);
            if (intent.getAction().equals(BluetoothReceiver.ACTION_DEVICE_FOUND)) {
                String deviceName = intent.getExtras().getString("name");
                String deviceAddress = intent.getExtras().getString("addr");
                Log.i(TAG, "ACTION_DEVICE_FOUND " + deviceName + "\t" + deviceAddress);
                // Auto-connects only to addresses already in the connected history, only when no
                // Wi-Fi camera is connected, and only while no child screen is in front.
                if (mConnectedHistory.isDeviceInConnectedHistory(GlobalInfo.CONNECTED_HISTORY, deviceAddress)) {
                    if (!mGlobalInfo.isWifiDeviceConnected()) {
                        if (mForegroundCode == 0) {
                            mBluetoothConnect.connectToDevice(deviceAddress);
                        }
                    }
                }
            } else if (intent.getAction().equals(BluetoothReceiver.ACTION_DEVICE_CONNECT)) {
                dismissProgressDialog();
                // The name comes from GlobalInfo. If no BLE device is recorded, only the progress
                // dialog closes and the title is not redrawn.
                BLEDevice bleDevice = GlobalInfo.getInstance().getBLEDevice();
                if (bleDevice != null) {
                    String deviceName = bleDevice.getDeviceName();
                    sendBLEConnUpdateMsg(Device.DEVICE_STATE_CONNECT, deviceName);
                }
            } else if (intent.getAction().equals(BluetoothReceiver.ACTION_DEVICE_DISCON)) {
                String deviceName = getResources().getString(R.string.disconnect);
                sendBLEConnUpdateMsg(Device.DEVICE_STATE_DISCON, deviceName);
            } else if (intent.getAction().equals(BluetoothReceiver.ACTION_DEVICE_DATA_ACK)) {
                byte[] data = intent.getByteArrayExtra("data");
                // The first byte is the index of the checksum byte, so it must be at least 0 and
                // less than the length. For example, {3, a, b, c} passes with index 3, while a
                // 4-byte array starting with 4 is rejected.
                if (data == null || data.length == 0 || data[0] < 0 || data[0] >= data.length) {
                    return;
                }
                // Unless the remote page is in front, a reply whose computed checksum equals
                // data[data[0]] closes the GATT link.
                if (mForegroundCode != REMOTE_PAGE) {
                    if (mBluetoothConnect.calculateChksum(data, data[0]) == data[data[0]]) {
                        disconnectBluetooth();
                    }
                }
            }
        }
    };

    BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "mWifiReceiver " + intent);
            if (intent.getAction().equals(WifiReceiver.ACTION_WIFI_CONNECT)) {
                // A connect broadcast that arrives right after this activity asked the camera to
                // leave Wi-Fi mode is consumed once rather than treated as a new connection. The
                // flag is also cleared in onPause. The camera's session is tried and cleared only on
                // the executor thread, after any start or reload probe that is still running.
                if (mIsTurnOffWifi) {
                    mIsTurnOffWifi = false;
                } else {
                    mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            wifiConnection();
                        }
                    });
                }
            } else if (intent.getAction().equals(WifiReceiver.ACTION_WIFI_DISCON)) {
                // The reset is queued on the executor behind any running probe, so it cannot be
                // overwritten by a probe that started earlier. A later connect probe can still set
                // the state again.
                final String ssid = getResources().getString(R.string.disconnect);
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        mCamera = null;
                        mGlobalInfo.setWifiCamera(null);
                        mGlobalInfo.setWifiDevice(null);
                        sendWifiConnUpdateMsg(Device.DEVICE_STATE_DISCON, ssid);
                    }
                });
                // Playback and live view always close with a toast. Settings closes only when no
                // update is running. Every other screen, and this screen on its own, stays as it
                // is.
                switch (mForegroundCode) {
                    case PLAYBACK_PAGE:
                    case LIVE_VIEW:
                        finishActivity(mForegroundCode);
                        Toast.makeText(MainActivity.this, R.string.msg_wifi_disconnected, Toast.LENGTH_SHORT).show();
                        return;
                    case SETTINGS_PAGE:
                        break;
                    default:
                        return;
                }
                if (!SettingsActivity.sIsUpdating) {
                    finishActivity(mForegroundCode);
                    Toast.makeText(MainActivity.this, R.string.msg_wifi_disconnected, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Called when the startup dialog times out with no connection update; stops the BLE scan.
     */
    @Override
    public void IndetermineDialogTimeout() {
        mBluetoothConnect.scanLeDevice(false);
    }

    DialogInterface.OnClickListener mBluetoothTurnOnPosListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Turns the adapter on directly, then goes on to the next step of the chain.
            if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
            requestBLEPermission();
        }
    };

    DialogInterface.OnClickListener mBluetoothTurnOnNegListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Declining skips Bluetooth and goes on to the location step.
            requestBLEPermission();
        }
    };

    DialogInterface.OnClickListener mGpsTurnOnPosListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            int gpsOn = 0;
            try {
                gpsOn = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // Opens the system location settings only if location is still off. The chain is not
            // resumed from this listener.
            if (gpsOn == 0) {
                Intent gpsOptionIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(gpsOptionIntent);
            }
        }
    };

    DialogInterface.OnClickListener mGpsTurnOnNegListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Declining location goes on to the permission step.
            requestBLEPermission();
        }
    };

    DialogInterface.OnClickListener mWifiTurnOnPosListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Turns the phone's Wi-Fi on if it is off, then starts the camera switch.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            connectCameraWifi();
        }
    };

    /**
     * Declining does nothing beyond closing the dialog.
     */
    DialogInterface.OnClickListener mWifiTurnOnNegListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    };

    DialogInterface.OnClickListener mWifiTurnOffPosListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Log.i(TAG, "wifi turn off");
            // Acts only while a Wi-Fi camera is connected. It sends the turn-off command, marks
            // the next connect broadcast to be swallowed and restarts the BLE scan 10 s later so
            // the camera can be reached over BLE.
            if (mGlobalInfo.isWifiDeviceConnected()) {
                showProgressDialog(getString(R.string.switching));
                mCameraSetting.turnOffWifiMode();
                mIsTurnOffWifi = true;
                mProgressHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startBLEScan();
                    }
                }, TIME_DELAY_SWITCH_MODE);
            }
        }
    };

    DialogInterface.OnClickListener mWifiSetPasswordPosListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Opens settings with the set-password action only while a Wi-Fi camera is connected.
            if (mGlobalInfo.isWifiDeviceConnected()) {
                startNextActivity(SettingsActivity.class, SETTINGS_PAGE, ACTION_SET_PASSWORD);
            }
        }
    };

    /**
     * Every navigation button sends a BLE check message, so each tap first passes the Bluetooth
     * and location prerequisites.
     */
    View.OnClickListener mDeviceListButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendBLECheckMsg(DEVICE_LIST);
        }
    };

    View.OnClickListener mRemoteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendBLECheckMsg(REMOTE_PAGE);
        }
    };

    View.OnClickListener mPlaybackButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendBLECheckMsg(PLAYBACK_PAGE);
        }
    };

    View.OnClickListener mLiveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendBLECheckMsg(LIVE_VIEW);
        }
    };

    View.OnClickListener mSettingsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendBLECheckMsg(SETTINGS_PAGE);
        }
    };

    View.OnClickListener mSwitchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Switch is sent as WIFI_SETUP, which chooses a direction from the current link.
            sendBLECheckMsg(WIFI_SETUP);
        }
    };

    /**
     * Unlike the navigation buttons, Reload skips the BLE prerequisite check and goes straight to
     * the Wi-Fi probe.
     */
    View.OnClickListener mReloadButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showProgressDialog(getString(R.string.loading));
            // Runs the blocking Wi-Fi probe on the executor thread. On success the dialog is
            // dismissed by wifiConnection; otherwise it closes after its 20 s timeout.
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (!wifiConnection()) {
                        // Toast needs a Looper thread, so the failure message is posted back to
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, R.string.msg_wifi_reconnect_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    };
}
