// Stand-in for the smart lock (a device that cannot be had here). It knows the demo public key
// that matches EcSigner's private key and checks the signature of the tokens it reads.
package com.ralvelor.standin;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

public class SmartLockStandIn {
    /** The demo public key: the uncompressed P-256 point 04 || X || Y. */
    public static final String DEMO_PUBLIC_KEY =
            "049f67225419973e6a2c503f61ada7ecac2b8baaaca82922ff19bf60469fd75c20"
            + "0288e36abf3f44d2b14071f2484ab4cff643006697cf03b841fb39a4ff2877a9";

    private static final int signatureLength = 64;

    /**
     * @return true if the token's last 64 bytes are a valid signature (raw r || s, ECDSA with
     * SHA-256) of the bytes before them under the demo public key
     */
    public static boolean verifyToken(byte[] token) {
        if (token == null || token.length <= signatureLength) {
            return false;
        }
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECPoint point = new ECPoint(new BigInteger(DEMO_PUBLIC_KEY.substring(2, 66), 16),
                    new BigInteger(DEMO_PUBLIC_KEY.substring(66), 16));
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            int split = token.length - signatureLength;
            verifier.update(token, 0, split);
            return verifier.verify(derOf(Arrays.copyOfRange(token, split, token.length)));
        } catch (Exception e) {
            return false;
        }
    }

    /** DER SEQUENCE of the two INTEGERs r and s. */
    private static byte[] derOf(byte[] raw) {
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        der[0] = 0x30;
        der[1] = (byte) (4 + r.length + s.length);
        der[2] = 0x02;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }
}
