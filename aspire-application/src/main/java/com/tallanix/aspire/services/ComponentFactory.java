package com.tallanix.aspire.services;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;

/**
 * All Component Factories must implement the following interface required to load and process
 * Aspire Components that implement the Aspire Component interface.
 */
public interface ComponentFactory {

	/**
	 *	Returns the name of this Component Factory	 
	 *  @return name of this Aspire Component Factory.
	 */
	public String getName();
	
	/**
	 *	Register all persisted components of the Component Factory
	 *  @throws AspireException error registering components to the factory
	 */
	public void registerPersistedComponents() throws AspireException;
	
	/**
	 * Register a new Component for a given Component Factory	 
	 * @param name Aspire component name
	 * @param version Aspire component version number
	 * @param type Component type
	 * @param config Configuration for the new Component
	 * @param properties Map of properties for the new Component
	 * @param supportedInterface supported interface name
	 * @return the new Component object
	 * @throws AspireException error registering the new Component
	 */
	public Component registerComponent(String name, String version, String type, Element config, Map<String,String> properties, String supportedInterface)  throws AspireException;

	/**
	 *	Unregister a Component for a given Component Factory.
	 * @param type Name of the component to remove
	 */
	public void unregisterComponent(String type);
	
	/**
	 *	Get OSGi bundle context.
	 * @return OSGi bundle context
	 */
	public BundleContext getBundleContext();

	/**
	 * Factory-level interface name. registerComponent also receives a supportedInterface for each
	 * component, and Component.getSupportedInterface may return null.
	 */
	public String getSupportedInterface();
	
}
