/*
 * Checks provider rules at their edges. These cover section enablement while one radio stays on,
 * and bit encoding of option and field flags. They also cover lockdown detection, Wi-Fi analytics
 * event rules on the fake clock, and screen-on handling per model. The last test covers how the
 * value and action protocol treats text values, unknown ids, wrong URIs and lockdown. The Wi-Fi
 * helpers reuse SectionTest.wifiNetwork and SectionTest.events.
 */
package com.norletor.networksettingsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.settingslib.wifi.AccessPoint;
import com.norletor.commonframework.ModelType;
import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.SettingsProviderContract;
import com.norletor.settingsprovider.contracts.SettingsContract.FieldFlag;
import com.norletor.settingsprovider.lockdown.LockdownSharedData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class RulesTest extends ProviderTestBase {
    private void global(String name, String value) {
        Settings.Global.putString(resolver, name, value);
    }

    /**
     * Reports the Wi-Fi state, then moves the clock on by then ms so later events see that gap.
     */
    private void wifi(boolean connected, String ssid, int freq, long then) {
        SectionTest.wifiNetwork(app, connected, ssid, freq);
        advance(then);
    }

    @Test
    public void sectionStaysEnabledWhileOneRadioIsOn() {
        // Wi-Fi and Ethernet are off but Bluetooth is not written. The section still reports
        // DISABLED "0", unlike SectionTest where all three are off.
        global("smart_wifi_radio_enabled", "0");
        global("smart_ethernet_enabled", "0");
        Map<String, String> info = first(resolver.query(SettingsProviderContract.providerInfoEndpoint(BASE), null, null, null, null));
        assertEquals("0", info.get(SettingsProviderContract.DISABLED));
    }

    @Test
    public void optionFlagsBitsAndNestedOptions() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Home\"";
        config.networkId = 3;
        // Bits 1 and 40 of the BitSet are packed into one long: 2 | (1L << 40).
        config.allowedKeyManagement.set(1);
        config.allowedKeyManagement.set(40);
        config.enterpriseConfig.setIdentity("me");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setRssi(-50);
        AccessPoint ap = new AccessPoint(app, config);
        ap.update(config, info, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true,
                NetworkInfo.State.CONNECTED));
        Map<String, Object> option = new AccessPointInfo(ap, null).serialize();
        // The option flags are the OR of the three expected bits, 22.
        assertEquals(16 | 4 | 2, option.get("flags"));
        assertEquals((1L << 40) | 2L, option.get("config.allowedKeyManagement"));
        // The serialized SSID drops the quotes that WifiConfiguration keeps. Nested members appear
        // under dotted keys such as config.enterpriseConfig.identity.
        assertEquals("Home", option.get("config.ssid"));
        assertEquals("me", option.get("config.enterpriseConfig.identity"));

        ContentValues values = new ContentValues();
        new WifiConfigInfo(config).serialize().forEach(values::putObject);
        // A round trip through ContentValues restores the key-management BitSet and the enterprise
        // identity.
        WifiConfiguration back = WifiConfigInfo.toConfig(values);
        assertEquals(config.allowedKeyManagement, back.allowedKeyManagement);
        assertEquals("me", back.enterpriseConfig.getIdentity());
    }

    @Test
    public void fieldFlagsEncodeAsBitsAndWithFlagsReplaces() {
        // No validation callback can be attached (FieldInfoResource has no setter), so that case is not tested.
        FieldInfoResource field = new FieldInfoResource(app, "f", FieldInfo.Type.Boolean, 0);
        // Invisible and Disabled encode as bits 1 and 2, giving 3.
        assertEquals(3, field.withFlags(FieldFlag.Invisible, FieldFlag.Disabled).getFlags());
        // withFlags replaces the flags, giving 4 rather than 7. setFlag then adds Disabled to that
        // 4, giving 6.
        assertEquals(4, field.withFlags(FieldFlag.RequiresValidation).getFlags());
        field.setFlag(FieldFlag.Disabled, true);
        assertEquals(6, field.getFlags());
    }

    @Test
    public void lockedOnlyWithAliasAndHash() {
        global("LOCKDOWN_KEY_ALIAS_NAME", "alias");
        // Locked only while both the alias and the hash are non-empty; setting the alias back to
        // "" unlocks.
        assertFalse(LockdownSharedData.isLocked(app));
        global("LOCKDOWN_KEY_HASH_DATA", "hash");
        assertTrue(LockdownSharedData.isLocked(app));
        global("LOCKDOWN_KEY_ALIAS_NAME", "");
        assertFalse(LockdownSharedData.isLocked(app));
    }

    // Instrumented so that its System.currentTimeMillis() follows the fake clock, not the wall clock.
    @Test
    @Config(instrumentedPackages = "com.norletor.networksettingsprovider.MixpanelNetworkStatistic")
    public void wifiEventsGiveBandAndReportReconnectionsOnlyAfterADrop() throws Exception {
        // Setup must be complete, otherwise connection events are held back, as SectionTest shows.
        Settings.Secure.putInt(resolver, Settings.Secure.USER_SETUP_COMPLETE, 1);
        boot();
        wifi(true, "A", 2412, 5000);
        // A repeated connected report for the same network adds no event.
        wifi(true, "A", 2412, 0);
        wifi(false, "A", 2412, 4000);
        wifi(true, "A", 5180, 2000);
        List<JSONObject> events = SectionTest.events("Network_Connected");
        assertEquals(2, events.size());
        // 2412 MHz gives "2.4 GHz" and 5180 MHz gives "5 GHz". The first event has no down time
        // because nothing had dropped before it.
        assertEquals("2.4 GHz", events.get(0).getString("Band"));
        assertFalse(events.get(0).has("Network Down Time"));
        assertEquals("5 GHz", events.get(1).getString("Band"));
        // On the fake clock the first connect is at 0, the drop at 5000 ms, and the reconnect at
        // 9000 ms, after which the clock runs to 11000 ms. Both times are asserted in whole
        // seconds.
        assertEquals("6", events.get(1).getString("Network Down Time"));
        assertEquals("5", events.get(1).getString("Previous Up Time"));
        assertEquals("-50", events.get(1).getString("RSSI"));

        wifi(false, "A", 5180, 0);
        // After a drop followed by Wi-Fi being switched off, the next connection adds no
        // Network_Connected event and the count stays 2.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        wifi(true, "A", 5180, 2000);
        assertEquals(2, SectionTest.events("Network_Connected").size());

        wifi(false, "A", 5180, 0);
        wifi(true, "B", 5955, 2000);
        wifi(false, "B", 5955, 0);
        wifi(true, "B", 5910, 2000);
        events = SectionTest.events("Network_Connected");
        assertEquals(4, events.size());
        // 5955 MHz gives "6 GHz" with no down time on network B's first connect. 5910 MHz gives
        // "Unknown", and B's reconnect after its drop carries a down time.
        assertEquals("6 GHz", events.get(2).getString("Band"));
        assertFalse(events.get(2).has("Network Down Time"));
        assertEquals("Unknown", events.get(3).getString("Band"));
        assertTrue(events.get(3).has("Network Down Time"));
    }

    @Test
    public void screenOnDoesNotResyncOnM995() {
        SMARTBuild.MODEL = ModelType.iQM995;
        boot();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        value("WifiEnabled");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // On iQM995 the Disabled bit is still set 5000 ms after screen-on, the point where the
        // default model clears it in SectionTest.
        advance(5000);
        assertEquals(2, flags("WifiEnabled") & 2);
    }

    @Test
    public void protocolTypesValuesRefusesMistakesAndLockedUpdates() {
        boot();
        ContentValues text = new ContentValues();
        // A Boolean field accepts the text "true" as its value, and it reads back as "true".
        text.put(SettingsProviderContract.VALUE, "true");
        assertEquals(1, resolver.update(SettingsProviderContract.fieldValueUri(BASE, "WifiRoaming"), text, null, null));
        assertEquals("true", value("WifiRoaming"));
        // An unknown id, or an update sent to the options URI, changes 0 rows. An unknown id has a
        // null value and an empty option list rather than null.
        assertEquals(0, setValue("NoSuchField", true));
        assertEquals(0, resolver.update(SettingsProviderContract.fieldOptionsUri(BASE, "WifiRoaming"), text, null, null));
        assertNull(value("NoSuchField"));
        assertEquals(Collections.emptyList(), options("NoSuchField"));

        global("LOCKDOWN_KEY_ALIAS_NAME", "alias");
        global("LOCKDOWN_KEY_HASH_DATA", "hash");
        // While locked the roaming update is refused and the persisted property keeps "true".
        assertEquals(0, setValue("WifiRoaming", false));
        assertEquals("true", SystemProperties.get("persist.wifi.roaming"));
        assertEquals(3, flags("WifiScanEnabled"));
        assertEquals(0, flags("ConnectToWireless"));
        // LOCKDOWN_WIFI_ENABLED is not written here, and the Wi-Fi toggle still accepts an update
        // while locked.
        assertEquals(1, setValue("WifiEnabled", false));
    }
}
