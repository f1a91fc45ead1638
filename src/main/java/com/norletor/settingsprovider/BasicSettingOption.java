/*
 * Wraps a settings option whose one extra field, "displayValue", holds either the id itself or the
 * string form of a given value, which getValue reads back.
 */
package com.norletor.settingsprovider;

public class BasicSettingOption extends SettingsExtendedOption {
    public BasicSettingOption(String id) {
        super(id);
        super.setString("displayValue", id);
    }

    public BasicSettingOption(String key, Object value) {
        super(key);
        // The value must be non-null because toString is called on it.
        super.setString("displayValue", value.toString());
    }

    public String getValue() {
        return this.getString("displayValue");
    }

    public String toString() {
        return "Option [" + this.getID() + "] --> [" + this.getValue() + "]";
    }
}
