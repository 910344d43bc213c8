package com.ralvelor.b.exception;

public class TimeoutException extends ReaderException {
	
	public TimeoutException(String message) {
		super(message);
	}
}
