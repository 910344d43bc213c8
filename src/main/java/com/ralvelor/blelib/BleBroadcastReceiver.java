/*
 * Turns local broadcasts from the Bluetooth layer into calls on a BleCallback. registerReceivers
 * subscribes one receiver to seven actions, and onReceive dispatches on the action string to a
 * handler that pulls the device, device list, response bytes or error code out of the intent
 * extras. Missing or null device extras only log a warning, while a missing device list becomes an
 * empty one. The action and extra key strings here must match the ones used by whatever sends the
 * broadcasts.
 */
package com.ralvelor.blelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralvelor.blelib.error.BleErrorEnum;

import java.util.ArrayList;
import java.util.List;

public final class BleBroadcastReceiver extends BroadcastReceiver {

  /**
   * Receives every dispatched event; it is not null-checked, so a null callback fails at the first
   * event.
   */
  private final BleCallback callback;

  public BleBroadcastReceiver(BleCallback callback) {
    this.callback = callback;
  }

  /**
   * Unregistering first keeps repeated calls from registering the same receiver twice;
   * LocalBroadcastManager ignores a receiver that was never registered.
   */
  public static void registerReceivers(Context context, BroadcastReceiver receiver) {
    Log.i("BLELIB", "registerBroadcastManagerForBle");
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
            new IntentFilter("com.ralvelor.BT_DEVICE_FOUND"));
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
            new IntentFilter("com.ralvelor.ACTIVATION_RESPONSE"));
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
            new IntentFilter("com.ralvelor.BT_APDU_RESPONSE"));
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
            new IntentFilter("com.ralvelor.BT_DEVICE_DISCONNECTED"));
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
            new IntentFilter("com.ralvelor.BLUETOOTH_ERROR"));
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
            new IntentFilter("com.ralvelor.BT_SEARCH_HAS_TIMEOUT"));
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
            new IntentFilter("com.ralvelor.BT_SEARCH_LIST_HAS_UPDATED"));
  }

  private void handleError(Intent intent) {
    if (intent.getExtras() != null) {
      // A missing errorId is read as 0 and passed to fromCode like any other code; only a missing
      // extras bundle forces UNKNOWN.
      int errorCode = intent.getExtras().getInt("errorId", 0);

      callback.onError(BleErrorEnum.fromCode(errorCode));
    } else {
      callback.onError(BleErrorEnum.UNKNOWN);
    }
  }

  private void handleSearchTimeout(Intent intent) {
    List<BleDevice> deviceList;
    if (intent.getExtras() != null
            && intent.getExtras().containsKey("bleDeviceList")) {
      // If the key exists but holds null, that null list is passed to the callback unchanged.
      deviceList = intent.getExtras().getParcelableArrayList("bleDeviceList");
      if (deviceList != null) {
        Log.d("BLELIB", String.format("handleSearchHasTimeout: Amount of Devices "
                + "after scan: %s", deviceList.size()));
      } else {
        Log.w("BLELIB",
                "handleSearchHasTimeout: Device List passed to Intent was null");
      }
    } else {
      // With no list key the callback still receives a non-null, empty list.
      deviceList = new ArrayList<>();
      Log.d("BLELIB", "No devices have been found during scan");
    }

    callback.onSearchTimeout(deviceList);
  }

  /**
   * Same extraction as handleSearchTimeout, but the result goes to onSearchListUpdated.
   */
  private void handleSearchListUpdate(Intent intent) {
    List<BleDevice> deviceList;
    if (intent.getExtras() != null
            && intent.getExtras().containsKey("bleDeviceList")) {
      deviceList = intent.getExtras().getParcelableArrayList("bleDeviceList");
      if (deviceList != null) {
        Log.d("BLELIB", String.format("handleSearchListUpdate: Amount of Devices "
                + "after update of list: %s", deviceList.size()));
      } else {
        Log.w("BLELIB", "handleSearchListUpdate: "
                + "Device List passed to Intent was null");
      }
    } else {
      deviceList = new ArrayList<>();
      Log.d("BLELIB", "No devices have been found during scan");
    }

    callback.onSearchListUpdated(deviceList);
  }

  /**
   * Runs for ACTIVATION_RESPONSE; the callback fires only when a non-null device is present.
   */
  private void handleDeviceConnected(Intent intent) {
    if (intent.getExtras() != null
            && intent.getExtras().containsKey("bleDevice")) {

      BleDevice device = intent.getExtras().getParcelable("bleDevice");
      if (device != null) {
        Log.i("BLELIB", String.format("handleDeviceConnected: %s", device.getName()));
        callback.onDeviceConnected(device);
      } else {
        Log.w("BLELIB", "handleDeviceConnected was called with "
                + "a 'Null' BleDevice");
      }
    } else {
      Log.w("BLELIB", "handleDeviceConnected was called without a "
              + "Device in the Intent!");
    }
  }

  /**
   * Feeds the deprecated onDeviceFound callback; an absent or null device is logged and dropped.
   */
  private void handleDeviceFound(Intent intent) {
    if (intent.getExtras() != null
            && intent.getExtras().containsKey("bleDevice")) {
      BleDevice device = intent.getExtras().getParcelable("bleDevice");
      if (device != null) {
        Log.i("BLELIB", String.format("handleDeviceFound: %s", device.getName()));
        callback.onDeviceFound(device);
      } else {
        Log.w("BLELIB", "handleDeviceFound was called with a 'Null' BleDevice");
      }
    } else {
      Log.w("BLELIB", "handleDeviceFound was called without a "
              + "Device in the Intent!");
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Log.i("BLELIB", String.format("BLE BleBroadcastReceiver: '%s", action));

    switch (action) {
      case "com.ralvelor.BT_DEVICE_FOUND":
        handleDeviceFound(intent);
        break;

      case "com.ralvelor.ACTIVATION_RESPONSE":
        handleDeviceConnected(intent);
        break;

      case "com.ralvelor.BT_APDU_RESPONSE":
        Log.d("BLELIB", "BT_APDU_RESPONSE");

        // The extra key is spelled 'responseAdpu' and must match the sender exactly; a missing key
        // gives the callback null bytes.
        byte[] responseApdu = intent.getExtras().getByteArray("responseAdpu");
        callback.onApduResponse(responseApdu);
        break;

      case "com.ralvelor.BT_DEVICE_DISCONNECTED":
        Log.d("BLELIB", "BT_DEVICE_DISCONNECTED");
        callback.onDeviceDisconnected();
        break;

      case "com.ralvelor.BLUETOOTH_ERROR":
        Log.d("BLELIB", "BT_ERROR");
        handleError(intent);
        break;

      case "com.ralvelor.BT_SEARCH_HAS_TIMEOUT":
        Log.d("BLELIB", "BT_SEARCH_HAS_TIMEOUT");
        handleSearchTimeout(intent);
        break;

      case "com.ralvelor.BT_SEARCH_LIST_HAS_UPDATED":
        Log.d("BLELIB", "BT_SEARCH_LIST_HAS_UPDATED");
        handleSearchListUpdate(intent);
        break;

      default:
        // Unknown actions are logged and otherwise ignored.
        Log.w("BLELIB", String.format(
                "Intent Receive, which we do not expect: '%s'", action));
        break;
    }
  }
}
