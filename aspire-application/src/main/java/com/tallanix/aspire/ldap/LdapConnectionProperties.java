/*
 * Holds the settings createContext needs, read once from the component's XML configuration with a
 * default for everything except the server URL, which must be present. Username and password are
 * not read from configuration; they stay "N/A" until LdapAuthentication sets them through the
 * setters.
 */
package com.tallanix.aspire.ldap;

import com.tallanix.aspire.framework.ComponentImpl;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;

import org.w3c.dom.Element;

//This class is to set up the connection settings to the LDAP server 
public class LdapConnectionProperties {

	/**
	 * Space-separated list handed to the connection pool as the authentication types whose
	 * connections may be pooled.
	 */
	private static final String allowedAuthentication = "none simple DIGEST-MD5";
	private String contextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	private String serverUrl = null;
	/**
	 * The "anonymous" default makes createContext omit credentials, and
	 * LdapAuthentication.authenticate refuses such logins, so a working login needs an explicit
	 * "authentication" setting.
	 */
	private String authType = "anonymous";
	private String username = "N/A";
	private String password = "N/A";
	private String protocol = null;
	/**
	 * Both timeouts default to 600000 ms, which is ten minutes.
	 */
	private int readTimeout = 600000;
	private int connectTimeout = 600000;
	private boolean useConnectionPool = true;
	// Options for referral: ignore, throw, follow
	private String referralType = "follow";
	public LdapConnectionProperties(Element config) throws AspireException{
		this.serverUrl = ComponentImpl.getStringFromConfig( config, "server", this.serverUrl);
		// A missing or empty "server" element stops construction with an AspireException, so no
		// instance exists without a URL.
		if(StringUtilities.isEmpty(this.serverUrl)){
			throw new AspireException("ldap.LdapConnectionProperties.no-server-url",
					"LDAP server url missing from component configuration.");
		}
		this.protocol = ComponentImpl.getStringFromConfig(config, "protocol", protocol);
		this.contextFactory = ComponentImpl.getStringFromConfig(config, "contextFactory", contextFactory);
		this.authType = ComponentImpl.getStringFromConfig(config, "authentication", authType);
		// The last two arguments give getIntegerFromConfig the range 0 to Integer.MAX_VALUE for
		// both timeout values.
		this.readTimeout = ComponentImpl.getIntegerFromConfig(config, "readTimeout", readTimeout, 0, Integer.MAX_VALUE);
		this.connectTimeout = ComponentImpl.getIntegerFromConfig(config, "connectTimeout", connectTimeout, 0, Integer.MAX_VALUE);
		this.useConnectionPool = ComponentImpl.getBooleanFromConfig(config, "connectionPool", useConnectionPool);
		this.referralType = ComponentImpl.getStringFromConfig(config, "referral", referralType);
	}
	public String getAllowedAuthTypes(){
		return LdapConnectionProperties.allowedAuthentication;
	}
	public String getContextFactory(){
		return this.contextFactory;
	}
	public String getServerUrl(){
		return this.serverUrl;
	}
	public String getAuthType(){
		return this.authType;
	}
	public String getUsername(){
		return this.username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword(){
		return this.password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getProtocol(){
		return this.protocol;
	}
	public int getReadTimeout(){
		return this.readTimeout;
	}
	public int getConnectionTimeout(){
		return this.connectTimeout;
	}
	public boolean useConnectionPool(){
		return this.useConnectionPool;
	}
	public String getReferralType(){
		return this.referralType;
	}
}
