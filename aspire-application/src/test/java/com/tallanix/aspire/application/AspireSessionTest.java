/*
 * Tests AspireSession by building a session from a username, a secret, an expiry time and a salt,
 * writing it with toString and parsing that string back. The parsed session must keep the
 * username, be valid only against the same secret, and report whether it has expired. A string
 * whose user was changed, an expired session and text that is not a session are refused.
 */
package com.tallanix.aspire.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallanix.aspire.services.AspireException;

import org.junit.jupiter.api.Test;

public class AspireSessionTest {
	static final String SECRET = "secret";

	@Test
	public void cookieStringRoundTrip() throws Exception {
		// Expires one minute ahead, so hasExpired stays false for the whole test.
		AspireSession made = new AspireSession("admin", SECRET, System.currentTimeMillis() + 60000, AspireSession.getSalt());
		AspireSession parsed = new AspireSession(made.toString());
		assertEquals("admin", parsed.username);
		assertTrue(parsed.isValid(SECRET));
		assertFalse(parsed.hasExpired());
		assertFalse(parsed.isValid("other secret"));
	}

	@Test
	public void tamperedAndExpiredSessionsAreRefused() throws Exception {
		AspireSession made = new AspireSession("guest", SECRET, System.currentTimeMillis() + 60000, AspireSession.getSalt());
		// The forged session keeps the genuine expiry and salt but names admin, and its hash comes
		// from another secret.
		String forged = new AspireSession("admin", "guessed", made.expiresAt, made.salt).toString();
		// The text after the last '.' is swapped for the hash of the genuine guest session, so the
		// admin name must not validate against SECRET.
		assertFalse(new AspireSession(forged.substring(0, forged.lastIndexOf('.')) + "." + made.hash).isValid(SECRET));

		// One millisecond in the past, so the parsed copy has already expired.
		AspireSession expired = new AspireSession("admin", SECRET, System.currentTimeMillis() - 1, AspireSession.getSalt());
		assertTrue(new AspireSession(expired.toString()).hasExpired());

		assertThrows(AspireException.class, () -> new AspireSession("not a session"));
	}
}
