/*
 * Contract for sending raw APDU bytes to a device and disconnecting.
 */
package com.ralvelor.baselib;

public interface ApduChannel {

  void disconnect();

  void sendApdu(byte[] apdu);
}
