/*
 * Tests the HSM RSA operations. A signature checks with the exported public key and fails for
 * changed text, and input that is not Base64 throws instead. Public-key encryption round-trips
 * through private-key decryption. Plaintext whose cipher outgrows the buffer is refused with a
 * length error.
 */
package com.bs.security.hsm.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bs.security.epay.client.BsSign;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class BsHsmSignTest {
	@Test
	public void hsmSignatureVerifiesWithTheExportedPublicKey() {
		String publicKey = BsHsmSign.getPublicKey();
		String sign = BsHsmSign.hsmRSASign("订单ORD001金额12.50");
		assertTrue(BsSign.softVerifySign("订单ORD001金额12.50", publicKey, sign));
		assertFalse(BsSign.softVerifySign("订单ORD001金额99.50", publicKey, sign));
		try {
			// Malformed Base64 must surface as IllegalAccessError, not as false.
			BsSign.softVerifySign("订单ORD001金额12.50", publicKey, "not base64!");
			throw new AssertionError("a signature that is not Base64 was read");
		} catch (IllegalAccessError expected) {
		}
	}

	@Test
	public void hsmDecryptionGivesBackWhatThePublicKeyEncrypted() {
		Map cipher = BsHsmSign.hsmRSAPubKeyEnc("支付密钥 pay-key 0123456789", BsHsmSign.getPublicKey());
		// The encryption result is a map whose CIPHERLEN holds a decimal string, parsed here
		// before decryption.
		assertEquals("支付密钥 pay-key 0123456789",
				BsHsmSign.hsmRSAPriKeyDec(Integer.parseInt((String) cipher.get("CIPHERLEN")), (String) cipher.get("CIPHER")));
	}

	@Test
	public void dataWhoseCipherOverflowsTheBufferIsRefused() {
		// 1000 ASCII characters give 1000 bytes, and padding them block by block makes the cipher
		// larger than its buffer.
		char[] text = new char[1000];
		Arrays.fill(text, 'a');
		try {
			BsHsmSign.hsmRSAPubKeyEnc(new String(text), BsHsmSign.getPublicKey());
			throw new AssertionError("1000 bytes were encrypted into 1024");
		} catch (IllegalAccessError e) {
			assertEquals("公钥加密的出错信息:数据长度错误!", e.getMessage());
		}
	}
}
