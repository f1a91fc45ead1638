// Stand-in for the firmware's SettingsLib Wi-Fi access point: one network (by SSID) seen in a scan
// and/or saved, with its saved config, signal, and the current connection when it is the connected one.
package com.android.settingslib.wifi;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class AccessPoint {
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    /** RSSI value meaning the access point is not in range (signal unknown). */
    private static final int UNREACHABLE_RSSI = Integer.MIN_VALUE;

    private final Context mContext;
    private String mSsid;
    private String mBssid;
    private int mSecurity;
    private int mRssi = UNREACHABLE_RSSI;
    private WifiConfiguration mConfig;
    private WifiInfo mInfo;
    private NetworkInfo mNetworkInfo;

    public AccessPoint(Context context, WifiConfiguration config) {
        mContext = context;
        mConfig = config;
        mSsid = removeDoubleQuotes(config.SSID);
        mBssid = config.BSSID;
        mSecurity = getSecurity(config);
    }

    public AccessPoint(Context context, ScanResult result) {
        mContext = context;
        mSsid = result.SSID;
        mBssid = result.BSSID;
        mSecurity = getSecurity(result);
        mRssi = result.level;
    }

    /**
     * Attaches the saved config (when given) and, when the connection is to this network, the
     * connection info, network info and the connection's RSSI. Otherwise the connection is detached.
     */
    public void update(WifiConfiguration config, WifiInfo info, NetworkInfo networkInfo) {
        if (config != null) {
            mConfig = config;
            mSecurity = getSecurity(config);
        }
        if (info != null && matches(info)) {
            mInfo = info;
            mNetworkInfo = networkInfo;
            if (info.getBSSID() != null) {
                mBssid = info.getBSSID();
            }
            if (info.getRssi() != WifiInfo.INVALID_RSSI) {
                mRssi = info.getRssi();
            }
        } else {
            mInfo = null;
            mNetworkInfo = null;
        }
    }

    private boolean matches(WifiInfo info) {
        if (mConfig != null && mConfig.networkId != WifiConfiguration.INVALID_NETWORK_ID
                && mConfig.networkId == info.getNetworkId()) {
            return true;
        }
        return ("\"" + mSsid + "\"").equals(info.getSSID());
    }

    public String getSsidStr() {
        return mSsid;
    }

    public String getBssid() {
        return mBssid;
    }

    public NetworkInfo getNetworkInfo() {
        return mNetworkInfo;
    }

    public NetworkInfo.DetailedState getDetailedState() {
        return mNetworkInfo != null ? mNetworkInfo.getDetailedState() : null;
    }

    public WifiInfo getInfo() {
        return mInfo;
    }

    /** 0..4 from the RSSI, -1 when not in range. */
    public int getLevel() {
        return isReachable() ? WifiManager.calculateSignalLevel(mRssi, 5) : -1;
    }

    public int getRssi() {
        return mRssi;
    }

    public int getSecurity() {
        return mSecurity;
    }

    public boolean isActive() {
        return mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting();
    }

    /** In range and not already connected or connecting. */
    public boolean isConnectable() {
        // SettingsLib's AccessPoint treats a point as connectable only when it is in range and has
        // no connection state attached at all, that is, when getDetailedState() is null. This stub
        // excludes only connected or connecting states, so a point carrying a DISCONNECTED or
        // FAILED network info counts as connectable here but not in SettingsLib.
        return isReachable() && !isActive();
    }

    public boolean isEphemeral() {
        // SettingsLib's AccessPoint also requires attached network info whose state is not
        // DISCONNECTED. This stub checks only the connection info's ephemeral flag.
        return mInfo != null && mInfo.isEphemeral();
    }

    public boolean isSaved() {
        return mConfig != null && mConfig.networkId >= 0;
    }

    public WifiConfiguration getConfig() {
        return mConfig;
    }

    public boolean isReachable() {
        return mRssi != UNREACHABLE_RSSI;
    }

    /** Gives this access point an unsaved open config for its SSID. */
    public void generateOpenNetworkConfig() {
        mConfig = new WifiConfiguration();
        mConfig.SSID = "\"" + mSsid + "\"";
        mConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        mConfig.networkId = WifiConfiguration.INVALID_NETWORK_ID;
    }

    @Override
    public String toString() {
        return "AccessPoint(" + mSsid + ", bssid=" + mBssid + ", level=" + getLevel()
                + ", security=" + mSecurity + ", saved=" + isSaved() + ", active=" + isActive() + ")";
    }

    private static int getSecurity(ScanResult result) {
        String caps = result.capabilities != null ? result.capabilities : "";
        if (caps.contains("WEP")) {
            return SECURITY_WEP;
        } else if (caps.contains("PSK") || caps.contains("SAE")) {
            return SECURITY_PSK;
        } else if (caps.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    private static int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.SAE)) {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return (config.wepKeys != null && config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    private static String removeDoubleQuotes(String string) {
        if (string == null) {
            return "";
        }
        int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }
}
