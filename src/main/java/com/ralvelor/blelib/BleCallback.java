/*
 * Adds scan results, search timeout, list updates and error callbacks, all delivered by
 * BleBroadcastReceiver, to DeviceListener.
 */
package com.ralvelor.blelib;

import com.ralvelor.baselib.DeviceListener;
import com.ralvelor.blelib.error.BleErrorEnum;

import java.util.List;

public interface BleCallback extends DeviceListener {

  @Deprecated
  void onDeviceFound(BleDevice device);

  void onSearchTimeout(List<BleDevice> deviceList);

  void onSearchListUpdated(List<BleDevice> deviceList);

  void onError(BleErrorEnum error);

}
