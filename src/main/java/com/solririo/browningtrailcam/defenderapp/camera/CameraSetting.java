/*
 * Wraps the property interface of one connected Wi-Fi camera in a single shared instance.
 * initCameraSetting must run first to pick up the camera, its property client and the
 * file-operation helper. After that, each getter or setter maps to one numeric property code
 * through four private helpers, which turn a missing client or a camera exception into -1, false
 * or null. The class also keeps a sliding window over the camera's file list, moved by half a page
 * and sent to the camera as a range command, drives the firmware upload, prepare and update steps,
 * and formats the phone's best last-known location for the camera or the app.
 */
package com.solririo.browningtrailcam.defenderapp.camera;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;

import com.lannotix.wcmapp3.SDKAPI.FileOperation;
import com.lannotix.wcmapp3.camera.MyCamera;
import com.lannotix.wificam.customer.ICatchWificamProperty;
import com.lannotix.wificam.customer.exception.IchCameraModeException;
import com.lannotix.wificam.customer.exception.IchDevicePropException;
import com.lannotix.wificam.customer.exception.IchInvalidSessionException;
import com.lannotix.wificam.customer.exception.IchSocketException;
import com.lannotix.wificam.customer.exception.IchStorageFormatException;
import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.item.BLEDevice;
import com.solririo.browningtrailcam.defenderapp.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraSetting {
    // Location Format
    /**
     * location format instance
     */
    public static final int LOCATION_FORMAT_CAMERA = 0;
    /**
     * Values for the format argument of getLocation; any other value gives null when a fix exists.
     */
    public static final int LOCATION_FORMAT_APP = 1;

    // Number of file track page file max limit
    public static final int SET_NUM_FILE = 800;
    private static final int EMPTY_SPACE_CELL = -2;
    private static final int APP_VERSION = -1;

    // Setting Properties
    /**
     * setting properties
     */
    private static final int OPERATION_MODE = 0xD730;
    private static final int PHOTO_QUALITY = 0xD731;
    private static final int VIDEO_QUALITY = 0xD732;
    private static final int VIDEO_LENGTH = 0xD733;
    private static final int PICTURE_DELAY = 0xD734;
    private static final int MULTISHOT_MODE = 0xD735;
    private static final int TEMPERATURE_UNIT = 0xD736;
    private static final int IMAGE_DATA_STRIP = 0xD738;
    private static final int TIMELAPSE_FREQUENCE = 0xD739;
    private static final int TIMELAPSE_PERIOD = 0xD73A;
    private static final int IR_FLASH_POWER = 0xD73B;
    private static final int SMART_IR_VIDEO = 0xD73C;
    private static final int SD_CARD_MANAGEMENT = 0xD73D;
    private static final int DEFAULT_SETTINGS = 0xD73E;
    private static final int DELETE_ALL = 0xD73F;

    // Camera Commands
    /**
     * camera commands
     */
    private static final int IS_FILE_READY = 0xD751;
    private static final int RESET = 0xD750;
    private static final int PREPARE_FIRMWARE_UPDATE = 0xD740;
    private static final int UPDATE_FIRMWARE = 0xD741;

    // Camera Information
    /**
     * camera information
     */
    private static final int CAMERA_NAME = 0xD832;
    private static final int FIRMWARE_VERSION = 0xD833;

    // File Management
    /**
     * file management
     */
    private static final int MAX_FILES = 0xD820;
    private static final int START_INDEX_FOR_RANGE = 0xD821;
    private static final int FILE_LIST_DELETE = 0xD822;

    // Synchronization
    /**
     * synchronization
     */
    private static final int SYNC_TIME = 0xD831;
    private static final int SYNC_GPS = 0xD830;

    // Wi-FI Commands
    /**
     * wi-fi commands
     */
    private static final int WIFI_PASSWORD = 0xD835;

    private static final String FIRMWARE_NAME = "brnbtc90.BRN";
    private static final int BLE_VERSION = 0xD834;
    private static final String BLE_NAME = "BLECAM.bin";
    private static final String NEW_FIRMWARE_DATE = "G12200";


    private static final int CAMERA_COMMAND_WIFI_APP_IDEL_TIME = 90;
    private static final int CAMERA_COMMAND_WIFI = 0xD710;
    private static final int CAMERA_COMMAND_WIFI_TURN_OFF = 1;
    private static final int CAMERA_COMMAND_WIFI_SAVE_SETTINGS = 2;
    private static final int CAMERA_COMMAND_APP_IN_IDEL = 0xD711;


    /**
     * All three handles stay null until initCameraSetting finds a camera, and the private helpers
     * treat a null property client as failure.
     */
    private MyCamera mCamera;
    private ICatchWificamProperty mCameraProperty;
    private FileOperation mFileOperation;
    /**
     * Created lazily by getInstance, so every caller shares the same camera handles and the same
     * file-list window.
     */
    private static CameraSetting instance;
    /**
     * Inclusive first and last indices of the current file-list window; both are 0 until an offset
     * method runs.
     */
    private int mFileListStart;
    private int mFileListEnd;

    private CameraSetting() {
    }

    /**
     * get instance
     *
     * @return instance
     */
    public static CameraSetting getInstance() {
        if (instance == null) {
            instance = new CameraSetting();
        }
        return instance;
    }


    /**
     * initiate the properties and get the camera
     */
    public void initCameraSetting() {
        // Must be called again after the global camera changes, because the handles are cached
        // here and not looked up per call.
        mCamera = GlobalInfo.getInstance().getWifiCamera();
        if (mCamera != null) {
            mCameraProperty = mCamera.getCameraPropertyClint();
            mFileOperation = FileOperation.getInstance();
            mFileOperation.initICatchWificamPlayback();
        }
    }

    /**
     * get operation mode
     *
     * @return operation mode
     */
    public int getOperationMode() {
        return this.getPropertyValue(OPERATION_MODE);
    }

    /**
     * set operation mode
     *
     * @param value operation mode
     * @return true is success
     */
    public boolean setOperationMode(int value) {
        return this.setPropertyValue(OPERATION_MODE, value);
    }

    public int getPhotoQuality() {
        return this.getPropertyValue(PHOTO_QUALITY);
    }

    public boolean setPhotoQuality(int value) {
        return this.setPropertyValue(PHOTO_QUALITY, value);
    }

    public int getVideoQuality() {
        return this.getPropertyValue(VIDEO_QUALITY);
    }

    public boolean setVideoQuality(int value) {
        return this.setPropertyValue(VIDEO_QUALITY, value);
    }

    public int getVideoLength() {
        return this.getPropertyValue(VIDEO_LENGTH);
    }

    public boolean setVideoLength(int value) {
        return this.setPropertyValue(VIDEO_LENGTH, value);
    }

    public int getPictureDelay() {
        return this.getPropertyValue(PICTURE_DELAY);
    }

    public boolean setPictureDelay(int value) {
        return this.setPropertyValue(PICTURE_DELAY, value);
    }

    public int getMultishotMode() {
        return this.getPropertyValue(MULTISHOT_MODE);
    }

    public boolean setMultishotMode(int value) {
        return this.setPropertyValue(MULTISHOT_MODE, value);
    }

    public int getTemperatureUnit() {
        return this.getPropertyValue(TEMPERATURE_UNIT);
    }

    public boolean setTemperatureUnit(int value) {
        return this.setPropertyValue(TEMPERATURE_UNIT, value);
    }

    public int getImageDataStrip() {
        return this.getPropertyValue(IMAGE_DATA_STRIP);
    }

    public boolean setImageDataStrip(int value) {
        return this.setPropertyValue(IMAGE_DATA_STRIP, value);
    }

    public int getTimelapseFrequence() {
        return this.getPropertyValue(TIMELAPSE_FREQUENCE);
    }

    public boolean setTimelapseFrequence(int value) {
        return this.setPropertyValue(TIMELAPSE_FREQUENCE, value);
    }

    public int getTimelapsePeriod() {
        return this.getPropertyValue(TIMELAPSE_PERIOD);
    }

    public boolean setTimelapsePeriod(int value) {
        return this.setPropertyValue(TIMELAPSE_PERIOD, value);
    }

    public int getIrFlashPower() {
        return this.getPropertyValue(IR_FLASH_POWER);
    }

    public boolean setIrFlashPower(int value) {
        return this.setPropertyValue(IR_FLASH_POWER, value);
    }

    public int getSmartIrVideo() {
        return this.getPropertyValue(SMART_IR_VIDEO);
    }

    public boolean setSmartIrVideo(int value) {
        return this.setPropertyValue(SMART_IR_VIDEO, value);
    }

    public int getSdCardManagement() {
        return this.getPropertyValue(SD_CARD_MANAGEMENT);
    }

    public boolean setSdCardManagement(int value) {
        return this.setPropertyValue(SD_CARD_MANAGEMENT, value);
    }

    /**
     * Always writes 1 to the default-settings property; the value written is fixed and does not
     * come from the caller.
     */
    public boolean setDefaultSettings() {
        return this.setPropertyValue(DEFAULT_SETTINGS, 1);
    }

    public boolean formatSDCard() {
        try {
            // Unlike the property helpers, this dereferences mCamera directly. It returns false
            // only when the action client throws one of the four caught exceptions.
            return mCamera.getcameraActionClient().formatStorage();
        } catch (IchStorageFormatException e) {
            e.printStackTrace();
        } catch (IchCameraModeException e) {
            e.printStackTrace();
        } catch (IchInvalidSessionException e) {
            e.printStackTrace();
        } catch (IchSocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean syncTime() {
        // yyyy MM dd HH mm ss
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy MM dd HH mm ss", Locale.US);
        String nowTime = simpleDateFormat.format(new Date());
        return this.setStringPropertyValue(SYNC_TIME, nowTime);
    }

    // this function is for setting the camera idle time
    public boolean setIdleTime() {
        // Sends the fixed value CAMERA_COMMAND_WIFI_APP_IDEL_TIME; the caller cannot choose the
        // time.
        return this.setPropertyValue(CAMERA_COMMAND_APP_IN_IDEL, CAMERA_COMMAND_WIFI_APP_IDEL_TIME);
    }

    public boolean syncGps(String location) {
        return this.setStringPropertyValue(SYNC_GPS, location);
    }

    public String getCameraName() {
        String name = this.getStringPropertyValue(CAMERA_NAME);
        // fall back to the name of the connected BLE device
        if (name==null){
            BLEDevice device = GlobalInfo.getInstance().getBLEDevice();
            if (device!=null){
                name = device.getDeviceName();
            }else{
                // With no camera reply and no recorded BLE device, the result is an empty string,
                // never null.
                name ="";
            }
        }
        return name;
    }

    /**
     * Only digits 0-9, uppercase letters and spaces, 1 to 10 characters, are accepted. Anything
     * else returns false without contacting the camera.
     */
    public boolean setCameraName(String name) {
        // pad to 10 characters with spaces
        if (name.matches("^[0-9 A-Z]{1,10}$")) {
            // Example: "CAM 1" has 5 characters, so 5 spaces are appended and the camera always
            // receives exactly 10 characters.
            if (name.length() < 10) {
                StringBuilder nameBuilder = new StringBuilder(name);
                int emptySpace = 10 - name.length();
                for (int i = 0; i < emptySpace; i++) {
                    nameBuilder.append(" ");
                }
                name = nameBuilder.toString();
            }
            return this.setStringPropertyValue(CAMERA_NAME, name);
        }
        return false;
    }

    public String getWifiPassword() {
        return this.getStringPropertyValue(WIFI_PASSWORD);
    }

    public boolean setWifiPassword(String password) {
        return this.setStringPropertyValue(WIFI_PASSWORD, password);
    }

    public String getLocation(Context context, int format) {
        String location = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked, and only their cached fixes; no new fix is requested,
        // so the result can be stale or missing.
        List<String> providers = locationManager.getProviders(true);
        Location gps_location = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // Keeps the fix with the smallest accuracy radius, that is, the most precise one among
            // the providers that have a fix.
            if (gps_location == null || l.getAccuracy() < gps_location.getAccuracy()) {
                gps_location = l;
            }
        }
        if (gps_location == null) {
            // With no cached fix from any provider, the localized "unknown" string is returned
            // instead of coordinates.
            location = context.getString(R.string.unknown);
        } else {
            double longitude = gps_location.getLongitude();
            double latitude = gps_location.getLatitude();
            String lonDir = longitude > 0 ? "E" : "W";
            String latDir = latitude > 0 ? "N" : "S";
            switch (format) {
                case LOCATION_FORMAT_CAMERA:
                    int degreeLong = (int) longitude;
                    int minuteLong = (int) ((longitude - degreeLong) * 60);
                    // The third field is the leftover fraction of a minute times 10000, truncated,
                    // not true seconds. Example: latitude 45.5125 gives 45 degrees, 0.5125*60 =
                    // 30.75, so 30 minutes, then 0.75*10000 = 7500.
                    int secondLong = (int) (((longitude - degreeLong) * 60 - minuteLong) * 10000);
                    int degreeLati = (int) latitude;
                    int minuteLati = (int) ((latitude - degreeLati) * 60);
                    int secondLati = (int) (((latitude - degreeLati) * 60 - minuteLati) * 10000);
                    location = String.format(Locale.US, "%s %d %d %d %s %d %d %d",
                            latDir, degreeLati, minuteLati, secondLati, lonDir, degreeLong, minuteLong, secondLong);
                    break;
                case LOCATION_FORMAT_APP:
                    // %G prints six significant digits, so 45.5125 appears as "45.5125" after its
                    // direction letter.
                    location = String.format(Locale.US, "(%s%G , %s%G)",
                            latDir, latitude, lonDir, longitude);
                    break;
            }
        }
        return location;
    }

    /**
     * Reads the count as a string property. A null or non-numeric reply, as from a lost session,
     * gives -1.
     */
    public int getTotalNumFile() {
        try {
            return Integer.parseInt(this.getStringPropertyValue(MAX_FILES));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isFileListStart() {
        // Only the window's start index is checked; no call is made to the camera.
        if (mFileListStart == 0) {
            return true;
        }
        return false;
    }

    public boolean isFileListEnd() {
        // Each call queries the camera for the total. When that query fails, the total is -1 and
        // this compares the end index against -2.
        if (mFileListEnd == this.getTotalNumFile() - 1) {
            return true;
        }
        return false;
    }

    public boolean offsetNextFileList() {
        int total = this.getTotalNumFile();
        if (total < 0) {
            return false;
        }
        // A list that fits in one window is shown whole, so no range command is sent. With a total
        // of 0 the window becomes 0 to -1.
        if (total <= SET_NUM_FILE) {
            mFileListStart = 0;
            mFileListEnd = total - 1;
            return true;
        }
        // Example with 2000 files: from start 0 the window becomes 400 to 1199. From start 1000,
        // the end 2199 is clamped to 1999 and the start is pulled back to 1200, so the window
        // stays 800 long.
        int tmpStart = mFileListStart + SET_NUM_FILE / 2;
        int tmpEnd = tmpStart + SET_NUM_FILE - 1;
        if (tmpEnd >= total) {
            tmpEnd = total - 1;
        }
        if (tmpEnd == total - 1) {
            tmpStart = total - SET_NUM_FILE;
        }
        mFileListStart = tmpStart;
        mFileListEnd = tmpEnd;
        // The command text is the start index and the window size separated by a space, for
        // example "1200 800". The size is always SET_NUM_FILE, even when the end index was
        // clamped.
        String setRange = mFileListStart + " " + SET_NUM_FILE;
        Log.i("offsetFileListRange", mFileListStart + "-" + mFileListEnd + " \"" + setRange + "\" " + total);
        return this.setStringPropertyValue(START_INDEX_FOR_RANGE, setRange);
    }

    public boolean offsetPreviousFileList() {
        int total = this.getTotalNumFile();
        if (total < 0) {
            return false;
        }
        if (total <= SET_NUM_FILE) {
            mFileListStart = 0;
            mFileListEnd = total - 1;
            return true;
        }
        // Example: from start 200 the start would be -200, so it is clamped to 0 and the end reset
        // to 799. From start 1200 the window becomes 800 to 1599.
        int tmpStart = mFileListStart - SET_NUM_FILE / 2;
        int tmpEnd = tmpStart + SET_NUM_FILE - 1;
        if (tmpStart < 0) {
            tmpStart = 0;
        }
        if (tmpStart == 0) {
            tmpEnd = SET_NUM_FILE - 1;
        }
        mFileListStart = tmpStart;
        mFileListEnd = tmpEnd;
        String setRange = mFileListStart + " " + SET_NUM_FILE;
        Log.i("offsetFileListRange", mFileListStart + "-" + mFileListEnd + " \"" + setRange + "\" " + total);
        return this.setStringPropertyValue(START_INDEX_FOR_RANGE, setRange);
    }

    public boolean isFileListReady() {
        // Only an exact reply of 1 counts as ready; the -1 returned on failure reads as not ready.
        return this.getPropertyValue(IS_FILE_READY) == 1;
    }

    public boolean deleteCommand(String path) {
        // Drops the first 6 characters of the path before sending the rest as the delete argument.
        path = TextUtils.substring(path, 6, path.length());
       return this.setStringPropertyValue(FILE_LIST_DELETE, path);
    }

    public boolean saveSettings() {
        // Saving settings and turning Wi-Fi off use the same command property and differ only in
        // the value written.
        return this.setPropertyValue(CAMERA_COMMAND_WIFI, CAMERA_COMMAND_WIFI_SAVE_SETTINGS);
    }

    public boolean turnOffWifiMode() {
        return this.setPropertyValue(CAMERA_COMMAND_WIFI,CAMERA_COMMAND_WIFI_TURN_OFF);
    }

    public String getFirmwareVersion() {
        return this.getStringPropertyValue(FIRMWARE_VERSION);
    }

    public String[] getFirmwareDetails(String firmwareVersion) {
        String[] firmware = new String[2];
        // The model is the text from index 4 up to the first space, and the date is everything
        // after that space. Example: "abcdM1 G1" gives "M1" and "G1".
        String model = TextUtils.substring(firmwareVersion, 4, TextUtils.indexOf(firmwareVersion, " "));
        String date = TextUtils.substring(firmwareVersion, TextUtils.indexOf(firmwareVersion, " ") + 1, firmwareVersion.length());
        firmware[0] = model;
        firmware[1] = date;
        return firmware;
    }


    public boolean needUpdateFirmware(String firmwareDate) {
        // Uses lexicographic String order. Example: "G12200".compareTo("G11999") is positive
        // because '2' > '1' at index 2, so an update is needed. An equal or later string gives
        // false.
        if (NEW_FIRMWARE_DATE.compareTo(firmwareDate) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean uploadFirmwareFile(Context context) {
        boolean success = false;
        File tmpFile1 = null;
        File tmpFile2 = null;
        try {
            tmpFile1 = FileUtil.copyFileFromAssets(context, FIRMWARE_NAME, context.getFilesDir().getCanonicalPath());
            Log.i("firmware", tmpFile1.getCanonicalPath());
            // Each asset is first copied into the app's files directory, because the upload call
            // takes a file path.
            success = mFileOperation.uploadFile(tmpFile1.getCanonicalPath(), tmpFile1.getName());
            tmpFile2 = FileUtil.copyFileFromAssets(context, BLE_NAME, context.getFilesDir().getCanonicalPath());
            Log.i("ble", tmpFile2.getCanonicalPath());

            // The second file is uploaded only when the first upload succeeded, since && stops at
            // a false left side.
            if (success && mFileOperation.uploadFile(tmpFile2.getCanonicalPath(), tmpFile2.getName())) {
                success = true;
            } else {
                success = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The temporary copies are deleted by name from the files directory whether the
            // uploads succeeded, failed or threw.
            if (tmpFile1 != null) {
                Log.i("del firm", "" + context.deleteFile(tmpFile1.getName()));
            }
            if (tmpFile2 != null) {
                Log.i("del ble", "" + context.deleteFile(tmpFile2.getName()));
            }
        }
        return success;
    }

    public boolean prepareUpdateFirmware() {
        int propertyValue = 0;
        int trailTime = 0;
        // Writing 0 starts the preparation. The loop then polls while the reply stays 0, for at
        // most 5 reads, sleeping 1 second after each read. This blocks the calling thread for up
        // to about 5 seconds.
        this.setPropertyValue(PREPARE_FIRMWARE_UPDATE, 0);
        while (propertyValue == 0 && trailTime < 5) {
            propertyValue = this.getPropertyValue(PREPARE_FIRMWARE_UPDATE);
            trailTime++;
            Log.i("prepare fw", trailTime + " : " + propertyValue);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Only a final reply of 1 counts as ready. A timeout that still reads 0, or a failed read
        // of -1, returns false.
        if (propertyValue != 1) {
            return false;
        }
        return true;
    }

    public boolean updateFirmware(){
       // Must follow a successful prepareUpdateFirmware. It writes 0 to the update property and
       // reports only whether that write was accepted.
       return this.setPropertyValue(UPDATE_FIRMWARE, 0);
    }


    private int getPropertyValue(int property) {
        // -1 is returned when there is no property client or any of the four camera exceptions is
        // thrown, so callers cannot tell a failure from a stored value of -1.
        int value = -1;
        if (mCameraProperty != null) {
            try {
                value = mCameraProperty.getCurrentPropertyValue(property);
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    private boolean setPropertyValue(int property, int value) {
        if (mCameraProperty != null) {
            try {
                // Returns the camera's own success flag. A missing client or a caught exception
                // falls through to false.
                return mCameraProperty.setPropertyValue(property, value);
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private String getStringPropertyValue(int property) {
        if (mCameraProperty != null) {
            try {
                // Returns whatever the client gives; a missing client or a caught exception yields
                // null, which getCameraName and getTotalNumFile handle.
                return mCameraProperty.getCurrentStringPropertyValue(property);
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private boolean setStringPropertyValue(int property, String value) {
        if (mCameraProperty != null) {
            try {
                // Same failure rules as setPropertyValue: any missing client or caught exception
                // gives false, and nothing is retried.
                return mCameraProperty.setStringPropertyValue(property, value);
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
