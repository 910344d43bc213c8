package com.ralvelor.b.ntag;

/**
 * A basic NTAG tag.
 */
public interface NtagBasicTag extends NtagTag {
}
