package com.norletor.networksettingsprovider;

import android.content.ContentValues;
import android.net.wifi.WifiConfiguration;

import com.norletor.settingsprovider.SettingsExtendedOption;
import com.norletor.settingsprovider.SettingsProviderUtils;

/**
 * One saved Wi-Fi configuration as an option, with the unquoted SSID as its ID. The SSID and the
 * pre-shared key are unquoted here and quoted in WifiConfiguration. The enterprise config is
 * nested under "enterpriseConfig.".
 */
public class WifiConfigInfo extends SettingsExtendedOption {

    public WifiConfigInfo(WifiConfiguration config) {
        super(removeDoubleQuotes(config.SSID));
        setInteger("networkID", config.networkId);
        setString("ssid", removeDoubleQuotes(config.SSID));
        setBits("allowedKeyManagement", config.allowedKeyManagement);
        // An absent key stays absent, rather than becoming an empty string.
        setStringIfNotBlank("preSharedKey", removeDoubleQuotes(config.preSharedKey));
        setBoolean("hiddenSSID", config.hiddenSSID);
        setExtendedOption("enterpriseConfig", new EnterpriseConfigInfoWrapped(config.enterpriseConfig));
    }

    /**
     * Builds a configuration from option values. A missing "networkID" gives -1, which marks a
     * network the platform has not saved yet. The enterprise config is changed only when some
     * "enterpriseConfig." key is present.
     */
    public static WifiConfiguration toConfig(ContentValues values) {
        final WifiConfiguration config = new WifiConfiguration();
        config.networkId = getInteger(values, "networkID", -1);
        config.SSID = convertToQuotedString(values.getAsString("ssid"));
        config.allowedKeyManagement = getBitSet(values, "allowedKeyManagement");
        config.preSharedKey = convertToQuotedString(values.getAsString("preSharedKey"));
        config.hiddenSSID = getBoolean(values, "hiddenSSID", false);

        final ContentValues enterpriseValues = SettingsProviderUtils.splitByPrefix(values, "enterpriseConfig");
        if (enterpriseValues.size() > 0) {
            EnterpriseConfigInfoWrapped.fromContentValues(enterpriseValues, config.enterpriseConfig);
        }
        return config;
    }

    /**
     * Strips one surrounding pair of quotes. Null stays null.
     */
    private static String removeDoubleQuotes(String string) {
        if (string == null) {
            return null;
        }
        int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    /**
     * Quotes the value once, so an already quoted value is not quoted twice. Null stays null.
     */
    private static String convertToQuotedString(String string) {
        if (string == null) {
            return null;
        }
        return "\"" + removeDoubleQuotes(string) + "\"";
    }
}
