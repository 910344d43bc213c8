package com.ralvelor.smartlock.demo.nfc;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.spec.IvParameterSpec;

/**
 * Utility class which contains some basic operations on Byte Arrays.
 */
public final class ByteUtils {

    private static final char[] hexChars = "0123456789ABCDEF".toCharArray();

    private final static SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private final static byte[] zeroBlock = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private final static IvParameterSpec zeroIv = new IvParameterSpec(zeroBlock);

    /**
     * Private constructor to prevent instantiation.
     */
    private ByteUtils() {
    }

    /**
     * Method similar to Objects#requireNonNull.
     *
     * Checks if a value is null, and throws an exception if it is.
     * @param value the value to check
     * @param parameterName the name of the parameter from the calling method
     */
    public static <T> T requireNonNull(final T value, final String parameterName) {
        // The name is checked first, so a null name throws even when the value is set.
        if (parameterName == null) {
            throw new IllegalArgumentException(String.format("The parameter '%s' must not be null.", "parameterName"));
        }
        if (value == null) {
            throw new IllegalArgumentException(String.format("The parameter '%s' is not set.", parameterName));
        }
        return value;
    }

    /**
     * Convenient method for converting byte array to String of hex values.
     *
     * @param vals A byte array
     * @return the given array as a string of hex values
     */
    public static String toHex(final byte... vals) {
        // Checked only when assertions are enabled. Otherwise a null array throws
        // NullPointerException on the next line.
        assert vals != null;
        final int nVal = vals.length;
        int retValpos = 0;

        // Two characters per byte, uppercase, no separators. For example, {0x0A, (byte) 0xFF}
        // gives "0AFF".
        final char[] retVal = new char[nVal << 1];

        for (int i = 0; i < nVal; i++) {
            // Masking before the shift keeps negative bytes from sign-extending into an index
            // outside 0..15.
            retVal[retValpos++] = ByteUtils.hexChars[(vals[i] & 0xF0) >>> 4];
            retVal[retValpos++] = ByteUtils.hexChars[vals[i] & 0x0F];
        }

        return String.valueOf(retVal);
    }

    /**
     * Tests if two array regions are equal
     *
     * @param a Byte array containing region
     * @param aOffset The starting offset of the subregion in a
     * @param b Byte array containing region
     * @param bOffset The starting offset of the subregion in b
     * @param length The number of bytes to test for equality
     * @return True if the region is equal, false otherwise.
     */
    public static boolean regionMatches(
        final byte[] a,
        final int aOffset,
        final byte[] b,
        final int bOffset,
        final int length) {
        boolean retVal;
        if (a == null || b == null) {
            retVal = false;
        } else if (aOffset < 0 || bOffset < 0 || length < 0) {
            retVal = false;
        } else if (aOffset >= a.length || bOffset >= b.length) {
            retVal = false;
        } else if (aOffset + length > a.length) {
            retVal = false;
        } else if (bOffset + length > b.length) {
            retVal = false;
        } else {
            retVal = true;
            int idx = 0;
            // Stops at the first differing byte.
            while (retVal && idx < length) {
                if (a[aOffset + idx] != b[bOffset + idx]) {
                    retVal = false;
                }
                ++idx;
            }
        }
        return retVal;
    }

    /**
     * Converts the given String hex representation to byte array.
     *
     * @param hexStr A String containing hex values.
     * @return the String as a byte array
     * @throws IllegalArgumentException if the length of paramter hexStr ain't a multiple of 2
     *  or if the String contains non-hex characters
     */
    public static byte[] hexToBytes(final String hexStr) {
        requireNonNull(hexStr, "hexStr");

        // Checked before parsing, so "ABC" fails here even though its first pair is valid hex.
        if (hexStr.length() % 2 != 0) {
            throw new IllegalArgumentException("the length of the parameter 'hexStr' must be a multiple of 2");
        }

        final byte[] retVal = new byte[hexStr.length() / 2];
        int hVal;
        for (int idx = 0; idx < ((hexStr.length()) / 2); idx++) {
            try {
                // Each digit is parsed on its own, so upper and lower case are both accepted. For
                // example, "7F" gives 7 << 4 | 15 = 127, and "FF" gives 240 | 15 = 255, which the
                // cast stores as -1.
                hVal = Byte.parseByte(hexStr.substring(2 * idx, 2 * idx + 1), 16) << 4;
                hVal |= Byte.parseByte(hexStr.substring(2 * idx + 1, 2 * idx + 2), 16);
            } catch (Exception e) {
                throw new IllegalArgumentException("the parameter 'hexStr' contains non-hex String characters");
            }

            retVal[idx] = (byte) (hVal);
        }
        return retVal;
    }

    /**
     * Returns a new array with all of a followed by all of b. For example, {1, 2} and {3} give {1,
     * 2, 3}. Neither argument may be null.
     */
    public static byte[] concat(final byte[] a, final byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }


}
