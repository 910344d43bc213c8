/*
 * Adapts an Android NfcV connection to the Session interface and wraps I/O failures in
 * ReaderException. Unlike the other transports, setTimeout always fails. Callers that set a
 * timeout must therefore tolerate the error, as ReaderAdapter does by ignoring it.
 */
package com.ralvelor.nfc;

import android.nfc.tech.NfcV;

import com.ralvelor.b.api.Session;
import com.ralvelor.b.exception.ParseException;
import com.ralvelor.b.exception.ReaderException;

import java.io.IOException;

public class NfcVTransport implements Session
{
  private NfcV nfcV = null;
  private TagInfo info = null;

  public NfcVTransport(NfcV rdr)
  {
      this.nfcV = rdr;
  }

  @Override
  public void open()
  {
      try {
          this.nfcV.connect();
      } catch (IOException e) {
          throw new ReaderException(e.getMessage());
      }
  }

  @Override
  public void setTimeout(long timoutInMs)
  {
      // Throws whatever value is passed. ParseException is raised here even though nothing is
      // parsed.
      throw new ParseException("NFC V Reader does not support setTimeOut functionality");
  }

  @Override
  public byte[] transceive(byte[] payload)
  {
      try {
          return this.nfcV.transceive(payload);
      } catch (IOException e) {
          throw new ReaderException(e.getMessage());
      }
  }

  @Override
  public void close()
  {
      try {
          this.nfcV.close();
      } catch (IOException e) {
          throw new ReaderException(e.getMessage());
      }
  }

  @Override
  public boolean isOpen()
  {
      return this.nfcV.isConnected();
  }

  @Override
  public TagInfo getTagInfo()
  {
      // Fills the NFC-V fields dsfId and responseFlags, while atqa stays null and sak stays -1.
      // The result is built once and cached.
      if (this.info == null) {
          this.info = new TagInfo();
          this.info.maxTransceiveLength = this.nfcV.getMaxTransceiveLength();
          this.info.responseFlags = this.nfcV.getResponseFlags();
          this.info.historicalBytes = null;
          this.info.dsfId = this.nfcV.getDsfId();
          this.info.uid = this.nfcV.getTag().getId();
      }
      return this.info;
  }
}
