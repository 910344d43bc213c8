/*
 * Handles MIFARE Classic EV1 cards and checks their originality signature. isOriginal takes the 7
 * manufacturer bytes, or the UID when block 0 can't be read. readSignature authenticates sector 17
 * with key B and joins blocks 69 and 70 into 32 signature bytes. verifySignature repacks those
 * bytes as DER and checks them with ECDSA over a 128-bit curve. The sector 17 key text and the
 * public key hex are both rebuilt at runtime by buildString from the static byte table.
 */
package com.ralvelor.mifare;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.b.exception.CryptoException;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.TagReader;
import com.ralvelor.support.HexUtils;
import com.ralvelor.support.LogcatLogger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * EV1 variant that adds the originality signature check in isOriginal.
 */
public class MifareClassicEv1 extends MifareClassicTag implements MifareEv1Tag {

	/**
	 * buildString reads runs of this table, and its selector arguments are also taken from entries
	 * here. Editing a byte can therefore change which run is read as well as the characters
	 * produced.
	 */
	private static final byte[] originalityKeyData =
	{
		(byte) 0x1b,(byte) 0x51,(byte) 0x20,(byte) 0x47,(byte) 0xf2,(byte) 0x0b,(byte) 0xfe,(byte) 0x08,(byte) 0xef,(byte) 0xfd,(byte) 0x04,(byte) 0x0a,(byte) 0xf5,(byte) 0xff,(byte) 0x00,(byte) 0xfc,
		(byte) 0x00,(byte) 0xee,(byte) 0x10,(byte) 0xf2,(byte) 0x11,(byte) 0xed,(byte) 0x14,(byte) 0xf9,(byte) 0x05,(byte) 0xf0,(byte) 0xff,(byte) 0x04,(byte) 0x0c,(byte) 0xfe,(byte) 0x04,(byte) 0xfc,
		(byte) 0xf1,(byte) 0x16,(byte) 0xea,(byte) 0x12,(byte) 0xfe,(byte) 0xf0,(byte) 0x00,(byte) 0x01,(byte) 0x00,(byte) 0x0d,(byte) 0x00,(byte) 0xf7,(byte) 0x0e,(byte) 0xfe,(byte) 0xff,(byte) 0xf1,
		(byte) 0x00,(byte) 0x01,(byte) 0x0b,(byte) 0x04,(byte) 0xff,(byte) 0xfd,(byte) 0x04,(byte) 0xf1,(byte) 0x00,(byte) 0x0d,(byte) 0xf2,(byte) 0x15,(byte) 0xed,(byte) 0x11,(byte) 0xfb,(byte) 0xf6,
		(byte) 0x0c,(byte) 0xfc,(byte) 0x08,(byte) 0xec,(byte) 0x0f,(byte) 0xf0,(byte) 0x10,(byte) 0xf0,(byte) 0x10,(byte) 0x01,(byte) 0xfc,(byte) 0x03,(byte) 0x04,(byte) 0xf0,(byte) 0x01,(byte) 0xfb
	};

	private static int toggle = 1;

	/**
	 * Built once at class load and interned; readSignature parses it as hex to get the key B for
	 * sector 17.
	 */
	private static String originalityKeyName = buildString(originalityKeyData[39], originalityKeyData[39], originalityKeyData[39]).intern();

	public MifareClassicEv1(MifareClassic card)
	{
		super(card);
	}

	/**
	 * Produces a string of 66 - length*54 characters read from table offset 15 - index*11. The
	 * first character is 0x30 + value*4, and each later character is the previous one minus the
	 * next table byte. For example, length 1 gives 12 characters and index 1 starts at offset 4.
	 * Both call sites pass one table entry for all three arguments. The hibyte-0 String
	 * constructor maps each byte straight to a char, with no charset decoding.
	 */
	private static String buildString(int index, short length, int value)
	{
		String rv = null;
		int len = 66 - length * 54;
		byte[] buf = new byte[len];
		byte[] hex = originalityKeyData;
		int i = 0;
		int j = 15 - index * 0x0b;
		int c = 0x30 + (value * 4);
		while (true)
		{
			buf[i] = (byte)c;
			// The character is stored before subtracting, so len characters use only len-1 table
			// bytes.
			if (i == len - 1)
			{
				break;
			}
			c -= hex[j];
			i++;
			j++;
		}

		rv = new String(buf, 0);

		return rv;
	}

	/**
	 * Builds the public key from spec and verifies with NONEwithECDSA, which uses info directly
	 * rather than a hash of it. The 32 raw bytes are read as 16-byte r followed by 16-byte s. Key
	 * and signature errors are logged and return false. NoSuchAlgorithmException escapes only when
	 * neither key factory name is available.
	 */
	private static boolean verifySignature(ECPublicKeySpec spec, byte[] signature_raw, byte[] info)
			throws NoSuchAlgorithmException
	{
		boolean verified = false;
		KeyFactory factory = null;
		PublicKey key = null;
		try {
			factory = KeyFactory.getInstance("EC");
		} catch (NoSuchAlgorithmException rte) {
			factory = KeyFactory.getInstance("ECDSA");
		}
		if (factory != null) {
			try {
				key = factory.generatePublic(spec);
				Signature sig = Signature.getInstance("NONEwithECDSA");
				sig.initVerify(key);
				sig.update(info);

				byte[] r = Arrays.copyOfRange(signature_raw, 0, 16);
				byte[] s = Arrays.copyOfRange(signature_raw, 16, 32);

				int offset = 0;
				// create DER encoded signature...
				int length_r = r.length;
				int length_s = s.length;
				// A DER INTEGER is signed, so a first byte with its high bit set gets one zero
				// byte prefixed. For example, r starting 0x9A gets length 17.
				if ((r[0] & 0x80) != 0)
					length_r++;
				if ((s[0] & 0x80) != 0)
					length_s++;
				// both values are encoded with additional 16 bit meta informations
				// and sequence itself has additional 16 bit meta informations
				// so we have 6 + length_r + length_s
				byte[] der_sig = new byte[6 + length_r + length_s];
				// first the sequence ASN.1 signature
				der_sig[0] = 0x30;
				// The sequence length excludes its own 2-byte header. Without padding it is 38 - 2
				// = 36, and at most 38, which fits the short one-byte length form.
				der_sig[1] = (byte) (6 + length_r + length_s - 2); // sequence length
				der_sig[2] = 0x02;
				der_sig[3] = (byte) length_r; // length of r
				if (length_r > r.length) {
					der_sig[4] = 0; // add "sign value" alignment byte
					offset = 1;
				}
				System.arraycopy(r, 0, der_sig, 4 + offset, r.length); // append r
				der_sig[4 + offset + r.length] = 0x02;
				der_sig[5 + offset + r.length] = (byte) length_s; // length of s
				// These 2 steps skip the tag and length bytes of s. Without padding, s's tag lands
				// at 20, its length at 21 and its value at 22..37.
				offset += 2;
				if (length_s > s.length) {
					der_sig[4 + r.length + offset] = 0; // add "sign value" alignment byte
					offset++;
				}
				System.arraycopy(s, 0, der_sig, 4 + offset + r.length, s.length); // append s
				verified = sig.verify(der_sig);
			} catch (SignatureException se) {
				LogcatLogger.logInfoWithError("MFClassicEV1", se.getMessage(), se);
			} catch (InvalidKeySpecException e) {
				LogcatLogger.logInfoWithError("MFClassicEV1", e.getMessage(), e);
			} catch (InvalidKeyException e) {
				LogcatLogger.logInfoWithError("MFClassicEV1", e.getMessage(), e);
			}
		}
		return verified;
	}

	/**
	 * Builds MifareClassicEv1 object
	 * 
	 * @param tag
	 */
	public static MifareEv1Tag fromTagEv1(Tag tag) {

		if (tag == null) {
			throw new NullPointerException();
		}

		MifareClassicEv1 mifareClassicEv1 = null;
		MifareClassic mifareClassic;

		// A null result means either that TagReader is not registered or that the tag is not a
		// Classic tag.
		if (!TagReader.getInstance().isRegistered()) {
			return mifareClassicEv1;
		}

		if (NfcA.get(tag) != null) {
			if ((mifareClassic = MifareClassic.get(tag)) != null) {
				mifareClassicEv1 = new MifareClassicEv1(mifareClassic);
				try {
					// The handle is closed right after construction, so callers must reopen it
					// through getConnection() before authenticating or reading.
					mifareClassic.close();
				} catch (IOException e) {
					LogcatLogger.logInfoWithError("MFClassicEV1", e.getMessage(), e);
				}
			}
		}

		return mifareClassicEv1;
	}

	/**
	 * Authenticates sector 17 with key B and reads the signature stored in
	 * blocks 69 and 70
	 * 
	 * @return signature byte array, or null if it can't be read
	 */
	private byte[] readSignature() {
		byte[] signRaw = null;
		try {
			// Any failure in authentication, hex parsing or either block read makes this return
			// null.
			authenticateSectorB(17, HexUtils.fromHexString(originalityKeyName));
			byte[] b1 = readBlock(69);
			byte[] b2 = readBlock(70);
			// Each Classic block holds 16 bytes, so the two blocks give the 32-byte r||s
			// signature.
			signRaw = new byte[32];
			System.arraycopy(b1, 0, signRaw, 0, 16);
			System.arraycopy(b2, 0, signRaw, 16, 16);

		} catch(Exception rpe) {
			LogcatLogger.logInfoWithError("MFClassicEV1", rpe.getMessage(), rpe);
			signRaw = null;
		}

		return signRaw;
	}


	/**
	 * Gets the type of card Mifare Classic
	 * 
	 * @return Mifare Classic EV1
	 */
	@Override
	public CardType getCardType() {

		// Reporting EV1 makes readBlock's analytics branch label events "Classic EV1".
		LogcatLogger.logVerbose("MFClassicEV1", "getType PARAMETERS: Type:" + mifareClassic.getType());

		return CardType.MIFAREClassicEV1;
	}

	/**
	 * Checks the originality signature of the card.
	 * 
	 * @return true if the signature is verified
	 * @see #verifySignature(ECPublicKeySpec, byte[], byte[])
	 */
	@Override
	public boolean isOriginal() {
		String what = "Tag does not support Read Signature command";
		boolean verified = false;

		LogcatLogger.logVerbose("MFClassicEV1", "doOriginalityCheck");

		// This is thrown outside the try, so a 4096-byte card reaches the caller as an exception
		// rather than as false.
		if (sizeBytes == 4096) {
			throw new UnsupportedOperationException("do originality check is not supported in MIFARE EV1 Classic 4K cards");
		} else {

			byte[] info = null;
			byte[] sig = null;
			String hex_name = null;
			ECPublicKeySpec pub_key = null;

			try {
				boolean use_uid = false;
					// try to read manufacturer data
					try {
						// Block 0 is read without any prior authentication here; any failure
						// switches to the UID instead.
						info = getManufacturerData();
					} catch (Exception e) {
						use_uid = true;
					}

				// fall back to the UID when the manufacturer data can't be read
				if (use_uid) {
					info = getUid();
					// isTrailerBlock tests only whether the low nibble of the first byte is 0xF. A
					// UID matching that raises CryptoException, which the handler below turns into
					// false.
					if (isTrailerBlock(info))
						throw new CryptoException("UID found is FNUID: Authentication of sector0 is required");
				}

				// A null signature makes copyOfRange inside verifySignature throw a
				// NullPointerException, which the generic handler below turns into false.
				sig = readSignature();

				// This must come out as an uncompressed point written as hex for the length check
				// below to pass.
				hex_name = buildString(originalityKeyData[14], originalityKeyData[14], originalityKeyData[14]).intern();
				// convert from hex to binary
				BigInteger p = new BigInteger("fffffffdffffffffffffffffffffffff", 16);
				ECFieldFp curve_def = new ECFieldFp(p);
				BigInteger a = new BigInteger("fffffffdfffffffffffffffffffffffc", 16);
				BigInteger b = new BigInteger("e87579c11079f43dd824993c2cee5ed3", 16);
				// Together with the generator, the order and cofactor 1, these are the secp128r1
				// domain parameters, which match the 16-byte r and s halves.
				EllipticCurve ellipticCurve = new EllipticCurve(curve_def, a, b);
				BigInteger x = new BigInteger("161ff7528b899b2d0c28607ca52c5b86", 16);
				BigInteger y = new BigInteger("cf5ac8395bafeb13c02da292dded7a83", 16);
				ECPoint generator = new ECPoint(x, y);
				BigInteger order = new BigInteger("fffffffe0000000075a30d1b9038a115", 16);
				ECParameterSpec spec = new ECParameterSpec(ellipticCurve, generator, order, 1);
				String temp = hex_name;

				// The expected text is "04" followed by 32 hex digits for x and 32 for y, 2 + 32 +
				// 32 = 66 characters in all. Otherwise pub_key stays null and is passed on as is.
				if ((temp != null) && (temp.length() == 66) && temp.startsWith("04")) {
					String xTemp = temp.substring(2, 34);
					String yTemp = temp.substring(34, 66);
					BigInteger xBII = new BigInteger(xTemp, 16);
					BigInteger yBII = new BigInteger(yTemp, 16);
					ECPoint publicPoint = new ECPoint(xBII, yBII);
					pub_key = new ECPublicKeySpec(publicPoint, spec);
				}
				verified = verifySignature(pub_key, sig, info);
				if (!verified) {
					what = "Signature can't be verified";
				} else {
					what = "Signature verified with Acme Public key";
				}
			} catch (NoSuchAlgorithmException nsae) {
				nsae.printStackTrace();
				what = "Signature can't be verified";
			}
			catch (Exception e) {
				e.printStackTrace();
				LogcatLogger.logInfoWithError("MFClassicEV1", e.getMessage(), e);
			}
		}

		// The what message is only logged; callers see just the boolean.
		LogcatLogger.logVerbose("MFClassicEV1", "doOriginalityCheck RESULT: verified" + what);

		return verified;
	}
}
