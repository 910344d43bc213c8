package com.ralvelor.b.exception;

/**
 * This exception is thrown when the tag answers a command with a <tt>NAK</tt>.
 **/
public class NakException extends ReaderException {
	/**
	 * Construct a new instance.
	 * @param message  message to display.
	 */
	public NakException(String message) {
		super(message);
	}
}
