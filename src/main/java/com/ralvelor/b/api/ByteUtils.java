package com.ralvelor.b.api;

/**
 * Interface of the low level utils functionalities used by internally.
 */
public interface ByteUtils {
	/**
	 * Byte array as hex string.
	 * @param bytes                  array of bytes to convert.
	 * @return                       hex string
	 */
	String toHexString(final byte[] bytes);

	/**
	 * Byte array as hex string with prefix and postfix.
	 * @param bytes                 array of bytes to convert.
	 * @return                      hex string
	 */
	String toDelimitedHex(final byte[] bytes, final String prefix, final String postfix);

	/**
	 * Two bytes as array.
	 * @param MSB                   Most significant byte.
	 * @param LSB                   Less significant byte.
	 * @return                      Two byte array.
	 */
	byte[] encodePair(final byte MSB, final byte LSB);

	/**
	 * Bytes as array.
	 * @param addByte				the byte to add.
	 * @param list                  byte array.
	 * @return                      array
	 */
	byte[] prependByte(final byte addByte,final byte[] list);
	
	/**
	 * Encodes a number as little-endian bytes.
	 * @param value                 the number.
	 * @param length                how many bytes.
	 * @return                      array
	 */
	byte[] toLittleEndian(final int value, final int length);

	/**
	 * Hex String to Byte array.
	 *
	 * @param hex data
	 * @return byte array
	 */
	byte[] hexToBytes(final String hex);

	/**
	 * String as byte array.
	 * @param data                  data as String
	 * @return                      byte array
	 */
	byte[] stringToBytes(final String data);
		
	/**
	 * Byte array as string.
	 * @param bytes                  data in byte array
	 * @return                       string
	 */
	String bytesToString(final byte[] bytes);

	/**
	 * CRC16 of ISO 14443-3 A.
	 * @param bytes                  array of bytes.
	 * @return                       CRC value
	 */
	int crc16(final byte[] bytes);

	/**
	 * CRC32 of DESFire.
	 * @param bytes                  array of bytes.
	 * @return                       CRC value
	 */
	int crc32(final byte[] bytes);
	
	/**
	 * Byte-wise XOR of two arrays of the same length.
	 * @param first                 first array.
	 * @param second                second array.
	 * @return                      array
	 */
	byte[] xor(final byte[] first, final byte[] second);

	/**
	 * Bytes as array.
	 * @param addByte			the byte to add.
	 * @param integers                  byte arrays with no change.
	 * @return                      array
	 */
	byte[] concatWithByte(final byte addByte,final byte[] ... integers);

	/**
	 * Byte arrays as one array.
	 * @param integers                  byte arrays with no change.
	 * @return                      array
	 */
	byte[] concatAll(final byte[] ... integers);
	
	/**
	 * Byte array with a byte appended.
	 * @param integers                  byte array with no change.
	 * @return                      array
	 */
	
	byte[] appendByte(final byte[] integers, final byte Byte);
	boolean isCrc32Valid(final byte[] data);
	
	boolean isCrc16Valid(final byte[] data);
	int bytesToInt(final byte[] data);

	/**
	 * Bytes rotated left by one byte.
	 * @param bytes                  bytes list.
	 * @return                       rotated bytes
	 */
	byte[] rotateLeft(final byte[] bytes);
	
	/**
	 * Bytes shifted left by one bit.
	 * @param data                   bytes list.
	 * @return                       shifted bytes
	 */

	byte[] shiftLeft(final byte[] data);
	/**
	 * Two byte arrays joined: lhs || rhs.
	 * @param lhs          first array.
	 * @param rhs          second array.
	 * @return the joined array
	 */
	byte[] concat(final byte[] lhs, final byte[] rhs);
}
