/*
 * Checks that booting creates the provider before any query, with its lockdown receiver registered
 * and the Wi-Fi, Ethernet and Bluetooth fields listed.
 */
package com.norletor.networksettingsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norletor.settingsprovider.SettingsProviderContract;

import java.util.Map;

import org.junit.Test;

public class BootTest extends ProviderTestBase {
    @Test
    public void bootCompletedCreatesProviderAndRegistersFields() {
        boot();
        // onCreate ran before any query of the test: its lockdown observer is registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(
                w -> w.intentFilter.hasAction("norletor.action.common_settings_ui.lockdown_change")));
        // The type column holds the enum name written by fieldRow, so WifiEnabled reads as
        // "Boolean".
        Map<String, String> wifi = field("WifiEnabled");
        assertNotNull(wifi);
        assertEquals("Boolean", wifi.get(SettingsProviderContract.TYPE));
        assertNotNull(field("ethernetstatus"));
        assertNotNull(field("bluetoothstatus"));
    }
}
