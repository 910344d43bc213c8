/*
 * Filters legacy LE scan callbacks down to devices that advertise one configured service UUID,
 * passing each match to a LeScanListener along with its RSSI. onLeScan logs the raw advertisement,
 * pulls the advertised 16-bit and 128-bit service UUID lists out of it through
 * BleUtils.parseServiceUuids, and compares each one against the stored UUID.
 */
package com.ralvelor.blelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.ralvelor.bytes.ByteArray;

import java.util.UUID;

/**
 * ScanCallback for SDK 18 - 19 (Android 4.3, 4.4)
 */
public final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {

    private final LeScanListener callback;
    private final UUID serviceUuid;


    public LegacyScanCallback(LeScanListener callback, UUID serviceUuid) {
        this.callback = callback;
        this.serviceUuid = serviceUuid;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.i("BLELIB", String.format("onLeScan (SDK Level 18 & 19 (Android 4.3, 4.4), " +
                        "Device-Name: '%s', RSSI: '%s', ScanRecord: '%s'",
                device.getName(), rssi, new ByteArray(scanRecord)));

        for (UUID uuid : BleUtils.parseServiceUuids(scanRecord)) {
            Log.i("BLELIB", String.format("UUID: '%s'", uuid.toString()));

            if (uuid.equals(serviceUuid)) {
                Log.d("BLELIB", String.format("Device %s has serviceUuid",
                        device.getName()));
                callback.onLeScan(device, rssi);
                // Breaking after the first match means a record that lists the wanted UUID more
                // than once still gives the listener only one call per scan callback.
                break; // stop the loop if we find our device
            }
        }
    }
}
