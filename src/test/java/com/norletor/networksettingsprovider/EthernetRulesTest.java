/*
 * Checks that the IP and proxy settings types round-trip through serialize and createFromFields
 * and keep their defaults, and that the Ethernet helper restores what was saved, falls back when
 * nothing was, and keeps earlier values when null is saved.
 */
package com.norletor.networksettingsprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norletor.settingsprovider.network.InetAddrSettings;
import com.norletor.settingsprovider.network.ProxySettings;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric so the helper can be given an application context.
 */
@RunWith(RobolectricTestRunner.class)
public class EthernetRulesTest {
    /**
     * Called only with literal addresses here, so no name lookup is made.
     */
    private static InetAddress ip(String text) throws Exception {
        return InetAddress.getByName(text);
    }

    @Test
    public void inetAddrSettingsRoundTripAndDefaults() throws Exception {
        // A static address with prefix length 16, a gateway and one DNS server; the second DNS is
        // null.
        InetAddrSettings s = InetAddrSettings.createFromFields(InetAddrSettings.createStaticIP(
                ip("192.168.1.10"), 16, ip("10.0.0.1"), ip("8.8.8.8"), null).serialize());
        assertEquals(InetAddrSettings.IpAssignment.STATIC, s.getIpAssignment());
        assertEquals(ip("192.168.1.10"), s.getAddress());
        assertEquals(16, s.getPrefixLen());
        assertEquals(ip("10.0.0.1"), s.getGateway());
        assertEquals(ip("8.8.8.8"), s.getDNS1());
        assertNull(s.getDNS2());
        // A prefix length of 33 is out of range for IPv4 and is expected to come back as 24.
        assertEquals(24, InetAddrSettings.createStaticIP(ip("10.0.0.2"), 33, null, null, null).getPrefixLen());
        InetAddrSettings dhcp = InetAddrSettings.createDHCP();
        assertEquals(InetAddrSettings.IpAssignment.DHCP, dhcp.getIpAssignment());
        // DHCP settings carry no address.
        assertNull(dhcp.getAddress());
    }

    @Test
    public void proxySettingsRoundTripAndDefaults() {
        // No proxy is expected to read back with an empty host, port -1 and no exclusion list.
        ProxySettings none = ProxySettings.createFromFields(ProxySettings.createNoProxy().serialize());
        assertEquals(ProxySettings.Type.NONE, none.getType());
        assertEquals("", none.getHost());
        assertEquals(-1, none.getPort());
        assertNull(none.getExclusionList());
        ProxySettings manual = ProxySettings.createFromFields(ProxySettings.createManual(
                "proxy.lan", 8080, new String[] {"a.lan", "*.b.lan"}).serialize());
        assertEquals(ProxySettings.Type.STATIC, manual.getType());
        assertEquals("proxy.lan", manual.getHost());
        assertEquals(8080, manual.getPort());
        assertArrayEquals(new String[] {"a.lan", "*.b.lan"}, manual.getExclusionList());
        // A PAC proxy keeps its script URL in the host and has port -1.
        ProxySettings pac = ProxySettings.createFromFields(ProxySettings.createPac("http://w.lan/p.pac").serialize());
        assertEquals(ProxySettings.Type.PAC, pac.getType());
        assertEquals("http://w.lan/p.pac", pac.getHost());
        assertEquals(-1, pac.getPort());
    }

    @Test
    public void ethernetSettingsHelperSavesRestoresAndFallsBack() throws Exception {
        EthernetSettingsHelper helper = new EthernetSettingsHelper(RuntimeEnvironment.getApplication());
        // Before anything is saved, a new helper restores DHCP and no proxy.
        assertEquals(InetAddrSettings.IpAssignment.DHCP, helper.restoreIpSettings().getIpAssignment());
        assertEquals(ProxySettings.Type.NONE, helper.restoreProxySettings().getType());
        InetAddrSettings ipSettings = InetAddrSettings.createStaticIP(ip("10.1.2.3"), 8, ip("10.0.0.1"), null, null);
        ProxySettings proxy = ProxySettings.createManual("p.lan", 3128, new String[] {"x.lan"});
        helper.saveIpConfig(ipSettings);
        helper.saveProxyConfig(proxy);
        // Saving null is expected to leave the stored settings as they were.
        helper.saveIpConfig(null);
        helper.saveProxyConfig(null);
        // A second helper on the same application must restore the settings saved through the
        // first, compared by their serialized form.
        EthernetSettingsHelper reopened = new EthernetSettingsHelper(RuntimeEnvironment.getApplication());
        assertEquals(ipSettings.serialize(), reopened.restoreIpSettings().serialize());
        assertEquals(proxy.serialize(), reopened.restoreProxySettings().serialize());
    }
}
