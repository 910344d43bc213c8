package com.ralvelor.encoding;

/**
 * Checked exception; every constructor just forwards to Exception.
 */
public class EncodingException extends Exception
{
  public EncodingException()
  {
  }

  public EncodingException(Exception paramException)
  {
      super(paramException);
  }

  public EncodingException(String paramString)
  {
      super(paramString);
  }

  public EncodingException(String paramString, Exception paramException) {
      super(paramString, paramException);
  }
}
