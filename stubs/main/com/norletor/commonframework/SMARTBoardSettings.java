// Stand-in for the common framework's scaler board settings: one board per process, its options held
// in memory and pushed to subscribers; the device type comes from "ro.smart.board.device_type".
package com.norletor.commonframework;

import android.content.Context;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMARTBoardSettings {

    public static abstract class OnSettingChangedListener {
        public abstract void onSettingChanged(String option, Object value);
    }

    private static final Map<String, Object> sOptions = new HashMap<>();
    private static final List<OnSettingChangedListener> sSubscribers = new ArrayList<>();

    private SMARTBoardSettings() {
    }

    public static SMARTBoardSettings create(Context context) {
        return new SMARTBoardSettings();
    }

    /** Clears the board's options and subscribers (for the host between runs). */
    public static void reset() {
        sOptions.clear();
        sSubscribers.clear();
    }

    public String getDeviceType() {
        return SystemProperties.get("ro.smart.board.device_type", "");
    }

    public void subscribe(OnSettingChangedListener listener) {
        sSubscribers.add(listener);
    }

    /** Stores the value, then calls every subscriber with it. */
    public void setOption(String option, Object value) {
        sOptions.put(option, value);
        for (OnSettingChangedListener listener : new ArrayList<>(sSubscribers)) {
            listener.onSettingChanged(option, value);
        }
    }

    public Object getOption(String option, Object defaultValue) {
        return sOptions.containsKey(option) ? sOptions.get(option) : defaultValue;
    }
}
