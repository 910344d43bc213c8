/*
 * Exposes a Session as a Transceiver and opens the session on demand before an exchange.
 */
package com.ralvelor.nfc;

import com.ralvelor.b.api.Session;
import com.ralvelor.b.api.Transceiver;

public class ReaderAdapter implements Transceiver
{
  private Session reader = null;

  public ReaderAdapter(Session rdr)
  {
      this.reader = rdr;
  }

  @Override
  public Session getSession()
  {
      return this.reader;
  }

  @Override
  public byte[] transceive(byte[] in)
  {
      // A closed session is opened and given a 2000 ms timeout; when it is already open, neither
      // step repeats.
      if (!this.reader.isOpen()) {
          this.reader.open();
          // Any failure from setTimeout is ignored, so transports that reject timeouts, such as
          // NfcVTransport, can still transceive.
          try {
              this.reader.setTimeout(2000L);
          } catch (Throwable error) {
          }
      }
      return this.reader.transceive(in);
  }
}
