/*
 * Watches system Bluetooth adapter state changes and rebroadcasts only the switched-off and error
 * states as local broadcasts.
 */
package com.ralvelor.blelib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public final class BluetoothStateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i("BLELIB", String.format("Action on Receive: '%s'", intent.getAction()));

    // A missing EXTRA_STATE reads as BluetoothAdapter.ERROR, so an intent without the extra is
    // handled as an adapter error and broadcast.
    int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
    Log.i("BLELIB", String.format("onReceive Bluetooth State-Change: '%s'", status));

    switch (status) {
      // Only STATE_OFF and ERROR send a local broadcast; the transitional and on states are just
      // logged.
      case BluetoothAdapter.STATE_OFF:
        Log.i("BLELIB", "Bluetooth off");
        Intent offIntent = new Intent("com.ralvelor.BT_WAS_TURNED_OFF");
        LocalBroadcastManager.getInstance(context).sendBroadcast(offIntent);
        break;
      case BluetoothAdapter.STATE_TURNING_OFF:
        Log.i("BLELIB", "Turning Bluetooth off");
        break;
      case BluetoothAdapter.STATE_ON:
        Log.i("BLELIB", "Bluetooth on");
        break;
      case BluetoothAdapter.STATE_TURNING_ON:
        Log.i("BLELIB", "Turning Bluetooth on");
        break;
      case BluetoothAdapter.ERROR:
        Log.i("BLELIB", "Error in Adapter");
        Intent errorIntent = new Intent("com.ralvelor.BT_HAD_ERROR");
        LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent);
        break;
      default:
        // Any other state value throws, and the exception escapes onReceive.
        throw new IllegalStateException(String.format("Unknown Bluetooth State '%s'", status));
    }
  }
}
