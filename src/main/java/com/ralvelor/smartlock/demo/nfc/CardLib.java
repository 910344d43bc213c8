package com.ralvelor.smartlock.demo.nfc;

import android.util.Log;

import com.ralvelor.encoding.EncodingException;
import com.ralvelor.smartlock.demo.crypto.EcSigner;

import java.security.Security;
import java.util.Arrays;
import java.util.Date;

/**
 * This class implements small example of how the functionality of {@link EcSigner} could be used.
 * The processApdu method implements a dumb ISO14443-4 dialogue of a SmartLock.
 */
public class CardLib {

    public static Date startDate;
    public static Date endDate;
    public static Date expiryDate;

    private static byte[] tokenData;

    public final static byte[] selectApdu = ByteUtils.hexToBytes("00A4040C0707060504030201");

    public final static byte[] errorResponse = new byte[] {(byte) 0x68, (byte) 0x00 };
    public final static byte[] successResponse = new byte[]{ (byte) 0x90, (byte) 0x00 };
    public final static byte[] successWithResponse = new byte[] { (byte) 0x80, successResponse[0], successResponse[1] };

    private static boolean tokenValid = true;
    public static Integer tokenType = null;

    /**
     * Builds the response APDU for the given command APDU.
     * @param commandApdu the command APDU received from the reader
     * @return the response APDU
     */
    public static byte[] processApdu(final byte[] commandApdu) {
        byte[] responseApdu;
        try {
            // Only the first 11 of the 12 bytes of selectApdu are compared, so its last byte and
            // anything after it in the command are ignored.
            if (ByteUtils.regionMatches(commandApdu, 0, CardLib.selectApdu, 0, CardLib.selectApdu.length - 1)) {
                // This is a new selection
                // Build a new token
                CardLib.initTokenFromCard();
                if (CardLib.tokenValid) {
                    responseApdu = CardLib.successWithResponse;
                } else {
                    // Return the general error code 0x6800 as a card could also return if the APDU is invalid
                    responseApdu = CardLib.errorResponse;
                }
            }
            else if (CardLib.tokenValid) {
                // Is this a ReadBinary command?
                if (commandApdu.length == 5) {
                    // A 5-byte command is read with byte 3 as offset and byte 4 as length. For
                    // example, 00 B0 00 10 20 returns tokenData[16..48) followed by 90 00. A range
                    // past the end is padded with zeros. A negative byte or a start past the end
                    // throws and yields 6800.
                    byte offset = commandApdu[3];
                    byte le = commandApdu[4];
                    responseApdu =
                        ByteUtils.concat(
                            Arrays.copyOfRange(tokenData, offset, offset + le),
                            CardLib.successResponse);
                } else {
                    // APDU is not supported
                    // Return the general error code 0x6800 as a card could also return if the APDU is invalid
                    responseApdu = CardLib.errorResponse;
                }
            }
            else {
                responseApdu = CardLib.errorResponse;
            }
        } catch (Exception ce) {
            Log.d(CardLib.class.getName(), "CardLibException", ce);
            responseApdu = CardLib.errorResponse;
        }
        return responseApdu;
    }


    /**
     * On failure the token is marked invalid, so the select and later reads answer 68 00.
     */
    public static void initTokenFromCard() {
        try {
            tokenData = buildToken();
            CardLib.tokenValid = true;
        } catch (Exception ce) {
            Log.e("CardlibException", ce.getMessage(), ce);
            CardLib.tokenValid = false;
        }
    }

    /**
     * Builds the signed token according to the token type and dates that are set.
     * @return the token
     * @throws EncodingException if the token cannot be built
     */
    public static byte[] buildToken() throws EncodingException {
        // Requires a provider registered under the name "BC".
        final EcSigner signer = new EcSigner(Security.getProvider("BC"));
        final byte[] version;
        byte[] deviceType;
        int startTime;
        int endTime;
        int endExpiryTime;
        byte[] tokenData;

        // tokenType must be set: 1 and 3 use VERSION_2001 and the others VERSION_2002, while 1 and
        // 2 use ZERO_4 and the others ONE_4.
        boolean room201Pass =
            tokenType == 1 || tokenType == 3;
        version = room201Pass ? EcSigner.VERSION_2001 : EcSigner.VERSION_2002;
        deviceType =
            tokenType == 1 || tokenType == 2
                ? EcSigner.ZERO_4
                : EcSigner.ONE_4;
        // startDate and endDate must be set even for types 5 and 6, which do not use them. Seconds
        // beyond Integer.MAX_VALUE wrap to negative.
        startTime = (int) (startDate.getTime() / 1000);
        endTime = (int) (endDate.getTime() / 1000);

        switch (tokenType) {
            // Token with expiry date
            case 4:
                endExpiryTime = (int) (expiryDate.getTime() / 1000);
                tokenData = signer.sign(version, deviceType, startTime, endExpiryTime, true);
                break;
            case 5:
                tokenData = signer.signVersion2002();
                break;
            case 6:
                tokenData = signer.signVersion2001();
                break;
            default:
                // The second time argument is endTime here and the expiry time in case 4.
                tokenData = signer.sign(version, deviceType, startTime, endTime, false);
        }
        return tokenData;
    }

}
