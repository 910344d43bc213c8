/*
 * Exercises the card families through their factories against tag objects built in the test:
 * Ultralight EV1, C, base and Nano, NTAG, MIFARE Classic, MIFARE Plus EV1 and ICODE detection.
 * Each test puts a tag in the field by wrapping its NfcA or NfcV technology, or a MIFARE Plus
 * object, in a ReaderAdapter set on the session from TagReader. It then asks a factory or detector
 * for a module and checks type, UID, version, memory size and signatures. Originality checks use a
 * BouncyCastle EC key pair on secp128r1, whose signature over the UID is stored on the tag.
 */
package com.ralvelor.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;

import com.ralvelor.b.api.Session;
import com.ralvelor.b.detect.CardTypeDetector;
import com.ralvelor.b.exception.KeyLengthException;
import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.b.ntag.NtagFactory;
import com.ralvelor.b.ntag.NtagKeyedTag;
import com.ralvelor.b.ntag.NtagPlainTag;
import com.ralvelor.b.plusev1.PlusFactory;
import com.ralvelor.b.ultralight.UltralightEV1Module;
import com.ralvelor.b.ultralight.UltralightFactory;
import com.ralvelor.b.ultralight.UltralightNanoTag;
import com.ralvelor.chip.ChipDetector;
import com.ralvelor.encoding.SignatureCodec;
import com.ralvelor.mifare.MifareClassicEv1;
import com.ralvelor.mifare.MifareClassicTag;
import com.ralvelor.mifare.MifareTag;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.NfcATransport;
import com.ralvelor.nfc.NfcVTransport;
import com.ralvelor.nfc.ReaderAdapter;
import com.ralvelor.nfc.ReaderSession;
import com.ralvelor.nfc.TagReader;
import com.ralvelor.standin.IcodeStandIn;
import com.ralvelor.standin.MifareClassicStandIn;
import com.ralvelor.standin.MifarePlusStandIn;
import com.ralvelor.standin.ShadowNfcATimeout;
import com.ralvelor.standin.ShadowTagTechnology;
import com.ralvelor.standin.Type2TagStandIn;
import com.ralvelor.support.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;

/** The card families' operations through the SDK's factories (before init: behind the licence check). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTagTechnology.class, ShadowNfcATimeout.class})
public class CardFamiliesTest {
    // Seven-byte UID used by most tags below; mifareClassic also checks that hasInvalidHeader
    // accepts it.
    private static final byte[] uid = HexUtils.fromHexString("04A1B2C3D4E580");

    private static byte[] hex(String s) {
        return HexUtils.fromHexString(s);
    }

    // Wraps the tag's NfcA technology in a transport and ReaderAdapter and sets it as the reader
    // of TagReader's config session, so factory calls with the returned session talk to this tag.
    private static ReaderSession inField(Tag tag) {
        ReaderSession session = TagReader.getInstance().getConfig();
        session.setReader(new ReaderAdapter(new NfcATransport(NfcA.get(tag))));
        return session;
    }

    /** An originality key pair of the tags' 128-bit curve, as a manufacturer holds one. */
    private static KeyPair originalityKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        // secp128r1 gives 16-byte coordinates and, below, 32-byte raw signatures.
        generator.initialize(new ECGenParameterSpec("secp128r1"));
        return generator.generateKeyPair();
    }

    private static String publicKeyHex(KeyPair keys) {
        ECPoint w = ((ECPublicKey) keys.getPublic()).getW();
        // Uncompressed point form: 04, then X and Y each zero-padded to 32 hex digits, 66 digits
        // in all; verifyKey and checkOriginality take the key in this form.
        return "04" + String.format("%032x", w.getAffineX()) + String.format("%032x", w.getAffineY());
    }

    private static byte[] signUid(KeyPair keys, byte[] data) throws Exception {
        // NONEwithECDSA signs the UID bytes as given, with no hash; decodeSignature then turns the
        // DER result into 32 raw bytes, two 16-byte halves.
        Signature signer = Signature.getInstance("NONEwithECDSA", "BC");
        signer.initSign(keys.getPrivate());
        signer.update(data);
        return SignatureCodec.decodeSignature(signer.sign(), 32);
    }

    @Test
    public void ultralightModules() throws Exception {
        Type2TagStandIn ev1Tag = Type2TagStandIn.withVersion(uid, hex("0004030101000E03"), 41);
        byte[] signature = signUid(originalityKeys(), uid);
        ev1Tag.setSignature(signature);
        UltralightEV1Module ev1 = UltralightFactory.getInstance().createEV1Module(inField(ev1Tag.getTag()));
        // The version answer picks the type: 0004030101000E03 gives UltralightEV1_21, and
        // readSignature returns exactly the bytes set on the tag.
        assertEquals(CardType.UltralightEV1_21, ev1.getCardType());
        assertArrayEquals(uid, ev1.getUid());
        assertArrayEquals(hex("0004030101000E03"), ev1.getVersion());
        assertArrayEquals(signature, ev1.readSignature());
        assertEquals(164, ev1.getMemorySize());

        Type2TagStandIn ulc = Type2TagStandIn.ultralightC(hex("04998877665544"));
        // One session serves all the modules below; the C and base modules report 192 and 64 bytes
        // for the same tag, so each module class fixes its own size.
        ReaderSession session = inField(ulc.getTag());
        assertEquals(CardType.UltralightC, UltralightFactory.getInstance().createCModule(session).getCardType());
        assertEquals(192, UltralightFactory.getInstance().createCModule(session).getMemorySize());
        assertEquals(CardType.Ultralight, UltralightFactory.getInstance().createBaseModule(session).getCardType());
        assertEquals(64, UltralightFactory.getInstance().createBaseModule(session).getMemorySize());
        // an Ultralight C answers GET_VERSION with a NAK: no EV1 module for it
        try {
            UltralightFactory.getInstance().createEV1Module(session);
            fail("not an Ultralight EV1");
        } catch (ReaderException expected) {
        }
    }

    @Test
    public void ultralightNanoOriginality() throws Exception {
        KeyPair keys = originalityKeys();
        Type2TagStandIn nanoTag = Type2TagStandIn.withVersion(uid, hex("0004030102000B03"), 14);
        nanoTag.setSignature(signUid(keys, uid));
        UltralightNanoTag nano = UltralightFactory.getInstance().createNanoModule(inField(nanoTag.getTag()));
        // Byte 4 of this version is 02 where the EV1's is 01, and that gives UltralightNano_40.
        assertEquals(CardType.UltralightNano_40, nano.getCardType());
        assertArrayEquals(hex("0004030102000B03"), nano.readVersion());
        assertEquals(32, nano.readSignature().length);
        // checkOriginality verifies the tag's signature over its UID against the given public key:
        // true for the signing pair, false for a fresh one.
        assertTrue(nano.checkOriginality(publicKeyHex(keys)));
        assertFalse(nano.checkOriginality(publicKeyHex(originalityKeys())));
        // the tag stand-in's own signature is no manufacturer's: the key data of the tree refuses it
        assertFalse(nano.isOriginal());
        try {
            // Only byte 4 differs from the Nano version above (01 instead of 02), and
            // createNanoModule refuses it with ReaderException.
            UltralightFactory.getInstance().createNanoModule(
                    inField(Type2TagStandIn.withVersion(uid, hex("0004030101000B03"), 20).getTag()));
            fail("an unknown Nano version");
        } catch (ReaderException expected) {
        }
    }

    @Test
    public void ntagTags() throws Exception {
        KeyPair keys = originalityKeys();
        Type2TagStandIn ntag210u = Type2TagStandIn.withVersion(uid, hex("0004040202000B03"), 20);
        byte[] signature = signUid(keys, uid);
        ntag210u.setSignature(signature);
        // createNtag picks the class from the version, a keyed tag here and a plain one below, so
        // these casts fail if that mapping changes.
        NtagKeyedTag tag = (NtagKeyedTag) NtagFactory.getInstance().createNtag(inField(ntag210u.getTag()));
        assertEquals(CardType.NTag210u, tag.getCardType());
        assertArrayEquals(signature, tag.getSignature());
        // getCardData returns the tag's UID for both NTAG classes.
        assertArrayEquals(uid, tag.getCardData());
        assertTrue(tag.verifyKey(publicKeyHex(keys)));
        assertFalse(tag.verifyKey(publicKeyHex(originalityKeys())));
        try {
            // Three bytes of hex are refused with KeyLengthException instead of being answered
            // with false.
            tag.verifyKey("04ABCD");
            fail("a key of the wrong length");
        } catch (KeyLengthException expected) {
        }

        byte[] uid216 = hex("04223344556677");
        NtagPlainTag ntag216 = (NtagPlainTag) NtagFactory.getInstance().createNtag(
                inField(Type2TagStandIn.withVersion(uid216, hex("0004040201001303"), 231).getTag()));
        assertEquals(CardType.NTag216, ntag216.getCardType());
        assertArrayEquals(uid216, ntag216.getCardData());
        // No signature was set on this tag, yet getSignature still gives 32 bytes.
        assertEquals(32, ntag216.getSignature().length);
    }

    @Test
    public void mifareClassic() throws Exception {
        byte[] block0 = hex("3A5B7C1D0F0804004659255849102302");
        // Block 0 starts with the 4-byte UID 3A5B7C1D; setKeys sets sector 1, which holds blocks 4
        // to 7, so block 5 can be read after authenticating that sector.
        MifareClassicStandIn card = new MifareClassicStandIn(hex("3A5B7C1D"), 0x08, block0, 16);
        byte[] keyA = hex("A0A1A2A3A4A5");
        byte[] keyB = hex("B0B1B2B3B4B5");
        card.setKeys(1, keyA, keyB);
        card.setBlock(5, hex("00112233445566778899AABBCCDDEEFF"));
        MifareTag tag = MifareClassicTag.fromTag(card.getTag());
        // a second card built meanwhile leaves the first tag on its own card
        MifareClassicTag.fromTag(new MifareClassicStandIn(hex("5A5B7C1D"), 0x08, block0, 16).getTag());
        // open must come before authentication and reads; close ends the session at the end.
        tag.getConnection().open();
        tag.authenticateSectorA(1, keyA);
        assertArrayEquals(hex("00112233445566778899AABBCCDDEEFF"), tag.readBlock(5));
        tag.authenticateSectorB(1, keyB);
        // Block 4 was never written and reads as 16 zero bytes.
        assertArrayEquals(new byte[16], tag.readBlock(4));
        try {
            // Key B given as key A fails: each key is checked in its own role.
            tag.authenticateSectorA(1, keyB);
            fail("a wrong key");
        } catch (ReaderException expected) {
        }
        assertArrayEquals(hex("3A5B7C1D"), tag.getUid());
        assertEquals(1024, tag.getMemorySize());
        tag.authenticateSectorA(0, hex("FFFFFFFFFFFF"));
        // getManufacturerData returns the first 7 bytes of block 0: the UID 3A5B7C1D followed by
        // 0F 08 04.
        assertArrayEquals(hex("3A5B7C1D0F0804"), ((MifareClassicTag) tag).getManufacturerData());
        tag.getConnection().close();

        // clone checks: a genuine block 0, a known clone's, a 7-byte UID of no NXP chip
        assertFalse(ChipDetector.isCloneChip(block0));
        // Same first 8 bytes as block0 and different last 8, so the clone check rests on the
        // trailing bytes.
        assertTrue(ChipDetector.isCloneChip(hex("3A5B7C1D0F0804006263646566676869")));
        // Same length as uid, but the first byte 1D instead of 04 makes hasInvalidHeader true.
        assertTrue(ChipDetector.hasInvalidHeader(hex("1DA1B2C3D4E580")));
        assertFalse(ChipDetector.hasInvalidHeader(uid));

        // the EV1 originality check refuses a card that does not hold the manufacturer's signature
        MifareClassicStandIn ev1 = new MifareClassicStandIn(hex("4A5B7C1D"), 0x08, block0, 16);
        assertFalse(MifareClassicEv1.fromTagEv1(ev1.getTag()).isOriginal());
    }

    @Test
    public void mifarePlus() {
        PlusFactory factory = PlusFactory.getInstance();
        ReaderSession session = TagReader.getInstance().getConfig();
        // Here the reader wraps the MIFARE Plus object directly, not an NfcA transport; the
        // activated card reports 4096 bytes.
        session.setReader(new ReaderAdapter(new MifarePlusStandIn(uid, true, true, 0x18)));
        assertTrue(factory.isPlusEv1Card(session));
        assertTrue(factory.isPlusEv1Activated(session));
        assertFalse(factory.isPlusEv1NotActivated(session));
        assertEquals(4096, factory.createEv1Session(session).getMemorySize());

        // Setting a new reader on the same session switches cards; this one differs in its third
        // and last arguments, is seen as not activated and reports 2048 bytes.
        session.setReader(new ReaderAdapter(new MifarePlusStandIn(uid, true, false, 0x16)));
        assertTrue(factory.isEv1NotActivated(session));
        assertFalse(factory.isEv1Activated(session));
        assertEquals(2048, factory.createEv1Session(session).getMemorySize());
    }

    @Test
    public void icodeTypes() {
        // uids and types line up by index: the tag built from uids[i] must be detected as
        // types[i], so both arrays must keep the same order and length.
        int[][] uids = {{1, 0x00}, {1, 0x10}, {1, 0x08}, {1, 0x18}, {2, 0x00}, {2, 0x10}, {3, 0x00}, {3, 0x10}};
        CardType[] types = {CardType.ICodeSLI, CardType.ICodeSLIX, CardType.ICodeSLIX2, CardType.ICodeDNA,
                CardType.ICodeSLIS, CardType.ICodeSLIXS, CardType.ICodeSLIL, CardType.ICodeSLIXL};
        ReaderSession session = TagReader.getInstance().getConfig();
        for (int i = 0; i < uids.length; i++) {
            // Each pass builds a new tag and replaces the session's reader, so detection always
            // reads the current tag.
            Tag tag = new IcodeStandIn(uids[i][0], uids[i][1]).getTag();
            session.setReader(new ReaderAdapter(new NfcVTransport(NfcV.get(tag))));
            assertEquals(types[i], CardTypeDetector.getInstance().detectCardType(session));
        }
        // an unknown type byte
        Tag unknown = new IcodeStandIn(0x07, 0x00).getTag();
        session.setReader(new ReaderAdapter(new NfcVTransport(NfcV.get(unknown))));
        // An unrecognised value gives UnknownCard rather than an exception.
        assertEquals(CardType.UnknownCard, CardTypeDetector.getInstance().detectCardType(session));
    }
}
