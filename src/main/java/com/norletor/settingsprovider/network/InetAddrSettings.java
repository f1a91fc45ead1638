/*
 * Holds an IP configuration under the field id "ipconfig_field_id". It is built either from typed
 * values through the DHCP and static factories or from a raw field map. Addresses are written and
 * read as hexadecimal strings, the assignment mode as its enum name, and the prefix length as an
 * integer kept within 0 to 32.
 */
package com.norletor.settingsprovider.network;

import android.content.ContentValues;

import com.norletor.settingsprovider.SettingsExtendedOption;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public final class InetAddrSettings extends SettingsExtendedOption {

    public static enum IpAssignment {
        NONE,
        DHCP,
        STATIC
    }

    public static InetAddrSettings createDHCP() {
        // The addresses are null here, so no address, gateway or DNS fields are written, and only
        // the mode and a prefix of 24 are set.
        return new InetAddrSettings(IpAssignment.DHCP, null, 24, null, null, null);
    }

    public static InetAddrSettings createStaticIP(InetAddress address, int prefixLength,
            InetAddress gateway, InetAddress dns1, InetAddress dns2) {
        return new InetAddrSettings(IpAssignment.STATIC, address, prefixLength, gateway, dns1, dns2);
    }

    public static InetAddrSettings createFromFields(final Map<String, Object> fields) {
        return new InetAddrSettings(fields);
    }

    public static InetAddrSettings createFromContentValues(final ContentValues values) {
        final Map<String, Object> fields = new HashMap<>();

        // Each value keeps whatever type the ContentValues held, with no conversion to the typed
        // form that the other constructor writes.
        for (final String k : values.keySet()) {
            if (values.containsKey(k)) {
                fields.put(k, values.get(k));
            }
        }

        return new InetAddrSettings(fields);
    }

    public IpAssignment getIpAssignment() {
        try {
            final String assignment = getString("ip_assignment");
            // A missing field reads as NONE. A name that matches no constant, such as "dhcp" in
            // lower case, makes valueOf throw and also yields NONE.
            return assignment != null ? IpAssignment.valueOf(assignment) : IpAssignment.NONE;
        } catch (IllegalArgumentException e) {
            return IpAssignment.NONE;
        }
    }

    public InetAddress getAddress() {
        return getInetAddress("ip_addr");
    }

    public int getPrefixLen() {
        return getInteger("prefix_len", 24);
    }

    public boolean isPrefixLengthValid(final int prefixLen) {
        final int max = 32;
        final int min = 0;
        return prefixLen >= min && prefixLen <= max;
    }

    public InetAddress getGateway() {
        return getInetAddress("gateway");
    }

    public InetAddress getDNS1() {
        return getInetAddress("dns1_addr");
    }

    public InetAddress getDNS2() {
        return getInetAddress("dns2_addr");
    }

    private InetAddrSettings(final IpAssignment assignment, final InetAddress address,
            final int prefixLength, final InetAddress gateway,
            final InetAddress dns1, final InetAddress dns2) {
        super("ipconfig_field_id");

        setString("ip_assignment", assignment.toString());
        setInetAddress("ip_addr", address);
        // An out-of-range length is replaced by 24, so createStaticIP with a prefix of 40 stores
        // 24.
        if (isPrefixLengthValid(prefixLength)) {
            setInteger("prefix_len", prefixLength);
        } else {
            setInteger("prefix_len", 24);
        }
        setInetAddress("gateway", gateway);
        setInetAddress("dns1_addr", dns1);
        setInetAddress("dns2_addr", dns2);
    }

    private InetAddrSettings(final Map<String, Object> fields) {
        super("ipconfig_field_id", fields);
    }

    // Addresses are stored as hexadecimal strings of their signed big-endian byte value
    private InetAddress getInetAddress(final String fieldName) {
        final String hexAddr = getString(fieldName);
        if (hexAddr == null) {
            return null;
        }

        try {
            // Parsing reverses the encoding, so "-3f57feff" becomes the four bytes C0 A8 01 01,
            // which is 192.168.1.1. Text that is not hexadecimal, or a byte count that
            // getByAddress rejects, yields null.
            BigInteger address = new BigInteger(hexAddr, 16);
            return InetAddress.getByAddress(address.toByteArray());
        } catch (final UnknownHostException | NumberFormatException e) {
            return null;
        }
    }

    private void setInetAddress(final String fieldName, final InetAddress value) {
        if (value == null) {
            return;
        }

        final BigInteger address = new BigInteger(value.getAddress());
        setString(fieldName, address.toString(16));
    }
}
