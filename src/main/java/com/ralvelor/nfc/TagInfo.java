/*
 * Plain holder of tag identification data. A -1 or null means the transport that built it did not
 * set the field.
 */
package com.ralvelor.nfc;

public class TagInfo
{
  public byte[] atqa = null;
  public short sak = -1;

  public byte[] historicalBytes = null;
  public byte[] uid = null;

  public int maxTransceiveLength = -1;
  public byte dsfId = -1;
  public byte responseFlags = -1;
}
