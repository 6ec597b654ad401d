/*
 * An in-memory LDAP server on a free loopback port holds one person under ou=admins and one under
 * ou=users. An interceptor rewrites DOMAIN\account bind names to entry DNs before the bind is
 * checked. The server is started with Ldap authentication, a search base and the group ou=admins.
 * The test logs in through LoginIT.login, where null means refused, and then uses the returned
 * session cookie.
 */
package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Map;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Ldap authentication against an in-memory LDAP server that, like a domain controller, takes
 * DOMAIN\account as the bind name; the group is a subtree searched for the sAMAccountName.
 */
public class LdapLoginIT {
	/**
	 * Maps each bind name the server sends to the DN whose userPassword the directory checks.
	 */
	static final Map<String, String> ACCOUNTS = Map.of("EXAMPLE\\alice", "cn=alice,ou=admins,dc=example,dc=com",
			"EXAMPLE\\bob", "cn=bob,ou=users,dc=example,dc=com");
	static InMemoryDirectoryServer ldap;
	static AspireServer server;

	@BeforeAll
	static void start() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// With no schema, entries may carry sAMAccountName without that attribute being defined.
		config.setSchema(null);
		// Port 0 picks a free port, which getListenPort reads back for the server settings.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				String dn = ACCOUNTS.get(request.getRequest().getBindDN());
				// Names not in the map pass through unchanged and bind as given.
				if (dn != null)
					request.setRequest(new SimpleBindRequest(dn, request.getRequest().getPassword().getValue()));
			}
		});
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=admins,dc=example,dc=com", "objectClass: organizationalUnit", "ou: admins");
		ldap.add("dn: ou=users,dc=example,dc=com", "objectClass: organizationalUnit", "ou: users");
		ldap.add("dn: cn=alice,ou=admins,dc=example,dc=com", "objectClass: person", "cn: alice", "sAMAccountName: alice", "userPassword: wonderland");
		ldap.add("dn: cn=bob,ou=users,dc=example,dc=com", "objectClass: person", "cn: bob", "sAMAccountName: bob", "userPassword: builder");
		ldap.startListening();

		// Only accounts found in the ou=admins subtree belong to the group.
		server = new AspireServer().settings("<autoStart/>", "<autoStart/><authentication><type>Ldap</type></authentication>"
				+ "<ldapConfig><config><server>ldap://127.0.0.1:" + ldap.getListenPort() + "</server><authentication>simple</authentication>"
				+ "<searchBase>dc=example,dc=com</searchBase><group>ou=admins</group></config></ldapConfig>").start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		ldap.shutDown(true);
	}

	@Test
	public void onlyGroupMembersWithTheRightPasswordLogIn() throws Exception {
		assertNull(LoginIT.login(server, "EXAMPLE\\alice", "wrong"));
		// An empty username is refused even with a valid password.
		assertNull(LoginIT.login(server, "", "wonderland"));
		// Correct password, but the account is outside ou=admins, so the login is refused.
		assertNull(LoginIT.login(server, "EXAMPLE\\bob", "builder"));
		String session = LoginIT.login(server, "EXAMPLE\\alice", "wonderland");
		assertNotNull(session);

		HttpURLConnection c = server.open("/aspire?cmd=health");
		// The cookie from the successful login is what authorises the health command to return
		// 200.
		c.setRequestProperty("Cookie", session);
		assertEquals(200, c.getResponseCode());
	}
}
