package com.ralvelor.b.ultralight;

/**
 * Marker interface for Ultralight Extended Tag Modules such as
 * Ultralight C.
 */
public interface ExtendedTagModule extends TagModule {

}
