/*
 * Checks that TagReader.detectTag maps Android Tag objects built from card classes of each family
 * to the right CardType, and that unsupported tags and intents come back as UnknownCard. The
 * shadows named in Config let these cards answer the commands the detector sends over IsoDep and
 * NfcA. One test also checks that two IsoDepTransport objects each keep their own tag data.
 */
package com.ralvelor.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.ralvelor.standin.DesfireCardStandIn;
import com.ralvelor.standin.IcodeStandIn;
import com.ralvelor.standin.IsoDepStandIn;
import com.ralvelor.standin.MifareClassicStandIn;
import com.ralvelor.standin.MifarePlusStandIn;
import com.ralvelor.standin.ShadowIsoDepCard;
import com.ralvelor.standin.ShadowNfcATimeout;
import com.ralvelor.standin.ShadowTagTechnology;
import com.ralvelor.standin.Type2TagStandIn;
import com.ralvelor.support.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** TagReader tells the card families apart (before init: behind the licence check). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTagTechnology.class, ShadowNfcATimeout.class, ShadowIsoDepCard.class})
public class CardDetectionTest {
    // Seven-byte UID shared by several cards here; only the transport test reads it back.
    private static final byte[] uid7 = HexUtils.fromHexString("04A1B2C3D4E580");

    private static CardType detect(Tag tag) {
        return TagReader.getInstance().detectTag(tag);
    }

    private static byte[] hex(String s) {
        return HexUtils.fromHexString(s);
    }

    @Test
    public void desfireEv1AndEv2() {
        // EV1 and EV2 get the same historical bytes, so the detector must tell them apart by the
        // cards' answers.
        byte[] historicalBytes = hex("75778102 80");
        assertEquals(CardType.DESFireEV1, detect(new IsoDepStandIn(DesfireCardStandIn.ev1(uid7), historicalBytes).getTag()));
        assertEquals(CardType.DESFireEV2,
                detect(new IsoDepStandIn(DesfireCardStandIn.ev2(hex("04112233445566")), historicalBytes).getTag()));
    }

    @Test
    public void eachTransportKeepsItsOwnTag() {
        // A second transport is created on another card with a different SAK (0x18 against 0x20).
        // The first transport's UID and SAK must still be its own, so any state shared between
        // transports would show here.
        IsoDepTransport first = new IsoDepTransport(IsoDep.get(
                new IsoDepStandIn(DesfireCardStandIn.ev1(uid7), null).getTag()), null, (short) 0x20);
        new IsoDepTransport(IsoDep.get(
                new IsoDepStandIn(DesfireCardStandIn.ev1(hex("04998877665544")), null).getTag()), null, (short) 0x18);
        assertArrayEquals(uid7, first.getTagInfo().uid);
        assertEquals(0x20, first.getTagInfo().sak);
    }

    @Test
    public void mifarePlusLevels() {
        byte[] historicalBytes = hex("C1052F2F01BCD6");
        // PlusEV1SL3 and PlusSL3 differ only in the first boolean and use the same historical
        // bytes, so that flag alone must decide the result.
        assertEquals(CardType.PlusEV1SL3, detect(new IsoDepStandIn(
                new MifarePlusStandIn(hex("04556677889900"), true, true, 0x18), historicalBytes).getTag()));
        // no historical bytes from Android: the detector reads them from the ATS (RATS over NfcA)
        assertEquals(CardType.PlusEV1SL0, detect(new IsoDepStandIn(
                new MifarePlusStandIn(hex("04667788990011"), true, false, 0x16), null).getTag()));
        assertEquals(CardType.PlusSL3, detect(new IsoDepStandIn(
                new MifarePlusStandIn(hex("04778899001122"), false, true, 0x18), historicalBytes).getTag()));
    }

    @Test
    public void ntagAndUltralightTypes() {
        // The two NTag cases differ in one version byte and in the last argument; UltralightC has
        // no version bytes and comes from its own factory method.
        assertEquals(CardType.NTag213, detect(Type2TagStandIn.withVersion(uid7, hex("0004040201000F03"), 45).getTag()));
        assertEquals(CardType.NTag216,
                detect(Type2TagStandIn.withVersion(hex("04223344556677"), hex("0004040201001303"), 231).getTag()));
        assertEquals(CardType.UltralightEV1_11,
                detect(Type2TagStandIn.withVersion(hex("04334455667788"), hex("0004030101000B03"), 20).getTag()));
        assertEquals(CardType.UltralightC, detect(Type2TagStandIn.ultralightC(hex("04445566778899")).getTag()));
    }

    @Test
    public void mifareClassicAndIcode() {
        // Block 0 starts with the same four UID bytes the card is given.
        byte[] block0 = hex("3A5B7C1D" + "0F" + "080400" + "4659255849102302");
        assertEquals(CardType.MIFAREClassic, detect(new MifareClassicStandIn(hex("3A5B7C1D"), 0x08, block0, 16).getTag()));
        assertEquals(CardType.ICodeSLIX, detect(new IcodeStandIn(0x01, 0x10).getTag()));
    }

    @Test
    public void unsupportedTagsAndIntentsAreUnknown() {
        // NfcB extras that Tag.createMockTag needs for an NFC_B technology; a tag that is only
        // NfcB must be UnknownCard.
        Bundle nfcB = new Bundle();
        nfcB.putByteArray("appdata", new byte[4]);
        nfcB.putByteArray("protinfo", new byte[3]);
        Tag typeB = Tag.createMockTag(hex("01020304"), new int[] {android.nfc.tech.TagTechnology.NFC_B}, new Bundle[] {nfcB}, 0L);
        assertEquals(CardType.UnknownCard, detect(typeB));
        // a type B card with ISO-DEP has no NfcA
        Bundle isoDepB = new Bundle();
        isoDepB.putByteArray("hiresp", new byte[0]);
        Tag typeBIsoDep = Tag.createMockTag(hex("01020305"), new int[] {android.nfc.tech.TagTechnology.NFC_B,
                android.nfc.tech.TagTechnology.ISO_DEP}, new Bundle[] {nfcB, isoDepB}, 0L);
        assertEquals(CardType.UnknownCard, detect(typeBIsoDep));
        // An intent that carries no tag yields UnknownCard instead of an exception.
        assertEquals(CardType.UnknownCard, TagReader.getInstance().detectIntent(new Intent(Intent.ACTION_VIEW)));
    }
}
