package com.ralvelor.b.ultralight;

import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.b.api.CryptoProvider;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.ReaderSession;

/**
 * This class represents the NXP Ultralight C  Tag.
 */
public class UltralightCModule extends UltralightBaseModule implements ExtendedTagModule {


  private byte[] cachedData = null;

  private CipherEngine cipher;

  private CryptoProvider cryptoProvider;


    UltralightCModule(final ReaderSession session){
    super(session);

      if(session == null){
      throw new NullPointerException("tag is null!");
    } else{
      this.session = session;
      cardType = CardType.UltralightC;
      pageOffset = 0;
      lockOffset = 43;
      configPage = 2;
      authBlock = 47;
      pageSize = 4;
      readKeyBlock = 39;
      maxLength = 144;
      totalMemory = 192;
      cryptoProvider = session.getCryptoProvider();
      cipher = cryptoProvider.createDesCipher(CryptoProvider.CipherMode.CBC);
      tagName = "";
    }
  }


}
