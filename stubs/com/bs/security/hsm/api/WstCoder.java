/*
 * Stand-in for the HSM device's client API (not the device's own code): encodes the device's
 * 512-byte public key form (modulus in bytes 0-255, public exponent in bytes 256-511, both
 * big-endian and right-aligned) and verifies the device's signatures in software.
 */
package com.bs.security.hsm.api;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

public class WstCoder {
	static final int HALF = 256;

	public static String PubkeyBase64Encoding(byte[] pubKey) {
		return Base64.getEncoder().encodeToString(pubKey);
	}

	public static byte[] PubkeyBase64Decoding(String pubKey) {
		return Base64.getDecoder().decode(pubKey);
	}

	/** iAlg 1 is SHA1withRSA; sign is the Base64 text that HsmApp.HSMSign returns. */
	public static boolean SoftVerifySign(int iAlg, String publicKey, byte[] data, String sign) throws Exception {
		Signature signature = Signature.getInstance(algorithm(iAlg));
		signature.initVerify(toPublicKey(PubkeyBase64Decoding(publicKey)));
		signature.update(data);
		return signature.verify(Base64.getDecoder().decode(sign));
	}

	static String algorithm(int iAlg) {
		if (iAlg != 1) {
			throw new IllegalArgumentException("unsupported algorithm " + iAlg);
		}
		return "SHA1withRSA";
	}

	static RSAPublicKey toPublicKey(byte[] pubKey) throws Exception {
		BigInteger modulus = new BigInteger(1, Arrays.copyOfRange(pubKey, 0, HALF));
		BigInteger exponent = new BigInteger(1, Arrays.copyOfRange(pubKey, HALF, 2 * HALF));
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}

	static void putRightAligned(BigInteger value, byte[] buf, int end) {
		byte[] bytes = value.toByteArray();
		int len = bytes[0] == 0 ? bytes.length - 1 : bytes.length;
		System.arraycopy(bytes, bytes.length - len, buf, end - len, len);
	}
}
