/*
 * Tests the signed replies that the server side of the e-payment library makes and the client side
 * checks, and how the library picks up its hsmpwd.ini settings. The first test signs pay order,
 * order query and order list replies with server methods and verifies them with client methods
 * against a fixed public key, expecting a changed amount or fee list to fail. The other two write
 * chosen ini values into a temporary copy and load the library through a fresh class loader that
 * finds that copy first.
 */
package com.bs.security.epay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bs.security.base64.BsBase64;
import com.bs.security.epay.client.BsSignWithMac;
import com.bs.security.hsm.sign.BsHsmSign;
import com.bs.security.sign.BsSign;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplySignTest {
	/** The soft public key that matches SOFTPRIKEY in hsmpwd.ini, as the README gives it to clients. */
	static final String SOFT_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDZQHBd7ciD209ZlFVJ2gC6bym7X6U4x7XTYOJ/WVobtMtqpft8S/pBFh9skaEs5SVXZ754OIJr9MfhW/jRMHkG0kzMpg5iNmGwXdEwGlKA2dSmeAjRITU+3zvrwRQD0HEz1dte2TRuJ0UFru/veeHFyQRB8I4M/oiRHW1gazZYpQIDAQAB";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void clientAcceptsServerRepliesAndRefusesAChangedAmount() {
		BigDecimal payMent = new BigDecimal("12.5");
		String paySign = com.bs.security.epay.server.BsSignWithMac.crtPayOrderSign("ORD001", payMent, "Y", "备注", "20261212101010");
		assertTrue(BsSignWithMac.verifyPayOrderSign("ORD001", payMent, "Y", "备注", "20261212101010", SOFT_PUBLIC_KEY, paySign));
		// A one-cent change, 12.5 to 12.51, must break the signature, so the amount is part of
		// what is signed.
		assertFalse(BsSignWithMac.verifyPayOrderSign("ORD001", new BigDecimal("12.51"), "Y", "备注", "20261212101010",
				SOFT_PUBLIC_KEY, paySign));

		String findSign = com.bs.security.epay.server.BsSignWithMac.crtPayOrderFindSign("ORD001", payMent, "1", "备注", "20261212101010");
		assertTrue(BsSignWithMac.verifyPayOrderFindSign("ORD001", payMent, "1", "备注", "20261212101010", SOFT_PUBLIC_KEY, findSign));
		assertFalse(BsSignWithMac.verifyPayOrderFindSign("ORD001", new BigDecimal("1"), "1", "备注", "20261212101010",
				SOFT_PUBLIC_KEY, findSign));

		String listSign = com.bs.security.epay.server.BsSignWithMac.crtPayOrderFindListSign(2, "ORD001,12.50;ORD002,3.00");
		assertTrue(BsSignWithMac.verifyPayOrderFindListSign(2, "ORD001,12.50;ORD002,3.00", SOFT_PUBLIC_KEY, listSign));
		// Only the second fee changes, 3.00 to 9.00.
		assertFalse(BsSignWithMac.verifyPayOrderFindListSign(2, "ORD001,12.50;ORD002,9.00", SOFT_PUBLIC_KEY, listSign));
	}

	@Test
	public void softKeyIsUsedAsItStandsWhenIsHsmIsNotTrue() throws Exception {
		// ISHSM is set to FALSE and SOFTPRIKEY to the key decrypted by the normally loaded
		// BsHsmSign, so the reloaded server class signs with that key as given.
		ClassLoader loader = loaderWith("ISHSM", "FALSE", "SOFTPRIKEY", BsHsmSign.decSoftPriKey());
		// Reflection is needed because the class from the fresh loader is not the class this test
		// was compiled against.
		String sign = (String) loader.loadClass("com.bs.security.epay.server.BsSignWithMac")
				.getMethod("crtPayOrderFindListSign", int.class, String.class).invoke(null, 1, "ORD001,12.50");
		// The signed text is count and feeData joined as query parameters, so plain BsSign can
		// check it.
		assertTrue(BsSign.verifySign("count=1&feeData=ORD001,12.50", SOFT_PUBLIC_KEY, sign));
	}

	@Test
	public void wrongHsmPasswordEndsDecryptionOfTheSoftKey() throws Exception {
		// Only PWD changes, to the Base64 of a wrong password, and every other shipped setting
		// stays.
		ClassLoader loader = loaderWith("PWD", BsBase64.encodeBase64String("wrong"));
		try {
			loader.loadClass(BsHsmSign.class.getName()).getMethod("decSoftPriKey").invoke(null);
			// Reached only if decryption succeeded, and because AssertionError is not caught
			// below, it fails the test.
			throw new AssertionError("decrypted with a wrong password");
		} catch (InvocationTargetException e) {
			// The reflective call wraps what the method threw, so the message is read from the
			// cause.
			assertEquals("私钥解密的出错信息:RSA口令验证失败!", e.getCause().getMessage());
		}
	}

	/** Loads the library afresh, with the shipped hsmpwd.ini but for these keys and values ahead of it. */
	private ClassLoader loaderWith(String... keysAndValues) throws Exception {
		Properties shipped = new Properties();
		shipped.load(BsHsmSign.getFileInputStream("hsmpwd.ini"));
		// Arguments come as key, value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			shipped.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		File dir = folder.newFolder();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "hsmpwd.ini"))) {
			shipped.store(out, null);
		}
		URL classes = BsHsmSign.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent keeps the application class path out, so library classes and hsmpwd.ini
		// come only from these two URLs, the temporary directory first.
		return new URLClassLoader(new URL[] { dir.toURI().toURL(), classes }, null);
	}
}
