/*
 * Holds the state and helpers shared by the health checks: the name, the component name and the id
 * that HealthCheckManager.addHealthCheck assigns. writeBasicInfoToXml writes these as attributes,
 * together with the subclass's health as text. Subclasses supply health, status output, clearing
 * and the job callbacks. compareTo orders checks by name, which is the order
 * HealthCheckManager.writeStatus uses after sorting. The parse helpers read optional numeric and
 * boolean attributes from DOM elements or AspireObjects.
 */
package com.tallanix.aspire.healthchecks;

import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Abstract base class for any health checks in the pipeline have monitored or health checks
 * that perform specific functions on the components within the event process flow.
 *
 */

public abstract class HealthCheckImpl implements HealthCheck {

	/** The name of this health check. */
	String name;

	/** The name of the component this health check is attached to */
	String componentName;

	/** The id for this health check */
	int id;

	/**
	 * The trailing 'Z' is a literal, so times are only correct because getSimpleDateFormat sets
	 * the zone to GMT.
	 */
	protected static final String ISO8601TIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/** Constructor */
	protected HealthCheckImpl(String name, String componentName)
	{
		this.name = name;
		this.componentName = componentName;
	}

	static final TimeZone tzGMT = TimeZone.getTimeZone("GMT");

	/**
	 * A new formatter is built on each call, because SimpleDateFormat instances are not
	 * thread-safe and should not be shared.
	 */
	public static SimpleDateFormat getSimpleDateFormat()
	{
		SimpleDateFormat sdFormatTime =
			new SimpleDateFormat(ISO8601TIME);
		sdFormatTime.setTimeZone(tzGMT);
		return sdFormatTime;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setId(int id) {
		// Ids come from HealthCheckManager's counter, which starts at 1, so an unregistered check
		// keeps the default 0.
		this.id = id;
	}

	@Override
	public abstract AspireObject writeStatus(AspireObject result) throws AspireException;

	public void writeBasicInfoToXml(AspireObject ao)
	{
		ao.setAttribute("name", name);
		ao.setAttribute("componentName", componentName);
		ao.setAttribute("id", String.valueOf(id));
		// The health code is turned into text, for example 3 becomes "RED" and any code with bit 4
		// set becomes "INITIALIZING".
		ao.setAttribute("health", HealthCheckManager.healthCodeToString(getHealth()));
	}
	
	@Override
	public abstract void clear();

	@Override
	public abstract int getHealth();

	@Override
	public abstract void jobFailed(Job job, AspireException e);

	@Override
	public abstract void jobSuccessful(Job job);

	@Override
	public abstract void startJob(Job job);

	@Override
	public int compareTo(HealthCheck o) {
		// Checks with equal names compare as 0 and keep their relative order in Arrays.sort.
		return getName().compareTo(o.getName());
	}

	
	/**
	 * DOM returns "" for a missing attribute, so the default is kept. For example "250" gives 250,
	 * while "abc" throws NumberFormatException.
	 */
	protected long parseAttributeLong(Element config, String attributeName, long defaultVal){
		long retVal = defaultVal;
		String valS = config.getAttribute(attributeName);
		if(!StringUtilities.isEmpty(valS))
		{
			retVal = Long.parseLong(valS);
		}
		return retVal;
	}
	
	protected int parseAttributeInt(Element config, String attributeName, int defaultVal){
		int retVal = defaultVal;
		String valS = config.getAttribute(attributeName);
		if(!StringUtilities.isEmpty(valS))
		{
			retVal = Integer.parseInt(valS);
		}
		return retVal;
	}
	
	protected boolean parseAttributeBoolean(Element config, String attributeName, boolean defaultVal){
		boolean retVal = defaultVal;
		String valS = config.getAttribute(attributeName);
		if(!StringUtilities.isEmpty(valS))
		{
			// Only "true", in any case, gives true; text such as "yes" gives false rather than the
			// default.
			retVal = Boolean.parseBoolean(valS);
		}
		return retVal;
	}
	
	protected float parseAttributeFloat(Element config, String attributeName, float defaultVal){
		float retVal = defaultVal;
		String valS = config.getAttribute(attributeName);
		if(!StringUtilities.isEmpty(valS))
		{
			retVal = Float.valueOf(valS);
		}
		return retVal;
	}
	
	
	/* From AspireObjects rather than Element objects */
	protected long parseAttributeLong(AspireObject config, String attributeName, long defaultVal){
		// Same rules as the Element versions. InitializationHealthCheck passes -1 as the default
		// so that absent progress values can be left out.
		long retVal = defaultVal;
		String valS = config.getAttribute(attributeName);
		if(!StringUtilities.isEmpty(valS))
		{
			retVal = Long.parseLong(valS);
		}
		return retVal;
	}
	
	protected int parseAttributeInt(AspireObject config, String attributeName, int defaultVal){
		int retVal = defaultVal;
		String valS = config.getAttribute(attributeName);
		if(!StringUtilities.isEmpty(valS))
		{
			retVal = Integer.parseInt(valS);
		}
		return retVal;
	}
	
	protected boolean parseAttributeBoolean(AspireObject config, String attributeName, boolean defaultVal){
		boolean retVal = defaultVal;
		String valS = config.getAttribute(attributeName);
		if(!StringUtilities.isEmpty(valS))
		{
			retVal = Boolean.parseBoolean(valS);
		}
		return retVal;
	}
	
	protected float parseAttributeFloat(AspireObject config, String attributeName, float defaultVal){
		float retVal = defaultVal;
		String valS = config.getAttribute(attributeName);
		if(!StringUtilities.isEmpty(valS))
		{
			retVal = Float.valueOf(valS);
		}
		return retVal;
	}
}
