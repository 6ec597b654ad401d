package com.tallanix.aspire.framework.logging;

import com.tallanix.aspire.services.AspireException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Class used to log to OSGI log file. 
 */
public class OSGILogger {

	/** Service Tracker - to access logger */
	private  ServiceTracker _logServiceTracker = null;
	
	public OSGILogger(BundleContext context) throws AspireException
	{	
		try {
			// An IllegalStateException here is reported as AspireException, since it points to the
			// bundle context no longer being usable, e.g. during shutdown.
			_logServiceTracker = new ServiceTracker(context, LogService.class.getName(), null);
		}
		catch(IllegalStateException e) {
			throw new AspireException("aspire.framework.OSGILogger.bundle-illegal-state", e, "Invalid state while registering components. The system may be shutting down");
		}
		
		// The tracker must be open before getService can return a LogService.
		_logServiceTracker.open();
	}
	
	/**
	 * Log a message to the log-service
	 * 
	 * @param level
	 * @param msg
	 */
	public void log( int level, String msg){
		// A null reference logs the message without tying it to any service.
		log(null, level, msg);
	}
	/**
	 * Log a message to the log-service (includes a reference to the service which is logging)
	 * 
	 * @param serviceRef
	 * @param level
	 */
	public void log(ServiceReference serviceRef, int level, String msg) {
		
		LogService logservice = (LogService)_logServiceTracker.getService();
		
		// While no LogService is registered, messages are dropped silently.
		if( logservice != null )
			logservice.log(serviceRef, level, msg);
	}
	
	/**
	 * After close the tracker no longer supplies a service, so later log calls drop their
	 * messages.
	 */
	public void close(){
		
		// Close service tracker
		_logServiceTracker.close();	
		
	}
	
}
