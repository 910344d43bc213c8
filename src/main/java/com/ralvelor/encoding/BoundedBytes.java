/*
 * Holds one length-bounded byte field and serializes it as a length-prefixed value. setData checks
 * the bounds and the mandatory flag on input. encode checks the mandatory flag again, because data
 * starts as null after construction.
 */
package com.ralvelor.encoding;

public class BoundedBytes
{
  private int maxLength;
  private int minLength;
  private byte data[];
  private boolean mandatory = false;

  public BoundedBytes(int maxLength, int minLength, boolean isMandatory)
  {
      this.maxLength = maxLength;
      this.data = null;
      this.mandatory = isMandatory;
      this.minLength = minLength;
  }

  /**
   * Null is accepted only for a non-mandatory field. A non-null array must have a length between
   * minLength and maxLength inclusive, and a clone is stored so later changes to inData are not
   * seen here.
   */
  public void setData(byte[] inData) throws EncodingException
  {
      if (inData == null && this.mandatory) {
          throw new EncodingException();
      }
      if (inData != null && (inData.length > this.maxLength || inData.length < this.minLength)) {
          throw new EncodingException();
      }
      if (inData == null) {
          this.data = null;
      } else {
          this.data = inData.clone();
      }
  }

  /**
   * Returns the data prefixed with its length byte, or null when there is no data.
   */
  public byte[] encode() throws EncodingException
  {
      byte[] encoding = null;

      if (this.data == null && this.mandatory) {
          throw new EncodingException("Mandatory tag is null");
      }

      // An empty array gives null, the same as absent data, even when the field is mandatory.
      // Example: data {0xA1, 0xB2} encodes to {0x02, 0xA1, 0xB2}.
      if (this.data != null && this.data.length != 0) {
          encoding = new byte[this.data.length+1];
          encoding[0] = (byte) this.data.length;

          System.arraycopy(this.data, 0, encoding, 1, this.data.length);
      }
      return encoding;
  }
}
