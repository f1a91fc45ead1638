/*
 * Describes a proxy configuration under the field id "proxy_settings_id". It is created as no
 * proxy, as a manual host and port, or as PAC, or it is rebuilt from a raw field map. Unset values
 * read back with fallbacks: the type as NONE, the host as an empty string and the exclusion list
 * as null.
 */
package com.norletor.settingsprovider.network;

import android.content.ContentValues;

import com.norletor.settingsprovider.SettingsExtendedOption;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class ProxySettings extends SettingsExtendedOption {

    public static enum Type {
        NONE,
        STATIC,
        PAC
    }

    public static ProxySettings createFromFields(final Map<String, Object> fields) {
        return new ProxySettings(fields);
    }

    public static ProxySettings createFromContentValues(final ContentValues values) {
        final Map<String, Object> fields = new HashMap<String, Object>();

        for (final String k : values.keySet()) {
            if (values.containsKey(k)) {
                fields.put(k, values.get(k));
            }
        }

        return new ProxySettings(fields);
    }

    public static ProxySettings createNoProxy() {
        return new ProxySettings(Type.NONE, null, -1, null);
    }

    public static ProxySettings createManual(final String host, final int port, final String[] exclusionList) {
        return new ProxySettings(Type.STATIC, host, port, exclusionList);
    }

    public static ProxySettings createPac(final String pacLocation) {
        // The PAC location is kept in the host field, so getHost returns it for this type, and
        // port -1 skips the port field.
        return new ProxySettings(Type.PAC, pacLocation, -1, null);
    }

    public Type getType() {
        try {
            final String typeStr = getString("type");
            // A missing type reads as NONE. A stored name that matches no constant makes valueOf
            // throw, which also yields NONE.
            return typeStr != null ? Type.valueOf(typeStr) : Type.NONE;
        } catch (IllegalArgumentException e) {
            return Type.NONE;
        }
    }

    public String getHost() {
        final String host = getString("host");
        return host == null ? "" : host;
    }

    public int getPort() {
        return getInteger("port", -1);
    }

    public String[] getExclusionList() {
        return getArray(getString("exclusion_list"));
    }

    private ProxySettings(final Type type, final String host, final int port, final String[] exclusionList) {
        super("proxy_settings_id");

        setString("type", type.toString());
        if (host != null) {
            setString("host", host);
        }
        // Zero and negative ports leave the port field absent.
        if (port > 0) {
            setInteger("port", port);
        }
        if (exclusionList != null) {
            setStringArray("exclusion_list", exclusionList);
        }
    }

    private ProxySettings(final Map<String, Object> fields) {
        super("proxy_settings_id", fields);
    }

    private static String[] getArray(final String array) {
        if (array == null) {
            return null;
        }

        try {
            // The stored text must be a JSON array, so '["a.com","b.com"]' becomes a two-element
            // array, while malformed text returns null instead of throwing.
            final JSONArray ja = new JSONArray(array);
            final String[] arrayList = new String[ja.length()];
            for (int i = 0; i < ja.length(); i++) {
                arrayList[i] = ja.getString(i);
            }
            return arrayList;
        } catch (JSONException e) {
            return null;
        }
    }
}
