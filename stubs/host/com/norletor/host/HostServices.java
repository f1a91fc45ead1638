// Test-host setup standing for what the display's system does before apps start: its system
// services, the region provider and a fresh board state.
package com.norletor.host;

import android.app.Application;
import android.content.pm.ProviderInfo;
import android.net.IEthernetManager;
import android.os.INetworkManagementService;
import android.os.ISMARTNetworkService;

import com.norletor.commonframework.SMARTBoardSettings;
import com.norletor.smartregion.data.RegionProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

public final class HostServices {
    private static SMARTNetworkService sNetwork;
    private static EthernetService sEthernet;
    private static NetworkManagementService sNetworkManagement;

    private HostServices() {
    }

    public static void install(Application app) {
        sNetwork = new SMARTNetworkService();
        sEthernet = new EthernetService();
        sNetworkManagement = new NetworkManagementService();
        ShadowServiceManager.addBinderService("SMARTNetworkService", ISMARTNetworkService.class, sNetwork);
        ShadowServiceManager.addBinderService("ethernet", IEthernetManager.class, sEthernet);
        ShadowServiceManager.addBinderService("network_management", INetworkManagementService.class, sNetworkManagement);

        ProviderInfo info = new ProviderInfo();
        info.authority = RegionProvider.AUTHORITY;
        info.packageName = app.getPackageName();
        Robolectric.buildContentProvider(RegionProvider.class).create(info);

        SMARTBoardSettings.reset();
    }

    public static SMARTNetworkService network() {
        return sNetwork;
    }

    public static EthernetService ethernet() {
        return sEthernet;
    }

    public static NetworkManagementService networkManagement() {
        return sNetworkManagement;
    }
}
