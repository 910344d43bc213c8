package com.ralvelor.b.api;

import com.ralvelor.nfc.CardType;

/**
 * Gives access to the detected card type and the memory size of a tag.
 */
public interface CardInfo {

	/**
	 * Current {@link CardType} detected of this card.
	 * @return                      The last detected card type.
	 */
	CardType getCardType();


	/**
	 * Gets the memory size of the tag.
	 * @return                      The memory size in bytes.
	 */
	int getMemorySize();
}
