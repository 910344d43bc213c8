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
	 * Creates a data encrypter.
	 * @param mode                  the mode
	 * @return                      the new object
	 */
	CipherEngine createEncryptor(CipherMode mode);

	/**
	 * Creates data decrypter.
	 * @param mode                  the mode
	 * @return                      the new object
	 */
	CipherEngine createDecryptor(CipherMode mode);

	SignatureVerifier getVerifier();

	/**
	 * Generate key byte[].
	 *
	 * @param msgLength             the msg length
	 * @return                      the key bytes
	 */
	byte[] generateKey(int msgLength);
}
