/*
 * Base record for a device name and an integer connection state, which the BLE and Wi-Fi device
 * classes extend.
 */
package com.solririo.browningtrailcam.defenderapp.item;

public class Device {
    /**
     * The state codes run from 1 to 6. The setter does not check values against them, and a Device
     * built without a subclass constructor starts at 0.
     */
    public static final int DEVICE_STATE_FOUND = 1;
    public static final int DEVICE_STATE_CONNECT_FOUND = 2;
    public static final int DEVICE_STATE_CONNECT_NOTFOUND = 3;
    public static final int DEVICE_STATE_CONNECT = 4;
    public static final int DEVICE_STATE_DISCON = 5;
    public static final int DEVICE_STATE_NONE = 6;

    private int mConnectionState;
    private String mDeviceName;

    public void setConnectionState(int state){
        mConnectionState = state;
    }

    public int getConnectionState(){
        return mConnectionState;
    }

    public void setDeviceName(String name){ mDeviceName = name; }

    public String getDeviceName(){ return mDeviceName; }

}
