/*
 * Implements CipherEngine with a JCE AES cipher without padding, created once per instance for the
 * given mode. Each operation reinitialises that one Cipher, so an instance should not serve
 * several threads at once. Every JCE failure is rethrown as TimeoutException carrying the original
 * message. encrypt produces a MAC rather than a ciphertext: it runs sign from a 16-byte zero start
 * value. sign in turn relies on cipherBlocks for padding and on the ByteUtils helper for shifting
 * and XOR.
 */
package com.ralvelor.crypto;

import com.ralvelor.b.api.ByteUtils;
import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.b.api.Key;
import com.ralvelor.b.api.CryptoProvider.CipherMode;
import com.ralvelor.b.exception.TimeoutException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher implements CipherEngine {
   /**
    * Created in the constructor and reinitialised by every operation; its block size of 16 drives
    * the padding and MAC lengths.
    */
   private Cipher cipher = null;
   private ByteUtils blockOps = null;
   private CipherMode mode = null;

   /**
    * Builds the transformation from mode.toString(); a mode string of ECB gives AES/ECB/NoPadding.
    * A transformation the platform cannot supply ends in TimeoutException.
    */
   AesCipher(CipherMode mode, ByteUtils blockUtils) {
      this.blockOps = blockUtils;
      this.mode = mode;

      try {
         this.cipher = Cipher.getInstance("AES/" + mode.toString() + "/NoPadding");
      } catch (NoSuchAlgorithmException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (NoSuchPaddingException ex) {
         throw new TimeoutException(ex.getMessage());
      }
   }

   /**
    * Same as the other constructor, but the cipher is requested from the given Provider.
    */
   AesCipher(CipherMode mode, ByteUtils blockUtils, Provider provider) {
      this.blockOps = blockUtils;
      this.mode = mode;

      try {
         this.cipher = Cipher.getInstance("AES/" + mode.toString() + "/NoPadding", provider);
      } catch (NoSuchAlgorithmException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (NoSuchPaddingException ex) {
         throw new TimeoutException(ex.getMessage());
      }
   }

   @Override
   public int getBlockSize() {
      return this.cipher.getBlockSize();
   }

   @Override
   public Key createKey(byte[] data) {
      // Uses the whole array as the key. Its length is checked only when a cipher is initialised
      // with it, and a bad length then surfaces as TimeoutException.
      SecretKeySpec keySpec = new SecretKeySpec(data, 0, data.length, "AES");
      KeyHolder aesKey = new KeyHolder();
      aesKey.setKey(keySpec);
      return aesKey;
   }

   @Override
   public byte[] encrypt(Key key, byte[] data) {
      // Returns the 16-byte MAC that sign computes from an all-zero start value, not an encryption
      // of data.
      return this.sign(key, data, new byte[16]);
   }

   /**
    * Transforms data in one doFinal call with no padding, so its length must be a multiple of 16.
    * Otherwise the IllegalBlockSizeException comes back as TimeoutException.
    */
   @Override
   public byte[] encryptWithIv(Key key, byte[] iv, byte[] data) {
      java.security.Key perKey = ((KeyHolder)key).getKey();

      try {
         // A null IV becomes a zero block of the cipher's block size.
         if (iv == null) {
            iv = new byte[this.cipher.getBlockSize()];
         }

         // ECB takes no IV; every other mode is given one.
         if (this.mode != CipherMode.ECB) {
            this.cipher.init(Cipher.ENCRYPT_MODE, perKey, new IvParameterSpec(iv));
         } else {
            this.cipher.init(Cipher.ENCRYPT_MODE, perKey);
         }

         return this.cipher.doFinal(data);
      } catch (InvalidKeyException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (InvalidAlgorithmParameterException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (IllegalBlockSizeException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (BadPaddingException ex) {
         throw new TimeoutException(ex.getMessage());
      }
   }

   @Override
   public byte[] cipherBlocks(byte[] data, PaddingMode padding, int offset) {
      if (data != null && data.length != 0) {
         int cnt = this.cipher.getBlockSize();
         int lackBytes = (cnt - (data.length + offset) % cnt) % cnt;
         byte[] retVal = null;
         switch(padding) {
         // METHOD1 always builds a new array, even when no bytes are missing, so sign can write
         // into the result without touching the caller's array.
         case METHOD1:
            retVal = new byte[lackBytes + data.length + offset];
            System.arraycopy(data, 0, retVal, 0, data.length);
            data = retVal;
            return data;
         // METHOD2 pads only unaligned input and sets the byte right after the data to 128.
         // Aligned input comes back as the same array, and this case falls through to default to
         // return.
         case METHOD2:
            if (lackBytes > 0) {
               retVal = new byte[lackBytes + data.length + offset];
               System.arraycopy(data, 0, retVal, 0, data.length);
               retVal[data.length] = (byte)128;
               data = retVal;
            }
         default:
            return data;
         }
      } else {
         return data;
      }
   }

   @Override
   public byte[] decrypt(Key key, byte[] iv, byte[] data) {
      java.security.Key perKey = ((KeyHolder)key).getKey();

      try {
         if (iv == null) {
            iv = new byte[this.cipher.getBlockSize()];
         }

         // Only CBC is given the IV here; any other mode is initialised without one.
         if (this.mode == CipherMode.CBC) {
            this.cipher.init(Cipher.DECRYPT_MODE, perKey, new IvParameterSpec(iv));
         } else {
            this.cipher.init(Cipher.DECRYPT_MODE, perKey);
         }

         // As in encryptWithIv, data must be a whole number of blocks.
         return this.cipher.doFinal(data);
      } catch (InvalidKeyException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (InvalidAlgorithmParameterException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (IllegalBlockSizeException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (BadPaddingException ex) {
         throw new TimeoutException(ex.getMessage());
      }
   }

   @Override
   public byte[] verify(Key key, byte[] value, byte[] data) {
      return null;
   }

   // CMAC over value, chaining from data
   @Override
   public byte[] sign(Key key, byte[] value, byte[] data) {
      // value must not be empty: cipherBlocks hands an empty array back unchanged, and the slice
      // of its last block would then start before index 0.
      java.security.Key perKey = ((KeyHolder)key).getKey();
      // Running chaining value; it starts as the caller's array, which is 16 zero bytes when
      // called from encrypt.
      byte[] data_bk = data;
      // The padded copy of value replaces data; METHOD1 returns a new array, so the subkey XOR
      // below never writes into value.
      data = this.cipherBlocks(value, PaddingMode.METHOD1, 0);
      byte[] subKey1 = new byte[16];
      byte[] subKey2 = new byte[16];

      try {
         this.cipher.init(Cipher.ENCRYPT_MODE, perKey);
         int maskBit = this.cipher.getBlockSize();
         // Derive the subkeys from the encryption of an all-zero block
         byte[] L = this.cipher.doFinal(new byte[maskBit]);
         // subKey1 is shiftLeft of L. When L's top bit is set, 135 is XORed into its last byte; 27
         // would be used for 8-byte blocks.
         System.arraycopy(this.blockOps.shiftLeft(L), 0, subKey1, 0, 16);
         if ((L[0] & 128) != 0) {
            byte lastByte = (byte)(maskBit == 16 ? 135 : 27);
            subKey1[15] = (byte)(subKey1[15] ^ lastByte);
         }

         // Example with 16-byte blocks: a 32-byte value stays unpadded and its last block is XORed
         // with subKey1. A 20-byte value is padded to 32, byte 20 is set to 128, and bytes 16 to
         // 31 are XORed with subKey2.
         if (value.length % maskBit == 0) {
            System.arraycopy(this.blockOps.xor(Arrays.copyOfRange(data, data.length - maskBit, data.length), subKey1), 0, data, data.length - maskBit, maskBit);
         } else {
            data[value.length] = (byte)128;
            // subKey2 is derived from subKey1 in the same way subKey1 was derived from L.
            System.arraycopy(this.blockOps.shiftLeft(subKey1), 0, subKey2, 0, 16);
            if ((subKey1[0] & 128) != 0) {
               byte lastByte = (byte)(maskBit == 16 ? 135 : 27);
               subKey2[15] = (byte)(subKey2[15] ^ lastByte);
            }

            System.arraycopy(this.blockOps.xor(Arrays.copyOfRange(data, data.length - maskBit, data.length), subKey2), 0, data, data.length - maskBit, maskBit);
         }

         // Chains by hand: each block is XORed with the previous result and encrypted on its own,
         // and the final result is the MAC.
         for(int i = 0; i < data.length; i += maskBit) {
            data_bk = this.cipher.doFinal(this.blockOps.xor(data_bk, Arrays.copyOfRange(data, i, i + maskBit)));
         }

         return data_bk;
      } catch (IllegalBlockSizeException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (BadPaddingException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (InvalidKeyException ex) {
         throw new TimeoutException(ex.getMessage());
      }
   }
}
