package com.ralvelor.b.ultralight;

import com.ralvelor.b.api.Logger.LogLevel;
import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.b.license.LicenseChecker;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.ReaderSession;

import java.util.Arrays;

/**
 * UltralightFactory Contains the Methods to instantate the Ultralight Tags.
 *
 */
public class UltralightFactory {

  private static UltralightFactory instance = null;
  private CardType detectedCardType = null;


  UltralightFactory() { }

  public static UltralightFactory getInstance() {
    if (!LicenseChecker.isActivated()) {
      throw new ReaderException( "Access for Ultralight Factory is not allowed.");
    }
    return (UltralightFactory.instance == null) ? (UltralightFactory.instance = new UltralightFactory()) : UltralightFactory.instance;
  }

  /**
   * Get a UltralightEV1 Module.
   *
   * @param session ReaderSession for channel communication
   * @return a {@link UltralightEV1Module} object for further processing
   */
  public UltralightEV1Module createEV1Module(final ReaderSession session) {
       if (!LicenseChecker.isCryptoEnabled()) {
         throw new ReaderException("Access for Ultralight EV1 module is not allowed.");
       } else{
         return new UltralightEV1Module(session);
       }
  }

  /**
   * Get a UltralightC Module.
   *
   * @param session ReaderSession for channel communication
   * @return a {@link UltralightCModule} object for further processing
   */
  public UltralightCModule createCModule(final ReaderSession session) {
    if (!LicenseChecker.isCryptoEnabled()) {
      throw new ReaderException("Access for Ultralight C module is not allowed.");
    } else{
      return new UltralightCModule(session);
    }
  }

  /**
   * Get a UltralightBase Module.
   *
   * @param session ReaderSession for channel communication
   * @return a {@link UltralightBaseModule} object for further processing
   */
  public UltralightBaseModule createBaseModule(final ReaderSession session) {
    if (!LicenseChecker.isCryptoEnabled()) {
      throw new ReaderException("Access for Ultralight  module is not allowed.");
    } else{
      return new UltralightBaseModule(session);
    }
  }

  /**
   * Get a UltralightNano Module.
   *
   * @param session ReaderSession for channel communication
   * @return a {@link UltralightNanoTag} object for further processing
   */
  public UltralightNanoTag createNanoModule(final ReaderSession session) {
    if (!LicenseChecker.isCryptoEnabled()) {
      throw new ReaderException( "Access for Ultralight Nano module is not allowed.");
    } else{
      return new UltralightNanoTag(session);
    }
  }


  /**
   * Detects the Ultralight Contactless Tag Type.
   *
   * @return Ultralight card type
   */
  public CardType detectCardType(final ReaderSession session) {
    byte[] version = null;
    this.detectedCardType = CardType.UnknownCard;

    try{
      version = session.getReader().transceive(new byte[] {(byte) 0x60});
      session.getLogger().log(LogLevel.DEBUG, "NTagFactory", ReaderSession.getDefaultCodec().bytesToString(version));
    } catch (final RuntimeException versionError) {

    try {
     session.getReader().getSession().close();
     version = null;
     this.detectedCardType =  CardType.UnknownCard;
     try {
       version = session.getReader().transceive(ReaderSession.getDefaultCodec().encodePair((byte) 0x1a, (byte) 0x00));
     } catch (final RuntimeException authError) {
       session.getReader().getSession().close();
      }

    if (version != null && version.length == 9 && version[0] == (byte) 0xaf) {
        session.getReader().getSession().close();
        this.detectedCardType= CardType.UltralightC;
     }
    } catch (final RuntimeException detectError) {
       session.getReader().getSession().close();
       session.getLogger().log(LogLevel.DEBUG, "UltralightFactory", detectError.getMessage());
    }

      if (this.detectedCardType == CardType.UnknownCard) {
        this.detectedCardType = CardType.Ultralight;
      }

      return this.detectedCardType;
    }



    if (Arrays.equals(version, UltralightEV1Module.getVersion11Tag())) {
      this.detectedCardType = CardType.UltralightEV1_11;
    } else if (Arrays.equals(version, UltralightEV1Module.getVersion21Tag())) {
      this.detectedCardType = CardType.UltralightEV1_21;
    } else if (Arrays.equals(version, UltralightNanoTag.getNano40VariantA()) || Arrays.equals(version, UltralightNanoTag.getNano40VariantB())) {
      this.detectedCardType = CardType.UltralightNano_40;
    } else if (Arrays.equals(version, UltralightNanoTag.getNano48VariantA()) || Arrays.equals(version, UltralightNanoTag.getNano48VariantB())) {
      this.detectedCardType = CardType.UltralightNano_48;
    }

    return this.detectedCardType;

  }
  public boolean isUltralightEV1(final ReaderSession session) {
    this.detectedCardType = this.detectCardType(session);
    return this.detectedCardType == CardType.UltralightEV1_11 || this.detectedCardType == CardType.UltralightEV1_21;
  }
}
