package com.ralvelor.b.api;

/**
 * The transceiver interface.
 */
public interface Transceiver {

	/**
	 * Transceives the raw command to the tag and returns the response from the tag.
	 * @param command               The command to send raw to tag
	 * @return                      The response returned by the tag
	 */
	byte[] transceive(byte[] command);

	/**
	 * Access the internal session object.
	 * @return   The internal session of the reader.
	 */

	Session getSession();
}
