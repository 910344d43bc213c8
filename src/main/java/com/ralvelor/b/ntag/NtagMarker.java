package com.ralvelor.b.ntag;

/**
 * Marker for NTAG I2C tags.
 *
 * @see NtagI2CBaseTag
 */
public interface NtagMarker extends NtagTag {
}
