/*
 * Backs the lockdown lookups with Android global settings, returning strings as stored and mapping
 * integers to booleans.
 */
package com.norletor.settingsprovider.lockdown.storage;

import android.content.ContentResolver;
import android.provider.Settings;

public class GlobalLockdownStorage implements ILockdownStorage {

    @Override
    public String getString(ContentResolver contentResolver, String settingsName) {
        return Settings.Global.getString(contentResolver, settingsName);
    }

    @Override
    public boolean getBoolean(ContentResolver contentResolver, String settingsName) {
        boolean result = false;
        try {
            // Any non-zero value counts as enabled, so 1 or 2 both yield true, while 0 yields
            // false.
            result = Settings.Global.getInt(contentResolver, settingsName) != 0;
        } catch (Settings.SettingNotFoundException e) {
            // a missing setting counts as disabled
        }

        return result;
    }
}
