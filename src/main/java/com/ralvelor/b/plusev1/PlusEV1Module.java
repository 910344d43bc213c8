package com.ralvelor.b.plusev1;

import com.ralvelor.b.api.ByteUtils;
import com.ralvelor.b.api.Key;
import com.ralvelor.b.api.Logger.LogLevel;
import com.ralvelor.b.exception.NakException;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.FrameSize;
import com.ralvelor.nfc.ReaderSession;

import java.util.Arrays;

abstract class PlusEV1Module extends AbstractMifarePlus {
  private boolean cmacEnabled = false;

  private String logTag = "AbstractPlusEV1";

  private InterfaceType communicationMode = InterfaceType.Native;

  private boolean secureMessagingEnabled = false;

  private SessionState sessionState = null;

  PlusEV1Module(final ReaderSession session) {
    super(session);
    sessionState = new SessionState(this.card);
  }

  private static byte[] responseData(final byte[] response) {
    byte[] data;
    if (response[0] == (byte) 0xaf) {
      data = Arrays.copyOfRange(response, 1, response.length);
    } else if (response[0] == ResponseCodes.ackIso4) {

      data = Arrays.copyOfRange(response, 1, response.length - 8);
    } else {
      throw new NakException("Response : " + ((String) ResponseCodes.codeDescriptions.get(Byte.valueOf(response[0]))));
    }
    return data;
  }

  @Override
  final byte[] buildMetaIv(final byte[] rndA, final byte[] rndB) {
    byte[] command;
    if (this.secureMessagingEnabled) {
      final byte[] iv = ReaderSession.getDefaultCodec().concatAll(new byte[][] {{0x5a,(byte)0xa5},this.transactionId,rndB,rndA,{0,0,0,0,0,0}});
      this.card.getLogger().log(LogLevel.DEBUG, this.logTag,"EV1 secure messaging enabled");
      final byte[] base = new byte[16];
      command = this.ecbCipher.encryptWithIv(this.authKey,base,iv);
    } else {
      this.card.getLogger().log(LogLevel.DEBUG, this.logTag,"Response IV :" + "EV1 secure messaging not enabled");
      command = super.buildMetaIv(rndA, rndB);
    }
    return command;
  }

  @Override
  final void deriveSessionKeys(final byte[] rndA, final byte[] rndB) {
    if (this.secureMessagingEnabled) {
      this.card.getLogger().log(LogLevel.ERROR, this.logTag,"using secure messaging");
      final ByteUtils codec = ReaderSession.getDefaultCodec();
      this.card.getLogger().log(LogLevel.DEBUG, this.logTag,"rndA1 " + codec.bytesToString(rndA));
      this.card.getLogger().log(LogLevel.DEBUG, this.logTag,"rndB1 " + codec.bytesToString(rndB));

      final byte[] firstRegion = Arrays.copyOfRange(rndA, 2, 8);
      final byte[] secondRegion = Arrays.copyOfRange(rndB, 0, 6);
      final byte[] magicValue =  codec.concatAll(new byte[][] {{rndA[0],rndA[1]},codec.xor(firstRegion,secondRegion),Arrays.copyOfRange(rndB,6,16),Arrays.copyOfRange(rndA,8,16)});
      final byte[] SV1 = codec.concatAll(new byte[][] {});
      final byte[] SV2 = codec.concatAll(new byte[][] {});
      this.card.getLogger().log(LogLevel.DEBUG, this.logTag,""+codec.bytesToString(SV2));
      this.card.getLogger().log(LogLevel.DEBUG, this.logTag, "" + codec.bytesToString(SV1));
      this.card.getLogger().log(LogLevel.DEBUG, this.logTag,"length of SV1" + String.valueOf(SV1.length));
      final Key previousAuthKey = this.authKey;
      this.authKey = this.ecbCipher.createKey(this.ecbCipher.encrypt(previousAuthKey,SV1));
      this.macKey = this.ecbCipher.createKey(this.ecbCipher.encrypt(previousAuthKey,SV2));
    } else {
      this.card.getLogger().log(LogLevel.ERROR, this.logTag,"not using secure messaging");
      super.deriveSessionKeys(rndA, rndB);
    }
  }

  @Override
  byte[] transceive(final byte[] command) {
    byte[] response = null;
    if (this.communicationMode != InterfaceType.ISO) {
      response = this.card.getReader().transceive(command);
    } else {
      final byte[] firstFourBytes = {(byte) 0x90, command[0], 0x00, 0x00};
      if (command.length > 1) {
        response = this.card.getReader().transceive(ReaderSession.getDefaultCodec().concatAll(new byte[][] {firstFourBytes,{(byte) (command.length - 1)},Arrays.copyOfRange(command,1,command.length),{0}}));
      } else {
        response = this.card.getReader().transceive(ReaderSession.getDefaultCodec().concatAll(new byte[][] {firstFourBytes,{0}}));
      }
      final byte[] responseStatus = Arrays.copyOfRange(response, response.length - 0x02, response.length);
      this.card.getLogger().log(LogLevel.DEBUG, this.logTag,ReaderSession.getDefaultCodec().bytesToString(responseStatus));
      if ((responseStatus[0] == ((byte) 0x91)) && ((responseStatus[1] == ((byte) 0x90)) || (responseStatus[1] == ((byte) 0xaf)))) {
        response = ReaderSession.getDefaultCodec().concatAll(new byte[][] {{responseStatus[1]},Arrays.copyOfRange(response,0,response.length - 2)});
      } else {
        response = new byte[] { responseStatus[1] };
      }
    }
    return response;
  }

  @Override
  public CardType getCardType() {
    return CardType.PlusEV1SL3;
  }

  @Override
  public int getMemorySize() {
    final byte[] version = this.getVersion();
    if (version.length > 5) {
      switch (version[5]) {
        case (byte) 0x12:
          this.memorySize = FrameSize.FiveTwelveByte;
          break;
        case (byte) 0x16:
          this.memorySize = FrameSize.TwoK;
          break;
        case (byte) 0x18:
          this.memorySize = FrameSize.FourK;
          break;
        case (byte) 0x1A:
          this.memorySize = FrameSize.EightK;
          break;
        case (byte) 0x10:
          this.memorySize = FrameSize.TwoFiftySix;
          break;
        default:
          break;
      }
    }
    return this.memorySize.getSize();
  }

  public byte[] getVersion() {
    final byte[] versionCommand = {(byte) 0x60};
    byte[] command = versionCommand;
    if (this.cmacEnabled) {
      final byte[] data = ReaderSession.getDefaultCodec().concatAll(new byte[][] {command,ReaderSession.getDefaultCodec().toLittleEndian(this.readCounter,2),this.transactionId});
      final byte[] digest = this.ecbCipher.encrypt(this.macKey,data);
      this.card.getLogger().log(LogLevel.ERROR, this.logTag,"CMAC:" + ReaderSession.getDefaultCodec().bytesToString(digest));
      final byte[] cmac = this.truncateMac(digest);
      command = ReaderSession.getDefaultCodec().concatAll(new byte[][] {command,cmac});
    }
    final byte[] firstTransceive = responseData(this.transceive(command));
    final byte[] continueCommand = { (byte) 0xaf };
    final byte[] secondTransceive = responseData(this.transceive(continueCommand));
    final byte[] versionValue = ReaderSession.getDefaultCodec().concatAll(new byte[][] {firstTransceive,secondTransceive});
    final byte[] thirdTransceive = responseData(this.transceive(continueCommand));
    return ReaderSession.getDefaultCodec().concatAll(new byte[][] {versionValue,thirdTransceive});
  }

  @Override
  public boolean isOriginal() {
    boolean result = false;
    final byte[] divData = new byte[0];
    final byte[] key = ReaderSession.getDefaultCodec().hexToBytes("");
    this.authenticate(this.cbcCipher.createKey(key), 0x8000,divData);
    this.card.getLogger().log(LogLevel.DEBUG, this.logTag,"" + "originalityCheck  ->  firstAuth : " + true + " divInput : "+ ReaderSession.getDefaultCodec().toHexString((byte[]) null) + "" + ReaderSession.getDefaultCodec().toHexString(divData));
    result = true;
    return result;
  }

  static final class StatusWord {
    private final byte sw1;
    private final byte sw2;

    public StatusWord(final byte sw1,final byte sw2) {
      this.sw1 = sw1;
      this.sw2 = sw2;
    }

    @Override
    public final boolean equals(final Object other) {
      boolean result = false;
      if (other != null) {
        final StatusWord word = (StatusWord) other;
        result = (this.sw1 == word.sw1) && (this.sw2 == word.sw2);
      }
      return result;
    }

    @Override
    public final int hashCode() {
      return (this.sw1 << 8) | (this.sw2 & 0xFF);
    }
  }

}
