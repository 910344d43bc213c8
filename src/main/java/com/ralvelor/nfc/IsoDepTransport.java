/*
 * Adapts an Android IsoDep tag connection to the Session interface and turns each IOException into
 * an unchecked ReaderException. IsoDep does not expose ATQA or SAK, so the caller supplies them.
 * They are merged with IsoDep data into a TagInfo that is built once, on first request.
 */
package com.ralvelor.nfc;

import android.nfc.tech.IsoDep;

import com.ralvelor.b.api.Session;
import com.ralvelor.b.exception.ReaderException;

import java.io.IOException;

public class IsoDepTransport implements Session
{
  private IsoDep isoDep = null;
  private TagInfo info = null;
  private byte[] atqa = null;
  private short sak = -1;

  public IsoDepTransport(IsoDep isoDep, byte[] atqa, short sak)
  {
      this.isoDep = isoDep;
      this.atqa = atqa;
      this.sak = sak;
  }

  @Override
  public void open()
  {
      // Only this method passes the original exception as the cause; transceive and close keep
      // just its message.
      try {
          this.isoDep.connect();
      } catch (IOException e) {
          throw new ReaderException(e, e.getMessage());
      }
  }

  @Override
  public void setTimeout(long timoutInMs)
  {
      // The long timeout is narrowed to int because IsoDep.setTimeout takes an int.
      this.isoDep.setTimeout((int) timoutInMs);
  }

  @Override
  public byte[] transceive(byte[] payload)
  {
      try {
          return this.isoDep.transceive(payload);
      } catch (IOException e) {
          throw new ReaderException(e.getMessage());
      }
  }

  @Override
  public void close()
  {
      try {
          this.isoDep.close();
      } catch (IOException e) {
          throw new ReaderException(e.getMessage());
      }
  }

  @Override
  public boolean isOpen()
  {
      return this.isoDep.isConnected();
  }

  @Override
  public TagInfo getTagInfo()
  {
      // The TagInfo is built once and cached. Later calls return the same object and do not see
      // changes to the tag or to the caller's atqa array.
      if (this.info == null) {
          this.info = new TagInfo();
          this.info.atqa = this.atqa;
          this.info.historicalBytes = this.isoDep.getHistoricalBytes();
          this.info.uid = this.isoDep.getTag().getId();
          this.info.maxTransceiveLength = this.isoDep.getMaxTransceiveLength();
          this.info.sak = this.sak;
      }
      return this.info;
  }
}
