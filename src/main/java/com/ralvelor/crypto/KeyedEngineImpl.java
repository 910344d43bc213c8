/*
 * Checks an ECDSA signature against a public key given as hex text. verifySignature parses the
 * uncompressed point into a JCA public key on the fixed curve, converts the raw r || s signature
 * with SignatureCodec and verifies it with NONEwithECDSA. Every parsing or verification error ends
 * in false, never in an exception.
 */
package com.ralvelor.crypto;

import com.ralvelor.b.api.SignatureVerifier;
import com.ralvelor.encoding.SignatureCodec;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;

/**
 * Verifies the ECDSA originality signature of a tag over its UID, on the 128-bit curve the tags
 * use (the same parameters as MifareClassicEv1). The data is signed as it is, without hashing.
 */
public class KeyedEngineImpl implements SignatureVerifier {

   /**
    * The field, coefficients, base point, order and cofactor 1 are fixed here and serve every key
    * that is checked.
    */
   static final ECParameterSpec curve = new ECParameterSpec(
         new EllipticCurve(new ECFieldFp(new BigInteger("fffffffdffffffffffffffffffffffff", 16)),
               new BigInteger("fffffffdfffffffffffffffffffffffc", 16),
               new BigInteger("e87579c11079f43dd824993c2cee5ed3", 16)),
         new ECPoint(new BigInteger("161ff7528b899b2d0c28607ca52c5b86", 16),
               new BigInteger("cf5ac8395bafeb13c02da292dded7a83", 16)),
         new BigInteger("fffffffe0000000075a30d1b9038a115", 16), 1);

   /**
    * @param publicKey the uncompressed point "04" || X || Y as 66 hex digits
    * @param signature the raw signature r || s
    * @param digest    the signed data
    * @return true only if the signature verifies; any failure gives false
    */
   @Override
   public boolean verifySignature(String publicKey, byte[] signature, byte[] digest) {
      try {
         // 66 hex digits are the two-digit 04 prefix plus 32 digits each for X and Y, so each
         // coordinate is 16 bytes.
         if (publicKey == null || publicKey.length() != 66 || !publicKey.startsWith("04")) {
            return false;
         }
         // substring(2, 34) is X and substring(34, 66) is Y.
         ECPoint point = new ECPoint(new BigInteger(publicKey.substring(2, 34), 16),
               new BigInteger(publicKey.substring(34, 66), 16));
         PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, curve));
         Signature verifier = Signature.getInstance("NONEwithECDSA");
         verifier.initVerify(key);
         verifier.update(digest);
         // JCA verifiers expect a DER-encoded signature, so the raw r || s is re-encoded first; a
         // malformed signature makes encodeSignature or verify throw, and the catch turns that
         // into false.
         return verifier.verify(SignatureCodec.encodeSignature(signature));
      } catch (Exception e) {
         return false;
      }
   }
}
