package com.tallanix.aspire.framework.utilities;

import com.tallanix.aspire.security.AspireEncryptionManager;
import com.tallanix.aspire.services.AspireException;

/**
 * Helpers for encrypted values: the hex form of encrypted bytes and the decryption of
 * "encrypted:" values read from the settings.
 *
 */
public final class SecurityUtilities {

	private SecurityUtilities() {}	// private constructor

	/**
	 * The prefix AspireEncryptionManager.encryptString puts before the hex text.
	 */
	private static final String ENCRYPTED_PREFIX = "encrypted:";

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Decrypt a value stored as "encrypted:&lt;hex&gt;" with the master password of the Aspire
	 * home. Any other value, and null, is returned unchanged.
	 */
	public static String decryptString(String value) throws AspireException {
		if (value == null || !value.startsWith(ENCRYPTED_PREFIX)) return value;
		AspireEncryptionManager aem = new AspireEncryptionManager();
		return aem.decryptStringWithPrefix(value);
	}

	/**
	 * Two hex digits (upper case) per byte.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
			sb.append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * The inverse of byteArrayToHexString; digits may be in either case.
	 * @throws AspireException if the text is not pairs of hex digits
	 */
	public static byte[] hexStringToByteArray(String hex) throws AspireException {
		int len = hex.length();
		if (len % 2 != 0) {
			throw new AspireException("aspire.framework.SecurityUtilities.invalid-hex-string",
					"The hex string has an odd number of characters (%d).", len);
		}
		byte[] bytes = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			int high = Character.digit(hex.charAt(i), 16);
			int low = Character.digit(hex.charAt(i + 1), 16);
			if (high < 0 || low < 0) {
				throw new AspireException("aspire.framework.SecurityUtilities.invalid-hex-string",
						"The hex string holds a character that is not a hex digit at position %d.", (high < 0) ? i : i + 1);
			}
			bytes[i / 2] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
