/*
 * Implements ByteUtils. Hex formatting is passed to HexUtils and everything else is computed here.
 * Concatenation is the core helper: prependByte, concatWithByte, appendByte and concat all end in
 * concatAll. The two CRCs share one reflected, bit-by-bit routine that differs only in initial
 * value and polynomial, and the validity checks compare the trailing little-endian bytes with a
 * CRC of the bytes before them.
 */
package com.ralvelor.nfc.impl;

import com.ralvelor.b.api.ByteUtils;
import com.ralvelor.support.HexUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The byte operations the SDK shares.
 */
public class DefaultCodec implements ByteUtils {

	@Override
	public String toHexString(final byte[] bytes) {
		return HexUtils.toHexString(bytes);
	}

	@Override
	public String toDelimitedHex(final byte[] bytes, final String prefix, final String postfix) {
		return HexUtils.toFormattedHex(bytes, prefix, postfix);
	}

	@Override
	public byte[] encodePair(final byte MSB, final byte LSB) {
		return HexUtils.pairToBytes(MSB, LSB);
	}

	@Override
	public byte[] prependByte(final byte addByte, final byte[] list) {
		return concatWithByte(addByte, list);
	}

	/** The value as {@code length} little-endian bytes. */
	@Override
	public byte[] toLittleEndian(final int value, final int length) {
		// For example, 0x1234 with length 2 gives {0x34, 0x12}, and length 1 keeps only the low
		// byte 0x34.
		byte[] out = new byte[length];
		for (int i = 0; i < length; i++) {
			out[i] = (byte) (value >>> (8 * i));
		}
		return out;
	}

	@Override
	public byte[] hexToBytes(final String hex) {
		return HexUtils.fromHexString(hex);
	}

	@Override
	public byte[] stringToBytes(final String data) {
		return data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String bytesToString(final byte[] bytes) {
		return HexUtils.toFormattedHex(bytes, "", " ");
	}

	/** CRC16 of ISO 14443-3 A (initial value 0x6363), low byte first. */
	@Override
	public int crc16(final byte[] bytes) {
		// 0x8408 is the bit-reversed form of the CCITT polynomial 0x1021, which a reflected,
		// low-bit-first CRC needs; the result stays within 16 bits.
		return reflectedCrc(bytes, 0x6363, 0x8408);
	}

	/** CRC32 of DESFire (initial value 0xFFFFFFFF, no final XOR), low byte first. */
	@Override
	public int crc32(final byte[] bytes) {
		// 0xEDB88320 is the reflected form of the common CRC32 polynomial, and all 32 bits of the
		// result are kept.
		return reflectedCrc(bytes, 0xFFFFFFFF, 0xEDB88320);
	}

	private static int reflectedCrc(final byte[] bytes, final int initial, final int polynomial) {
		int crc = initial;
		for (byte b : bytes) {
			// The & 0xFF stops sign extension, so a negative byte changes only the low eight bits.
			crc ^= b & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				// The CRC shifts right and XORs in the polynomial when the dropped bit was 1; >>>
				// brings in a zero at the top, so the 32-bit CRC stays correct.
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ polynomial : crc >>> 1;
			}
		}
		return crc;
	}

	/** The byte-wise XOR of two arrays of the same length. */
	@Override
	public byte[] xor(final byte[] first, final byte[] second) {
		// The result has the first array's length; a longer second array is cut off, and a shorter
		// one throws.
		byte[] out = new byte[first.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) (first[i] ^ second[i]);
		}
		return out;
	}

	@Override
	public byte[] concatWithByte(final byte addByte, final byte[]... arrays) {
		// The single byte goes first, which is the order prependByte relies on.
		return concatAll(new byte[] { addByte }, concatAll(arrays));
	}

	/** The arrays one after another; null elements are skipped. */
	@Override
	public byte[] concatAll(final byte[]... arrays) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (arrays != null) {
			for (byte[] array : arrays) {
				if (array != null) {
					out.write(array, 0, array.length);
				}
			}
		}
		return out.toByteArray();
	}

	@Override
	public byte[] appendByte(final byte[] data, final byte value) {
		return concatAll(data, new byte[] { value });
	}

	/** True if the last four bytes are the CRC32 of the bytes before them. */
	@Override
	public boolean isCrc32Valid(final byte[] data) {
		// Math.max keeps copyOf from getting a negative length for arrays under four bytes, which
		// endsWithCrc then rejects.
		return endsWithCrc(data, 4, crc32(java.util.Arrays.copyOf(data, Math.max(0, data.length - 4))));
	}

	/** True if the last two bytes are the CRC16 of the bytes before them. */
	@Override
	public boolean isCrc16Valid(final byte[] data) {
		return endsWithCrc(data, 2, crc16(java.util.Arrays.copyOf(data, Math.max(0, data.length - 2))));
	}

	private boolean endsWithCrc(final byte[] data, final int size, final int crc) {
		if (data.length < size) {
			return false;
		}
		// The trailing bytes are read little-endian, matching the low-byte-first order in which
		// the CRC is appended; a CRC of 0x1234 must appear as 34 12.
		return bytesToInt(java.util.Arrays.copyOfRange(data, data.length - size, data.length)) == (size == 4 ? crc : crc & 0xFFFF);
	}

	/** Little-endian bytes as a number. */
	@Override
	public int bytesToInt(final byte[] data) {
		int value = 0;
		for (int i = data.length - 1; i >= 0; i--) {
			// Walking from the last byte down makes data[0] the least significant, so {0x34, 0x12}
			// gives 0x1234; with more than four bytes, only data[0..3] survive the shifts.
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	/** Rotates left by one byte: x[1..] || x[0]. */
	@Override
	public byte[] rotateLeft(final byte[] bytes) {
		byte[] out = new byte[bytes.length];
		if (bytes.length > 0) {
			// For example, 01 02 03 becomes 02 03 01; an empty array stays empty.
			System.arraycopy(bytes, 1, out, 0, bytes.length - 1);
			out[bytes.length - 1] = bytes[0];
		}
		return out;
	}

	/** Shifts the whole array left by one bit. */
	@Override
	public byte[] shiftLeft(final byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Each byte takes the top bit of the next byte as its new low bit, the top bit of byte
			// 0 is dropped, and the last byte gets a 0, so 01 80 becomes 03 00.
			int next = i + 1 < data.length ? (data[i + 1] & 0xFF) >>> 7 : 0;
			out[i] = (byte) ((data[i] << 1) | next);
		}
		return out;
	}

	/** The arrays joined: lhs || rhs. */
	@Override
	public byte[] concat(final byte[] lhs, final byte[] rhs) {
		return concatAll(lhs, rhs);
	}
}
