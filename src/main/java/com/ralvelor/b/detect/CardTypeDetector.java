package com.ralvelor.b.detect;

import com.ralvelor.b.api.Logger.LogLevel;
import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.b.license.LicenseChecker;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.ReaderSession;

public class CardTypeDetector {
	/** The singleton object. */
	private static CardTypeDetector instance = null;

	/**
	 * Gets the instance of the Singleton class.
	 * @return CardTypeDetector instance
	 */
	public static CardTypeDetector getInstance() {
		if(!LicenseChecker.isActivated()) throw new ReaderException("Invalid License");
		if (instance == null) {
			instance = new CardTypeDetector();
		}
		return instance;
	}

	/**
	 * Instantiates a new card type detector.
	 */
	CardTypeDetector() {
	}

	private static CardType parseCardType(final ReaderSession session) {
		byte[] uid = session.getReader().getSession().getTagInfo().uid;
		CardType type = CardType.UnknownCard;

		if((uid.length > 4)) {
			session.getLogger().log(LogLevel.DEBUG, "",ReaderSession.getDefaultCodec().toDelimitedHex(uid, "rawCmd: cmd=0x", " "));

			boolean isSecure = ((uid[4] & 0x10) != 0);

			session.getLogger().log(LogLevel.DEBUG, "", " " + isSecure);
			boolean hasPacks = ((uid[4] & 0x08) != 0);
			session.getLogger().log(LogLevel.DEBUG, "", " " + hasPacks);

			switch (uid[5]) {
			case 1:
				/* SLI family */
				if(isSecure && hasPacks) {
					type = CardType.ICodeDNA;
				} else if(isSecure) {
					type = CardType.ICodeSLIX;
				} else {
					type = CardType.ICodeSLIX2;
				}
				if(!isSecure && !hasPacks) {
					type = CardType.ICodeSLI;
				}
				break;
			case 2:
				/* SLI-S family */
				if(isSecure) {
					type = CardType.ICodeSLIXS;
				} else {
					type = CardType.ICodeSLIS;
				}
				break;
			case 3:
				/* SLI-L family */
				if(isSecure) {
					type = CardType.ICodeSLIXL;
				} else {
					type = CardType.ICodeSLIL;
				}
				break;
			default:
				type = CardType.UnknownCard;
				break;
			}

		}
		return type;
	}


	public CardType detectCardType(final ReaderSession reader) {
		return parseCardType(reader);
	}


}
