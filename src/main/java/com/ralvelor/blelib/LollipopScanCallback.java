/*
 * Filters platform BLE scan results (API 21 and up) down to devices whose scan record advertises
 * one configured service UUID, and forwards each match with its RSSI to a LeScanListener. Batched
 * results are fed back through onScanResult one by one, so both paths share the same record and
 * UUID checks. Scan failures never reach the listener; they are sent as a local broadcast and
 * logged.
 */
package com.ralvelor.blelib;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralvelor.blelib.error.BleErrorEnum;

import java.util.List;
import java.util.UUID;

/**
 * ScanCallback for SDK >= 21 (Android 5.0)
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanCallback extends ScanCallback {

    private final LeScanListener callback;
    private final Context context;
    private final ParcelUuid serviceUuid;

    /**
     * @param callback    the callback for scan results.
     * @param context     context we use to send error message.
     * @param serviceUuid the service UUID a device has to advertise to be reported.
     */
    public LollipopScanCallback(final LeScanListener callback, final Context context, final UUID serviceUuid) {
        this.callback = callback;
        this.context = context;
        // Stored as a ParcelUuid because getServiceUuids returns ParcelUuid values and a
        // ParcelUuid only equals another ParcelUuid, so calling contains with a plain UUID would
        // never match.
        this.serviceUuid = new ParcelUuid(serviceUuid);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Each batch result goes through onScanResult, so the service UUID check applies to it too.
        super.onBatchScanResults(results);

        for (ScanResult result : results) {
            Log.i("BLELIB", String.format("ScanResult - Results '%s'", result.toString()));
            // Passing CALLBACK_TYPE_ALL_MATCHES sends each batched result into the forwarding
            // branch of onScanResult instead of the default branch, which only logs.
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public void onScanFailed(final int errorCode) {
        super.onScanFailed(errorCode);
        // Only receivers registered with this app's LocalBroadcastManager see this intent, and it
        // carries no extras, so they learn that scanning failed but not which platform errorCode
        // caused it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.ralvelor.BLUETOOTH_ERROR"));
        Log.e("BLELIB", BleErrorEnum.ERROR_1024.toString());
    }

    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        super.onScanResult(callbackType, result);
        Log.i("BLELIB", String.format("onScanResult (SDK Level 21+, Device-Name: '%s', " +
                                "CallbackType '%s'", result.getDevice().getName(), callbackType));

        // Both the record and its service UUID list can be null, and the inner check covers
        // records that list no service UUIDs at all.
        if (result.getScanRecord() != null) {

            // Compare if the service-UUID is contained in the scan response
            if(result.getScanRecord().getServiceUuids() != null && result.getScanRecord().getServiceUuids().contains(serviceUuid)) {
                Log.d("BLELIB", String.format("Service UUID '%s' found in Scan Record", serviceUuid.toString()));

                // LOST events are ignored
                switch (callbackType) {
                    case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        Log.i("BLELIB", "onScanResult: CALLBACK_TYPE_ALL_MATCHES - adding " +
                                "device to list");
                        callback.onLeScan(result.getDevice(), result.getRssi());
                        break;

                    // Handled exactly like ALL_MATCHES, so the listener cannot tell a first
                    // sighting from a repeated one.
                    case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                        Log.i("BLELIB", "onScanResult: CALLBACK_TYPE_FIRST_MATCH - adding " +
                                "device to list");
                        callback.onLeScan(result.getDevice(), result.getRssi());
                        break;

                    // A lost device is only logged, so the listener is never told that it went
                    // away.
                    case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                        Log.i("BLELIB", "onScanResult: CALLBACK_TYPE_MATCH_LOST - NOT " +
                                "adding device to list");
                        break;

                    default:
                        Log.d("BLELIB", "onScanResult: Unknown callbackType with " +
                                "onScanResult");
                }
            } else {
                Log.w("BLELIB", String.format("Service UUID '%s' not found in Scan Record; " +
                        "Not adding Device", serviceUuid.toString()));
            }


        } else {
            Log.w("BLELIB", "Scan Result is null. Not adding Device");
        }
    }


}
