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
		CardTypeDetector ic2;

		if (instance == null) {
			CardTypeDetector ic = new CardTypeDetector();
			instance = ic;
			ic2 = ic;
		} else {
			ic2 = instance;
		}

		return ic2;
	}

	/**
	 * Instantiates a new card type detector.
	 */
	CardTypeDetector() {
	}

	private static CardType parseCardType(final ReaderSession data) {
		byte[] s = data.getReader().getSession().getTagInfo().uid;
		CardType ct = CardType.UnknownCard;

		if((s.length > 4)) {
			data.getLogger().log(LogLevel.DEBUG, "",ReaderSession.getDefaultCodec().toDelimitedHex(s, "rawCmd: cmd=0x", " "));

			boolean isSecure = ((s[4] & 0x10) != 0);

			data.getLogger().log(LogLevel.DEBUG, "", " " + isSecure);
			boolean hasPacks = ((s[4] & 0x08) != 0);
			data.getLogger().log(LogLevel.DEBUG, "", " " + hasPacks);

			switch (s[5]) {
			case 1:
				/* SLI family */
				if(isSecure && hasPacks) {
					ct = CardType.ICodeDNA;
				} else if(isSecure) {
					ct = CardType.ICodeSLIX;
				} else {
					ct = CardType.ICodeSLIX2;
				}
				if(!isSecure && !hasPacks) {
					ct = CardType.ICodeSLI;
				}
				break;
			case 2:
				/* SLI-S family */
				if(isSecure) {
					ct = CardType.ICodeSLIXS;
				} else {
					ct = CardType.ICodeSLIS;
				}
				break;
			case 3:
				/* SLI-L family */
				if(isSecure) {
					ct = CardType.ICodeSLIXL;
				} else {
					ct = CardType.ICodeSLIL;
				}
				break;
			default:
				ct = CardType.UnknownCard;
				break;
			}

		}
		return ct;
	}


	public CardType detectCardType(final ReaderSession reader) {
		return parseCardType(reader);
	}


}
