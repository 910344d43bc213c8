package com.ralvelor.b.api;

/**
 * This is interface to the used crypto provider.
 */
public interface CryptoProvider {
	/**
	 * Cipher mode determines encryption mode for plain or cipher bytes.<br>
	 */
	public enum CipherMode {
		/**
		 * Electronic Code Book mode.
		 */
		ECB,
		/**
		 * Cipher Block Chaining mode.
		 */
		CBC
	}

	/**
	 * Creates an AES cipher.
	 * @param mode                  the mode
	 * @return                      the new object
	 */
	CipherEngine createAesCipher(CipherMode mode);

	/**
	 * Creates a DES / 3DES cipher.
	 * @param mode                  the mode
	 * @return                      the new object
	 */
	CipherEngine createDesCipher(CipherMode mode);

	SignatureVerifier getVerifier();

	/**
	 * Generate key byte[].
	 *
	 * @param msgLength             the msg length
	 * @return                      the key bytes
	 */
	byte[] generateKey(int msgLength);
}
