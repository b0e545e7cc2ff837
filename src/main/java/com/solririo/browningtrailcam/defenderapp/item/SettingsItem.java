/*
 * Describes one camera setting entry with an ID from the constants below, a display name, its
 * option labels and an integer current option.
 */
package com.solririo.browningtrailcam.defenderapp.item;

public class SettingsItem {

	/**
	 * Setting IDs run from 1 to 20, and 0 is left for the empty item.
	 */
	public static final int OPERATION_MODE = 1;
	public static final int PHOTO_QUALITY = 2;
	public static final int VIDEO_QUALITY = 3;
	public static final int VIDEO_LENGTH = 4;
	public static final int PICTURE_DELAY = 5;
	public static final int MULTISHOT_MODE = 6;
	public static final int TEMPERATURE_UNIT = 7;
	public static final int IMAGE_DATA_STRIP = 8;
	public static final int TIMELAPSE_FREQUENCE = 9;
	public static final int TIMELAPSE_PERIOD = 10;
	public static final int IR_FLASH_POWER = 11;
	public static final int SMART_IR_VIDEO = 12;
	public static final int SD_CARD_MANAGEMENT = 13;
	public static final int DEFAULT_SETTINGS = 14;
	public static final int DELETE_ALL = 15;
	public static final int SYNC_GPS = 16;
	public static final int CAMERA_NAME = 17;
	public static final int WIFI_PASSWORD = 18;
	public static final int UPDATE_FIRMWARE = 19;
	public static final int APP_VERSION = 20;

	private int mID;
	private String mName;
	private String[] mOptionList;
	/**
	 * Not set by the constructor, so a new item starts at 0.
	 */
	private int mCurrentOption;

	public SettingsItem(int id, String name, String[] optionsList) {
		mID = id;
		mName = name;
		mOptionList = optionsList;

	}

	public int getID() {
		return mID;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Returns the stored array itself, so callers that change its elements change this item.
	 */
	public String[] getOptionList() {
		return mOptionList;
	}

	public void setOptionList(String[] optionList) {
		this.mOptionList = optionList;
	}

	public int getCurrentOption() {
		return mCurrentOption;
	}

	public void setCurrentOption(int mCurrentOption) {
		this.mCurrentOption = mCurrentOption;
	}

	private static SettingsItem sEmptyItem;

	/**
	 * While sEmptyItem is null, each call returns a new item with ID 0, an empty name and a single
	 * empty option.
	 */
	public static SettingsItem getEmptyItem() {
		return sEmptyItem == null ? new SettingsItem(0, "", new String[] { "" }) : sEmptyItem;
	}

}
