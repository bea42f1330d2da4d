/*
 * Computes HMAC-MD5 over the GBK bytes of the data, keyed with the GBK bytes of the key, and
 * renders the 16-byte result as 32 lowercase hex characters. Any failure, including a null
 * argument, becomes an IllegalAccessError.
 */
package com.bs.security.mac;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-MD5（RFC 2104），数据与密钥按GBK取字节，结果为小写十六进制
 */
public class BsMacUtils {
	private static final String ALGORITHM = "HmacMD5";

	public static String encodeHmacMD5(String data, String macKey){
		String errName = "生成MAC值的出错信息";
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(macKey.getBytes("GBK"), ALGORITHM));
			byte[] bMac = mac.doFinal(data.getBytes("GBK"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bMac) {
				// Masking with 0xff makes a negative byte such as -1 print as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalAccessError(errName+":"+e.getMessage());
		}
	}
}
