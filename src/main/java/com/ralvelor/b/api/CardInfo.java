package com.ralvelor.b.api;

import com.ralvelor.nfc.CardType;

/**
 * Gives access to the detected card type and the last status code of a tag.
 */
public interface CardInfo {

	/**
	 * Current {@link CardType} detected of this card.
	 * @return                      The last detected card type.
	 */
	CardType getCardType();


	/**
	 * Gets the most recent status code.
	 * @return                      The last status number.
	 */
	int getStatus();
}
