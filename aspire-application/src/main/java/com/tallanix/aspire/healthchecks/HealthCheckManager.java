package com.tallanix.aspire.healthchecks;

import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.Job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

/**
 * This class is used by the PipelineManager to manage one or more global
 * HealthChecks.
 *
 *
 */

public class HealthCheckManager {

	/** Constants for the health of a component
	 * */
	public static final int HEALTH_INITIALIZING = 0x0004;
	/**
	 * Codes from many checks are combined with bitwise OR. GREEN 0 is the identity, YELLOW 1 | RED
	 * 3 stays 3, and INITIALIZING 4 is a separate bit, so 4 | 3 = 7.
	 */
	public static final int HEALTH_GREEN = 0x0000;
	public static final int HEALTH_YELLOW = 0x0001;
	// A health code of 3 indicates red or bad health.
	public static final int HEALTH_RED = 0x0003;

	/**
	 * The registry is static and shared by every manager instance. Its keys are the ids assigned
	 * in addHealthCheck.
	 */
	static ConcurrentHashMap<Integer,HealthCheck> healthCheckRegistry
					= new ConcurrentHashMap<Integer,HealthCheck>();

	/** Counter to maintain the unique indices for healthcheck **/
	static AtomicInteger lastHealthCheckId = new AtomicInteger(0);

	/** Add a single HealthCheck. This should be created by a component and usually managed by PipelineManager
	 * **/
	public static synchronized void addHealthCheck(HealthCheck healthCheck)
	{
		// Create a new id for this health check.
		int lastId = lastHealthCheckId.incrementAndGet();
		// The id is stored on the check itself so close() can later find its registry entry. Ids
		// start at 1.
		healthCheck.setId(lastId);

		healthCheckRegistry.put( lastId, healthCheck );
	}

	public static synchronized void removeHealthCheck(int id) {
		// Ids are not reused after removal. Only removeAllHealthChecks resets the counter, after
		// which ids restart at 1.
		healthCheckRegistry.remove(id);
		// The last id is not reset here.
	}

	public static synchronized void removeAllHealthChecks() {
		healthCheckRegistry.clear();
		lastHealthCheckId.set(0);
	}

	/** Get a Xml based status of all health checks within the system.
	 * @throws AspireException
	 */
	public static synchronized AspireObject writeStatus(AspireObject result) throws AspireException
	{
		int health = HEALTH_GREEN;
		if(healthCheckRegistry.size() > 0){
			HealthCheck[] healthChecks = healthCheckRegistry.values().toArray(new HealthCheck[0]);
			// Sorting by name gives a stable output order regardless of registration order.
			Arrays.sort(healthChecks);
			for(HealthCheck hc : healthChecks){
				hc.writeStatus(result);
				// Codes are ORed together. For example, YELLOW 1 and INITIALIZING 4 give 5, which
				// is reported as INITIALIZING.
				health |= hc.getHealth();
			}
		}
		result.setAttribute("health", healthCodeToString(health));
		return result;
	}

	/** Get the current health of all health checks system.
	 */
	public synchronized static int getHealth()
	{
		// An empty registry reports GREEN.
		if(healthCheckRegistry.size() <= 0){
			return HEALTH_GREEN;
		} else {
			int health = HEALTH_GREEN;
			for(HealthCheck hc : healthCheckRegistry.values()){
				health |= hc.getHealth();
			}
			return health;
		}
	}

	/** Clear any errors from this health check.  */
	public static synchronized void clear()
	{
		for(HealthCheck hc : healthCheckRegistry.values()){
			hc.clear();
		}
	}

	/** Clear any errors from this health check.  */
	public static synchronized boolean clear(int id)
	{
		HealthCheck hc = healthCheckRegistry.get(id);
		if(hc == null) return false;
		else {
			hc.clear();
			return true;
		}
	}

	public static String healthCodeToString(int health){
		// The INITIALIZING bit wins over everything else. After that only exact 0 and 1 map to
		// GREEN and YELLOW, and any other value, such as 2, 3 or 7, is RED.
		if((health & HEALTH_INITIALIZING) != 0){
			return "INITIALIZING";
		} else if(health == HEALTH_GREEN){
			return "GREEN";
		} else if(health == HEALTH_YELLOW){
			return "YELLOW";
		} else {
			return "RED";
		}
	}

	// For PipelineManager health checks...
	ArrayList<HealthCheck> pmHealthChecks = new ArrayList<HealthCheck>();

	/**
	 * Builds one check per child element, and the name defaults to "component: tag". An unknown
	 * tag throws, after the checks created before it are removed from the static registry.
	 */
	public HealthCheckManager(Component cmpnt, Element config) throws AspireException {
		List<Element> children = AXML.getChildren(config);
		HealthCheck healthCheck;
		for(Element child : children){
			// Get the name for this healthCheck
			String name = child.getAttribute("name");
			if(StringUtilities.isEmpty(name))
				name = cmpnt.getName() + ": " + child.getNodeName();
			
			healthCheck = null; // create below...
			if(child.getNodeName().equals("timestamp")){
				healthCheck = new TimestampHealthCheck(name, cmpnt.getName(), child);
			} else if(child.getNodeName().equals("jobCount")){
				healthCheck = new JobCountHealthCheck(name, cmpnt.getName(), child);
			} else if(child.getNodeName().equals("initialization")){
				healthCheck = new InitializationHealthCheck(name, cmpnt.getName(), cmpnt.getComponentFactory().getBundleContext(), child);
			}else if (child.getNodeName().equals("latency")) {
				healthCheck = new LatencyHealthCheck(name, cmpnt.getName(), child);
			} 
			else {
				close();
				throw new AspireException(cmpnt,"PipelineManagerImpl.unknown-health-check","The health check <%s> specified in the pipeline manager healthChecks is unknown or not yet implemented.",child.getNodeName());
			}
			if(healthCheck != null)
			{
				pmHealthChecks.add(healthCheck);
				addHealthCheck(healthCheck);
			}
		}
	}

	public void startJob(Job job){
		for(int i = 0, len=pmHealthChecks.size(); i < len; i++){
			pmHealthChecks.get(i).startJob(job);
		}
	}

	public void jobSuccessful(Job job){
		for(int i = 0, len=pmHealthChecks.size(); i < len; i++){
			pmHealthChecks.get(i).jobSuccessful(job);
		}
	}

	public void jobFailed(Job job, AspireException e){
		for(int i = 0, len=pmHealthChecks.size(); i < len; i++){
			pmHealthChecks.get(i).jobFailed(job, e);
		}
	}

	/**
	 * Removes only this manager's checks from the shared registry, using the ids assigned at
	 * registration.
	 */
	public void close()
	{
		// Remove any health checks that are in this HealthCheckManager
		for(int i = 0, len=pmHealthChecks.size(); i < len; i++){
			int id = pmHealthChecks.get(i).getId();
			HealthCheckManager.removeHealthCheck(id);
		}

		// And clear the health checks list.
		pmHealthChecks.clear();

	}

}
