/*
 * Checked exception the encoding classes throw when a length or mandatory-field rule is broken,
 * with an optional message and cause.
 */
package com.ralvelor.encoding;

public class EncodingException extends Exception
{
  public EncodingException()
  {
  }

  public EncodingException(Exception cause)
  {
      super(cause);
  }

  public EncodingException(String message)
  {
      super(message);
  }

  public EncodingException(String message, Exception cause) {
      super(message, cause);
  }
}
