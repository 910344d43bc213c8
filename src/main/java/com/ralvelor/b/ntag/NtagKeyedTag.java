package com.ralvelor.b.ntag;

import com.ralvelor.b.api.Logger.LogLevel;
import com.ralvelor.b.api.SignatureVerifier;
import com.ralvelor.b.exception.KeyLengthException;
import com.ralvelor.b.exception.ReaderException;

/**
 * NTAG 210u tag with an originality check against a public key.
 */
public class NtagKeyedTag extends NtagBaseTag implements NtagKeyed {
	private static final byte[] table ={};
	private static int keyLength = 33;
	private static final byte[] versionA ={(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x01, (byte) 0x02, (byte) 0x00, (byte) 0x0B, (byte) 0x03};
	private static final byte[] versionB ={(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x02, (byte) 0x02, (byte) 0x00, (byte) 0x0B, (byte) 0x03};
	private static final byte[] versionC ={};
	private static final byte[] versionD ={};
	
	static byte[] getVersionA(){return versionA;}
	static byte[] getVersionB(){return versionB;}
	static byte[] getVersionC(){return versionC;}
	static byte[] getVersionD(){return versionD;}

	public boolean verifyKey(String key){
		if (keyLength != key.length()/2){
			throw new KeyLengthException("Key length Should be "+keyLength+" bytes");
		}
		reader.getLogger().log(LogLevel.DEBUG,"NTAG","doOriginalityCheck...");
		boolean tokenStatus = false;
		String result = "Tag does not support Read Signature command";

		try {
			byte[] sig = getSignature();
			byte[] uid = getCardData();
			SignatureVerifier verifier = reader.getCryptoProvider().getVerifier();

			if (verifier.verifySignature(key, sig, uid)) {
				result = "signature verified with Acme Public key";
				tokenStatus = true;
			} else {
				result = "Signature can't verified";
			}
		} catch (ReaderException ex) {
		}

		reader.getLogger().log(LogLevel.DEBUG,"NTAG","doOriginalityCheck RESULT: verified"+result);

		return tokenStatus;
	}

	public byte[] getSignature() {
		return super.transceive(new byte[] { 0x3C, 0x00 });
	}

	@Override
	public boolean isOriginal() {
		// Builds the public key from the table: each character is the previous one plus the next table entry.
		byte _Center = (byte)table[5];

		int size = 66 + _Center*2;
		byte[] keyBytes = new byte[size];

		for (int i = 48 - _Center*2, r = ((byte)_Center)*4+4, pos = 0;; pos++) {
			keyBytes[pos] = (byte) i;
			if (pos == size - 1) {
				break;
			}
			i = i + table[r];
			r++;
		}
		return verifyKey(new String(keyBytes, 0).intern());
	}
}
