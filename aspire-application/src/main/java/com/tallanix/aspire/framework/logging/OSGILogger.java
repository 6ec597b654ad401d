package com.tallanix.aspire.framework.logging;

import com.tallanix.aspire.services.AspireException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * OSGILogger<br>
 * A utility wrapper around the LogService used to communicate with the bundle implementation<br>
 */
public class OSGILogger {
  /** The ServiceTracker used to track for the LogService */
  private ServiceTracker _logServiceTracker = null;
  
  /**
   * Constructor.
   * 
   * @param context The context to use to get the LogService
   * @throws AspireException If an error occurs connecting to the LogService
   */
  public OSGILogger(BundleContext context) throws AspireException {
    // Track the LogService
    try {
			// Creating the tracker can raise IllegalStateException when the bundle context is no
			// longer valid; it is rewrapped as an AspireException.
			_logServiceTracker = new ServiceTracker(context, LogService.class.getName(), null);
    } catch (IllegalStateException e) {
      throw new AspireException("aspire.framework.OSGILogger.bundle-illegal-state", e, "Invalid state while registering components. The system may be shutting down");          
    }
    // The tracker yields no service until it has been opened.
    _logServiceTracker.open();
  }
  
  /**
   * Writes the given message to the given log level. 
   * 
   * @param level The OSGI log level to use (as defined by org.osgi.service.log.LogService constants)
   * @param msg The message to log
   */
  public void log(int level, String msg) {
  	log(null, level, msg);
  }
  
  /**
   * Writes the given message to the given log level. 
   * 
   * @param serviceRef The OSGI service reference (or null for none)
   * @param level The OSGI log level to use (as defined by org.osgi.service.log.LogService constants)
   * @param msg The message to log
   */
  public void log(ServiceReference serviceRef, int level, String msg) {
  	// If we have the LogService, pass on the log request
    LogService logservice = (LogService)_logServiceTracker.getService();
  	// With no LogService currently available the message is dropped, not buffered.
  	if(logservice != null) logservice.log(serviceRef, level, msg);
  }
  
  /**
   * Closes the internal LogServiceTracker
   */
  public void close() {
  	// After closing, the tracker yields no service, so later log calls are dropped.
  	_logServiceTracker.close();
  }
}
