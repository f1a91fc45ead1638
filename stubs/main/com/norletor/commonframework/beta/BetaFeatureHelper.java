// Stand-in for the common framework's beta features: feature <name> is the Settings.Global
// int "beta_feature_<name>" (1/0, default 0).
package com.norletor.commonframework.beta;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public final class BetaFeatureHelper {

    public static Uri getFeatureUri(String feature) {
        return Settings.Global.getUriFor("beta_feature_" + feature);
    }

    public static boolean isFeatureEnabled(Context context, String feature) {
        return Settings.Global.getInt(context.getContentResolver(), "beta_feature_" + feature, 0) != 0;
    }
}
