/*
 * Implements CipherEngine with a JCE DESede cipher without padding, in ECB or CBC mode. createKey
 * wraps keys in KeyHolder, and every operation unwraps them and reinitialises the single Cipher
 * held here. encrypt returns a one-block MAC by chaining zero-filled blocks by hand, and verify
 * computes a CMAC. encryptWithIv and decrypt are plain single-call transforms. JCE failures are
 * rethrown as TimeoutException with the original message.
 */
package com.ralvelor.crypto;

import com.ralvelor.b.api.ByteUtils;
import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.b.api.Key;
import com.ralvelor.b.api.CryptoProvider.CipherMode;
import com.ralvelor.b.exception.ParseException;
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

public class DesCipher implements CipherEngine {
   private Cipher cipher = null;
   private Provider provider = null;
   private ByteUtils blockOps = null;
   private CipherMode mode;

   /**
    * Only ECB and CBC create a cipher; for any other mode the field stays null. The CBC case
    * reaches the empty default without a break, which changes nothing.
    */
   public DesCipher(CipherMode mode, ByteUtils blockUtils) {
      this.blockOps = blockUtils;
      this.mode = mode;
      switch(mode) {
      case ECB:
         try {
            this.cipher = Cipher.getInstance("DESede/ECB/NoPadding");
         } catch (NoSuchAlgorithmException ex) {
            throw new TimeoutException(ex.getMessage());
         } catch (NoSuchPaddingException ex) {
            throw new TimeoutException(ex.getMessage());
         }
         break;
      case CBC:
         try {
            this.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
         } catch (NoSuchAlgorithmException ex) {
            throw new TimeoutException(ex.getMessage());
         } catch (NoSuchPaddingException ex) {
            throw new TimeoutException(ex.getMessage());
         }
      default:
      }
   }

   /**
    * Like the two-argument constructor, but the cipher is requested from the given Provider.
    */
   public DesCipher(CipherMode mode, ByteUtils blockOps, Provider provider) {
      this.provider = provider;
      this.blockOps = blockOps;
      this.mode = mode;
      switch(mode) {
      case ECB:
         try {
            this.cipher = Cipher.getInstance("DESede/ECB/NoPadding", this.provider);
         } catch (NoSuchAlgorithmException ex) {
            throw new TimeoutException(ex.getMessage());
         } catch (NoSuchPaddingException ex) {
            throw new TimeoutException(ex.getMessage());
         }
         break;
      case CBC:
         try {
            this.cipher = Cipher.getInstance("DESede/CBC/NoPadding", this.provider);
         } catch (NoSuchAlgorithmException ex) {
            throw new TimeoutException(ex.getMessage());
         } catch (NoSuchPaddingException ex) {
            throw new TimeoutException(ex.getMessage());
         }
      default:
      }
   }

   @Override
   public int getBlockSize() {
      return this.cipher.getBlockSize();
   }

   @Override
   public Key createKey(byte[] data) {
      SecretKeySpec keySpec = null;
      // A 16-byte key is copied as data[i % 16], so bytes 16 to 23 repeat bytes 0 to 7. Keys of
      // other lengths pass unchanged and are checked only at cipher init.
      if (data.length == 16) {
         // Expand a two-key 3DES key to 24 bytes (K1 K2 K1)
         byte[] temp = new byte[24];

         for(int i = 0; i < 24; ++i) {
            temp[i] = data[i % 16];
         }

         keySpec = new SecretKeySpec(temp, "DESede");
      } else {
         keySpec = new SecretKeySpec(data, "DESede");
      }

      KeyHolder desKey = new KeyHolder();
      desKey.setKey(keySpec);
      return desKey;
   }

   @Override
   public byte[] encrypt(Key key, byte[] data) {
      java.security.Key perKey = ((KeyHolder)key).getKey();
      // In CBC mode the cipher gets a zero IV. doFinal returns the cipher to this initial state,
      // so each block below is encrypted from a zero IV, exactly as in ECB.
      byte[] iv = new byte[this.cipher.getBlockSize()];
      IvParameterSpec ips = new IvParameterSpec(iv);

      try {
         if (this.mode == CipherMode.CBC) {
            this.cipher.init(Cipher.ENCRYPT_MODE, perKey, ips);
         } else {
            this.cipher.init(Cipher.ENCRYPT_MODE, perKey);
         }
      } catch (InvalidKeyException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (InvalidAlgorithmParameterException ex) {
         throw new TimeoutException(ex.getMessage());
      }

      int off = this.cipher.getBlockSize();
      byte[] stateIv = new byte[off];
      // Zero-fills to a multiple of 8; for example, 10 bytes become 16 and the loop runs twice.
      // Empty input skips the loop and returns 8 zero bytes.
      data = this.cipherBlocks(data, PaddingMode.METHOD2, 0);

      // Only the last chained block is returned, so the result is one block long whatever the
      // input length.
      for(int i = 0; i < data.length; i += off) {
         try {
            stateIv = this.cipher.doFinal(this.blockOps.xor(stateIv, Arrays.copyOfRange(data, i, i + off)));
         } catch (IllegalBlockSizeException ex) {
            throw new TimeoutException(ex.getMessage());
         } catch (BadPaddingException ex) {
            throw new TimeoutException(ex.getMessage());
         }
      }

      return stateIv;
   }

   @Override
   public byte[] encryptWithIv(Key key, byte[] iv, byte[] data) {
      java.security.Key perKey = ((KeyHolder)key).getKey();
      IvParameterSpec ips = null;
      ips = new IvParameterSpec(iv == null ? new byte[this.cipher.getBlockSize()] : iv);

      try {
         if (this.mode == CipherMode.CBC) {
            this.cipher.init(Cipher.ENCRYPT_MODE, perKey, ips);
         } else {
            this.cipher.init(Cipher.ENCRYPT_MODE, perKey);
         }
      } catch (InvalidKeyException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (InvalidAlgorithmParameterException ex) {
         throw new TimeoutException(ex.getMessage());
      }

      try {
         return this.cipher.doFinal(data);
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
         // Both methods only zero-fill; neither adds 0x80. METHOD1 always leaves room for the
         // offset bytes; METHOD2 gives aligned input back as the same array.
         case METHOD1:
            if (lackBytes > 0 || offset > 0) {
               retVal = new byte[lackBytes + data.length + offset];
               System.arraycopy(data, 0, retVal, 0, data.length);
               data = retVal;
            }
            break;
         case METHOD2:
            if (lackBytes > 0) {
               retVal = new byte[lackBytes + data.length + offset];
               System.arraycopy(data, 0, retVal, 0, data.length);
               data = retVal;
            }
         }

         return data;
      } else {
         return data;
      }
   }

   @Override
   public byte[] decrypt(Key key, byte[] iv, byte[] data) {
      java.security.Key perKey = ((KeyHolder)key).getKey();
      IvParameterSpec ips = null;
      ips = new IvParameterSpec(iv == null ? new byte[this.cipher.getBlockSize()] : iv);

      try {
         if (this.mode == CipherMode.CBC) {
            this.cipher.init(Cipher.DECRYPT_MODE, perKey, ips);
         } else {
            this.cipher.init(Cipher.DECRYPT_MODE, perKey);
         }
      } catch (InvalidKeyException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (InvalidAlgorithmParameterException ex) {
         throw new TimeoutException(ex.getMessage());
      }

      try {
         return this.cipher.doFinal(data);
      } catch (IllegalBlockSizeException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (BadPaddingException ex) {
         throw new TimeoutException(ex.getMessage());
      }
   }

   @Override
   public byte[] sign(Key key, byte[] value, byte[] data) {
      throw new ParseException("This method is not implemented , please use getNISTCMAC instead");
   }

   // CMAC over value, chaining from data
   @Override
   public byte[] verify(Key key, byte[] value, byte[] data) {
      // value must not be empty: an empty clone comes back unchanged from cipherBlocks, and the
      // last-block slice would then start before index 0.
      java.security.Key perKey = ((KeyHolder)key).getKey();
      // 8 for DESede, so the reduction constant chosen below is 27.
      int maskBit = this.cipher.getBlockSize();
      // Running chaining value, starting from the caller's array.
      byte[] data_bk = data;
      // A copy: cipherBlocks gives aligned input back as the same array, and the subkey is XORed in.
      data = this.cipherBlocks(value.clone(), PaddingMode.METHOD1, 0);
      byte[] subKey1 = new byte[maskBit];
      byte[] subKey2 = new byte[maskBit];

      try {
         if (this.mode == CipherMode.CBC) {
            this.cipher.init(Cipher.ENCRYPT_MODE, perKey);
         } else {
            this.cipher.init(Cipher.ENCRYPT_MODE, perKey);
         }
      } catch (InvalidKeyException ex) {
         throw new TimeoutException(ex.getMessage());
      }

      byte[] L;
      try {
         // Derive the subkeys from the encryption of an all-zero block
         L = this.cipher.doFinal(new byte[maskBit]);
         // subKey1 is shiftLeft of L, with 27 XORed into its last byte when L's top bit is set.
         System.arraycopy(this.blockOps.shiftLeft(L), 0, subKey1, 0, maskBit);
         if ((L[0] & 128) != 0) {
            byte lastByte = (byte)(maskBit == 16 ? 135 : 27);
            subKey1[maskBit - 1] = (byte)(subKey1[maskBit - 1] ^ lastByte);
         }

         // Example with 8-byte blocks: a 16-byte value keeps its size and its last block is XORed
         // with subKey1. A 10-byte value is padded to 16, byte 10 is set to 128, and bytes 8 to 15
         // are XORed with subKey2.
         if (value.length % maskBit == 0) {
            System.arraycopy(this.blockOps.xor(Arrays.copyOfRange(data, data.length - maskBit, data.length), subKey1), 0, data, data.length - maskBit, maskBit);
         } else {
            data[value.length] = (byte)128;
            // subKey2 is derived from subKey1 in the same way subKey1 was derived from L.
            System.arraycopy(this.blockOps.shiftLeft(subKey1), 0, subKey2, 0, maskBit);
            if ((subKey1[0] & 128) != 0) {
               byte lastByte = (byte)(maskBit == 16 ? 135 : 27);
               subKey2[maskBit - 1] = (byte)(subKey2[maskBit - 1] ^ lastByte);
            }

            System.arraycopy(this.blockOps.xor(Arrays.copyOfRange(data, data.length - maskBit, data.length), subKey2), 0, data, data.length - maskBit, maskBit);
         }

         // Each block is XORed with the previous result and encrypted on its own; the last result
         // is the MAC.
         for(int i = 0; i < data.length; i += maskBit) {
            data_bk = this.cipher.doFinal(this.blockOps.xor(data_bk, Arrays.copyOfRange(data, i, i + maskBit)));
         }

         return data_bk;
      } catch (IllegalBlockSizeException ex) {
         throw new TimeoutException(ex.getMessage());
      } catch (BadPaddingException ex) {
         throw new TimeoutException(ex.getMessage());
      }
   }
}
