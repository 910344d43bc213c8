/*
 * Callbacks for device connection, APDU responses and disconnection.
 */
package com.ralvelor.baselib;

public interface DeviceListener {

  void onDeviceConnected(AbstractDevice device);

  void onApduResponse(byte[] responseApdu);

  void onDeviceDisconnected();

}
