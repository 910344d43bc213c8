package com.ralvelor.b.exception;

public class ConfigException extends ReaderException {
	/**
	 * Construct a new instance.
	 * @param message  message to display.
	 */
	public ConfigException(String message) {
		super(message);
	}
}
