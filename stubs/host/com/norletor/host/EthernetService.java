// Test-host stand-in for the platform's "ethernet" system service behind android.net.EthernetManager:
// keeps each interface's IpConfiguration and records the interfaces disabled and enabled.
package com.norletor.host;

import android.net.IEthernetManager;
import android.net.IpConfiguration;
import android.net.connectivity.android.net.INetworkInterfaceOutcomeReceiver;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EthernetService extends IEthernetManager.Default {
    private final Map<String, IpConfiguration> configs = new ConcurrentHashMap<>();
    public final List<String> disabled = new CopyOnWriteArrayList<>();
    public final List<String> enabled = new CopyOnWriteArrayList<>();

    @Override
    public IpConfiguration getConfiguration(String iface) {
        IpConfiguration config = configs.computeIfAbsent(iface, k -> new IpConfiguration(
                IpConfiguration.IpAssignment.DHCP, IpConfiguration.ProxySettings.NONE, null, null));
        return new IpConfiguration(config);
    }

    @Override
    public void setConfiguration(String iface, IpConfiguration config) {
        configs.put(iface, new IpConfiguration(config));
    }

    @Override
    public void enableInterface(String iface, INetworkInterfaceOutcomeReceiver receiver) throws RemoteException {
        // Only records the interface and reports success, with no permission check; the platform's
        // ethernet service really enables it.
        enabled.add(iface);
        if (receiver != null) {
            receiver.onResult(iface);
        }
    }

    @Override
    public void disableInterface(String iface, INetworkInterfaceOutcomeReceiver receiver) throws RemoteException {
        // Likewise only recorded; nothing goes down.
        disabled.add(iface);
        if (receiver != null) {
            receiver.onResult(iface);
        }
    }
}
