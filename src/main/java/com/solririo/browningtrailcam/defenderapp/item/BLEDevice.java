package com.solririo.browningtrailcam.defenderapp.item;

/**
 * Adds an address and a signal strength to the base state and name.
 */
public class BLEDevice extends Device{

    private String mDeviceAddress ;
    private int mDeviceRssi;

    /**
     * The type argument becomes the connection state, one of the Device.DEVICE_STATE_* values.
     */
    public BLEDevice(int type,String name,String address,int rssi){
        super.setConnectionState(type);
        super.setDeviceName(name);
        mDeviceAddress = address;
        mDeviceRssi = rssi;
    }

    @Override
    public void setConnectionState(int type){
        super.setConnectionState(type);
    }

    @Override
    public int getConnectionState(){
        return super.getConnectionState();
    }

    @Override
    public void setDeviceName(String name){
        super.setDeviceName(name);
    }

    @Override
    public String getDeviceName(){
        return super.getDeviceName();
    }

    public void setDeviceAddress(String address){
        mDeviceAddress = address;
    }

    public String getDeviceAddress(){
        return mDeviceAddress;
    }

    public void  setDeviceRssi(int rssi){
        mDeviceRssi  = rssi;
    }

    /**
     * Returns the signal strength as given, with no range check.
     */
    public int getmDeviceRssi(){
        return mDeviceRssi;
    }
}
