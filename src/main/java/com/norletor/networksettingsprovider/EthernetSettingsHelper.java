/*
 * Keeps a temporary Ethernet proxy and IP configuration in two private SharedPreferences files,
 * one per kind. Each save replaces the whole file with the serialized field map, and each restore
 * rebuilds settings from that map, falling back to no proxy or DHCP when nothing is stored.
 */
package com.norletor.networksettingsprovider;

import android.content.Context;
import android.content.SharedPreferences;

import com.norletor.settingsprovider.network.InetAddrSettings;
import com.norletor.settingsprovider.network.ProxySettings;

import java.util.HashMap;
import java.util.Map;

class EthernetSettingsHelper {
    private final Context context;

    EthernetSettingsHelper(Context context) {
        this.context = context;
    }

    void saveProxyConfig(ProxySettings proxySettings) {
        if (proxySettings == null) {
            return; }
        final SharedPreferences prefs = context.getSharedPreferences("TempEthProxyCfg", Context.MODE_PRIVATE);
        saveCfg(prefs, proxySettings.serialize());
    }

    void saveIpConfig(InetAddrSettings inetAddrSettings) {
        if (inetAddrSettings == null) {
            return; }
        final SharedPreferences prefs = context.getSharedPreferences("TempEthIpCfg", Context.MODE_PRIVATE);
        saveCfg(prefs, inetAddrSettings.serialize());
    }

    private void saveCfg(SharedPreferences prefs, Map<String, Object> cv) {
        // A null or empty map returns before the editor is opened, so the previously stored
        // configuration stays in place.
        if (null == prefs || null == cv || cv.isEmpty()) { return; }
        final SharedPreferences.Editor editor = prefs.edit();
        try {
            // clear drops keys left from the previous configuration; SharedPreferences applies it
            // before the puts of the same editor, so the new values survive.
            editor.clear();
            for (Map.Entry<String, Object> e : cv.entrySet()) {
                Object value = e.getValue();
                String key = e.getKey();
                if (null == key) { continue; }
                // A null value goes through putString, which removes that key; Float, Double and
                // any other types are skipped silently.
                if (null == value || value instanceof String) { editor.putString(key, (String) value); }
                else if (value instanceof Long) { editor.putLong(key, (long) value); }
                else if (value instanceof Integer) { editor.putInt(key, (int) value); }
                else if (value instanceof Boolean) { editor.putBoolean(key, (boolean) value); }
            }
        } finally {
            // commit sits in finally so whatever was queued, including the clear, is written
            // synchronously even if the loop throws.
            editor.commit();
        }
    }

    ProxySettings restoreProxySettings() {
        final SharedPreferences prefs = context.getSharedPreferences("TempEthProxyCfg", Context.MODE_PRIVATE);
        Map<String, Object> fields = getCfg(prefs);
        if (null == fields || fields.isEmpty()) {
            return ProxySettings.createNoProxy();
        }
        return ProxySettings.createFromFields(fields);
    }

    InetAddrSettings restoreIpSettings() {
        final SharedPreferences prefs = context.getSharedPreferences("TempEthIpCfg", Context.MODE_PRIVATE);
        final Map<String, Object> cfg = getCfg(prefs);
        if (null == cfg || cfg.isEmpty()) {
            return InetAddrSettings.createDHCP();
        }
        return InetAddrSettings.createFromFields(cfg);
    }

    private Map<String, Object> getCfg(SharedPreferences prefs) {
        if (null == prefs) { return new HashMap<>(); }
        // getAll returns a Map<String, ?>, cast unchecked so the settings factories receive the
        // values with the types they were stored as.
        return (Map<String, Object>) prefs.getAll();
    }
}
