/*
 * Holds a NetworkInfo and a WifiSettingsHelper captured at construction, so that running it later
 * passes them to MixpanelNetworkStatistic.sendDelayedConnectionEventWiFi.
 */
package com.norletor.networksettingsprovider;

import android.net.NetworkInfo;

// Sends MixpanelNetworkStatistic's delayed Wi-Fi connection event with its captured arguments
final class WifiConnectionEventRunnable implements Runnable {
  private final MixpanelNetworkStatistic receiver;
  private final NetworkInfo networkInfo;
  private final WifiSettingsHelper wifiSettingsHelper;

  public WifiConnectionEventRunnable(MixpanelNetworkStatistic receiver, NetworkInfo networkInfo,
      WifiSettingsHelper wifiSettingsHelper) {
    this.receiver = receiver;
    this.networkInfo = networkInfo;
    this.wifiSettingsHelper = wifiSettingsHelper;
  }

  @Override
  public final void run() {
    // Uses the values captured at construction, not values read at run time, so the event reflects
    // the state when it was created.
    receiver.sendDelayedConnectionEventWiFi(networkInfo, wifiSettingsHelper);
  }
}
