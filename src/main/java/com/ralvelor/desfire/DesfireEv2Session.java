/*
 * Adds a session layer for the EV2 card type on top of the generic DESFire card logic. While
 * sessionActive is set, commands go out inside frames with header 0xC4 or 0xC6, and they are MACed
 * over the command byte, a two-byte little-endian command counter and the transaction id, with the
 * MAC cut to eight bytes. transceive is the central path: it protects the outgoing frame according
 * to its CommMode and sends all frames and follow-up requests. It then advances commandCounter,
 * refreshes cmdIv and rspIv, and checks, decrypts or strips the reply. sendCommand, verifyMac,
 * computeCommandMac and buildCrc32Command all read the same session fields, so a reply is checked
 * against the counter value set after its command was MACed. Without an active session, most
 * overrides defer to the superclass.
 */
package com.ralvelor.desfire;

import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.KeyType;
import com.ralvelor.nfc.ReaderSession;
import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.b.api.Key;
import com.ralvelor.b.api.Logger;
import com.ralvelor.desfire.FileTypes.BackupDataFile;
import com.ralvelor.desfire.FileTypes.CyclicRecordFile;
import com.ralvelor.desfire.FileTypes.FileSettings;
import com.ralvelor.desfire.FileTypes.FileType;
import com.ralvelor.desfire.FileTypes.LinearRecordFile;
import com.ralvelor.desfire.FileTypes.MasterFile;
import com.ralvelor.desfire.FileTypes.StandardDataFile;
import com.ralvelor.desfire.FileTypes.ValueFile;
import com.ralvelor.b.exception.ConfigException;
import com.ralvelor.b.exception.CryptoException;

import java.util.Arrays;

/**
 * Keeps its session state in its own fields next to the inherited card fields; resetSession and
 * selectApplication are the points where that state is dropped.
 */
final class DesfireEv2Session extends DesFireCard implements DesFireChannel {

    private static final byte[] EMPTY_BYTES = {};

    /**
     * Only the card type differs from the parent's setup; the session fields start at their
     * declared defaults, so the object starts with no session active.
     */
    DesfireEv2Session(final ReaderSession session) {
        super(session);
        cardType = CardType.DESFireEV2; //MIFARE DESFire EV2
    }

    /* Crypto Engine */
    private byte[] sessionData = null;

    /**
     * Returns the inherited and session fields to idle values, so the next command runs as an
     * unauthenticated Native exchange with no IVs, counter or transaction id. authenticateAES
     * calls it after an originality key is used at the card level.
     */
    private void resetSession() {
        //reset card variables
        applicationId = 0x000000;
        lastCommandFlag = 0x00;
        useCmdHighBit = 0x00;
        authMode = AuthMode.Native;
        keyNo = 0x00;
        iv = null;//Initialization vector
        authenticated = false;
        commandSet = CommandSet.Native;
        sessionActive = false;
        // The counter restarts at zero; session MACs include it as two little-endian bytes, so a
        // count left over from an earlier session would make the MACs differ from the card's.
        commandCounter = 0x00;
        transactionId = null;
        cmdIv = null;
        rspIv = null;
    }

    /**
     * Produces the MAC carried in frames. In a session, the 16-byte AES block from cryptBlock is
     * shortened by keeping bytes 1, 3, 5 up to 15 in order; for example, block b0..b15 yields b1
     * b3 b5 b7 b9 b11 b13 b15. Outside a session, the block is cut to eight bytes only under AES.
     */
    private byte[] computeSessionMac(final byte[] dataBytes) {
        byte[] result;

        if (sessionActive) {
            // Calculate DataBlock
            final byte[] macData = cryptBlock(dataBytes);

            // MAC t is now the odd-numbered bytes 1, 3, 5.... 13, 15.
            for (int i = 1, k = 0; k < 8; ++k, i += 2) {
                // Works in place because each write goes to index k while the read comes from
                // 2k+1, which is always ahead of any position already overwritten.
                macData[k] = macData[i];
            }

            //Will have only top 8 bytes
            result = Arrays.copyOfRange(macData, 0, 8);
        } else {
            // Without a session, ISO and Native modes return the whole result of cryptBlock.
            result = cryptBlock(dataBytes);

            if (authMode == AuthMode.AES) {
                result = Arrays.copyOfRange(result, 0, 8);
            }
        }
        return result;
    }

    /**
     * Chooses the primitive by authMode. ISO uses desEcb.verify with sessionKey and iv, and Native
     * uses computeCmac. AES uses aesEcb.encrypt with sessionKey2 in a session, or aesEcb.sign with
     * sessionKey and iv otherwise.
     */
    private byte[] cryptBlock(final byte[] dataBytes) {
        byte[] block = null;

        switch (authMode) {
            case ISO:
                block = desEcb.verify(sessionKey, dataBytes, iv);
                break;
            case AES:
                if (sessionActive) {
                    //re-set the IV
                    iv = new byte[16];
                    Arrays.fill(iv, (byte) 0x00);
                    block = aesEcb.encrypt(sessionKey2, dataBytes);
                } else {
                    block = aesEcb.sign(sessionKey, dataBytes, iv);
                }
                break;
            case Native:
                block = computeCmac(dataBytes);
                break;
        }

        return block;
    }

    /* Crypto Engine */
    /**
     * Pad data block depending on key type negotiated for current session
     *
     * @param data data to pad
     * @return the padded data
     */
    private byte[] padData(final byte[] data) {
        // Null or empty input comes back unchanged, so no padding block is added even in a
        // session.
        if (data == null || data.length == 0) {
            return data;
        }

        final int padding;

        // The block size is 16 under AES and 8 otherwise; the outer modulo turns an exact multiple
        // into zero padding. For example, 20 bytes under AES gives (16-4)%16 = 12 pad bytes, while
        // 32 bytes gives 0.
        if (authMode == AuthMode.AES) {
            padding = (16 - (data.length % 16)) % 16;
        } else {
            padding = (8 - (data.length % 8)) % 8;
        }

        if (padding > 0) {
            final byte[] newData = new byte[data.length + padding];
            System.arraycopy(data, 0, newData, 0, data.length);

            // In a session the first pad byte is 0x80 followed by zeros; outside a session the
            // padding is all zeros.
            if (sessionActive) {
                newData[data.length] = (byte) 0x80;
            }

            return newData;
        } else if (sessionActive) {
            final byte[] newData = new byte[data.length + 0x10];
            System.arraycopy(data, 0, newData, 0, data.length);
            newData[data.length] = (byte) 0x80;
            return newData;
        }

        return data;
    }

    /**
     * Internal method to map frame command to secure messaging equivalent
     *
     * @param command
     * @return
     */
    @Override
    final byte mapCommand(byte command) {
        // When maxKeyNo is below keyNoLimit, the five listed codes are translated and any other
        // command passes through unchanged; otherwise the superclass decides.
        if (maxKeyNo < keyNoLimit) {
            switch (command) {
                case (byte) 0xBB:
                    return (byte) 0xAB;
                case (byte) 0xBD:
                    return (byte) 0xAD;
                case (byte) 0xDB:
                    return (byte) 0xBA;
                case 0x3B:
                    return (byte) 0x8B;
                case 0x3D:
                    return (byte) 0x8D;
            }
        } else {
            return super.mapCommand(command);
        }

        return command;
    }

    /**
     * Internal method to compute communication mode for session
     *
     * @param fileSettings
     * @param command
     * @return
     */
    @Override
    final CommMode getCommunicationMode(final FileSettings fileSettings, byte command) {

        // The four codes that mapCommand produces are turned back into their source codes, so the
        // superclass applies the same access rules as for the unmapped command; for example, 0x8B
        // is looked up as 0x3B.
        switch (command) {
            case (byte) 0x8B:
                command = 0x3B;
                return super.getCommunicationMode(fileSettings, command);

            case (byte) 0x8D:
                command = 0x3D;
                return super.getCommunicationMode(fileSettings, command);

            case (byte) 0xAB:
                command = (byte) 0xBB;
                return super.getCommunicationMode(fileSettings, command);

            case (byte) 0xAD:
                command = (byte) 0xBD;
                return super.getCommunicationMode(fileSettings, command);

            // For these three codes, a readAccess of 0x0E yields Plain whether or not the session
            // is authenticated; any other value falls back to the file's configured commMode.
            case (byte) 0xBA:
            case (byte) 0xC8:
            case (byte) 0xDB:
                if (authenticated) {
                    if (fileSettings.readAccess == 0x0E) {
                        return CommMode.Plain;
                    }
                } else {
                    if (fileSettings.readAccess == 0x0E) {
                        return CommMode.Plain;
                    }
                }
                return fileSettings.commMode;
        }

        return super.getCommunicationMode(fileSettings, command);
    }

    /**
     * {@inheritDoc }
     *
     * @param appId
     */
    @Override
    public final void selectApplication(final int appId) {
        // Clearing sessionActive before the superclass selects the application means the select,
        // and the commands after it, run without session wrapping.
        sessionActive = false;
        super.selectApplication(appId);
    }

    /**
     * {@inheritDoc }
     *
     * @param fileNo
     * @param offset
     * @param data
     */
    @Override
    public final void writeData(final int fileNo, final int offset, final byte[] data) {
        // With an application selected and useCmdHighBit equal to 1, bit 0x80 is ORed into the
        // file number, so file 3 becomes 0x83. The byte cast makes the int passed on
        // sign-extended, so 0x83 arrives as -125. At application 0 the number is passed as given.
        super.writeData((applicationId != 0 && useCmdHighBit == 1) ? (byte) (fileNo | 0x80) : fileNo, offset, data);
    }

    /**
     * {@inheritDoc }
     *
     * @param fileNo
     * @param offset
     * @param data
     * @param cMode
     */
    @Override
    public final void writeDataWithComm(final int fileNo, final int offset, final byte[] data, final CommMode cMode) {
        // Applies the same file-number marking as writeData before the explicit communication mode
        // is used.
        super.writeDataWithComm((applicationId != 0 && useCmdHighBit == 1) ? (byte) (fileNo | 0x80) : fileNo, offset, data, cMode);
    }

    /**
     * {@inheritDoc }
     *
     * @param keyNo
     * @param authMode
     * @param keyType
     * @param key
     */
    @Override
    public final void authenticate(final int keyNo, final AuthMode authMode, final KeyType keyType, final Key key) {
        // The key number gets the same 0x80 marking as file numbers when an application is
        // selected and useCmdHighBit is 1.
        super.authenticate((applicationId != 0 && useCmdHighBit == 1) ? (byte) (keyNo | 0x80) : keyNo, authMode, keyType, key);
    }

    /**
     * Internal method for ISO authentication
     *
     * @param keyno - key number
     * @param keyType - Crypto key type
     * @param key - <code>Key</code> object encapsulating crypto key
     */
    @Override
    final void authenticateISO(final int keyno, final KeyType keyType, final Key key) {
        super.authenticateISO(keyno, keyType, key);
    }

    /**
     * {@inheritDoc }
     *
     * @param keyNo
     * @param keyType
     * @param oldKey
     * @param newKey
     * @param keyVersion
     */
    @Override
    public final void changeKey(final int keyNo, final KeyType keyType, final byte[] oldKey, final byte[] newKey, final byte keyVersion) {
        // wrappedCommand is cleared first; while it is false, buildKeyHeader defers to the
        // superclass, and buildCrc32Command and sendCommand use 0xC4 rather than 0xC6.
        try {
            final ResponseAssembler response;
            wrappedCommand = false;
            response = changeKeyHelper(0, keyNo, oldKey, newKey, keyVersion, keyType);
            response.finish();
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "changeKey RESULT:SUCCESS");
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new ConfigException("Incomplete response received from PICC.");
        }
    }

    /* Session Related Variables */
    private int useCmdHighBit = 0;
    /**
     * Switches most overrides between session handling and the superclass behaviour; resetSession
     * and selectApplication clear it.
     */
    private boolean sessionActive = false;
    /**
     * Included in every session MAC input right after the counter; resetSession sets it to null.
     */
    private byte[] transactionId = null;
    /**
     * Mixed into session MACs as two little-endian bytes; for example, 258 is encoded as 02 01.
     * transceive and sendCommand advance it after an exchange.
     */
    private int commandCounter = 0; //Initial value
    /**
     * AES key that cryptBlock uses for session MACs, separate from the inherited sessionKey used
     * outside a session.
     */
    private Key sessionKey2 = null;
    /**
     * Recomputed together with rspIv after each counted exchange, each by aesCbcCrypt with the
     * shared iv zeroed just before.
     */
    private byte[] cmdIv = null;
    private byte[] rspIv = null;
    private int lastCommandFlag = 0;
    /**
     * Selects 0xC6 over 0xC4 as the wrapping command byte, and enables the masked key byte in
     * buildKeyHeader.
     */
    private boolean wrappedCommand = false;

    /**
     * Internally called for AES authentication
     *
     * @param keyno
     * @param key
     */
    @Override
    final void authenticateAES(int keyno, final Key key) {
        // Originality keys are key numbers 1 to 4 while application 0 is selected; the test runs
        // before the key number is altered, so the 0x80 marking cannot affect it.
        final boolean originalityKey = (applicationId == 0) && (keyno == 1 || keyno == 2 || keyno == 3 || keyno == 4);
        // For example, key 1 inside an application with useCmdHighBit set becomes 0x81.
        keyno = (applicationId != 0 && useCmdHighBit == 1) ? (byte) (keyno | 0x80) : keyno;
        super.authenticateAES(keyno, key);
        // resetSession also clears authenticated, so commands after an originality-key
        // authentication run unauthenticated and without session wrapping.
        if (originalityKey) {
            //reset previous card mode and it's variables
            resetSession();
        }
    }

    /**
     * {@inheritDoc }
     *
     * @param fileNo
     * @param data
     * @param fileSettings
     */
    @Override
    public final void createFile(final int fileNo, final byte[] data, final FileSettings fileSettings) {
        try {
            // Application id 0 means no application is selected, so creation fails before anything
            // is sent; past this check, only useCmdHighBit decides the 0x80 marking.
            if (applicationId == 0x000000) {
                throw new CryptoException("createFile - Please Select the Application");
            }
            super.createFile((useCmdHighBit == 1) ? (byte) (fileNo | 0x80) : fileNo, data, fileSettings);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new ConfigException("Incomplete response received from PICC.");
        }
    }

    /**
     * Internal method to encrypt frame data with current session key.
     *
     * @param frame
     */
    @Override
    final void encryptPayload(final CommandFrame frame) {
        // Frames in the ISO command set are encrypted only when their first header byte is 0x90;
        // other ISO frames leave the method unchanged.
        if ((frame.commandSet == CommandSet.ISO) && (frame.header[0] != (byte) 0x90)) {
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Encryption not in ISO command set supported");
            return;
        }

        switch (authMode) {
            case AES:

                // In an AES session, the data is padded through cipherBlocks with
                // PaddingMode.METHOD2, then encrypted with encryptBytes. The MAC trailer is then
                // computed over the encrypted data.
                if (sessionActive) {
                    frame.data = aesEcb.cipherBlocks(frame.data, CipherEngine.PaddingMode.METHOD2, 0);

                    // When padding yields null, only the MAC trailer is set and the superclass
                    // encryption step is skipped.
                    if (frame.data == null) {
                        frame.trailer = computeCommandMac(frame);
                        return;
                    }

                    frame.data = encryptBytes(frame.data);
                    frame.trailer = computeCommandMac(frame);
                }
                break;
        }

        // Runs for every mode other than AES, for AES outside a session, and after the AES session
        // branch when data was present.
        super.encryptPayload(frame);
    }

    /**
     * {@inheritDoc }
     *
     * @param frame
     * @param payload
     */
    @Override
    final void transceive(final CommandFrame frame, final ResponseAssembler payload) {
        // Carries one command through protection, transport, session update and reply checking.
        // The order matters: the command MAC uses the counter before the increment, and the reply
        // MAC uses the value after it.
        byte[] response, request;

        // Enciphered frames are encrypted, MACed frames get a trailer unless chained, and Plain
        // frames get one only in an authenticated session whose mode is not Native.
        switch (frame.commMode) {
            case Enciphered:
                encryptPayload(frame);
                break;

            case MACed:
                if (!frame.chained) {
                    frame.trailer = computeCommandMac(frame);
                }

                break;

            case Plain:

                if (authMode != AuthMode.Native && authenticated) {
                    if (sessionActive) {
                        frame.trailer = computeCommandMac(frame);
                    } else {
                        // Outside a session, the returned MAC is discarded, so the Plain frame
                        // goes out without a trailer.
                        computeCommandMac(frame);
                    }
                }
                break;
        }

        // Each command frame is sent in turn, and each card reply is added to payload.
        while (frame.moreFrames) {
            request = frame.nextFrame();

            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "cmd transmitting..." + cryptoUtils.toHexString(request));
            response = reader.getReader().transceive(request);
            reader.getLogger().log(Logger.LogLevel.DEBUG, "", "rsp reciving..." + cryptoUtils.toHexString(response));

            payload.addFrame(response);
        }

        // Follow-up requests, the counter step and reply checks run when the card has stopped
        // asking for more or has already returned data; a reply that only signals more frames
        // without data skips all of them.
        if (!payload.moreFrames || (payload.data != null && payload.data.length != 0)) {
            while (payload.moreFrames) {
                request = payload.buildRequest();

                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "requesting additional response..." + cryptoUtils.toHexString(request));
                response = reader.getReader().transceive(request);
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "additional resp reciving..." + cryptoUtils.toHexString(response));
                payload.addFrame(response);
            }

            // The counter is advanced before the reply MAC is checked. A command MACed at counter
            // 5 therefore has its reply checked against 6.
            if (sessionActive) {

                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Befor Incrementing the Command Counter.." + commandCounter);
                commandCounter++;
                reader.getLogger().log(Logger.LogLevel.DEBUG, "", "After Incrementing the Command Counter.." + commandCounter);

                byte[] temp = cryptoUtils.concatAll();

                //Calculate IVcmd
                Arrays.fill(iv, (byte) 0x00);
                cmdIv = super.aesCbcCrypt(temp, CryptoDirection.ENCRYPT);

                //Reset
                temp = cryptoUtils.concatAll();

                //Calculate IVresp
                Arrays.fill(iv, (byte) 0x00);
                rspIv = super.aesCbcCrypt(temp, CryptoDirection.ENCRYPT);
            }

            // Only a reply with data is processed further; an empty reply passes without any MAC
            // or checksum check.
            if (payload.data != null && payload.data.length != 0) {
                switch (payload.commMode) {

                    case Enciphered:
                        int dataLength;

                        // In a session, the MAC is verified on the still-encrypted reply, and
                        // verifyMac also removes the eight MAC bytes before decryption.
                        if (sessionActive) {
                            if (!verifyMac(payload)) {
                                throw new SecurityException("transceive - Invalid MAC");
                            }

                            //decrypt -> Aes
                            payload.data = decryptBytes(payload.data);

                            // Trims trailing zeros: the loop always drops the last byte, then goes
                            // on while the new final byte is zero. For example, data ending 41 80
                            // 00 00 keeps up to 41 80, leaving the 0x80 for the expectedLength cut
                            // below.
                            dataLength = payload.data.length;
                            if (dataLength != 0) {
                                do {
                                    dataLength--;
                                } while (payload.data[dataLength - 1] == 0);
                            }

                            payload.data = Arrays.copyOfRange(payload.data, 0, dataLength);

                            // When the caller knows the reply length, the result is cut to exactly
                            // that many bytes.
                            if (payload.expectedLength != -1) {
                                payload.data = Arrays.copyOfRange(payload.data, 0, payload.expectedLength);
                            }
                        } else {
                            //decrypt
                            payload.data = decryptBytes(payload.data);

                            // The same backwards zero trim runs outside a session, but it never
                            // shrinks the data below two bytes.
                            dataLength = payload.data.length;
                            if (dataLength != 0) {
                                do {
                                    if (dataLength <= 2) {
                                        break;
                                    }
                                    dataLength--;
                                } while (payload.data[dataLength - 1] == 0);
                            }

                            payload.data = Arrays.copyOfRange(payload.data, 0, dataLength);

                            // Native mode expects a CRC16 in the last two kept bytes; it is
                            // validated over the trimmed data, then removed.
                            if (authMode == AuthMode.Native) {
                                if (!cryptoUtils.isCrc16Valid(payload.data)) {
                                    throw new SecurityException("transceive - Invalid Checksum");
                                }

                                payload.data = Arrays.copyOfRange(payload.data, 0, dataLength - 0x02);
                            } else {
                                // CRC trailer
                                if (ReaderSession.getDefaultCodec().isCrc32Valid(ReaderSession.getDefaultCodec().concatAll(new byte[][]{
                                    Arrays.copyOfRange(payload.data, 0, payload.data.length - 0x04),
                                    {payload.sw2},
                                    Arrays.copyOfRange(payload.data, payload.data.length - 0x04, payload.data.length)}))) {
                                    // The CRC32 is taken over the data without its last four
                                    // bytes, then sw2, then those four bytes; when that is valid,
                                    // the four CRC bytes are dropped.
                                    payload.data = Arrays.copyOfRange(payload.data, 0, dataLength - 0x04);
                                } else if (payload.expectedLength != -1 && ReaderSession.getDefaultCodec().isCrc32Valid(ReaderSession.getDefaultCodec().concatAll(new byte[][]{
                                    Arrays.copyOfRange(payload.data, 0, payload.expectedLength),
                                    {payload.sw2},
                                    Arrays.copyOfRange(payload.data, payload.expectedLength, payload.expectedLength + 0x04)}))) {
                                    // the expected length is known: CRC bytes of 00 that were cut with the padding come back
                                    payload.data = Arrays.copyOfRange(payload.data, 0, payload.expectedLength);
                                } else {
                                    // Reached when neither the trimmed end nor the expectedLength
                                    // position gives a valid CRC32 over data, sw2 and CRC.
                                    throw new SecurityException("transceive - Invalid Checksum");
                                }
                            }
                        }

                        break;

                    case MACed:
                        // MACed replies are MAC-checked only in these cases: data length equal to
                        // expectedLength minus 8 or minus 4, a command set other than ISO, or sw1
                        // equal to 0x91. An ISO reply that fails all four is accepted unchecked.
                        if (payload.data.length == payload.expectedLength - 0x08 ||
                                payload.data.length == payload.expectedLength - 0x04 ||
                                commandSet != CommandSet.ISO ||
                                payload.sw1 == (byte) 0x91) {
                            if (!verifyMac(payload)) {
                                throw new SecurityException("transceive - Invalid MAC");
                            }
                        }
                        break;

                    case Plain:

                        // Plain replies in an authenticated state whose mode is not Native need a
                        // valid MAC, matching the trailer rule used for Plain commands.
                        if (authMode != AuthMode.Native && authenticated) {
                            if (!verifyMac(payload)) {
                                throw new SecurityException("transceive - Invalid MAC");
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * {@inheritDoc }
     *
     * @param fileId
     * @param fileSettings
     */
    @Override
    final void createFileIntern(final byte[] fileId, final FileSettings fileSettings) {

        ResponseAssembler payload;

        // TransactionMac files are sent as command 0xCE with the file id followed by MasterFile's
        // key encoding; the cast means settings of this type that are another class throw
        // ClassCastException. Other file types take the superclass path.
        if (fileSettings.fileType == FileType.TransactionMac) {
            byte[] tempData = Arrays.copyOf(fileId, fileId.length);

            //Key Encoding
            tempData = cryptoUtils.concatAll(tempData, MasterFile.encodeKeyData((MasterFile) fileSettings));

            // Request and reply are fixed to Plain whatever the session state.
            final CommandFrame frame = new CommandFrame((byte) 0xCE, tempData, CommMode.Plain, commandSet);

            payload = new ResponseAssembler(CommMode.Plain, commandSet);
            transceive(frame, payload);
            payload.finish();
        } else {
            super.createFileIntern(fileId, fileSettings);

        }
    }

    /**
     * {@inheritDoc }
     *
     * @param command
     * @param appOrKey
     * @param keyType
     * @return
     */
    @Override
    final byte[] buildKeyHeader(final byte command, byte appOrKey, final KeyType keyType) {
        // Only wrapped commands get the masked key byte. At application 0, AES keys are ORed with
        // aesMask and three-key 3DES keys with threeKeyMask; other key types, and keys inside an
        // application, keep the number as given.
        if (!wrappedCommand) {
            return super.buildKeyHeader(command, appOrKey, keyType);
        }

        switch (keyType) {
            case AES128:
                if (applicationId == 0x000000) {
                    appOrKey = (byte) (aesMask | appOrKey);
                }
                break;
            case THREE_KEY_THREEDES:
                if (applicationId == 0) {
                    appOrKey = (byte) (threeKeyMask | appOrKey);
                }
                break;

            case THREEDES:
            case TWO_KEY_THREEDES:
                break;
        }

        return new byte[]{command, appOrKey};
    }

    /**
     * Wrap an existing command for secure messaging
     *
     * @param changedKeyNo
     * @param header
     * @param newKey
     * @param keyVersion
     * @param currentKey
     * @param appendVersion
     * @return
     */
    @Override
    final byte[] buildCrc32Command(final byte changedKeyNo, final byte[] header, final byte[] newKey, final byte keyVersion, final byte[] currentKey, final boolean appendVersion) {

        // Without a session, the superclass builds the command. In a session, the result is
        // header, ciphertext and an eight-byte session MAC. The MAC covers the wrapping command
        // byte, the counter, the transaction id, the header and the ciphertext.
        if (!sessionActive) {
            return super.buildCrc32Command(changedKeyNo, header, newKey, keyVersion, currentKey, appendVersion);

        } else if (changedKeyNo == keyNo) {

            // Changing the key used for the current authentication sends the new key without XOR
            // or CRC32; only the optional version byte is appended.
            byte[] tempData = appendVersion ? cryptoUtils.appendByte(newKey, keyVersion) : newKey;
            //Encrypt data -> AES
            final byte[] encrypted = encryptBytes(padData(tempData));

            //Full command to be maced!
            if (wrappedCommand) {
                // The MAC input starts with the same wrapping command byte that sendCommand puts
                // on the wire for the current wrappedCommand value.
                tempData = cryptoUtils.concatAll(new byte[]{(byte) 0xC6}, cryptoUtils.toLittleEndian(commandCounter, 2), transactionId, header, encrypted);
            } else {
                tempData = cryptoUtils.concatAll(new byte[]{(byte) 0xC4}, cryptoUtils.toLittleEndian(commandCounter, 2), transactionId, header, encrypted);
            }

            //Calculate Mac
            final byte[] macbytes = computeSessionMac(tempData);

            return cryptoUtils.concatAll(header, cryptoUtils.concatAll(encrypted, macbytes));

        } else {
            //compute crc32
            final int checkSum = cryptoUtils.crc32(newKey);

            // XOR the current key
            if (currentKey.length == 0x08) {
                // The CRC32 was taken over the new key before this XOR, and the XOR changes the
                // caller's newKey array in place. An eight-byte current key is repeated, so byte 9
                // of a 16-byte new key uses currentKey[1].
                for (int i = 0; i < newKey.length; i++) {
                    newKey[i] = (byte) (newKey[i] ^ currentKey[i % 8]);
                }
            } else {
                for (int i = 0; i < newKey.length; i++) {
                    newKey[i] = (byte) (newKey[i] ^ currentKey[i]);
                }
            }

            // The CRC32 is appended least-significant byte first; for example, 0x11223344 adds 44
            // 33 22 11.
            byte[] tempData = appendVersion ? cryptoUtils.appendByte(newKey, keyVersion) : newKey;
            //Append with Command CRC32
            tempData = cryptoUtils.concatAll(tempData, new byte[]{
                (byte) checkSum,
                (byte) (checkSum >> 8),
                (byte) (checkSum >> 16),
                (byte) (checkSum >> 24)});

            //Encrypt data -> AES
            final byte[] encrypted = encryptBytes(padData(tempData));

            //Full command to be maced!
            if (wrappedCommand) {
                tempData = cryptoUtils.concatAll(new byte[]{(byte) 0xC6}, cryptoUtils.toLittleEndian(commandCounter, 2), transactionId, header, encrypted);
            } else {
                tempData = cryptoUtils.concatAll(new byte[]{(byte) 0xC4}, cryptoUtils.toLittleEndian(commandCounter, 2), transactionId, header, encrypted);
            }

            //Calculate Mac
            final byte[] maced = computeSessionMac(tempData);

            return cryptoUtils.concatAll(header, cryptoUtils.concatAll(encrypted, maced));
        }
    }

    /**
     * {@inheritDoc }
     *
     * @param fileno
     * @return
     */
    @Override
    public final FileSettings getFileSettings(final int fileno) {
        try {
            if (applicationId == 0x000000) {
                throw new CryptoException("getFileSettings - Please Select the Application");
            }

            // Only useCmdHighBit is tested because application 0 was rejected above; with the bit
            // set, file 2 is sent as 0x82.
            final int temp = (useCmdHighBit == 1) ? (byte) (fileno | 0x80) : fileno;

            final CommandFrame frame = new CommandFrame((byte) 0xF5, new byte[]{
                (byte) temp
            }, getDefaultCommMode((byte) 0xF5), commandSet);

            // Request and reply share the session-aware default mode, so in a session the 0xF5
            // reply is MAC-checked by transceive.
            final ResponseAssembler payload = new ResponseAssembler(getDefaultCommMode((byte) 0xF5), commandSet);

            transceive(frame, payload);
            final byte[] data = payload.data;
            payload.finish();

            // Byte 0 is the file type, byte 1 the communication mode, and bytes 3 and 2 hold
            // access nibbles (byte 3 first, high nibble before low). Type-specific fields start at
            // byte 4.
            switch (FileType.fromCode(data[0])) {
                case DataBackup:
                    // Bit 0x80 of byte 1 marks extra entries: the low two bits then give the mode,
                    // and a count follows the fixed fields with count times two bytes after it.
                    // For example, count 2 at byte 7 reads bytes 8 to 11.
                    if ((data[0x01] & (byte) 0x80) != 0) {
                        return new BackupDataFile(
                            CommMode.fromCode((byte) (data[0x01] & 0x03)),
                            (byte) ((data[0x03] >> 4) & 0x0F),
                            (byte) (data[0x03] & 0x0F),
                            (byte) ((data[0x02] >> 4) & 0x0F),
                            (byte) (data[0x02] & 0x0F),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x04, 0x07)),
                            data[0x07],
                            Arrays.copyOfRange(data, 0x08, data[0x07] * 0x02 + 0x08));
                    } else {
                        return new BackupDataFile(
                            CommMode.fromCode(data[0x01]),
                            (byte) ((data[0x03] >> 4) & 0x0F),
                            (byte) (data[0x03] & 0x0F),
                            (byte) ((data[0x02] >> 4) & 0x0F),
                            (byte) (data[0x02] & 0x0F),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x04, 0x07)));
                    }
                case DataStandard:
                    if ((data[0x01] & (byte) 0x80) != 0) {
                        return new StandardDataFile(
                            CommMode.fromCode((byte) (data[0x01] & 0x03)),
                            (byte) ((data[0x03] >> 4) & 0x0F),
                            (byte) (data[0x03] & 0x0F),
                            (byte) ((data[0x02] >> 4) & 0x0F),
                            (byte) (data[0x02] & 0x0F),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x04, 0x07)),
                            data[0x07],
                            Arrays.copyOfRange(data, 0x08, data[0x07] * 0x02 + 0x08));
                    } else {
                        return new StandardDataFile(
                            CommMode.fromCode(data[0x01]),
                            (byte) ((data[0x03] >> 4) & 0x0F),
                            (byte) (data[0x03] & 0x0F),
                            (byte) ((data[0x02] >> 4) & 0x0F),
                            (byte) (data[0x02] & 0x0F),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x04, 0x07)));
                    }
                // Value files carry three four-byte fields at 4, 8 and 12, and flags at byte 16
                // whose bits 0 and 1 become two booleans. When marked, the count is at 17 with
                // entries from 18.
                case Value:
                    if ((data[0x01] & (byte) 0x80) != 0) {
                        return new ValueFile(
                            CommMode.fromCode((byte) (data[0x01] & 0x03)),
                            (byte) ((data[0x03] >> 4) & 0x0F),
                            (byte) (data[0x03] & 0x0F),
                            (byte) ((data[0x02] >> 4) & 0x0F),
                            (byte) (data[0x02] & 0x0F),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x04, 0x08)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x08, 0x0C)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x0C, 0x10)),
                            ((data[0x10] & 0x01) == 0x01),
                            ((data[0x10] & 0x02) == 0x02),
                            data[0x11],
                            Arrays.copyOfRange(data, 0x12, data[0x11] * 0x02 + 0x12));
                    } else {
                        return new ValueFile(
                            CommMode.fromCode(data[0x01]),
                            (byte) ((data[0x03] >> 4) & 0x0F),
                            (byte) (data[0x03] & 0x0F),
                            (byte) ((data[0x02] >> 4) & 0x0F),
                            (byte) (data[0x02] & 0x0F),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x04, 0x08)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x08, 0x0C)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x0C, 0x10)),
                            ((data[0x10] & 0x01) == 0x01),
                            ((data[0x10] & 0x02) == 0x02));
                    }
                // Record files have three three-byte fields at 4, 7 and 10; when marked, the count
                // is at 13 with entries from 14.
                case RecordCyclic:
                    if ((data[0x01] & (byte) 0x80) != 0) {
                        return new CyclicRecordFile(
                            CommMode.fromCode((byte) (data[0x01] & 0x03)),
                            (byte) ((data[0x03] >> 4) & 0x0F),
                            (byte) (data[0x03] & 0x0F),
                            (byte) ((data[0x02] >> 4) & 0x0F),
                            (byte) (data[0x02] & 0x0F),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x04, 0x07)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x07, 0x0A)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x0A, 0x0D)),
                            data[0x0D],
                            Arrays.copyOfRange(data, 0x0E, data[0x0D] * 0x02 + 0x0E));
                    } else {
                        return new CyclicRecordFile(
                            CommMode.fromCode(data[0x01]),
                            (byte) ((data[0x03] >> 4) & 0x0F),
                            (byte) (data[0x03] & 0x0F),
                            (byte) ((data[0x02] >> 4) & 0x0F),
                            (byte) (data[0x02] & 0x0F),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x04, 0x07)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x07, 0x0A)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x0A, 0x0D)));
                    }
                case RecordLinear:
                    if ((data[0x01] & (byte) 0x80) != 0) {
                        return new LinearRecordFile(
                            CommMode.fromCode((byte) (data[0x01] & 0x03)),
                            (byte) ((data[0x03] >> 4) & 0x0F),
                            (byte) (data[0x03] & 0x0F),
                            (byte) ((data[0x02] >> 4) & 0x0F),
                            (byte) (data[0x02] & 0x0F),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x04, 0x07)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x07, 0x0A)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x0A, 0x0D)),
                            data[13],
                            Arrays.copyOfRange(data, 14, data[13] * 2 + 14));
                    } else {
                        return new LinearRecordFile(
                            CommMode.fromCode(data[0x01]),
                            (byte) ((data[0x03] >> 4) & 0x0F),
                            (byte) (data[0x03] & 0x0F),
                            (byte) ((data[0x02] >> 4) & 0x0F),
                            (byte) (data[0x02] & 0x0F),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x04, 0x07)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x07, 0x0A)),
                            cryptoUtils.bytesToInt(Arrays.copyOfRange(data, 0x0A, 0x0D)));
                    }
                default:
                    throw new CryptoException("getFileSettings - invalid file type. Should not happen.");
            }
        } catch (ArrayIndexOutOfBoundsException exception) {
            throw new ConfigException("Incomplete response received from PICC.");
        }
    }

    /**
     * Internal method to compute default communication mode for session
     *
     * @param command
     * @return
     */
    @Override
    final CommMode getDefaultCommMode(final byte command) {
        // In a session, the listed codes are MACed and 0x51 is Enciphered; other codes, and every
        // command outside a session, use the superclass default.
        if (sessionActive) {
            switch (command) {
                case (byte) 0xC0:
                case (byte) 0xC1:
                case (byte) 0xCA:
                case (byte) 0xCB:
                case (byte) 0xCC:
                case (byte) 0xCD:
                case (byte) 0xDA:
                case (byte) 0xDF:
                case (byte) 0xF5:
                case (byte) 0xFC:
                case 0x45:
                case 0x64:
                case 0x6A:
                    return CommMode.MACed;

                case 0x51:
                    return CommMode.Enciphered;
            }
        }

        return super.getDefaultCommMode(command);
    }

    /**
     * Internal method to send a message
     *
     * @param command
     * @return
     */
    @Override
    final ResponseAssembler sendCommand(final byte[] command) {
        // Outside a session, the superclass sends the bytes. In a session, the whole command
        // becomes the data of a Plain frame with command byte 0xC6 or 0xC4, with no trailer added
        // here and no logging.
        if (!sessionActive) {
            return super.sendCommand(command);
        }

        final CommandFrame frame = new CommandFrame(wrappedCommand ? (byte) 0xC6 : (byte) 0xC4, command, CommMode.Plain, getCommandSet());
        final ResponseAssembler payload = new ResponseAssembler(CommMode.Plain, getCommandSet());

        byte[] response, request;

        while (frame.moreFrames) {
            request = frame.nextFrame();
            response = reader.getReader().transceive(request);

            payload.addFrame(response);
        }

        while (payload.moreFrames) {
            request = payload.buildRequest();
            response = reader.getReader().transceive(request);

            payload.addFrame(response);
        }
        payload.finish();

        // The counter advances only when the reply carried data. transceive instead advances it
        // for every completed session exchange.
        if (sessionActive && payload.data != null) {
            ++commandCounter;

            byte[] temp = cryptoUtils.concatAll();

            //Calculate IVcmd
            Arrays.fill(iv, (byte) 0x00);
            cmdIv = super.aesCbcCrypt(temp, CryptoDirection.ENCRYPT);

            //Reset
            temp = cryptoUtils.concatAll();

            //Calculate IVresp
            Arrays.fill(iv, (byte) 0x00);
            rspIv = super.aesCbcCrypt(temp, CryptoDirection.ENCRYPT);
        }

        return payload;
    }

    /**
     * Internal method to verify MAC received from PICC
     *
     * @param payload
     * @return
     */
    @Override
    final boolean verifyMac(final ResponseAssembler payload) {
        // Returns false for a null payload; under AES it also returns false for data shorter than
        // eight bytes, which leaves no room for a MAC.
        if (payload == null) {
            return false;
        }

        byte[] macedData;

        switch (authMode) {
            case AES:

                if (payload.data == null || payload.data.length < 0x08) {
                    return false;
                }

                // The last eight bytes are the received MAC; the expected MAC covers sw2, the
                // counter, the transaction id and the remaining data. For example, 20 bytes of
                // data give 12 content bytes and 8 MAC bytes.
                if (sessionActive) {

                    final byte[] rspMacBytes = Arrays.copyOfRange(payload.data, payload.data.length - 0x08, payload.data.length);

                    macedData = cryptoUtils.concatWithByte(payload.sw2, cryptoUtils.toLittleEndian(commandCounter, 2), transactionId,
                        Arrays.copyOfRange(payload.data, 0, payload.data.length - 0x08));

                    final byte[] rspMac = computeSessionMac(macedData);

                    if (Arrays.equals(rspMac, rspMacBytes)) {

                        // On a match, the MAC bytes are removed so callers see only the content;
                        // on a mismatch, the data is left as received.
                        payload.data = Arrays.copyOfRange(payload.data, 0, payload.data.length - rspMac.length);
                        return true;
                    }
                    return false;
                }
                break;
        }

        // Modes other than AES, and AES outside a session, use the superclass check.
        return super.verifyMac(payload);
    }

    /**
     * Compute the MAC bytes associated with a command frame
     *
     * @param frame
     */
    @Override
    final byte[] computeCommandMac(final CommandFrame frame) {
        // In an AES session, the MAC input is getHeaderByte, the counter and the transaction id,
        // then frame-dependent bytes. Native frames add the rest of the header and the data, or
        // nothing for a bare one-byte command. ISO frames with a header longer than five bytes add
        // the header from byte 5 on plus the data; shorter ISO headers add the data only.
        byte[] macedData;

        byte[] saveData = frame.data;
        byte[] trailer = null;

        switch (authMode) {
            case AES:
                if (sessionActive) {
                    //For Native compute mac
                    if (frame.commandSet == CommandSet.Native) {
                        if (frame.header.length == 1 && frame.data == null) {

                            macedData = cryptoUtils.concatWithByte(frame.getHeaderByte(), cryptoUtils.toLittleEndian(commandCounter, 2), transactionId);
                        } else {
                            macedData = cryptoUtils.concatWithByte(frame.getHeaderByte(), cryptoUtils.toLittleEndian(commandCounter, 2), transactionId, Arrays.copyOfRange(frame.header, 1, frame.header.length), frame.data);
                        }
                        reader.getLogger().log(Logger.LogLevel.DEBUG, "", "Mac Input Data.." + macedData.length + " " + cryptoUtils.toHexString(macedData));
                        trailer = computeSessionMac(macedData);
                    } else if (frame.header.length > 0x05 && frame.commandSet == CommandSet.ISO) {
                        macedData = cryptoUtils.concatWithByte(frame.getHeaderByte(), cryptoUtils.toLittleEndian(commandCounter, 2), transactionId, Arrays.copyOfRange(frame.header, 5, frame.header.length), frame.data);
                        trailer = computeSessionMac(macedData);

                    } else if (frame.header.length <= 0x05 && frame.commandSet == CommandSet.ISO) {
                        macedData = cryptoUtils.concatWithByte(frame.getHeaderByte(), cryptoUtils.toLittleEndian(commandCounter, 2), transactionId, frame.data);
                        trailer = computeSessionMac(macedData);
                    }
                    frame.data = saveData;
                    return trailer;
                }
        }

        // Modes other than AES, and AES outside a session, fall through to the superclass MAC.
        return super.computeCommandMac(frame);
    }

}
