package com.ralvelor.b.ntag;

import com.ralvelor.b.api.Authenticatable;

/**
 * Marker for NTAG I2C tags with an originality check.
 *
 * @see NtagI2CTag
 */
public interface OriginalityCheckable extends Authenticatable, NtagMarker {
}
