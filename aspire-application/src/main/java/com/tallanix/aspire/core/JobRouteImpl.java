package com.tallanix.aspire.core;

import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.JobRoute;

import java.io.IOException;
import java.io.Writer;

/**
 * JobRouteImpl implements a JobRoute.
 * @see JobRoute
 **/
public class JobRouteImpl implements JobRoute
{
	/**
	 * Constructor given essential data
	 * @param componentName - name of the component
	 * @param properties - route properties
	 * @param preference - route preference
	 * @throws AspireException
	 */
	public JobRouteImpl(String componentName, AspireObject properties, Preference preference)
			throws AspireException
	{
		// A null or empty component name is rejected. Properties and preference may be null and
		// are then left out of the JSON.
		if(StringUtilities.isEmpty(componentName))
		{
			throw new AspireException("JobRouteImpl.empty-component-name", "The component name for a route may not be empty or null");
		}
		this.componentName = componentName;
		this.properties = properties;
		this.preference = preference;
	}


	/**
	 * Get the component name where the job should be sent (unless another component intercepts it)
	 */
	@Override
	public String getComponentName() {
		return componentName;
	}


	/**
	 * Get the preference for which candidate component should be used.
	 * @return the route preference, or null if none was given.
	 */
	@Override
	public Preference getPreference() {
		return preference;
	}


	/**
	 * Get the properties to add/overwrite for the job.
	 * @return the route properties, or null if none were given.
	 */
	@Override
	public AspireObject getProperties() {
		return properties;
	}


	/**
	 * Get the (optional) first sub-route of this route. This method will
	 * be null if there are no sub-routes.
	 */
	@Override
	public JobRoute getSubJobRoutes() {
		return subJobRoute;
	}


	//==============================================
	// PACKAGE SCOPE METHODS
	//==============================================
	/**
	 * Get next job route. This method may be null if there are no additional routes
	 */
	JobRouteImpl next() {
		// Routes form a tree. next() links sibling routes at the same level, and the sub-route
		// field holds the first child of a nested list.
		return nextRoute;
	}


	/**
	 * Sets the next route
	 * @param route
	 */
	void setNext(JobRouteImpl route) {
		nextRoute = route;
	}
		
	
	/**
	 * Sets the first sub-route
	 * @param route
	 */
	void setSubJobRoute(JobRouteImpl route) {
		subJobRoute = route;
	}


	//==============================================
	// METHODS FOR SERIALIZATION OF ROUTE 
	//==============================================
	@Override
	public void writeJson(Writer writer) throws AspireException {
		writeJson(writer, false);
	}
	

	/**
	 * Writes this route and every route reached through next(), but none before it. With fragment
	 * set, the outer braces are left off so the output can go inside an enclosing object. Example:
	 * {"routingTable":{"route":[{...},{...}]}}.
	 */
	@Override
	public void writeJson(Writer writer, boolean fragment) throws AspireException {
		try {
			
			//Start the JSON string
			if (!fragment)
			{
				writer.write("{");
			}
			
			//Write routingTable element and start array of routes
			writer.write("\"routingTable\":{");
			writer.write("\"route\":[");
			
			//Write each one of the routes
			JobRouteImpl r = this;
			// Since this is never null, at least one route is always written. Commas go only
			// between entries, never after the last.
			do {
				r.writeRouteJson(writer);
				
				r = r.next();
				if (r != null)
				{
					// there are more routes. Add a comma, and loop again.
					writer.write(",");
				}
			} while (r != null);
			writer.write("]"); //End routes array
			writer.write("}"); //End routingTable element
			
			//End the JSON string
			if (!fragment)
			{
				writer.write("}");
			}
		} catch (IOException e) {
			throw new AspireException("aspire.application.JobRouteImpl", e, "IOException writing route json");
		}
	}


	/**
	 * Write the json for this route only, without the following routes.
	 */
	private void writeRouteJson(Writer writer) throws IOException, AspireException
	{
		//Start route json
		writer.write("{");
		
		//Print the component
		writer.write("\"@component\":\""+componentName+"\"");
		
		//Print the route preference (optional)
		if(preference != null)
			writer.write(",\"@preference\":\""+preference.toString()+"\"");
		
		//Print the properties (optional)
		if(properties != null)
		{
			// The comma assumes the properties output forms a named member inside this route
			// object.
			writer.write(",");
			properties.writeJson(writer,AspireObject.JSON_FRAGMENT);
		}
		
		//Print the subjobroutes (optional)
		if(subJobRoute != null)
		{
			writer.write(",");
			// Sub-routes go back through writeRouteJson, so each sub-route can carry its own
			// nested sub-routes.
			writeSubRouteJson(writer);
		}
		
		//End route json
		writer.write("}");
	}


	/**
	 * Write the json for a SUBROUTE for this JobRoute
	 */
	private void writeSubRouteJson(Writer writer) throws IOException, AspireException	
	{
		//Print the subroutes title
		writer.write("\"subRoutes\":{");
		writer.write("\"route\":[");
		
		//Write each of the subroutes
		JobRouteImpl r = subJobRoute;
		// Only called when subJobRoute is non-null, so the loop starts on a real route.
		do {
			r.writeRouteJson(writer);
			
			r = r.next();
			if (r != null)
			{
				// there are more routes. Add a comma, and loop again.
				writer.write(",");
			}
		} while (r != null);
		
		//End the subroutes
		writer.write("]");
		writer.write("}");
	}


	/**
	 * For debugging simply describe a single route (maybe the last one)
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(componentName);
		if (preference != null)
		{
			sb.append(":");
			sb.append(preference.toString());
		}
		
		// The parenthetical appears only for a route with properties, the last route, or one with
		// sub-routes. Example: "comp:pref (properties/lastRoute/subRoutes)". Slashes go only
		// between printed items.
		if (properties!=null || nextRoute==null || subJobRoute != null)
		{
			// special situation, so describe route
			sb.append(" (");
			
			if (properties!=null)
			{
				sb.append("properties");
			}
			
			if (nextRoute==null)
			{
				// Separate from the properties, if they were printed
				if (properties != null) sb.append("/");
				
				// this is the last route
				sb.append("lastRoute");
			}
			
			if(subJobRoute!=null)
			{
				if(properties != null || nextRoute==null)
					sb.append("/");
				sb.append("subRoutes");
			}
			
			sb.append(")");
		}
		return sb.toString();
	}

	
	//==============================================
	// PRIVATE MEMBERS
	//==============================================
	private String componentName=null;
	private AspireObject properties=null;
	private Preference preference=null;
	private JobRouteImpl nextRoute=null;
	private JobRouteImpl subJobRoute=null;
}
