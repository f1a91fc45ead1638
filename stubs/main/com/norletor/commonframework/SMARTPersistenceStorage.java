// Stand-in for the common framework's persistence storage service: radio switches and module type,
// read from Settings.Global (smart_persistence_storage, smart_*_enabled, smart_module_type).
package com.norletor.commonframework;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class SMARTPersistenceStorage {

    private final ContentResolver mResolver;

    private SMARTPersistenceStorage(Context context) {
        mResolver = context.getContentResolver();
    }

    /** Null when the service is unavailable (smart_persistence_storage is 0). */
    public static SMARTPersistenceStorage create(Context context) {
        if (Settings.Global.getInt(context.getContentResolver(), "smart_persistence_storage", 1) == 0) {
            return null;
        }
        return new SMARTPersistenceStorage(context);
    }

    public boolean isWifiRadioEnabled() {
        return Settings.Global.getInt(mResolver, "smart_wifi_radio_enabled", 1) != 0;
    }

    public boolean isEthernetEnabled() {
        return Settings.Global.getInt(mResolver, "smart_ethernet_enabled", 1) != 0;
    }

    public boolean isBluetoothRadioEnabled() {
        return Settings.Global.getInt(mResolver, "smart_bluetooth_radio_enabled", 1) != 0;
    }

    /** The ModuleType named by smart_module_type, Integrated when unset. */
    public static ModuleType getModuleType(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), "smart_module_type");
        return name == null ? ModuleType.Integrated : ModuleType.valueOf(name);
    }
}
