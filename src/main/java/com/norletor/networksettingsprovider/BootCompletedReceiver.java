/*
 * On boot completion, queries the network settings provider's info endpoint so that Android starts
 * the provider's process, closing the returned cursor at once because its rows are not used.
 */
package com.norletor.networksettingsprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.norletor.settingsprovider.SettingsProviderContract;

/**
 * Receiver for system BOOT_COMPLETED event that launches Network Settings Content Provider instance
 */
public final class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure is caught and logged, so a missing or failing provider cannot crash the
        // receiver during boot.
        try {
            Uri baseURI = Uri.parse("content://com.norletor.networksettingsprovider.status");
            Uri endpointUri = SettingsProviderContract.providerInfoEndpoint(baseURI);
            Cursor cursor = context.getContentResolver().query(endpointUri, null, null, null, null);
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("BootCompletedReceiver", "Failed start network settings provider: ", e);
        }

    }
}
