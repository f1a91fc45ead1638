package com.norletor.networksettingsprovider;

import android.bluetooth.BluetoothAdapter;

class BluetoothSettingsHelper {
    /**
     * The adapter is null on devices without Bluetooth; in that case isBluetoothEnable reports
     * false and switchBluetoothEnable does nothing.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter ();
    public BluetoothSettingsHelper () {}
    public boolean isBluetoothEnable () {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled ();
    }
    public void switchBluetoothEnable (boolean checked) {
        if (mBluetoothAdapter == null) {
            return;
        }
        if (checked) {
            mBluetoothAdapter.enable ();
        } else {
            mBluetoothAdapter.disable ();
        }
    }
}
