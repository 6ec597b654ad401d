package com.tallanix.aspire.ldap;

import com.tallanix.aspire.application.AspireApplicationImpl;
import com.tallanix.aspire.framework.ComponentImpl;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * Checks a user's credentials by binding to the LDAP server and, when a group is configured, also
 * requires the user's account to be found under that group. Each call to authenticate opens a new
 * connection.
 */
public class LdapAuthentication {

	private LdapConnectionProperties ldapProps = null;
	private LdapConnection ldap = null;
	
	private String searchBase = "dc=search,dc=local";
	private String group = null;
	private String username = null;
	
	//Lookup cache that never expires
	ConcurrentHashMap<String, String> lookupCache = new ConcurrentHashMap<String, String>();
	
	private AspireApplicationImpl aspireApplicationImpl;
	
	//Reads the LDAP configuration and stores the user credentials
	public LdapAuthentication(Element config, String username, String password, AspireApplicationImpl aspireApplicationImpl) throws AspireException{
		// Must run first: initialize creates ldapProps, which the next two lines write to. The
		// given credentials replace the "N/A" defaults.
		initialize(config);
		ldapProps.setUsername(username);
		ldapProps.setPassword(password);
		this.username = username;
		// Without a "group" setting this stays null, and authenticate only checks that the bind
		// succeeds.
		this.group = ComponentImpl.getStringFromConfig(config, "group", null);
		this.aspireApplicationImpl = aspireApplicationImpl;
	}
	
	// Try to autheticate a user against the Ldap server 
	public boolean authenticate(){
		boolean connects = false;
		// A bind with a user name and an empty password is an unauthenticated bind that LDAP servers accept
		if(StringUtilities.isEmpty(ldapProps.getPassword()))
			return false;
		// With "anonymous" authentication createContext sends no credentials at all, so the bind
		// cannot confirm the user and the login is refused.
		if(StringUtilities.equals(ldapProps.getAuthType(), "anonymous"))
			return false;
		connects = open();
		return connects;
	}
	
	// Definition of  how to initialize the aspire-ldap component
	public void initialize(Element config) throws AspireException{
	
		//Assign the base distinguished name (dn) to the filter
		searchBase = ComponentImpl.getStringFromConfig(config, "searchBase", searchBase);
			
		//Generate configuration for LDAP
		ldapProps = new LdapConnectionProperties(config);
		
	}
	
	// Try to open the connection create a connection to the ldap server
	public boolean open(){
		try {
			System.out.println("Creating LDAP connection");
			ldap = new LdapConnection(aspireApplicationImpl);
			
			System.out.println("Creating LDAP context");
			Hashtable<String, String> env = LdapConnection.createContext(ldapProps);
			boolean check = false;
			
			System.out.println("Opening connection to LDAP server.");
			check = ldap.connect(env, searchBase, group, username);
			return check;				
		}
		catch(Exception e){
			// Any failure here, including a configuration error from createContext, is logged and
			// returned as false, the same result as a rejected login.
			aspireApplicationImpl.getAppComponent().error(e, "Exception ocurred while initializing aspire-ldap", new Object[0]);
			return false;
		}
	}
	
}
