/*
 * Covers the hex conversion round trip and the decryption of values. A string encrypted by the
 * encryption manager under a temporary home decrypts to its plain text, while plain text and null
 * come back unchanged.
 */
package com.tallanix.aspire.framework.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallanix.aspire.security.AspireEncryptionManager;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityUtilitiesTest {

	/**
	 * The home property, which one test changes and then restores.
	 */
	private static final String HOME_PROPERTY = "com.tallanix.aspire.home";

	@Test
	void hexStringRoundTrip() throws Exception {
		byte[] bytes = {0, 1, 0x7f, (byte) 0x80, (byte) 0xab, (byte) 0xff};
		String hex = SecurityUtilities.byteArrayToHexString(bytes);
		// Two hex characters per byte: six bytes give twelve characters.
		assertEquals(12, hex.length());
		assertArrayEquals(bytes, SecurityUtilities.hexStringToByteArray(hex));
	}

	@Test
	void decryptsWhatTheEncryptionManagerEncrypted(@TempDir Path home) throws Exception {
		// The manager keeps its master key in config/passwords/master.pswd under this home.
		String oldHome = System.setProperty(HOME_PROPERTY, home.toString());
		try {
			AspireEncryptionManager aem = new AspireEncryptionManager(null, null, "AES");
			// Creating the master file first gives the manager a key to encrypt with.
			aem.createMasterFile();
			String encrypted = aem.encryptString("s3cret pass");
			// The prefix marks a value as encrypted; the plain-value test shows that text without
			// it comes back as given.
			assertTrue(encrypted.startsWith("encrypted:"));
			assertEquals("s3cret pass", SecurityUtilities.decryptString(encrypted));
		} finally {
			if (oldHome == null)
				System.clearProperty(HOME_PROPERTY);
			else
				System.setProperty(HOME_PROPERTY, oldHome);
		}
	}

	@Test
	void plainValuesPassUnchanged() throws Exception {
		assertEquals("plainPassword", SecurityUtilities.decryptString("plainPassword"));
		// A null value gives null back, not an exception.
		assertNull(SecurityUtilities.decryptString(null));
	}
}
