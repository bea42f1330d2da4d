/*
 * Converts between bytes or GBK text and standard Base64 text with the JDK encoder and decoder.
 * The String overloads turn text into GBK bytes before encoding, and GBK bytes back into text
 * after decoding. A missing charset is rethrown as IllegalAccessError that carries the cause's
 * message.
 */
package com.bs.security.base64;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * 标准Base64编码、解码，文本按GBK与字节互转
 */
public class BsBase64 {
	private static final String CHARSET = "GBK";

	public static String encodeBase64String(byte[] data){
		return Base64.getEncoder().encodeToString(data);
	}

	public static String encodeBase64String(String data){
		try {
			return encodeBase64String(data.getBytes(CHARSET));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalAccessError("Base64编码的出错信息:"+e.getMessage());
		}
	}

	public static byte[] decodeBase64(String data){
		// Text that is not valid Base64 throws IllegalArgumentException, which BsSign's callers
		// see rewrapped.
		return Base64.getDecoder().decode(data);
	}

	public static String decodeBase64String(String data){
		try {
			return new String(decodeBase64(data), CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalAccessError("Base64解码的出错信息:"+e.getMessage());
		}
	}
}
