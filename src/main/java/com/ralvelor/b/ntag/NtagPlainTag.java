package com.ralvelor.b.ntag;

/**
 * NTAG 213, 215 and 216 tags.
 */
public class NtagPlainTag extends NtagVariantTag implements NtagSessionTag {
	private static final byte[] version213 ={};
	private static final byte[] version215 ={};
	private static final byte[] version216 ={};
	private static final byte[] version213F ={};
	private static final byte[] version216F ={};
	private static final byte[] version216FAlt ={};
	
	static byte[] getVersion213(){return version213;}
	static byte[] getVersion215(){return version215;}
	static byte[] getVersion216(){return version216;}
	static byte[] getVersion213F(){return version213F;}
	static byte[] getVersion216F(){return version216F;}
	static byte[] getVersion216FAlt(){return version216FAlt;}
}
