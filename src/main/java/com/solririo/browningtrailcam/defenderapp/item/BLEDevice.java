/*
 * A Bluetooth LE device entry that adds a hardware address and a signal strength (RSSI) to the
 * name and connection state kept by Device.
 */
package com.solririo.browningtrailcam.defenderapp.item;

public class BLEDevice extends Device{

    private String mDeviceAddress ;
    private int mDeviceRssi;

    /**
     * The state is one of the Device.DEVICE_STATE_* values.
     */
    public BLEDevice(int state,String name,String address,int rssi){
        super.setConnectionState(state);
        super.setDeviceName(name);
        mDeviceAddress = address;
        mDeviceRssi = rssi;
    }

    /**
     * These overrides only delegate to Device, so the behaviour is the same as the base class.
     */
    @Override
    public void setConnectionState(int state){
        super.setConnectionState(state);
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
     * Returns the RSSI set by the constructor or by setDeviceRssi.
     */
    public int getmDeviceRssi(){
        return mDeviceRssi;
    }
}
