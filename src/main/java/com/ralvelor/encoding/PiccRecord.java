/*
 * Builds a fixed 16-byte record from a 2-byte prefix, a status byte, 4-byte serial, counter and
 * MAC fields, and a trailing checksum byte. Each array setter rejects any other length with
 * EncodingException and keeps its own copy. toBytes then lays the fields out in that order.
 */
package com.ralvelor.encoding;

import java.util.Arrays;

public class PiccRecord
{
  private byte[] prefix;
  private byte status;
  private byte[] serial;
  private byte[] counter;
  private byte[] mac;
  private byte checksum;

  public void setStatus(byte status)
  {
      this.status = status;
  }

  public void setPrefix(byte[] prefix) throws EncodingException {
      if (prefix.length != 2) {
          throw new EncodingException();
      }
      this.prefix = Arrays.copyOf(prefix, prefix.length);
  }

  /**
   * setPrefix, setSerial, setCounter and setMac must all have been called first, or
   * System.arraycopy throws NullPointerException on the unset array. Status and checksum default
   * to 0.
   */
  public byte[] toBytes() {
      // Offsets: prefix 0-1, status 2, serial 3-6, counter 7-10, MAC 11-14, checksum 15.
      byte[] message = new byte[2 + 1 + 4 + 4 + 4 + 1];

      System.arraycopy(this.prefix, 0, message, 0, this.prefix.length);
      message[2] = this.status;
      System.arraycopy(this.serial, 0, message, 3, this.serial.length);
      System.arraycopy(this.counter, 0, message, 3 + this.serial.length, this.counter.length);
      System.arraycopy(this.mac, 0, message, 3 + this.serial.length + this.counter.length, this.mac.length);

      message[(message.length - 1)] = this.checksum;

      return message;
  }

  public void setChecksum(byte checksum)
  {
      this.checksum = checksum;
  }

  public void setSerial(byte[] serial) throws EncodingException {
      if (serial.length != 4) {
          throw new EncodingException();
      }
      this.serial = Arrays.copyOf(serial, serial.length);
  }

  public void setCounter(byte[] counter) throws EncodingException {
      if (counter.length != 4) {
          throw new EncodingException();
      }
      this.counter = Arrays.copyOf(counter, counter.length);
  }

  public void setMac(byte[] mac) throws EncodingException {
      if (mac.length != 4) {
          throw new EncodingException("Wrong length, must be: 4");
      }
      this.mac = Arrays.copyOf(mac, mac.length);
  }
}
