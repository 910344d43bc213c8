package com.ralvelor.blelib;

import android.os.Binder;

import java.util.UUID;

/**
 * Binder that passes every call straight to the wrapped service.
 */
public class BleServiceBinder extends Binder implements BleService2 {

  private final BleService2 service;

  public BleServiceBinder(BleService2 service) {
    this.service = service;
  }

  @Override
  public void disconnect() {
    this.service.disconnect();
  }

  @Override
  public void activate(UUID uuida, UUID uuidb, UUID responseUuid, UUID serviceInstanceUuid,
                       int readInitialData, int readDeviceVersionAtr) throws BleException {
    // A BleException from the service reaches the caller unchanged.
    this.service.activate(uuida, uuidb, responseUuid, serviceInstanceUuid,
            readInitialData, readDeviceVersionAtr);
  }

  @Override
  public void sendApdu(byte[] apdu) {
    this.service.sendApdu(apdu);
  }

  @Override
  public boolean connectToDevice(BleDevice device, int uuida, int uuidb) {
    return this.service.connectToDevice(device, uuida, uuidb);
  }
}
