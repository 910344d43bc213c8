/*
 * Adapts an Android NfcA connection to the Session interface and wraps I/O failures in plain
 * RuntimeException rather than ReaderException. TagInfo is filled from NfcA itself on first
 * request and then cached.
 */
package com.ralvelor.nfc;

import android.nfc.tech.NfcA;

import com.ralvelor.b.api.Session;

import java.io.IOException;

public class NfcATransport implements Session
{
  private NfcA nfcA = null;
  private TagInfo info = null;

  public NfcATransport(NfcA rdr)
  {
      nfcA = rdr;
  }

  @Override
  public void open()
  {
      try {
          nfcA.connect();
      } catch (IOException e) {
          throw new RuntimeException(e.getMessage());
      }
  }

  @Override
  public void setTimeout(long timoutInMs)
  {
      // The long is narrowed to int because NfcA.setTimeout takes an int.
      nfcA.setTimeout((int)timoutInMs);
  }

  @Override
  public byte[] transceive(byte[] payload)
  {
      try {
          return nfcA.transceive(payload);
      } catch (IOException e) {
          throw new RuntimeException(e.getMessage());
      }
  }

  @Override
  public void close()
  {
      try {
          nfcA.close();
      } catch (IOException e) {
          throw new RuntimeException(e.getMessage());
      }
  }

  @Override
  public boolean isOpen()
  {
      return nfcA.isConnected();
  }

  @Override
  public TagInfo getTagInfo()
  {
      // ATQA and SAK come directly from NfcA. Historical bytes stay null, and dsfId and
      // responseFlags keep their -1 defaults because NfcA has no such values.
      if (this.info == null) {
          this.info = new TagInfo();
          this.info.atqa = nfcA.getAtqa();
          this.info.maxTransceiveLength = nfcA.getMaxTransceiveLength();
          this.info.historicalBytes = null;
          this.info.uid = nfcA.getTag().getId();
          this.info.sak = nfcA.getSak();
      }
      return this.info;
  }
}
