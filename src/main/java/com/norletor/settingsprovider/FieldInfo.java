/*
 * Describes one settings field: an id, a value type, a set of field flags and a lockdown behavior,
 * with subclasses supplying the category and optionally forcing validation. Callers edit the flags
 * one at a time with setFlag or replace them all with setFlags. getFlags packs the flags into an
 * int through the contract's encoder. Validation counts as required when the flag is present or
 * when the subclass hook isOverrideValidationRequired returns true.
 */
package com.norletor.settingsprovider;

import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class FieldInfo {
    /**
     * Because this is a set, adding the same flag twice has no further effect.
     */
    private final Set<SettingsContract.FieldFlag> flags = new HashSet<>();
    protected Map<String, Object> choices;
    private final String id;
    private String displayType;
    protected final Type type;
    /**
     * Fields start with lockdown disabled until setLockdownBehavior changes it.
     */
    protected LockdownBehavior lockdownBehavior = LockdownBehavior.Disabled;

    protected FieldInfo(String id, Type type, SettingsContract.FieldFlag... flags) {
        this.id = id;
        this.type = type;
        Collections.addAll(this.flags, flags);
    }

    public boolean isDisabled() {
        return this.flags.contains(SettingsContract.FieldFlag.Disabled);
    }

    public boolean isInvisible() {
        return this.flags.contains(SettingsContract.FieldFlag.Invisible);
    }

    public int getFlags() {
        // When the subclass forces validation, the flag is written into the set. It stays there
        // even if the hook later returns false.
        if (this.isOverrideValidationRequired()) {
            this.flags.add(SettingsContract.FieldFlag.RequiresValidation);
        }

        return SettingsContract.FieldFlag.encode(this.flags);
    }

    protected boolean isOverrideValidationRequired() {
        return false;
    }

    public boolean isValidationRequired() {
        return this.flags.contains(SettingsContract.FieldFlag.RequiresValidation) || this.isOverrideValidationRequired();
    }

    public void setFlags(SettingsContract.FieldFlag... flags) {
        this.flags.clear();
        // A null varargs array leaves the field with no flags instead of throwing.
        if (flags != null) {
            Collections.addAll(this.flags, flags);
        }

    }

    protected void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public void setFlag(SettingsContract.FieldFlag flag, boolean set) {
        if (set) {
            this.flags.add(flag);
        } else {
            this.flags.remove(flag);
        }

    }

    public Map<String, Object> getChoices() {
        return this.choices;
    }

    public abstract String getCategory();

    public String getID() {
        return this.id;
    }

    public Type getType() {
        return this.type;
    }

    public String getDisplayType() {
        return this.displayType;
    }

    public LockdownBehavior getLockdownBehavior() {
        return this.lockdownBehavior;
    }

    public void setLockdownBehavior(LockdownBehavior lockdownBehavior) {
        this.lockdownBehavior = lockdownBehavior;
    }

    public String toString() {
        return "Field: " + this.id + " (Category: " + this.getCategory() + ") " + this.type + " " + (this.isDisabled() ? "Disabled" : "Enabled");
    }

    public static enum Type {
        String,
        Boolean,
        Number,
        Choice,
        Action;

        /**
         * Only Action reports no value; the four other types do.
         */
        public boolean hasValue() {
            return this != Action;
        }
    }
}
