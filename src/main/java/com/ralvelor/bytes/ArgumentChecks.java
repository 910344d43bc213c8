package com.ralvelor.bytes;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public final class ArgumentChecks {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DecimalFormat moneyFormat = new DecimalFormat("#,###,###,##0.00 EUR");

    /**
     * Ensures that the input is not null or empty
     * @param inputBytes byte array input
     * @param paramName name of the argument (used in the error message)
     */
    public static void requireNonEmpty(byte[] inputBytes, String paramName) {
        // Null is checked before length so the second test cannot throw NullPointerException; both
        // cases throw IllegalArgumentException naming the parameter.
        if(inputBytes == null) {
            throw new IllegalArgumentException(String.format("Byte-Array Parameter %s must not be NULL", paramName));
        }
        if(inputBytes.length == 0) {
            throw new IllegalArgumentException(String.format("Byte-Array Parameter %s must not have 0 Elements", paramName));
        }
    }
}
