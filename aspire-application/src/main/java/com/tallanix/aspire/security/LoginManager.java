package com.tallanix.aspire.security;

import com.tallanix.aspire.application.AspireApplicationImpl;
import com.tallanix.aspire.framework.AXPathFactory;
import com.tallanix.aspire.framework.utilities.SecurityUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.ldap.LdapAuthentication;
import com.tallanix.aspire.services.AXPath;
import com.tallanix.aspire.services.AspireException;

import java.util.Arrays;
import java.util.Map;

public class LoginManager
{
	
	AspireApplicationImpl aspireApplicationImpl;
	
	public LoginManager(AspireApplicationImpl aspireApplicationImpl)
	{
		super();
		this.aspireApplicationImpl = aspireApplicationImpl;
	}

	/** 
	 * Verify if the given user and password are valid based on the authentication type set.
	 * For now the supported ones are set in {@link AspireApplicationImpl.AuthenticationType} enum.
	 * @param user
	 * @param password
	 * @return
	 */
	public boolean authenticate(String user, String password)
	{
		AspireApplicationImpl.AuthenticationType authType = aspireApplicationImpl.getAuthType();
		
		switch(authType)
		{
		case None:
			return true;
		case ConfigFile:
			return doAuthAgainstConfigFile(user, password);
		case Ldap:
			return doAuthAgainstLDAP(user, password);
		default:
			aspireApplicationImpl.getAppComponent().error("Unsupported authentication type used. Received %s, " +
					"but expected one of %s.", authType.name(), Arrays.toString(AspireApplicationImpl.AuthenticationType.values()));
				return false;
		}
	}
	
	/**
	 * If this aspireApplicationImpl uses an LDAP to authenticate users, use that function
	 * to do so: settings.xml should contain a ldapConfig element.
	 * @param user
	 * @param password
	 * @return true if the user/password combination was found in the LDAP
	 */
	private boolean doAuthAgainstLDAP(String user, String password)
	{
		//do a first quick check
		if(user.isEmpty() || password.isEmpty())
			return false;
		
		try 
		{
			AXPath axpath = AXPathFactory.newInstance("ldapConfig/config");
			LdapAuthentication auth = new LdapAuthentication(axpath.getElement(aspireApplicationImpl.getSettings()), 
					user, password, aspireApplicationImpl);
			
			return auth.authenticate();
			
		} catch (AspireException e)
		{
			aspireApplicationImpl.getAppComponent().error(e, "An error ocurred while authenticating user %s, returning non-authorized. Detail: %s.", 
				user, e.getMessage());
			return false;
		}
	}
			
	private boolean doAuthAgainstConfigFile(String user, String password) {
		try {
			// Read the settings properties, including adminPassword
			Map<String, String> settingsProperties;
			settingsProperties = Utilities.getSettingsProperties();
				
			String passwordFromConfig = settingsProperties.get("adminPassword");
			passwordFromConfig = SecurityUtilities.decryptString(passwordFromConfig);
			return user.equals("admin") && password.equals(passwordFromConfig);
		} catch (AspireException e) {
			aspireApplicationImpl.getAppComponent().error(e,
					"An error ocurred while authenticating user %s, "
							+ "returning non-authorized. Detail: %s.", user,
					e.getMessage());
			return false;
		}
	}
	

}
