/*
 * Converts between byte arrays and uppercase hex text, returning a marker string or an empty array
 * instead of throwing on empty or malformed input.
 */
package com.ralvelor.support;

import java.util.Locale;

public final class HexUtils {

    static private byte zeroBuffer[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Only '0'-'9' and 'A'-'F' are recognised; lowercase and every other character map to 0, so
     * callers upper-case first, as fromHexString does.
     */
    public static byte hexDigitValue(char digit) {
        if (digit <= '9' && digit >= '0') {
            return (byte) (digit - '0');
        }

        if (digit <= 'F' && digit >= 'A') {
            return (byte) (digit - 'A' + 10);
        }

        return 0;
    }

    public static String toHexString(byte[] data) {
        return toFormattedHex(data, "0x", "");
    }

    public static String toFormattedHex(byte[] data, String lhs, String seperator) {
        String ret;
        if (data == null || data.length == 0) {
            ret = lhs + "[none]";
        } else {
            StringBuffer b = new StringBuffer();
            b.append(lhs);
            for (int i = 0; i < data.length - 1; i++) {
                // The separator follows every byte but the last, and %02X prints a byte as
                // unsigned, so -1 becomes FF; {0x3C, 0x00} with lhs '0x' and separator ' ' gives
                // '0x3C 00'.
                b.append(String.format("%02X%s", data[i], seperator));
            }

            ret = b.append(String.format("%02X", data[data.length - 1])).toString();
        }

        return ret;
    }

    public static byte[] pairToBytes(byte msb, byte lsb) {

        byte hexBytes[] = new byte[2];

        hexBytes[0] = msb;
        hexBytes[1] = lsb;

        return hexBytes;
    }

    public static byte[] fromHexString(String str) {
        byte[] out;
        if (str == null || (str.length() == 0)) {
            out = new byte[0];
        } else {
            str = str.replaceAll("\\s", "");
            // An odd length after whitespace is removed returns an empty array instead of dropping
            // a digit.
            if (((str.length() % 2) != 0)) {
                out = new byte[0];
            } else {
                char[] tmp = str.toUpperCase(Locale.ENGLISH).toCharArray();
                out = new byte[tmp.length / 2];

                for (int cnt = 0; cnt < out.length; cnt++) {
                    // Each pair becomes high*16+low: '3C' gives 3*16+12 = 60 = 0x3C, and 'FF'
                    // gives 255, which the byte cast stores as -1.
                    out[cnt] += (hexDigitValue(tmp[cnt << 1]) << 4) + hexDigitValue(tmp[(cnt << 1) + 1]);
                }
            }
        }

        return out;
    }
}
