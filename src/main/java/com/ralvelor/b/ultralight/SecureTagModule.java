package com.ralvelor.b.ultralight;

import com.ralvelor.b.api.Authenticatable;

/**
 * Marker interface for Ultralight Secure Tag Modules such as
 * Ultralight EV1.
 */
public interface SecureTagModule extends Authenticatable, TagModule {
}
