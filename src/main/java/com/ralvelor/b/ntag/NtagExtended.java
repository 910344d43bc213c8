package com.ralvelor.b.ntag;

/**
 * Package internal extension of {@link NtagSignable}.
 *
 * @see NtagVariantTag
 */
interface NtagExtended extends NtagSignable {
}
