package com.ralvelor.b.ntag;

/**
 * NTAG 212 tag.
 */
class NtagVariantTag extends NtagSignedTag implements NtagExtended {
	private static final byte[] version212 ={(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x0E, (byte) 0x03};
	static byte[] getVersion212(){return version212;}
}
