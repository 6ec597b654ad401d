/*
 * Builds JNDI environment tables from LdapConnectionProperties and uses them to bind to an LDAP
 * server, optionally checking that the user lies under a group entry. The table from createContext
 * is handed to connect, which opens an InitialDirContext (the bind itself), calls isMember only
 * when a group is given, and closes the context. Any NamingException on that path is logged and
 * reported as false.
 */
package com.tallanix.aspire.ldap;

import com.tallanix.aspire.application.AspireApplicationImpl;
import com.tallanix.aspire.framework.utilities.SecurityUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

public class LdapConnection{
	
	public static final String MEMBER_OF = "memberOf";
	public static final String OBJECT_SID = "objectSid";
	public static final String ACCOUNT_NAME = "sAMAccountName";

	/**
	 * 1 * 2 * 60 * 1000 = 120000 milliseconds, which is two minutes.
	 */
	public static final long CONNECTION_TIMEOUT = 1 * 2 * 60 * 1000l;

	public static final String PEOPLE_OU = "ou=people,dc=aspire,dc=tallanix,dc=com";
	public static final String[] DEFAULT_USER_ATTRIBUTES = new String[] { MEMBER_OF, OBJECT_SID, "dn", "distinguishedName" };
	public static final String SEARCH_BY_SAM_ACCOUNT_NAME = "(sAMAccountName=%s)";
	public static final String[] DEFAULT_GROUP_ATTRIBUTES = new String[] { ACCOUNT_NAME, OBJECT_SID };
	public static final String SEARCH_BY_DISTINGUISHED_NAME = "(distinguishedName=%s)";
	
	/**
	 * Kept as a field so the finally block in connect can close whatever context was opened, even
	 * when the bind or the search throws.
	 */
	private DirContext context = null;
	
	private AspireApplicationImpl aspireApplicationImpl;
	public LdapConnection(AspireApplicationImpl aspireApplicationImpl){
		this.aspireApplicationImpl = aspireApplicationImpl;
	}
	
	//Create the context HastTable where all the properties of the connection are stablished
	public static Hashtable<String, String> createContext(LdapConnectionProperties props) throws AspireException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(LdapContext.INITIAL_CONTEXT_FACTORY, props.getContextFactory());
		env.put(LdapContext.PROVIDER_URL, props.getServerUrl());
		String protocol = props.getProtocol();
		if(StringUtilities.isNotEmpty(protocol))
			env.put(LdapContext.SECURITY_PROTOCOL, protocol);

		String auth = props.getAuthType();
		//Anonymous lets you create a LDAP connection without a user and password
		if(!StringUtilities.equals(auth, "anonymous")) {
			env.put(LdapContext.SECURITY_AUTHENTICATION, auth);
			env.put(LdapContext.SECURITY_PRINCIPAL, props.getUsername());
			// The password set on the properties goes through SecurityUtilities.decryptString
			// before it is sent as the bind credentials.
			String password = SecurityUtilities.decryptString(props.getPassword());
			env.put(LdapContext.SECURITY_CREDENTIALS, password);
		}

		//Read and Connection timeout
		env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(props.getReadTimeout()));
		// The table holds only strings, so the integer timeouts and the pool flag are converted
		// with String.valueOf; both timeouts are in milliseconds.
		env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(props.getConnectionTimeout()));
		//Connection pool
		env.put("com.sun.jndi.ldap.connect.pool", String.valueOf(props.useConnectionPool()));
		env.put("com.sun.jndi.ldap.connect.pool.authentication", props.getAllowedAuthTypes());
		//Referrals
		env.put("java.naming.referral", props.getReferralType());
		// Marks objectSid as binary so JNDI returns it as a byte array instead of a decoded
		// string.
		env.put("java.naming.ldap.attributes.binary",OBJECT_SID);
		return env;
	}

	//Attempts to authenticate the user to the LDAP server
	public boolean connect(Hashtable<String, String> env, String searchBase, String group, 
			String user)
	{
		// Starts true so that, with no group configured, a successful bind alone counts as
		// authenticated.
		boolean check = true;
		try{
			context = new InitialDirContext(env);
			if (group != null)
				check = isMember(context,searchBase, group , user);
			context.close();
			return check;
		} catch (NamingException e){
			aspireApplicationImpl.getAppComponent().error(e, "Error trying to connect to LDAP", new Object[0]);
			return false;
		} finally {
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					// already reported or closed; nothing more to release
				}
			}
		}
	}
	
	// Try to find the group in LDAP
	public boolean isMember(DirContext context, String searchBase, String group, 
			String user) throws NamingException{
		String username = user;
		if (user.contains("\\")){
			username = user.split("\\\\")[1];
		}

		// The search covers the whole subtree under group + "," + searchBase, e.g.
		// "cn=admins,dc=search,dc=local", so membership here means the account entry sits beneath
		// the group's node, not that it is listed in memberOf.
		SearchControls ctls = new SearchControls();
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// The user name is passed as a filter argument so that JNDI escapes it
		NamingEnumeration<SearchResult> answer = context.search(group + "," + searchBase, "(sAMAccountName={0})", new Object[] { username }, ctls);
		try {
			// A single result is enough for membership; the enumeration is closed in finally
			// whether or not it had entries.
			if (answer.hasMore()) {
				return true;
			} else {
				return false;
			}
		} finally {
			answer.close();
		}
	}
}
