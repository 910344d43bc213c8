/*
 * Declares the BLE transport for APDUs. A caller first activates it with the service, write,
 * notify and descriptor UUIDs plus timeouts, then connects to a device that the search found.
 */
package com.ralvelor.blelib;

import com.ralvelor.baselib.ApduChannel;

import java.util.UUID;

/**
 * BLE channel that connects to a device and then activates it with the given UUIDs.
 */
public interface BleChannel extends ApduChannel {

  /**
   * AbstractBleActivity treats a true result as a connection that is ready.
   */
  boolean connectToDevice(BleDevice device, int connectionTimeout, int communicationTimeout);

  void activate(
          UUID serviceUuid,
          UUID writeCharUuid,
          UUID notifyCharUuid,
          UUID descriptorUuid,
          int searchTimeout,
          int connectionTimeout) throws BleException;
}
