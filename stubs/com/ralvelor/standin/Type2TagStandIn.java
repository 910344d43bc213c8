// Stand-in for the NFC Forum Type 2 tags (NTAG, MIFARE Ultralight EV1 / C / Nano): GET_VERSION
// (60), READ_SIG (3C 00), READ (30) and, for Ultralight C, the first step of AUTHENTICATE (1A 00).
// Its originality signature is an ECDSA signature of its UID, made by whoever programs it.
package com.ralvelor.standin;

import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;

public class Type2TagStandIn extends TagStandIn {
    private static final byte[] nak = {0x00};

    private final byte[] version;
    private final boolean ultralightC;
    private final byte[] pages;
    private byte[] signature = new byte[32];

    private Type2TagStandIn(byte[] uid, byte[] version, boolean ultralightC, int pageCount) {
        super(uid, technologies(NFC_A, MIFARE_ULTRALIGHT), new Bundle[] {nfcA(0x00, new byte[] {0x44, 0x00}), new Bundle()});
        this.version = version;
        this.ultralightC = ultralightC;
        this.pages = new byte[pageCount * 4];
        System.arraycopy(uid, 0, pages, 0, Math.min(uid.length, pages.length));
    }

    /** A tag that answers GET_VERSION with the given 8 bytes (NTAG, Ultralight EV1, Nano). */
    public static Type2TagStandIn withVersion(byte[] uid, byte[] version, int pageCount) {
        return new Type2TagStandIn(uid, version.clone(), false, pageCount);
    }

    /** A MIFARE Ultralight C: no GET_VERSION, 48 pages, 3DES authentication. */
    public static Type2TagStandIn ultralightC(byte[] uid) {
        return new Type2TagStandIn(uid, null, true, 48);
    }

    /** Programs the 32-byte originality signature (r || s) that READ_SIG returns. */
    public void setSignature(byte[] signature) {
        this.signature = signature.clone();
    }

    @Override
    byte[] answer(byte[] command) throws IOException {
        if (command.length == 0) {
            throw noAnswer();
        }
        switch (command[0]) {
            case 0x60:
                return version != null ? version.clone() : nak.clone();
            case 0x3C:
                return version != null && command.length == 2 && command[1] == 0 ? signature.clone() : nak.clone();
            case 0x1A:
                if (!ultralightC) {
                    return nak.clone();
                }
                // A real Ultralight C answers with 0xAF and a nonce enciphered under its 3DES key,
                // then continues the exchange; here the 8 bytes are random and unkeyed, and the
                // follow-up 0xAF command falls to the default NAK.
                byte[] challenge = new byte[9];
                new SecureRandom().nextBytes(challenge);
                challenge[0] = (byte) 0xAF;
                return challenge;
            case 0x30:
                int start = (command[1] & 0xFF) * 4;
                if (command.length != 2 || start >= pages.length) {
                    return nak.clone();
                }
                byte[] read = new byte[16];
                for (int i = 0; i < read.length; i++) {
                    read[i] = pages[(start + i) % pages.length];
                }
                return read;
            default:
                return nak.clone();
        }
    }
}
