/*
 * Reads device lockdown state from a single static storage backend shared by every call: two
 * string values identify the lockdown key, two booleans hold the Wi-Fi and Bluetooth flags, and
 * the locked status is derived from the two strings.
 */
package com.norletor.settingsprovider.lockdown;

import android.content.Context;
import android.text.TextUtils;

import com.norletor.settingsprovider.lockdown.storage.GlobalLockdownStorage;
import com.norletor.settingsprovider.lockdown.storage.ILockdownStorage;

public class LockdownSharedData {

    private static ILockdownStorage lockdownStorage = new GlobalLockdownStorage();

    public static String getLockdownKeyAliasName(Context context) {
        return lockdownStorage.getString(context.getContentResolver(), "LOCKDOWN_KEY_ALIAS_NAME");
    }

    public static String getLockdownKeyHashData(Context context) {
        return lockdownStorage.getString(context.getContentResolver(), "LOCKDOWN_KEY_HASH_DATA");
    }

    public static boolean getLockdownWifiEnabled(Context context) {
        return lockdownStorage.getBoolean(context.getContentResolver(), "LOCKDOWN_WIFI_ENABLED");
    }

    public static boolean getLockdownBluetoothEnabled(Context context) {
        return lockdownStorage.getBoolean(context.getContentResolver(), "LOCKDOWN_BLUETOOTH_ENABLED");
    }

    public static boolean isLocked(Context context) {
        // Both the alias and the hash must be non-null and non-empty, so a device with only one of
        // them set reads as unlocked.
        return !TextUtils.isEmpty(getLockdownKeyAliasName(context)) && !TextUtils.isEmpty(getLockdownKeyHashData(context));
    }
}
