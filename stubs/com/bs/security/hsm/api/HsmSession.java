/*
 * Stand-in for the HSM device's client API (not the device's own code): a session reads the
 * device's keys from an ini file on the classpath instead of connecting to a device.
 * The file holds, for each key index N, KEYN (a Base64 PKCS#8 RSA private key) and PWDN (its password).
 */
package com.bs.security.hsm.api;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

public class HsmSession {
	private Properties keys = new Properties();
	private int lastError = 0;

	public HsmSession(String iniFile) {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(iniFile)) {
			keys.load(in);
		} catch (Exception e) {
			lastError = -1;
		}
	}

	public int GetLastError() {
		return lastError;
	}

	public void ReleaseSession() {
		keys.clear();
	}

	/** The private key at index, or null when the device holds none there. */
	RSAPrivateCrtKey key(short index) throws Exception {
		String key = keys.getProperty("KEY" + index);
		if (key == null) {
			return null;
		}
		return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
	}

	boolean checkPwd(short index, byte[] pwd) {
		String stored = keys.getProperty("PWD" + index);
		return stored != null && Arrays.equals(stored.getBytes(), pwd);
	}
}
