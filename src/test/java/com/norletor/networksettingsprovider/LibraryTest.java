/*
 * Checks shared library helpers inside the provider's test environment. These are analytics
 * tracking merged with common properties, splitting ContentValues by key prefix, user-scoped
 * content URIs, and the region read from a global setting.
 */
package com.norletor.networksettingsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.Settings;

import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.settingsprovider.SettingsProviderUtils;
import com.norletor.smartregionapi.SMARTRegionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class LibraryTest extends ProviderTestBase {
    @Test
    public void trackMergesAppPropertiesAndTimestamp() throws Exception {
        ShadowBuild.setModel("");
        // Common data must be initialised before track so the model property is filled in.
        MixPanelWrapper.initializeCommonData(app);
        Map<String, String> params = new HashMap<>();
        params.put("Speed", "94Mb");
        // The caller's "Display Model" is replaced by iQV811, the model that installHost sets.
        params.put("Display Model", "caller");
        long before = System.currentTimeMillis();
        MixPanelWrapper.track(app, "Ev", params);
        List<JSONObject> events = SectionTest.events("Ev");
        assertEquals(1, events.size());
        JSONObject event = events.get(0);
        assertEquals("94Mb", event.getString("Speed"));
        assertEquals("iQV811", event.getString("Display Model"));
        assertFalse(event.has("Device Model"));
        long time = event.getLong("UTC Event Time");
        // The timestamp must fall between the moments just before and just after the call.
        assertTrue(before <= time && time <= System.currentTimeMillis());
        // Exactly three keys: Speed, Display Model and UTC Event Time.
        assertEquals(3, event.length());
    }

    @Test
    public void splitByPrefixAndUpdateUriForUser() {
        ContentValues values = new ContentValues();
        values.put("lock.id", 5);
        values.put("lock.on", true);
        values.put("lock.name", "n");
        values.put("lockdown.id", "x");
        // Only the three "lock." keys are kept, with the prefix and dot removed. "lockdown.id"
        // shares the letters but not the dot, so the size 3 shows it was skipped.
        ContentValues sub = SettingsProviderUtils.splitByPrefix(values, "lock");
        assertEquals(3, sub.size());
        assertEquals(Integer.valueOf(5), sub.getAsInteger("id"));
        assertEquals(Boolean.TRUE, sub.getAsBoolean("on"));
        assertEquals("n", sub.getAsString("name"));

        // The user id goes in front of the authority as "10@".
        Uri uri = SettingsProviderUtils.updateUriForUser(BASE, 10);
        assertEquals("content://10@com.norletor.networksettingsprovider.status", uri.toString());
        // A URI that already carries a user is returned as the same instance; it is not rewritten
        // for user 11.
        assertSame(uri, SettingsProviderUtils.updateUriForUser(uri, 11));
    }

    @Test
    public void regionComesFromTheRegionProvider() {
        SMARTRegionManager regions = new SMARTRegionManager(app);
        // The region is null until smart_region is written to Settings.Global.
        assertNull(regions.getRegion());
        Settings.Global.putString(resolver, "smart_region", "EU");
        assertEquals("EU", regions.getRegion());
    }
}
