package com.norletor.settingsprovider;

import android.net.Uri;

/**
 * URIs and column names of the settings-provider protocol. Every URI is built on
 * content://<authority of the provider>.
 */
public final class SettingsProviderContract {
    /**
     * The provider's query and update match these same segments as literal strings, so a change
     * here has to be made there as well.
     */
    private static final String PATH_INFO = "info";
    private static final String PATH_FIELDS = "fields";
    private static final String PATH_VALUE = "value";
    private static final String PATH_OPTIONS = "options";
    private static final String PATH_ACTION = "action";

    // Section info row
    public static final String NAME = "name";
    public static final String CATEGORY = "category";
    public static final String PRIORITY = "priority";
    public static final String ICON_PACKAGE = "icon_package";
    public static final String ICON_NAME = "icon_name";
    public static final String DISABLED = "disabled";
    public static final String LOCKDOWN = "lockdown";

    // Field rows (also NAME, CATEGORY, LOCKDOWN, ICON_PACKAGE, ICON_NAME)
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String SUMMARY = "summary";
    public static final String FLAGS = "flags";
    public static final String DISPLAY_TYPE = "display_type";
    public static final String DEFAULT_VALUE = "default_value";

    // Value row, and the key of the value in an update
    public static final String VALUE = "value";

    /**
     * Static members only.
     */
    private SettingsProviderContract() {
    }

    public static Uri providerInfoEndpoint(Uri base) {
        return base.buildUpon().appendPath(PATH_INFO).build();
    }

    public static Uri fieldsUri(Uri base) {
        return base.buildUpon().appendPath(PATH_FIELDS).build();
    }

    /**
     * appendPath encodes the ID, so an ID holding a slash stays one segment rather than adding a
     * path level.
     */
    public static Uri fieldUri(Uri base, String id) {
        return fieldsUri(base).buildUpon().appendPath(id).build();
    }

    public static Uri fieldValueUri(Uri base, String id) {
        return fieldUri(base, id).buildUpon().appendPath(PATH_VALUE).build();
    }

    public static Uri fieldOptionsUri(Uri base, String id) {
        return fieldUri(base, id).buildUpon().appendPath(PATH_OPTIONS).build();
    }

    /**
     * The action URI is only written to, through update; query has no branch that answers it.
     */
    public static Uri fieldActionUri(Uri base, String id) {
        return fieldUri(base, id).buildUpon().appendPath(PATH_ACTION).build();
    }
}
