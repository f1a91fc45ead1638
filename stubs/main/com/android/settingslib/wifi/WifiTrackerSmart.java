// Stand-in for the firmware's SettingsLib Wi-Fi tracker: while tracking, it follows the Wi-Fi
// broadcasts on a background looper and keeps a list of access points built from scans and saved networks.
package com.android.settingslib.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WifiTrackerSmart {
    private static final String TAG = "WifiTracker";

    public interface WifiListener {
        void onWifiStateChanged(int state);
        void onConnectedChanged();
        void onAccessPointsChanged();
    }

    private final Context mContext;
    private final WifiManager mWifiManager;
    private final WifiListener mListener;
    private final Handler mBgHandler;
    private final boolean mIncludeSaved;
    private final boolean mIncludeScans;

    private volatile boolean mTracking;
    private volatile NetworkInfo mLastNetworkInfo;
    private final List<AccessPoint> mAccessPoints = new ArrayList<>();

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            updateAccessPoints();
            mListener.onAccessPointsChanged();
        }
    };

    private final Runnable mNotify = new Runnable() {
        @Override
        public void run() {
            mListener.onAccessPointsChanged();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                mListener.onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN));
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                mLastNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                mListener.onConnectedChanged();
            }
            updateAccessPoints();
            mListener.onAccessPointsChanged();
        }
    };

    public WifiTrackerSmart(Context context, WifiListener listener, Looper bgLooper,
            boolean includeSaved, boolean includeScans) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mListener = listener;
        mBgHandler = new Handler(bgLooper);
        mIncludeSaved = includeSaved;
        mIncludeScans = includeScans;
    }

    public static boolean isVerboseLoggingEnabled() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public void startTracking() {
        if (mTracking) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, filter, null, mBgHandler);
        mTracking = true;
        // Scans once; SettingsLib's WifiTracker keeps rescanning at intervals while tracking, so
        // here new results come only from scans something else starts.
        mWifiManager.startScan();
        mBgHandler.post(mUpdate);
    }

    public void stopTracking() {
        if (!mTracking) {
            return;
        }
        mTracking = false;
        mContext.unregisterReceiver(mReceiver);
        mBgHandler.removeCallbacks(mUpdate);
    }

    public boolean isScanning() {
        return mTracking;
    }

    /** Rebuilds the list at once; the listener hears of it on the background looper. */
    public void forceUpdate() {
        updateAccessPoints();
        mBgHandler.post(mNotify);
    }

    public List<AccessPoint> getAccessPoints() {
        synchronized (mAccessPoints) {
            return new ArrayList<>(mAccessPoints);
        }
    }

    /**
     * One access point per SSID from the scan (the strongest result), with the saved config of the
     * same SSID and the current connection attached, then the saved networks not in range.
     */
    private void updateAccessPoints() {
        // Keyed by SSID alone, so networks that share an SSID but differ in security become one
        // entry; SettingsLib keys access points by SSID and security.
        Map<String, AccessPoint> bySsid = new LinkedHashMap<>();
        if (mWifiManager.isWifiEnabled()) {
            List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
            WifiInfo info = mWifiManager.getConnectionInfo();
            NetworkInfo networkInfo = mLastNetworkInfo;

            List<ScanResult> results = mIncludeScans ? mWifiManager.getScanResults() : null;
            if (results != null) {
                Map<String, ScanResult> strongest = new LinkedHashMap<>();
                for (ScanResult result : results) {
                    if (TextUtils.isEmpty(result.SSID)) {
                        continue;
                    }
                    ScanResult known = strongest.get(result.SSID);
                    if (known == null || result.level > known.level) {
                        strongest.put(result.SSID, result);
                    }
                }
                for (ScanResult result : strongest.values()) {
                    AccessPoint ap = new AccessPoint(mContext, result);
                    ap.update(findConfig(configs, result.SSID), info, networkInfo);
                    bySsid.put(result.SSID, ap);
                }
            }
            if (mIncludeSaved && configs != null) {
                for (WifiConfiguration config : configs) {
                    AccessPoint ap = new AccessPoint(mContext, config);
                    if (!bySsid.containsKey(ap.getSsidStr())) {
                        ap.update(config, info, networkInfo);
                        bySsid.put(ap.getSsidStr(), ap);
                    }
                }
            }
        }
        synchronized (mAccessPoints) {
            mAccessPoints.clear();
            // Kept in scan order then saved order, unsorted; SettingsLib's WifiTracker sorts the
            // list, active and stronger networks first.
            mAccessPoints.addAll(bySsid.values());
        }
    }

    private static WifiConfiguration findConfig(List<WifiConfiguration> configs, String ssid) {
        if (configs != null) {
            String quoted = "\"" + ssid + "\"";
            for (WifiConfiguration config : configs) {
                if (quoted.equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }
}
