package com.ralvelor.b.ntag;

import com.ralvelor.b.api.Authenticatable;

/**
 * NTAG tag with an originality check against a given public key.
 *
 * @see NtagKeyedTag
 */
public interface NtagKeyed extends Authenticatable, NtagTag {
}
