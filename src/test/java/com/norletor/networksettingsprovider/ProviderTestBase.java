package com.norletor.networksettingsprovider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SMARTBuild;

import com.norletor.commonframework.ModelType;
import com.norletor.host.HostServices;
import com.norletor.settingsprovider.SettingsProviderContract;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Hosts the provider as the display does (host stand-ins installed, model iQV811, Ethernet link
 * down on eth0) and reads and drives it through the ContentResolver, as the settings screen does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProviderTestBase {
    static final Uri BASE = Uri.parse("content://com.norletor.networksettingsprovider.status");
    Application app;
    ContentResolver resolver;

    @Before
    public void installHost() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        SMARTBuild.MODEL = ModelType.iQV811;
        HostServices.install(app);
        HostServices.network().iface = "eth0";
        HostServices.network().link = false;
    }

    /** BOOT_COMPLETED as the system delivers it; the receiver's query creates the provider. */
    void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    /** Runs what is due on the main looper and on the provider's background loopers. */
    void idle() {
        advance(0);
    }

    /** Moves the clock on by ms and runs what is then due on every looper. */
    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (int round = 0; round < 2; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Map<String, String> field(String id) {
        return first(resolver.query(SettingsProviderContract.fieldUri(BASE, id), null, null, null, null));
    }

    int flags(String id) {
        return Integer.parseInt(field(id).get(SettingsProviderContract.FLAGS));
    }

    String value(String id) {
        Map<String, String> row = first(resolver.query(SettingsProviderContract.fieldValueUri(BASE, id), null, null, null, null));
        return row == null ? null : row.get(SettingsProviderContract.VALUE);
    }

    int setValue(String id, boolean value) {
        ContentValues values = new ContentValues();
        values.put(SettingsProviderContract.VALUE, value);
        return resolver.update(SettingsProviderContract.fieldValueUri(BASE, id), values, null, null);
    }

    int action(String id, ContentValues values) {
        return resolver.update(SettingsProviderContract.fieldActionUri(BASE, id), values, null, null);
    }

    /** One map per option row, or null when the provider gives no list. */
    List<Map<String, String>> options(String id) {
        return rows(resolver.query(SettingsProviderContract.fieldOptionsUri(BASE, id), null, null, null, null));
    }

    List<Map<String, String>> fields() {
        return rows(resolver.query(SettingsProviderContract.fieldsUri(BASE), null, null, null, null));
    }

    static Map<String, String> first(Cursor cursor) {
        List<Map<String, String>> rows = rows(cursor);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    static List<Map<String, String>> rows(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<Map<String, String>> rows = new ArrayList<>();
        try (Cursor c = cursor) {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
