package com.ralvelor.nfc;

public enum KeyType
{
  THREEDES(24), TWO_KEY_THREEDES(24), THREE_KEY_THREEDES(24), AES128(16), UNKNOWN(0);

  private int keyLength = 0;

  private KeyType(int length)
  {
      this.keyLength = length;
  }
}
