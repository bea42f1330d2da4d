/*
 * Tests HMAC-MD5 request MACs: first the utility against a known answer, then MACs the client
 * builds for pay order, order query and order list requests. The server side must accept each
 * unchanged and refuse it when one field differs.
 */
package com.bs.security.epay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bs.security.epay.client.BsSignWithMac;
import com.bs.security.mac.BsMacUtils;

import org.junit.Test;

public class RequestMacTest {
	/**
	 * Client and server take the same key, as HMAC needs the same secret on both sides.
	 */
	private static final String MAC_KEY = "12345678abcdefgh";

	@Test
	public void hmacMd5MatchesRfc2104() {
		// A mismatch here would mean the key bytes, the data bytes or the hex rendering changed.
		assertEquals("750c783e6ab0b503eaa86e310a5db738", BsMacUtils.encodeHmacMD5("what do ya want for nothing?", "Jefe"));
	}

	@Test
	public void serverAcceptsClientMacsAndRefusesAChangedField() {
		String payMac = BsSignWithMac.crtPayOrderMac("shop", "1.0", "0001", "ORD001", "20261212", "12.50|缴费",
				"http://localhost/back", "备注", MAC_KEY);
		assertTrue(com.bs.security.epay.server.BsSignWithMac.verifyPayOrderMac("shop", "1.0", "0001", "ORD001",
				"20261212", "12.50|缴费", "http://localhost/back", "备注", MAC_KEY, payMac));
		// Only the amount part of the field changes, 12.50 to 99.50.
		assertFalse(com.bs.security.epay.server.BsSignWithMac.verifyPayOrderMac("shop", "1.0", "0001", "ORD001",
				"20261212", "99.50|缴费", "http://localhost/back", "备注", MAC_KEY, payMac));

		String findMac = BsSignWithMac.crtPayOrderFindMac("shop", "1.0", "0001", "ORD001", "20261212", MAC_KEY);
		assertTrue(com.bs.security.epay.server.BsSignWithMac.verifyPayOrderFindMac("shop", "1.0", "0001", "ORD001",
				"20261212", MAC_KEY, findMac));
		// ORD002 in place of ORD001 must fail.
		assertFalse(com.bs.security.epay.server.BsSignWithMac.verifyPayOrderFindMac("shop", "1.0", "0001", "ORD002",
				"20261212", MAC_KEY, findMac));

		String listMac = BsSignWithMac.crtPayOrderFindListMac("shop", "1.0", "0001", "20261201", "20261212", 1, 20, MAC_KEY);
		assertTrue(com.bs.security.epay.server.BsSignWithMac.verifyPayOrderFindListMac("shop", "1.0", "0001",
				"20261201", "20261212", 1, 20, MAC_KEY, listMac));
		// Only the last int changes, 20 to 21, and the MAC must still fail.
		assertFalse(com.bs.security.epay.server.BsSignWithMac.verifyPayOrderFindListMac("shop", "1.0", "0001",
				"20261201", "20261212", 1, 21, MAC_KEY, listMac));
	}
}
