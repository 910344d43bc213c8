/*
 * Combines MifareTag operations with Authenticatable; fromTagEv1 returns this type.
 */
package com.ralvelor.mifare;

import com.ralvelor.b.api.Authenticatable;

public interface MifareEv1Tag extends MifareTag, Authenticatable
{

}
