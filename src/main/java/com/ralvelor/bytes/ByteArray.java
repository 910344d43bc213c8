package com.ralvelor.bytes;

public class ByteArray {
    private byte[] bytes;

    public ByteArray() {
        this.bytes = new byte[0];
    }

    /**
     * Creates a object which represents a byte array
     * @param bytes the byte array to store
     */
    public ByteArray(byte[] bytes) {
        // Rejects null and zero-length input, so an instance built this way always holds at least
        // one byte.
        ArgumentChecks.requireNonEmpty(bytes, "inputBytes");
        // Cloned so later changes to the caller's array do not affect this object.
        this.bytes = bytes.clone();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for(byte b : bytes) {
            // The 0xFF mask maps a negative byte into 0..255, e.g. -1 gives "ff" rather than
            // "ffffffff"; single digits get a leading '0'.
            String hexPart = Integer.toHexString(b & 0xFF);
            if(hexPart.length() == 1) {
                result.append('0');
            }
            result.append(hexPart);
        }
        return result.toString();
    }
}
