package com.ralvelor.b.license;

import com.ralvelor.nfc.TagReader;

public final class LicenseChecker {
	private static boolean enabled = true;

	/**
	     * Checks if licensed.
	     *
	     * @return always <code>true</code>
	     */
	    public static synchronized boolean isLicensed() {
	        return true;
	    }

	public static boolean isActivated(){
		return TagReader.getInstance().isRegistered();
	}

	public static boolean isReaderEnabled() {
	    return TagReader.getInstance().isRegistered();
	}

	public static boolean isNfcEnabled() {
		return TagReader.getInstance().isRegistered();
	}

	public static boolean isTagEnabled() {
		return TagReader.getInstance().isRegistered();
	}

	public static boolean isCryptoEnabled() {
		return TagReader.getInstance().isRegistered();
	}

	public static boolean isEnabled(){
		return enabled;
	}

}
