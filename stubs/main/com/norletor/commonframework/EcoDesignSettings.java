// Stand-in for the common framework's EU EcoDesign settings: the country from "persist.smart.country"
// and the Wake-on-LAN default for it (off in EU/EEA countries, on elsewhere).
package com.norletor.commonframework;

import android.os.SystemProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class EcoDesignSettings {

    /** ISO 3166 alpha-2 codes of the 27 EU member states plus the EEA states IS, LI and NO. */
    private static final Set<String> EU_EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO"));

    /** The display's country code, "" when unset. */
    public static String getCountryCode() {
        return SystemProperties.get("persist.smart.country", "");
    }

    /** False for EU/EEA countries (case-insensitive), true for any other, empty or unknown code. */
    public static boolean isWakeOnLanDefaultSetToEnableWithCountryOf(String countryCode) {
        return countryCode == null || !EU_EEA_COUNTRIES.contains(countryCode.toUpperCase(Locale.ROOT));
    }
}
