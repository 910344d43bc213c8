package com.ralvelor.blelib;

import com.ralvelor.baselib.ApduChannel;

import java.util.UUID;

/**
 * BLE channel that connects to a device and then activates it with the given UUIDs.
 */
public interface BleService2 extends ApduChannel {

  boolean connectToDevice(BleDevice device, int uuida, int uuidb);

  void activate(
          UUID uuida,
          UUID uuidb,
          UUID responseUuid,
          UUID uuid,
          int readInitialData,
          int readDeviceVersionAtr) throws BleException;
}
