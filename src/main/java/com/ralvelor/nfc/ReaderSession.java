/*
 * Bundles what a card operation needs: the Transceiver set through setReader, a CryptoProvider
 * wrapping the shared default codec, and loggers. The reader is null until setReader is called.
 * One DefaultCodec instance is shared by every ReaderSession through the static field.
 */
package com.ralvelor.nfc;

import com.ralvelor.b.api.ByteUtils;
import com.ralvelor.b.api.CryptoProvider;
import com.ralvelor.b.api.Logger;
import com.ralvelor.b.api.Transceiver;
import com.ralvelor.crypto.CodecAdapter;
import com.ralvelor.support.LogcatLogger;
import com.ralvelor.nfc.impl.DefaultCodec;

public class ReaderSession
{
  private Transceiver reader = null;
  private CryptoProvider cryptoProvider = null;
  private LogcatLogger logger = null;
  private Logger channel = null;
  private static ByteUtils defaultCodec = null;

  public ReaderSession()
  {
      this.logger = new LogcatLogger();
      this.cryptoProvider = new CodecAdapter(getDefaultCodec());
      // The channel starts as its own LogcatLogger, separate from logger. setChannel replaces it
      // but getLogger still returns logger.
      this.channel = new LogcatLogger();
  }

  /**
   * The codec is created lazily on the first call and reused afterwards, including by every later
   * ReaderSession constructor.
   */
  public static ByteUtils getDefaultCodec() {
      if (defaultCodec == null) {
          defaultCodec = new DefaultCodec();
      }
      return defaultCodec;
  }

  /**
   * Returns null until setReader has been called.
   */
  public Transceiver getReader() {
      return this.reader;
  }

  public void setReader(Transceiver nfcReader)
  {
      this.reader = nfcReader;
  }

  public void setChannel(Logger channel)
  {
      this.channel = channel;
  }

  public CryptoProvider getCryptoProvider()
  {
      return this.cryptoProvider;
  }

  public Logger getLogger()
  {
      return this.logger;
  }
}
