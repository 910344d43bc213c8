package com.ralvelor.b.ntag;

/**
 * Public interface of the NTAG 213, 215 and 216 tags.
 *
 * @see       NtagPlainTag
 */
public interface NtagSessionTag extends NtagExtended {
}
