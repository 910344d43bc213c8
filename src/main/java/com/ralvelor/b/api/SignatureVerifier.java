package com.ralvelor.b.api;

/**
 * Interface which verifies the signature of a tag.
 */
public interface SignatureVerifier {
	/**
	 * Verifies a signature.
	 * @param publicKey             the public key as hex string
	 * @param signature             the signature read from the tag
	 * @param digest                the signed card data
	 * @return                      if verified or not
	 */
	boolean verifySignature(String publicKey, byte[] signature, byte[] digest);
}
