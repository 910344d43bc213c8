package com.ralvelor.b.plusev1;

import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.b.api.CryptoProvider.CipherMode;
import com.ralvelor.nfc.ReaderSession;

final class SessionState {

    private ReaderSession cryptoModule;
    private CipherEngine cipher;
    private byte[] iv = null;

    SessionState(final ReaderSession customModules) {
      this.cryptoModule = customModules;
      this.cipher = this.cryptoModule.getCryptoProvider().createAesCipher(CipherMode.ECB);
    }

  }
