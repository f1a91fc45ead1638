/*
 * Builds a settings field whose name, category and texts come from Android string resources. When
 * a resource number is 0, it falls back to plain strings or the id. Setup is fluent: the
 * constructor fixes the resources and the name and category ids. withDefault, withFlags,
 * withDisplayType, withSummary, withIconResource and withLockdownBehavior each change one property
 * and return the same object for chaining. Strings are looked up from the stored Resources each
 * time a getter is called, not at construction.
 */
package com.norletor.settingsprovider;

import android.content.Context;
import android.content.res.Resources;

import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.validation.FieldValidationCallback;

public class FieldInfoResource extends FieldInfo {
    private Object defaultValue;
    private int resID;
    private final int catResID;
    private int summaryResID;
    private String summaryString;
    private int headerResID;
    private String headerString;
    private int footerResID;
    private String footerString;
    private ResourceID iconID;
    private final Resources res;
    private FieldValidationCallback validationCallback;
    private boolean queryDefaultUser;
    private String nameString;

    public FieldInfoResource(Context ctxt, String id, Type type, int nameID) {
        // A category id of 0 means no category, so getCategory then returns null.
        this(ctxt, id, type, nameID, 0);
    }

    public FieldInfoResource(Context ctxt, String id, Type type, int nameID, int catID) {
        this(ctxt.getResources(), id, type, nameID, catID);
    }

    public FieldInfoResource(Resources res, String id, Type type, int nameID, int catID) {
        super(id, type);
        this.res = res;
        this.resID = nameID;
        this.catResID = catID;
    }

    public FieldInfoResource withDefault(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public FieldInfoResource withFlags(SettingsContract.FieldFlag... flags) {
        super.setFlags(flags);
        return this;
    }

    protected boolean isOverrideValidationRequired() {
        // Having a validation callback makes the base class treat the field as requiring
        // validation and add that flag in getFlags.
        return this.validationCallback != null;
    }

    public String getName() {
        // Lookup order is the name resource if non-zero, then nameString, then the field id, so a
        // field with neither shows its id.
        if (this.resID != 0) {
            return this.res.getString(this.resID);
        } else if (this.nameString != null) {
            return this.nameString;
        } else {
            return this.getID();
        }
    }

    public FieldInfoResource withDisplayType(String displayType) {
        super.setDisplayType(displayType);
        return this;
    }

    public String getCategory() {
        return this.catResID != 0 ? this.res.getString(this.catResID) : null;
    }

    public String getSummary() {
        return this.getStringValue(this.summaryResID, this.summaryString);
    }

    public String getHeader() {
        return this.getStringValue(this.headerResID, this.headerString);
    }

    public String getFooter() {
        return this.getStringValue(this.footerResID, this.footerString);
    }

    private String getStringValue(int resID, String string) {
        // A non-zero resource id wins over the plain string; for example, resource 0 with the
        // string "Intro" yields "Intro".
        return resID != 0 ? this.res.getString(resID) : string;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }

    public FieldInfoResource withIconResource(int resID) {
        return this.withIconResource(this.res, resID);
    }

    public ResourceID getIconResource() {
        return this.iconID;
    }

    public FieldInfoResource withIconResource(Resources systemResources, int resID) {
        // Passing resource 0 clears any icon set earlier.
        if (resID == 0) {
            this.iconID = null;
        } else {
            // The icon is kept as a package name and entry name, resolved through the Resources
            // passed in, rather than as the numeric id.
            String resPackageName = systemResources.getResourcePackageName(resID);
            String resName = systemResources.getResourceEntryName(resID);
            this.iconID = new ResourceID(resPackageName, resName);
        }

        return this;
    }

    public FieldValidationCallback getValidationCallback() {
        return this.validationCallback;
    }

    public FieldInfoResource withSummary(String summary) {
        this.summaryString = summary;
        // The resource id is reset because a non-zero id would take precedence over this string in
        // getSummary.
        this.summaryResID = 0;
        return this;
    }

    public FieldInfoResource withLockdownBehavior(LockdownBehavior lockdownBehavior) {
        super.setLockdownBehavior(lockdownBehavior);
        return this;
    }

    public final boolean isQueryDefaultUser() {
        return this.queryDefaultUser;
    }
}
