package com.tallanix.aspire.application;

import com.tallanix.aspire.framework.utilities.SecurityUtilities;
import com.tallanix.aspire.services.AspireException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session kept in the aspire-session-id cookie: the user name, the expiration time, a salt
 * and a hash of these made with the session secret. Its string form is cookie safe:
 * base64url(username).expiresAt.salt.hash
 */
class AspireSession {
	/** Sessions expire after an hour without a request */
	static final int DEFAULT_EXPIRATION_TIME_SECONDS = 60 * 60;
	static final long DEFAULT_EXPIRATION_TIME_MILIS = DEFAULT_EXPIRATION_TIME_SECONDS * 1000L;

	private static final SecureRandom random = new SecureRandom();

	final String username;
	final long expiresAt;
	final String salt;
	final String hash;

	/**
	 * Parse a session from its cookie string.
	 * @param sessionString The string made by toString().
	 * @throws AspireException When the string is not a session string.
	 */
	AspireSession(String sessionString) throws AspireException {
		String[] parts = sessionString.split("\\.");
		if (parts.length != 4)
			throw new AspireException("aspire.application.AspireSession.invalid-session", "The session string is malformed");
		try {
			username = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
			expiresAt = Long.parseLong(parts[1]);
		} catch (IllegalArgumentException e) {
			throw new AspireException("aspire.application.AspireSession.invalid-session", e, "The session string is malformed");
		}
		salt = parts[2];
		hash = parts[3];
	}

	/**
	 * Make a new session, signed with the secret.
	 */
	AspireSession(String username, String secret, long expiresAt, String salt) {
		this.username = username;
		this.expiresAt = expiresAt;
		this.salt = salt;
		this.hash = sign(secret);
	}

	/**
	 * @return a new random salt.
	 */
	static String getSalt() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return SecurityUtilities.byteArrayToHexString(bytes);
	}

	/**
	 * @return true when the session was signed with this secret and was not altered.
	 */
	boolean isValid(String secret) {
		return MessageDigest.isEqual(sign(secret).getBytes(StandardCharsets.US_ASCII), hash.getBytes(StandardCharsets.US_ASCII));
	}

	boolean hasExpired() {
		return System.currentTimeMillis() > expiresAt;
	}

	private String sign(String secret) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec((secret + salt).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] signature = mac.doFinal((username + "\n" + expiresAt).getBytes(StandardCharsets.UTF_8));
			return SecurityUtilities.byteArrayToHexString(signature);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(username.getBytes(StandardCharsets.UTF_8)) + "." + expiresAt + "." + salt + "." + hash;
	}
}
