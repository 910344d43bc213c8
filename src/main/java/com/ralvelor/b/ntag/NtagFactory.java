package com.ralvelor.b.ntag;

import com.ralvelor.b.api.Logger.LogLevel;
import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.b.license.LicenseChecker;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.ReaderSession;

import java.util.Arrays;

/**
 * Detects the NTAG type of the tag in a {@link ReaderSession}.
 */
public class NtagFactory{
	/** The singleton object. */
	private static NtagFactory instance = null;

	private CardType type = null;

	protected NtagFactory() {
	}

	/**
	 * Gets the instance of the Singleton class.
	 *
	 * @return NtagFactory instance
	 */
	public static NtagFactory getInstance() {
		if(!LicenseChecker.isActivated()) throw new ReaderException("Access for NTAG Factory is not allowed.");
		if (instance == null) {
			instance = new NtagFactory();
		}
		return instance;
	}

	/**
	 * Ntag type detect.
	 *
	 * @param reader                   internal session object
	 * @return                         the card type
	 */
	public CardType detectType(final ReaderSession reader) {
		type = CardType.UnknownCard;
		byte[] version = null;
		try {
			version = AbstractNtagTag.getVersion(reader);
			reader.getLogger().log(LogLevel.DEBUG,"NTagFactory",ReaderSession.getDefaultCodec().bytesToString(version));
		} catch(RuntimeException ex) {
			type = CardType.NTag203X; // NTAG 203X
			return type;
		}
		if (Arrays.equals(version, NtagSignedTag.getVersion210())) {
			type = CardType.NTag210; // NTAG 210
		} else if (Arrays.equals(version, NtagVariantTag.getVersion212())) {
			type = CardType.NTag212; // NTAG 212
		} else if (Arrays.equals(version, NtagPlainTag.getVersion213())) {
			type = CardType.NTag213; // NTAG 213
		} else if (Arrays.equals(version, NtagPlainTag.getVersion215())) {
			type = CardType.NTag215; // NTAG 215
		} else if (Arrays.equals(version, NtagPlainTag.getVersion216())) {
			type = CardType.NTag216; // NTAG 216
		} else if (Arrays.equals(version, NtagPlainTag.getVersion213F())) {
			type = CardType.NTag213F; // NTAG 213F
		} else if (Arrays.equals(version, NtagPlainTag.getVersion216F())) {
			type = CardType.NTag216F; // NTAG 216F
		} else if (Arrays.equals(version, NtagPlainTag.getVersion216FAlt())) {
			type = CardType.NTag216F; // NTAG 216F
		} else if (Arrays.equals(version, NtagI2CBaseTag.getVersionI2C1K())) {
			type = CardType.NTagI2C1K; // NTAG I2C 1K
		} else if (Arrays.equals(version, NtagI2CBaseTag.getVersionI2C1KAlt())) {
			type = CardType.NTagI2C1K; // NTAG I2C 1K
		} else if (Arrays.equals(version, NtagI2CBaseTag.getVersionI2C2K())) {
			type = CardType.NTagI2C2K; // NTAG I2C 2K
		} else if (Arrays.equals(version, NtagI2CTag.getVersionI2CPlus1K())) {
			type = CardType.NTagI2CPlus1K; // NTAG I2C plus 1K
		} else if (Arrays.equals(version, NtagI2CTag.getVersionI2CPlus2K())) {
			type = CardType.NTagI2CPlus2K; // NTAG I2C plus 2K
		} else if (Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1),
			Arrays.copyOfRange(NtagKeyedTag.getVersionA(), 0, NtagKeyedTag.getVersionA().length - 1))) {
			type = CardType.NTag210u;
		} else if (Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1),
			Arrays.copyOfRange(NtagKeyedTag.getVersionB(), 0, NtagKeyedTag.getVersionB().length - 1))) {
			type = CardType.NTag210u;
		} else if (Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1),
			Arrays.copyOfRange(NtagKeyedTag.getVersionC(), 0, NtagKeyedTag.getVersionC().length - 1))) {
			type = CardType.NTag210u;
		} else if (Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1),
			Arrays.copyOfRange(NtagKeyedTag.getVersionD(), 0, NtagKeyedTag.getVersionD().length - 1))) {
			type = CardType.NTag210u;
		}

		return type;
	}

	/**
	 * Creates the object of the detected NTAG type, handed its reader and type.
	 *
	 * @param reader                   internal session object
	 * @return                         the tag, or null if the tag is no NTAG that has an object
	 */
	public NtagTag createNtag(final ReaderSession reader) {
		final AbstractNtagTag tag;
		switch (detectType(reader)) {
		case NTag210:
			tag = new NtagSignedTag();
			break;
		case NTag212:
			tag = new NtagVariantTag();
			break;
		case NTag213:
		case NTag215:
		case NTag216:
		case NTag213F:
		case NTag216F:
			tag = new NtagPlainTag();
			break;
		case NTagI2C1K:
		case NTagI2C2K:
			tag = new NtagI2CBaseTag();
			break;
		case NTagI2CPlus1K:
		case NTagI2CPlus2K:
			tag = new NtagI2CTag();
			break;
		case NTag210u:
			tag = new NtagKeyedTag();
			break;
		default:
			return null;
		}
		tag.reader = reader;
		tag.cardType = type;
		return tag;
	}
}
