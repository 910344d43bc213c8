package com.ralvelor.b.exception;

public class ParseException extends ReaderException {
	/**
	 * Construct a new instance.
	 * @param message  message to display.
	 */
	public ParseException(String message) {
		super(message);
	}
}
