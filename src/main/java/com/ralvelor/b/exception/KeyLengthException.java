package com.ralvelor.b.exception;

/**
 * This exception indicates that a key does not have the required length.
 */
public class KeyLengthException extends ReaderException {
	/**
	 * Construct a new instance.
	 * @param message  message to display.
	 */
	public KeyLengthException(String message) {
		super(message);
	}
}
