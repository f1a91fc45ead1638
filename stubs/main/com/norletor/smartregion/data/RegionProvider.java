// Stand-in for the region app's content provider: path "region" answers one row whose REGION_CODE
// is Settings.Global "smart_region" (null when unset).
package com.norletor.smartregion.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

public class RegionProvider extends ContentProvider {

    public static final String AUTHORITY = "com.norletor.smartregion.data.RegionProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Other paths give null. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 1 || !"region".equals(segments.get(0))) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] { "REGION_CODE" });
        cursor.addRow(new Object[] { Settings.Global.getString(getContext().getContentResolver(), "smart_region") });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
