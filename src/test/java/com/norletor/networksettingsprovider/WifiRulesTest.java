/*
 * Checks how the Wi-Fi actions pick a network, and how WifiConfigInfo converts between
 * ContentValues and WifiConfiguration. The action tests share startTracking, which saves Guest and
 * Home, seeds three scan results, boots and reads WifiAccessPoints before any action runs. The
 * conversion tests call toConfig and serialize directly. They expect SSID and pre-shared key to be
 * quoted only inside the WifiConfiguration, and enterprise values to travel under
 * "enterpriseConfig." keys through a round trip.
 */
package com.norletor.networksettingsprovider;

import static com.norletor.networksettingsprovider.WifiTest.saved;
import static com.norletor.networksettingsprovider.WifiTest.scan;
import static com.norletor.networksettingsprovider.WifiTest.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiEnterpriseConfig.Eap;
import android.net.wifi.WifiEnterpriseConfig.Phase2;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules behind saving, connecting to and forgetting Wi-Fi networks. */
public class WifiRulesTest extends ProviderTestBase {
    private WifiManager wifi;
    /**
     * The ids addNetwork returned for the saved Guest and Home configs, set by startTracking and
     * compared with the connection's network id.
     */
    private int guest;
    private int home;

    /**
     * Cafe is open ([ESS]) while Home and Lab are WPA2-PSK, and only Guest and Home are saved. The
     * connect and forget tests rely on exactly this mix: saved, open unsaved, secured unsaved, and
     * an SSID that was never scanned.
     */
    private void startTracking() {
        wifi = app.getSystemService(WifiManager.class);
        guest = saved(wifi, "Guest");
        home = saved(wifi, "Home");
        shadowOf(wifi).setScanResults(List.of(scan("Home", "[WPA2-PSK-CCMP]"), scan("Cafe", "[ESS]"),
                scan("Lab", "[WPA2-PSK-CCMP]")));
        boot();
        options("WifiAccessPoints"); // starts tracking
        idle();
    }

    @Test
    public void connectResolvesIdThenAccessPointOfSsid() {
        startTracking();
        // A quoted SSID still has to resolve to the saved Home config.
        action("ConnectWifiConfig", values("ssid", "\"Home\""));
        assertEquals(home, wifi.getConnectionInfo().getNetworkId());
        action("ConnectWifiConfig", values("ssid", "Cafe")); // open, unsaved: a generated config
        assertEquals("\"Cafe\"", wifi.getConnectionInfo().getSSID());
        // The generated Cafe config is expected to carry no saved id, so the connection reports
        // -1.
        assertEquals(-1, wifi.getConnectionInfo().getNetworkId());
        action("ConnectWifiConfig", values("ssid", "Lab")); // secured, unsaved: no config
        action("ConnectWifiConfig", values("ssid", "Nowhere"));
        // Neither the secured, unsaved Lab nor the unknown Nowhere may change the connection, so
        // Cafe is still current.
        assertEquals("\"Cafe\"", wifi.getConnectionInfo().getSSID());
        // When both keys are given, networkID decides: Guest's id together with ssid Home connects
        // to Guest.
        action("ConnectWifiConfig", values("networkID", guest, "ssid", "Home"));
        assertEquals(guest, wifi.getConnectionInfo().getNetworkId());
    }

    @Test
    public void forgetResolvesIdOrSsidAndRefusesInvalidId() {
        startTracking();
        // An id of -1, the id-less Cafe and the unknown Nowhere must all be refused; the asserts
        // below check that no network was removed and the configuration was never saved.
        action("ForgetWifiConfig", values("networkID", -1));
        action("ForgetWifiConfig", values("ssid", "Cafe")); // its generated config has no id
        action("ForgetWifiConfig", values("ssid", "Nowhere"));
        // Guest and Home are the two that remain.
        assertEquals(2, wifi.getConfiguredNetworks().size());
        assertFalse(shadowOf(wifi).wasConfigurationSaved());
        // The quoted SSID resolves to Home's id, which must then be gone.
        action("ForgetWifiConfig", values("ssid", "\"Home\""));
        assertNull(shadowOf(wifi).getWifiConfiguration(home));
    }

    @Test
    public void pskAndOpenConfigsQuoteOnlyInsideTheConfig() {
        // toConfig quotes the plain SSID Home but leaves the already quoted key "\"pw\"" as it is.
        // Without a networkID key, the id is -1.
        WifiConfiguration psk = WifiConfigInfo.toConfig(values("ssid", "Home", "preSharedKey", "\"pw\"",
                "allowedKeyManagement", 1L << KeyMgmt.WPA_PSK));
        assertEquals(-1, psk.networkId);
        assertEquals("\"Home\"", psk.SSID);
        assertEquals("\"pw\"", psk.preSharedKey);
        assertTrue(psk.allowedKeyManagement.get(KeyMgmt.WPA_PSK));
        // An id is set by hand so the test can check that serialize copies it out as networkID 3.
        psk.networkId = 3;
        // serialize strips the quotes again, giving id Home and preSharedKey pw, and writes key
        // management as the bit mask 1L << WPA_PSK.
        Map<String, Object> out = new WifiConfigInfo(psk).serialize();
        assertEquals("Home", out.get("id"));
        assertEquals("pw", out.get("preSharedKey"));
        assertEquals(3, out.get("networkID"));
        assertEquals(1L << KeyMgmt.WPA_PSK, out.get("allowedKeyManagement"));

        // An already quoted SSID is kept unchanged. With no preSharedKey the config has none and
        // serialize omits the key. The EAP method stays NONE.
        WifiConfiguration open = WifiConfigInfo.toConfig(values("networkID", 4, "ssid", "\"Cafe\"",
                "allowedKeyManagement", 1L << KeyMgmt.NONE));
        assertEquals(4, open.networkId);
        assertEquals("\"Cafe\"", open.SSID);
        assertNull(open.preSharedKey);
        assertEquals(Eap.NONE, open.enterpriseConfig.getEapMethod());
        assertFalse(new WifiConfigInfo(open).serialize().containsKey("preSharedKey"));
    }

    @Test
    public void enterpriseValuesNestUnderEnterpriseConfig() {
        // Keys prefixed "enterpriseConfig." fill the WifiEnterpriseConfig; the CA alias is given
        // as the array string "[\"corpca\"]".
        WifiConfiguration corp = WifiConfigInfo.toConfig(values("ssid", "Corp", "allowedKeyManagement", 1L << KeyMgmt.WPA_EAP,
                "enterpriseConfig.eapMethod", Eap.PEAP,
                "enterpriseConfig.phase2Method", Phase2.MSCHAPV2,
                "enterpriseConfig.password", "pw",
                "enterpriseConfig.caCertificateAlias", "[\"corpca\"]",
                "enterpriseConfig.domainSuffixMatch", "corp.example"));
        WifiEnterpriseConfig e = corp.enterpriseConfig;
        assertEquals(Eap.PEAP, e.getEapMethod());
        assertEquals(Phase2.MSCHAPV2, e.getPhase2Method());
        assertEquals("pw", e.getPassword());

        ContentValues back = new ContentValues();
        // Copies every serialized entry back with putObject so toConfig reads its own output; the
        // round trip must keep the EAP method, the CA alias array and the domain suffix.
        new WifiConfigInfo(corp).serialize().forEach(back::putObject);
        WifiEnterpriseConfig again = WifiConfigInfo.toConfig(back).enterpriseConfig;
        assertEquals(Eap.PEAP, again.getEapMethod());
        assertArrayEquals(new String[] {"corpca"}, again.getCaCertificateAliases());
        assertEquals("corp.example", again.getDomainSuffixMatch());
    }
}
