/*
 * Produces signed tokens. sign packs the caller's fields with ByteBuffer into a fixed layout,
 * while the two version methods sign a bare version, and all three pass through signed. signed
 * rebuilds the P-256 private key on every call, signs with SHA256withECDSA using the Provider
 * given at construction, turns the DER result into raw form with SignatureCodec and appends it to
 * the token. Any failure surfaces as an EncodingException.
 */
package com.ralvelor.smartlock.demo.crypto;

import com.ralvelor.encoding.EncodingException;
import com.ralvelor.encoding.SignatureCodec;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;

/**
 * Builds the SmartLock tokens and signs them with the demo private key (ECDSA with SHA-256 on
 * P-256). The signature is appended in its raw form r || s (64 bytes).
 */
public class EcSigner {

    public static final byte[] VERSION_2001 = new byte[] { 0x20, 0x01 };
    public static final byte[] VERSION_2002 = new byte[] { 0x20, 0x02 };
    /**
     * These four-byte values have the size of the deviceType field of sign.
     */
    public static final byte[] ZERO_4 = new byte[] { 0, 0, 0, 0 };
    public static final byte[] ONE_4 = new byte[] { 0, 0, 0, 1 };

    /** Private key of the demo: it matches the public key that the demo locks know. */
    private static final String demoPrivateKey = "4fb456d29d34343c4c3a548902ce57bd9b3eab733d200f1f01372a6eaccb7265";

    /**
     * 64 is 32 bytes for r plus 32 for s, the P-256 value size; decodeSignature is asked for this
     * length.
     */
    private static final int signatureLength = 64;

    private final Provider provider;

    public EcSigner(final Provider provider) {
        this.provider = provider;
    }

    /**
     * @return version(2) || deviceType(4) || firstTime(4) || secondTime(4) || flag(1) || signature(64)
     */
    public byte[] sign(final byte[] version, final byte[] deviceType, final int firstTime, final int secondTime,
                       final boolean flag) throws EncodingException {
        // The 9 covers the two ints and the flag byte, so a 2-byte version and a 4-byte device
        // type give 15 bytes before signing and 79 after; ByteBuffer writes the ints big-endian by
        // default.
        final byte[] token = ByteBuffer.allocate(version.length + deviceType.length + 9)
                .put(version).put(deviceType).putInt(firstTime).putInt(secondTime).put((byte) (flag ? 1 : 0))
                .array();
        return signed(token);
    }

    /** The version 2001 alone, signed. */
    public byte[] signVersion2001() throws EncodingException {
        return signed(VERSION_2001);
    }

    /** The version 2002 alone, signed. */
    public byte[] signVersion2002() throws EncodingException {
        return signed(VERSION_2002);
    }

    private byte[] signed(final byte[] token) throws EncodingException {
        try {
            // The curve parameters come from the named curve through AlgorithmParameters, because
            // ECPrivateKeySpec needs an explicit ECParameterSpec.
            final AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", provider);
            parameters.init(new ECGenParameterSpec("secp256r1"));
            final PrivateKey key = KeyFactory.getInstance("EC", provider).generatePrivate(
                    new ECPrivateKeySpec(new BigInteger(demoPrivateKey, 16),
                            parameters.getParameterSpec(ECParameterSpec.class)));
            final Signature signature = Signature.getInstance("SHA256withECDSA", provider);
            signature.initSign(key);
            signature.update(token);
            // JCA produces DER-encoded signatures; this converts the result into the fixed-length
            // r || s form.
            final byte[] raw = SignatureCodec.decodeSignature(signature.sign(), signatureLength);
            return ByteBuffer.allocate(token.length + raw.length).put(token).put(raw).array();
        } catch (Exception e) {
            // Provider, algorithm and encoding errors all become one EncodingException, with the
            // cause attached.
            throw new EncodingException("The token could not be signed", e);
        }
    }
}
