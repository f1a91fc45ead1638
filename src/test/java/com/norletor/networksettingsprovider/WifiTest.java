/*
 * Tests each Wi-Fi field by driving Robolectric's WifiManager shadow, system properties, settings
 * and broadcasts, then reading fields through the ProviderTestBase helpers. Most tests arrange the
 * radio, saved networks, scan results or properties before boot. They then check values, option
 * lists, flag bits and the content URIs notified. The static helpers saved, scan and values are
 * shared with WifiRulesTest. notifiedSince reads the shadow resolver's notification log, and
 * tracking reads the app's registered receivers.
 */
package com.norletor.networksettingsprovider;

import static android.net.wifi.WifiManager.WIFI_STATE_ENABLED;
import static android.net.wifi.WifiManager.WIFI_STATE_ENABLING;
import static com.norletor.settingsprovider.SettingsProviderContract.SUMMARY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.provider.Settings;

import com.norletor.commonframework.ModelType;
import com.norletor.settingsprovider.SettingsProviderContract;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi fields. */
public class WifiTest extends ProviderTestBase {
    /**
     * Bits of a field's flags, always tested through a mask so that other bits set in flags do not
     * affect the asserts.
     */
    private static final int INVISIBLE = 1;
    private static final int DISABLED = 2;
    /**
     * Holds the keystore folder for the certificate test; the rule makes a fresh one for each test
     * and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WifiManager wifi;

    @Before
    public void setUpWifi() {
        wifi = app.getSystemService(WifiManager.class);
    }

    @Test
    public void wifiToggleSwitchesRadioAndFollowsStateBroadcast() {
        // The radio is off before boot, so the summary must be the turn-on prompt.
        wifi.setWifiEnabled(false);
        boot();
        assertEquals(app.getString(R.string.wifi_turn_on), field("WifiEnabled").get(SUMMARY));
        // Counting notifications so far lets notifiedSince look only at those caused by setValue.
        int before = shadowOf(resolver).getNotifiedUris().size();
        assertEquals(1, setValue("WifiEnabled", true));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(notifiedSince(before, SettingsProviderContract.fieldsUri(BASE)));
        // While the state is still ENABLING, the value must already read true, WifiState must
        // report the state number, and the toggle must carry the DISABLED bit.
        shadowOf(wifi).setWifiState(WIFI_STATE_ENABLING); // the radio is still switching
        assertEquals("true", value("WifiEnabled"));
        assertEquals(String.valueOf(WIFI_STATE_ENABLING), value("WifiState"));
        assertEquals(DISABLED, flags("WifiEnabled") & DISABLED);
        shadowOf(wifi).setWifiState(WIFI_STATE_ENABLED);
        // A new mark, so only notifications from the broadcast below count.
        int mark = shadowOf(resolver).getNotifiedUris().size();
        // After the state broadcast is delivered and idled, DISABLED and the summary are expected
        // to clear, and the WifiEnabled value URI is expected to be notified.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WIFI_STATE_ENABLED));
        idle();
        assertEquals(0, flags("WifiEnabled") & DISABLED);
        assertEquals("", field("WifiEnabled").get(SUMMARY));
        assertTrue(notifiedSince(mark, SettingsProviderContract.fieldValueUri(BASE, "WifiEnabled")));
    }

    @Test
    public void currentConnectionShownOnlyWhileConnected() throws Exception {
        // Saving Home first lets config.networkID in the current status be matched against its id.
        int id = saved(wifi, "Home");
        boot();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setRssi(-50);
        shadowOf(info).setMacAddress("02:00:00:00:00:aa");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 20}));
        shadowOf(wifi).setConnectionInfo(info);
        networkState(DetailedState.CONNECTED);
        assertEquals(0, flags("CurrentWifiStatus") & INVISIBLE);
        Map<String, String> ap = options("CurrentWifiStatus").get(0);
        assertEquals("Home", ap.get("ssid"));
        // Security 2 is what the WPA-PSK networks report here; the open Cafe reports 0 in the scan
        // test.
        assertEquals("2", ap.get("security"));
        assertEquals("192.168.1.20", ap.get("ip_address"));
        assertEquals("02:00:00:00:00:aa", ap.get("mac_address"));
        // 22 is the sum of three bits: 16 + 4 + 2.
        assertEquals("22", ap.get("flags")); // active, saved, always-set bit
        assertEquals(String.valueOf(id), ap.get("config.networkID"));
        // An empty WifiInfo followed by a DISCONNECTED broadcast must hide the field and empty its
        // options.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        networkState(DetailedState.DISCONNECTED);
        assertEquals(INVISIBLE, flags("CurrentWifiStatus") & INVISIBLE);
        assertTrue(options("CurrentWifiStatus").isEmpty());
    }

    @Test
    public void scanListsAccessPointsWhileTracking() {
        // Cafe is listed first, in the order given. "[ESS]" alone must map to security 0, and the
        // WPA2-PSK capabilities to 2.
        shadowOf(wifi).setScanResults(List.of(scan("Cafe", "[ESS]"), scan("Home", "[WPA2-PSK-CCMP][ESS]")));
        boot();
        // Turning scanning on is expected to register the scan-results receiver that tracking()
        // looks for; turning it off must remove it.
        setValue("WifiScanEnabled", true);
        idle();
        assertTrue(tracking());
        List<Map<String, String>> aps = options("WifiAccessPoints");
        assertEquals(2, aps.size());
        assertEquals("Cafe", aps.get(0).get("ssid"));
        assertEquals("0", aps.get(0).get("security"));
        assertEquals("2", aps.get(1).get("security"));
        setValue("WifiScanEnabled", false);
        idle();
        assertFalse(tracking());
    }

    @Test
    public void accessPointsListedWithEthernetOff() {
        // Ethernet is switched off through the setting, and access points must still be listed.
        Settings.Global.putInt(resolver, "smart_ethernet_enabled", 0);
        shadowOf(wifi).setScanResults(List.of(scan("Cafe", "[ESS]")));
        boot();
        setValue("WifiScanEnabled", true);
        idle();
        assertEquals("Cafe", options("WifiAccessPoints").get(0).get("ssid"));
    }

    @Test
    public void savedNetworksListedWhileWifiOn() {
        // Networks come back in the order they were added, so Home's id is expected first.
        int id = saved(wifi, "Home");
        saved(wifi, "Guest");
        boot();
        List<Map<String, String>> networks = options("WifiConfiguredNetworks");
        assertEquals(2, networks.size());
        assertEquals(String.valueOf(id), networks.get(0).get("networkID"));
        // With the radio off, the option list is null rather than empty, unlike CurrentWifiStatus,
        // which gives an empty list.
        wifi.setWifiEnabled(false);
        assertNull(options("WifiConfiguredNetworks"));
    }

    @Test
    public void saveStoresConfigAndConnects() {
        boot();
        // The plain SSID and key must come back quoted in the stored config, and saving must also
        // connect to it.
        assertEquals(1, action("SaveWifiConfig", values("ssid", "Home", "preSharedKey", "secret",
                "allowedKeyManagement", 1L << KeyMgmt.WPA_PSK)));
        WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Home\"", saved.SSID);
        assertEquals("\"secret\"", saved.preSharedKey);
        assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void connectByNetworkId() {
        // Guest is saved first, so Home's id is not the first one given out and connecting by id
        // is really tested.
        saved(wifi, "Guest");
        int id = saved(wifi, "Home");
        boot();
        assertEquals(1, action("ConnectWifiConfig", values("networkID", id)));
        assertEquals(id, wifi.getConnectionInfo().getNetworkId());
    }

    @Test
    public void forgetRemovesNetworkSavesAndRefreshes() {
        saved(wifi, "Guest");
        int id = saved(wifi, "Home");
        boot();
        // Notifications made during boot are skipped, so only those caused by forgetting are
        // checked.
        int mark = shadowOf(resolver).getNotifiedUris().size();
        assertEquals(1, action("ForgetWifiConfig", values("networkID", id)));
        idle();
        assertNull(shadowOf(wifi).getWifiConfiguration(id));
        // Forgetting must also save the configuration and notify the WifiAccessPoints value URI.
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
        assertTrue(notifiedSince(mark, SettingsProviderContract.fieldValueUri(BASE, "WifiAccessPoints")));
    }

    @Test
    public void certsListedByPrefixForWifiUid() throws Exception {
        // Files are named <uid>_<alias>; 1010 is Android's Wi-Fi uid. Only the two 1010 files
        // should be listed, with their prefix removed and sorted, so a comes before b.
        for (String name : new String[] {"1010_USR_b", "1010_USR_a", "1000_USR_c"}) {
            folder.newFile(name);
        }
        // The KeyStore stub lists the folder named by this property.
        SystemProperties.set("persist.smart.keystore_dir", folder.getRoot().getPath());
        boot();
        // The field id carries the prefix _USR_ after CertsByPrefix.
        List<Map<String, String>> certs = options("CertsByPrefix_USR_");
        assertEquals(2, certs.size());
        assertEquals("a", certs.get(0).get("id"));
        assertEquals("b", certs.get(1).get("id"));
    }

    @Test
    public void roamingReadAndWrittenThroughProperty() {
        // "on" makes the field visible and enabled with value true. Writing false goes to
        // persist.wifi.roaming, which differs from the property read here.
        SystemProperties.set("ro.smart.hw.wifi.roaming", "on");
        boot();
        assertEquals(0, flags("WifiRoaming") & (INVISIBLE | DISABLED));
        assertEquals("true", value("WifiRoaming"));
        assertEquals(1, setValue("WifiRoaming", false));
        assertEquals("false", SystemProperties.get("persist.wifi.roaming"));
        assertEquals("false", value("WifiRoaming"));
    }

    @Test
    public void roamingFixedByHardwareIsShownDisabled() {
        // "off_fixed" keeps the field visible but sets DISABLED, and the value reads false.
        SystemProperties.set("ro.smart.hw.wifi.roaming", "off_fixed");
        boot();
        assertEquals(DISABLED, flags("WifiRoaming") & (INVISIBLE | DISABLED));
        assertEquals("false", value("WifiRoaming"));
    }

    @Test
    public void advancedWifiSettingsLaunchesNamedActivity() {
        // The property holds the flattened component, and the component is registered with the
        // shadow package manager; the action is expected to start exactly that component.
        ComponentName adv = new ComponentName("com.example.wifi", "com.example.wifi.Advanced");
        SystemProperties.set("ro.smart.hw.wireless.wifi.adv_settings_app", adv.flattenToString());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(adv);
        boot();
        assertEquals(1, action("AdvancedWifiSettings", new ContentValues()));
        assertEquals(adv, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void advancedWifiSettingsAbsentWhenNoneNamed() {
        // With the property unset, the field does not exist at all, so field returns null.
        boot();
        assertNull(field("AdvancedWifiSettings"));
    }

    @Test
    public void hotspotOpensTetherSettingsOn995() throws Exception {
        // The hotspot action is tied to the iQM995 model, so the model is set here; the test
        // expects the action to start an activity with the tether action.
        SMARTBuild.MODEL = ModelType.iQM995;
        ComponentName tether = new ComponentName("com.android.settings", "Tether");
        String tetherAction = "com.android.settings.WIFI_TETHER_SETTINGS";
        IntentFilter filter = new IntentFilter(tetherAction);
        // CATEGORY_DEFAULT is added because implicit intents passed to startActivity only match
        // filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tether);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tether, filter);
        boot();
        assertEquals(1, action("WifiHotspot", new ContentValues()));
        assertEquals(tetherAction, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Broadcasts a Wi-Fi NetworkInfo in the given detailed state, with subtype 0 and available
     * true, marked connected only for CONNECTED, then calls advance(250) before the caller reads
     * fields.
     */
    private void networkState(DetailedState state) {
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == DetailedState.CONNECTED)));
        advance(250);
    }

    /**
     * Skips the first mark entries, so earlier notifications such as those from boot are ignored;
     * true when any later one has exactly this uri.
     */
    private boolean notifiedSince(int mark, Uri uri) {
        return shadowOf(resolver).getNotifiedUris().stream().skip(mark).anyMatch(n -> n.uri.equals(uri));
    }

    /**
     * True while any registered receiver's filter has SCAN_RESULTS_AVAILABLE_ACTION; the tests use
     * this as the sign that access points are being tracked.
     */
    private boolean tracking() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * Adds a WPA-PSK config with the SSID wrapped in quotes, as WifiConfiguration stores it, and
     * returns the id that addNetwork gives.
     */
    static int saved(WifiManager wifi, String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
        return wifi.addNetwork(config);
    }

    /**
     * A bare ScanResult with only SSID and capabilities set; the tests use the capability string
     * to choose the security the provider should report.
     */
    static ScanResult scan(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    /**
     * Builds ContentValues from alternating key and value arguments. Every key must be a String,
     * and an odd count throws ArrayIndexOutOfBoundsException. putObject chooses the type from each
     * value, so values("networkID", 3) stores an Integer.
     */
    static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.putObject((String) pairs[i], pairs[i + 1]);
        }
        return values;
    }
}
