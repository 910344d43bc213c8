/*
 * Pins the card SDK's crypto to fixed vectors: AES-CMAC tags, AES in ECB and CBC, 3DES and its
 * CMAC, CRC16 and the DESFire CRC32, DER conversion of raw signatures, EC signature checks through
 * the provider's verifier, and the byte layouts of PiccRecord and BoundedBytes. The provider comes
 * from TagReader's config session and the codec from ReaderSession's default.
 */
package com.ralvelor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.b.api.ByteUtils;
import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.b.api.CryptoProvider;
import com.ralvelor.b.api.Key;
import com.ralvelor.encoding.BoundedBytes;
import com.ralvelor.encoding.EncodingException;
import com.ralvelor.encoding.PiccRecord;
import com.ralvelor.encoding.SignatureCodec;
import com.ralvelor.nfc.TagReader;
import com.ralvelor.support.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.util.zip.CRC32;

/** The crypto engines, checksums and signature codecs the card SDK rests on. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private final CryptoProvider provider = TagReader.getInstance().getConfig().getCryptoProvider();
    private final ByteUtils codec = com.ralvelor.nfc.ReaderSession.getDefaultCodec();

    private static byte[] hex(String s) {
        return HexUtils.fromHexString(s);
    }

    @Test
    public void aesCmacGivesTheRfc4493Values() {
        CipherEngine aes = provider.createAesCipher(CryptoProvider.CipherMode.ECB);
        Key key = aes.createKey(hex("2b7e151628aed2a6abf7158809cf4f3c"));
        // m is 64 bytes; its first 32 and 80 hex digits give 16 and 40 bytes, so the three tags
        // cover one full block, a partial last block (40 = 2 × 16 + 8) and four full blocks, which
        // CMAC finishes with different subkeys.
        String m = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e5130c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710";
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), aes.sign(key, hex(m.substring(0, 32)), new byte[16]));
        assertArrayEquals(hex("dfa66747de9ae63030ca32611497c827"), aes.sign(key, hex(m.substring(0, 80)), new byte[16]));
        assertArrayEquals(hex("51f0bebf7e3b9d92fc49741779363cfe"), aes.sign(key, hex(m), new byte[16]));
    }

    @Test
    public void aesEncryptsAndDecryptsInEcbAndCbc() {
        CipherEngine ecb = provider.createAesCipher(CryptoProvider.CipherMode.ECB);
        CipherEngine cbc = provider.createAesCipher(CryptoProvider.CipherMode.CBC);
        Key key = ecb.createKey(hex("2b7e151628aed2a6abf7158809cf4f3c"));
        byte[] plain = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51");
        byte[] iv = hex("000102030405060708090a0b0c0d0e0f");

        // ECB takes null for the IV; the 32-byte input gives 32 bytes out, so block-aligned data
        // gets no padding.
        byte[] ecbCipher = ecb.encryptWithIv(key, null, plain);
        assertArrayEquals(hex("3ad77bb40d7a3660a89ecaf32466ef97f5d3d58503b9699de785895a96fdbaaf"), ecbCipher);
        assertArrayEquals(plain, ecb.decrypt(key, null, ecbCipher));

        // The same key in CBC with this IV gives different ciphertext, and decrypt needs the same
        // IV to get the plaintext back.
        byte[] cbcCipher = cbc.encryptWithIv(key, iv, plain);
        assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2"), cbcCipher);
        assertArrayEquals(plain, cbc.decrypt(key, iv, cbcCipher));
    }

    @Test
    public void tripleDesEncryptsDecryptsAndMacs() {
        CipherEngine ecb = provider.createDesCipher(CryptoProvider.CipherMode.ECB);
        CipherEngine cbc = provider.createDesCipher(CryptoProvider.CipherMode.CBC);
        // A two-key 3DES key with equal halves is single DES.
        Key single = ecb.createKey(hex("0123456789abcdef0123456789abcdef"));
        assertArrayEquals(hex("3fa40e8a984d4815"), ecb.encryptWithIv(single, null, hex("4e6f772069732074")));

        Key key = ecb.createKey(hex("4cf15134a2850dd58a3d10ba80570d38"));
        byte[] plain = hex("6bc1bee22e409f96e93d7e117393172a");
        byte[] iv = hex("0001020304050607");
        // With two distinct key halves only round trips are checked, in CBC with an 8-byte IV and
        // in ECB.
        byte[] chained = cbc.encryptWithIv(key, iv, plain);
        assertArrayEquals(plain, cbc.decrypt(key, iv, chained));
        assertArrayEquals(plain, ecb.decrypt(key, null, ecb.encryptWithIv(key, null, plain)));

        // CMAC, as BouncyCastle's CMac over DESede computes it; the message stays as it was
        byte[] message = hex("6bc1bee22e409f96");
        // The 3DES tag is 8 bytes, one DES block, against 16 for AES.
        assertArrayEquals(hex("4ff2ab813c53ce83"), ecb.verify(key, message, new byte[8]));
        assertArrayEquals(hex("6bc1bee22e409f96"), message);
    }

    @Test
    public void crcRulesOfDesfire() {
        // CRC_A of ISO 14443-3: 00 00 gives A0 1E, 12 34 gives 26 CF (low byte first)
        assertEquals(0x1EA0, codec.crc16(new byte[] {0, 0}));
        assertEquals(0xCF26, codec.crc16(new byte[] {0x12, 0x34}));
        // isCrc16Valid reads the last two bytes as the CRC, low byte first: 12 34 with 26 CF
        // passes, and 12 35 with it fails.
        assertTrue(codec.isCrc16Valid(hex("1234" + "26CF")));
        assertFalse(codec.isCrc16Valid(hex("1235" + "26CF")));

        // DESFire CRC32: the IEEE CRC32 without its final inversion
        byte[] data = hex("3D0000000000100000");
        CRC32 crc = new CRC32();
        crc.update(data);
        // Inverting getValue undoes CRC32's final XOR; the cast keeps the low 32 bits as a signed
        // int, so the expected value may be negative.
        int expected = (int) ~crc.getValue();
        assertEquals(expected, codec.crc32(data));
        // The CRC is appended as 4 little-endian bytes, the frame isCrc32Valid expects; flipping
        // one bit of the first byte must then fail.
        byte[] framed = codec.concatAll(data, codec.toLittleEndian(expected, 4));
        assertTrue(codec.isCrc32Valid(framed));
        framed[0] ^= 1;
        assertFalse(codec.isCrc32Valid(framed));
    }

    @Test
    public void signatureCodecTurnsRawIntoDerAndBack() throws Exception {
        // 64 raw bytes: r starts with 80, s with 00 followed by 31 bytes of 22.
        byte[] raw = hex("80" + "11".repeat(31) + "00" + "22".repeat(31));
        byte[] der = SignatureCodec.encodeSignature(raw);
        // SEQUENCE of two INTEGERs: r keeps a leading zero, s loses its leading zero
        assertEquals(0x30, der[0] & 0xFF);
        // r's top bit is set, so DER adds a 00 and r takes 33 bytes; s drops its leading 00 to 31;
        // with three 2-byte headers the total is 70.
        assertEquals(2 + 33 + 2 + 31 + 2, der.length);
        // Given 64 as the raw length, decodeSignature pads each integer back to 32 bytes,
        // restoring s's leading zero and removing r's added one.
        assertArrayEquals(raw, SignatureCodec.decodeSignature(der, 64));
        try {
            SignatureCodec.encodeSignature(new byte[8]);
            fail("a raw signature shorter than 16 bytes is refused");
        } catch (EncodingException expected) {
        }
    }

    @Test
    public void keyedEngineAcceptsValidAndRefusesTamperedSignatures() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        // Keys are made on KeyedEngineImpl's own curve, so the signer and the verifier agree on
        // it.
        generator.initialize(KeyedEngineImpl.curve);
        KeyPair pair = generator.generateKeyPair();
        ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
        String publicKey = "04" + String.format("%032x", w.getAffineX()) + String.format("%032x", w.getAffineY());

        byte[] uid = hex("04A1B2C3D4E5F6");
        Signature signer = Signature.getInstance("NONEwithECDSA", "BC");
        signer.initSign(pair.getPrivate());
        signer.update(uid);
        byte[] raw = SignatureCodec.decodeSignature(signer.sign(), 32);

        assertTrue(provider.getVerifier().verifySignature(publicKey, raw, uid));
        byte[] tampered = raw.clone();
        // One bit of byte 5, inside the first half, is flipped; a changed last UID byte must fail
        // too.
        tampered[5] ^= 0x40;
        assertFalse(provider.getVerifier().verifySignature(publicKey, tampered, uid));
        assertFalse(provider.getVerifier().verifySignature(publicKey, raw, hex("04A1B2C3D4E5F7")));
    }

    @Test
    public void encodingRecordsKeepTheirLayoutAndBounds() throws Exception {
        PiccRecord record = new PiccRecord();
        record.setPrefix(hex("C7A1"));
        record.setStatus((byte) 0x42);
        record.setSerial(hex("01020304"));
        record.setCounter(hex("00000010"));
        record.setMac(hex("A1B2C3D4"));
        record.setChecksum((byte) 0x5E);
        // toBytes writes the fields in the order set above: 2 + 1 + 4 + 4 + 4 + 1 = 16 bytes.
        assertArrayEquals(hex("C7A1" + "42" + "01020304" + "00000010" + "A1B2C3D4" + "5E"), record.toBytes());
        try {
            // Setters check fixed lengths, so a 3-byte MAC throws instead of being stored.
            record.setMac(hex("A1B2C3"));
            fail("a MAC of 3 bytes is refused");
        } catch (EncodingException expected) {
        }

        BoundedBytes bounded = new BoundedBytes(4, 2, true);
        // With 4 as the first argument, three bytes encode as a length byte 03 followed by the
        // data, and five bytes exceed the bound.
        bounded.setData(hex("0A0B0C"));
        assertArrayEquals(hex("030A0B0C"), bounded.encode());
        try {
            bounded.setData(hex("0A0B0C0D0E"));
            fail("longer than the bound");
        } catch (EncodingException expected) {
        }
        try {
            // encode throws when no data was ever set.
            new BoundedBytes(4, 2, true).encode();
            fail("a mandatory value is missing");
        } catch (EncodingException expected) {
        }
        // toHexString prefixes 0x and writes upper case, while fromHexString accepted lower-case
        // input.
        assertEquals("0x01AB", HexUtils.toHexString(hex("01ab")));
    }
}
