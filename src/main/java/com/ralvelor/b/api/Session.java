package com.ralvelor.b.api;

import com.ralvelor.nfc.TagInfo;

/**
 * Session interface for the communication with a tag.
 */
public interface  Session {
	
	/**
	 * Opens the session.
	 * @see #close()
	 */
	void open();
	
	/**
	 * Sets the timeout.
	 * @param timeout                a {@code timeout} value
	 */
	void setTimeout(long timeout);
	
	/**
	 * Closes the session.
	 * @see #open()
	 */
	void close();

	
	/**
	 * Access the tag information of the session.
	 * @return   The tag information.
	 */
	TagInfo getTagInfo();
	
	/**
	 * Check if session is opened.
	 * @return  <tt>true</tt> session open, otherwise <tt>false</tt>
	 */
	boolean isOpen();

	/**
	 * Transmits the data and returns received data.
	 * @param data                 raw data to transmit
	 * @return                     data received
	 */
	byte[] transceive(byte[] data);
}
