/*
 * Starts one server whose settings turn on ConfigFile authentication with an admin password and a
 * session secret, after a master key has been created with the distribution's tool. The tests post
 * the login form and follow the session cookie that the server sets and renews. They also forge
 * cookies with the same HMAC signing to check expiry and tampering, and they swap the admin
 * password for an encrypted one. All helpers use the one static server, and each request carries
 * its session in the Cookie header.
 */
package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ConfigFile authentication: the login page, the signed session cookie, logout, and an encrypted adminPassword.
 */
public class LoginIT {
	static final String LOGIN = "/aspire/files/admin/login.html";
	static AspireServer server;

	@BeforeAll
	static void start() throws Exception {
		// Each settings call passes the text to find and the text to put in its place; here the
		// empty properties element gives way to the admin password and the ConfigFile
		// authentication block.
		server = new AspireServer().settings("<properties/>",
				"<properties><property name=\"adminPassword\">secret</property></properties><authentication><type>ConfigFile</type><sessionSecret>shared secret</sessionSecret></authentication>");
		// a master key, so that passwords can be encrypted
		Process tool = new ProcessBuilder("bash", server.home.resolve("bin/aspire-tool.sh").toString(), "com.tallanix.aspire.security.CreateMaster").start();
		// The tool must exit with 0 and leave master.pswd under config/passwords before the server
		// starts, because encryptedAdminPassword needs that key.
		assertEquals(0, tool.waitFor());
		assertTrue(Files.exists(server.home.resolve("config/passwords/master.pswd")));
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** Posts the login form; answers the aspire-session-id cookie ("name=value"), or null with the body "failed". */
	static String login(AspireServer server, String user, String password) throws Exception {
		// Both fields are form-encoded, so an empty user or a password with a space reaches the
		// server exactly as typed.
		String form = "username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&login=Log+in";
		HttpURLConnection c = server.post(LOGIN, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8), null);
		String session = sessionCookie(c);
		String body = AspireServer.body(c);
		// A refused login must answer the body failed and set no session; an accepted one must
		// answer an empty body.
		assertEquals(session == null ? "failed" : "", body);
		return session;
	}

	static String sessionCookie(HttpURLConnection c) {
		List<String> cookies = c.getHeaderFields().getOrDefault("Set-Cookie", List.of());
		// An empty value, as logout sends to clear the session, is skipped; otherwise everything
		// from the first semicolon on is cut off, so the result fits straight into a Cookie
		// header.
		for (String cookie : cookies)
			if (cookie.startsWith("aspire-session-id=") && !cookie.startsWith("aspire-session-id=;"))
				return cookie.substring(0, cookie.indexOf(';'));
		return null;
	}

	/**
	 * Only sets the header; the request goes out when the caller first reads the response code,
	 * headers or body.
	 */
	static HttpURLConnection get(String path, String cookie) throws Exception {
		HttpURLConnection c = server.open(path);
		c.setRequestProperty("Cookie", cookie);
		return c;
	}

	static void assertSentToLogin(HttpURLConnection c) throws Exception {
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith(LOGIN));
	}

	/** A session signed the way the servlet signs it, with the secret that the settings give. */
	static String session(String user, long expiresAt) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		// The key is the sessionSecret from the settings followed by ab, the same text that the
		// cookie carries in its third field.
		mac.init(new SecretKeySpec("shared secretab".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String hash = HexFormat.of().withUpperCase().formatHex(mac.doFinal((user + "\n" + expiresAt).getBytes(StandardCharsets.UTF_8)));
		// The cookie joins with dots the base64url user without padding, the expiry in
		// milliseconds, ab and the upper-case hex MAC of user, newline, expiry; for admin the
		// first field is YWRtaW4.
		return "aspire-session-id=" + Base64.getUrlEncoder().withoutPadding().encodeToString(user.getBytes(StandardCharsets.UTF_8)) + "." + expiresAt + ".ab." + hash;
	}

	@Test
	public void loginSessionAndLogout() throws Exception {
		// no cookie: sent to the login page, which shows; resources pass
		HttpURLConnection c = server.open("/aspire?cmd=status");
		assertSentToLogin(c);
		// Besides redirecting, the server remembers the requested page in an aspire-login-target
		// cookie.
		assertTrue(c.getHeaderFields().get("Set-Cookie").toString().contains("aspire-login-target="));
		assertTrue(server.get(LOGIN).contains("name=\"username\""));
		assertEquals(200, server.status("/aspire/files/AspireLogo300pix.jpg"));
		// a resource name in a path that is not a file request passes no further without a login
		assertSentToLogin(server.open("/aspire/images?proxyhost=127.0.0.1&proxyport=1"));

		// A wrong password, an empty user and a user other than admin are all refused, even with
		// the right password.
		assertNull(login(server, "admin", "wrong"));
		assertNull(login(server, "", "secret"));
		assertNull(login(server, "guest", "secret"));
		String session = login(server, "admin", "secret");

		// the session is renewed on each request
		c = get("/aspire?cmd=health", session);
		assertEquals(200, c.getResponseCode());
		String renewed = sessionCookie(c);
		// Each authenticated response issues a fresh cookie, and the renewed one is itself
		// accepted.
		assertNotEquals(session, renewed);
		assertTrue(AspireServer.body(c).contains("health="));
		assertEquals(200, get("/aspire", renewed).getResponseCode());

		// tampered and expired sessions are refused
		String tampered = session.substring(0, session.length() - 1) + (session.endsWith("0") ? "1" : "0");
		assertSentToLogin(get("/aspire", tampered));
		// A forged cookie passes while its expiry lies a minute ahead and is refused once the
		// expiry has passed, so the helper signs exactly as the server checks.
		assertEquals(200, get("/aspire", session("admin", System.currentTimeMillis() + 60_000)).getResponseCode());
		assertSentToLogin(get("/aspire", session("admin", System.currentTimeMillis() - 1)));

		c = get("/aspire/files/admin/logout", session);
		assertEquals("logged out", AspireServer.body(c));
		assertTrue(c.getHeaderFields().get("Set-Cookie").stream().anyMatch(s -> s.startsWith("aspire-session-id=;") && s.contains("Max-Age=0")));
	}

	@Test
	public void encryptedAdminPassword() throws Exception {
		String session = login(server, "admin", "secret");
		HttpURLConnection c = get("/aspire?cmd=encryptPassword&password=n3w+pass", session);
		String result = AspireServer.body(c);
		// The answer must hold encrypted: followed by at least 32 upper-case hex digits, and must
		// not echo the plain password.
		assertTrue(result.matches("(?s).*<encrypted>encrypted:[0-9A-F]{32,}</encrypted>.*") && !result.contains("n3w"), result);
		String encrypted = result.substring(result.indexOf("encrypted:"), result.indexOf("</encrypted>"));

		// The prefix is kept, and the logins below run against the same running server.
		server.settings(">secret<", ">" + encrypted + "<");
		try {
			assertTrue(login(server, "admin", "n3w pass") != null);
			assertNull(login(server, "admin", "secret"));
			assertNull(login(server, "admin", encrypted));
		} finally {
			// Restored in finally because the two tests run in no fixed order, and
			// loginSessionAndLogout expects secret.
			server.settings(">" + encrypted + "<", ">secret<");
		}
	}
}
