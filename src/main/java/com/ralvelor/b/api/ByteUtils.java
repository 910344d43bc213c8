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
	 * Encodes the given integers as byte array.
	 * @param MSB                   Most significant integer.
	 * @param LSB                   Less significant integer.
	 * @return                      array
	 */
	byte[] encodeInts(final int MSB, final int LSB);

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
	 * Bytes as int.
	 * @param bytes                  array of bytes.
	 * @return                       int value
	 */
	int toInt(final byte[] bytes);

	/**
	 * Bytes as unsigned int.
	 * @param bytes                  array of bytes.
	 * @return                       int value
	 */
	int toUnsignedInt(final byte[] bytes);
	
	/**
	 * Two byte arrays as one.
	 * @param first                 first array.
	 * @param second                second array.
	 * @return                      array
	 */
	byte[] concat(final byte[] first, final byte[] second);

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
	boolean isValid(final byte[] data);
	
	boolean isZero(final byte[] data);
	int checksum(final byte[] data);

	/**
	 * Bytes as array of bytes in reverse order.
	 * @param bytes                  bytes list.
	 * @return                       reversed bytes
	 */
	byte[] reverseBytes(final byte[] bytes);
	
	/**
	 * Bytes as array of bytes inverted.
	 * @param data                   bytes list.
	 * @return                       inverted bytes
	 */

	byte[] invert(final byte[] data);
	/**
	 * Bytes as array of bytes as XOR operation applied to.
	 * @param lhs          left operator.
	 * @param rhs          right operator.
	 * @return result of XOR operation applied to lhs and rhs
	 */
	byte[] xor(final byte[] lhs, final byte[] rhs);
}
