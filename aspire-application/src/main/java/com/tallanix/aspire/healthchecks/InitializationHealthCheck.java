package com.tallanix.aspire.healthchecks;

import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.ServiceUtils;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;

/**
 * An initialization health check monitors a set of other components and reports
 * the initializing health while any of them is initializing, and the red health
 * if initialization fails on any of the components.
 */

public class InitializationHealthCheck extends HealthCheckImpl {

	/**
	 * This is the external flag set through setIsInitializing. It is separate from the probed
	 * component status.
	 */
	boolean isInitializing = false;
	ArrayList<String> componentsToCheck = new ArrayList<String>();
	BundleContext myBundleContext;

	// Used to remember what flags were last asserted for this health check
	boolean isRed = false;
	/**
	 * isRed and isYellow are sticky: probes set them and only clear() resets them. One failure
	 * keeps the check RED even after the component recovers.
	 */
	boolean isYellow = false;

	public InitializationHealthCheck(String name, String componentName, BundleContext bc, Element config) throws AspireException {
		super(name, componentName);
		myBundleContext = bc;

		// Every config error, including those thrown inside this block, is rewrapped under the
		// outer message.
		try{
			// Each <check> child names a component to monitor
			List<Element> children = AXML.getChildren(config);
			for(Element child : children){
				if(child.getNodeName().equals("check")){
					String componentToCheckName = child.getAttribute("componentRef");
					if(StringUtilities.isEmpty(componentToCheckName)){
						throw new AspireException("InitializationHealthCheck.config-error", "Error parsing initializatin health check configuration, component is missing a @componentRef attribute. Component = %s.", componentName);
					}
					componentsToCheck.add(componentToCheckName);
				} else {
					throw new AspireException("InitializationHealthCheck.config-error","Error parsing initializatin health check configuration, unexpected XML tag found (%s). The only tag allowed is <check>. Component = %s.",child.getNodeName(),componentName);
				}
			}
		} catch(Exception e){
			throw new AspireException("InitializationHealthCheck.config-error", e, "Error parsing configuration for an Error Count Health Check. Component = %s.", componentName);
		}
	}

	@Override
	public void clear() {
		isInitializing = false;
		isRed = false;
		isYellow = false;
	}

	/** Sets the external flag indicating that this component is still initializing.
	 */
	public void setIsInitializing(boolean isInitializing) {
		this.isInitializing = isInitializing;
	}

	@Override
	public int getHealth() {
		// Priority is sticky red, then the external flag, then a live probe. The probe can set
		// isRed, so it is tested again after probing.
		if(isRed)
			return HealthCheckManager.HEALTH_RED;
		else if(isInitializing)
			return HealthCheckManager.HEALTH_INITIALIZING;
		else {
			boolean tmpInit = areComponentsInitializing();
			if(isRed)
				return HealthCheckManager.HEALTH_RED;
			else if(tmpInit)
				return HealthCheckManager.HEALTH_INITIALIZING;
			else if(isYellow)
				return HealthCheckManager.HEALTH_YELLOW;
			else
				return HealthCheckManager.HEALTH_GREEN;
		}
	}

	/**
	 * Stops at the first initializing component, or as soon as any probe has set isRed. Later
	 * components are not probed.
	 */
	boolean areComponentsInitializing(){
		for(String componentName : componentsToCheck){
			InitStatus initStatus = isComponentInitializing(componentName);
			if(initStatus.isInitializing)
				return true;
			if(isRed)
				return false;
		}
		return false;
	}

	/**
	 * Checks for an initization element ... indicating that the
	 * component is still initializing.
	 *
	 * If the component is null we'll issue a YELLOW, since this situation
	 * can occur as a refresh. A missing status, an initialization exception
	 * or an error accessing the component issues a RED health.
	 */
	InitStatus isComponentInitializing(String componentName) {
		// Each outcome sets flags as a side effect. A missing component gives yellow, since it may
		// be refreshing. A null status, a missing component tag, an initialization exception or a
		// lookup error gives red. Any other status counts as finished initializing.
		try {
			Component cmpnt = ServiceUtils.getComponent(myBundleContext, componentName);
			if(cmpnt == null){
				isYellow = true;
				return new InitStatus(false, true, "Unable to access component configured in an <initialization> health check. This could be a configuration error of the health check, or it could be that the component is currently being refreshed and may be back soon. Component = "+componentName);
			} else {
				AspireObject status = cmpnt.getStatus();
				if(status == null){
					isRed = true;
					return new InitStatus(false, true, String.format("Component %s returned null status",componentName));
				} else {
					AspireObject c = status.get("component");
					if(c == null){
						isRed = true;
						return new InitStatus(false, true, String.format("The status of component %s does not have a \"component\" sub tag.", componentName));
					}
					AspireObject initializingE = c.get( "initializing");
					// An initializing element takes precedence over initializationException, and
					// it does not set isRed.
					if(initializingE != null) {
						InitStatus initStatus = new InitStatus(true, false, null);

						// A value of -1 marks an absent attribute, and writeStatus omits any value
						// below 0.
						initStatus.curProgress = parseAttributeLong(initializingE, "curProgress", -1);
						initStatus.maxProgress = parseAttributeLong(initializingE, "maxProgress", -1);
						initStatus.initMsg = initializingE.getAttribute("message");
						initStatus.percentComplete = parseAttributeFloat(initializingE, "percentComplete", -1.0f);

						return initStatus;
					}
					AspireObject initException = c.get("initializationException");
					if(initException != null) {
						isRed = true;
						InitStatus initStatus = new InitStatus(false, true, null);
						initStatus.errorMsg = initException.getAttribute( "message");
						return initStatus;
					}
				}
			}
		} catch (AspireException e) {
			isRed = true;
			return new InitStatus(false, true, "Unable to access component configured in an <initialization> health check. Error messge = "+e.getDescription());
		}
		return new InitStatus(false, false, null);
	}

	@Override
	public AspireObject writeStatus(AspireObject result) throws AspireException {

		result.push("initialization");
		writeBasicInfoToXml(result);
		// Write the external initializing flag
		result.setAttribute("externalInitFlag", String.valueOf(isInitializing));
		// Each component is probed again here, so writing status can also set the sticky flags.
		for(String componentName : componentsToCheck){
			InitStatus initStatus = isComponentInitializing(componentName);
			AspireObject ao = result.add("check");
			ao.setAttribute("componentRef", componentName);
			ao.setAttribute("initializing", (initStatus.isInitializing ? "true" : "false"));
			if(initStatus.curProgress >= 0)
				ao.setAttribute("curProgress", String.valueOf(initStatus.curProgress));
			if(initStatus.maxProgress >= 0)
				ao.setAttribute("maxProgress", String.valueOf(initStatus.maxProgress));
			if(initStatus.percentComplete >= 0.0f)
				ao.setAttribute("percentComplete", String.format("%.0f", initStatus.percentComplete));
			if(!StringUtilities.isEmpty(initStatus.initMsg))
				ao.setAttribute("initMsg", initStatus.initMsg);
			if(initStatus.hasError){
				ao.setAttribute("hasError", "true");
				if(initStatus.errorMsg != null)
					ao.add("error", initStatus.errorMsg);
			}
		}

		result.pop();
		return result;
	}

	@Override
	public void jobFailed(Job job, AspireException e) {

	}

	@Override
	public void jobSuccessful(Job job) {
	}

	@Override
	public void startJob(Job job) {
	}

	/**
	 * Structure to store the possible exception and initialization status
	 * of a component.
	 */
	class InitStatus {
		/**
		 * The progress fields are set only for initializing components. Otherwise they keep their
		 * default of -1, which writeStatus omits.
		 */
		boolean isInitializing, hasError;
		String errorMsg;
		long curProgress = -1, maxProgress = -1;
		String initMsg;
		float percentComplete = -1.0f;
		InitStatus(boolean isInitializing, boolean hasError, String errorMsg){
			this.isInitializing = isInitializing;
			this.hasError = hasError;
			this.errorMsg = errorMsg;
		}
	}
}
