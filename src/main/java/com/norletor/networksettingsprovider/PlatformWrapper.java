package com.norletor.networksettingsprovider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.util.Log;

import com.android.settingslib.wifi.AccessPoint;

import java.net.NetworkInterface;
import java.util.Locale;

/**
 * Calls whose form differs between platform versions, written here for Android 15.
 */
final class PlatformWrapper {
    private PlatformWrapper() {}

    /**
     * Returns the interface's MAC as lower-case text such as "aa:bb:cc:dd:ee:ff", or null when the
     * interface has no hardware address or cannot be read.
     */
    static String getMacAddressItf(EthernetManager ethManager, String iface) {
        try {
            final NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            if (networkInterface == null) {
                return null;
            }
            final byte[] mac = networkInterface.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return null;
            }
            final StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("PlatformWrapper", "Failed get MAC address of " + iface, e);
            return null;
        }
    }

    static IpConfiguration getEthernetIpConfiguration(EthernetManager ethManager, String iface) {
        return ethManager.getConfiguration(iface);
    }

    static void setEthernetIpConfiguration(EthernetManager ethManager, String iface, IpConfiguration config) {
        ethManager.setConfiguration(iface, config);
    }

    /**
     * The name is a flattened component, "package/class" or "package/.Class". Returns false when
     * it cannot be parsed or no activity resolves it.
     */
    static boolean tryLaunchActivityByName(Context context, String name) {
        final ComponentName component = ComponentName.unflattenFromString(name);
        if (component == null) {
            Log.e("PlatformWrapper", "Invalid activity name: " + name);
            return false;
        }
        final Intent intent = new Intent();
        intent.setComponent(component);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
            context.startActivity(intent);
            return true;
        }
        Log.e("PlatformWrapper", "Activity not found: " + name);
        return false;
    }

    static boolean isOpenAccessPoint(AccessPoint accessPoint) {
        return accessPoint.getSecurity() == AccessPoint.SECURITY_NONE;
    }

    /**
     * Android 15 has no call for wpa_supplicant's background scan, so it is switched through a
     * system property.
     */
    static void startWifiBgscan(WifiManager wifiManager) {
        SystemProperties.set("persist.smart.wifi_bgscan", "1");
    }

    static void stopWifiBgscan(WifiManager wifiManager) {
        SystemProperties.set("persist.smart.wifi_bgscan", "0");
    }

    /**
     * Disables and then re-enables the interface. Both requests run without a result callback.
     */
    static void reconnectEthernet(EthernetManager ethManager, String iface) {
        ethManager.disableInterface(iface, Runnable::run, null);
        ethManager.enableInterface(iface, Runnable::run, null);
    }
}
