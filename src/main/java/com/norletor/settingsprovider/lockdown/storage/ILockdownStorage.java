/*
 * Abstracts where lockdown values are read from, given a content resolver and a setting name.
 */
package com.norletor.settingsprovider.lockdown.storage;

import android.content.ContentResolver;

public interface ILockdownStorage {

    String getString(ContentResolver contentResolver, String settingsName);

    boolean getBoolean(ContentResolver contentResolver, String settingsName);
}
