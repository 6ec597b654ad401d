/*
 * Reports whether any application failed to load. getHealth gives red when the application
 * component's failed list is non-empty and green when it is empty. writeStatus writes an
 * applicationLoad element holding the basic attributes and one failedApplication entry per
 * failure. The job callbacks and clear do nothing, so nothing is stored between calls.
 */
package com.tallanix.aspire.healthchecks;

import com.tallanix.aspire.application.AspireActivator;
import com.tallanix.aspire.application.AspireApplicationComponent;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;

import java.util.List;

import org.osgi.framework.BundleContext;

public class ApplicationLoadHealthCheck extends HealthCheckImpl {	
		BundleContext myBundleContext;
	

	public ApplicationLoadHealthCheck(String name, String componentName){
		super(name, componentName);
	}

	

	@Override
	public void clear() {		
	}


	@Override
	public int getHealth() {
		int retVal = HealthCheckManager.HEALTH_GREEN;
		if (failedApplications())
			retVal = HealthCheckManager.HEALTH_RED;
		
		return retVal;
	}

	
	private boolean failedApplications()
	{
		// The list is fetched again on each call, so health always reflects the current failures.
		List<AspireApplicationComponent.RegisteredApplication> failed = AspireActivator.getApplicationInstance().getAppComponent().getFailedRAs();
		
		if (failed.size() == 0)
			return false;
		return true;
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


	@Override
	public AspireObject writeStatus(AspireObject result) throws AspireException {
		// push opens applicationLoad and pop closes it, so the attributes and every
		// failedApplication entry nest inside it.
		result.push("applicationLoad");
		writeBasicInfoToXml(result);
		
		List<AspireApplicationComponent.RegisteredApplication> failed = AspireActivator.getApplicationInstance().getAppComponent().getFailedRAs();
		for(AspireApplicationComponent.RegisteredApplication app : failed){
			AspireApplicationComponent.addApplication(result, app, "failedApplication");
		}
		
		result.pop();
		return result;
	}

}
