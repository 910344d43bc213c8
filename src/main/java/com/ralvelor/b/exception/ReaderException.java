package com.ralvelor.b.exception;

/**
 * Base class of the whole exception hierarchy in the library.
 * <p>
 * This class is a Runtime exception and developers are not necessary to catch it.
 * </p>
 */
public class ReaderException extends RuntimeException {

    public ReaderException(String s) {
        super(s);
    }

    public ReaderException(Throwable cause, String s) {
        super(s, cause);
    }
}
