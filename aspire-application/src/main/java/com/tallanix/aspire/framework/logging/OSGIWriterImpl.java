package com.tallanix.aspire.framework.logging;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.logging.ALogger;
import com.tallanix.aspire.services.logging.OSGIWriter;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

/**
 * Log Writer used for communicating with the OSGI Log Service<br>
 *
 */
public class OSGIWriterImpl extends LogWriterImpl implements OSGIWriter {
	/** Reference to the internal OSGILogger class */
	OSGILogger osgiLogger = null;
	
	/** Contains the name of the component using this LogWriter implementation */
	String cmpntName = null;

	/**
	 * Constructor. This method internally creates a connection to OSGI to start writing log messages
	 * 
	 * @param filter The SeverityFilter to use
	 * @param cmpntName The name of the component using this LogWriter (used in formatting messages)
	 * @param bc The bundle context used to access OSGI
	 */
	public OSGIWriterImpl(SeverityFilter filter, String cmpntName, BundleContext bc) throws AspireException {
		// Unlike the other writers, a null filter defaults to NONE, so this writer stays silent
		// unless a filter is given or a system-wide filter lets messages through.
		super(WriterType.OSGI);
		
		// Set the filter
		setFilter(filter == null ? SeverityFilter.NONE : filter);
		
		// Create the OSGILogger
		osgiLogger = new OSGILogger(bc);
		this.cmpntName = cmpntName;
	}
	
	@Override
	public void log(long time, ALogger.Severity severity, Throwable cause, String fmt, Object... args) {
		// Map the Aspire Severity to OSGI
		int osgiLevel = 0;
		switch (severity) {
			case DEBUG:
				osgiLevel = LogService.LOG_DEBUG;
				break;
			case INFO:
				osgiLevel = LogService.LOG_INFO;
				break;
			case WARN:
				osgiLevel = LogService.LOG_WARNING;
				break;
			case ERROR:
				osgiLevel = LogService.LOG_ERROR;
				break;
			default:
				break;
		}
		
		// The Aspire framework only uses the fmt and args.  We can't use the time.
		String osgiMsg = "[" + cmpntName + "] " + String.format(fmt, args);
		// Only the cause's message is sent, never its stack trace; a cause without a message adds
		// " - null".
		if(cause != null) osgiMsg += " - " + cause.getMessage();
		
		// Write the message to OSGI
		osgiLogger.log(osgiLevel, osgiMsg);
	}
	
	@Override
	public void rotate() throws AspireException { /* Nothing to do */ }
	
	@Override
	public void close() {
		osgiLogger.close();
	}

}
