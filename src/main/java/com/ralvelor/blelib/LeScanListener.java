/*
 * A single-method callback that a scanner can call once for each device it sees.
 */
package com.ralvelor.blelib;

import android.bluetooth.BluetoothDevice;

/**
 * Called for each device seen during a BLE scan, with its signal strength.
 */
public interface LeScanListener {
  void onLeScan(BluetoothDevice device, int rssi);
}
