/*
 * Answers protocol reads and writes from a field map that subclasses fill in onCreate. query turns
 * path segments into MatrixCursor rows built from that map and from the subclass's value and
 * options callbacks, and update routes value writes and actions to the subclass after a lockdown
 * check. The base URI kept by attachInfo is the root of every change notification, so the notify
 * methods are meant for use after attachInfo. Lockdown state is read from LockdownSharedData on
 * each request, so locking the display changes the reported flags on the next query.
 */
package com.norletor.settingsprovider.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.ResourceID;
import com.norletor.settingsprovider.SettingsExtendedOption;
import com.norletor.settingsprovider.SettingsProviderContract;
import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.fields.VariableFieldAttr;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.lockdown.LockdownSharedData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A settings section served through the settings-provider protocol (see SettingsProviderContract):
 * the section's info row, one row per field in the order added, and per field its value, options
 * and action. Subclasses add their fields in onCreate and answer values, options and actions.
 */
public abstract class BaseSMARTSettingProvider extends ContentProvider {
    /**
     * String resource of the section name, resolved on each info query.
     */
    private final int displayNameRes;
    /**
     * Keyed by field ID in insertion order, which is the order of the field rows; adding an ID
     * twice replaces its field but keeps the first position.
     */
    private final Map<String, FieldInfoResource> fields = new LinkedHashMap<>();
    /**
     * Section lockdown behaviour reported in the info row; Disabled unless a subclass changes it.
     */
    private LockdownBehavior lockdownBehavior = LockdownBehavior.Disabled;
    /**
     * Null makes both icon columns of the info row null.
     */
    private ResourceID iconID;
    /**
     * Stays null when attachInfo gets no ProviderInfo.
     */
    private Uri baseUri;

    /**
     * Column order must match the order of the values built in queryInfo.
     */
    private static final String[] INFO_COLUMNS = {
        SettingsProviderContract.NAME,
        SettingsProviderContract.CATEGORY,
        SettingsProviderContract.PRIORITY,
        SettingsProviderContract.ICON_PACKAGE,
        SettingsProviderContract.ICON_NAME,
        SettingsProviderContract.DISABLED,
        SettingsProviderContract.LOCKDOWN,
    };

    /**
     * Column order must match the array built in fieldRow.
     */
    private static final String[] FIELD_COLUMNS = {
        SettingsProviderContract.ID,
        SettingsProviderContract.TYPE,
        SettingsProviderContract.NAME,
        SettingsProviderContract.CATEGORY,
        SettingsProviderContract.SUMMARY,
        SettingsProviderContract.FLAGS,
        SettingsProviderContract.DISPLAY_TYPE,
        SettingsProviderContract.LOCKDOWN,
        SettingsProviderContract.DEFAULT_VALUE,
        SettingsProviderContract.ICON_PACKAGE,
        SettingsProviderContract.ICON_NAME,
    };

    /**
     * Evaluates to 2, the Disabled bit, which fieldRow ORs into a field's flags while locked.
     */
    private static final int DISABLED_BIT = SettingsContract.FieldFlag.encode(EnumSet.of(SettingsContract.FieldFlag.Disabled));

    protected BaseSMARTSettingProvider(int displayNameRes) {
        this.displayNameRes = displayNameRes;
    }

    /**
     * The base URI is kept before super.attachInfo, which calls onCreate.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        if (info != null) {
            this.baseUri = new Uri.Builder().scheme("content").authority(info.authority).build();
        }
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    protected boolean isDisabledSection() {
        return false;
    }

    protected void setProviderLockdownBehavior(LockdownBehavior lockdownBehavior) {
        this.lockdownBehavior = lockdownBehavior;
    }

    protected FieldInfoResource addField(FieldInfo.Type type, String id, int nameRes) {
        // Passes 0 as the category resource.
        return addField(type, id, nameRes, 0);
    }

    protected FieldInfoResource addField(FieldInfo.Type type, String id, int nameRes, int categoryRes) {
        // Needs getContext(), which a ContentProvider has only after attachInfo, so fields are
        // added from onCreate or later.
        FieldInfoResource field = new FieldInfoResource(getContext(), id, type, nameRes, categoryRes);
        this.fields.put(id, field);
        return field;
    }

    /**
     * An ID of 0 clears the icon.
     */
    protected void setIconResource(int resID) {
        if (resID == 0) {
            this.iconID = null;
        } else {
            // Kept as package and entry names so the two icon columns of the info row can carry it
            // as text.
            Resources res = getContext().getResources();
            this.iconID = new ResourceID(res.getResourcePackageName(resID), res.getResourceEntryName(resID));
        }
    }

    /**
     * Flags and Summary notify the field's row, Options its options.
     */
    protected void notifyFieldChanged(String id, VariableFieldAttr attr) {
        Uri uri = attr == VariableFieldAttr.Options
            ? SettingsProviderContract.fieldOptionsUri(this.baseUri, id)
            : SettingsProviderContract.fieldUri(this.baseUri, id);
        getContext().getContentResolver().notifyChange(uri, null);
    }

    protected void notifyFieldValueChanged(String id) {
        getContext().getContentResolver().notifyChange(SettingsProviderContract.fieldValueUri(this.baseUri, id), null);
    }

    protected abstract int getPriorityInCategory();

    protected abstract String getCategoryID();

    /**
     * Also asked for IDs that are not registered fields (e.g. "CertsByPrefix_<prefix>"). Null
     * makes the options query return null.
     */
    public abstract List<SettingsExtendedOption> getFieldOptions(String field);

    public abstract Object getFieldValue(String field);

    public abstract boolean setFieldValue(String field, Object newValue);

    protected abstract void executeAction(String action, ContentValues bundle);

    /**
     * Paths: info, fields, fields/<id>, fields/<id>/value, fields/<id>/options. Anything else,
     * and an unknown field for a row or value, gives null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 1 && segments.get(0).equals("info")) {
            return queryInfo();
        }
        // Covers the root path, an info path with extra segments, and any other first segment.
        if (segments.isEmpty() || !segments.get(0).equals("fields")) {
            return null;
        }
        if (segments.size() == 1) {
            // Lockdown is read once so that every row of one listing agrees.
            boolean locked = LockdownSharedData.isLocked(getContext());
            MatrixCursor cursor = new MatrixCursor(FIELD_COLUMNS);
            for (FieldInfoResource field : this.fields.values()) {
                cursor.addRow(fieldRow(field, locked));
            }
            return cursor;
        }

        String id = segments.get(1);
        // Checked before the field lookup, so option lists are served for IDs that were never
        // added as fields.
        if (segments.size() == 3 && segments.get(2).equals("options")) {
            return queryOptions(id);
        }

        FieldInfoResource field = this.fields.get(id);
        if (field == null) {
            return null;
        }
        // fields/<id> returns the single row in the same columns as the full listing.
        if (segments.size() == 2) {
            MatrixCursor cursor = new MatrixCursor(FIELD_COLUMNS);
            cursor.addRow(fieldRow(field, LockdownSharedData.isLocked(getContext())));
            return cursor;
        }
        if (segments.size() == 3 && segments.get(2).equals("value")) {
            MatrixCursor cursor = new MatrixCursor(new String[] {SettingsProviderContract.VALUE});
            // One row holding the subclass's value as is; a null value gives a null cell.
            cursor.addRow(new Object[] {getFieldValue(id)});
            return cursor;
        }
        // Reached by fields/<id> with an unknown third segment or more than three segments,
        // including fields/<id>/action, which only update handles.
        return null;
    }

    private Cursor queryInfo() {
        MatrixCursor cursor = new MatrixCursor(INFO_COLUMNS);
        // Cells follow INFO_COLUMNS: name, category, priority, icon package and entry, disabled as
        // 1 or 0, and lockdown as the enum name.
        cursor.addRow(new Object[] {
            getContext().getString(this.displayNameRes),
            getCategoryID(),
            getPriorityInCategory(),
            this.iconID != null ? this.iconID.getPackageName() : null,
            this.iconID != null ? this.iconID.getEntryName() : null,
            isDisabledSection() ? 1 : 0,
            this.lockdownBehavior.name(),
        });
        return cursor;
    }

    /**
     * While locked, a field whose lockdown behaviour is Disabled is reported disabled.
     */
    private Object[] fieldRow(FieldInfoResource field, boolean locked) {
        int flags = field.getFlags();
        // Example: flags 4 (RequiresValidation) on a locked field whose behaviour is Disabled
        // become 6; unlocked or Accessible fields keep 4.
        if (locked && field.getLockdownBehavior() == LockdownBehavior.Disabled) {
            flags |= DISABLED_BIT;
        }
        // The default value is sent as text, so Boolean true becomes "true"; null stays null.
        Object defaultValue = field.getDefaultValue();
        ResourceID icon = field.getIconResource();
        return new Object[] {
            field.getID(),
            field.getType().name(),
            field.getName(),
            field.getCategory(),
            field.getSummary(),
            flags,
            field.getDisplayType(),
            field.getLockdownBehavior().name(),
            defaultValue != null ? String.valueOf(defaultValue) : null,
            icon != null ? icon.getPackageName() : null,
            icon != null ? icon.getEntryName() : null,
        };
    }

    /**
     * Columns are the sorted union of the options' serialize() keys; an option without a key
     * gets null there.
     */
    private Cursor queryOptions(String id) {
        List<SettingsExtendedOption> options = getFieldOptions(id);
        if (options == null) {
            return null;
        }
        // A TreeSet gives sorted column names without duplicates.
        Set<String> keys = new TreeSet<>();
        // All maps are collected first because a MatrixCursor's columns are fixed when it is
        // created.
        List<Map<String, Object>> serialized = new ArrayList<>();
        for (SettingsExtendedOption option : options) {
            Map<String, Object> values = option.serialize();
            keys.addAll(values.keySet());
            serialized.add(values);
        }
        // Example: keys {id, name} and {id, summary} give columns id, name, summary, and the first
        // option's summary cell is null. An empty list gives a cursor with no columns and no rows.
        String[] columns = keys.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> values : serialized) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = values.get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * fields/<id>/value hands values["value"] to setFieldValue, typed by the field's type, and
 * notifies the fields URI when it says the dependent fields must be updated;
     * fields/<id>/action hands the values to executeAction. Returns 1 when handed on, 0 for an
     * unknown field or path, or a lockdown refusal.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        // Only three-segment paths under fields can be written.
        if (segments.size() != 3 || !segments.get(0).equals("fields")) {
            return 0;
        }
        String id = segments.get(1);
        String target = segments.get(2);
        FieldInfoResource field = this.fields.get(id);
        if (field == null || !(target.equals("value") || target.equals("action"))) {
            return 0;
        }
        // The check covers actions as well as value writes; the section's own lockdown behaviour
        // is not consulted here.
        if (field.getLockdownBehavior() == LockdownBehavior.Disabled && LockdownSharedData.isLocked(getContext())) {
            Log.d("BaseSMARTSettingProvider", "update refused while locked: " + id);
            return 0;
        }

        if (target.equals("action")) {
            // The field ID is passed as the action name, together with all update values.
            executeAction(id, values);
        } else if (setFieldValue(id, typedValue(field.getType(), values))) {
            // The whole fields URI is notified, not just this field, so observers refresh every
            // field that may depend on the changed one.
            getContext().getContentResolver().notifyChange(SettingsProviderContract.fieldsUri(this.baseUri), null);
        }
        // Returns 1 even when setFieldValue returned false; false only skips the notification.
        return 1;
    }

    private static Object typedValue(FieldInfo.Type type, ContentValues values) {
        String key = SettingsProviderContract.VALUE;
        switch (type) {
            case Boolean:
                // An absent key gives null, not false, so the subclass can tell a missing value
                // from an explicit false.
                return values.get(key) == null ? null : SettingsExtendedOption.getBoolean(values, key, false);
            case Number:
                // getAsInteger returns null when the value is missing or cannot be converted, such
                // as "abc".
                return values.getAsInteger(key);
            case String:
            case Choice:
                return values.getAsString(key);
            // Other types receive the stored object unconverted.
            default:
                return values.get(key);
        }
    }

    /**
     * Rows cannot be inserted or deleted, and no MIME type is reported.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
