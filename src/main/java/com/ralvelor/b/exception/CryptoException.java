package com.ralvelor.b.exception;

public class CryptoException extends ReaderException {
	public CryptoException(String message) {
		super(message);
	}

}
