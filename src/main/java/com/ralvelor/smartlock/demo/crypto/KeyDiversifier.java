/*
 * Builds an AES cipher engine over ReaderSession's default codec, wraps the fixed 16-byte key in a
 * cipher Key, and returns what sign produces over the given UID, so each card gets its own key.
 */
package com.ralvelor.smartlock.demo.crypto;

import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.b.api.CryptoProvider;
import com.ralvelor.crypto.CodecAdapter;
import com.ralvelor.nfc.ReaderSession;
import com.ralvelor.smartlock.demo.nfc.ByteUtils;

/**
 * Derives the card's own read key from its UID: the AES-CMAC of the UID under the demo
 * diversification key.
 */
public final class KeyDiversifier {

    private static final byte[] diversificationKey = ByteUtils.hexToBytes("00112233445566778899AABBCCDDEEFF");

    private KeyDiversifier() {
    }

    public static byte[] diversifyKey(final byte[] uid) {
        // A fresh engine is built on every call, so nothing is kept between UIDs.
        final CipherEngine aes = new CodecAdapter(ReaderSession.getDefaultCodec())
                .createAesCipher(CryptoProvider.CipherMode.ECB);
        return aes.sign(aes.createKey(diversificationKey), uid, new byte[16]);
    }
}
