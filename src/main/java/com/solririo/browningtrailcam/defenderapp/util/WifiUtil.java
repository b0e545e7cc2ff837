/*
 * Static helpers around WifiManager that read the current network's SSID, BSSID and signal bar,
 * and add, join or remove saved networks by SSID. SSIDs are wrapped in quotes, as
 * WifiConfiguration stores them, before a network is added or matched. Joining and removing act
 * only on the first saved entry whose SSID matches. Each call looks up the Wi-Fi service from the
 * given context.
 */
package com.solririo.browningtrailcam.defenderapp.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class WifiUtil {
    public static String getSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo != null) {
            String ssid = wifiInfo.getSSID();
            // WifiInfo reports the SSID wrapped in double quotes when it decodes as UTF-8;
            // removing every quote gives the bare name, so "Cam1" in quotes becomes Cam1.
            return ssid.replaceAll("\"","");
        }
        else {
            return null;
        }
    }

    public static String getBSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo != null) {
            return wifiInfo.getBSSID();
        }
        else {
            return null;
        }
    }

    /**
     * calculateSignalLevel maps the RSSI onto 0 to numLevels-1, so 5 levels gives 0 to 4; -1 means
     * there is no connection info.
     */
    public static int getCurrentSignalLevel(Context context, int numLevels) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo != null) {
            return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numLevels);
        }
        else {
            return -1;
        }
    }

    public static boolean createConfiguredWifi(Context context, String ssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // A quoted SSID and a quoted key mark them as text rather than hex.
        wifiConfig.SSID = "\"" + ssid + "\"";
        // An empty or null password gives an open network. Otherwise it is a WPA/WPA2 personal
        // network that accepts CCMP or TKIP pairwise ciphers, and those plus WEP group ciphers.
        if(TextUtils.isEmpty(password)) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        else {
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            wifiConfig.preSharedKey = "\"" + password + "\"";
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int netId = wifiManager.addNetwork(wifiConfig);
        // addNetwork returns -1 on failure, otherwise the new network id, which is discarded;
        // connectConfiguredWifi finds the network again by SSID.
        return netId != -1;
    }

    public static boolean connectConfiguredWifi(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String formatSsid = "\"" + ssid + "\"";
        boolean ret = false;
        List<WifiConfiguration> configuredWifiList = wifiManager.getConfiguredNetworks();
        // null while Wi-Fi is off: no network to connect to.
        if (configuredWifiList == null) {
            return false;
        }
        for(WifiConfiguration configuredWifi : configuredWifiList) {
            if(configuredWifi.SSID != null && configuredWifi.SSID.equals(formatSsid)) {
                // Drops the current link first; enableNetwork with true disables the other saved
                // networks, so reconnect joins this one. The result is true only if both calls
                // succeed, and a missing SSID also gives false.
                wifiManager.disconnect();
                if(wifiManager.enableNetwork(configuredWifi.networkId, true) && wifiManager.reconnect()) {
                    ret = true;
                }
                else {
                    ret = false;
                }
                break;
            }
        }

        return ret;
    }

    public static boolean clearConfiguredWifi(Context context, String ssid) {
        Log.i("clearWifi", ssid);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String nssid = String.format("\"%s\"", ssid);
        boolean ret = false;
        List<WifiConfiguration> configuredWifiList = wifiManager.getConfiguredNetworks();
        if (configuredWifiList == null) {
            return false;
        }
        for(WifiConfiguration configuredWifi : configuredWifiList) {
            if(configuredWifi.SSID != null && configuredWifi.SSID.equals(nssid)) {
                // Removal counts only if the saved list is then written out too; a missing SSID or
                // a null list gives false.
                if(wifiManager.removeNetwork(configuredWifi.networkId) && wifiManager.saveConfiguration()) {
                    ret =  true;
                }
                else {
                    ret = false;
                }
                break;
            }
        }

        return ret;
    }

}
