/*
 * Identifies which of two tag memory layouts is present and checks the tag's signature. The
 * constructor sends a one-byte version command, compares the 8-byte reply with four known replies
 * and fills the inherited layout fields to match, throwing ReaderException for any other reply.
 * isOriginal rebuilds a hex key string from seedTable and passes it to checkOriginality, which
 * reads the signature and UID and asks the session's crypto verifier to check them. The session
 * must already accept transceive calls, because the version read happens inside the constructor.
 */
package com.ralvelor.b.ultralight;

import com.ralvelor.b.api.Logger;
import com.ralvelor.b.exception.KeyLengthException;
import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.ReaderSession;

import java.util.Arrays;

public class UltralightNanoTag extends UltralightBaseModule implements AuthTagModule {
    /**
     * Encoded key material read only by isOriginal; entries are used as successive differences, so
     * changing any entry changes every later key character.
     */
    private static final byte[] seedTable = {42, 90, 14, 20, -4, -5, 9, -9, 6, 0, -47, -2, 1, -1, 46, -47, 44, 0, -41, 46, -49, 51, -3, 0, -48, 50, -49, 3, 44, 0, 2, -5, -1, -40, 41, 6, -5, 2, -1, 2, -49, 52, 0, -6, 6, -7, -45, 53, -1, -6, 5, -7, 7, -52, 5, -5, 52, -1, 1, 0, -4, -43, 40, 3, 0, 5, -3, -46, 42};
    /**
     * Expected key size in bytes; checkOriginality compares it against half the hex string length.
     */
    private static int keyLength = 33;
    /**
     * Known version replies: the A and B forms differ only at index 3, and index 4 separates the
     * 40-byte layout from the 48-byte one.
     */
    private static final byte[] nano40VariantA = {0x00, 0x04, 0x03, 0x01, 0x02, 0x00, 0x0B, 0x03};
    private static final byte[] nano40VariantB = {0x00, 0x04, 0x03, 0x02, 0x02, 0x00, 0x0B, 0x03};
    private static final byte[] nano48VariantA = {0x00, 0x04, 0x03, 0x01, 0x03, 0x00, 0x0B, 0x03};
    private static final byte[] nano48VariantB = {0x00, 0x04, 0x03, 0x02, 0x03, 0x00, 0x0B, 0x03};


    /**
     * Each getter returns the shared array itself, so a caller that writes into it changes what
     * the constructor accepts.
     */
    public static byte[] getNano40VariantA() {
        return nano40VariantA;
    }

    public static byte[] getNano48VariantA() {
        return nano48VariantA;
    }

    public static byte[] getNano40VariantB() {
        return nano40VariantB;
    }

    public static byte[] getNano48VariantB() {
        return nano48VariantB;
    }

    private int commandCount = 0;

    UltralightNanoTag(ReaderSession customModule) {
        super(customModule);
        if (customModule == null) {
            throw new IllegalArgumentException("customModule is null!");
        }
        this.session = customModule;

        // The reply must equal one of the known 8-byte arrays exactly; Arrays.equals rejects a
        // longer or shorter reply.
        byte[] version = this.readVersion();

        if (getReader().isOpen())
            getReader().close();

        if (Arrays.equals(version, nano40VariantA) || Arrays.equals(version, nano40VariantB)) {
            this.cardType = CardType.UltralightNano_40;
            this.pageOffset = 0;
            this.lockOffset = 13;
            this.configPage = 2;
            this.authBlock = 13;
            this.pageSize = 4;
            this.readKeyBlock = 13;
            this.totalMemory = 56;
            this.maxLength = 40;

            if (version[4] == 0x02) {
                tagName = "MF0UN00";
            }

        } else if (Arrays.equals(version, nano48VariantA) || Arrays.equals(version, nano48VariantB)) {
            this.cardType = CardType.UltralightNano_48;
            this.pageOffset = 0;
            this.lockOffset = 15;
            this.configPage = 2;
            this.authBlock = 15;
            this.pageSize = 4;
            this.readKeyBlock = 15;
            this.totalMemory = 64;
            this.maxLength = 48;

            if (version[4] == 0x03) {
                tagName = "MF0UN10";
            }
        } else {
            throw new ReaderException("Unknown UltraLight Nano Tag Type");
        }

    }

    public boolean checkOriginality(String key) {
        // Integer division means 66 or 67 characters pass and 64 fails (64 / 2 = 32); a null key
        // throws NullPointerException before anything is logged.
        if (keyLength != key.length() / 2) {//key length should be 66
            throw new KeyLengthException("Key length Should be 33 bytes");
        }
        boolean result = false;
        String msg;
        session.getLogger().log(Logger.LogLevel.DEBUG, "Ultralight NANO", "doOriginalityCheck...");
        // A ReaderException from either read is caught and reported as unsupported, leaving result
        // false.
        try {
            final byte[] sig = this.readSignature();
            byte[] uid = this.getUid();
            if (session.getCryptoProvider().getVerifier().verifySignature(key, sig, uid)) {
                result = true;
                msg = "signature verified with NXP Public key";
            } else {
                msg = "Signature can't verified";
            }

        } catch (ReaderException e) {
            msg = "Tag does not support Read Signature command";
        }

        session.getLogger().log(Logger.LogLevel.DEBUG, "Ultralight NANO", "doOriginalityCheck RESULT: verified" + msg);

        return result;
    }

    public byte[] readSignature() {
        // Builds the signature read command from opcode 0x3C and address 0x00 through the
        // session's default codec.
        byte[] command = ReaderSession.getDefaultCodec().encodePair((byte) 0x3C,
                (byte) 0x00);
        return session.getReader().transceive(command);
    }


    public byte[] readVersion() {
        // Sent as one raw byte, without the codec that readSignature uses.
        byte[] command = {(byte) 0x60};
        return session.getReader().transceive(command);
    }


    /**
     * Decodes the key kept in encoded form in the seed table and runs the originality check with it.
     *
     * @return boolean flag
     */
    @Override
    public boolean isOriginal() {
        byte baseSeed = seedTable[9];
        byte offsetSeed = seedTable[13];
        // The key length, the first value and the table position where differences begin are all
        // computed from table entries rather than constants.
        int encodedLength = seedTable[9] * 3 + 66;
        byte[] keyBytes = new byte[encodedLength];
        int last = encodedLength - 1;
        byte previous = (byte) (baseSeed * 3 + 48);
        int index = 0;
        int start = offsetSeed + 4;
        byte current;
        keyBytes[index] = (current = previous);
        int tableIndex = start;
        // Each pass stores previous minus the next table entry; the loop stops once the last slot
        // is written, so exactly encodedLength bytes are filled.
        while (true) {
            ++tableIndex;
            if (index == last) {
                break;
            }
            previous = current;
            ++index;
            current = (byte) (previous - seedTable[tableIndex]);
            keyBytes[index] = current;
        }
        // The hibyte String constructor with high byte 0 maps each byte to one char; the resulting
        // string must then satisfy the length check in checkOriginality.
        return checkOriginality(new String(keyBytes, 0).intern());
    }
}
