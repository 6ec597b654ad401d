/*
 * Describes one routing step of a job: a component name, optional properties, a local or remote
 * preference, and nested routes for sub-jobs. A route can be written out as JSON.
 */
package com.tallanix.aspire.services;

import java.io.Writer;

public interface JobRoute {

	/**
	 * These are element and attribute names for the routing table. Attribute names start with "@",
	 * as in Job.JOB_ID_ATTR.
	 */
	public static final String ROUTING_TABLE_TAG = "routingTable";
	public static final String ROUTE_TAG = "route";
	public static final String COMPONENT_ATTR = "@component";
	public static final String PREFERENCE_ATTR = "@preference";
	public static final String PROPERTIES_TAG = "properties";
	public static final String SUB_ROUTE_TAG = "subRoutes";
	
	public enum Preference { 
		LOCAL, 
		PREFER_LOCAL, 
		PREFER_REMOTE, 
		REMOTE, 
	};
	
	/**
	 * Passed to the Job.createSubJob overloads.
	 */
	public enum SubJobRoute {
		USE_SUBJOB_ROUTING,
		NO_ROUTING,
	};
	
	public String getComponentName();
	
	public AspireObject getProperties();
	
	public Preference getPreference();

	public JobRoute getSubJobRoutes();

	public void writeJson(Writer w) throws AspireException;
	public void writeJson(Writer w, boolean verbose) throws AspireException;
}
