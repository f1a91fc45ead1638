// Test-host stand-in for the platform's "network_management" system service: an interface's
// configuration carries the machine interface's first IPv4 address.
package com.norletor.host;

import android.net.InterfaceConfiguration;
import android.net.LinkAddress;
import android.os.INetworkManagementService;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkManagementService extends INetworkManagementService.Default {
    @Override
    public InterfaceConfiguration getInterfaceConfig(String iface) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(iface);
            if (ni == null) {
                return null;
            }
            InterfaceConfiguration config = new InterfaceConfiguration();
            for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    // Only the first IPv4 address is set; the platform's configuration also
                    // carries the hardware address and interface flags.
                    config.setLinkAddress(new LinkAddress(address.getAddress(), address.getNetworkPrefixLength()));
                    break;
                }
            }
            return config;
        } catch (SocketException e) {
            return null;
        }
    }
}
