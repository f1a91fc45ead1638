// Stand-in for the display maker's common framework utilities.
// NoIQ mode is read from Settings.Global "smart_noiq_mode" (1/0, default 0).
package com.norletor.commonframework;

import android.content.Context;
import android.provider.Settings;

public final class CommonFrameworkUtils {

    public static boolean isNoIqEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "smart_noiq_mode", 0) != 0;
    }
}
