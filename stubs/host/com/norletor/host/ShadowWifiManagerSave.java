// Test-host shadow for android.net.wifi.WifiManager: Robolectric's shadow plus save(config, listener),
// which the platform implements as add-or-update followed by onSuccess.
package com.norletor.host;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowWifiManagerSave extends ShadowWifiManager {
    @Implementation
    protected void save(WifiConfiguration config, WifiManager.ActionListener listener) {
        if (config.networkId < 0) {
            addNetwork(config);
        } else {
            updateNetwork(config);
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
