// Test-host stand-in for the display firmware's "SMARTNetworkService": answers from this machine's
// real network interfaces; a test may set iface/link to fake the Ethernet interface and its cable.
package com.norletor.host;

import android.os.ISMARTNetworkService;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class SMARTNetworkService extends ISMARTNetworkService.Stub {
    /** When set, the interface name reported instead of the machine's. */
    public volatile String iface;
    /** When set, the link state reported instead of the machine's. */
    public volatile Boolean link;

    @Override
    public String getEthernetInterface(boolean bsq) {
        if (iface != null) {
            return iface;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.getName().startsWith("eth") || ni.getName().startsWith("en")) {
                    return ni.getName();
                }
            }
        } catch (SocketException e) {
            Log.w("SMARTNetworkService", "Unable to list interfaces", e);
        }
        return "eth0";
    }

    @Override
    public boolean hasEthernetLink(boolean bsq) {
        if (link != null) {
            return link;
        }
        try {
            NetworkInterface ni = NetworkInterface.getByName(getEthernetInterface(bsq));
            return ni != null && ni.isUp();
        } catch (SocketException e) {
            return false;
        }
    }
}
