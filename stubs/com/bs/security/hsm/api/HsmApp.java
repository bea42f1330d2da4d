/*
 * Stand-in for the HSM device's client API (not the device's own code): does the device's RSA
 * work in software (JCE) with the keys that HsmSession read. Return codes: 0 success, 0xC2 a
 * result that does not fit its buffer or a cipher that is not whole blocks, 0xC4 a wrong
 * password, 0xCB no key at the index. The mode argument means nothing here.
 */
package com.bs.security.hsm.api;

import java.io.ByteArrayOutputStream;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

public class HsmApp {
	static final int ERR_LENGTH = 0xC2;
	static final int ERR_PWD = 0xC4;
	static final int ERR_NO_KEY = 0xCB;

	/** Signs data with the key at index; returns the signature as Base64 text. */
	public static String HSMSign(HsmSession session, int iAlg, short index, String pwd, byte[] data) throws Exception {
		RSAPrivateCrtKey key = session.key(index);
		if (key == null) {
			throw new IllegalStateException("no RSA key at index " + index);
		}
		if (pwd == null || !session.checkPwd(index, pwd.getBytes())) {
			throw new IllegalStateException("wrong password for index " + index);
		}
		Signature signature = Signature.getInstance(WstCoder.algorithm(iAlg));
		signature.initSign(key);
		signature.update(data);
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	public static int HSMExportPublicKey(HsmSession session, short index, short[] len, byte[] buf) throws Exception {
		RSAPrivateCrtKey key = session.key(index);
		if (key == null) {
			return ERR_NO_KEY;
		}
		if (buf.length < 2 * WstCoder.HALF) {
			return ERR_LENGTH;
		}
		WstCoder.putRightAligned(key.getModulus(), buf, WstCoder.HALF);
		WstCoder.putRightAligned(key.getPublicExponent(), buf, 2 * WstCoder.HALF);
		len[0] = (short) (2 * WstCoder.HALF);
		return 0;
	}

	/** Encrypts the first dataLen bytes of data, RSA PKCS#1 v1.5 block by block. */
	public static int HSMPubilcKeyEnc(HsmSession session, short mode, short dataLen, byte[] pubKey, byte[] data,
			short[] cipherLen, byte[] cipher) throws Exception {
		RSAPublicKey key = WstCoder.toPublicKey(pubKey);
		int block = blockSize(key);
		int chunk = block - 11;
		int blocks = (dataLen + chunk - 1) / chunk;
		if (dataLen < 0 || blocks * block > cipher.length) {
			return ERR_LENGTH;
		}
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		for (int i = 0; i < blocks; i++) {
			rsa.doFinal(data, i * chunk, Math.min(chunk, dataLen - i * chunk), cipher, i * block);
		}
		cipherLen[0] = (short) (blocks * block);
		return 0;
	}

	/** Decrypts cipherLen bytes of cipher, block by block, with the key at index. */
	public static int HSMPrivateKeyDec(HsmSession session, short mode, short index, byte[] pwd, short cipherLen,
			byte[] cipher, short[] plainLen, byte[] plain) throws Exception {
		RSAPrivateCrtKey key = session.key(index);
		if (key == null) {
			return ERR_NO_KEY;
		}
		if (!session.checkPwd(index, pwd)) {
			return ERR_PWD;
		}
		int block = blockSize(key);
		if (cipherLen <= 0 || cipherLen % block != 0 || cipherLen > cipher.length) {
			return ERR_LENGTH;
		}
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		for (int i = 0; i < cipherLen; i += block) {
			decrypted.write(rsa.doFinal(cipher, i, block));
		}
		byte[] out = decrypted.toByteArray();
		if (out.length > plain.length) {
			return ERR_LENGTH;
		}
		System.arraycopy(out, 0, plain, 0, out.length);
		plainLen[0] = (short) out.length;
		return 0;
	}

	private static int blockSize(RSAKey key) {
		return (key.getModulus().bitLength() + 7) / 8;
	}
}
