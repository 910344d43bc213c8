package com.ralvelor.b.ntag;

/**
 * Base class of the NTAG I2C tags; holds their version bytes.
 *
 * @see       NtagI2CTag
 */
public class NtagI2CBaseTag extends AbstractNtagTag implements NtagMarker {
	private static final byte[] versionI2C1K = {};
	private static final byte[] versionI2C1KAlt = {};
	private static final byte[] versionI2C2K = {};
	
	private static final byte[] unusedVersion = {};
	
	static byte[] getVersionI2C1K(){ return versionI2C1K;}
	static byte[] getVersionI2C1KAlt(){ return versionI2C1KAlt;}
	static byte[] getVersionI2C2K(){ return versionI2C2K;}
	
	private static byte[] cache = null;

	@Override
	public int getStatus() {
		return lastStatus;
	}
}
