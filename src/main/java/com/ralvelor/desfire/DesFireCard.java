/*
 * Talks to a DESFire card through a ReaderSession. It builds command frames and decides how each
 * payload is protected, and it runs the three-pass mutual authentication in native DES, ISO DES
 * CBC or AES form. It checks status replies against two static message tables. A successful
 * handshake leaves shared state behind: sessionKey, iv, authMode, keyNo and the authenticated
 * flag. transceive, encryptPayload, computeCommandMac, verifyMac, sendCommand and the CBC helpers
 * then read and replace iv, so protected commands after authentication must run in the order they
 * reach the card for the IV chain to stay in step. Frames are sent either as bare native command
 * bytes or as APDUs with class byte 0x90, chosen through setCommandSet.
 */
package com.ralvelor.desfire;

import com.ralvelor.analytics.AnalyticsTracker;
import com.ralvelor.b.api.ByteUtils;
import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.b.api.CryptoProvider;
import com.ralvelor.b.api.Key;
import com.ralvelor.b.api.Logger;
import com.ralvelor.b.api.Session;
import com.ralvelor.b.exception.ConfigException;
import com.ralvelor.b.exception.CryptoException;
import com.ralvelor.b.exception.KeyLengthException;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.FrameSize;
import com.ralvelor.nfc.KeyType;
import com.ralvelor.nfc.ReaderSession;
import com.ralvelor.nfc.TagInfo;
import com.ralvelor.desfire.FileTypes.BackupDataFile;
import com.ralvelor.desfire.FileTypes.CyclicRecordFile;
import com.ralvelor.desfire.FileTypes.DataFile;
import com.ralvelor.desfire.FileTypes.FileSettings;
import com.ralvelor.desfire.FileTypes.FileType;
import com.ralvelor.desfire.FileTypes.LinearRecordFile;
import com.ralvelor.desfire.FileTypes.RecordFile;
import com.ralvelor.desfire.FileTypes.StandardDataFile;
import com.ralvelor.desfire.FileTypes.ValueFile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Encapsulates the low-level details (command sets, authentication, cryptography) of communicating with
 * MIFARE DESFireEV1 and MIFARE DESFire EV2 contactless cards.
 */
class DesFireCard implements DesFireCommand {

    /**
     * Source of the crypto provider and the logger, and holder of the underlying reader whose
     * transceive does every raw byte exchange in this class.
     */
    ReaderSession reader;
    /**
     * Codec from ReaderSession.getDefaultCodec, used for the CRC16 and CRC32 values, the 3-byte
     * field encodings, concatenation, rotation and hex logging.
     */
    ByteUtils cryptoUtils;
    /**
     * The ECB engines do padding through cipherBlocks, MAC signing and verifying, and key
     * creation, and desEcb is also the raw block primitive inside desEcbCrypt. The CBC engines
     * back aesCbcCrypt and desCbcCrypt.
     */
    CipherEngine aesEcb;
    private CipherEngine aesCbc;
    CipherEngine desEcb;
    private CipherEngine desCbc;

    /**
     * Supplies the random challenge rndA in each of the three handshakes: 8 bytes for DES keys, 16
     * for AES and three-key 3DES.
     */
    CryptoProvider cipherProvider;

    /**
     * Set to DESFireEV1 in the constructor. writeData and authenticate choose their analytics
     * event from it, and getCardType returns it.
     */
    CardType cardType;

    //memory size of card
    private FrameSize cardMemorySize = FrameSize.Unknown;

    private EmptyHolder cardListener = null;

    private int sequenceNo = 0;
    private int cmdCounter = 0;
    private TagInfo cardInfo = null;

    private FrameSize pendingMemorySize = FrameSize.Unknown;
    private boolean lockedFlag = false;
    private byte[] cardUid = null;

    /**
     * Chaining value shared by the CBC helpers and the MAC code. Each handshake allocates it as 8
     * bytes for DES modes or 16 for AES and zeroes it at the end. After that, each CBC operation,
     * command MAC, response MAC check and AES key-change reply replaces it.
     */
    byte[] iv;
    /**
     * Set true at the end of authenticateInternal once the switch completes without throwing.
     * Cleared on entry to authenticateInternal, by selectApplication, and by changeKeyHelper while
     * application 0 is selected. It decides whether plain frames and replies get MAC handling, and
     * changeKey, fetchCardUid and getCommunicationMode all read it.
     */
    boolean authenticated;

    /**
     * Mode of the last handshake. It selects native chaining, DES CBC or AES CBC in encryptBytes
     * and decryptBytes, CRC16 or CRC32 in encryptPayload and the key-change builders, and the MAC
     * algorithm in computeCommandMac and verifyMac.
     */
    AuthMode authMode;
    /**
     * Native sends the command byte followed by data, with the status as the first reply byte. ISO
     * wraps the command in a 0x90-class APDU, with the status in the two trailing bytes. Every
     * CommandFrame and ResponseAssembler built here receives it.
     */
    CommandSet commandSet;
    private static final byte[] EMPTY = {};

    private static final byte[] CMD_PREFIX_B = {(byte) 0xE1, 0x10};
    private static final byte[] CMD_PREFIX_C = {(byte) 0xE1, 0x03};
    private static final byte[] CMD_PREFIX_D = {(byte) 0xE1, 0x04};
    /**
     * Holds the caller's key while a handshake runs and is replaced by the derived session key
     * once the card's answer checks out. Every cipher helper uses whatever it holds at the moment
     * of the call.
     */
    Key sessionKey = null;

    private byte[] zeroIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00};
    /**
     * Maps a single native status byte, boxed as Byte, to its text. checkStatusByte and
     * checkResponse do not treat 0x00, 0x0C and 0xAF as errors even though they are listed.
     */
    private static HashMap STATUS_MESSAGES;

    /**
     * Maps an SW1/SW2 pair, wrapped in StatusPair, to text. findStatusDescription searches it by a
     * linear scan over its key set.
     */
    private static HashMap DETAILED_STATUS_MESSAGES;

    //DesFire Specific
    byte aesMask = (byte) 0x80;
    /**
     * buildKeyHeader ORs this, or aesMask above, into the key number byte, but only while
     * application 0 is selected. For example, key 1 of type THREE_KEY_THREEDES becomes 0x41, and
     * key 1 of type AES128 becomes 0x81.
     */
    byte threeKeyMask = 0x40;

    int keyNoLimit = 0x40, maxKeyNo = 0xFF;

    /**
     * AID from the last successful selectApplication, 0 until then. While it is 0, buildKeyHeader
     * adds type bits to the key number, and changeKeyHelper clears the authenticated flag after a
     * key change.
     */
    int applicationId;

    /**
     * Key number of the last authentication. The key-change builders compare it with the key being
     * changed: only a different key gets the current key XORed in and the extra CRC of the plain
     * new key.
     */
    int keyNo;

    private String pendingText = "";
    private byte pendingStatus = 0x00;

    /**
     * Creates a DesFireCard instance using the provided ReaderSession.
     * Creates cipher and byte processing components for use in the
     * authentication and encoding/decoding  byte operations requested from
     * this interface.
     *
     * @param reader - ReaderSession to be used
     */
    DesFireCard(ReaderSession reader) {
        this.reader = reader;
        // Four engines are created once and reused for the object's lifetime, because the class
        // needs an ECB and a CBC form of both AES and DES.
        this.aesEcb = reader.getCryptoProvider().createAesCipher(CryptoProvider.CipherMode.ECB);
        this.aesCbc = reader.getCryptoProvider().createAesCipher(CryptoProvider.CipherMode.CBC);
        this.desEcb = reader.getCryptoProvider().createDesCipher(CryptoProvider.CipherMode.ECB);
        this.desCbc = reader.getCryptoProvider().createDesCipher(CryptoProvider.CipherMode.CBC);
        this.cryptoUtils = ReaderSession.getDefaultCodec();
        // Starting state: native auth mode and command set, EV1 card type, not authenticated, key
        // 0. iv stays null until one of the authenticate methods allocates it.
        authMode = AuthMode.Native;
        cardType = CardType.DESFireEV1;
        commandSet = CommandSet.Native;
        authenticated = false;
        keyNo = 0;
        iv = null;
        this.cipherProvider = reader.getCryptoProvider();
    }

    /**
     * Pure delegation to the reader behind the ReaderSession; no card traffic.
     */
    @Override
    public Session getSession() {
        return this.reader.getReader().getSession();
    }

    public void selectApplication(int aid) {

        try {
            // AIDs above 0xFFFFFF (16777215) do not fit the 3-byte field and are rejected before
            // any frame is sent.
            if (aid > 0xFFFFFF)
                throw new CryptoException("selectApplication - application ID has to be a 3 byte value");
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "selectApplication parameters: " + aid);
            // Command 0x5A carries the AID encoded by toLittleEndian in 3 bytes. It is sent and
            // read as Plain, so after a non-native authentication transceive still computes and
            // checks MACs.
            CommandFrame frame = new CommandFrame((byte) 0x5A, cryptoUtils.toLittleEndian(aid, 3), CommMode.Plain, getCommandSet());
            ResponseAssembler response = new ResponseAssembler(CommMode.Plain, getCommandSet());
            transceive(frame, response);
            // checkResponseBytes judges the SW1/SW2 pair and accepts any SW2 after SW1 0x90.
            // checkResponse also tests SW2 against the native table when SW1 is 0x90 or 0x91.
            if (getCommandSet() == CommandSet.ISO) {
                checkResponseBytes(new byte[]{response.sw1, response.sw2});
            } else {
                checkResponse(response);
            }
            // The AID and flag change only after the status check passes, so a failed select
            // leaves the previous AID and authentication state as they were.
            applicationId = aid;
            authenticated = false;
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "selectApplication RESULT: true");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConfigException("Incomplete response");
        }
    }

    @Override
    public void writeData(int fileNo, int offset, byte[] data) {
        // Sends an analytics event only for EV1 and EV2 card types, then writes through
        // writeFileData, which reads the file settings first.
        if (cardType == CardType.DESFireEV1) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write data!@#$%^&*!@#$%^&*DESFire EV1");
        } else if (cardType == CardType.DESFireEV2) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write data!@#$%^&*!@#$%^&*DESFire EV2");
        }
        writeFileData(fileNo, offset, data);
    }

    @Override
    public void authenticate(int keyNo, AuthMode authMode, KeyType keyType, Key keyInfo) {
        // Records an analytics event for EV1 or EV2 cards, then runs authenticateInternal, which
        // is what updates keyNo, authMode and the authenticated flag.
        if (cardType == CardType.DESFireEV1) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Authenticate!@#$%^&*!@#$%^&*DESFire EV1");
        } else if (cardType == CardType.DESFireEV2) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Authenticate!@#$%^&*!@#$%^&*DESFire EV2");
        }
        authenticateInternal(keyNo, authMode, keyType, keyInfo);
    }

    @Override
    public void selectApplication(byte[] applicationId) {
        try {
            // Any AID array that is not exactly 3 bytes is rejected. The rest is converted with
            // bytesToInt and sent through the int overload, which re-encodes it with
            // toLittleEndian.
            if (applicationId.length != 3)
                throw new CryptoException("Application ID must be 3 bytes long.");
            this.selectApplication(cryptoUtils.bytesToInt(applicationId));
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConfigException("Incomplete response");
        }
    }

    private void writeFileData(int fileNo, int offset, byte[] data) {

        try {
            // Costs one extra exchange with the card. The settings decide both whether the file
            // may be written and which communication mode the write uses.
            FileSettings settings = getFileSettings(fileNo);
            if (settings == null)
                throw new CryptoException("writeData - getFileSettings returned null");

            // Value and record files are refused with a CryptoException before any write frame is
            // built.
            if ((settings.fileType != FileType.DataBackup) && (settings.fileType != FileType.DataStandard))
                throw new CryptoException("writeData - wrong file mType. Data file expected");
            // 0x3D is the same command code that writeDataWithComm sends, so the mode comes from
            // the access rights getCommunicationMode checks for that code.
            CommMode commMode = getCommunicationMode(settings, (byte) 0x3D);
            writeDataWithComm(fileNo, offset, data, commMode);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConfigException("Incomplete response");
        }
    }

    /**
     * private method used by the various authenticate methods to perform the requested authentication
     * and set state accordingly.
     *
     * @param keyNo    - 0 - 255
     * @param authType - indicates authentication mode (2K3DES / 3K3DES / AES)
     * @param kType    - indicates key mType to use
     * @param keyInfo  - key used for the authentication
     */
    private void authenticateInternal(int keyNo, AuthMode authType, KeyType kType, Key keyInfo) {
        // A null key is rejected before any exchange, so the card never receives the first pass in
        // that case.
        if (keyInfo == null) {
            throw new KeyLengthException("keyInfo cannot be null");
        }
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Authenticate parameters:AuthType: " + authType.name() + " iCardkeyNo: " + keyNo + " KeyType : " + kType.name());
        try {
            // Cleared first, so that if any handshake step throws, the object ends up
            // unauthenticated rather than keeping the flag of an earlier session.
            authenticated = false;
            // Native uses 8-byte challenges with the chaining of desEcbCrypt. ISO uses DES CBC
            // with 8- or 16-byte challenges depending on the key type. AES uses 16-byte challenges
            // with AES CBC and does not receive the key type.
            switch (authType) {
                case Native:
                    this.authenticateNative(keyNo, kType, keyInfo);
                    break;
                case ISO:
                    this.authenticateISO(keyNo, kType, keyInfo);
                    break;
                case AES:
                    this.authenticateAES(keyNo, keyInfo);
                    break;
                default:
                    reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Authentication: wrong Auth Type");
                    break;
            }
            // Reached only if the switch completes without throwing. A failed challenge comparison
            // throws SecurityException, so keyNo and authMode keep their old values.
            this.keyNo = keyNo;
            this.authMode = authType;
            authenticated = true;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConfigException("Incomplete response received from PICC.");
        }

    }

    /**
     * Performs the AES authentication with the given key number and key.
     *
     * @param keyNo   - key number to use for authentication
     * @param keyInfo - key for the given key number
     */
    void authenticateAES(int keyNo, Key keyInfo) {
        // Three passes. The card sends its encrypted challenge rndB; the reader answers with rndA
        // followed by rndB rotated, all encrypted; the card returns rndA rotated and encrypted.
        // Each aesCbcCrypt call replaces iv with a last ciphertext block, so the calls below must
        // stay in this order to chain the messages together.
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateAES parameters: keyNo: " + keyNo);
        byte[] rndA = cipherProvider.generateKey(16);
        byte[] rndBPlain;
        byte[] combinedNew;
        byte[] sessionBytes = new byte[16];
        byte[] rndAPlain;
        byte[] rndBEnciphered;
        byte[] combinedEnciphered;
        byte[] rndBRotated;
        byte[] rndARotated;
        byte[] data;

        switch (getCommandSet()) {
            case Native:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateAES - Step 1");
                // Native form: command byte 0xAA followed by the key number. checkStatusByte lets
                // 0xAF (Additional Frame) through, and byte 0 is then stripped to leave the
                // encrypted rndB.
                data = reader.getReader().transceive(cryptoUtils.prependByte((byte) 0xAA, new byte[]{(byte) keyNo}));
                checkStatusByte(data);
                rndBEnciphered = Arrays.copyOfRange(data, 1, data.length);
                break;
            case ISO:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateAES - Step 1");
                // ISO form of the same command: class 0x90, code 0xAA, P1 and P2 zero, Lc 1, the
                // key number, then Le 0. The last two reply bytes are the status and are cut off.
                data = reader.getReader().transceive(new byte[]{(byte) 0x90, (byte) 0xAA, 0x00, 0x00, 0x01, (byte) keyNo, 0x00});
                checkResponseBytes(data);
                rndBEnciphered = Arrays.copyOfRange(data, 0, data.length - 2);
                break;
            default:
                throw new CryptoException("authenticateAES - invalid command set. Should not happen.");
        }

        // A fresh 16-byte zero IV starts the chain. The caller's key serves as sessionKey for the
        // handshake only, and both are replaced after the check below.
        iv = new byte[16];
        this.sessionKey = keyInfo;
        // Decrypting sets iv to the last block of the card's ciphertext, so the encryption that
        // follows continues from the card's message.
        rndBPlain = aesCbcCrypt(rndBEnciphered, CryptoDirection.DECRYPT);
        rndBRotated = cryptoUtils.rotateLeft(rndBPlain);
        // rndA (16 bytes) plus rotated rndB form one message, 32 bytes for a 16-byte rndB,
        // encrypted as a single CBC run that leaves iv at its last block.
        combinedNew = cryptoUtils.concat(rndA, rndBRotated);
        combinedEnciphered = aesCbcCrypt(combinedNew, CryptoDirection.ENCRYPT);
        System.arraycopy(combinedEnciphered, combinedEnciphered.length / 2, rndBEnciphered, 0, rndBEnciphered.length);

        switch (getCommandSet()) {
            case Native:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateAES - Step 2");
                // Second pass: 0xAF followed by the encrypted message. The reply, after the status
                // byte, is the card's encrypted rotated rndA.
                data = reader.getReader().transceive(cryptoUtils.prependByte((byte) 0xaf, combinedEnciphered));
                checkStatusByte(data);
                rndAPlain = Arrays.copyOfRange(data, 1, data.length);
                break;
            case ISO:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateAES - Step 2");
                // ISO second pass: header 90 AF 00 00, Lc equal to the ciphertext length (32 for
                // 16-byte challenges), the ciphertext, then Le 0.
                data = reader.getReader().transceive(cryptoUtils.concatAll(new byte[]{(byte) 0x90, (byte) 0xAF, 0x00, 0x00, (byte) combinedEnciphered.length}, combinedEnciphered, new byte[]{0x00}));
                checkResponseBytes(data);
                rndAPlain = Arrays.copyOfRange(data, 0, data.length - 2);
                break;
            default:
                throw new CryptoException("authenticateAES - invalid command set. Should not happen.");
        }

        // Decryption continues from the last block sent, so iv must not be reset between the
        // encryption above and this call.
        rndAPlain = aesCbcCrypt(rndAPlain, CryptoDirection.DECRYPT);

        rndARotated = cryptoUtils.rotateLeft(rndA);
        // The card has the same key only if its reply equals rndA rotated. Any difference throws
        // SecurityException, and authenticateInternal then never sets the flag.
        if (!Arrays.equals(rndARotated, rndAPlain)) {
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Error:  authentication step 3");
            throw new SecurityException("authenticateAES");
        }

        // Session key bytes are rndA[0..3], rndB[0..3], rndA[12..15] and rndB[12..15]. For rndA
        // 00..0F and rndB 10..1F this gives 00 01 02 03 10 11 12 13 0C 0D 0E 0F 1C 1D 1E 1F.
        System.arraycopy(rndA, 0, sessionBytes, 0, 4);
        System.arraycopy(rndBPlain, 0, sessionBytes, 4, 4);
        System.arraycopy(rndA, 12, sessionBytes, 8, 4);
        System.arraycopy(rndBPlain, 12, sessionBytes, 12, 4);
        // iv is zeroed in place, so the first protected command of the session starts from an
        // all-zero chain.
        Arrays.fill(this.iv, (byte) 0x00);
        this.sessionKey = aesCbc.createKey(sessionBytes);
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateAES RESULT:true");
    }

    /**
     * Performs the native mode DES authentication with the given key number and key.
     */
    private void authenticateNative(int keyNo, KeyType keyType, Key keyInfo) {

        // Repeats the null check of authenticateInternal, so a direct call also fails before any
        // exchange.
        if (keyInfo == null) {
            throw new KeyLengthException("keyInfo cannot be null");
        }

        byte[] rndA;
        byte[] rndBPlain;
        byte[] combinedNew = null;
        byte[] sessionBytes = null;
        byte[] rndAPlain;
        byte[] rndBEnciphered = null;
        byte[] combinedEnciphered;
        byte[] rndBRotated;
        byte[] rndARotated;
        byte[] data;
        byte[] rsp;
        // 8 random bytes, one DES block, form rndA.
        rndA = cipherProvider.generateKey(8);
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateNative parameters: keyNo: " + keyNo);
        switch (getCommandSet()) {
            case Native:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateNative - Step 1");
                // Native first pass: 0x0A followed by the key number. The status byte is checked
                // and dropped, leaving the 8-byte encrypted rndB.
                data = cryptoUtils.prependByte((byte) 0x0A, new byte[]{(byte) keyNo});
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "cmd transmitting..." + cryptoUtils.toHexString(data));
                rsp = reader.getReader().transceive(data);
                checkStatusByte(rsp);
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "rsp reciving..." + cryptoUtils.toHexString(rsp));
                rndBEnciphered = Arrays.copyOfRange(rsp, 1, rsp.length);
                break;
            case ISO:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateNative - Step 1");
                // ISO first pass wraps 0x0A as 90 0A 00 00 01 keyNo 00. The two trailing status
                // bytes are removed after checkResponseBytes.
                data = new byte[]{(byte) 0x90, (byte) 0x0A, 0x00, 0x00, 0x01, (byte) keyNo, 0x00};
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "cmd transmitting..." + cryptoUtils.toHexString(data));
                rsp = reader.getReader().transceive(data);
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "rsp reciving..." + cryptoUtils.toHexString(rsp));
                checkResponseBytes(rsp);
                rndBEnciphered = Arrays.copyOfRange(rsp, 0, rsp.length - 2);
                break;
            default:
                break;
        }
        // An 8-byte IV field is allocated for the session. desEcbCrypt keeps its own local IV, so
        // the handshake below neither reads nor changes this field.
        iv = new byte[8];
        this.sessionKey = keyInfo;

        // The ENCRYPT direction of desEcbCrypt XORs each block with the previous output and then
        // applies the DES decipher step. For the single 8-byte rndB both directions give the same
        // result, because the local IV starts at zero.
        rndBPlain = desEcbCrypt(rndBEnciphered, CryptoDirection.ENCRYPT);
        rndBRotated = cryptoUtils.rotateLeft(rndBPlain);
        combinedNew = cryptoUtils.concat(rndA, rndBRotated);
        // rndA plus rotated rndB, 16 bytes, goes through the same chaining, so the second block
        // depends on the processed first block.
        combinedEnciphered = desEcbCrypt(combinedNew, CryptoDirection.ENCRYPT);

        reader.getLogger().log(Logger.LogLevel.DEBUG, "", cryptoUtils.bytesToString(rndBPlain));
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", cryptoUtils.bytesToString(combinedEnciphered));

        switch (getCommandSet()) {
            case Native:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateNative - Step 2");
                // Second pass: 0xAF followed by the 16 processed bytes. The reply is the card's
                // processed rotated rndA.
                data = cryptoUtils.prependByte((byte) 0xaf, combinedEnciphered);
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "cmd transmitting..." + cryptoUtils.toHexString(data));
                rsp = reader.getReader().transceive(data);
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "rsp reciving..." + cryptoUtils.toHexString(rsp));
                checkStatusByte(rsp);
                rndAPlain = Arrays.copyOfRange(rsp, 1, rsp.length);
                break;
            case ISO:
                data = cryptoUtils.concatAll(new byte[]{(byte) 0x90, (byte) 0xAF, 0x00, 0x00, (byte) combinedEnciphered.length}, combinedEnciphered, new byte[]{0x00});
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "cmd transmitting..." + cryptoUtils.toHexString(data));
                rsp = reader.getReader().transceive(data);
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "rsp reciving..." + cryptoUtils.toHexString(rsp));
                checkResponseBytes(rsp);
                rndAPlain = Arrays.copyOfRange(rsp, 0, rsp.length - 2);
                break;
            default:
                throw new CryptoException("authenticateNative - invalid command set. Should not happen.");
        }

        // The reply is processed with the same ENCRYPT-direction chaining and must match rndA
        // rotated. As a single block, it decodes the same in either direction.
        rsp = desEcbCrypt(rndAPlain, CryptoDirection.ENCRYPT);

        rndARotated = cryptoUtils.rotateLeft(rndA);
        if (!Arrays.equals(rndARotated, rsp)) {
            throw new SecurityException("authenticateNative - Step 3");
        }

        // 16-byte session key. THREEDES repeats the first 4 bytes of each challenge in both
        // halves; the other types take bytes 4..7 for the second half. For rndA 00..07 and rndB
        // 10..17, THREEDES gives 00 01 02 03 10 11 12 13 twice, and other types give 00 01 02 03
        // 10 11 12 13 04 05 06 07 14 15 16 17.
        sessionBytes = new byte[16];
        if (keyType == KeyType.THREEDES) {
            System.arraycopy(rndA, 0, sessionBytes, 0, 4);
            System.arraycopy(rndBPlain, 0, sessionBytes, 4, 4);
            System.arraycopy(rndA, 0, sessionBytes, 8, 4);
            System.arraycopy(rndBPlain, 0, sessionBytes, 12, 4);
        } else {
            System.arraycopy(rndA, 0, sessionBytes, 0, 4);
            System.arraycopy(rndBPlain, 0, sessionBytes, 4, 4);
            System.arraycopy(rndA, 4, sessionBytes, 8, 4);
            System.arraycopy(rndBPlain, 4, sessionBytes, 12, 4);
        }
        // iv is zeroed for the session. The flag is set here and again by authenticateInternal
        // after this method returns.
        Arrays.fill(iv, (byte) 0x00);
        this.sessionKey = desEcb.createKey(sessionBytes);
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateNative RESULT:true");
        authenticated = true;
    }

    /**
     * Performs the ISO mode (2K3DES / 3K3DES) authentication with the given key number and key.
     */
    void authenticateISO(int keyNo, KeyType keyType, Key keyInfo) {
        byte[] rndA;
        byte[] keyBytes;

        byte[] data;
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateISO parameters: keyNo: " + keyNo);


        // Three-key 3DES uses a 16-byte challenge and a 24-byte session key; every other key type
        // uses an 8-byte challenge and a 16-byte key.
        if (keyType == KeyType.THREE_KEY_THREEDES) {
            rndA = cipherProvider.generateKey(16);
            keyBytes = new byte[24];
        } else {
            rndA = cipherProvider.generateKey(8);
            keyBytes = new byte[16];
        }
        byte[] rndBEnciphered;
        byte[] rndBPlain;
        byte[] combinedNew;
        byte[] rndAPlain;
        byte[] rndBRotated;
        byte[] rndARotated;
        byte[] combinedEnciphered;

        switch (getCommandSet()) {
            case Native:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateISO - Step 1");
                // First pass with code 0x1A, either bare with the key number or wrapped as 90 1A
                // 00 00 01 keyNo 00, stripped as in the other handshakes.
                data = reader.getReader().transceive(cryptoUtils.prependByte((byte) 0x1A, new byte[]{(byte) keyNo}));
                checkStatusByte(data);
                rndBEnciphered = Arrays.copyOfRange(data, 1, data.length);
                break;
            case ISO:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateISO - Step 1");
                data = reader.getReader().transceive(new byte[]{(byte) 0x90, (byte) 0x1A, 0x00, 0x00, 0x01, (byte) keyNo, 0x00});
                checkResponseBytes(data);
                rndBEnciphered = Arrays.copyOfRange(data, 0, data.length - 2);
                break;
            default:
                throw new CryptoException("authenticateISO - invalid command set. Should not happen.");
        }
        // An 8-byte zero IV starts the chain for both key sizes, since DES works in 8-byte blocks.
        // The caller's key is the sessionKey during the handshake.
        iv = new byte[8];
        this.sessionKey = keyInfo;
        // This path uses standard DES CBC, so iv carries the chain. Decrypting rndB leaves iv at
        // its last ciphertext block, and that block seeds the encryption of the reply.
        rndBPlain = desCbcCrypt(rndBEnciphered, CryptoDirection.DECRYPT);
        rndBRotated = cryptoUtils.rotateLeft(rndBPlain);
        combinedNew = cryptoUtils.concat(rndA, rndBRotated);
        // With 8-byte challenges the encrypted message is 16 bytes; with 16-byte challenges on
        // both sides it is 32.
        combinedEnciphered = desCbcCrypt(combinedNew, CryptoDirection.ENCRYPT);

        switch (getCommandSet()) {
            case Native:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateISO - Step 2");
                // Second pass: 0xAF followed by the ciphertext, or the 90 AF 00 00 Lc APDU in the
                // ISO set. The reply is the card's encrypted rotated rndA.
                data = reader.getReader().transceive(cryptoUtils.prependByte((byte) 0xaf, combinedEnciphered));
                checkStatusByte(data);
                rndAPlain = Arrays.copyOfRange(data, 1, data.length);
                reader.getLogger().log(Logger.LogLevel.DEBUG, "PICC enciphered rndA : ", "PICC native enciphered rndA : " + cryptoUtils.bytesToString(rndAPlain));
                break;
            case ISO:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateISO - Step 2");
                data = reader.getReader().transceive(cryptoUtils.concatAll(new byte[]{(byte) 0x90, (byte) 0xAF, 0x00, 0x00, (byte) combinedEnciphered.length}, combinedEnciphered, new byte[]{0x00}));
                checkResponseBytes(data);
                rndAPlain = Arrays.copyOfRange(data, 0, data.length - 2);
                reader.getLogger().log(Logger.LogLevel.DEBUG, "PICC enciphered rndA : ", "PICC enciphered rndA : " + cryptoUtils.bytesToString(rndAPlain));
                break;
            default:
                throw new CryptoException("authenticateISO - invalid command set. Should not happen.");
        }

        // Decryption continues from the last block sent. The result must equal rndA rotated,
        // otherwise SecurityException ends the handshake.
        rndAPlain = desCbcCrypt(rndAPlain, CryptoDirection.DECRYPT);
        reader.getLogger().log(Logger.LogLevel.DEBUG, "PICC : ", "PICC : " + cryptoUtils.bytesToString(rndAPlain));
        rndARotated = cryptoUtils.rotateLeft(rndA);
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "" + cryptoUtils.bytesToString(rndARotated));
        if (!Arrays.equals(rndARotated, rndAPlain)) {
            throw new SecurityException("authenticateISO");
        }

        // 24-byte key from three 4+4 slices at offsets 0, 6 and 12 of each challenge. For rndA
        // 00..0F and rndB 10..1F: 00 01 02 03 10 11 12 13 06 07 08 09 16 17 18 19 0C 0D 0E 0F 1C
        // 1D 1E 1F.
        if (keyType == KeyType.THREE_KEY_THREEDES) {
            System.arraycopy(rndA, 0, keyBytes, 0, 4);
            System.arraycopy(rndBPlain, 0, keyBytes, 4, 4);
            System.arraycopy(rndA, 6, keyBytes, 8, 4);
            System.arraycopy(rndBPlain, 6, keyBytes, 12, 4);
            System.arraycopy(rndA, 12, keyBytes, 16, 4);
            System.arraycopy(rndBPlain, 12, keyBytes, 20, 4);

        } else if (keyType == KeyType.THREEDES) {
            // THREEDES repeats the first 4+4 bytes in both halves. Other two-key types take bytes
            // 4..7 for the second half, the same layout as authenticateNative.
            System.arraycopy(rndA, 0, keyBytes, 0, 4);
            System.arraycopy(rndBPlain, 0, keyBytes, 4, 4);
            System.arraycopy(rndA, 0, keyBytes, 8, 4);
            System.arraycopy(rndBPlain, 0, keyBytes, 12, 4);
        } else {
            System.arraycopy(rndA, 0, keyBytes, 0, 4);
            System.arraycopy(rndBPlain, 0, keyBytes, 4, 4);
            System.arraycopy(rndA, 4, keyBytes, 8, 4);
            System.arraycopy(rndBPlain, 4, keyBytes, 12, 4);
        }
        Arrays.fill(iv, (byte) 0x00);
        // The derived bytes become the sessionKey used by desCbcCrypt and the MAC code for the
        // rest of the session; iv was zeroed just before.
        this.sessionKey = desEcb.createKey(keyBytes);
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "authenticateISO RESULT:true");
    }

    @Override
    public void changeKey(int keyNo, KeyType kType, byte[] currentKey, byte[] nextKey, byte nextKeyVersion) {
        // Refuses to run without a session, because the new key travels enciphered with the
        // session key.
        if (!this.authenticated)
            throw new CryptoException("Please authenticate before changing the key!");
        try {
            // Key set 0 is passed. changeKeyHelper builds the enciphered key data for the current
            // authMode, sends it with 0xC4 and checks the status before finish is called here.
            ResponseAssembler response = this.changeKeyHelper(0x00, keyNo, currentKey, nextKey, nextKeyVersion, kType);
            response.finish();
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "changeKey RESULT:" + "SUCCESS");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConfigException("Incomplete response");
        }
    }

    @Override
    public void createFile(int fileNo, byte[] data, FileSettings settings) {
        try {
            // Here data is the 2-byte ISO file ID; only its first two bytes are read. A shorter
            // array causes an index error that the catch below reports as an incomplete response.
            if (data == null)
                throw new CryptoException("createFile - ISOFileID == null");

            if (settings == null)
                throw new CryptoException("createFile - file == null");

            // Valid file numbers are 0 to 31 inclusive.
            if (fileNo > 31 || fileNo < 0)
                throw new CryptoException("createFile - fileNo hast to be between 0 and 32");

            // Value files are refused because this path always puts an ISO file ID into the
            // payload.
            if (settings.fileType == FileType.Value)
                throw new CryptoException("createFile - cant create ValueFile with ISOFID");

            // Payload prefix: file number, then the two ISO ID bytes. createFileIntern appends the
            // encoded settings.
            createFileIntern(new byte[]{(byte) fileNo, data[0], data[1]}, settings);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConfigException("Incomplete response");
        }
    }

    @Override
    public void setCommandSet(CommandSet cs) {
        // Affects frames and handshakes started afterwards; the session key and iv stay as they
        // are.
        this.commandSet = cs;
    }

    /**
     * Calculates the CRC and appends it to the command buffer,
     * then the crc and buffer are pad, then the padded and crc appended
     * buffer is encrypted using triple des and or AES.
     *
     * @param frame - command frame whose data is encrypted
     */
    void encryptPayload(CommandFrame frame) {
        // Works in place: the enciphered result replaces frame.data. Frames that cannot be
        // enciphered keep their data and only produce a log line.
        int crcValue = 0;
        // In the ISO command set only frames whose first header byte is 0x90 are enciphered;
        // others go out unchanged.
        if (frame.commandSet == CommandSet.ISO && frame.header[0] != ((byte) 0x90)) {
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Encryption not in ISO command set supported");
        } else if (frame.data == null) {
            if (frame.header == null)
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "encrypt - no data to encrypt.");
            else if (frame.header.length == 0)
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "encrypt - no data to encrypt.");
            else
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "encrypt - no data to encrypt.");
        } else if (frame.data.length == 0) {
            if (frame.header == null)
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "encrypt - no data to encrypt.");
            else if (frame.header.length == 0)
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "encrypt - no data to encrypt.");
            else
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "encrypt - no data to encrypt.");
        } else {

            // Original length, kept because the CRC bytes are written into the padded buffer
            // starting at this offset.
            int dataLength = frame.data.length;
            switch (authMode) {
                case Native:

                    // Native mode: CRC16 over the data only, without the command code.
                    crcValue = cryptoUtils.crc16(frame.data);
                    // With METHOD2 the 2 CRC bytes are appended first and the whole is padded.
                    // Otherwise cipherBlocks leaves room for 2 bytes, and the CRC is written at
                    // dataLength, low byte first. For 5 data bytes and CRC 0xABCD, positions 5 and
                    // 6 hold CD and AB.
                    if (frame.paddingMode == CipherEngine.PaddingMode.METHOD2) {
                        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "encrypt - Padding Method 2 Employed.");
                        frame.data = cryptoUtils.concatAll(frame.data, new byte[]{(byte) crcValue, (byte) (crcValue >> 8)});
                        frame.data = desEcb.cipherBlocks(frame.data, CipherEngine.PaddingMode.METHOD2, 0);
                        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Data After - Padding Method 2 Employed." + cryptoUtils.toHexString(frame.data));
                    } else {
                        frame.data = desEcb.cipherBlocks(frame.data, CipherEngine.PaddingMode.METHOD1, 2);
                        frame.data[dataLength] = (byte) crcValue;
                        frame.data[++dataLength] = (byte) (crcValue >> 8);
                    }
                    reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Data After - Padding Method 2 Employed and CRC Added." + cryptoUtils.toHexString(frame.data));
                    break;
                case ISO:
                case AES:
                    // ISO and AES sessions use CRC32 over the command code and data. In the native
                    // set the whole header is included. In the ISO set it is the byte from
                    // getHeaderByte plus any header bytes after the first 5 APDU bytes.
                    if (frame.commandSet == CommandSet.Native) {
                        crcValue = cryptoUtils.crc32(cryptoUtils.concatAll(frame.header, frame.data));
                    } else if (frame.header.length > 5 && frame.commandSet == CommandSet.ISO) {
                        crcValue = cryptoUtils.crc32(cryptoUtils.concatWithByte(frame.getHeaderByte(), new byte[][]{Arrays.copyOfRange(frame.header, 5, frame.header.length), frame.data}));
                    } else if (frame.header.length <= 5 && frame.commandSet == CommandSet.ISO) {
                        crcValue = cryptoUtils.crc32(cryptoUtils.prependByte(frame.getHeaderByte(), frame.data));
                    }

                    // Padding leaves 4 bytes after the data for the CRC32, written least
                    // significant byte first. For CRC 0x11223344 the bytes at dataLength to
                    // dataLength+3 are 44 33 22 11.
                    if (frame.paddingMode == CipherEngine.PaddingMode.METHOD2) {
                        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "encrypt - Padding Method 2 Employed.");
                        if (AuthMode.AES == this.authMode)
                            frame.data = aesEcb.cipherBlocks(frame.data, CipherEngine.PaddingMode.METHOD2, 4);
                        else
                            frame.data = desEcb.cipherBlocks(frame.data, CipherEngine.PaddingMode.METHOD2, 4);
                    } else {
                        if (AuthMode.AES == this.authMode)
                            frame.data = aesEcb.cipherBlocks(frame.data, CipherEngine.PaddingMode.METHOD1, 4);
                        else
                            frame.data = desEcb.cipherBlocks(frame.data, CipherEngine.PaddingMode.METHOD1, 4);
                    }
                    frame.data[dataLength] = (byte) crcValue;
                    frame.data[++dataLength] = (byte) (crcValue >> 8);
                    frame.data[++dataLength] = (byte) (crcValue >> 16);
                    frame.data[++dataLength] = (byte) (crcValue >> 24);
                    break;
                default:
                    break;
            }
            // Encryption runs after the CRC is placed. encryptBytes picks the cipher from
            // authMode, and the CBC modes advance iv.
            frame.data = encryptBytes(frame.data);
        }
    }

    /**
     * Transmit and receive data from PICC using RF Module.
     * In this method encryption of data takes place based on the communication mode and mac logic takes also place
     *
     * @param frame    - Command Frame
     * @param response - Command Response
     */
    void transceive(CommandFrame frame, ResponseAssembler response) {
        // Protection is applied before the frame is split. Enciphered encrypts data with its CRC;
        // MACed stores the command MAC in the trailer. Plain, after a non-native authentication,
        // computes the MAC only so that iv advances; nothing is attached to the frame.
        switch (frame.commMode) {
            case Enciphered:
                encryptPayload(frame);
                break;
            case MACed:
                frame.trailer = computeCommandMac(frame);
                break;
            case Plain:
                if (authMode != AuthMode.Native && authenticated) {
                    computeCommandMac(frame);
                }
                break;
        }
        // nextFrame hands out successive chunks while moreFrames is true, and each reply is fed to
        // the assembler.
        while (frame.moreFrames) {
            byte[] framePayload = frame.nextFrame();
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "cmd transmitting..." + cryptoUtils.toHexString(framePayload));
            byte[] rsp = reader.getReader().transceive(framePayload);
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "rsp reciving..." + cryptoUtils.toHexString(rsp));
            response.addFrame(rsp);
        }
        // While the assembler reports more data, buildRequest forms the follow-up request and each
        // reply is appended.
        while (response.moreFrames) {
            byte[] buffer = response.buildRequest();
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "requesting additional response..." + cryptoUtils.toHexString(buffer));
            byte[] rsp = reader.getReader().transceive(buffer);
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "additional resp reciving..." + cryptoUtils.toHexString(rsp));
            response.addFrame(rsp);
        }
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "transceive over..");
        // Null or empty reply data skips every decryption and integrity check below.
        if (response.data != null && response.data.length != 0) {
            switch (response.commMode) {
                case Enciphered:
                    // The whole reply is decrypted first, then trailing bytes are trimmed before
                    // the CRC check.
                    response.data = decryptBytes(response.data);
                    int size = response.data.length;
                    // drop the last byte, then any zero bytes before it, keeping at least 2 bytes
                    if (size != 0) {
                        // Trace for decrypted bytes 11 22 33 44 55 66 00 00: size drops to 7, sees
                        // 00, drops to 6, sees 66 and stops, keeping 11 to 66. A CRC whose last
                        // bytes are 00 is trimmed too, which the expectedLength branch handles.
                        do {
                            if (size <= 2)
                                break;
                            size--;
                        } while (response.data[size - 1] == 0x00);
                    }
                    response.data = Arrays.copyOfRange(response.data, 0, size);

                    // Native mode: isCrc16Valid judges the trimmed data, then its last 2 bytes are
                    // removed.
                    if (authMode == AuthMode.Native) {
                        if (!cryptoUtils.isCrc16Valid(response.data))
                            throw new SecurityException("transceive - Invalid Checksum");
                        response.data = Arrays.copyOfRange(response.data, 0, size - 2);
                    } else if (cryptoUtils.isCrc32Valid(cryptoUtils.concatAll(Arrays.copyOfRange(response.data, 0, response.data.length - 4), new byte[]{response.sw2}, Arrays.copyOfRange(response.data, response.data.length - 4, response.data.length)))) {
                        response.data = Arrays.copyOfRange(response.data, 0, size - 4);
                    } else if (response.expectedLength != -1 && cryptoUtils.isCrc32Valid(cryptoUtils.concatAll(Arrays.copyOfRange(response.data, 0, response.expectedLength), new byte[]{response.sw2}, Arrays.copyOfRange(response.data, response.expectedLength, response.expectedLength + 4))))
                        // the expected length is known: CRC bytes of 00 that were cut with the padding come back
                        response.data = Arrays.copyOfRange(response.data, 0, response.expectedLength);
                    else
                        throw new SecurityException("transceive - Invalid Checksum");
                    break;
                case MACed:
                    // The MAC is checked when the data is 8 or 4 bytes short of expectedLength,
                    // when the command set is native, or when SW1 is 0x91. verifyMac strips the
                    // MAC on success.
                    if ((response.data.length == response.expectedLength - 8 || response.data.length == response.expectedLength - 4 || getCommandSet() != CommandSet.ISO || response.sw1 == (byte) 0x91) && !verifyMac(response))
                        throw new SecurityException("Invalid MAC");
                    break;
                case Plain:
                    // After a non-native authentication even plain replies must carry a valid MAC.
                    // verifyMac also moves iv forward for the ISO and AES modes.
                    if ((authMode != AuthMode.Native && this.authenticated) && !verifyMac(response))
                        throw new SecurityException("Invalid MAC");
                    break;
            }
        }
    }

    /**
     * Create the File on the card
     *
     * @param desfirecommand - file number followed by the ISO file ID
     * @param settings       - File settings for File
     */
    void createFileIntern(byte[] desfirecommand, FileSettings settings) {
        CommandFrame frame;
        byte commandCode;
        byte[] cmdToPass = Arrays.copyOf(desfirecommand, desfirecommand.length);
        byte[] data;
        // Each file type picks its creation code and encoder: 0xCD standard data, 0xCB backup
        // data, 0xCC value, 0xC0 cyclic record, 0xC1 linear record. Any other type throws before
        // anything is sent.
        switch (settings.fileType) {
            case DataStandard:
                data = cryptoUtils.concatAll(cmdToPass, DataFile.encode((DataFile) settings));

                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "createFileIntern parameters:  cmdNo: " + cryptoUtils.toHexString(desfirecommand) + " FileSettings: " + cryptoUtils.toHexString(DataFile.encode((DataFile) settings)));

                DataFile dataFile = (DataFile) settings;
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "StdDataFileSettings RESULT: " + "FileSize: " + dataFile.fileSize + " ChangeAccess : " + dataFile.changeAccess + " ReadAccess: " + dataFile.readAccess + " ReadWriteAccess " + dataFile.readWriteAccess + " WriteAccess : " + dataFile.writeAccess + " ComSettings : " + dataFile.commMode.name());
                commandCode = (byte) 0xCD;
                break;
            case DataBackup:
                data = cryptoUtils.concatAll(cmdToPass, DataFile.encode((DataFile) settings));
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "createFileIntern parameters:  cmdNo: " + cryptoUtils.toHexString(desfirecommand) + " FileSettings: " + cryptoUtils.toHexString(DataFile.encode((DataFile) settings)));
                DataFile backupFile = (DataFile) settings;
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "StdDataFileSettings RESULT: " + "FileSize: " + backupFile.fileSize + " ChangeAccess : " + backupFile.changeAccess + " ReadAccess: " + backupFile.readAccess + " ReadWriteAccess " + backupFile.readWriteAccess + " WriteAccess : " + backupFile.writeAccess + " ComSettings : " + backupFile.commMode.name());
                commandCode = (byte) 0xCB;
                break;
            case Value:
                data = cryptoUtils.concatAll(cmdToPass, ValueFile.encode((ValueFile) settings));

                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "createFileIntern parameters:  cmdNo: " + cryptoUtils.toHexString(desfirecommand) + " FileSettings: " + cryptoUtils.toHexString(ValueFile.encode((ValueFile) settings)));
                ValueFile valueFile = (ValueFile) settings;
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "ValueFileSettings RESULT: " + " LowerLimit: " + valueFile.lowerLimit + " UpperLimit " + valueFile.upperLimit + " ChangeAccess : " + valueFile.changeAccess + " ReadAccess: " + valueFile.readAccess + " ReadWriteAccess " + valueFile.readWriteAccess + " WriteAccess : " + valueFile.writeAccess + " ComSettings : " + valueFile.commMode.name());
                commandCode = (byte) 0xCC;
                break;
            case RecordCyclic:
                data = cryptoUtils.concatAll(cmdToPass, RecordFile.encode((RecordFile) settings));

                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "createFileIntern parameters:  cmdNo: " + cryptoUtils.toHexString(desfirecommand) + " FileSettings: " + cryptoUtils.toHexString(RecordFile.encode((RecordFile) settings)));
                RecordFile cyclicFile = (RecordFile) settings;
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "CyclicRecordFileSettings RESULT: " + " MaxNrOfRecords " + cyclicFile.maxRecords + " RecordSize " + cyclicFile.recordSize + " currNoOfRecords " + cyclicFile.numRecords + " ChangeAccess : " + cyclicFile.changeAccess + " ReadAccess: " + cyclicFile.readAccess + " ReadWriteAccess " + cyclicFile.readWriteAccess + " WriteAccess :  " + cyclicFile.writeAccess + " ComSettings : " + cyclicFile.commMode.name());
                commandCode = (byte) 0xC0;
                break;
            case RecordLinear:
                data = cryptoUtils.concatAll(cmdToPass, RecordFile.encode((RecordFile) settings));

                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "createFileIntern parameters:  cmdNo: " + cryptoUtils.toHexString(desfirecommand) + " FileSettings: " + cryptoUtils.toHexString(RecordFile.encode((RecordFile) settings)));
                RecordFile linearFile = (RecordFile) settings;
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Linear Record FileSettigns RESULT: " + " MaxNrOfRecords " + linearFile.maxRecords + " RecordSize " + linearFile.recordSize + " currNoOfRecords " + linearFile.numRecords + " ChangeAccess : " + linearFile.changeAccess + " ReadAccess: " + linearFile.readAccess + " ReadWriteAccess " + linearFile.readWriteAccess + " WriteAccess : " + linearFile.writeAccess + " ComSettings : " + linearFile.commMode.name());
                commandCode = (byte) 0xC1;
                break;
            default:
                throw new CryptoException("Unknown File Type");
        }
        // getDefaultCommMode returns Plain for every code, so creation frames carry no encryption.
        // After non-native authentication, transceive still computes the MAC, which moves iv
        // forward.
        frame = new CommandFrame(commandCode, data, getDefaultCommMode(commandCode), getCommandSet());
        ResponseAssembler response = new ResponseAssembler(getDefaultCommMode(commandCode), getCommandSet());
        transceive(frame, response);
        response.finish();
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "createFileIntern RESULT: SUCCESS ");
    }

    /**
     * Builds the Key header Based on key mType and Auth mode
     *
     * @param appId    - key set number; not used
     * @param keyIndex - key Number to be changed
     * @param kType    - Key Mode(3DES/AES/2K3DES)
     * @return - Key Header for new Key
     */
    byte[] buildKeyHeader(byte appId, byte keyIndex, KeyType kType) {
        // The key byte starts as the bare index; type bits are added only while application 0 is
        // selected. AES128 ORs in 0x80, three-key 3DES ORs in 0x40, DES types stay as they are.
        // Index 2 with AES128 gives 0x82 in application 0 and 0x02 elsewhere.
        byte keyNo = keyIndex;
        switch (kType) {
            case THREEDES:
            case TWO_KEY_THREEDES:
                if (applicationId == 0x00)
                    keyNo = keyIndex;
                break;
            case AES128:
                if (applicationId == 0x00)
                    keyNo = (byte) (aesMask | keyIndex);
                break;
            case THREE_KEY_THREEDES:
                if (applicationId == 0x00)
                    keyNo = (byte) (threeKeyMask | keyIndex);
                break;
        }
        return new byte[]{keyNo};
    }

    /**
     * Builds the change key command for the native authentication mode.
     * The function generates CRC16 values for the key data and then encrypts the data with the session key.
     *
     * @param changedKeyNo  - number of the key to be changed
     * @param header        - command header (key number byte)
     * @param data          - new key data
     * @param keyVersion    - new key version
     * @param currentKey    - current key data, XORed into the new key when another key is changed
     * @param appendVersion - whether the key version is appended to the key data
     * @return - Built Desfire command before transceive
     */
    byte[] buildDesCommand(byte changedKeyNo, byte[] header, byte[] data, byte keyVersion, byte[] currentKey, boolean appendVersion) {
        byte[] dataGram;
        byte[] newData;
        int crcValue;
        byte[] crcBytes;
        int crcRef;

        // An 8-byte key is doubled to 16 bytes, so a key K is processed as K followed by K.
        if (data.length == 8) {
            newData = cryptoUtils.concatAll(data, data);
        } else {
            newData = data;
        }

        // Changing the authenticated key: only a CRC16 of the key data (with the version byte
        // first when appendVersion is set) follows it. Another key: the CRC16 of the plain new key
        // is taken first, then the new key is XORed with the current key. The datagram is then
        // XORed key, CRC16 of that, plain-key CRC16.
        if (changedKeyNo == keyNo) {
            if (appendVersion)
                newData = cryptoUtils.appendByte(data, keyVersion);
            crcValue = cryptoUtils.crc16(newData);
            crcBytes = new byte[]{(byte) crcValue, (byte) (crcValue >> 8)};
            dataGram = cryptoUtils.concatAll(newData, crcBytes);
        } else {
            crcRef = cryptoUtils.crc16(newData);
            // An 8-byte current key is applied cyclically through i % 8, so both halves of a
            // 16-byte new key are XORed with the same 8 bytes. A current key of 16 bytes or more
            // is applied byte for byte.
            if (currentKey.length == 8) {
                for (int i = 0; i < newData.length; i++) {
                    newData[i] = (byte) (newData[i] ^ currentKey[i % 8]);
                }
            } else {
                for (int i = 0; i < newData.length; i++) {
                    newData[i] = (byte) (newData[i] ^ currentKey[i]);
                }
            }
            if (appendVersion)
                newData = cryptoUtils.appendByte(newData, keyVersion);

            crcValue = cryptoUtils.crc16(newData);
            crcBytes = new byte[]{(byte) crcValue, (byte) (crcValue >> 8)};
            dataGram = cryptoUtils.concatAll(newData, crcBytes);
            crcBytes = new byte[]{(byte) crcRef, (byte) (crcRef >> 8)};
            dataGram = cryptoUtils.concatAll(dataGram, crcBytes);
        }
        // The datagram is padded to whole blocks, with no bytes reserved, before encryption. The
        // result is the key header followed by the ciphertext, which sendCommand sends after code
        // 0xC4.
        dataGram = desEcb.cipherBlocks(dataGram, CipherEngine.PaddingMode.METHOD1, 0);

        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "DataGram length before ecnryption: " + dataGram.length);
        // encryptBytes picks the cipher from authMode. In Native mode that is the chaining of
        // desEcbCrypt, which leaves the iv field alone.
        dataGram = encryptBytes(dataGram);
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "DataGram length After encryption: " + dataGram.length + " " + cryptoUtils.bytesToString(dataGram));
        return cryptoUtils.concatAll(header, dataGram);
    }

    /**
     * Builds the change key command for the ISO and AES authentication modes.
     * The function generates CRC32 values for the command and then encrypts the data with the session key.
     *
     * @param changedKeyNo  - number of the key to be changed
     * @param header        - command header (key number byte)
     * @param data          - new key data
     * @param keyVersion    - new key version
     * @param currentKey    - current key data, XORed into the new key when another key is changed
     * @param appendVersion - whether the key version is appended to the key data
     * @return - Built Desfire command before transceive
     */
    byte[] buildCrc32Command(byte changedKeyNo, byte[] header, byte[] data, byte keyVersion, byte[] currentKey, boolean appendVersion) {
        // 0xC4 is the command code sendCommand uses. It leads the CRC32 input, followed by the key
        // header and the key data.
        byte crc32Header = (byte) 0xC4;
        int crcValue;
        byte[] crcBytes;
        byte[] cipherText;
        int crcValue2;
        byte[] crc32Bytes;
        byte[] dataWithExtra;
        byte[] dataGram;
        // Same-key change: the version byte is appended when appendVersion is set, then a CRC32
        // over C4, header and data, least significant byte first.
        if (changedKeyNo == keyNo) {

            if (appendVersion)
                data = cryptoUtils.appendByte(data, keyVersion);
            crcValue = cryptoUtils.crc32(cryptoUtils.concatWithByte(crc32Header, new byte[][]{header, data}));
            crcBytes = new byte[]{(byte) crcValue, (byte) (crcValue >> 8), (byte) (crcValue >> 16), (byte) (crcValue >> 24)};
            dataGram = cryptoUtils.concatAll(data, crcBytes);
        } else {

            // Other-key change: the CRC32 of the plain new key is taken before the XOR. The
            // datagram is XORed key, version, a CRC32 over C4+header+XORed key+version, then the
            // plain-key CRC32. The XOR works in place on data.
            crcValue = cryptoUtils.crc32(data);
            // xor the current key...
            if (currentKey.length == 8) {
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (data[i] ^ currentKey[i % 8]);
                }
            } else {
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (data[i] ^ currentKey[i]);
                }
            }

            cipherText = cryptoUtils.concatWithByte(crc32Header, new byte[][]{header, data});
            if (appendVersion) {
                cipherText = cryptoUtils.appendByte(cipherText, keyVersion);
            }
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "crc32 input: length: " + cipherText.length);
            crcValue2 = cryptoUtils.crc32(cipherText);

            dataWithExtra = appendVersion ? cryptoUtils.appendByte(data, keyVersion) : data;
            crc32Bytes = new byte[]{(byte) crcValue2, (byte) (crcValue2 >> 8), (byte) (crcValue2 >> 16), (byte) (crcValue2 >> 24)};

            dataGram = cryptoUtils.concatAll(dataWithExtra, crc32Bytes);
            crcBytes = new byte[]{(byte) crcValue, (byte) (crcValue >> 8), (byte) (crcValue >> 16), (byte) (crcValue >> 24)};
            dataGram = cryptoUtils.concatAll(dataGram, crcBytes);
        }
        // AES sessions pad with aesEcb (16-byte blocks), DES sessions with desEcb (8-byte blocks).
        // encryptBytes then enciphers in CBC, continuing from the current iv.
        if (authMode == AuthMode.AES)
            dataGram = aesEcb.cipherBlocks(dataGram, CipherEngine.PaddingMode.METHOD1, 0);
        else
            dataGram = desEcb.cipherBlocks(dataGram, CipherEngine.PaddingMode.METHOD1, 0);

        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "DataGram length: " + dataGram.length);
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "IV Used for Encryption: " + cryptoUtils.bytesToString(iv));
        dataGram = encryptBytes(dataGram);
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Command Buffer Header: " + header.length + " " + cryptoUtils.bytesToString(header));
        return cryptoUtils.concatAll(header, dataGram);
    }


    /**
     * Sends a change key command to the card using the request parameters. The key version byte
     * is appended to the key data only for AES keys.
     *
     * @param keySetNo        - KeySetNo
     * @param newKeyNo        - number of the key to be changed
     * @param currentKeyData  - current key data
     * @param newKeyData      - new key data
     * @param nextKeyVersion  - Changing key Version
     * @param kType           - Changing Key Mode(AES/2K3DES/3K3DES)
     * @return Desfire Command Response
     */
    final ResponseAssembler changeKeyHelper(int keySetNo, int newKeyNo, byte[] currentKeyData, byte[] newKeyData, byte nextKeyVersion, KeyType kType) {
        // Both key arrays are copied, so the in-place XOR in the builders never alters the
        // caller's arrays.
        newKeyData = Arrays.copyOfRange(newKeyData, 0, newKeyData.length);
        currentKeyData = Arrays.copyOfRange(currentKeyData, 0, currentKeyData.length);
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "changeKeyHelper parameters: " + "keySetNo: " + keySetNo + " keyNo: " + newKeyNo + "newKeyVersion: " + nextKeyVersion + " kType: " + kType.name());
        byte[] cmdBuffer = null;
        // Key number byte from buildKeyHeader. The version byte is appended only for AES128 keys,
        // as the last argument of each builder call shows.
        byte[] keyHeader = buildKeyHeader((byte) keySetNo, (byte) newKeyNo, kType);
        // Native authentication uses the CRC16 builder; ISO and AES use the CRC32 builder. An
        // authMode outside these cases leaves cmdBuffer null.
        switch (authMode) {
            case Native:
                cmdBuffer = buildDesCommand((byte) newKeyNo, keyHeader, newKeyData, nextKeyVersion, currentKeyData, kType == KeyType.AES128);
                break;
            case ISO:
            case AES:
                cmdBuffer = buildCrc32Command((byte) newKeyNo, keyHeader, newKeyData, nextKeyVersion, currentKeyData, kType == KeyType.AES128);
                break;
        }
        // sendCommand transmits with code 0xC4, updates iv and checks the status. A failure throws
        // before the flag below can change.
        ResponseAssembler response = this.sendCommand(cmdBuffer);
        checkResponse(response);
        // A key change while application 0 is selected ends the session here, so authenticate has
        // to run again before further protected commands.
        if (this.applicationId == 0)
            authenticated = false;
        return response;
    }

    /**
     * Reads the settings of a file from the card.
     *
     * @param fileId - ID of the requested file
     * @return - settings of the file
     */
    public FileSettings getFileSettings(int fileId) {
        try {
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "getFileSettings parameters: " + " fileNo: " + fileId);
            byte cmd = (byte) 0xF5;
            // Sent plain with only the file number. After non-native authentication, transceive
            // still checks a MAC on the reply.
            CommandFrame frame = new CommandFrame(cmd, new byte[]{(byte) fileId}, CommMode.Plain, getCommandSet());
            ResponseAssembler response = new ResponseAssembler(CommMode.Plain, getCommandSet());
            transceive(frame, response);
            byte[] data = response.data;
            response.finish();
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "getFileSettings RESULT: " + cryptoUtils.toHexString(data));
            FileSettings settings;
            // Byte 0 is the file type and byte 1 the comm mode. Bytes 2 and 3 are split into four
            // 4-bit access values. For bytes 12 34 the constructor arguments are 3, 4, 1, 2 in
            // order.
            switch (FileType.fromCode(data[0])) {
                case DataBackup:
                    // Data files need at least 7 bytes: the size is bytes 4 to 6 converted by
                    // bytesToInt.
                    settings = new BackupDataFile(
                            CommMode.fromCode(data[1]),
                            (byte) ((data[3] >> 4) & 0xf),
                            (byte) (data[3] & 0xf),
                            (byte) ((data[2] >> 4) & 0xf),
                            (byte) (data[2] & 0xf),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 4, 7)));
                    BackupDataFile backupFile = (BackupDataFile) settings;
                    reader.getLogger().log(Logger.LogLevel.DEBUG, "", "BackupDataFileSettings RESULT: "
                            + " FileSize: " + backupFile.fileSize
                            + " ChangeAccess : " + backupFile.changeAccess
                            + " ReadAccess: " + backupFile.readAccess
                            + " ReadWriteAccess " + backupFile.readWriteAccess
                            + " WriteAccess : " + backupFile.writeAccess
                            + " ComSettings : " + backupFile.commMode.name());
                    break;
                case DataStandard:
                    settings = new StandardDataFile(
                            CommMode.fromCode(data[1]),
                            (byte) ((data[3] >> 4) & 0xf),
                            (byte) (data[3] & 0xf),
                            (byte) ((data[2] >> 4) & 0xf),
                            (byte) (data[2] & 0xf),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 4, 7)));
                    StandardDataFile dataFile = (StandardDataFile) settings;
                    reader.getLogger().log(Logger.LogLevel.DEBUG, "", "StdDataFileSettings RESULT: "
                            + "FileSize: " + dataFile.fileSize
                            + " ChangeAccess : " + dataFile.changeAccess
                            + " ReadAccess: " + dataFile.readAccess
                            + " ReadWriteAccess " + dataFile.readWriteAccess
                            + " WriteAccess : " + dataFile.writeAccess
                            + " ComSettings : " + dataFile.commMode.name());
                    break;
                case Value:
                    // Value files read three 4-byte integers from bytes 4 to 15, and bits 0 and 1
                    // of byte 16 become the two flags, so at least 17 bytes are needed.
                    settings = new ValueFile(
                            CommMode.fromCode(data[1]),
                            (byte) ((data[3] >> 4) & 0xf),
                            (byte) (data[3] & 0xf),
                            (byte) ((data[2] >> 4) & 0xf),
                            (byte) (data[2] & 0xf),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 4, 8)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 8, 12)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 12, 16)),
                            (data[16] & 0x01) == 0x01,
                            (data[16] & 0x02) == 0x02);
                    ValueFile valueFile = (ValueFile) settings;
                    reader.getLogger().log(Logger.LogLevel.DEBUG, "", "ValueFileSettings RESULT: "
                            + " LowerLimit: " + valueFile.lowerLimit
                            + " UpperLimit " + valueFile.upperLimit
                            + " ChangeAccess : " + valueFile.changeAccess
                            + " ReadAccess: " + valueFile.readAccess
                            + " ReadWriteAccess " + valueFile.readWriteAccess
                            + " WriteAccess : " + valueFile.writeAccess
                            + " ComSettings : " + valueFile.commMode.name());
                    break;
                case RecordCyclic:
                    // Record files read three 3-byte integers from bytes 4 to 12, so at least 13
                    // bytes are needed.
                    settings = new CyclicRecordFile(
                            CommMode.fromCode(data[1]),
                            (byte) ((data[3] >> 4) & 0xf),
                            (byte) (data[3] & 0xf),
                            (byte) ((data[2] >> 4) & 0xf),
                            (byte) (data[2] & 0xf),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 4, 7)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 7, 10)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 10, 13)));
                    CyclicRecordFile cyclicFile = (CyclicRecordFile) settings;
                    reader.getLogger().log(Logger.LogLevel.DEBUG, "", "CyclicRecordFileSettings RESULT: "
                            + " MaxNrOfRecords " + cyclicFile.maxRecords
                            + " RecordSize " + cyclicFile.recordSize
                            + " currNoOfRecords " + cyclicFile.numRecords
                            + " ChangeAccess :" + cyclicFile.changeAccess
                            + " ReadAccess: " + cyclicFile.readAccess
                            + " ReadWriteAccess " + cyclicFile.readWriteAccess
                            + " WriteAccess : " + cyclicFile.writeAccess
                            + " ComSettings : " + cyclicFile.commMode.name());
                    break;
                case RecordLinear:
                    settings = new LinearRecordFile(
                            CommMode.fromCode(data[1]),
                            (byte) ((data[3] >> 4) & 0xf),
                            (byte) (data[3] & 0xf),
                            (byte) ((data[2] >> 4) & 0xf),
                            (byte) (data[2] & 0xf),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 4, 7)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 7, 10)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 10, 13)));
                    LinearRecordFile linearFile = (LinearRecordFile) settings;
                    reader.getLogger().log(Logger.LogLevel.DEBUG, "", "CyclicRecordFileSettings RESULT: "
                            + " MaxNrOfRecords " + linearFile.maxRecords
                            + " RecordSize " + linearFile.recordSize
                            + " currNoOfRecords " + linearFile.numRecords
                            + " ChangeAccess : " + linearFile.changeAccess
                            + " ReadAccess: " + linearFile.readAccess
                            + " ReadWriteAccess " + linearFile.readWriteAccess
                            + " WriteAccess : " + linearFile.writeAccess
                            + " ComSettings : " + linearFile.commMode.name());
                    break;
                // Any other FileType from fromCode ends in a CryptoException.
                default:
                    throw new CryptoException("getFileSettings - invalid file mType. Should not happen.");
            }
            return settings;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConfigException("Incomplete response");
        }
    }

    /**
     * Returns the CommMode used for a command; always Plain.
     *
     * @param cmd - command code.
     *            Note: this parameter is unused.
     * @return
     */
    CommMode getDefaultCommMode(byte cmd) {
        return CommMode.Plain;
    }


    /**
     * Returns the code unchanged; writeDataWithComm passes its command byte through it.
     */
    byte mapCommand(byte command) {
        return command;
    }

    /**
     * Gets the CommMode to use for a command, depending on the file's access rights and the authentication state.
     *
     * @param settings - File Settings existing file ID
     * @param cmd      - cmd code
     * @return commMode corresponding to command
     */
    CommMode getCommunicationMode(FileSettings settings, byte cmd) {
        CommMode fileCommMode;

        // Codes are grouped by which access values matter, each compared with 0xE. When
        // authenticated, the result is Plain only if every listed value is 0xE; when not, Plain if
        // any is. Otherwise the file's commMode applies. For example, readAccess 0xE and
        // readWriteAccess 0x1 under 0xB0 give Plain before authentication and the file's mode
        // after it.
        switch (cmd) {
            case (byte) 0xB0:
            case (byte) 0xB2:
            case (byte) 0xBB:
            case (byte) 0xBD:
                if (authenticated)
                    if ((settings.readAccess == 0xE) && (settings.readWriteAccess == 0xE))
                        fileCommMode = CommMode.Plain;
                    else
                        fileCommMode = settings.commMode;
                else if ((settings.readAccess == 0xE) || (settings.readWriteAccess == 0xE))
                    fileCommMode = CommMode.Plain;
                else
                    fileCommMode = settings.commMode;
                break;
            case (byte) 0x6C:
                // 0x6C casts the settings to ValueFile and adds writeAccess to the check. A set
                // freeGetValue also yields Plain; non-value settings fail the cast.
                ValueFile valueFile = (ValueFile) settings;
                if (authenticated)
                    if ((settings.readAccess == 0xE) && (settings.readWriteAccess == 0xE) && (settings.writeAccess == 0xE))
                        fileCommMode = CommMode.Plain;
                    else {
                        if (valueFile.freeGetValue)
                            fileCommMode = CommMode.Plain;
                        else
                            fileCommMode = settings.commMode;
                    }
                else if ((settings.readAccess == 0xE) || (settings.readWriteAccess == 0xE) || (settings.writeAccess == 0xE))
                    fileCommMode = CommMode.Plain;
                else {
                    if (valueFile.freeGetValue)
                        fileCommMode = CommMode.Plain;
                    else
                        fileCommMode = settings.commMode;
                }
                break;
            // This group includes 0x3D, the code writeFileData passes, and looks at
            // readWriteAccess and writeAccess.
            case (byte) 0xD6:
            case (byte) 0xe2:
            case (byte) 0xeb:
            case (byte) 0x3B:
            case (byte) 0x1c:
            case (byte) 0x3d:
                if (authenticated)
                    if ((settings.readWriteAccess == 0xE) && (settings.writeAccess == 0xE))
                        fileCommMode = CommMode.Plain;
                    else
                        fileCommMode = settings.commMode;
                else if ((settings.readWriteAccess == 0xE) || (settings.writeAccess == 0xE))
                    fileCommMode = CommMode.Plain;
                else
                    fileCommMode = settings.commMode;
                break;
            // 0x0C looks only at readWriteAccess, and both branches give the same result whatever
            // the flag.
            case (byte) 0x0C:
                if (authenticated)
                    if ((settings.readWriteAccess == 0xE))
                        fileCommMode = CommMode.Plain;
                    else
                        fileCommMode = settings.commMode;
                else if ((settings.readWriteAccess == 0xE))
                    fileCommMode = CommMode.Plain;
                else
                    fileCommMode = settings.commMode;
                break;
            // 0xDC requires all three values in the authenticated case, or any one of them
            // otherwise.
            case (byte) 0xDC:
                if (authenticated)
                    if ((settings.readAccess == 0xE) && (settings.readWriteAccess == 0xE) && (settings.writeAccess == 0xE))
                        fileCommMode = CommMode.Plain;
                    else
                        fileCommMode = settings.commMode;
                else if ((settings.readAccess == 0xE) || (settings.readWriteAccess == 0xE) || (settings.writeAccess == 0xE))
                    fileCommMode = CommMode.Plain;
                else
                    fileCommMode = settings.commMode;
                break;
            // Codes not listed use the file's own commMode unchanged.
            default:
                fileCommMode = settings.commMode;
                break;
        }
        return fileCommMode;
    }


    /**
     * Enciphers input data bytes using instance variables authMode and sessionKey to determine the
     * correct block cipher mode/algorithm to use.
     *
     * @param data   - data bytes to be encrypted
     * @return enciphered data
     */
    final byte[] encryptBytes(byte[] data) {
        byte[] payload;
        // Null input is rejected with KeyLengthException; an empty array goes on to the cipher.
        if (data == null) {
            throw new KeyLengthException("encrypt - data == null");
        }
        // Native uses the chaining of desEcbCrypt, ISO uses DES CBC and AES uses AES CBC. The two
        // CBC helpers replace iv; the native one does not.
        switch (authMode) {
            case Native:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Native change key");
                payload = desEcbCrypt(data, CryptoDirection.ENCRYPT);
                break;
            case ISO:
                payload = this.desCbcCrypt(data, CryptoDirection.ENCRYPT);
                break;
            case AES:
                payload = this.aesCbcCrypt(data, CryptoDirection.ENCRYPT);
                break;
            default:
                payload = null;
        }
        return payload;
    }

    public CommandSet getCommandSet() {
        return commandSet;
    }

    /**
     * Deciphers input data bytes using instance variables authMode and sessionKey to determine the
     * correct block cipher mode/algorithm to use.
     *
     * @param ct - ciphertext bytes to be decrypted.
     * @return decrypted plaintext, or the input itself when it is null or empty
     */
    final byte[] decryptBytes(byte[] ct) {
        byte[] pt;
        // Null or empty input is returned as it is, without touching iv. Otherwise the cipher
        // follows authMode as in encryptBytes.
        if (ct != null && ct.length != 0) {
            switch (authMode) {
                case Native:
                    pt = desEcbCrypt(ct, CryptoDirection.DECRYPT);
                    break;
                case ISO:
                    pt = this.desCbcCrypt(ct, CryptoDirection.DECRYPT);
                    break;
                case AES:
                    pt = this.aesCbcCrypt(ct, CryptoDirection.DECRYPT);
                    break;
                default:
                    pt = null;
                    break;
            }
        } else
            pt = ct;
        return pt;
    }

    /**
     * Calculates the 4 byte native mode MAC of the input.
     *
     * @param input - payload for keyed cipher signing
     * @return first 4 bytes of the MAC
     */
    final byte[] computeCmac(byte[] input) {
        // Encrypts the whole input with desEcb under the session key and keeps the first 4 bytes;
        // iv is neither read nor changed.
        byte[] cmac = desEcb.encrypt(sessionKey, input);
        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "cmac key:" + cryptoUtils.bytesToString(cmac));
        return Arrays.copyOfRange(cmac, 0, 4);
    }

    /**
     * Sends a change key command buffer to the card and updates the IV from the response.
     *
     * @param cmdBuffer - command data following the command code
     * @return Desfire Command Response
     */
    ResponseAssembler sendCommand(byte[] cmdBuffer) {
        // Bypasses transceive, so no protection is added here; the builders have already
        // enciphered the key data.
        CommandFrame frame = new CommandFrame((byte) 0xC4, cmdBuffer, CommMode.Plain, getCommandSet());
        ResponseAssembler response = new ResponseAssembler(CommMode.Plain, getCommandSet());
        while (frame.moreFrames) {
            response.addFrame(reader.getReader().transceive(frame.nextFrame()));
        }
        while (response.moreFrames) {
            response.addFrame(reader.getReader().transceive(response.buildRequest()));
        }
        // AES: a CMAC over the reply data minus its last 8 bytes, plus SW2, becomes the new iv. A
        // reply under 8 bytes returns before checkResponse. ISO: the reply data itself becomes iv.
        // Native leaves iv alone.
        if (authMode != AuthMode.Native) {
            if (authMode == AuthMode.AES) {
                if (response.data.length < 8)
                    return response;
                byte[] input = cryptoUtils.appendByte(Arrays.copyOfRange(response.data, 0, response.data.length - 8), response.sw2);
                iv = aesEcb.sign(sessionKey, input, iv);
            } else {
                iv = response.data;
            }
        }
        checkResponse(response);
        return response;
    }


    /**
     * Verifies the MAC at the end of a response and strips it from the response data.
     *
     * @param response - Command Response
     * @return true if the MAC matches; false if it does not or the response is too short to carry one
     */
    boolean verifyMac(ResponseAssembler response) {
        boolean valid;
        // A null response counts as invalid without touching iv.
        if (response == null) {
            valid = false;
        } else {
            byte[] resultMAC = new byte[0];
            byte[] mac = new byte[0];
            switch (authMode) {
                // Native: the last 4 bytes are compared with computeCmac over the rest; iv is not
                // used.
                case Native:
                    if (response.data.length < 4)
                        return false;
                    resultMAC = Arrays.copyOfRange(response.data, response.data.length - 4, response.data.length);
                    mac = computeCmac(Arrays.copyOfRange(response.data, 0, response.data.length - 4));
                    break;
                // ISO: the last 8 bytes are the MAC. The input is the rest of the data plus SW2,
                // and the received MAC becomes the next iv whether or not it matches.
                case ISO:
                    if (response.data.length < 8)
                        return false;
                    resultMAC = Arrays.copyOfRange(response.data, response.data.length - 8, response.data.length);
                    byte[] input = cryptoUtils.appendByte(Arrays.copyOfRange(response.data, 0, response.data.length - 8), response.sw2);
                    mac = desEcb.verify(sessionKey, input, iv);
                    reader.getLogger().log(Logger.LogLevel.DEBUG, "test ", "Mac Data: " + cryptoUtils.bytesToString(cryptoUtils.appendByte(Arrays.copyOfRange(response.data, 0, response.data.length - 8), response.sw2)));
                    reader.getLogger().log(Logger.LogLevel.DEBUG, "test ", "Mac calculated: " + ReaderSession.getDefaultCodec().bytesToString(mac));
                    reader.getLogger().log(Logger.LogLevel.DEBUG, "test ", "IV used for Mac calc : " + ReaderSession.getDefaultCodec().bytesToString(iv));
                    iv = resultMAC;
                    break;
                // AES: the value returned by sign over the rest plus SW2 becomes iv, and its first
                // 8 bytes are the expected MAC.
                case AES:
                    if (response.data.length < 8)
                        return false;
                    resultMAC = Arrays.copyOfRange(response.data, response.data.length - 8, response.data.length);
                    input = cryptoUtils.appendByte(Arrays.copyOfRange(response.data, 0, response.data.length - 8), response.sw2);
                    iv = aesEcb.sign(sessionKey, input, iv);
                    mac = Arrays.copyOfRange(iv, 0, 8);
                    break;
            }
            // On a match the MAC is removed from response.data; for example, 12 bytes with an
            // 8-byte MAC leave 4.
            if (Arrays.equals(mac, resultMAC)) {
                response.data = Arrays.copyOfRange(response.data, 0, response.data.length - mac.length);
                valid = true;
            } else {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Writes data to a standard or backup data file using the given communication mode.
     *
     * @param fileNo   - ID of the requested file
     * @param offset   - byte at which writing starts (offset 0 means first byte)
     * @param data     - bytes to be written
     * @param commMode - communication mode of the command
     */
    public void writeDataWithComm(int fileNo, int offset, byte[] data, CommMode commMode) {
        try {
            // These checks run before any frame is built; offset plus length is not compared with
            // the file size here.
            if (data == null)
                throw new CryptoException("writeData - data == null");

            if (data.length == 0)
                throw new CryptoException("writeData - no data to be written (data.length == 0)");

            // Valid file numbers are 0 to 31 inclusive.
            if (fileNo > 31 || fileNo < 0)
                throw new CryptoException("writeData - fileNo hast to be between 0 and 32");

            if (offset < 0)
                throw new CryptoException("writeData - offset  < 0");
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "writeData parameters: "
                    + " fileNo: " + fileNo + " offset: " + offset
                    + " data: " + cryptoUtils.toHexString(data) + " CommunicationType: " + commMode.name());

            // Parameters: file number, then the 3-byte encodings of offset and length; for file 1,
            // offset 0 and 5 bytes that is 01 followed by the encodings of 0 and 5. The data is
            // passed separately, so encryptPayload or the MAC covers it according to commMode.
            CommandFrame frame = new CommandFrame(mapCommand((byte) 0x3D),
                    ReaderSession.getDefaultCodec().concatAll(new byte[]{(byte) fileNo}, cryptoUtils.toLittleEndian(offset, 3),
                            cryptoUtils.toLittleEndian(data.length, 3)),
                    data, commMode, getCommandSet());

            // The reply is assembled as Plain whatever commMode is, so a MAC is checked on it only
            // after a non-native authentication.
            ResponseAssembler response = new ResponseAssembler(CommMode.Plain, getCommandSet());
            transceive(frame, response);
            response.finish();
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "writeData RESULT: SUCCESS");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConfigException("Incomplete response");
        }
    }

    /**
     * Sends the GetVersion command and returns the version data of the card.
     *
     * @return - version data
     */
    @Override
    public byte[] getVersion() {
        try {
            byte cmd = (byte) 0x60;

            // No parameters. transceive keeps requesting frames while the assembler reports more,
            // so the returned data is the joined reply.
            CommandFrame frame = new CommandFrame(cmd, CommMode.Plain, getCommandSet());
            ResponseAssembler response = new ResponseAssembler(CommMode.Plain, getCommandSet());
            transceive(frame, response);

            response.finish();
            byte[] data = response.data;
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "getVersion RESULT: " + cryptoUtils.toHexString(data));
            return data;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConfigException("Incomplete response");
        }
    }

    /**
     * Calculates the MAC of the command Frame
     *
     * @param frame - Command Frame
     * @return MAC of the frame
     */
    byte[] computeCommandMac(CommandFrame frame) {
        byte[] mac = null;
        switch (authMode) {
            case Native:
                // Native: MAC over the data only, without the command code. Null data gives a null
                // MAC, and iv is left as is.
                if (frame.data != null) {
                    mac = computeCmac(frame.data);
                }
                break;
            // ISO: desEcb.verify over the command code, any extra header bytes and the data,
            // chained from iv. The result then becomes iv; an input form that matches no branch
            // sets iv to null.
            case ISO:
                if (frame.commandSet == CommandSet.Native) {
                    byte[] input = cryptoUtils.concatAll(frame.header, frame.data);
                    mac = desEcb.verify(this.sessionKey, input, iv);
                } else if (frame.header.length > 5 && frame.commandSet == CommandSet.ISO) {
                    byte[] input = cryptoUtils.concatWithByte(frame.getHeaderByte(), new byte[][]{Arrays.copyOfRange(frame.header, 5, frame.header.length), frame.data});
                    mac = desEcb.verify(this.sessionKey, input, iv);
                } else if (frame.header.length <= 5 && frame.commandSet == CommandSet.ISO) {
                    byte[] input = cryptoUtils.prependByte(frame.getHeaderByte(), frame.data);
                    mac = desEcb.verify(this.sessionKey, input, iv);
                }
                reader.getLogger().log(Logger.LogLevel.DEBUG, "test ", "Mac Data: " + ReaderSession.getDefaultCodec().bytesToString(cryptoUtils.concatAll(frame.header, frame.data)));
                reader.getLogger().log(Logger.LogLevel.DEBUG, "test ", "Mac calculated: " + ReaderSession.getDefaultCodec().bytesToString(mac));
                reader.getLogger().log(Logger.LogLevel.DEBUG, "test ", "IV used for Mac calc : " + ReaderSession.getDefaultCodec().bytesToString(iv));
                iv = mac;
                break;
            // AES: aesEcb.sign over the same input. The full result is kept as iv, and only its
            // first 8 bytes are returned as the MAC.
            case AES:
                reader.getLogger().log(Logger.LogLevel.DEBUG, "test ", "AES MAC calculation used");
                if (frame.commandSet == CommandSet.Native) {
                    byte[] input = cryptoUtils.concatAll(frame.header, frame.data);
                    mac = aesEcb.sign(this.sessionKey, input, iv);
                } else if (frame.header.length > 5 && frame.commandSet == CommandSet.ISO) {
                    byte[] input = cryptoUtils.concatWithByte(frame.getHeaderByte(), new byte[][]{Arrays.copyOfRange(frame.header, 5, frame.header.length), frame.data});
                    mac = aesEcb.sign(this.sessionKey, input, iv);
                } else if (frame.header.length <= 5 && frame.commandSet == CommandSet.ISO) {
                    byte[] input = cryptoUtils.prependByte(frame.getHeaderByte(), frame.data);
                    mac = aesEcb.sign(this.sessionKey, input, iv);
                }
                iv = mac;
                mac = Arrays.copyOfRange(mac, 0, 8);
                break;
        }
        return mac;
    }

    /**
     * AES CBC under sessionKey from iv. Afterwards iv is the last 16-byte ciphertext block: of the
     * output when encrypting, of the input when decrypting. That is what chains successive calls.
     */
    final byte[] aesCbcCrypt(byte[] data, int direction) {
        byte[] result;
        if (direction == CryptoDirection.ENCRYPT) {
            result = aesCbc.encryptWithIv(sessionKey, iv, data);
            this.iv = Arrays.copyOfRange(result, result.length - this.aesEcb.getBlockSize(), result.length);
        } else {
            result = aesCbc.decrypt(sessionKey, iv, data);
            this.iv = Arrays.copyOfRange(data, data.length - this.aesEcb.getBlockSize(), data.length);
        }

        return result;
    }

    // DESFire native mode chaining: both directions use the decipher operation of the cipher
    final byte[] desEcbCrypt(byte[] data, int direction) {
        if (desEcb == null)
            throw new SecurityException("cipher not inititalized");
        // Uses 8-byte blocks and a local zero IV, so each call starts a fresh chain. ENCRYPT gives
        // out_i = D(in_i XOR out_{i-1}); DECRYPT gives out_i = D(in_i) XOR in_{i-1}. The output
        // has the input's length.
        int offset = 0;
        byte[] iv = new byte[8];
        byte[] output = new byte[data.length];
        byte[] cipherText;
        byte[] plainText;
        byte[] input;
        if (direction == CryptoDirection.ENCRYPT) {
            for (offset = 0; offset < data.length; offset += 8) {
                input = cryptoUtils.xor(iv, Arrays.copyOfRange(data, offset, offset + 8));
                plainText = desEcb.decrypt(sessionKey, null, input);
                System.arraycopy(plainText, 0, output, offset, 8);
                System.arraycopy(output, offset, iv, 0, 8);
            }
        } else {
            for (offset = 0; offset < data.length; offset += 8) {
                cipherText = Arrays.copyOfRange(data, offset, offset + 8);
                plainText = desEcb.decrypt(sessionKey, null, cipherText);

                input = cryptoUtils.xor(iv, plainText);
                System.arraycopy(input, 0, output, offset, 8);

                System.arraycopy(data, offset, iv, 0, 8);
            }
        }
        return output;
    }

    final byte[] desCbcCrypt(byte[] input, int direction) {
        byte[] result;
        // Same iv handling as aesCbcCrypt with the DES block size of 8, so the ISO handshake and
        // later ISO session traffic share one chain.
        if (this.desCbc == null)
            throw new SecurityException("cipher not inititalized");
        if (direction == CryptoDirection.ENCRYPT) {
            result = desCbc.encryptWithIv(sessionKey, iv, input);
            this.iv = Arrays.copyOfRange(result, result.length - this.desCbc.getBlockSize(), result.length);
        } else {
            result = desCbc.decrypt(sessionKey, iv, input);
            this.iv = Arrays.copyOfRange(input, input.length - this.desCbc.getBlockSize(), input.length);
        }
        return result;
    }

    @Override
    public CardType getCardType() {
        return cardType;
    }

    /**
     * Checks the status bytes of a response and throws an exception with the card message on an error status.
     */
    static void checkResponse(ResponseAssembler response) {
        String message;
        // A null response is reported as missing bytes.
        if (response == null)
            throw new ConfigException("No response bytes recived");
        int lastByte = response.sw2;
        // SW1 0x90 or 0x91 means SW2 is judged as a native status. Any other SW1 always throws:
        // with the ISO pair text if listed, else the native text for SW2 if it is an error code,
        // else Unknown Response.
        if (response.sw1 == (byte) 0x91 || response.sw1 == (byte) 0x90) {
            checkStatusByte(new byte[]{response.sw2});
        } else {
            message = findStatusDescription(new byte[]{response.sw1, response.sw2});
            // The message is followed by both bytes as signed decimals. SW1 0x6A and SW2 0x82 give
            // the Application-not-found text followed by 106 and -126.
            if (message != "") {
                throw new ConfigException(message + "" + response.sw1 + "" + response.sw2);
            } else if (STATUS_MESSAGES.containsKey((byte) (lastByte)) && ((byte) (lastByte) != (byte) 0x0C) && (byte) (lastByte) != (byte) 0x00 && (byte) (lastByte) != (byte) 0xAF) {
                message = (String) STATUS_MESSAGES.get((byte) lastByte);
                throw new ConfigException(message + "" + lastByte);
            } else
                throw new ConfigException("Unknown Response");
        }
    }

    /**
     * Checks the native status byte of a response and throws an exception with the card message on an error status.
     *
     * @param data - card Response Array
     */
    static void checkStatusByte(byte[] data) {
        if (data == null)
            throw new ConfigException("No response bytes recived");
        // Only byte 0 is examined. A reply starting 0xAE throws Authentication Error, while 0xAF
        // or an unlisted code passes.
        if (STATUS_MESSAGES.containsKey(data[0]) && (data[0] != (byte) 0x0C) && (data[0] != (byte) 0x00) && (data[0] != (byte) 0xAF)) {
            throw new ConfigException((String) STATUS_MESSAGES.get(data[0]));
        }
    }

    /**
     * Check the response data and byte array and throws exception with card Message.
     *
     * @param data - card Response Array
     */
    static void checkResponseBytes(byte[] data) {
        byte sw1;
        if (data == null)
            throw new ConfigException("No response bytes recived");
        // A 1-byte reply is first checked as a native status, so a listed error throws its own
        // text. Anything shorter than 2 bytes then fails the length check.
        if (data.length != 0 && data.length < 2) {
            checkStatusByte(data);
        }
        if (data.length < 2)
            throw new ConfigException("Response Length is less than 2");
        // The status word is the last two bytes. For 91 xx, xx is judged by the native table; 90
        // xx passes for any xx; any other SW1 throws with the ISO description or Unknown Response.
        sw1 = data[data.length - 2];
        if (sw1 == (byte) 0x91) {
            byte[] statusByte = Arrays.copyOfRange(data, data.length - 1, data.length);
            checkStatusByte(statusByte);
        } else if (sw1 != (byte) 0x90) {
            String description = findStatusDescription(data);
            if (description != "")
                throw new ConfigException(description + "" + data[data.length - 2] + "" + data[data.length - 1]);
            else
                throw new ConfigException("Unknown Response");
        }
    }

    private static String findStatusDescription(byte[] status) {
        // Compares the last two bytes of status with each of the 14 pairs, so the array must hold
        // at least 2 bytes. An empty string is returned when nothing matches, which the callers
        // test for.
        for (StatusPair statusBytes : (Set<StatusPair>) DETAILED_STATUS_MESSAGES.keySet()) {
            if (statusBytes.getKeyByte() == status[status.length - 2] && statusBytes.getStatusByte() == status[status.length - 1])
                return (String) DETAILED_STATUS_MESSAGES.get(statusBytes);
        }
        return "";
    }

    /**
     * Get the Card Uid from the PICC.
     *
     * @return CardUid
     */
    private byte[] fetchCardUid() {
        try {
            byte[] uid;
            // The UID is cached after the first successful read, so later calls return the stored
            // array without card traffic even if the session has since ended.
            if (cardUid == null) {
                if (authenticated) {
                    // Command 0x51 goes out plain, but the reply is assembled as Enciphered with
                    // expectedLength 7. In ISO or AES sessions, transceive can then fall back to
                    // the first 7 bytes when trimming cut zero CRC bytes.
                    CommandFrame frame = new CommandFrame((byte) 0x51, this.getDefaultCommMode((byte) 0x51), getCommandSet());
                    ResponseAssembler response = new ResponseAssembler(CommMode.Enciphered, getCommandSet());
                    response.expectedLength = 7;
                    transceive(frame, response);
                    response.finish();
                    uid = response.data;
                    reader.getLogger().log(Logger.LogLevel.DEBUG, "", "getCardUID RESULT: " + cryptoUtils.toHexString(uid));
                    cardUid = uid;
                } else {
                    throw new CryptoException("getCardUID - authentication required");
                }
            } else {
                uid = cardUid;
            }

            return uid;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConfigException("Incomplete response");
        }
    }

    @Override
    public int getMemorySize() {
        // Sends the GetVersion command on every call and maps byte 5 of the reply: 0x10
        // TwoFiftySix, 0x12 FiveTwelveByte, 0x16 TwoK, 0x18 FourK, 0x1A EightK. Other codes, or a
        // reply of 5 bytes or fewer, keep the previous value, which starts as Unknown.
        byte[] data = getVersion();
        if (data.length > 5) {
            switch (data[5]) {
                case 0x10:
                    cardMemorySize = FrameSize.TwoFiftySix;
                    break;
                case 0x12:
                    cardMemorySize = FrameSize.FiveTwelveByte;
                    break;

                case 0x16:
                    cardMemorySize = FrameSize.TwoK;
                    break;
                case 0x18:
                    cardMemorySize = FrameSize.FourK;
                    break;
                case 0x1A:
                    cardMemorySize = FrameSize.EightK;
                    break;
                default:
                    break;
            }
        }
        return this.cardMemorySize.getSize();
    }

    /**
     * @return card uid
     */
    @Override
    public byte[] getCardUid() {
        // Delegates to fetchCardUid, which needs authentication only for the first read.
        return this.fetchCardUid();
    }

    /**
     * Immutable SW1/SW2 key for DETAILED_STATUS_MESSAGES. equals and hashCode both use the two
     * bytes, so HashMap lookups work by value.
     */
    static final class StatusPair {
        private final byte keyByte;
        private final byte statusByte;

        public StatusPair(byte keyByte, byte statusByte) {
            this.keyByte = keyByte;
            this.statusByte = statusByte;
        }

        public final byte getKeyByte() {
            return keyByte;
        }

        public final byte getStatusByte() {
            return statusByte;
        }


        @Override
        public final boolean equals(Object o) {
            boolean result = false;
            if (o != null) {
                StatusPair sb = (StatusPair) o;
                result = keyByte == sb.keyByte && statusByte == sb.statusByte;
            }
            return result;
        }

        @Override
        public final int hashCode() {
            // SW1 shifted into the high byte, SW2 masked into the low byte. 0x6A 0x82 gives
            // 0x6A82, while SW1 0x90 is sign-extended, so 0x90 0x00 gives 0xFFFF9000.
            return ((int) keyByte << 8 | statusByte & 255);
        }
    }

    static final class EmptyHolder {
    }

    /**
     * Int constants for the crypto helpers. aesCbcCrypt, desCbcCrypt and desEcbCrypt treat any
     * value other than ENCRYPT as decrypt.
     */
    static final class CryptoDirection {
        public static final int ENCRYPT = 1;
        public static final int DECRYPT = 2;

        protected CryptoDirection() {
        }
    }

    static {
        // Runs once at class load. Keys are autoboxed Byte values, so a lookup must pass a byte as
        // the checks above do; an int key would box to Integer and never match.
        STATUS_MESSAGES = new HashMap();
        STATUS_MESSAGES.put((byte) 0x00, "Operation OK");
        STATUS_MESSAGES.put((byte) 0x0C, "No Changes");
        STATUS_MESSAGES.put((byte) 0x0E, "Out of EEPROM");
        STATUS_MESSAGES.put((byte) 0x1C, "Illegal Command Code");
        STATUS_MESSAGES.put((byte) 0x1E, "Integrity Error");
        STATUS_MESSAGES.put((byte) 0x40, "No Such Key");
        STATUS_MESSAGES.put((byte) 0x7E, "Length Error");
        STATUS_MESSAGES.put((byte) 0x9D, "Permission Denied");
        STATUS_MESSAGES.put((byte) 0x9E, "Parameter Error");
        STATUS_MESSAGES.put((byte) 0xA0, "Application Not Found");
        STATUS_MESSAGES.put((byte) 0xA1, "Application Integrity Error");
        STATUS_MESSAGES.put((byte) 0xAE, "Authentication Error");
        STATUS_MESSAGES.put((byte) 0xAF, "Additional Frame");
        STATUS_MESSAGES.put((byte) 0xBE, "Boundary Error");
        STATUS_MESSAGES.put((byte) 0xC1, "Card Integrity Error");
        STATUS_MESSAGES.put((byte) 0xCA, "Command Aborted");
        STATUS_MESSAGES.put((byte) 0xCD, "Card Disabled Error");
        STATUS_MESSAGES.put((byte) 0xCE, "Count Error");
        STATUS_MESSAGES.put((byte) 0xDE, "Duplicate Error");
        STATUS_MESSAGES.put((byte) 0xEE, "EEPROM Error");
        STATUS_MESSAGES.put((byte) 0xF0, "File Not Found");
        STATUS_MESSAGES.put((byte) 0xF1, "File Integrity Error");
        // ISO status pairs. 90 00 is listed, but checkResponseBytes accepts SW1 0x90 before any
        // lookup.
        DETAILED_STATUS_MESSAGES = new HashMap();
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x62, (byte) 0x82), "End of file reached before reading Le bytes");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x65, (byte) 0x81), "Memory failure (unsuccessful updating)");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x67, (byte) 0x00), "Wrong length");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x69, (byte) 0x82), "File access not allowed");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x69, (byte) 0x85), "File empty / Access conditions not satisfied");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x6A, (byte) 0x82), "Wrong parameters P1 and/or P2 / Application not found / File not found");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x6A, (byte) 0x86), "Wrong parameters P1 and/or P2 / File not found");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x6A, (byte) 0x87), "Wrong parameters Lc inconsistent with P1-P2");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x6B, (byte) 0x00), "Wrong parameters P1 and/or P2 / Wrong length");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x6C, (byte) 0x00), "File not found / Wrong Le field");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x6D, (byte) 0x00), "Instruction not supported");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x6E, (byte) 0x00), "Wrong CLA");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x6F, (byte) 0x00), "No precise diagnostics");
        DETAILED_STATUS_MESSAGES.put(new StatusPair((byte) 0x90, (byte) 0x00), "Correct execution");
    }
}
