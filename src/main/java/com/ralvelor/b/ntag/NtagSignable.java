package com.ralvelor.b.ntag;

import com.ralvelor.b.api.Authenticatable;

/**
 * NTAG tag with an originality check.
 *
 * @see NtagSignedTag
 */
public interface NtagSignable extends Authenticatable, NtagTag {
}
