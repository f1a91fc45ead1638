/*
 * Flattens one settingslib AccessPoint, plus its NetworkCapabilities when given, into a
 * SettingsExtendedOption named by the SSID. Values are stored as named strings, integers, booleans
 * and numbered flags, and a saved WifiConfiguration is nested as a WifiConfigInfo option under
 * "config". Optional data is written only when present, so readers must treat the capability,
 * detailed state, MAC, IP and config keys as possibly absent.
 */
package com.norletor.networksettingsprovider;

import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.android.settingslib.wifi.AccessPoint;
import com.norletor.settingsprovider.SettingsExtendedOption;

class AccessPointInfo extends SettingsExtendedOption {
    private static final String TAG = AccessPointInfo.class.getSimpleName();

    protected AccessPointInfo(AccessPoint accessPoint, NetworkCapabilities networkCapabilities) {
        super(accessPoint.getSsidStr());
        // Without capabilities none of the four capability booleans is written, rather than being
        // written as false.
        if (networkCapabilities != null) {
            setBoolean("isPrivateDnsBroken", PlatformNetworkCapabilities.isPrivateDnsBroken(networkCapabilities));
            setBoolean("captivePortalCapability", PlatformNetworkCapabilities.hasCapability(networkCapabilities, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
            setBoolean("partialConnectivityCapability", PlatformNetworkCapabilities.hasPartialConnectivityCapability(networkCapabilities));
            setBoolean("validatedCapability", PlatformNetworkCapabilities.hasCapability(networkCapabilities, NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        }
        setString("ssid", accessPoint.getSsidStr());
        setString("bssid", accessPoint.getBssid());
        // detailedState is written only for a point that has network info and a non-null state,
        // stored as the state's toString.
        if(accessPoint.getNetworkInfo() != null && accessPoint.getDetailedState() != null) {
            setString("detailedState", accessPoint.getDetailedState().toString());
        }
        WifiInfo info = accessPoint.getInfo();
        setInteger("level", accessPoint.getLevel());
        setInteger("RSSI", accessPoint.getRssi());
        setInteger("security", accessPoint.getSecurity());
        if (info != null) {
            String macAddress = info.getMacAddress();
            if (!TextUtils.isEmpty(macAddress)) {
                setString("mac_address", macAddress);
            }
            // formatIpAddress reads the int in little-endian byte order, so 0x0100A8C0 becomes
            // 192.168.0.1.
            setString("ip_address", Formatter.formatIpAddress(info.getIpAddress()));
        }
        setFlag(16, accessPoint.isActive());
        setFlag(1, accessPoint.isConnectable());
        setFlag(8, accessPoint.isEphemeral());
        setFlag(4, accessPoint.isSaved());
        // Flag 2 is set for every access point, whatever its state.
        setFlag(2, true);
        WifiConfiguration configInfo = accessPoint.getConfig();
        if (configInfo != null) {
            WifiConfigInfo configExtendedOption = new WifiConfigInfo(configInfo);
            setExtendedOption("config", configExtendedOption);
        }

    }

}
