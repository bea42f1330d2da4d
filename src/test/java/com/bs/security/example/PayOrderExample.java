/*
 * Runs one round of the e-payment protocol from main and prints each value and check result. A
 * client MAC over a pay order request is checked by the server, and a server signature over the
 * reply is checked by the client with the fixed soft public key. An HSM signature over a text is
 * then checked in software with the public key the HSM exports.
 */
package com.bs.security.example;

import com.bs.security.epay.client.BsSign;
import com.bs.security.epay.client.BsSignWithMac;
import com.bs.security.hsm.sign.BsHsmSign;

import java.math.BigDecimal;

/**
 * Plays an e-payment client and the server once, with the shipped settings.
 */
public class PayOrderExample {
	/** The soft public key from the README. */
	private static final String SOFT_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDZQHBd7ciD209ZlFVJ2gC6bym7X6U4x7XTYOJ/WVobtMtqpft8S/pBFh9skaEs5SVXZ754OIJr9MfhW/jRMHkG0kzMpg5iNmGwXdEwGlKA2dSmeAjRITU+3zvrwRQD0HEz1dte2TRuJ0UFru/veeHFyQRB8I4M/oiRHW1gazZYpQIDAQAB";

	public static void main(String[] args) {
		String macKey = "12345678abcdefgh";
		String mac = BsSignWithMac.crtPayOrderMac("shop", "1.0", "0001", "ORD001", "20261212", "12.50|缴费",
				"http://localhost/back", "备注", macKey);
		System.out.println("client pay order MAC: " + mac);
		// The MAC matches only when both sides pass identical fields and the same key.
		System.out.println("server checks the MAC: " + com.bs.security.epay.server.BsSignWithMac.verifyPayOrderMac("shop",
				"1.0", "0001", "ORD001", "20261212", "12.50|缴费", "http://localhost/back", "备注", macKey, mac));

		BigDecimal payMent = new BigDecimal("12.50");
		String sign = com.bs.security.epay.server.BsSignWithMac.crtPayOrderSign("ORD001", payMent, "Y", "备注", "20261212101010");
		System.out.println("server reply signature: " + sign);
		System.out.println("client checks the reply: "
				+ BsSignWithMac.verifyPayOrderSign("ORD001", payMent, "Y", "备注", "20261212101010", SOFT_PUBLIC_KEY, sign));

		String text = "订单ORD001已支付12.50元";
		String hsmSign = BsHsmSign.hsmRSASign(text);
		System.out.println("HSM signature of \"" + text + "\": " + hsmSign);
		// The HSM signature is checked against the key the HSM exports, not the soft key used
		// above.
		System.out.println("client checks the HSM signature: " + BsSign.softVerifySign(text, BsHsmSign.getPublicKey(), hsmSign));
	}
}
