package com.ralvelor.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.b.api.CryptoProvider;
import com.ralvelor.b.exception.ConfigException;
import com.ralvelor.crypto.KeyHolder;
import com.ralvelor.nfc.KeyType;
import com.ralvelor.nfc.ReaderAdapter;
import com.ralvelor.nfc.ReaderSession;
import com.ralvelor.nfc.TagReader;
import com.ralvelor.smartlock.demo.crypto.KeyDiversifier;
import com.ralvelor.smartlock.demo.nfc.CardLib;
import com.ralvelor.smartlock.demo.nfc.CardPersonalizer;
import com.ralvelor.standin.DesfireCardStandIn;
import com.ralvelor.standin.SmartLockStandIn;
import com.ralvelor.support.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

/** DESFire cards through the SDK (before TagReader.init, behind the licence check) and the app's personalizer. */
@RunWith(RobolectricTestRunner.class)
public class DesfireTest {
    private static final byte[] uid = {0x04, 0x52, 0x11, 0x3A, 0x7C, 0x2D, (byte) 0x80};
    private static final int smartLockApp = 0x030201;

    private static ReaderSession connect(DesfireCardStandIn card) {
        ReaderSession session = TagReader.getInstance().getConfig();
        session.setReader(new ReaderAdapter(card));
        return session;
    }

    private static DesfireCardStandIn freshCard() {
        return DesfireCardStandIn.ev1(uid).withApplication(smartLockApp, true, CardPersonalizer.factoryKey, 3);
    }

    private static KeyHolder aesKey(byte[] key) {
        KeyHolder holder = new KeyHolder();
        holder.setKey(new SecretKeySpec(key, "AES"));
        return holder;
    }

    private static void assertHoldsPassToken(DesfireCardStandIn card) throws Exception {
        byte[] expected = CardLib.buildToken();
        byte[] file = card.getFile(smartLockApp, 0);
        assertArrayEquals(Arrays.copyOf(expected, 15), Arrays.copyOf(file, 15));
        assertTrue(SmartLockStandIn.verifyToken(Arrays.copyOf(file, expected.length)));
    }

    @Test
    public void probesTellEv1FromEv2() {
        DesFireFactory factory = DesFireFactory.getInstance();
        ReaderSession ev1 = connect(DesfireCardStandIn.ev1(uid));
        assertTrue(factory.supportsEv1(ev1));
        assertFalse(factory.supportsEv2(ev1));
        ReaderSession ev2 = connect(DesfireCardStandIn.ev2(uid));
        assertFalse(factory.supportsEv1(ev2));
        assertTrue(factory.supportsEv2(ev2));
    }

    @Test
    public void personalizesAFreshCardThenOnlyRewritesTheToken() throws Exception {
        CardLib.tokenType = 1;
        CardLib.startDate = new Date(1_800_000_000_000L);
        CardLib.endDate = new Date(1_700_000_000_000L);
        DesfireCardStandIn card = freshCard();
        new CardPersonalizer(DesFireFactory.getInstance().createEv1(connect(card))).execute();

        // standard data file, enciphered, read key 1, write / read-write / change key 0, 128 bytes
        assertArrayEquals(new byte[] {0x00, 0x03, 0x00, 0x10, (byte) 0x80, 0x00, 0x00},
                card.getFileSettings(smartLockApp, 0));
        assertArrayEquals(CardPersonalizer.masterKey, card.getKey(smartLockApp, 0));
        assertArrayEquals(KeyDiversifier.diversifyKey(uid), card.getKey(smartLockApp, 1));
        assertArrayEquals(CardPersonalizer.zeroKey, card.getKey(smartLockApp, 2));
        assertHoldsPassToken(card);

        CardLib.tokenType = 2;
        new CardPersonalizer(DesFireFactory.getInstance().createEv1(connect(card))).execute();
        assertArrayEquals(CardPersonalizer.masterKey, card.getKey(smartLockApp, 0));
        assertArrayEquals(KeyDiversifier.diversifyKey(uid), card.getKey(smartLockApp, 1));
        assertHoldsPassToken(card);
    }

    @Test
    public void aCardWithoutTheAppIsReportedAsNotInstalled() {
        DesfireCardStandIn card = DesfireCardStandIn.ev1(uid);
        try {
            new CardPersonalizer(DesFireFactory.getInstance().createEv1(connect(card))).execute();
            fail("the app is missing");
        } catch (IllegalStateException e) {
            assertEquals(CardPersonalizer.notInstalledMessage, e.getMessage());
        }
    }

    @Test
    public void aWrongKeyFailsTheAuthentication() {
        DesFireCommand desfire = DesFireFactory.getInstance().createEv1(connect(freshCard()));
        desfire.setSessionKey(CardPersonalizer.appId);
        try {
            desfire.authenticate(0, DesFireCommand.AuthMode.AES, KeyType.AES128, aesKey(CardPersonalizer.masterKey));
            fail("the card's key is the factory key");
        } catch (ConfigException e) {
            assertEquals("Authentication Error", e.getMessage());
        }
    }

    @Test
    public void writesAndChangesKeysInTheIsoCommandSet() {
        DesfireCardStandIn card = freshCard();
        DesFireCommand desfire = DesFireFactory.getInstance().createEv1(connect(card));
        desfire.setCommandSet(DesFireCommand.CommandSet.ISO);
        desfire.setSessionKey(CardPersonalizer.appId);
        desfire.authenticate(0, DesFireCommand.AuthMode.AES, KeyType.AES128, aesKey(CardPersonalizer.factoryKey));
        desfire.createFile(1, new byte[] {0x00, 0x03},
                new FileTypes.StandardDataFile(DesFireCommand.CommMode.MACed, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 100));
        byte[] data = new byte[70];
        Arrays.fill(data, (byte) 0x5A);
        desfire.writeData(1, 10, data);
        desfire.changeKey(2, KeyType.AES128, CardPersonalizer.factoryKey, CardPersonalizer.zeroKey, (byte) 1);

        assertArrayEquals(data, Arrays.copyOfRange(card.getFile(smartLockApp, 1), 10, 80));
        assertArrayEquals(CardPersonalizer.zeroKey, card.getKey(smartLockApp, 2));
        assertNotNull(desfire.getIv());
        assertArrayEquals(uid, desfire.getIv());
    }

    @Test
    public void writesAndChangesKeysInANativeSession() {
        byte[] key = HexUtils.fromHexString("00112233445566778899AABBCCDDEEFF");
        byte[] newKey = HexUtils.fromHexString("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
        DesfireCardStandIn card = DesfireCardStandIn.ev1(uid).withApplication(smartLockApp, false, key, 2);
        ReaderSession session = connect(card);
        DesFireCommand desfire = DesFireFactory.getInstance().createEv1(session);
        desfire.setSessionKey(CardPersonalizer.appId);
        desfire.authenticate(0, DesFireCommand.AuthMode.Native, KeyType.TWO_KEY_THREEDES,
                session.getCommandLayer().createDecryptor(CryptoProvider.CipherMode.ECB).createKey(key));
        desfire.createFile(1, new byte[] {0x00, 0x03},
                new FileTypes.StandardDataFile(DesFireCommand.CommMode.MACed, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 32));
        desfire.createFile(2, new byte[] {0x00, 0x04},
                new FileTypes.StandardDataFile(DesFireCommand.CommMode.Enciphered, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 32));
        // six bytes and their CRC16 fill one DES block exactly
        byte[] data = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        desfire.writeData(1, 3, data);
        desfire.writeData(2, 0, data);
        desfire.changeKey(1, KeyType.TWO_KEY_THREEDES, key, newKey, (byte) 0);

        assertArrayEquals(data, Arrays.copyOfRange(card.getFile(smartLockApp, 1), 3, 9));
        assertArrayEquals(data, Arrays.copyOf(card.getFile(smartLockApp, 2), 6));
        assertArrayEquals(newKey, card.getKey(smartLockApp, 1));
        assertArrayEquals(uid, desfire.getIv());
    }
}
