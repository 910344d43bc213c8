/*
 * Exercises the DESFire command layer and the app's CardPersonalizer against an in-memory
 * DesfireCardStandIn. Each test builds a ReaderSession with connect, which can optionally route
 * every command through an exchange function that forwards, drops or alters it. The test then
 * drives a DesFireCommand made by DesFireFactory for EV1 or EV2. Results are read straight from
 * the card object's keys, file settings and file bytes rather than through the protocol. The
 * personalizer builds its token from static CardLib fields, so tests that reach the token write
 * set those fields first.
 */
package com.ralvelor.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.b.api.CryptoProvider;
import com.ralvelor.b.api.Session;
import com.ralvelor.b.exception.ConfigException;
import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.crypto.KeyHolder;
import com.ralvelor.nfc.KeyType;
import com.ralvelor.nfc.ReaderAdapter;
import com.ralvelor.nfc.ReaderSession;
import com.ralvelor.nfc.TagInfo;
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
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Date;
import java.util.function.UnaryOperator;

import javax.crypto.spec.SecretKeySpec;

/** DESFire cards through the SDK (before TagReader.init, behind the licence check) and the app's personalizer. */
@RunWith(RobolectricTestRunner.class)
public class DesfireTest {
    /**
     * Seven-byte UID given to every card here; it is also the input to KeyDiversifier when
     * checking the personalized key 1.
     */
    private static final byte[] uid = {0x04, 0x52, 0x11, 0x3A, 0x7C, 0x2D, (byte) 0x80};
    /**
     * Application number at which freshCard installs the app and at which keys and files are read
     * back from the card object.
     */
    private static final int smartLockApp = 0x030201;

    /**
     * Plain link: the adapter talks to the card directly, with no function between them.
     */
    private static ReaderSession connect(DesfireCardStandIn card) {
        ReaderSession session = TagReader.getInstance().getConfig();
        session.setReader(new ReaderAdapter(card));
        return session;
    }

    /** The card behind a link that passes each command through exchange, which may lose or alter it. */
    private static ReaderSession connect(DesfireCardStandIn card, UnaryOperator<byte[]> exchange) {
        ReaderSession session = TagReader.getInstance().getConfig();
        // Every call but transceive goes straight to the card; setTimeout is ignored, so no
        // timeout ever applies on this link.
        session.setReader(new ReaderAdapter(new Session() {
            public void open() {
                card.open();
            }

            public void setTimeout(long timeout) {
            }

            public void close() {
                card.close();
            }

            public TagInfo getTagInfo() {
                return card.getTagInfo();
            }

            public boolean isOpen() {
                return card.isOpen();
            }

            public byte[] transceive(byte[] data) {
                // exchange gets the raw command bytes and decides the reply alone; it must call
                // card.transceive itself if the command is to reach the card.
                return exchange.apply(data);
            }
        }));
        return session;
    }

    /** Passes every command but those of the given code, which are lost as when the card leaves the field. */
    private static UnaryOperator<byte[]> losing(DesfireCardStandIn card, int command) {
        // Only the first command byte is compared, so the card never sees a matching command and
        // the caller gets a ReaderException in place of a reply. For example, losing(card, 0xC4)
        // lets selection and authentication pass and throws on the first command that starts with
        // 0xC4.
        return apdu -> {
            if (apdu[0] == (byte) command) {
                throw new ReaderException("Tag was lost");
            }
            return card.transceive(apdu);
        };
    }

    /**
     * EV1 card that already holds smartLockApp keyed with CardPersonalizer.factoryKey, the state
     * the personalizer needs to authenticate on its first run.
     */
    private static DesfireCardStandIn freshCard() {
        return DesfireCardStandIn.ev1(uid).withApplication(smartLockApp, true, CardPersonalizer.factoryKey, 3);
    }

    /**
     * Wraps raw key bytes as an AES SecretKeySpec inside a KeyHolder, which is the key form
     * authenticate takes for AuthMode.AES.
     */
    private static KeyHolder aesKey(byte[] key) {
        KeyHolder holder = new KeyHolder();
        holder.setKey(new SecretKeySpec(key, "AES"));
        return holder;
    }

    /**
     * Only the first 15 bytes of the token are compared byte for byte. The file is longer than the
     * token, so it is cut to the token's length, and that whole prefix must then pass
     * SmartLockStandIn.verifyToken.
     */
    private static void assertHoldsPassToken(DesfireCardStandIn card) throws Exception {
        byte[] expected = CardLib.buildToken();
        byte[] file = card.getFile(smartLockApp, 0);
        assertArrayEquals(Arrays.copyOf(expected, 15), Arrays.copyOf(file, 15));
        assertTrue(SmartLockStandIn.verifyToken(Arrays.copyOf(file, expected.length)));
    }

    @Test
    public void probesTellEv1FromEv2() {
        // Each probe runs on its own session and its own card; each card must answer true to its
        // own probe and false to the other.
        DesFireFactory factory = DesFireFactory.getInstance();
        ReaderSession ev1 = connect(DesfireCardStandIn.ev1(uid));
        assertTrue(factory.supportsEv1(ev1));
        assertFalse(factory.supportsEv2(ev1));
        ReaderSession ev2 = connect(DesfireCardStandIn.ev2(uid));
        assertFalse(factory.supportsEv1(ev2));
        assertTrue(factory.supportsEv2(ev2));

        // a card lost during the probe is none, and the log keeps the cause
        assertFalse(factory.supportsEv1(connect(DesfireCardStandIn.ev1(uid), apdu -> {
            throw new ReaderException("Tag was lost");
        })));
        // ShadowLog collects android.util.Log calls under Robolectric. The probe returned false
        // instead of throwing, so it must have logged the ReaderException together with its
        // message.
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(log -> log.throwable != null && "Tag was lost".equals(log.throwable.getMessage())));
    }

    @Test
    public void personalizesAFreshCardThenOnlyRewritesTheToken() throws Exception {
        // buildToken reads these statics, so they must be set before execute. Fixed millisecond
        // dates make the token that assertHoldsPassToken rebuilds match what was written.
        CardLib.tokenType = 1;
        CardLib.startDate = new Date(1_700_000_000_000L);
        CardLib.endDate = new Date(1_800_000_000_000L);
        DesfireCardStandIn card = freshCard();
        // First run on a fresh card: it creates the file, changes the keys away from the factory
        // key and writes the token.
        new CardPersonalizer(DesFireFactory.getInstance().createEv1(connect(card))).execute();

        // standard data file, enciphered, read key 1, write / read-write / change key 0, 128 bytes
        assertArrayEquals(new byte[] {0x00, 0x03, 0x00, 0x10, (byte) 0x80, 0x00, 0x00},
                card.getFileSettings(smartLockApp, 0));
        // Key 0 becomes the master key, key 1 the key diversified from this card's UID, and key 2
        // the zero key.
        assertArrayEquals(CardPersonalizer.masterKey, card.getKey(smartLockApp, 0));
        assertArrayEquals(KeyDiversifier.diversifyKey(uid), card.getKey(smartLockApp, 1));
        assertArrayEquals(CardPersonalizer.zeroKey, card.getKey(smartLockApp, 2));
        assertHoldsPassToken(card);

        // Second run on the now personalized card with another token type. The keys must stay as
        // they are and only the token is replaced. The expected token is rebuilt with type 2, so a
        // leftover type 1 token fails the header comparison.
        CardLib.tokenType = 2;
        new CardPersonalizer(DesFireFactory.getInstance().createEv1(connect(card))).execute();
        assertArrayEquals(CardPersonalizer.masterKey, card.getKey(smartLockApp, 0));
        assertArrayEquals(KeyDiversifier.diversifyKey(uid), card.getKey(smartLockApp, 1));
        assertHoldsPassToken(card);
    }

    @Test
    public void aCardLostDuringPersonalizationOrTheTokenWriteIsReported() {
        DesfireCardStandIn card = freshCard();
        try {
            // the factory key was taken, then the card left before its keys were changed
            new CardPersonalizer(DesFireFactory.getInstance().createEv1(connect(card, losing(card, 0xC4)))).execute();
            fail("the keys were not changed");
        } catch (ReaderException e) {
            assertEquals("Tag was lost", e.getMessage());
        }
        // The second run gets as far as the token write, which builds the token from these
        // statics, so they are set before it starts.
        CardLib.tokenType = 1;
        CardLib.startDate = new Date();
        CardLib.endDate = new Date();
        DesfireCardStandIn other = freshCard();
        try {
            // Losing commands that start with 0x3D lets the key changes through and fails at the
            // token write, so the exception surfaces from the write.
            new CardPersonalizer(DesFireFactory.getInstance().createEv1(connect(other, losing(other, 0x3D)))).execute();
            fail("no token was written");
        } catch (ReaderException e) {
            assertEquals("Tag was lost", e.getMessage());
        }
    }

    @Test
    public void anEncipheredReplyWhoseCrcFailsIsRefused() {
        DesfireCardStandIn ev1 = freshCard();
        // The same app and factory key on an EV2 card, so both families go through the same checks
        // in the loop.
        DesfireCardStandIn ev2 = DesfireCardStandIn.ev2(uid).withApplication(smartLockApp, true, CardPersonalizer.factoryKey, 3);
        DesFireFactory factory = DesFireFactory.getInstance();
        for (DesFireCommand desfire : new DesFireCommand[] {
                factory.createEv1(connect(ev1, altering(ev1))), factory.createEv2(connect(ev2, altering(ev2)))}) {
            desfire.selectApplication(CardPersonalizer.appId);
            // Authenticating opens the secure session, so the card answers GetCardUID with a
            // cryptogram instead of a plain UID.
            desfire.authenticate(0, DesFireCommand.AuthMode.AES, KeyType.AES128, aesKey(CardPersonalizer.factoryKey));
            try {
                // getCardUid must reject the altered reply with SecurityException; any other
                // exception propagates and fails the test.
                desfire.getCardUid();
                fail("the UID's cryptogram was altered");
            } catch (SecurityException expected) {
            }
        }
    }

    /** Flips a bit of the cryptogram that GetCardUID answers with. */
    private static UnaryOperator<byte[]> altering(DesfireCardStandIn card) {
        return apdu -> {
            byte[] reply = card.transceive(apdu);
            // Only replies to commands that start with 0x51 are touched. Flipping the low bit of
            // the last byte keeps the reply's length and changes its content.
            if (apdu[0] == 0x51) {
                reply[reply.length - 1] ^= 0x01;
            }
            return reply;
        };
    }

    @Test
    public void fileSettingsKeepTheirOwnRightsAndCommMode() {
        // a value file with limited credit data stays so when another value file is made
        FileTypes.ValueFile limited = new FileTypes.ValueFile(DesFireCommand.CommMode.Plain, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, 0, 100, 10, true, false, (byte) 1, new byte[] {0x12, 0x34});
        // Constructed and discarded at once; the encoding of limited must not change because of
        // it.
        new FileTypes.ValueFile(DesFireCommand.CommMode.Plain, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0, 100, 10, false, false);
        byte[] encoded = FileTypes.ValueFile.encode(limited);
        // The last three encoded bytes must be the value 1 followed by the two given bytes, in
        // that order.
        assertArrayEquals(new byte[] {0x01, 0x12, 0x34}, Arrays.copyOfRange(encoded, encoded.length - 3, encoded.length));

        // an enciphered data file with one additional access right (FileOption bit 7)
        DesfireCardStandIn card = DesfireCardStandIn.ev2(uid).withApplication(smartLockApp, true, CardPersonalizer.factoryKey, 3);
        byte[] settings = HexUtils.fromHexString("0083100020000001F001");
        // One zero byte ahead of the settings. This reply answers every command that starts with
        // 0xF5, so getFileSettings parses these bytes instead of what the card object holds.
        byte[] reply = ReaderSession.getDefaultCodec().concatAll(new byte[1], settings);
        // The cast needs createEv2 to return a DesfireEv2Session; otherwise it throws
        // ClassCastException before any card command.
        DesfireEv2Session desfire = (DesfireEv2Session) DesFireFactory.getInstance().createEv2(connect(card,
                apdu -> apdu[0] == (byte) 0xF5 ? reply : card.transceive(apdu)));
        desfire.selectApplication(CardPersonalizer.appId);
        FileTypes.FileSettings read = desfire.getFileSettings(1);
        assertEquals(DesFireCommand.CommMode.Enciphered, read.commMode);
        // The parsed settings must be a StandardDataFile, or the cast throws ClassCastException.
        assertEquals(32, ((FileTypes.StandardDataFile) read).fileSize);
    }

    @Test
    public void aCardWithoutTheAppIsReportedAsNotInstalled() {
        // EV1 card with no application at all, so the personalizer cannot select the app.
        DesfireCardStandIn card = DesfireCardStandIn.ev1(uid);
        try {
            new CardPersonalizer(DesFireFactory.getInstance().createEv1(connect(card))).execute();
            fail("the app is missing");
        } catch (IllegalStateException e) {
            // The personalizer must report the missing app as IllegalStateException with exactly
            // notInstalledMessage.
            assertEquals(CardPersonalizer.notInstalledMessage, e.getMessage());
        }
    }

    @Test
    public void aWrongKeyFailsTheAuthentication() {
        DesFireCommand desfire = DesFireFactory.getInstance().createEv1(connect(freshCard()));
        desfire.selectApplication(CardPersonalizer.appId);
        try {
            // A fresh card's key 0 is still the factory key, so the master key must be refused
            // with a ConfigException carrying this exact message.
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
        // The ISO command set is chosen before selection, so every later command, selection
        // included, goes out in that framing.
        desfire.setCommandSet(DesFireCommand.CommandSet.ISO);
        desfire.selectApplication(CardPersonalizer.appId);
        desfire.authenticate(0, DesFireCommand.AuthMode.AES, KeyType.AES128, aesKey(CardPersonalizer.factoryKey));
        // File 1 holds 100 bytes and is written with a MAC; its access bytes are passed as given.
        desfire.createFile(1, new byte[] {0x00, 0x03},
                new FileTypes.StandardDataFile(DesFireCommand.CommMode.MACed, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 100));
        // 93 bytes and the MAC make a frame of 59 + 55 bytes
        byte[] data = new byte[93];
        Arrays.fill(data, (byte) 0x5A);
        // Offset 7 plus 93 bytes ends at byte 100, the file's size, so the write runs exactly to
        // the end of the file.
        desfire.writeData(1, 7, data);
        // Changes key 2 while authenticated with key 0, from the factory key to the zero key.
        desfire.changeKey(2, KeyType.AES128, CardPersonalizer.factoryKey, CardPersonalizer.zeroKey, (byte) 1);

        // Read straight from the card object: bytes 7 to 99 must all be the 0x5A fill.
        assertArrayEquals(data, Arrays.copyOfRange(card.getFile(smartLockApp, 1), 7, 100));
        assertArrayEquals(CardPersonalizer.zeroKey, card.getKey(smartLockApp, 2));
        // The UID is read after the writes and the key change and must match the card's UID.
        assertNotNull(desfire.getCardUid());
        assertArrayEquals(uid, desfire.getCardUid());
    }

    @Test
    public void writesAndChangesKeysInANativeSession() {
        byte[] key = HexUtils.fromHexString("00112233445566778899AABBCCDDEEFF");
        byte[] newKey = HexUtils.fromHexString("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
        // EV1 app keyed with a given 16-byte key, used here for native 3DES authentication.
        DesfireCardStandIn card = DesfireCardStandIn.ev1(uid).withApplication(smartLockApp, false, key, 3);
        ReaderSession session = connect(card);
        DesFireCommand desfire = DesFireFactory.getInstance().createEv1(session);
        desfire.selectApplication(CardPersonalizer.appId);
        // Native authentication takes a key object made by the session's CryptoProvider from a DES
        // cipher in ECB mode, not a KeyHolder.
        desfire.authenticate(0, DesFireCommand.AuthMode.Native, KeyType.TWO_KEY_THREEDES,
                session.getCryptoProvider().createDesCipher(CryptoProvider.CipherMode.ECB).createKey(key));
        desfire.createFile(1, new byte[] {0x00, 0x03},
                new FileTypes.StandardDataFile(DesFireCommand.CommMode.MACed, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 64));
        // File 2 is enciphered and 32 bytes long.
        desfire.createFile(2, new byte[] {0x00, 0x04},
                new FileTypes.StandardDataFile(DesFireCommand.CommMode.Enciphered, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 32));
        // six bytes and their CRC16 fill one DES block exactly
        byte[] data = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        // Offset 3 plus six bytes fills bytes 3 to 8, which the first file check reads back with
        // copyOfRange(3, 9).
        desfire.writeData(1, 3, data);
        desfire.writeData(2, 0, data);
        // Changes key 1 while authenticated with key 0; the old key is passed along with the new
        // one.
        desfire.changeKey(1, KeyType.TWO_KEY_THREEDES, key, newKey, (byte) 0);
        // 48 bytes and the MAC make one frame of 60 bytes
        byte[] block = new byte[48];
        Arrays.fill(block, (byte) 0x3C);
        // Offset 16 plus 48 bytes ends at byte 64, the end of file 1.
        desfire.writeData(1, 16, block);
        byte[] singleDes = HexUtils.fromHexString("0123456789ABCDEF");
        // An 8-byte single-DES key changed as THREEDES; the card must then hold those 8 bytes
        // repeated to 16, as the key check expects.
        desfire.changeKey(2, KeyType.THREEDES, key, singleDes, (byte) 0);

        assertArrayEquals(data, Arrays.copyOfRange(card.getFile(smartLockApp, 1), 3, 9));
        assertArrayEquals(data, Arrays.copyOf(card.getFile(smartLockApp, 2), 6));
        assertArrayEquals(newKey, card.getKey(smartLockApp, 1));
        assertArrayEquals(block, Arrays.copyOfRange(card.getFile(smartLockApp, 1), 16, 64));
        assertArrayEquals(HexUtils.fromHexString("0123456789ABCDEF0123456789ABCDEF"), card.getKey(smartLockApp, 2));
        assertArrayEquals(uid, desfire.getCardUid());
    }
}
