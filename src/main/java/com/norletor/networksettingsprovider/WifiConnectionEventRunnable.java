package com.norletor.networksettingsprovider;

import android.net.NetworkInfo;

// Runnable bound to a MixpanelNetworkStatistic lambda with its captured arguments
final class WifiConnectionEventRunnable implements Runnable {
  /**
   * Fields are held as Object and cast only in run, so a wrong argument type fails when the task
   * runs.
   */
  private final Object receiver;
  private final Object networkInfo;
  private final Object wifiSettingsHelper;

  public WifiConnectionEventRunnable(Object receiver, Object networkInfo,
      Object wifiSettingsHelper) {
    this.receiver = receiver;
    this.networkInfo = networkInfo;
    this.wifiSettingsHelper = wifiSettingsHelper;
  }

  /**
   * Calls the receiver's handler with the captured network info and helper.
   */
  @Override
  public final void run() {
    ((MixpanelNetworkStatistic) receiver).sendDelayedConnectionEventWiFi((NetworkInfo) networkInfo, (WifiSettingsHelper) wifiSettingsHelper);
  }
}
