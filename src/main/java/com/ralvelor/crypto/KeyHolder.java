/*
 * A mutable holder that adapts a JCA key to the SDK's Key interface; the key is null until setKey
 * is called, and getKey returns the same object.
 */
package com.ralvelor.crypto;

import com.ralvelor.b.api.Key;

/**
 * Wraps a JCA key so that it can be handed to the cipher engines, which unwrap it again.
 */
public class KeyHolder implements Key {
   private java.security.Key key = null;

   public KeyHolder() {
   }

   public void setKey(java.security.Key key) {
      this.key = key;
   }

   public java.security.Key getKey() {
      return this.key;
   }
}
