package com.ralvelor.blelib;

import android.bluetooth.BluetoothDevice;

import java.util.Date;

/**
 * Simple wrapper class to contain the various parts of information we get regarding a device as
 * we receive scan packets discovering devices.
 */
public final class ScannedDevice {
    private final BluetoothDevice device;
    private final Date lastSeen;
    private final int rssi;

    public ScannedDevice(final BluetoothDevice device, final Date lastSeen, final int rssi) {
        this.device = device;
        // The copy keeps later changes to the caller's Date from moving this device's expiry time.
        this.lastSeen = new Date(lastSeen.getTime());
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }



    /**
     * Returns the stored instance itself, which removeExpired reads to decide expiry.
     */
    public Date getLastSeen() {
        return lastSeen;
    }

    public int getRssi() {
        return rssi;
    }
}
