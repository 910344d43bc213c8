package com.ralvelor.b.exception;

public class CommandException extends ReaderException {
	/**
	 * Construct a new instance.
	 * @param message  message to display.
	 */
	public CommandException(String message) {
		super(message);
	}
}
