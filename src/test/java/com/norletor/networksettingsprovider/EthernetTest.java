/*
 * Drives the Ethernet fields of the network settings provider through the resolver helpers in
 * ProviderTestBase. It covers the status rows, the saved IP mode and proxy, the delayed sync after
 * the cable link changes, the panel status that comes from board settings, and the wake-on-LAN
 * toggle. Most tests switch HostServices.network().link between down and up. They then compare
 * what the provider reports with the live eth0 configuration read from HostServices.ethernet().
 * Flag checks mask the FLAGS column with single bits, so unrelated bits do not affect the result.
 */
package com.norletor.networksettingsprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkInfo;
import android.net.StaticIpConfiguration;
import android.net.Uri;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.provider.Settings;

import com.norletor.commonframework.ModelType;
import com.norletor.commonframework.SMARTBoardSettings;
import com.norletor.host.HostServices;
import com.norletor.settingsprovider.SettingsProviderContract;
import com.norletor.settingsprovider.network.InetAddrSettings;
import com.norletor.settingsprovider.network.ProxySettings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class EthernetTest extends ProviderTestBase {
    /**
     * Prefix of the cable broadcast action; the sync test appends "CONNECTED" to it to form the
     * full action string.
     */
    private static final String CABLE = "com.android.server.smartnetwork.BSQ_ETH_CABLE_";
    /**
     * Bit masks for the FLAGS column, matching RulesTest where Invisible plus Disabled encodes as
     * 3.
     */
    private static final int INVISIBLE = 1;
    private static final int DISABLED = 2;

    /**
     * Literal IP text is parsed by InetAddress.getByName without a name lookup, so these calls
     * never touch DNS.
     */
    private static InetAddress ip(String text) throws Exception {
        return InetAddress.getByName(text);
    }

    /**
     * putObject picks the typed put for each value's runtime class, so a serialized settings map
     * can be sent as an action body unchanged.
     */
    private static ContentValues values(Map<String, Object> fields) {
        ContentValues values = new ContentValues();
        fields.forEach(values::putObject);
        return values;
    }

    private static Map<String, Object> staticIp() throws Exception {
        return InetAddrSettings.createStaticIP(ip("10.1.2.3"), 16, ip("10.1.0.1"), ip("10.1.0.2"), null).serialize();
    }

    /**
     * The configuration actually set on eth0, as distinct from what the provider has saved for
     * later.
     */
    private static IpConfiguration live() {
        return HostServices.ethernet().getConfiguration("eth0");
    }

    /**
     * Lower-case colon-separated hex, e.g. bytes 0x0A, 0xFF give "0a:ff". The & 0xff stops a
     * negative byte from formatting as eight hex digits. Returns "" when the interface is absent
     * or has no hardware address.
     */
    private static String mac(String iface) throws Exception {
        NetworkInterface ni = NetworkInterface.getByName(iface);
        byte[] mac = ni == null ? null : ni.getHardwareAddress();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; mac != null && i < mac.length; i++) {
            sb.append(i > 0 ? ":" : "").append(String.format(Locale.ROOT, "%02x", mac[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Reads the displayValue column of option row i.
     */
    private static String value(List<Map<String, String>> rows, int i) {
        return rows.get(i).get("displayValue");
    }

    @Test
    public void ethernetStatusShowsMacAndIpOnlyWhileLinked() throws Exception {
        // Uses the first host interface that has a MAC address, or the first interface of all if
        // none has one.
        List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
        String iface = all.get(0).getName();
        for (NetworkInterface ni : all) {
            if (!mac(ni.getName()).isEmpty()) {
                iface = ni.getName();
                break;
            }
        }
        // Takes the first IPv4 address of that interface, or leaves "" if it has none.
        String ipv4 = "";
        for (InterfaceAddress a : NetworkInterface.getByName(iface).getInterfaceAddresses()) {
            if (ipv4.isEmpty() && a.getAddress() instanceof Inet4Address) {
                ipv4 = a.getAddress().getHostAddress();
            }
        }
        HostServices.network().iface = iface;
        // While the link is down only the MAC row is listed.
        assertEquals(1, options("ethernetstatus").size());
        assertEquals(mac(iface), value(options("ethernetstatus"), 0));
        HostServices.network().link = true;
        // Once the link is up, a second row carries the IPv4 address.
        assertEquals(ipv4, value(options("ethernetstatus"), 1));
    }

    @Test
    public void ethernetModeIsSavedWithoutLinkAndAppliedWithLink() throws Exception {
        // The update counts as one changed row even with the link down, but the value is only
        // stored.
        assertEquals(1, action("ethernetmode", values(staticIp())));
        assertEquals(IpConfiguration.IpAssignment.DHCP, live().ipAssignment);
        // With the link down, the options show the saved static address rather than the live
        // state.
        assertEquals(staticIp().get("ip_addr"), options("ethernetmode").get(0).get("ip_addr"));
        HostServices.network().link = true;
        // With the link up, the options report the live DHCP assignment instead of the saved
        // static one.
        assertEquals("DHCP", options("ethernetmode").get(0).get("ip_assignment"));
        // A second apply, now with the link up, pushes the static configuration onto eth0.
        action("ethernetmode", values(staticIp()));
        StaticIpConfiguration applied = live().getStaticIpConfiguration();
        assertEquals(new LinkAddress(ip("10.1.2.3"), 16), applied.ipAddress);
        assertEquals(ip("10.1.0.1"), applied.gateway);
        assertEquals(Arrays.asList(ip("10.1.0.2")), applied.dnsServers);
    }

    @Test
    public void ethernetProxyIsSavedWithoutLinkAndAppliedWithLink() {
        // A PAC proxy is stored while the link is down; the live proxy stays NONE.
        assertEquals(1, action("ethernetproxy", values(ProxySettings.createPac("http://w.lan/p.pac").serialize())));
        assertEquals(IpConfiguration.ProxySettings.NONE, live().proxySettings);
        // The saved PAC URL comes back in the "host" column.
        assertEquals("http://w.lan/p.pac", options("ethernetproxy").get(0).get("host"));
        HostServices.network().link = true;
        // With the link up, the options report the live type instead of the saved PAC.
        assertEquals("NONE", options("ethernetproxy").get(0).get("type"));
        action("ethernetproxy", values(ProxySettings.createManual("p.lan", 3128, new String[] {"x.lan"}).serialize()));
        assertEquals(IpConfiguration.ProxySettings.STATIC, live().proxySettings);
        assertEquals("p.lan", live().getHttpProxy().getHost());
        assertEquals(3128, live().getHttpProxy().getPort());
        assertArrayEquals(new String[] {"x.lan"}, live().getHttpProxy().getExclusionList());
        // The port is returned as text because the options cursor is read column by column with
        // getString.
        assertEquals("3128", options("ethernetproxy").get(0).get("port"));
    }

    @Test
    public void linkChangesSyncConfigTwoSecondsLater() throws Exception {
        SystemProperties.set("ro.smart.board.device_type", "BSq");
        action("ethernetmode", values(staticIp()));
        action("ethernetproxy", values(ProxySettings.createPac("http://w.lan/p.pac").serialize()));
        // Settings saved while the link is down leave the mode field with the Disabled bit set.
        assertEquals(DISABLED, flags("ethernetmode") & DISABLED);
        HostServices.network().link = true;
        app.sendBroadcast(new Intent(CABLE + "CONNECTED"));
        // At 1999 ms nothing has been applied yet; one more millisecond reaches the 2000 ms point
        // where the saved IP mode and PAC proxy land on eth0.
        advance(1999);
        assertEquals(IpConfiguration.IpAssignment.DHCP, live().ipAssignment);
        advance(1);
        assertEquals(new LinkAddress(ip("10.1.2.3"), 16), live().getStaticIpConfiguration().ipAddress);
        assertEquals(Uri.parse("http://w.lan/p.pac"), live().getHttpProxy().getPacFileUrl());
        // eth0 was disabled once and enabled once while the settings were applied.
        assertEquals(Arrays.asList("eth0"), HostServices.ethernet().disabled);
        assertEquals(Arrays.asList("eth0"), HostServices.ethernet().enabled);
        assertEquals(0, flags("ethernetmode") & DISABLED);
        HostServices.network().link = false;
        // A link drop is reported as an Ethernet DISCONNECTED NetworkInfo on the connectivity
        // broadcast, not on the cable action.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_ETHERNET,
                        0, true, NetworkInfo.State.DISCONNECTED)));
        advance(2000);
        // Two seconds after the drop, eth0 is back to DHCP with no proxy, and the proxy field is
        // disabled again.
        assertEquals(IpConfiguration.IpAssignment.DHCP, live().ipAssignment);
        assertEquals(IpConfiguration.ProxySettings.NONE, live().proxySettings);
        assertEquals(DISABLED, flags("ethernetproxy") & DISABLED);
    }

    @Test
    public void panelEthernetStatusFollowsBoardSettings() {
        SystemProperties.set("ro.smart.board.device_type", "BSq");
        assertEquals("0.0.0.0", value(options("panelethernetstatus"), 1));
        // The list is thread-safe because, with a null Handler, onChange runs on whichever thread
        // dispatches the change.
        List<Uri> changes = new CopyOnWriteArrayList<>();
        resolver.registerContentObserver(BASE, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        SMARTBoardSettings board = SMARTBoardSettings.create(app);
        board.setOption("SMART_SYSINFO_SCALER_MAC_ADDR", "aa:bb:cc:dd:ee:ff");
        board.setOption("SMART_SYSINFO_SCALER_IP_ADDR", "10.9.8.7");
        // Runs the loopers so the board-setting change reaches the provider and its notification
        // is delivered.
        idle();
        assertTrue(changes.contains(SettingsProviderContract.fieldOptionsUri(BASE, "panelethernetstatus")));
        List<Map<String, String>> rows = options("panelethernetstatus");
        assertEquals("aa:bb:cc:dd:ee:ff", value(rows, 0));
        assertEquals("10.9.8.7", value(rows, 1));
    }

    @Test
    public void wakeOnLanFollowsSettingWithEuDefaultOff() throws Exception {
        SystemProperties.set("persist.smart.country", "de");
        // With country "de" the toggle is visible and defaults to false, and its summary prompts
        // the user to turn it on.
        assertEquals(0, flags("wol_enable_status") & INVISIBLE);
        assertEquals("false", value("wol_enable_status"));
        assertEquals(app.getString(R.string.wol_turn_on), field("wol_enable_status").get(SettingsProviderContract.SUMMARY));
        // Turning the setting on writes 1 to Settings.System and clears the summary.
        setValue("wol_enable_status", true);
        assertEquals(1, Settings.System.getInt(resolver, "wol_enable_status"));
        assertEquals("", field("wol_enable_status").get(SettingsProviderContract.SUMMARY));
        // The MAC row reads eth1, so mac("eth1") gives "" on a host without that interface, and
        // both sides still match.
        assertEquals(mac("eth1"), value(options("wolethernetstatus"), 0));
    }

    @Test
    public void wakeOnLanIsHiddenOnH811AndOnByDefaultOutsideEu() {
        // On model iQH811 both wake-on-LAN fields are hidden. With no country set, the value reads
        // "true".
        SMARTBuild.MODEL = ModelType.iQH811;
        assertEquals(INVISIBLE, flags("wol_enable_status") & INVISIBLE);
        assertEquals(INVISIBLE, flags("wolethernetstatus") & INVISIBLE);
        assertEquals("true", value("wol_enable_status"));
    }
}
