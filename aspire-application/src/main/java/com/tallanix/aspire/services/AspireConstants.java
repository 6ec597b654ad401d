/*
 * Holds the shared constants for ports, timeouts, property keys and class names. There is nothing
 * to instantiate and no behaviour.
 */
package com.tallanix.aspire.services;

public class AspireConstants {

	public static final String   HTTP_MESSAGE_DELIM = "\r\n";	
	public static final int      ASPIRE_ADMIN_UI_DEFAULT_PORT = 50505;
	/**
	 * This is the same key string as FELIX_HTTP_PORT_PROPERTY, so both constants read and write
	 * one setting.
	 */
	public static final String   ASPIRE_ADMIN_UI_PORT_PROPERTY = "org.osgi.service.http.port";
	/**
	 * The value is in milliseconds, as are the other timeouts: 30*1000 is 30000 and 60*1000 is
	 * 60000.
	 */
	public static final int ASPIRE_APPLICATION_AVAILABLE_TIMEOUT = 30*1000;	//30 Seconds, in milliseconds
	public static final int STANDARD_COMPONENT_AVAILABLE_TIMEOUT = 60*1000;	//60 Seconds (1 minute), in milliseconds
	
	/**
	 * The offsets are signed. If they are added to a base port of 50505, this one gives 49505 and
	 * the DCM offset gives 51505.
	 */
	public static final int ADMIN_PORT_OFFSET = -1000;	//The port offset for the Admin UI port
	public static final int DCM_PORT_OFFSET = 1000;		//The port offset for the DCM Service
	
	public static final String FELIX_PROPERTIES_TEMPLATE_PATH = "/config/felix-template.properties";
	public static final String FELIX_HTTP_PORT_PROPERTY = "org.osgi.service.http.port";
	
	public static final String ASPIRE_CONSOLE_MODE = "com.tallanix.aspire.console";
	public static final String ASPIRE_STARTUP_ARGS = "com.tallanix.aspire.startup";
	
	public static final String ADMIN_PASSWORD_PROPERTY = "adminPassword";
	public static final String LDAP_CONFIG = "ldapConfig";
	public static final String DEFAULT_ASPIRE_ADMIN_USER = "admin";
	
	public static final String REQ_SCHEME = "servlet_scheme";
	
	/**
	 * The HTTPS switch and the secure port are separate keys from the plain HTTP port key.
	 */
	public static final String FELIX_HTTPS_ENABLED_PROPERTY = "org.apache.felix.https.enable";
	public static final String FELIX_HTTPS_PORT_PROPERTY = "org.osgi.service.http.port.secure";
	
	public static final String SAXON_TFACTORY = "net.sf.saxon.TransformerFactoryImpl";
	
}
