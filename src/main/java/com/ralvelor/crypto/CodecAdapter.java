/*
 * Supplies the CryptoProvider pieces: AES and 3DES cipher engines that share one ByteUtils helper,
 * a new KeyedEngineImpl verifier on each call, and random key bytes.
 */
package com.ralvelor.crypto;

import com.ralvelor.b.api.ByteUtils;
import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.b.api.CryptoProvider;
import com.ralvelor.b.api.SignatureVerifier;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

public class CodecAdapter implements CryptoProvider {
   /**
    * When null, the cipher engines use the platform's default providers; otherwise it is passed to
    * their constructors.
    */
   private Provider provider = null;
   private ByteUtils blockOps = null;

   public CodecAdapter(ByteUtils blockUtils) {
      this.blockOps = blockUtils;
   }

   @Override
   public SignatureVerifier getVerifier() {
      return new KeyedEngineImpl();
   }

   @Override
   public CipherEngine createAesCipher(CipherMode mode) {
      return this.provider == null ? new AesCipher(mode, this.blockOps) : new AesCipher(mode, this.blockOps, this.provider);
   }

   @Override
   public byte[] generateKey(int length) {
      // A length of 0 gives an empty array, and a negative length throws
      // NegativeArraySizeException before any generator is used.
      byte[] data = new byte[length];

      try {
         SecureRandom srand = SecureRandom.getInstance("SHA1PRNG");
         srand.nextBytes(data);
      } catch (NoSuchAlgorithmException ex) {
         // Fall back to the platform's default generator
         new SecureRandom().nextBytes(data);
      }

      return data;
   }

   @Override
   public CipherEngine createDesCipher(CipherMode mode) {
      return this.provider == null ? new DesCipher(mode, this.blockOps) : new DesCipher(mode, this.blockOps, this.provider);
   }
}
