/*
 * Runs the AES first authentication of MIFARE Plus security level 3 and keeps the session state it
 * produces. authenticate sends the two command steps through transceive and checks that the card
 * returned the rotated RndA. It then stores the transaction identifier, resets the read counter
 * and calls deriveSessionKeys, which replaces authKey with the session encryption key and sets
 * macKey. A subclass can override buildMetaIv to supply another IV for the second step. authKey
 * and macKey hold session keys only after authenticate has succeeded.
 */
package com.ralvelor.b.plusev1;

import com.ralvelor.b.api.ByteUtils;
import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.b.api.CryptoProvider.CipherMode;
import com.ralvelor.b.api.Key;
import com.ralvelor.b.exception.CryptoException;
import com.ralvelor.b.exception.NakException;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.FrameSize;
import com.ralvelor.nfc.ReaderSession;

import java.util.Arrays;

/**
 * State and commands shared by the MIFARE Plus tags: the AES first authentication of security
 * level 3 and the session it opens.
 */
abstract class AbstractMifarePlus implements CommunicationSettings {
  /** Write Perso: accepted only while the card is in security level 0. */
  static final byte sl0Code = (byte) 0xA8;
  /** Invalid Command: the answer to Write Perso once the card has left level 0. */
  static final byte sl3Code = (byte) 0x0B;

  final ReaderSession card;
  /**
   * Replaced by the first four decrypted bytes of the card's second answer at each successful
   * authentication.
   */
  byte[] transactionId = new byte[4];
  /**
   * Reset to zero by each successful authentication.
   */
  int readCounter = 0;
  final CipherEngine ecbCipher;
  final CipherEngine cbcCipher;
  /**
   * Holds the card key only while authenticate runs; deriveSessionKeys then overwrites it with the
   * session encryption key, so after a login it no longer holds the card key.
   */
  Key authKey = null;
  /**
   * Null until the first successful authentication.
   */
  Key macKey = null;
  FrameSize memorySize = FrameSize.Unknown;

  AbstractMifarePlus(final ReaderSession session) {
    this.card = session;
    // Both engines come from the same provider: ECB serves the single-block first step and the key
    // derivation, and CBC serves the two-block second step.
    this.ecbCipher = session.getCryptoProvider().createAesCipher(CipherMode.ECB);
    this.cbcCipher = session.getCryptoProvider().createAesCipher(CipherMode.CBC);
  }

  /** The IV of the first authentication's second step: all zeros. */
  byte[] buildMetaIv(final byte[] rndA, final byte[] rndB) {
    // Both random numbers are ignored here; the parameters let an override build the IV from them.
    return new byte[16];
  }

  /**
   * Derives the encryption and MAC session keys of security level 3 from both random numbers
   * (session vectors ending in 0x11 and 0x22).
   */
  void deriveSessionKeys(final byte[] rndA, final byte[] rndB) {
    final ByteUtils codec = ReaderSession.getDefaultCodec();
    // The vector is RndA[0..4] || RndB[0..4] || (RndA[7..11] xor RndB[7..11]) || 0x11, which is 5
    // + 5 + 5 + 1 = 16 bytes, one AES block, so the ECB encryption yields a 16-byte key.
    final byte[] encVector = codec.concatAll(Arrays.copyOfRange(rndA, 0, 5), Arrays.copyOfRange(rndB, 0, 5),
        codec.xor(Arrays.copyOfRange(rndA, 7, 12), Arrays.copyOfRange(rndB, 7, 12)), new byte[] {0x11});
    // Same shape, built from bytes 4..8 of each number and the XOR of bytes 11..15.
    final byte[] macVector = codec.concatAll(Arrays.copyOfRange(rndA, 4, 9), Arrays.copyOfRange(rndB, 4, 9),
        codec.xor(Arrays.copyOfRange(rndA, 11, 16), Arrays.copyOfRange(rndB, 11, 16)), new byte[] {0x22});
    // The old key is kept first because the next line overwrites authKey, and the MAC key must
    // still be derived from the card key rather than from the new encryption key.
    final Key key = this.authKey;
    this.authKey = this.ecbCipher.createKey(this.ecbCipher.encryptWithIv(key, null, encVector));
    this.macKey = this.ecbCipher.createKey(this.ecbCipher.encryptWithIv(key, null, macVector));
  }

  byte[] transceive(final byte[] command) {
    return this.card.getReader().transceive(command);
  }

  /** The 8-byte MAC of security level 3: the odd bytes 1, 3, .., 15 of the CMAC. */
  byte[] truncateMac(final byte[] mac) {
    final byte[] truncated = new byte[8];
    // For a 16-byte CMAC, i = 0..7 picks the indexes 1, 3, .., 15; an input shorter than 16 bytes
    // throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < truncated.length; i++) {
      truncated[i] = mac[2 * i + 1];
    }
    return truncated;
  }

  /**
   * AES first authentication (70 / 72) with the key of the given block.
   * @param key      the AES key
   * @param block    the key block number
   * @param divInput the diversification input sent with the first step
   */
  void authenticate(final Key key, final int block, final byte[] divInput) {
    final ByteUtils codec = ReaderSession.getDefaultCodec();
    // The command is 0x70 || block as two little-endian bytes || divInput length as one byte ||
    // divInput; block 0x4000 with an empty input gives 70 00 40 00. divInput must not be null.
    final byte[] first = this.transceive(codec.concatAll(new byte[] {0x70}, codec.toLittleEndian(block, 2),
        new byte[] {(byte) divInput.length}, divInput));
    // A good answer is the status byte plus one encrypted 16-byte block, 17 bytes in all; any
    // other length, such as a short error answer, ends in a NakException.
    if (first.length != 17 || first[0] != ResponseCodes.ackIso4) {
      throw new NakException("First authentication refused: " + codec.toHexString(first));
    }
    // The card sends RndB encrypted under the card key; ECB decryption with a null IV recovers it.
    final byte[] rndB = this.ecbCipher.decrypt(key, null, Arrays.copyOfRange(first, 1, 17));
    // RndA is 16 fresh random bytes taken from the provider's key generator.
    final byte[] rndA = this.card.getCryptoProvider().generateKey(16);
    final byte[] iv = this.buildMetaIv(rndA, rndB);
    // Step two sends 0x72 followed by the 32-byte CBC encryption of RndA || RndB rotated left by
    // one byte.
    final byte[] second = this.transceive(codec.prependByte((byte) 0x72,
        this.cbcCipher.encryptWithIv(key, iv, codec.concatAll(rndA, codec.rotateLeft(rndB)))));
    // The answer must be the status byte plus 32 encrypted bytes.
    if (second.length != 33 || second[0] != ResponseCodes.ackIso4) {
      throw new NakException("Authentication refused: " + codec.toHexString(second));
    }
    final byte[] plain = this.cbcCipher.decrypt(key, iv, Arrays.copyOfRange(second, 1, 33));
    // The decrypted 32 bytes carry the transaction identifier in bytes 0..3 and RndA rotated left
    // in bytes 4..19; a mismatch means the card does not hold the same key.
    if (!Arrays.equals(Arrays.copyOfRange(plain, 4, 20), codec.rotateLeft(rndA))) {
      throw new CryptoException("Authentication failed: RndA does not match");
    }
    // No field changes until this check has passed, so a failed authentication leaves the previous
    // session as it was.
    this.transactionId = Arrays.copyOfRange(plain, 0, 4);
    this.readCounter = 0;
    // authKey must hold the card key when deriveSessionKeys runs, because that method reads it as
    // the derivation key.
    this.authKey = key;
    this.deriveSessionKeys(rndA, rndB);
  }

  @Override
  public CardType getCardType() {
    return CardType.PlusSL3;
  }

  @Override
  public int getMemorySize() {
    return this.memorySize.getSize();
  }

  /** The originality key is known only to the EV1 tag, so the plain tag cannot pass the check. */
  @Override
  public boolean isOriginal() {
    return false;
  }
}
