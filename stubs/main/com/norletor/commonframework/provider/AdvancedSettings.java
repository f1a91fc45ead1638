// Stand-in for the common framework's advanced settings: the display's country from "persist.smart.country".
package com.norletor.commonframework.provider;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;

public final class AdvancedSettings {

    /** The country code, or def when unset or empty. */
    public static String getCountry(Context context, String def) {
        String country = SystemProperties.get("persist.smart.country", "");
        return TextUtils.isEmpty(country) ? def : country;
    }
}
