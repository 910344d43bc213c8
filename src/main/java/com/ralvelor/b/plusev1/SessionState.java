package com.ralvelor.b.plusev1;

import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.b.api.CryptoProvider.CipherMode;
import com.ralvelor.nfc.ReaderSession;

final class SessionState {

    private ReaderSession session;
    private CipherEngine cipher;
    private byte[] iv = null;

    SessionState(final ReaderSession session) {
      this.session = session;
      this.cipher = this.session.getCryptoProvider().createAesCipher(CipherMode.ECB);
    }

  }
