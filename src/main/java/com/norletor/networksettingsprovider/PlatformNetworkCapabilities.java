/*
 * Wraps NetworkCapabilities queries for AccessPointInfo; only hasCapability consults the object,
 * while the private DNS and partial connectivity checks report false for any input.
 */
package com.norletor.networksettingsprovider;

import android.net.NetworkCapabilities;

class PlatformNetworkCapabilities {
    private PlatformNetworkCapabilities() {}

    static boolean isPrivateDnsBroken(NetworkCapabilities networkCapabilities) {
        return false;
    }

    static boolean hasPartialConnectivityCapability(NetworkCapabilities networkCapabilities) {
        return false;
    }

    static boolean hasCapability(NetworkCapabilities networkCapabilities, int capability) {
        return networkCapabilities.hasCapability(capability);
    }
}
