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
   * @param customModules ReaderSession for channel communication
   * @return a {@link UltralightEV1Module} object for further processing
   */
  public UltralightEV1Module createEV1Module(final ReaderSession customModules) {
       if (!LicenseChecker.isCryptoEnabled()) {
         throw new ReaderException("Access for Ultralight EV1 module is not allowed.");
       } else{
         return new UltralightEV1Module(customModules);
       }
  }

  /**
   * Get a UltralightC Module.
   *
   * @param customModules ReaderSession for channel communication
   * @return a {@link UltralightCModule} object for further processing
   */
  public UltralightCModule createCModule(final ReaderSession customModules) {
    if (!LicenseChecker.isCryptoEnabled()) {
      throw new ReaderException("Access for Ultralight C module is not allowed.");
    } else{
      return new UltralightCModule(customModules);
    }
  }

  /**
   * Get a UltralightBase Module.
   *
   * @param customModules ReaderSession for channel communication
   * @return a {@link UltralightBaseModule} object for further processing
   */
  public UltralightBaseModule createBaseModule(final ReaderSession customModules) {
    if (!LicenseChecker.isCryptoEnabled()) {
      throw new ReaderException("Access for Ultralight  module is not allowed.");
    } else{
      return new UltralightBaseModule(customModules);
    }
  }

  /**
   * Get a UltralightNano Module.
   *
   * @param customModules ReaderSession for channel communication
   * @return a {@link UltralightNanoTag} object for further processing
   */
  public UltralightNanoTag createNanoModule(final ReaderSession customModules) {
    if (!LicenseChecker.isCryptoEnabled()) {
      throw new ReaderException( "Access for Ultralight Nano module is not allowed.");
    } else{
      return new UltralightNanoTag(customModules);
    }
  }


  /**
   * Detects the Ultralight Contactless Tag Type.
   *
   * @return Ultralight card type
   */
  public CardType detectCardType(final ReaderSession customModules) {
    byte[] VersionOut = null;
    this.detectedCardType = CardType.UnknownCard;

    try{
      VersionOut = customModules.getReader().transceive(new byte[] {(byte) 0x60});
      customModules.getLogger().log(LogLevel.DEBUG, "NTagFactory", ReaderSession.getDefaultCodec().bytesToString(VersionOut));
    } catch (final RuntimeException versionError) {

    try {
     customModules.getReader().getSession().close();
     VersionOut = null;
     this.detectedCardType =  CardType.UnknownCard;
     try {
       VersionOut = customModules.getReader().transceive(ReaderSession.getDefaultCodec().encodePair((byte) 0x1a, (byte) 0x00));
     } catch (final RuntimeException authError) {
       customModules.getReader().getSession().close();
      }

    if (VersionOut != null && VersionOut.length == 9 && VersionOut[0] == (byte) 0xaf) {
        customModules.getReader().getSession().close();
        this.detectedCardType= CardType.UltralightC;
     }
    } catch (final RuntimeException detectError) {
       customModules.getReader().getSession().close();
       customModules.getLogger().log(LogLevel.DEBUG, "UltralightFactory", detectError.getMessage());
    }

      if (this.detectedCardType == CardType.UnknownCard) {
        this.detectedCardType = CardType.Ultralight;
      }

      return this.detectedCardType;
    }



    if (Arrays.equals(VersionOut, UltralightEV1Module.getVersion11Tag())) {
      this.detectedCardType = CardType.UltralightEV1_11;
    } else if (Arrays.equals(VersionOut, UltralightEV1Module.getVersion21Tag())) {
      this.detectedCardType = CardType.UltralightEV1_21;
    } else if (Arrays.equals(VersionOut, UltralightNanoTag.getNano40VariantA()) || Arrays.equals(VersionOut, UltralightNanoTag.getNano40VariantB())) {
      this.detectedCardType = CardType.UltralightNano_40;
    } else if (Arrays.equals(VersionOut, UltralightNanoTag.getNano48VariantA()) || Arrays.equals(VersionOut, UltralightNanoTag.getNano48VariantB())) {
      this.detectedCardType = CardType.UltralightNano_48;
    }

    return this.detectedCardType;

  }
  public boolean isUltralightEV1(final ReaderSession customModules) {
    this.detectedCardType = this.detectCardType(customModules);
    return this.detectedCardType == CardType.UltralightEV1_11 || this.detectedCardType == CardType.UltralightEV1_21;
  }
}
