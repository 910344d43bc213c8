package com.ralvelor.b.ntag;

/**
 * Base class of the basic NTAG tags.
 *
 * @see       NtagBasicTag
 */
public class NtagBaseTag extends AbstractNtagTag implements NtagBasicTag {
	@Override
	public int getMemorySize() {
		return lastStatus;
	}
}
