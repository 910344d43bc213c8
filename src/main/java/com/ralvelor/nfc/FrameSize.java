/*
 * Enumerates frame sizes in bytes, from Unknown at 0 up to 8192, and getSize returns the byte
 * count.
 */
package com.ralvelor.nfc;

public enum FrameSize
{
  Unknown(0), ThirtyTwoBytes(32), SixtyFourBytes(64), OneNintyTwo(192), TwoFiftySix(256), FiveTwelveByte(512), OneK(1024), TwoK(2048), FourK(4096), EightK(8192);

  private int size = 0;

  private FrameSize(int s)
  {
      this.size = s;
  }

  public final int getSize() {
      return this.size;
  }
}
