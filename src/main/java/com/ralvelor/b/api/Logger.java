package com.ralvelor.b.api;

/**
 * Logger interface.
 */
public interface Logger  {
	/**
	* Log level enumerator.
	* @see #log(LogLevel, String, String)
	* @see #logWithError(LogLevel, String, String, Throwable)
	*/
	public enum LogLevel {
	/** Log level of <tt>debug</tt> messages. */
	DEBUG,
	/** Log level of <tt>information</tt> messages. */
	INFO,
	/** Log level of <tt>warning</tt> messages. */
	WARNING,
	/** Log level of <tt>error</tt> messages. */
	ERROR
	}

	/**
	 * Logs a message.
	 * @param level                 the log level.
	 * @param logStr                the tag of the message.
	 * @param details               the message to log.
	 * @see       #logWithError(LogLevel, String, String, Throwable)
	 */
	void log(LogLevel level, String logStr, String details);
	
	/**
	 * Logs a message together with an error.
	 * @param level                 the log level.
	 * @param logStr                the tag of the message.
	 * @param details               the message to log.
	 * @param error                 the error to log.
	 * @see       #log(LogLevel, String, String)
	 */
	void logWithError(LogLevel level, String logStr, String details, Throwable error);
}
