package com.norletor.smartregionapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Implements a wrapper to the SMART Region content provider
 */
public class SMARTRegionManager {

    private static String TAG = "SMARTRegionManager";

    static final Uri PROVIDER_URI = Uri.parse("content://com.norletor.smartregion.data.RegionProvider");

    protected Context appContext;

    /**
     * Create instance of the SMARTRegionManager for querying the content provider
     *
     * @param context - {@link Context}
     */
    public SMARTRegionManager(Context context) {
        // Keeps the application context rather than the one passed in.
        this.appContext = context.getApplicationContext();
    }

    static String querySingleValue(Context context, String tag, String columnName) {
        Uri uri = Uri.withAppendedPath(SMARTRegionManager.PROVIDER_URI, tag);
        String value = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                // Only the first row is read. An empty cursor or a missing column leaves the value
                // null.
                if (cursor.moveToFirst()) {
                    int colIndex = cursor.getColumnIndex(columnName);
                    if (colIndex > -1) {
                        value = cursor.getString(colIndex);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the query is logged and gives null.
            Log.e(TAG, e.toString());
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Query the SMART Region content provider for the REGION_CODE
     *
     * @return the String value of the region code if found, otherwise null
     */
    public String getRegion() {
        return querySingleValue(this.appContext, "region/", "REGION_CODE");
    }
}
