package com.tallanix.aspire.services;

import java.io.InputStream;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * All Aspire service components must implement the Aspire Component interface.
 * Aspire Components are loaded by Aspire Component factories.
 */
public interface Component {

	/**
	 * Configure and initialize the Aspire Component with the XML configuration DOM Element.
	 * @param config configuration to initialize the component
	 * @throws AspireException if there is a configuration error
	 */
	public void initialize(Element config) throws AspireException;

	/**
	 * Close the Aspire Component.
	 */
	public void close();


	/**
	 * This is the final call to close the Aspire Component.
	 */
	public void finalClose();

	/**
	 * Get the Aspire Component's full instance name
	 * 
	 * @return Component name
	 */
	public String getName();

	/**
	 * Set the Aspire Component's full instance name
	 * @param name full qualified name of the component
	 */
	public void setName(String name);
	
	/**
	 * Get the Component's sub type
	 * 
	 * @return Component sub type
	 */
	public String getSubType();

	/**
	 * Get the Aspire Component's factory that loaded this component
	 * @return ComponentFactory that created the Component or null.
	 */
	public ComponentFactory getComponentFactory();

	/**
	 * Get the Aspire Component's current configuration
	 * @return DOM configuration for the Aspire Component
	 */
	public Element getConfig();
	
	
	/**
	 * Returns the location where the component's program and data files are stored.
	 * @return the location of the component's AppBundle folder
	 */
	public String getAppBundleHome();

	/**
	 * Get the properties associated with this component.
	 * @return Map of Component Properties
	 */
	public Map<String,String> getProperties();

	/**
	 * Get the supported interface name
	 * @return the name of the supported interface or null
	 */
	public String getSupportedInterface();

	/**
	 * Get an InputStream for the given relative fileName in the Component servlet directory.
	 * @param filePath relative path to servlet folder for a file
	 * @return InputStream of the filePath passed as a relative path
	 * @throws AspireException unable to open input stream
	 */
	public InputStream getServletInputStream(String filePath) throws AspireException;
	
	/**
	 * Returns true if the given file exists in the servlet folder
	 * @param filePath servlet relative path to a file
	 * @return true if file exist
	 * @throws AspireException unable to check file existence
	 */
	public boolean servletFileExists(String filePath) throws AspireException;

	/**
	 * Directory counterpart of servletFileExists. filePath is relative to the servlet folder, and
	 * the call throws when the check cannot be made.
	 */
	public boolean isServletDirectory(String filePath) throws AspireException;

	/**
	 * Maps a servlet-relative path to a local name. Unlike the neighbouring servlet methods, it
	 * declares no exception.
	 */
	public String getServletFileLocalName(String path);
	
	/**
	 * Return the current status object
	 * @return Aspire object with the current status information
	 * @throws AspireException
	 */
	public AspireObject getStatus() throws AspireException;
	
	/**
	 * Execute a command for the Aspire Components servlet using the passed in parameters.
	 * @param params parameters sent to execute the Component servlet command
	 * @return AspireObject result of the Component servlet command
	 * @throws AspireException
	 */
	public AspireObject executeServletCommand(Map<String,String[]> params) throws AspireException;
	
    /**
     * @param newCallback branch callback for the component
     */
    public void setBranchCallback(BranchCallback newCallback);
    
    /**
     * Returns the callback last given to setBranchCallback.
     */
    public BranchCallback getBranchCallback();
}
