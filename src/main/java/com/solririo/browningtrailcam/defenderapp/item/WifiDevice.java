package com.solririo.browningtrailcam.defenderapp.item;

/**
 * A Wi-Fi device carries only the base connection state and name.
 */
public class WifiDevice extends Device {
    /**
     * The type argument is stored as the connection state.
     */
    public WifiDevice(int type,String name){
        super.setConnectionState(type);
        super.setDeviceName(name);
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
}
