package com.ralvelor.b.api;

/**
 * Authenticatable interface.
 */
public interface Authenticatable {
	/**
	 * Performs the originality check of the tag.
	 * @return                      <tt>true</tt> if the check succeeded.
	 */
	 boolean isOriginal();
}
