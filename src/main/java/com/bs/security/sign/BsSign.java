/*
 * Signs GBK text with an RSA private key and checks such signatures with the matching public key,
 * both with SHA1withRSA. Keys and signatures travel as Base64 text, decoded and encoded through
 * BsBase64. Each call builds its own KeyFactory and Signature, so calls share no state. Any
 * checked or runtime failure, such as a malformed key, bad Base64 or a null argument, is rethrown
 * as IllegalAccessError whose message starts with a fixed label.
 */
package com.bs.security.sign;

import com.bs.security.base64.BsBase64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * 软密钥签名、验签：SHA1withRSA，原文按GBK取字节，私钥为Base64的PKCS#8，公钥为Base64的X.509，签名为Base64
 */
public class BsSign {
	private static final String ALGORITHM = "SHA1withRSA";

	/**
	 * 使用软私钥生成签名
	 * @param data 需要签名的明文
	 * @param privateKey 私钥，Base64编码的PKCS#8
	 * @return 签名，Base64编码
	 */
	public static String sign(String data, String privateKey){
		String errName = "JDK软签名的出错信息";
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(BsBase64.decodeBase64(privateKey)));
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initSign(key);
			// Both methods must take the text as GBK, or the same Chinese text gives other bytes
			// and verification fails.
			signature.update(data.getBytes("GBK"));
			return BsBase64.encodeBase64String(signature.sign());
		} catch (Exception e) {
			throw new IllegalAccessError(errName+":"+e.getMessage());
		}
	}

	/**
	 * 使用软公钥验证签名
	 * @param data 需要验证的明文
	 * @param publicKey 公钥，Base64编码的X.509
	 * @param sign 签名，Base64编码
	 * @return boolean
	 */
	public static boolean verifySign(String data, String publicKey, String sign){
		String errName = "JDK软验签的出错信息";
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(BsBase64.decodeBase64(publicKey)));
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initVerify(key);
			signature.update(data.getBytes("GBK"));
			// A mismatch comes back as false, while decoding or key errors above end in the catch
			// below.
			return signature.verify(BsBase64.decodeBase64(sign));
		} catch (Exception e) {
			throw new IllegalAccessError(errName+":"+e.getMessage());
		}
	}
}
