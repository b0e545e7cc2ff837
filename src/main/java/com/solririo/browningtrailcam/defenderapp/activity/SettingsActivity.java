/*
 * Shows a list of trail-camera settings and lets the user change them through dialogs, passing
 * each change to the shared CameraSetting singleton. onCreate initialises that singleton and
 * builds the rows from string resources and the camera's current values. The click listener routes
 * each row by its ID to an option-list, confirmation, name or password dialog. Option, name,
 * GPS-sync and restore changes raise mSettingChanged, and onPause then calls saveSettings once.
 * Firmware update, SD formatting and restoring defaults run in AsyncTask subclasses that report
 * back with short MessageDialog prompts, while sIsUpdating stays raised during a firmware update.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.adapter.SettingsListAdapter;
import com.solririo.browningtrailcam.defenderapp.camera.CameraSetting;
import com.solririo.browningtrailcam.defenderapp.dialog.MessageDialog;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.item.SettingsItem;
import com.solririo.browningtrailcam.defenderapp.util.WifiUtil;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";
    /**
     * Passed as the last argument of every done/fail MessageDialog in this activity; its unit and
     * effect are defined by MessageDialog.
     */
    private static final long PROMPT_TIMEOUT = 1000;
    /**
     * Public and static, so it is visible outside this activity and outlives any one instance. It
     * is set true in UpdateFirmwareAsyncTask only after the upload succeeds, and reset in
     * onPostExecute, onCancelled and onDestroy.
     */
    public static boolean sIsUpdating = false;

    /**
     * Fetched in onCreate; every camera read and write on this screen goes through this one
     * object.
     */
    private CameraSetting mCameraSetting;
    /**
     * Index chosen in the open option-list dialog. One field serves every such dialog, so
     * showOptionListDialog reseeds it each time a dialog opens.
     */
    private int mSelectedOption;
    /**
     * Dirty flag: raised after a change and cleared by onPause once it has called saveSettings, so
     * a visit that changes nothing triggers no save.
     */
    private boolean mSettingChanged;
    /**
     * Row model shared with the adapter. Its order is fixed in initSettingList, which depends on
     * the option rows being at indices 0 to 12.
     */
    private ArrayList<SettingsItem> mSettingList;
    private SettingsListAdapter mSettingsAdapter;
    /**
     * Dispatches on the item's ID rather than on the position, so rows whose ID matches no case,
     * and APP_VERSION, ignore clicks.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes mSettingList directly because the adapter was built on this
            // same list.
            final SettingsItem item = mSettingList.get(position);
            switch (item.getID()) {
                // Settings chosen from an option list
                case SettingsItem.OPERATION_MODE:
                case SettingsItem.PHOTO_QUALITY:
                case SettingsItem.VIDEO_QUALITY:
                case SettingsItem.VIDEO_LENGTH:
                case SettingsItem.PICTURE_DELAY:
                case SettingsItem.MULTISHOT_MODE:
                case SettingsItem.TEMPERATURE_UNIT:
                case SettingsItem.IMAGE_DATA_STRIP:
                case SettingsItem.TIMELAPSE_FREQUENCE:
                case SettingsItem.TIMELAPSE_PERIOD:
                case SettingsItem.IR_FLASH_POWER:
                case SettingsItem.SMART_IR_VIDEO:
                case SettingsItem.SD_CARD_MANAGEMENT:
                    showOptionListDialog(item);
                    break;
                // Actions that need a confirmation
                case SettingsItem.DEFAULT_SETTINGS:
                case SettingsItem.DELETE_ALL:
                case SettingsItem.SYNC_GPS:
                    showConfirmDialog(item);
                    break;
                case SettingsItem.CAMERA_NAME:
                    showInputNameDialog(item);
                    break;
                case SettingsItem.WIFI_PASSWORD:
                    showInputPasswordDialog(item);
                    break;
                case SettingsItem.UPDATE_FIRMWARE:
                    // Reads the camera's firmware version and splits it with getFirmwareDetails.
                    // Only details[1] decides whether an update is offered. When
                    // needUpdateFirmware returns false the click does nothing, and no message is
                    // shown.
                    String firmware = mCameraSetting.getFirmwareVersion();
                    Log.i(TAG, "firmware " + firmware);
                    String[] details = mCameraSetting.getFirmwareDetails(firmware);
                    Log.i(TAG, "details " + details[0] + "\t" + details[1]);
                    if (mCameraSetting.needUpdateFirmware(details[1])) {
                        showConfirmDialog(item);
                    }
                    break;

                // Informational row; clicking it has no effect.
                case SettingsItem.APP_VERSION:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // initCameraSetting must run before initSettingList, which reads the current values,
        // location and name from this singleton.
        mCameraSetting = CameraSetting.getInstance();
        mCameraSetting.initCameraSetting();

        ListView settingsListView = (ListView) findViewById(R.id.settings_list);
        // The list must exist before the adapter is built, because the adapter keeps this list.
        // Later edits to its items appear after notifyDataSetChanged.
        initSettingList();
        mSettingsAdapter = new SettingsListAdapter(this, mSettingList);
        settingsListView.setAdapter(mSettingsAdapter);
        settingsListView.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Saves only when something changed. The result of saveSettings is only logged, and the flag
     * is cleared even on failure, so a failed save is not retried at the next pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        boolean saved;
        if (mSettingChanged) {
            saved = mCameraSetting.saveSettings();
            mSettingChanged = false;
            Log.i(TAG, "Setting saved: " + saved);
        }

    }

    @Override
    protected void onDestroy() {
        // Lowers the update flag when this screen is destroyed, even if the firmware task never
        // reached onPostExecute.
        sIsUpdating = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling has finished the activity, so the exit uses
        // trans_right_out and the screen underneath uses trans_none.
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    /**
     * Builds 22 rows in a fixed order. Indices 0–12 are option settings. 13 and 14 are the
     * default-settings and delete-all actions, 15 is GPS sync and 16 is the camera name. Rows
     * 17–20 are four spacers, and 21 is the app version.
     */
    private void initSettingList() {
        mSettingList = new ArrayList<>();
        SettingsItem item;

        item = new SettingsItem(SettingsItem.OPERATION_MODE, getString(R.string.operation_mode),
                getResources().getStringArray(R.array.operation_mode));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.PHOTO_QUALITY, getString(R.string.photo_quality),
                getResources().getStringArray(R.array.photo_quality));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.VIDEO_QUALITY, getString(R.string.video_quality),
                getResources().getStringArray(R.array.video_quality));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.VIDEO_LENGTH, getString(R.string.video_length),
                getResources().getStringArray(R.array.video_length));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.PICTURE_DELAY, getString(R.string.picture_delay),
                getResources().getStringArray(R.array.picture_delay));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.MULTISHOT_MODE, getString(R.string.multishot_mode),
                getResources().getStringArray(R.array.multishot_mode));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.TEMPERATURE_UNIT, getString(R.string.temperature_unit),
                getResources().getStringArray(R.array.temperature_unit));
        mSettingList.add(item);
        // The on_off array is shared by three rows: image data strip, smart IR video and SD card
        // management.
        item = new SettingsItem(SettingsItem.IMAGE_DATA_STRIP, getString(R.string.image_data_strip),
                getResources().getStringArray(R.array.on_off));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.TIMELAPSE_FREQUENCE, getString(R.string.timelapse_frequence),
                getResources().getStringArray(R.array.timelapse_frequence));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.TIMELAPSE_PERIOD, getString(R.string.timelapse_period),
                getResources().getStringArray(R.array.timelapse_period));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.IR_FLASH_POWER, getString(R.string.ir_flash_power),
                getResources().getStringArray(R.array.ir_flash_power));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.SMART_IR_VIDEO, getString(R.string.smart_ir_video),
                getResources().getStringArray(R.array.on_off));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.SD_CARD_MANAGEMENT, getString(R.string.sd_card_management),
                getResources().getStringArray(R.array.on_off));
        mSettingList.add(item);
        // These two rows open confirmation dialogs, not a picker, yet still carry a resource array
        // as their option list.
        item = new SettingsItem(SettingsItem.DEFAULT_SETTINGS, getString(R.string.default_settings),
                getResources().getStringArray(R.array.default_settings));
        mSettingList.add(item);
        item = new SettingsItem(SettingsItem.DELETE_ALL, getString(R.string.delete_all),
                getResources().getStringArray(R.array.delete_all));
        mSettingList.add(item);
        // A single-element option list serves as the row's display text. Here it holds the
        // location in the app format.
        item = new SettingsItem(SettingsItem.SYNC_GPS, getString(R.string.sync_gps),
                new String[]{mCameraSetting.getLocation(this, CameraSetting.LOCATION_FORMAT_APP)});
        mSettingList.add(item);
        // Trimmed here. The name dialog and the restore task trim the name the same way before
        // showing or comparing it.
        item = new SettingsItem(SettingsItem.CAMERA_NAME, getString(R.string.camera_name),
                new String[]{mCameraSetting.getCameraName().trim()});
        mSettingList.add(item);
        // Four spacer rows separate the camera name from the app version.
        mSettingList.add(SettingsItem.getEmptyItem());
        mSettingList.add(SettingsItem.getEmptyItem());
        mSettingList.add(SettingsItem.getEmptyItem());
        mSettingList.add(SettingsItem.getEmptyItem());
        // The version text is a literal in code, not read from the package.
        item = new SettingsItem(SettingsItem.APP_VERSION, getString(R.string.app_version), new String[]{"1.0.2.1705230"});
        mSettingList.add(item);

        // get current camera configuration
        mSettingList.get(0).setCurrentOption(mCameraSetting.getOperationMode());
        // These fixed indices must match the insertion order above. Adding a row before index 12
        // would give the values to the wrong rows. Each getter's value is used as an index into
        // that row's option array.
        mSettingList.get(1).setCurrentOption(mCameraSetting.getPhotoQuality());
        mSettingList.get(2).setCurrentOption(mCameraSetting.getVideoQuality());
        mSettingList.get(3).setCurrentOption(mCameraSetting.getVideoLength());
        mSettingList.get(4).setCurrentOption(mCameraSetting.getPictureDelay());
        mSettingList.get(5).setCurrentOption(mCameraSetting.getMultishotMode());
        mSettingList.get(6).setCurrentOption(mCameraSetting.getTemperatureUnit());
        mSettingList.get(7).setCurrentOption(mCameraSetting.getImageDataStrip());
        mSettingList.get(8).setCurrentOption(mCameraSetting.getTimelapseFrequence());
        mSettingList.get(9).setCurrentOption(mCameraSetting.getTimelapsePeriod());
        mSettingList.get(10).setCurrentOption(mCameraSetting.getIrFlashPower());
        mSettingList.get(11).setCurrentOption(mCameraSetting.getSmartIrVideo());
        mSettingList.get(12).setCurrentOption(mCameraSetting.getSdCardManagement());
    }

    /**
     * Opens a single-choice list with the current option checked. Taps are recorded in
     * mSelectedOption only, and nothing is written until Save. For example, with video length at
     * index 1, tapping 3 and saving calls setVideoLength(3), sets the row to 3 and redraws it.
     * Tapping 1 again and saving makes no call.
     */
    private void showOptionListDialog(final SettingsItem item) {
        // Reseeded before showing, so a value left by an earlier dialog cannot leak into this one.
        mSelectedOption = item.getCurrentOption();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialog);
        builder.setSingleChoiceItems(item.getOptionList(), item.getCurrentOption(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedOption = which;
            }
        });
        builder.setPositiveButton(R.string.save_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Skips the write when the checked index did not change, so Save without a new
                // choice neither calls the camera nor marks the screen dirty.
                if (mSelectedOption != item.getCurrentOption()) {
                    switch (item.getID()) {
                        case SettingsItem.OPERATION_MODE:
                            mCameraSetting.setOperationMode(mSelectedOption);
                            break;
                        case SettingsItem.PHOTO_QUALITY:
                            mCameraSetting.setPhotoQuality(mSelectedOption);
                            break;
                        case SettingsItem.VIDEO_QUALITY:
                            mCameraSetting.setVideoQuality(mSelectedOption);
                            break;
                        case SettingsItem.VIDEO_LENGTH:
                            mCameraSetting.setVideoLength(mSelectedOption);
                            break;
                        case SettingsItem.PICTURE_DELAY:
                            mCameraSetting.setPictureDelay(mSelectedOption);
                            break;
                        case SettingsItem.MULTISHOT_MODE:
                            mCameraSetting.setMultishotMode(mSelectedOption);
                            break;
                        case SettingsItem.TEMPERATURE_UNIT:
                            mCameraSetting.setTemperatureUnit(mSelectedOption);
                            break;
                        case SettingsItem.IMAGE_DATA_STRIP:
                            mCameraSetting.setImageDataStrip(mSelectedOption);
                            break;
                        case SettingsItem.TIMELAPSE_FREQUENCE:
                            mCameraSetting.setTimelapseFrequence(mSelectedOption);
                            break;
                        case SettingsItem.TIMELAPSE_PERIOD:
                            mCameraSetting.setTimelapsePeriod(mSelectedOption);
                            break;
                        case SettingsItem.IR_FLASH_POWER:
                            mCameraSetting.setIrFlashPower(mSelectedOption);
                            break;
                        case SettingsItem.SMART_IR_VIDEO:
                            mCameraSetting.setSmartIrVideo(mSelectedOption);
                            break;
                        case SettingsItem.SD_CARD_MANAGEMENT:
                            mCameraSetting.setSdCardManagement(mSelectedOption);
                            break;
                    }
                    // No setter result is examined here. The row is updated and the change is
                    // marked for saving in every case.
                    mSettingChanged = true;
                    item.setCurrentOption(mSelectedOption);
                    mSettingsAdapter.notifyDataSetChanged();
                }
            }
        });
        // A null listener makes Cancel just dismiss the dialog, leaving mSelectedOption and the
        // row as they were.
        builder.setNegativeButton(R.string.negative_button, null);
        builder.create().show();
    }

    /**
     * Sets the message and positive action by item ID and adds Cancel for every case. For SYNC_GPS
     * with an unknown location it returns before building or showing any dialog.
     */
    private void showConfirmDialog(final SettingsItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialog);
        switch (item.getID()) {
            case SettingsItem.DEFAULT_SETTINGS:
                builder.setMessage(R.string.msg_default_settings);
                builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restoring defaults runs on a background thread and refreshes the rows
                        // when it completes.
                        new RestoreSettingsAsyncTask().execute();
                    }
                });
                break;
            case SettingsItem.DELETE_ALL:
                builder.setMessage(R.string.msg_format_sd);
                builder.setPositiveButton(R.string.format, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Formatting runs in the background. No progress dialog is shown, only the
                        // result prompt afterwards.
                        new FormatSDCardAsyncTask().execute();
                    }
                });
                break;
            case SettingsItem.SYNC_GPS:
                // Location is read in the camera's format here, while the list row is built in the
                // app's. The value shown in the row and the value synced can therefore be formatted
                // differently.
                final String location = mCameraSetting.getLocation(this, CameraSetting.LOCATION_FORMAT_CAMERA);
                // Compared against the localized unknown string. A match leaves the click silent,
                // and no dialog appears.
                if (location.equals(getString(R.string.unknown)))
                    return;
                builder.setMessage(R.string.msg_sync_gps);
                builder.setPositiveButton(R.string.sync, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the other actions, syncGps runs on the UI thread inside the click
                        // handler, with the location captured when the dialog was built.
                        boolean result = mCameraSetting.syncGps(location);
                        MessageDialog messageDialog;
                        if (result) {
                            messageDialog = new MessageDialog(SettingsActivity.this, R.string.done, null, PROMPT_TIMEOUT);
                            messageDialog.showMessageDialog();
                        } else {
                            messageDialog = new MessageDialog(SettingsActivity.this, R.string.fail, null, PROMPT_TIMEOUT);
                            messageDialog.showMessageDialog();
                        }
                        // Raised whether or not the sync succeeded, so onPause will call
                        // saveSettings either way.
                        mSettingChanged = true;
                    }
                });
                break;
            case SettingsItem.UPDATE_FIRMWARE:
                builder.setMessage(R.string.msg_update_firmware);
                builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new UpdateFirmwareAsyncTask().execute();
                    }
                });
                break;
        }
        builder.setNegativeButton(R.string.negative_button, null);
        // show() on the builder creates and displays the dialog in one step.
        builder.show();
    }

    /**
     * Collects a new camera name. The Save button is enabled only while the text matches the
     * allowed pattern. A changed name is sent to the camera. On success it also updates the global
     * Wi-Fi device name, the row and a toast. On failure nothing changes, and no message is shown.
     */
    private void showInputNameDialog(final SettingsItem item) {
        // The old name is trimmed but the typed text is not. "CAM1 " therefore differs from "CAM1"
        // and is sent with its trailing space, while the row shows the trimmed form.
        final String oldName = mCameraSetting.getCameraName().trim();

        // Set up the input
        final EditText input = new EditText(this);
        // Asks the keyboard for capitals. The AllCaps filter below enforces capitals regardless of
        // keyboard.
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        // Set filter
        InputFilter[] filters = new InputFilter[3];
        // Filters run in array order, each getting the previous one's output. The text is capped
        // at 10 characters and upper-cased before the character check. A typed 'a' reaches the
        // check as 'A' and is kept, while '-' is dropped.
        filters[0] = new InputFilter.LengthFilter(10);
        filters[1] = new InputFilter.AllCaps();
        filters[2] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only the first inserted character is checked
                String s = null;
                // Pasting "AB-" passes because only 'A' is examined. The Save pattern then rejects
                // the text and keeps the button disabled.
                if (start < end) {
                    char c = source.charAt(start);
                    if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && c != ' ')
                        s = "";
                }
                return s;
            }
        };
        input.setFilters(filters);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialog);
        builder.setTitle(R.string.title_camera_name);
        String message = getString(R.string.msg_camera_name);
        // The flagged fromHtml exists only from Android N, so older releases use the one-argument
        // form. Both render markup in the message resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            builder.setMessage(Html.fromHtml(message));
        }
        builder.setView(input);
        builder.setPositiveButton(R.string.save_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String cameraName = input.getText().toString();

                // Change only when a new name is entered
                if (!cameraName.equals(oldName)) {
                    // Apply the new name
                    boolean result = mCameraSetting.setCameraName(cameraName);
                    // On failure the global name, the row and the dirty flag are left unchanged.
                    if (result) {
                        // Keep the device's name in sync
                        GlobalInfo.getInstance().getWifiDevice().setDeviceName(cameraName);

                        mSettingChanged = true;
                        // Update the option list to show the new name
                        item.setOptionList(new String[]{cameraName.trim()});
                        mSettingsAdapter.notifyDataSetChanged();

                        // The toast shows the name exactly as typed, untrimmed.
                        String msg = getString(R.string.msg_change_name_success, cameraName);
                        Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.negative_button, null);

        final AlertDialog dialog = builder.create();
        // The dialog's buttons exist only once it is shown, so show() must come before the
        // getButton call below.
        dialog.show();

        // Disable the Save button since nothing has been entered yet
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // Rechecks the whole text after every edit against 1–10 digits, capital letters or spaces.
        // "" disables Save. "A B" and even "   " enable it, and a pasted "A-B" disables it.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().matches("^[0-9 A-Z]{1,10}$")) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * Offers three buttons. Save sends the typed password, Reset sends an empty one and Cancel
     * dismisses. After a successful write the row shows a placeholder, never the password. Neither
     * path raises mSettingChanged, so a password change alone triggers no save in onPause.
     */
    private void showInputPasswordDialog(final SettingsItem item) {
        // Set up the input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        // Set filter
        InputFilter[] filters = new InputFilter[3];
        // Caps the text at 31 characters, upper-cases it, then rejects the whole insertion if any
        // character is not a letter or digit. Pasting "AB1-2" drops all five characters.
        filters[0] = new InputFilter.LengthFilter(31);
        filters[1] = new InputFilter.AllCaps();
        filters[2] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (!Character.isLetterOrDigit(c)) {
                        return "";
                    }
                }

                return null;
            }
        };
        input.setFilters(filters);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialog);
        builder.setTitle(R.string.title_wifi_password);
        String message = getString(R.string.msg_wifi_password);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            builder.setMessage(Html.fromHtml(message));
        }
        builder.setView(input);
        builder.setPositiveButton(R.string.save_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = input.getText().toString();

                WifiUtil.getSSID(SettingsActivity.this);
                boolean result = mCameraSetting.setWifiPassword(password);
                if (result) {
                    // Update the option list to reflect the new password
                    item.setOptionList(new String[]{showWifiPassword()});
                    // The row text comes from showWifiPassword, which re-reads the password from
                    // CameraSetting after the write.
                    mSettingsAdapter.notifyDataSetChanged();

                    Toast.makeText(SettingsActivity.this, R.string.msg_change_password_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingsActivity.this, R.string.msg_change_password_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Reset is not governed by the Save enable rule and can be pressed at any time. It sends
        // an empty password, after which the row shows no_password if the camera reports one
        // empty.
        builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WifiUtil.getSSID(SettingsActivity.this);

                boolean result = mCameraSetting.setWifiPassword("");
                if (result) {
                    // Update the option list to reflect the new password
                    item.setOptionList(new String[]{showWifiPassword()});
                    mSettingsAdapter.notifyDataSetChanged();

                    Toast.makeText(SettingsActivity.this, R.string.msg_reset_password_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingsActivity.this, R.string.msg_reset_password_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.negative_button, null);

        final AlertDialog dialog = builder.create();
        // Must show before getButton, as in the name dialog.
        dialog.show();

        // Disable the Save button since nothing has been entered yet
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // Save is enabled only for 8–31 digits or capital letters. "ABC1234" has seven characters
        // and keeps it disabled, while "ABCD1234" enables it. Character.isLetterOrDigit also
        // admits non-ASCII letters that this pattern then rejects.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().matches("^[0-9A-Z]{8,31}$")) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * Finds the Wi-Fi password row by scanning for its ID. With isNotice it first shows an
     * explanatory prompt whose OK opens the password dialog. Otherwise it opens the password
     * dialog at once.
     */
    private void changeWifiPassword(boolean isNotice) {
        SettingsItem item = null;
        for (SettingsItem settingsItem : mSettingList) {
            if (settingsItem.getID() == SettingsItem.WIFI_PASSWORD) {
                item = settingsItem;
                break;
            }
        }

        if (isNotice) {
            final SettingsItem finalItem = item;
            // This prompt is built without the MyAlertDialog style used by the other dialogs here.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_set_wifi_password);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showInputPasswordDialog(finalItem);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else {
            showInputPasswordDialog(item);
        }
    }

    /**
     * Returns display text only: no_password when the stored password is null or empty, otherwise
     * the asterisk placeholder.
     */
    private String showWifiPassword() {
        String password = mCameraSetting.getWifiPassword();
        if (TextUtils.isEmpty(password)) {
            return getString(R.string.no_password);
        } else {
            return getString(R.string.asterisk);
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then prepares, uploads and starts the update in
     * sequence. Any failing stage returns false. Whatever the result, onPostExecute dismisses the
     * progress dialog, shows done or fail, clears sIsUpdating and finishes the activity.
     */
    class UpdateFirmwareAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The arguments make the dialog indeterminate and non-cancelable, so the user cannot
            // dismiss it while the task runs.
            mProgressDialog = ProgressDialog.show(SettingsActivity.this,
                    null, getString(R.string.preparing_update), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = mCameraSetting.prepareUpdateFirmware();
            Log.i(TAG, "async prepare " + result);
            if (result) {
                result = mCameraSetting.uploadFirmwareFile(getApplicationContext());
                Log.i(TAG, "async upload " + result);
                if (result) {
                    // The update flag is raised only after a successful upload, just before the
                    // update command is sent.
                    sIsUpdating = true;
                    // Progress value 1 switches the dialog's text to the updating message on the
                    // UI thread.
                    publishProgress(1);
                    result = mCameraSetting.updateFirmware();
                    try {
                        // Holds the background thread for 150,000 ms after the update command,
                        // whatever its result. An interrupt just prints the trace and returns
                        // early.
                        Thread.sleep(150000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return result;
                }
            }
            // Reached when preparing or uploading fails, in which case sIsUpdating was never
            // raised.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            MessageDialog dialog;
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            if (result) {
                dialog = new MessageDialog(SettingsActivity.this, R.string.done, null, PROMPT_TIMEOUT);
                dialog.showMessageDialog();
            } else {
                dialog = new MessageDialog(SettingsActivity.this, R.string.fail, null, PROMPT_TIMEOUT);
                dialog.showMessageDialog();
            }
            sIsUpdating = false;
            // The activity closes after either outcome.
            finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only value 1 is handled, and any other value leaves the message as it is.
            switch (values[0]) {
                case 1:
                    mProgressDialog.setMessage(getString(R.string.updating));
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            sIsUpdating = false;
        }
    }

    class FormatSDCardAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The boolean result decides whether the done or the fail prompt is shown. The rows
            // are not changed.
            return mCameraSetting.formatSDCard();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            MessageDialog dialog;
            if (result) {
                dialog = new MessageDialog(SettingsActivity.this, R.string.done, null, PROMPT_TIMEOUT);
                dialog.showMessageDialog();
            } else {
                dialog = new MessageDialog(SettingsActivity.this, R.string.fail, null, PROMPT_TIMEOUT);
                dialog.showMessageDialog();
            }
        }
    }

    /**
     * Calls setDefaultSettings and then re-reads every value into the rows by ID, both on the
     * background thread. The adapter is notified only in onPostExecute, on the UI thread.
     */
    class RestoreSettingsAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            mCameraSetting.setDefaultSettings();
            for (SettingsItem item : mSettingList) {
                switch (item.getID()) {
                    case SettingsItem.OPERATION_MODE:
                        item.setCurrentOption(mCameraSetting.getOperationMode());
                        break;
                    case SettingsItem.PHOTO_QUALITY:
                        item.setCurrentOption(mCameraSetting.getPhotoQuality());
                        break;
                    case SettingsItem.VIDEO_QUALITY:
                        item.setCurrentOption(mCameraSetting.getVideoQuality());
                        break;
                    case SettingsItem.VIDEO_LENGTH:
                        item.setCurrentOption(mCameraSetting.getVideoLength());
                        break;
                    case SettingsItem.PICTURE_DELAY:
                        item.setCurrentOption(mCameraSetting.getPictureDelay());
                        break;
                    case SettingsItem.MULTISHOT_MODE:
                        item.setCurrentOption(mCameraSetting.getMultishotMode());
                        break;
                    case SettingsItem.TEMPERATURE_UNIT:
                        item.setCurrentOption(mCameraSetting.getTemperatureUnit());
                        break;
                    case SettingsItem.IMAGE_DATA_STRIP:
                        item.setCurrentOption(mCameraSetting.getImageDataStrip());
                        break;
                    case SettingsItem.TIMELAPSE_FREQUENCE:
                        item.setCurrentOption(mCameraSetting.getTimelapseFrequence());
                        break;
                    case SettingsItem.TIMELAPSE_PERIOD:
                        item.setCurrentOption(mCameraSetting.getTimelapsePeriod());
                        break;
                    case SettingsItem.IR_FLASH_POWER:
                        item.setCurrentOption(mCameraSetting.getIrFlashPower());
                        break;
                    case SettingsItem.SMART_IR_VIDEO:
                        item.setCurrentOption(mCameraSetting.getSmartIrVideo());
                        break;
                    case SettingsItem.SD_CARD_MANAGEMENT:
                        item.setCurrentOption(mCameraSetting.getSdCardManagement());
                        break;
                    // The name and password rows hold display text, so they are rebuilt rather
                    // than given a new index.
                    case SettingsItem.CAMERA_NAME:
                        item.setOptionList(new String[]{mCameraSetting.getCameraName().trim()});
                        break;
                    case SettingsItem.WIFI_PASSWORD:
                        item.setOptionList(new String[]{showWifiPassword()});
                        break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Marks the screen dirty so onPause saves the restored defaults. The device name is
            // set from the untrimmed camera name, while the row shows the trimmed one.
            mSettingChanged = true;
            mSettingsAdapter.notifyDataSetChanged();
            GlobalInfo.getInstance().getWifiDevice().setDeviceName(mCameraSetting.getCameraName());
        }
    }
}
