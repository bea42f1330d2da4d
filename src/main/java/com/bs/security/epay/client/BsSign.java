package com.bs.security.epay.client;

import com.bs.security.base64.BsBase64;
import com.bs.security.hsm.api.WstCoder;

import java.io.UnsupportedEncodingException;

/**
 * Verifies Base64-encoded signatures with a software public key; any failure in decoding or
 * verifying is rethrown as IllegalAccessError, so a bad signature string throws rather than
 * returning false.
 */
public class BsSign {
	/**
	 * 
	 * <一句话功能简述> 使用软公钥验证签名
	 * @param data 需要验证的明文，byte[]
	 * @param publicKey 公钥
	 * @param strSign 签名，Base64编码
	 * @return boolean
	 */
	public static boolean softVerifySign(byte[] data, String publicKey,
			String strSign) {
		int iAlg = 1;//签名算法标识
		boolean result = false;
		String errName = "JDK软验签的出错信息";
		try {
			// The decoded signature is passed on as a String, not bytes, so WstCoder receives it
			// in that form.
			strSign = BsBase64.decodeBase64String(strSign);
			result = WstCoder.SoftVerifySign(iAlg, publicKey, data, strSign);
		} catch (Exception e) {
			throw new IllegalAccessError(errName + ":" + e.getMessage());
		}
		return result;
	}
	/**
	 * 
	 * <一句话功能简述> 使用软公钥验证签名，明文按GBK编码
	 * @param data 需要验证的明文，String
	 * @param publicKey 公钥
	 * @param strSign 签名，Base64编码
	 * @return boolean
	 */
	public static boolean softVerifySign(String data, String publicKey,
			String strSign) {
		try {
			// Text is encoded as GBK before verifying, so the signer must have signed the GBK
			// bytes or non-ASCII text will fail.
			return softVerifySign(data.getBytes("GBK"),publicKey,strSign);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}
}
