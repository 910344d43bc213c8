package com.ralvelor.b.ntag;

import com.ralvelor.b.api.Logger.LogLevel;
import com.ralvelor.b.api.SignatureVerifier;
import com.ralvelor.b.exception.ReaderException;

/**
 * NTAG I2C plus tag with an originality check.
 */
public class NtagI2CTag extends NtagI2CBaseTag implements OriginalityCheckable {
	private static int toggle = 1;
	private static final byte[] table ={};
	private static final byte[] versionI2CPlus1K ={(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x05, (byte) 0x02, (byte) 0x02, (byte) 0x13, (byte) 0x03};
	private static final byte[] versionI2CPlus2K ={(byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x05, (byte) 0x02, (byte) 0x02, (byte) 0x15, (byte) 0x03};
	static byte[] getVersionI2CPlus1K(){return versionI2CPlus1K;}
	static byte[] getVersionI2CPlus2K(){return versionI2CPlus2K;}

	@Override
	public boolean isOriginal() {
		reader.getLogger().log(LogLevel.DEBUG,"NTAG","doOriginalityCheck...");
		boolean tokenStatus = false;
		String result = "Tag does not support Read Signature command";
		try {
			byte[] sig = getSignature();
			byte[] uid = getCardData();
			SignatureVerifier verifier = reader.getCryptoProvider().getVerifier();

			// Builds the public key from the table: each character is the previous one minus the next table entry.
			byte _Center = (byte)table[5];

			int size = 66 - 3*_Center;
			byte[] keyBytes = new byte[size];

			for (int i = 3*_Center + 48, r = 3 - _Center*2, pos = 0;; pos++) {
				r++;
				keyBytes[pos] = (byte) i;
				if (pos == size - 1) {
					break;
				}
				i = i - table[r];
			}

			if (!verifier.verifySignature(new String(keyBytes, 0).intern(), sig, uid)) {
				result = "Signature can't verified";
			} else {
				result = "signature verified with Acme Public key";
				tokenStatus = true;
			}
		} catch (ReaderException ex) {
		}

		reader.getLogger().log(LogLevel.DEBUG,"NTAG","doOriginalityCheck RESULT: verified"+result);

		return tokenStatus;
	}

	public byte[] getSignature() {
		return super.transceive(new byte[] { 0x3C, 0x00 });
	}
}
