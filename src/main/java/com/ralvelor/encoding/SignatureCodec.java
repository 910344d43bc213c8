package com.ralvelor.encoding;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DERSequence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class SignatureCodec
{
	/**
	 * Encodes the EC signature in ASN.1 format.
	 */
	public static byte[] encodeSignature(byte[] rawSignature) throws EncodingException {
			try {
				// This EncodingException is caught below and wrapped again as the cause.
				if (rawSignature.length > 64 || rawSignature.length < 16) {
					throw new EncodingException();
				}
				
				// This signature is not ASN encoded, thus we have to do it manually.
				byte[] r = Arrays.copyOfRange(rawSignature, 0, rawSignature.length/2);
				// With an odd length, s gets one more byte than r.
				byte[] s = Arrays.copyOfRange(rawSignature, rawSignature.length/2, rawSignature.length);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ASN1OutputStream stream = ASN1OutputStream.create(baos, ASN1Encoding.DER);
				
				ASN1EncodableVector v = new ASN1EncodableVector();
				// The signum 1 reads each half as unsigned, so a high first byte does not make the
				// value negative.
				v.add(new ASN1Integer(new BigInteger(1 ,r)));
				v.add(new ASN1Integer(new BigInteger(1 ,s)));
				
				stream.writeObject(new DERSequence(v));					
						
				return baos.toByteArray();
			} catch (Exception e) {
				throw new EncodingException(e);
			}				
	}
	/**
	 * Decodes the EC signature from ASN.1 format to the IEEE P1363 (r || s) representation.
	 */
	public static byte[] decodeSignature(byte[] signature,int fieldSize) throws IOException
	{
			// fieldSize is the total byte length of r and s together, for example 64 for two
			// 32-byte values.
			ASN1InputStream stream = new ASN1InputStream(signature);
			ASN1Sequence seq = (ASN1Sequence) stream.readObject();
			stream.close();

			// Extract the signature components.
			byte[] rBytes = ((ASN1Integer) seq.getObjectAt(0)).getValue().toByteArray();
			// toByteArray adds a leading zero byte when the top bit is set, and drops leading
			// zeros otherwise.
			byte[] sBytes = ((ASN1Integer) seq.getObjectAt(1)).getValue().toByteArray();

			// There are two cases:
			// 1. rBytes.length < size, where we have to insert zero padding.
			// 2. rBytes.length > size, where a leading zero has to be removed.

			byte[] combinedSig = new byte[fieldSize];
			
			// Pick a portion of the rBytes, which is at most half of fieldSize bytes.
			System.arraycopy(rBytes, 
											 rBytes.length > fieldSize/2 ? 1 : 0, 
											 combinedSig, 
											 rBytes.length < fieldSize/2 ? fieldSize/2 - rBytes.length : 0,
											 rBytes.length > fieldSize/2 ? fieldSize/2 : rBytes.length);
			// Pick a portion of the sBytes, which is at most half of fieldSize bytes.
			System.arraycopy(sBytes, 
											 sBytes.length > fieldSize/2 ? 1 : 0, // Remove the leading zero.
											 combinedSig,
											 sBytes.length < fieldSize/2 ? fieldSize - sBytes.length : fieldSize/2,
											 sBytes.length > fieldSize/2 ? fieldSize/2 : sBytes.length);				
			
			// With fieldSize 64: if r has 33 bytes, its first byte is skipped and 32 bytes go to
			// offset 0. If s has 31 bytes, they go to offset 33.
			return combinedSig;
	}
}
