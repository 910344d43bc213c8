package com.ralvelor.b.api;

/**
 * Cipher operations of the crypto provider.
 */
public interface CipherEngine {
	
	public enum PaddingMode {
		METHOD1,
		METHOD2,
	}
	
	/**
	 * Creates the appropriate {@code Key} object from raw bytes.
	 * @param key                   raw bytes
	 * @return key                  created {@code Key} object.
	 */
	Key createKey(byte[] key);
	
	
	/**
     * Processes blocks of data with the given padding mode.
     * @param plain The data
     * @param mode The padding mode
     * @param content_length  Size of an individual content block
     * @return the processed data
     */
	byte[] cipherBlocks(byte[] plain, PaddingMode mode, int content_length);
	
	byte[] encrypt(final Key key, byte[] data);
	byte[] encryptWithIv(final Key key, byte[] iv, byte[] data);	
	byte[] decrypt(final Key key, byte[] iv, byte[] data);
	
	byte[] sign(final Key key, byte[] data, byte[] iv);
	byte[] verify(final Key key, byte[] data, byte[] iv);
	
	/**
	 * Block size of the cipher.
	 * @return block size
	 */
	int getBlockSize();
}
