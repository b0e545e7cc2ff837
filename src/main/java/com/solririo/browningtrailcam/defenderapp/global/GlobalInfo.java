/*
 * Holds app-wide connection state in one lazily created object: the current BLE device, the
 * current Wi-Fi device, the camera, the Bluetooth connection and a camera file list. Code
 * elsewhere stores each value with a setter and reads it back through getInstance. The connection
 * checks only test whether a device object is stored.
 */
package com.solririo.browningtrailcam.defenderapp.global;

import com.lannotix.wcmapp3.camera.MyCamera;
import com.lannotix.wificam.customer.type.ICatchFile;
import com.solririo.browningtrailcam.defenderapp.bluetooth.BluetoothConnect;
import com.solririo.browningtrailcam.defenderapp.item.BLEDevice;
import com.solririo.browningtrailcam.defenderapp.item.WifiDevice;

import java.util.List;

public class GlobalInfo {
    public static GlobalInfo instance;
    private BLEDevice mBLEDevice;
    private WifiDevice mWifiDevice;
    private MyCamera mCamera;
    private BluetoothConnect mBluetoothConnect;

    public static final String CONNECTED_HISTORY = "ConnectedHistory";
    public static final String WIFI_HISTORY = "WIFI_HISTORY";

    private GlobalInfo() {
    }

    /**
     * Creates the object on the first call and returns that same object on every later call.
     */
    public static GlobalInfo getInstance() {
        if(instance == null) {
            instance = new GlobalInfo();
        }
        return instance;
    }
    /**
     * for ICatchCam SDK
     */
    private List<ICatchFile> mFilelist;
    public void setBluetoothConnect(BluetoothConnect mBluetoothConnect) { this.mBluetoothConnect = mBluetoothConnect; }

    public BluetoothConnect getBluetoothConnect() { return mBluetoothConnect; }

    public void setBLEDevice(BLEDevice ble){
        mBLEDevice = ble;
    }

    public BLEDevice getBLEDevice(){
        return mBLEDevice;
    }

    public void setWifiCamera(MyCamera mCamera){
        this.mCamera = mCamera;
    }

    public MyCamera getWifiCamera(){
        return mCamera;
    }

    public void setWifiDevice(WifiDevice wifi){
        mWifiDevice = wifi;
    }

    public WifiDevice getWifiDevice(){
        return mWifiDevice;
    }

    public List<ICatchFile> getFilelist() {
        return mFilelist;
    }

    public void setFilelist(List<ICatchFile> mFilelist) {
        this.mFilelist = mFilelist;
    }

    /**
     * Returns true for any stored BLEDevice; its connection state field is not consulted, so
     * clearing the connection means setting the device to null.
     */
    public boolean isBLEDeviceConnected(){
        if(mBLEDevice == null){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Kept apart from mBLEDevice, so setting the current device to null leaves the last connected
     * one available.
     */
    private BLEDevice mLastConnectedBLEDevice;
    public void setLastConnectedBLEDevice(BLEDevice ble){
        mLastConnectedBLEDevice = ble;
    }

    public BLEDevice getLastConnectedBLEDevice(){
        return mLastConnectedBLEDevice;
    }

    /**
     * Like the BLE check, this is true for any stored WifiDevice, whatever its connection state.
     */
    public boolean isWifiDeviceConnected(){
        if(mWifiDevice == null){
            return false;
        }else{
            return true;
        }
    }
}
