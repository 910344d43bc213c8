package com.ralvelor.b.ntag;

/**
 * Base class of the NTAG I2C tags; holds their version bytes.
 *
 * @see       NtagI2CTag
 */
public class NtagI2CBaseTag extends AbstractNtagTag implements NtagMarker {
	private static final byte[] versionI2C1K = {(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x05, (byte) 0x02, (byte) 0x01, (byte) 0x13, (byte) 0x03};
	private static final byte[] versionI2C1KAlt = {(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x05, (byte) 0x02, (byte) 0x00, (byte) 0x13, (byte) 0x03};
	private static final byte[] versionI2C2K = {(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x05, (byte) 0x02, (byte) 0x01, (byte) 0x15, (byte) 0x03};
	
	private static final byte[] unusedVersion = {};
	
	static byte[] getVersionI2C1K(){ return versionI2C1K;}
	static byte[] getVersionI2C1KAlt(){ return versionI2C1KAlt;}
	static byte[] getVersionI2C2K(){ return versionI2C2K;}
	
	private static byte[] cache = null;

	@Override
	public int getMemorySize() {
		return lastStatus;
	}
}
