/*
 * Reports network connections to Mixpanel through MixPanelWrapper, driven by connect, disconnect
 * and manual-disable callbacks from its owner. Callbacks update shared flags and timestamps: a
 * Wi-Fi connect schedules a report two seconds later on the handler, which reads those flags to
 * decide whether this is a first connection, a reconnection after a drop, or one to skip, and adds
 * downtime and previous uptime for reconnections. Ethernet is reported on the first Ethernet
 * connect when the active network is Ethernet. Every report waits for device setup to finish and
 * is tagged with the region code.
 */
package com.norletor.networksettingsprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.settingslib.wifi.AccessPoint;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.smartregionapi.SMARTRegionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelNetworkStatistic {
    private Context context;
    private boolean connectedToWiFI;
    /**
     * True once a Wi-Fi report has been sent; cleared when the SSID changes, so the first connect
     * to a new network is reported.
     */
    private boolean connectedToWiFIOnce;
    /**
     * Set when a drop follows a sent report, which lets the next connect be reported as a
     * reconnection with timing data.
     */
    private boolean wasDisconnectedFromWiFI;
    private boolean connectedToEth;
    /**
     * Created with the constructing thread's Looper, so the object must be built on a thread that
     * has one; delayed reports and the setup observer run there.
     */
    private Handler handler = new Handler();
    /**
     * SSID seen by the last Wi-Fi report attempt, compared with the current one to detect a
     * network change.
     */
    private String lastSsid;
    private long connectedTime;
    private long disconnectedTime;
    /**
     * Seconds from the last Wi-Fi connect to the drop after it. For example, a drop 90,000 ms
     * after connecting gives 90. Zero means none was measured.
     */
    private long connectedDelta;

    public MixpanelNetworkStatistic(Context context) {
        this.context = context;
        MixPanelWrapper.initializeCommonData(context);
    }

    public void disconnected() {
        // Only a transition out of the connected state records the drop time, so repeated
        // disconnect callbacks keep the first timestamp.
        if(connectedToWiFI) {
            if(connectedToWiFIOnce) {
                wasDisconnectedFromWiFI = true;
                Log.v("MixpanelNetworkStats","Reconnection true ");
            }
            Log.v("MixpanelNetworkStats", "Disconnected from AP");
            disconnectedTime = System.currentTimeMillis();
        }
        connectedToWiFI = false;
    }

    public void connectedEth(String networkInt) {
        // An event goes out only while connectedToEth is false; the flag is then set, so later
        // calls only return.
        if(!connectedToEth) {
            sendConnectionEventEth(networkInt);
        }
        connectedToEth = true;
    }

    public void connectedWiFi(final NetworkInfo lastNetworkInfo, final WifiSettingsHelper wifiHelper) {
        Log.v("MixpanelNetworkStats", "Mixpanel connected, was connectedToWiFIOnce " + connectedToWiFIOnce);
        // A null NetworkInfo is ignored, and only a transition from disconnected schedules a
        // report.
        if(lastNetworkInfo != null) {
            if(!connectedToWiFI) {
                // Skipped on the first connect, while connectedTime is still 0, so no uptime is
                // computed without a previous connect.
                if(connectedTime!=0){
                    connectedDelta = (disconnectedTime - connectedTime) / 1000;
                }
                connectedTime = System.currentTimeMillis();

                // The report is queued for 2000 ms later on the handler; by then connectedToWiFI
                // is already true unless a disconnect came in between.
                handler.postDelayed(new WifiConnectionEventRunnable(this, lastNetworkInfo, wifiHelper), 2000);
            }
            connectedToWiFI = true;
        }
    }

    void sendDelayedConnectionEventWiFi(NetworkInfo lastNetworkInfo, WifiSettingsHelper wifiHelper) {
        sendConnectionEventWiFi(lastNetworkInfo, wifiHelper, connectedToWiFI);
    }

    public void manuallyDisabled() {
        Log.v("MixpanelNetworkStats", "WiFi manually disabled");
        // Clears drop and timing state so the next connect carries no downtime or uptime;
        // connectedToWiFIOnce and lastSsid are kept.
        wasDisconnectedFromWiFI = false;
        connectedToWiFI = false;
        connectedTime = 0;
        disconnectedTime = 0;
        connectedDelta = 0;
    }

    private void sendConnectionEventEth(String networkInt) {
        if(isNetworkAvailable()) {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if(network!=null && networkCapabilities!=null) {
                boolean isEth = networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET);
                JSONObject properties = new JSONObject();
                if(isEth) {
                    addData(properties, R.string.connection_type, networkInt);
                    int linkKb = networkCapabilities.getLinkDownstreamBandwidthKbps();
                    // Integer division truncates: 1,000,000 kbps gives "1000Mb", and anything
                    // under 1000 kbps gives "0Mb".
                    addData(properties, R.string.lan_speed, String.valueOf(linkKb/1000)+"Mb");
                    sendConnectionEventGeneral(properties);
                }
            }
        }
    }

    private void sendConnectionEventWiFi(NetworkInfo lastNetworkInfo, WifiSettingsHelper wifiHelper, boolean reconnectionToWiFI) {
        if(isNetworkAvailable()) {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            int linkSpeed;
            String band;
            if(network!=null && networkCapabilities!=null) {
                JSONObject properties = new JSONObject();
                WifiManager wifiManager = (WifiManager) context.getSystemService(
                        Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String newSsid = wifiInfo.getSSID();
                // A change of SSID after an earlier one resets both flags, so the new network is
                // reported as a first connection; the very first SSID seen resets nothing.
                if(!TextUtils.isEmpty(lastSsid) && !lastSsid.equals(newSsid)) {
                    wasDisconnectedFromWiFI = false;
                    connectedToWiFIOnce = false;
                }
                lastSsid = newSsid;
                // Already reported and not dropped since: nothing is sent, which suppresses
                // duplicate reports for the same connection.
                if(connectedToWiFIOnce && !wasDisconnectedFromWiFI) {
                    Log.v("MixpanelNetworkStats", "connectedToWiFIOnce and not " +
                            "wasDisconnectedFromWiFI by AP");
                } else {
                    Log.v("MixpanelNetworkStats", "Continue connectedToWiFIOnce " +
                            connectedToWiFIOnce + " wasDisconnectedFromWiFI " +
                            wasDisconnectedFromWiFI);
                    addData(properties, R.string.connection_type, "wifi");
                    int frequencyInMhz = wifiInfo.getFrequency();
                    // Frequencies map to bands by range, for example 2412 MHz to 2.4 GHz, 5180 MHz
                    // to 5 GHz and 5955 MHz to 6 GHz; values in the gaps, such as 5910, give
                    // Unknown.
                    if (frequencyInMhz >= 2400 && frequencyInMhz < 2500) {
                        band = context.getString(R.string.wifi_band_24ghz);
                    } else if (frequencyInMhz >= 4900 && frequencyInMhz < 5900) {
                        band = context.getString(R.string.wifi_band_5ghz);
                    } else if (frequencyInMhz >= 5925 && frequencyInMhz < 7125) {
                        band = context.getString(R.string.wifi_band_6ghz);
                    } else {
                        Log.w("MixpanelNetworkStats","Unexpected frequency:" + frequencyInMhz);
                        band = "Unknown";
                    }
                    linkSpeed = wifiInfo.getLinkSpeed();
                    addData(properties, R.string.lan_speed, String.valueOf(linkSpeed)+" Mb");
                    String ccProperty = AdvancedSettings.getCountry(context, null);
                    String ccWiFi = wifiManager.getCountryCode();
                    addData(properties, R.string.country_code_in_iq, ccProperty);
                    addData(properties, R.string.country_code_in_wifi, ccWiFi);
                    AccessPoint currentAP = wifiHelper.getCurrentAccessPoint(lastNetworkInfo);
                    if (currentAP != null) {
                        WifiConfiguration configuration = currentAP.getConfig();
                        StringBuilder keyMgmtSettings = new StringBuilder();
                        // Each enabled bit of allowedKeyManagement adds its name, guarded by the
                        // array length, with names concatenated without a separator.
                        for (int k = 0; k < configuration.allowedKeyManagement.size(); k++) {
                            if (configuration.allowedKeyManagement.get(k) && k < WifiConfiguration.KeyMgmt.strings.length) {
                                keyMgmtSettings.append(WifiConfiguration.KeyMgmt.strings[k]);
                            }
                        }
                        addData(properties, R.string.encryption, keyMgmtSettings.toString());
                    }
                    long newtime = System.currentTimeMillis();
                    // Downtime and RSSI are added only for a reconnection with a recorded drop; a
                    // drop at 1,000,000 ms and this run at 1,030,000 ms give 30.
                    if (wasDisconnectedFromWiFI && disconnectedTime != 0) {
                        long disconnectedDelta = (newtime - disconnectedTime) / 1000;
                        addData(properties, R.string.rssi_value, String.valueOf(wifiInfo.getRssi()));
                        addData(properties, R.string.network_down_time, String.valueOf(disconnectedDelta));
                    }
                    // Previous uptime runs from the last connect to the drop, from connectedDelta.
                    if (wasDisconnectedFromWiFI && connectedDelta != 0) {
                        addData(properties, R.string.previous_up_time, String.valueOf(connectedDelta));
                    }
                    addData(properties, R.string.connected_frequency, band);
                    sendConnectionEventGeneral(properties);
                    // Set after the event is handed on, even when tracking waits for setup, so
                    // later connects without a drop send nothing.
                    connectedToWiFIOnce = true;
                }
            }
        }
    }

    private void sendConnectionEventGeneral(JSONObject properties) {
        ContentResolver resolver = context.getContentResolver();
        // Before setup completes, the event is held by a one-time observer on the handler that
        // tracks it and unregisters once the setting reads 1; each deferred event registers its
        // own observer.
        if (Settings.Secure.getInt(resolver, Settings.Secure.USER_SETUP_COMPLETE, 0) != 1) {
            Log.v("MixpanelNetworkStats", "Delaying sending Network_Connected event until Setup wisard is finished");
            final Uri USER_SETUP_COMPLETE_URI = Settings.Secure.getUriFor(Settings.Secure.USER_SETUP_COMPLETE);
            resolver.registerContentObserver(USER_SETUP_COMPLETE_URI, false, new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    if (Settings.Secure.getInt(resolver, Settings.Secure.USER_SETUP_COMPLETE, 0) == 1) {
                        trackSendConnectionEvent(properties);
                        resolver.unregisterContentObserver(this);
                    }
                }
            });
        } else {
            trackSendConnectionEvent(properties);
        }
    }


    private void trackSendConnectionEvent(JSONObject properties) {
        // The region code is added at send time, so a deferred event carries the region current
        // when setup completes.
        String mrs_code = new SMARTRegionManager(context).getRegion();
        addData(properties, R.string.mrs_region, mrs_code);
        Log.d("MixpanelNetworkStats", "Send Network_Connected event , " +
                "connectedToWiFIOnce" + connectedToWiFIOnce
                + ", reconnectionToWiFI " + wasDisconnectedFromWiFI + "\n"
        + " Properties: " + properties);
        MixPanelWrapper.track(context, context.getString(R.string.network_connected), properties);
    }

    /**
     * Keys are resolved from string resources; a JSONException is logged and that property is left
     * out.
     */
    private void addData(JSONObject jsonObject, int key, String val) {
        try {
            jsonObject.put(context.getString(key), val);
        } catch (JSONException e) {
            Log.e("MixpanelNetworkStats", "JSONException ", e);
        }
    }

    /**
     * True only when an active network exists and is connected; both report paths return without
     * sending otherwise.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
