/*
 * Prints what the provider exposes once booted from a chosen board state, asserting nothing. The
 * -D values are written into SMARTBuild.MODEL, SystemProperties and Settings.Global before
 * HostServices.install runs, and both happen before BOOT_COMPLETED, so the provider boots on that
 * state. The output is the provider info row, then one line per field, with the value rows of
 * Boolean fields indented beneath that field.
 */
package com.norletor.networksettingsprovider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.provider.Settings;

import com.norletor.commonframework.ModelType;
import com.norletor.host.HostServices;
import com.norletor.settingsprovider.SettingsProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: hosts the provider under Robolectric as the display does, delivers BOOT_COMPLETED and
 * prints the network section as the settings screen reads it. -D properties pick the display (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartNetworkSection {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // ModelType.valueOf throws IllegalArgumentException when smart.model names no constant, so
        // a misspelt model ends the run before anything is set up.
        SMARTBuild.MODEL = ModelType.valueOf(System.getProperty("smart.model", "iQV811"));
        SystemProperties.set("ro.smart.board.device_type", System.getProperty("smart.deviceType", ""));
        SystemProperties.set("persist.smart.country", System.getProperty("smart.country", ""));
        // Each radio switch defaults to "1"; a value such as -Dsmart.ethernet=0 is stored as that
        // string before the provider starts.
        Settings.Global.putString(resolver, "smart_wifi_radio_enabled", System.getProperty("smart.wifi", "1"));
        Settings.Global.putString(resolver, "smart_ethernet_enabled", System.getProperty("smart.ethernet", "1"));
        Settings.Global.putString(resolver, "smart_bluetooth_radio_enabled", System.getProperty("smart.bluetooth", "1"));
        // install registers the three binder services, creates the RegionProvider and resets
        // SMARTBoardSettings, so it has to run after the settings above and before the boot
        // broadcast.
        HostServices.install(app);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers and
        // what they post before the queries below read anything.
        shadowOf(Looper.getMainLooper()).idle();

        Uri base = Uri.parse("content://com.norletor.networksettingsprovider.status");
        System.out.println("Network section on " + SMARTBuild.MODEL + ":");
        print(resolver.query(SettingsProviderContract.providerInfoEndpoint(base), null, null, null, null), "  ");
        try (Cursor fields = resolver.query(SettingsProviderContract.fieldsUri(base), null, null, null, null)) {
            while (fields.moveToNext()) {
                String id = fields.getString(fields.getColumnIndexOrThrow(SettingsProviderContract.ID));
                String type = fields.getString(fields.getColumnIndexOrThrow(SettingsProviderContract.TYPE));
                System.out.println("  field " + id + " (" + type + ")"
                        + " name=" + fields.getString(fields.getColumnIndexOrThrow(SettingsProviderContract.NAME))
                        + " flags=" + fields.getInt(fields.getColumnIndexOrThrow(SettingsProviderContract.FLAGS))
                        + " summary=" + fields.getString(fields.getColumnIndexOrThrow(SettingsProviderContract.SUMMARY)));
                // Only Boolean fields have their value queried; fields of other types print just
                // their describing line.
                if ("Boolean".equals(type)) {
                    print(resolver.query(SettingsProviderContract.fieldValueUri(base, id), null, null, null, null), "    ");
                }
            }
        }
    }

    /**
     * Prints each row as indent followed by name=value pairs, each with a trailing space, then
     * closes the cursor even if a read throws; columns a and b holding 1 and null print "  a=1
     * b=null ".
     */
    private static void print(Cursor cursor, String indent) {
        try (Cursor c = cursor) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(indent);
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                }
                System.out.println(row);
            }
        }
    }
}
