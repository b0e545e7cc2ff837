/*
 * A Wi-Fi device entry that adds nothing to Device; its constructor just sets the initial
 * connection state and name.
 */
package com.solririo.browningtrailcam.defenderapp.item;

public class WifiDevice extends Device {
    public WifiDevice(int state,String name){
        super.setConnectionState(state);
        super.setDeviceName(name);
    }

    /**
     * These overrides only delegate to Device.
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
}
