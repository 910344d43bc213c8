package com.ralvelor.b.ultralight;

import com.ralvelor.b.api.Authenticatable;

/**
 * Marker interface for Ultralight Authenticatable Tag Modules
 */
public interface AuthTagModule extends Authenticatable, TagModule {
}
