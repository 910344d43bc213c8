package com.ralvelor.nfc;

import com.ralvelor.b.api.ByteUtils;
import com.ralvelor.b.api.CryptoProvider;
import com.ralvelor.b.api.Logger;
import com.ralvelor.b.api.Transceiver;
import com.ralvelor.crypto.CodecAdapter;
import com.ralvelor.support.LogcatLogger;
import com.ralvelor.nfc.impl.DefaultCodec;

/**
 * The reader is null until setReader is called.
 */
public class ReaderSession
{
  private Transceiver reader = null;
  private CryptoProvider commandLayer = null;
  private LogcatLogger buffer = null;
  private Logger channel = null;
  private static ByteUtils defaultCodec = null;

  public ReaderSession()
  {
      this.buffer = new LogcatLogger();
      this.commandLayer = new CodecAdapter(getDefaultCodec());
      // The channel starts as its own LogcatLogger, separate from buffer. setChannel replaces it
      // but getBuffer still returns buffer.
      this.channel = new LogcatLogger();
  }

  /**
   * Creates one DefaultCodec on first use, and every session shares it.
   */
  public static ByteUtils getDefaultCodec() {
      if (defaultCodec == null) {
          defaultCodec = new DefaultCodec();
      }
      return defaultCodec;
  }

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

  public CryptoProvider getCommandLayer()
  {
      return this.commandLayer;
  }

  public Logger getBuffer()
  {
      return this.buffer;
  }
}
