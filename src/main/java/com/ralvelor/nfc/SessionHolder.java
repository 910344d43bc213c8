/*
 * Owns one ReaderSession created at construction and forwards setReader and setChannel to it, so
 * the reader and channel stay with that session for the holder's lifetime.
 */
package com.ralvelor.nfc;

import com.ralvelor.b.api.Logger;
import com.ralvelor.b.api.Transceiver;

public class SessionHolder
{
  private ReaderSession session = null;

  public SessionHolder()
  {
      this.session = new ReaderSession();
  }

  public ReaderSession getSession()
  {
      return this.session;
  }

  public void setReader(Transceiver nfcReader)
  {
      this.session.setReader(nfcReader);
  }

  public void setChannel(Logger channel)
  {
      this.session.setChannel(channel);
  }
}
