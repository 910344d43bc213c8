package com.ralvelor.b.ntag;

/**
 * NTAG 213, 215 and 216 tags.
 */
public class NtagPlainTag extends NtagVariantTag implements NtagSessionTag {
	private static final byte[] version213 ={(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x00, (byte) 0x0F, (byte) 0x03};
	private static final byte[] version215 ={(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x00, (byte) 0x11, (byte) 0x03};
	private static final byte[] version216 ={(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x00, (byte) 0x13, (byte) 0x03};
	private static final byte[] version213F ={(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x04, (byte) 0x01, (byte) 0x00, (byte) 0x0F, (byte) 0x03};
	private static final byte[] version216F ={(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x04, (byte) 0x01, (byte) 0x00, (byte) 0x13, (byte) 0x03};
	private static final byte[] version216FAlt ={};
	
	static byte[] getVersion213(){return version213;}
	static byte[] getVersion215(){return version215;}
	static byte[] getVersion216(){return version216;}
	static byte[] getVersion213F(){return version213F;}
	static byte[] getVersion216F(){return version216F;}
	static byte[] getVersion216FAlt(){return version216FAlt;}
}
