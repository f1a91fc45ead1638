/*
 * Drives the Bluetooth fields through the provider protocol against Robolectric's shadow adapter
 * and checks values, flags, options, actions and change notifications. Tests whose expectations
 * depend on the model set it first. Adapter state reaches the provider through
 * ACTION_STATE_CHANGED broadcasts, which each test sends itself before asserting on what follows
 * from them.
 */
package com.norletor.networksettingsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SMARTBuild;
import android.provider.Settings;

import com.norletor.commonframework.ModelType;
import com.norletor.settingsprovider.SettingsProviderContract;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class BluetoothTest extends ProviderTestBase {
    /**
     * Bit values of FieldFlag.Invisible and FieldFlag.Disabled, masked out of the flags column.
     */
    private static final int INVISIBLE = 1;
    private static final int DISABLED = 2;

    /**
     * Sends the state broadcast with the new state as its extra, then idles so the receiver has
     * run before the next assertion.
     */
    private void stateChanged(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void bluetoothToggleOnScalerStaysDisabledUntilStateBroadcast() {
        SMARTBuild.MODEL = ModelType.iQScaler;
        assertEquals("false", value("BluetoothEnabled"));
        assertEquals(0, flags("BluetoothEnabled") & DISABLED);
        List<Uri> changes = new CopyOnWriteArrayList<>();
        // Observes the whole base URI with descendants, so both value and field notifications are
        // collected; a copy-on-write list can be read while callbacks add to it.
        resolver.registerContentObserver(BASE, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        assertEquals(1, setValue("BluetoothEnabled", true));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Right after enabling, the toggle is reported Disabled until the STATE_ON broadcast
        // arrives.
        assertEquals(DISABLED, flags("BluetoothEnabled") & DISABLED);
        stateChanged(BluetoothAdapter.STATE_ON);
        // The broadcast must notify the field's value URI, not only change the value.
        assertTrue(changes.contains(SettingsProviderContract.fieldValueUri(BASE, "BluetoothEnabled")));
        assertEquals("true", value("BluetoothEnabled"));
        assertEquals(0, flags("BluetoothEnabled") & DISABLED);
        // Once Bluetooth is on, the device-connect field is expected to be visible.
        assertEquals(0, flags("ConnectToBtDevice") & INVISIBLE);
    }

    @Test
    public void bluetoothToggleOnScalerWithoutAdapterLeavesItOff() {
        SMARTBuild.MODEL = ModelType.iQScaler;
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Without Bluetooth support the write is still accepted (1), yet the value stays false.
        assertEquals(1, setValue("BluetoothEnabled", true));
        assertEquals("false", value("BluetoothEnabled"));
    }

    @Test
    public void bluetoothFieldsOnScalerAreHiddenInNoIqMode() {
        SMARTBuild.MODEL = ModelType.iQScaler;
        // A global no-iQ setting of 1 hides both fields.
        Settings.Global.putInt(resolver, "smart_noiq_mode", 1);
        assertEquals(INVISIBLE, flags("BluetoothEnabled") & INVISIBLE);
        assertEquals(INVISIBLE, flags("ConnectToBtDevice") & INVISIBLE);
        BluetoothAdapter.getDefaultAdapter().enable();
        stateChanged(BluetoothAdapter.STATE_ON);
        // Reading the value after the adapter turns on must not clear the Invisible bit.
        value("BluetoothEnabled");
        assertEquals(INVISIBLE, flags("BluetoothEnabled") & INVISIBLE);
    }

    @Test
    public void bluetoothStatusShowsAddressOnlyWhileOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        // While off, the status field is hidden and its single option has an empty display value.
        assertEquals(INVISIBLE, flags("bluetoothstatus") & INVISIBLE);
        assertEquals("", options("bluetoothstatus").get(0).get("displayValue"));
        adapter.enable();
        stateChanged(BluetoothAdapter.STATE_ON);
        assertEquals(0, flags("bluetoothstatus") & INVISIBLE);
        assertEquals("00:11:22:33:44:55", options("bluetoothstatus").get(0).get("displayValue"));
        // TURNING_OFF already counts as off for visibility.
        stateChanged(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(INVISIBLE, flags("bluetoothstatus") & INVISIBLE);
    }

    @Test
    public void connectToBtDeviceOpensBluetoothSettingsWhenItResolves() {
        SMARTBuild.MODEL = ModelType.iQScaler;
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
        // The action is accepted even when no activity resolves, and nothing is started.
        assertEquals(1, action("ConnectToBtDevice", new ContentValues()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once the settings activity is registered, the same action starts it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        assertEquals(1, action("ConnectToBtDevice", new ContentValues()));
        assertEquals(settings, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
