// Stand-in for the common framework's hardware description: values read from the "ro.smart.hw.<key>"
// system properties ("on"/"off" user-changeable, "on_fixed"/"off_fixed" fixed, empty = not available).
package com.norletor.commonframework.hardware;

import android.os.SystemProperties;

public final class Hardware {

    public enum Status {
        Unavailable(false, false, false, ""),
        On(true, true, true, "on"),
        Off(true, false, true, "off"),
        OnFixed(true, true, false, "on_fixed"),
        OffFixed(true, false, false, "off_fixed");

        private final boolean mAvailable;
        private final boolean mDefaultOn;
        private final boolean mUserChangeable;
        private final String mValue;

        Status(boolean available, boolean defaultOn, boolean userChangeable, String value) {
            mAvailable = available;
            mDefaultOn = defaultOn;
            mUserChangeable = userChangeable;
            mValue = value;
        }

        public boolean isAvailable() {
            return mAvailable;
        }

        public boolean isDefaultOn() {
            return mDefaultOn;
        }

        public boolean isUserChangeable() {
            return mUserChangeable;
        }

        @Override
        public String toString() {
            return mAvailable ? mValue : "not available";
        }
    }

    /** Any value other than on, off, on_fixed or off_fixed counts as not available. */
    public static Status statusValue(String key) {
        switch (nonNullStringValue(key)) {
            case "on":
                return Status.On;
            case "off":
                return Status.Off;
            case "on_fixed":
                return Status.OnFixed;
            case "off_fixed":
                return Status.OffFixed;
            default:
                return Status.Unavailable;
        }
    }

    public static String nonNullStringValue(String key) {
        return SystemProperties.get("ro.smart.hw." + key, "");
    }
}
