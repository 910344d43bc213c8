package com.ralvelor.b.ntag;

/**
 * NTAG 212 tag.
 */
class NtagVariantTag extends NtagSignedTag implements NtagExtended {
	private static final byte[] version212 ={};
	static byte[] getVersion212(){return version212;}
}
