/*
 * Binder handed to bound clients; it forwards each of its four channel calls unchanged to the
 * wrapped BleChannel, including any BleException from activate.
 */
package com.ralvelor.blelib;

import android.os.Binder;

import java.util.UUID;

public class BleServiceBinder extends Binder implements BleChannel {

  private final BleChannel service;

  public BleServiceBinder(BleChannel service) {
    // The wrapped channel is not null-checked; every forwarded call uses it directly.
    this.service = service;
  }

  @Override
  public void disconnect() {
    this.service.disconnect();
  }

  @Override
  public void activate(UUID serviceUuid, UUID writeCharUuid, UUID notifyCharUuid, UUID descriptorUuid,
                       int searchTimeout, int connectionTimeout) throws BleException {
    this.service.activate(serviceUuid, writeCharUuid, notifyCharUuid, descriptorUuid,
            searchTimeout, connectionTimeout);
  }

  @Override
  public void sendApdu(byte[] apdu) {
    this.service.sendApdu(apdu);
  }

  @Override
  public boolean connectToDevice(BleDevice device, int connectionTimeout, int communicationTimeout) {
    return this.service.connectToDevice(device, connectionTimeout, communicationTimeout);
  }
}
