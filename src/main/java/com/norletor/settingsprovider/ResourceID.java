package com.norletor.settingsprovider;

/**
 * A resource named by its package and entry name rather than by its int ID.
 */
public class ResourceID {
    private final String packageName;
    private final String entryName;

    public ResourceID(String packageName, String entryName) {
        this.packageName = packageName;
        this.entryName = entryName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getEntryName() {
        return this.entryName;
    }
}
