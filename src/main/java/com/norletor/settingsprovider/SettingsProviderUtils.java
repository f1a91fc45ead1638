/*
 * Static helpers for settings requests: they extract a prefixed subset of ContentValues, compare
 * the running process's user with an id, and put a user id into a content URI's authority.
 */
package com.norletor.settingsprovider;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Set;

public abstract class SettingsProviderUtils {
    public static int DEFAULT_USER_ID = 0;
    public static int ALL_USERS_ID = -1;

    public SettingsProviderUtils() {
    }

    public static ContentValues splitByPrefix(ContentValues parms, String prefix) {
        // Appending the dot keeps "net" from matching "network.x"; prefix "net" turns "net.port"
        // into "port" and skips unrelated keys.
        if (!prefix.endsWith(".")) {
            prefix = prefix + ".";
        }

        ContentValues subParms = new ContentValues();
        Set<String> keyset = parms.keySet();
        Iterator<String> keyIterator = keyset.iterator();

        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            if (key.startsWith(prefix)) {
                String subkey = key.substring(prefix.length());
                putObjectIntoContentValues(subParms, parms.get(key), subkey);
            }
        }

        return subParms;
    }

    private static void putObjectIntoContentValues(ContentValues values, Object object, String key) {
        // Integer, Long and Boolean keep their types, and anything else, including null, goes
        // through the String overload.
        if (object instanceof Integer) {
            values.put(key, (Integer) object);
        } else if (object instanceof Long) {
            values.put(key, (Long) object);
        } else if (object instanceof Boolean) {
            values.put(key, (Boolean) object);
        } else {
            values.put(key, (String) object);
        }

    }

    public static boolean isCurrentUser(int userId) {
        // Compares the hash code of this process's user handle with the given id.
        return android.os.Process.myUserHandle().hashCode() == userId;
    }

    public static boolean isDefaultUser() {
        return isCurrentUser(DEFAULT_USER_ID);
    }

    public static Uri updateUriForUser(Uri uri, int userID) {
        return TextUtils.isEmpty(uri.getUserInfo()) ? uri.buildUpon().encodedAuthority(userID + "@" + uri.getEncodedAuthority()).build() : uri;
    }
}
