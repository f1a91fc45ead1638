/*
 * Tests the provider's section-level behaviour from the resolver side. It covers section info and
 * field-list columns, and field state driven by lockdown settings. It also covers analytics events
 * for Wi-Fi and Ethernet connections and how they wait for setup, the bgscan beta feature, and the
 * delayed Wi-Fi toggle resync after screen-on. Two static helpers are shared with RulesTest and
 * LibraryTest. wifiNetwork reports Wi-Fi state through the platform broadcast, and events reads
 * back the logged analytics events. Tests set global settings, system properties and the model
 * before boot() where the provider must see them at start.
 */
package com.norletor.networksettingsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.provider.Settings;

import com.norletor.commonframework.ModelType;
import com.norletor.host.HostServices;
import com.norletor.settingsprovider.SettingsProviderContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class SectionTest extends ProviderTestBase {
    /**
     * System property the bgscan test reads to see the background-scan setting.
     */
    private static final String WIFI_BGSCAN = "persist.smart.wifi_bgscan";

    /** Connects (or drops) Wi-Fi to ssid at freq MHz as the platform reports it. */
    static void wifiNetwork(Application app, boolean connected, String ssid, int freq) {
        // Link speed 300 and RSSI -50 are fixed here. Tests expect them back as "300 Mb" and "-50"
        // in the events.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(freq);
        shadowOf(info).setLinkSpeed(300);
        shadowOf(info).setRssi(-50);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The broadcast only reaches receivers when the caller later runs the loopers.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
    }

    /** The properties of each event the EventManager stand-in logged, by event name. */
    static List<JSONObject> events(String name) throws Exception {
        // Each log line is the event name, a space, then a JSON object. For example, "Ev
        // {"a":"1"}" yields {"a":"1"}. The trailing space stops a name from matching a longer name
        // that begins with it.
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventManager")) {
            if (item.msg.startsWith(name + " ")) {
                events.add(new JSONObject(item.msg.substring(name.length() + 1)));
            }
        }
        return events;
    }

    private void global(String name, String value) {
        Settings.Global.putString(resolver, name, value);
    }

    @Test
    public void sectionInfoIsDisabledWhenAllRadiosAreOff() {
        global("smart_wifi_radio_enabled", "0");
        global("smart_ethernet_enabled", "0");
        global("smart_bluetooth_radio_enabled", "0");
        // With all three radios off, the section reports DISABLED "1". Map equality also rules out
        // any extra column.
        Map<String, String> info = first(resolver.query(SettingsProviderContract.providerInfoEndpoint(BASE), null, null, null, null));
        Map<String, String> expected = new HashMap<>();
        expected.put(SettingsProviderContract.NAME, "Network");
        expected.put(SettingsProviderContract.CATEGORY, "network");
        expected.put(SettingsProviderContract.PRIORITY, "200");
        expected.put(SettingsProviderContract.ICON_PACKAGE, app.getPackageName());
        expected.put(SettingsProviderContract.ICON_NAME, "ic_assessment_white");
        expected.put(SettingsProviderContract.DISABLED, "1");
        expected.put(SettingsProviderContract.LOCKDOWN, "Accessible");
        assertEquals(expected, info);
    }

    @Test
    public void fieldListGivesEachFieldsColumns() {
        SystemProperties.set("persist.smart.country", "DE");
        List<Map<String, String>> fields = fields();
        Map<String, Map<String, String>> byId = new HashMap<>();
        fields.forEach(row -> byId.put(row.get(SettingsProviderContract.ID), row));
        // WifiEnabled must be the first row of the field list.
        assertEquals("WifiEnabled", fields.get(0).get(SettingsProviderContract.ID));
        Map<String, String> wifi = byId.get("WifiEnabled");
        assertEquals("Boolean", wifi.get(SettingsProviderContract.TYPE));
        assertEquals("Wi-Fi", wifi.get(SettingsProviderContract.NAME));
        assertEquals("Wi-Fi", wifi.get(SettingsProviderContract.CATEGORY));
        assertEquals("", wifi.get(SettingsProviderContract.SUMMARY));
        assertEquals("0", wifi.get(SettingsProviderContract.FLAGS));
        assertEquals("wifistatus", wifi.get(SettingsProviderContract.DISPLAY_TYPE));
        assertEquals("Accessible", wifi.get(SettingsProviderContract.LOCKDOWN));
        assertEquals("1", byId.get("WifiAccessPoints").get(SettingsProviderContract.FLAGS));
        // WifiRoaming reports flags 3 and lockdown state Disabled even though no lockdown is set
        // in this test.
        assertEquals("3", byId.get("WifiRoaming").get(SettingsProviderContract.FLAGS));
        assertEquals("Disabled", byId.get("WifiRoaming").get(SettingsProviderContract.LOCKDOWN));
        // With country DE, wake-on-LAN defaults to "false", as in EthernetTest.
        assertEquals("false", byId.get("wol_enable_status").get(SettingsProviderContract.DEFAULT_VALUE));
        Map<String, String> eth = byId.get("ethernetstatus");
        assertEquals("Action", eth.get(SettingsProviderContract.TYPE));
        // ethernetstatus has no separate display name, so the name column repeats the id.
        assertEquals("ethernetstatus", eth.get(SettingsProviderContract.NAME));
        assertEquals("Ethernet", eth.get(SettingsProviderContract.CATEGORY));
        assertEquals(app.getPackageName(), eth.get(SettingsProviderContract.ICON_PACKAGE));
        assertEquals("ic_settings_ethernet", eth.get(SettingsProviderContract.ICON_NAME));
    }

    @Test
    public void lockdownTogglesFollowTheLockdownSettings() {
        SMARTBuild.MODEL = ModelType.iQScaler;
        boot();
        global("LOCKDOWN_KEY_ALIAS_NAME", "alias");
        global("LOCKDOWN_KEY_HASH_DATA", "hash");
        global("LOCKDOWN_WIFI_ENABLED", "0");
        global("LOCKDOWN_BLUETOOTH_ENABLED", "1");
        // Only this broadcast, followed by idle, makes the provider pick up the new lockdown
        // values.
        app.sendBroadcast(new Intent("norletor.action.common_settings_ui.lockdown_change"));
        idle();
        assertEquals("Disabled", field("WifiEnabled").get(SettingsProviderContract.LOCKDOWN));
        assertEquals(2, flags("WifiEnabled") & 2);
        // Wi-Fi lockdown "0" refuses the toggle and marks it Disabled, while Bluetooth at "1"
        // accepts updates. Roaming is refused in both phases.
        assertEquals(0, setValue("WifiEnabled", false));
        assertEquals(1, setValue("BluetoothEnabled", true));
        assertEquals(0, setValue("WifiRoaming", true));

        // Swapping the values makes Wi-Fi writable and Bluetooth refused.
        global("LOCKDOWN_WIFI_ENABLED", "1");
        global("LOCKDOWN_BLUETOOTH_ENABLED", "0");
        app.sendBroadcast(new Intent("norletor.action.common_settings_ui.lockdown_change"));
        idle();
        assertEquals(1, setValue("WifiEnabled", false));
        assertEquals(0, setValue("BluetoothEnabled", false));
        assertEquals("Disabled", field("BluetoothEnabled").get(SettingsProviderContract.LOCKDOWN));
    }

    @Test
    public void connectionEventsAreHeldUntilSetupCompletes() throws Exception {
        global("smart_region", "EU");
        SystemProperties.set("persist.smart.country", "DE");
        HostServices.network().link = true;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active Ethernet network at 94500 kbps downstream, which the Ethernet event reports as
        // "94Mb".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).setLinkDownstreamBandwidthKbps(94500).build());
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Home\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(config);
        boot();
        wifiNetwork(app, true, "Home", 5180);
        advance(2000);
        // Before setup completes, no event is logged even after 2000 ms.
        assertTrue(events("Network_Connected").isEmpty());

        // Completing setup and idling releases both held events at once.
        Settings.Secure.putInt(resolver, Settings.Secure.USER_SETUP_COMPLETE, 1);
        idle();
        List<JSONObject> events = events("Network_Connected");
        assertEquals(2, events.size());
        // The two events can come in either order, so they are told apart by Connection Type.
        JSONObject wifi = events.get(0).getString("Connection Type").equals("wifi") ? events.get(0) : events.get(1);
        JSONObject eth = events.get(0) == wifi ? events.get(1) : events.get(0);
        assertEquals("5 GHz", wifi.getString("Band"));
        assertEquals("300 Mb", wifi.getString("Speed"));
        assertEquals("DE", wifi.getString("Country Code In Settings"));
        assertEquals("WPA_PSK", wifi.getString("Encryption"));
        assertEquals("EU", wifi.getString("Region"));
        assertEquals("iQV811", wifi.getString("Display Model"));
        assertEquals("eth0", eth.getString("Connection Type"));
        assertEquals("94Mb", eth.getString("Speed"));
        assertEquals("EU", eth.getString("Region"));
    }

    @Test
    public void bgscanBetaFeatureSwitchesBackgroundScan() {
        // Set before boot, the beta flag writes "1" to the property. Later changes are followed
        // once the loopers run.
        global("beta_feature_wpa_supplicant_bgscan", "1");
        boot();
        assertEquals("1", SystemProperties.get(WIFI_BGSCAN));
        global("beta_feature_wpa_supplicant_bgscan", "0");
        idle();
        assertEquals("0", SystemProperties.get(WIFI_BGSCAN));
        global("beta_feature_wpa_supplicant_bgscan", "1");
        idle();
        assertEquals("1", SystemProperties.get(WIFI_BGSCAN));
    }

    @Test
    public void screenOnResyncsWifiToggleFiveSecondsLater() {
        boot();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        value("WifiEnabled");
        // With Wi-Fi off, the toggle shows the Disabled bit. After screen-on it still shows at
        // 4999 ms and clears at exactly 5000 ms.
        assertEquals(2, flags("WifiEnabled") & 2);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        advance(4999);
        assertEquals(2, flags("WifiEnabled") & 2);
        advance(1);
        assertEquals(0, flags("WifiEnabled") & 2);
    }
}
