/*
 * Wraps WifiManager, ConnectivityManager and a WifiTrackerSmart so callers can toggle Wi-Fi, list
 * saved networks, scanned access points and keystore certificates, and save, connect to or forget
 * networks described by ContentValues keyed "networkID" and "ssid". Tracker callbacks flow back
 * through onWifiStateChanged and onAccessPointsChanged to the single WifiStateListener. The latest
 * scan is cached in accessPoints for SSID lookups. Access point tracking starts on demand from
 * getAccessPointList and stops itself once more than three minutes pass without a request, with
 * start and stop posted to the main thread. A nested ContentObserver keeps WPA supplicant
 * background scanning in step with a beta feature flag.
 */
package com.norletor.networksettingsprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.security.KeyStore;
import android.text.TextUtils;
import android.util.Log;

import com.android.settingslib.wifi.AccessPoint;
import com.android.settingslib.wifi.WifiTrackerSmart;
import com.norletor.commonframework.beta.BetaFeatureHelper;
import com.norletor.settingsprovider.BasicSettingOption;
import com.norletor.settingsprovider.SettingsExtendedOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class for Wifi management
 */
class WifiSettingsHelper implements WifiTrackerSmart.WifiListener {

    /**
     * Elapsed-realtime ms of the last setWifiEnabled or getAccessPointList call;
     * onAccessPointsChanged measures idle time from it. Starting at 0 means any callback before
     * the first request sees the whole uptime as the gap.
     */
    private long lastTimeWifiStateChanged = 0;

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private final WifiTrackerSmart wifiTracker;
    private final WifiStateListener listener;

    /**
     * Main-thread handler; tracking start and stop are posted here, so the scan flag changes only
     * once the posted task runs.
     */
    private final Handler uiHandler;
    /**
     * Latest snapshot from the tracker, null until the first onAccessPointsChanged; read by
     * getAccessPointList and the SSID lookups.
     */
    private List<AccessPoint> accessPoints;
    private AtomicBoolean mIsWifiScanStarted = new AtomicBoolean(); // whether access point tracking has been started
    /**
     * Seeded in the constructor, set from settled tracker states, and set in setWifiEnabled before
     * the request is made, so it can run ahead of the radio.
     */
    private AtomicBoolean lastWifiEnabledState = new AtomicBoolean();

    private WpaSupplicantBetaFeatureHelper wpaSupplicantBetaFeatureHelper;

    /**
     * Common wifi interface for listeners
     */
    interface WifiStateListener {
        /**
         * Called only for the settled DISABLED or ENABLED states, with the value read back from
         * WifiManager.
         */
        void onWifiEnabled(boolean enabled);
        /**
         * Called for every other state, such as enabling or disabling in progress.
         */
        void onWifiIntermediateState();
        /**
         * Receives the same list instance that is cached in accessPoints.
         */
        void onAccessPointsUpdated(List<AccessPoint> accessPoints);
    }

    /**
     * Must run on a thread with a Looper, since the nested observer builds a Handler with no
     * arguments; the tracker does its work on bgLooper. The observer applies the bgscan state and
     * registers immediately.
     */
    WifiSettingsHelper(final Context context, final Looper bgLooper, WifiStateListener listener) {
        this.context = context;
        this.listener = listener;
        uiHandler = new Handler(Looper.getMainLooper());

        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        wifiTracker = new WifiTrackerSmart(context, this, bgLooper, true, true);
        lastWifiEnabledState.set(wifiManager.isWifiEnabled());

        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wpaSupplicantBetaFeatureHelper = new WpaSupplicantBetaFeatureHelper(context, wifiManager);
    }

    /**
     * Formats with String.format only when the message holds '%' and args are given, so
     * concatenated text with a stray '%' is logged as is; e.g. DEBUG("id %d", 7) logs "id 7".
     * Returns the logged text, or null when debug logging is off for the tag.
     */
    static String DEBUG(String msg, Object...args) {
        if (Log.isLoggable("WifiSettingsHelper", Log.DEBUG)) {
            String rv = (msg.indexOf('%') >= 0 && args != null && args.length > 0) ? String.format(Locale.ROOT, msg, args) : msg;
            Log.d("WifiSettingsHelper", rv);
            return rv;
        }
        return null;
    }

    /**
     * Same formatting rule as DEBUG, but gated on the tracker's verbose logging flag instead of
     * the log tag.
     */
    static String VERBOSE(String msg, Object...args) {
        if (WifiTrackerSmart.isVerboseLoggingEnabled()) {
            String rv = (msg.indexOf('%') >= 0 && args != null && args.length > 0) ? String.format(Locale.ROOT, msg, args) : msg;
            Log.v("WifiSettingsHelper", rv);
            return rv;
        }
        return null;
    }

    // WifiListener
    @Override public void onConnectedChanged() { }

    @Override
    public void onWifiStateChanged(int state) {
        DEBUG("WifiTrackerSmart.onWifiStateChanged: " + state);

        // Only the two settled states report enabled or not, and the value is read back from
        // WifiManager rather than derived from the state code.
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_ENABLED:
                lastWifiEnabledState.set(wifiManager.isWifiEnabled());
                listener.onWifiEnabled(wifiManager.isWifiEnabled());
                break;
            default:
                listener.onWifiIntermediateState();
                break;
        }
    }

    @Override
    public void onAccessPointsChanged() {
        VERBOSE("onAccessPointsChanged()");

        // Replaces the cached snapshot on every callback; the loop below runs only when verbose
        // logging is on.
        accessPoints = wifiTracker.getAccessPoints();

        if (WifiTrackerSmart.isVerboseLoggingEnabled()) {
            for (AccessPoint ap : accessPoints) {
                VERBOSE("Access Point: " + ap);
            }
        }
        listener.onAccessPointsUpdated(accessPoints);

        // Idle auto-stop: e.g. last request at 1,000,000 ms and this callback at 1,200,000 ms
        // gives 200,000 > 180,000, so tracking stops until getAccessPointList restarts it.
        long sinceLastQuery = SystemClock.elapsedRealtime() - lastTimeWifiStateChanged;
        if (wifiTracker.isScanning() && sinceLastQuery > 180000L) {
            VERBOSE("Haven't received an access point list request in " + sinceLastQuery + " ms.  Stopping tracking.");
            stopObservingAccessPoints();
        }
    }

    // Wifimanager's helper functions

    public NetworkCapabilities getNetworkCapabilities() {
        // Capabilities of the network WifiManager reports as current, or null if either service
        // was unavailable.
        if (connectivityManager != null && wifiManager != null) {
            return connectivityManager.getNetworkCapabilities(wifiManager.getCurrentNetwork());
        } else {
            return null;
        }
    }

    /**
     * @return whether wifi is enabled and associated with a known SSID
     */
    public boolean isConnected() {
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            // WifiManager reports "<unknown ssid>" when not associated, so that value counts as
            // disconnected.
            return (ssid != null) && (! "<unknown ssid>".equals(ssid));
        } else {
            return false;
        }
    }

    /**
     * Posted rather than run inline, so tracker start and stop happen on the main thread in the
     * order they were requested.
     */
    public void startObservingAccessPoints() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                DEBUG("startObservingAccessPoints");
                mIsWifiScanStarted.set(true);
                wifiTracker.startTracking();
            }
        });
    }

    public void stopObservingAccessPoints() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                DEBUG("stopObservingAccessPoints");
                wifiTracker.stopTracking();
                mIsWifiScanStarted.set(false);
            }
        });
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    public void setWifiEnabled(boolean isEnabled) {
        DEBUG("Updating Wifi state: " + isEnabled);
        // Refreshing the timestamp here also pushes back the idle auto-stop in
        // onAccessPointsChanged.
        lastTimeWifiStateChanged = SystemClock.elapsedRealtime();
        lastWifiEnabledState.set(isEnabled);
        wifiManager.setWifiEnabled(isEnabled);
    }

    /**
     * Matches the current connection's SSID against saved configs, both in WifiManager's quoted
     * form, and builds an AccessPoint from the first match updated with live info. Returns null
     * when there is no connection info, no configs or no match.
     */
    public AccessPoint getCurrentAccessPoint(NetworkInfo lastNetworkInfo) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo != null && configs != null) {
            final String ssid = wifiInfo.getSSID();
            for (WifiConfiguration config : configs) {
                if (ssid.equals(config.SSID)) {
                    final AccessPoint accessPoint = new AccessPoint(context, config);
                    accessPoint.update(config, wifiInfo, lastNetworkInfo);
                    return accessPoint;
                }
            }
        }
        return null;
    }

    // public interface helper functions

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean isWifiScanStarted() {
        return mIsWifiScanStarted.get();
    }

    /**
     * May report a requested state before the radio has reached it, because setWifiEnabled sets
     * the flag first.
     */
    public boolean isWifiEnabledLastTime() {
        return lastWifiEnabledState.get();
    }

    /**
     * Converts the values to a WifiConfiguration and saves it asynchronously; this method returns
     * before the save completes. A negative networkId marks a network not yet saved, and the
     * access point lookup for it only logs.
     */
    public void save(ContentValues parms) {
        final WifiConfiguration config = WifiConfigInfo.toConfig(parms);
        if ((config != null) && (config.networkId < 0)) {
            final String ssid = getNetworkSSID(parms);
            final AccessPoint ap = getAccessPointBySSID(ssid);

            if (ap != null) {
                DEBUG("Save(): Force config update for " + ssid);
            }
        }
        wifiManager.save(config, new WifiManager.ActionListener() {
            @Override
            public void onSuccess() {
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                DEBUG(String.format(Locale.ROOT,
                        "Save(): onSuccess: config %s null, config.networkId == %d," +
                        " wifiInfo %s null, wifiInfo.getNetworkId() == %d",
                        (config != null) ? "!=" : "==", (config != null) ? config.networkId : -1,
                        (wifiInfo != null) ? "!=" : "==", (wifiInfo != null) ? wifiInfo.getNetworkId() : -1));
                // Disconnects first only when the saved network is the one currently connected:
                // config 3 with current 3 disconnects, while current 5 does not. Either way the
                // saved config is then connected and the tracker refreshed.
                if ((config != null) && (config.networkId >= 0) && (wifiInfo != null) &&
                        (((wifiInfo.getNetworkId() < 0) || (wifiInfo.getNetworkId() == config.networkId))) &&
                        (wifiInfo.getNetworkId() == config.networkId)) {
                    DEBUG("Save(): Force disconnect from current network after wifi save");
                    wifiManager.disconnect();
                }
                DEBUG("Save(): Force reassociate current network after wifi save");
                connect(config);
                DEBUG("Save(): Updated network list.  Forcing AccessPoint update.");
                wifiTracker.forceUpdate();
            }

            @Override
            public void onFailure(int reason) {
                Log.e("WifiSettingsHelper", "Save(): Network save failed, reason " + reason);
            }
        });

        DEBUG("Save(): exit return");
    }

    /**
     * Resolves a network ID from "networkID", or else from the saved config of the scanned access
     * point matching "ssid". Returns false only when no access point or config is found; otherwise
     * it returns true once the request is issued, because the outcome arrives later in a listener
     * that only logs.
     */
    public boolean connect(ContentValues parms) {
        Log.i("WifiSettingsHelper", "connect with values: " + parms);

        /* A networkID of -1 seems to cause connections to fail. */
        Integer networkID = getNetworkID(parms);
        AccessPoint ap = null;
        WifiConfiguration cfg = null;

        if (networkID == null) {
            Log.w("WifiSettingsHelper", "No network ID for network: " + parms);
            ap = getAccessPointBySSID(getNetworkSSID(parms));
            if (ap != null) {
                cfg = ap.getConfig();
                if (cfg != null) {
                    networkID = cfg.networkId;
                    if (networkID != null) {
                        DEBUG("Got networkID: " + networkID + " from ap config for network: " + parms);
                    } else {
                        Log.w("WifiSettingsHelper", "No networkID in ap config for network: " + parms);
                    }
                } else {
                    Log.w("WifiSettingsHelper", "No ap config for network: " + parms);
                }
            } else {
                Log.w("WifiSettingsHelper", "No ap for network: " + parms);
            }
        } else {
            DEBUG("Got networkID: " + networkID + " for network: " + parms);
        }

        // A non-negative ID connects by ID. Otherwise the whole access point config is passed, so
        // a config without a valid ID, e.g. -1, can still be connected.
        if ((networkID != null) && (networkID > -1)) {
            return connect(networkID.intValue());
        } else if ((ap != null) || ((ap = getAccessPointBySSID(getNetworkSSID(parms))) != null)) {
            if ((cfg == null) && ((cfg = ap.getConfig()) == null)) {
                Log.e("WifiSettingsHelper", "No ap config for network: " + parms);
                return false;
            }
            return connect(cfg);
        } else {
            Log.e("WifiSettingsHelper", "No ap for network: " + parms);
            return false;
        }
    }

    /**
     * Takes the ID from "networkID", or else from the matching access point's config; a missing or
     * negative ID returns false. After a removal the configuration is persisted and the tracker
     * refreshed; the result is removeNetwork's.
     */
    public boolean forget(ContentValues parms) {
        Integer networkID = getNetworkID(parms);
        if (networkID == null) {
            final AccessPoint ap = getAccessPointBySSID(getNetworkSSID(parms));
            if ((ap != null) && (ap.getConfig() != null)) {
                networkID = ap.getConfig().networkId;
            }
        }

        if ((networkID != null) && (networkID >= 0)) {
            boolean success = wifiManager.removeNetwork(networkID);
            DEBUG("Remove network: " + networkID + " returned " + success);

            if (success) {
                DEBUG("Updated network list.  Forcing AccessPoint update.");
                wifiManager.saveConfiguration();
                wifiTracker.forceUpdate();
            }
            return success;
        } else {
            Log.e("WifiSettingsHelper", "Unable to forget invalid network ID: " + networkID);
            return false;
        }
    }

    /**
     * Null means Wi-Fi is off or the saved list is unavailable, while an empty list means Wi-Fi is
     * on with nothing saved. Each saved config is wrapped as a WifiConfigInfo.
     */
    public List<SettingsExtendedOption> getNetworkList() {

        DEBUG("getNetworkList()");
        if (!wifiManager.isWifiEnabled()) {
            DEBUG("Wifi is disabled. Returning null.");
            return null;
        }

        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        List<SettingsExtendedOption> networkList = new ArrayList<>();
        DEBUG("Networks: " + (networks != null ? networks.size() : "none"));

        if (networks == null) {
            DEBUG("Null network list, probably Wifi disabled.  Returning null.");
            return null;
        }

        for (WifiConfiguration config : networks) {
            DEBUG("Network: " + config.networkId + ", SSID: " + config.SSID);
            networkList.add(new WifiConfigInfo(config));
        }

        return networkList;
    }

    /**
     * Get a list of certs that begin with the specified string
     */
    public List<SettingsExtendedOption> getCertsByPrefix(String prefix) {
        // Certs are listed from the keystore under the wifi uid
        DEBUG("getCertsByPrefix(" + prefix + ")");
        // Lists keystore aliases starting with prefix under the Wi-Fi process uid; a null result
        // yields an empty list rather than null.
        String[] certs = KeyStore.getInstance().list(prefix, Process.WIFI_UID);
        DEBUG("Certs: " + certs + " size: " + (certs != null ? certs.length : "null"));

        List<SettingsExtendedOption> options = new ArrayList<>();
        if (certs == null) {
            return options;
        }

        for (String cert : certs) {
            DEBUG("Cert: " + cert);
            options.add(new BasicSettingOption(cert));
        }
        return options;
    }

    /**
     * Each call counts as a request that keeps tracking alive and starts it if idle. Returns null
     * until the tracker's first callback fills accessPoints, and after that the cached snapshot,
     * which may predate a scan just started.
     */
    public List<SettingsExtendedOption> getAccessPointList() {
        VERBOSE("getAccessPointList()");

        lastTimeWifiStateChanged = SystemClock.elapsedRealtime();
        if (!wifiTracker.isScanning()) {
            DEBUG("No tracking enabled. Starting it now.");
            startObservingAccessPoints();
        }

        if (accessPoints == null) {
            return null;
        }

        VERBOSE("Scan results: " + accessPoints.size());
        List<SettingsExtendedOption> api = new ArrayList<>();

        for (AccessPoint accessPoint : accessPoints) {
            VERBOSE("AccessPoint: " + accessPoint.toString());
            // Capabilities are fetched again for each entry and describe the current Wi-Fi
            // network, not the entry itself.
            api.add(new AccessPointInfo(accessPoint, getNetworkCapabilities()));
        }
        return api;
    }

    // local helper functions

    private boolean connect(final WifiConfiguration config) {
        DEBUG("Connecting with config: " + config);
        wifiManager.connect(config, new WifiManager.ActionListener() {
            @Override
            public void onSuccess() {
                DEBUG("Connected to network");
            }

            @Override
            public void onFailure(int reason) {
                Log.e("WifiSettingsHelper", "Couldn't connect to network: " + config + ", error: " + reason);
            }
        });

        return true;
    }

    private boolean connect(final int networkId) {
        DEBUG("Connecting with networkId: " + networkId);
        wifiManager.connect(networkId, new WifiManager.ActionListener() {
            @Override
            public void onSuccess() {
                DEBUG("Connected to network");
            }

            @Override
            public void onFailure(int reason) {
                Log.e("WifiSettingsHelper", "Couldn't connect to network: " + networkId + ", error: " + reason);
            }
        });

        return true;
    }

    /**
     * ContentValues gives null when the key is missing or cannot be converted to an integer.
     */
    private Integer getNetworkID(ContentValues parms) {
        Integer networkID = parms.getAsInteger("networkID");
        if (networkID != null) {
            DEBUG("getNetworkID: " + networkID);
            return networkID;
        } else {
            DEBUG("getNetworkID: " + networkID);
            return null;
        }
    }

    /**
     * Strips one pair of enclosing quotes, so "Home" with quotes becomes Home, while a lone quote
     * of length 1 is kept; null or empty input becomes empty.
     */
    private static String removeDoubleQuotes(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    /**
     * Returns the "ssid" value unquoted, to match AccessPoint.getSsidStr, or null when the key is
     * absent.
     */
    private String getNetworkSSID(ContentValues parms) {
        String ssid = parms.getAsString("ssid");
        if (ssid != null) {
            DEBUG("getNetworkSSID: " + ssid);
            return removeDoubleQuotes(ssid);
        } else {
            DEBUG("getNetworkSSID: " + ssid);
            return null;
        }
    }

    /**
     * Linear search of the cached snapshot for an exact SSID match; a null ssid never matches. For
     * an open access point without a saved config it generates one on the cached object, so later
     * lookups see it too.
     */
    private AccessPoint getAccessPointBySSID(String ssid) {
        if (accessPoints == null) {
            DEBUG("getNetworkConfig: No access points to check.  Unable to find by SSID.");
            return null;
        }

        for (AccessPoint ap : accessPoints) {
            DEBUG("getNetworkConfig: Checking AP: " + ap.getSsidStr());
            if (ap.getSsidStr().equals(ssid)) {
                DEBUG("getNetworkConfig: Found access point matching SSID: " + ap);

                // Open networks without a saved config get one generated
                if (ap.getConfig() == null && PlatformWrapper.isOpenAccessPoint(ap)) {
                    ap.generateOpenNetworkConfig();
                }
                return ap;
            }
        }
        Log.e("WifiSettingsHelper", "getNetworkConfig: Unable to find matching network for SSID: " + ssid);
        return null;
    }

    // WpaSupplicantBetaFeatureHelper

    /**
     * Watches the "wpa_supplicant_bgscan" beta feature and starts or stops
     * WPA supplicant background scanning to match it.
     */
    final static class WpaSupplicantBetaFeatureHelper extends ContentObserver {
        /**
         * The observer registers on this URI with descendants included.
         */
        private static final Uri FEATURE_URI =
                BetaFeatureHelper.getFeatureUri("wpa_supplicant_bgscan");
        private final Context mContext;
        private final WifiManager mWifiManager;

        public WpaSupplicantBetaFeatureHelper(Context context, WifiManager wifiManager) {
            // Handler() binds to the constructing thread's Looper, so change callbacks arrive on
            // that thread.
            super(new Handler());

            mContext = context;
            mWifiManager = wifiManager;
            // Applies the current flag before registering, so the scan state is set even if no
            // change ever fires.
            updateBgScanState();
            mContext.getContentResolver().registerContentObserver(FEATURE_URI, true, this);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the single-argument callback to the same update.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            DEBUG("wpa_supplicant_bgscan changed");
            updateBgScanState();
        }

        /**
         * Reads the flag fresh on every call and starts or stops background scanning to match, so
         * repeated notifications just reapply the same state.
         */
        private void updateBgScanState() {
            final boolean enableBgScan = BetaFeatureHelper.isFeatureEnabled(mContext, "wpa_supplicant_bgscan");
            DEBUG((enableBgScan ? "Start" : "Stop") + " wpa supplicant bgscan");
            if (enableBgScan) {
                PlatformWrapper.startWifiBgscan(mWifiManager);
            } else {
                PlatformWrapper.stopWifiBgscan(mWifiManager);
            }
        }
    }
}
