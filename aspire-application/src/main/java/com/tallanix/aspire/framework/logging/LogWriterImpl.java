package com.tallanix.aspire.framework.logging;

import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogWriter;
import com.tallanix.aspire.services.logging.ALogger;

/**
 * The base class for all of Aspire system and component logging.
 */
public abstract class LogWriterImpl implements ALogWriter {
	/** Holds the SeverityFilter to use */
	private SeverityFilter severityFilter = SeverityFilter.INFO;
	
	/** Holds the LogWriter type */
	private WriterType type = null;
	
	/**
	 * Constructor.
	 * 
	 * @param type The LogWriter type
	 */
	protected LogWriterImpl(WriterType type) {
		this.type = type;
	}
	
	@Override
	public WriterType getType() { return type; }
	
	protected void setType(WriterType type) {
		this.type = type;
	}
	
	public SeverityFilter getFilter() { return severityFilter; }

	/**
	 * Sets the Severity Filter to use 
	 * @param filter The SeverityFilter to use
	 */
	@Override
  public void setFilter(SeverityFilter filter) { severityFilter = filter; }
	
	public void setFilter(String filter) throws AspireException {
		try {
			// The name must match a SeverityFilter constant exactly, case included, e.g. "DEBUG"
			// but not "debug". A null name throws NullPointerException, which is not wrapped.
			severityFilter = SeverityFilter.valueOf(filter);
		} catch(IllegalArgumentException iae) {
			throw new AspireException("LogWriter.bad-filter", iae, "Bad value for log filter: %s", filter);
		}
	}
	
	public void log(SystemSeverityFilter severityFilter, ALogger.Severity severity, String fmt, Object... args) {
		log(System.currentTimeMillis(), severityFilter, severity, null, fmt, args);
	}
	
	public void log(long time, SystemSeverityFilter severityFilter, ALogger.Severity severity, String fmt, Object... args) {
		log(time, severityFilter, severity, null, fmt, args);
	}
	
	public void log(SystemSeverityFilter severityFilter, ALogger.Severity severity, Throwable cause, String fmt, Object... args) {
		log(System.currentTimeMillis(), severityFilter, severity, cause, fmt, args);
	}
	
	@Override
	public void log(long time, SystemSeverityFilter severityFilter, ALogger.Severity severity, Throwable cause, String fmt, Object... args) {
		// Filtering happens once here, so the subclass log(time, severity, ...) only ever receives
		// messages that passed.
		if(shouldLog(severityFilter, severity)) {
			log(time, severity, cause, fmt, args);
		}
	}
	
	/**
	 * Determines whether the message must be logged because the user is in Console-Mode,
	 * this is a console writer and the message is an ERROR message.
	 * 
	 * @param severity The severity we are checking
	 * @return True if the message should be logged
	 */
	private boolean shouldLogConsole(ALogger.Severity severity) {
		// In Console-Mode, ERROR messages always go to the console
		return Utilities.consoleMode() && this.type == WriterType.CONSOLE && severity == ALogger.Severity.ERROR;
	}
	
	/**
	 * Makes a determination if based on the given severity whether the message should be logged.
	 * 
	 * @param systemSeverityFilter The system-wide severity to remap on
	 * @param severity The severity we are checking
	 * @return True if the message should be logged, otherwise false
	 */
	private boolean shouldLog(SystemSeverityFilter systemSeverityFilter, ALogger.Severity severity) {
		// Check if we need to only go to the console
		if(shouldLogConsole(severity)) return true;
		
		// If we aren't being filtered, then use the component-specific filtering class
		if(systemSeverityFilter == null) return shouldLog(severity);
		
		// Otherwise base decisions on the system-wide filter that is given
		switch(systemSeverityFilter) {
		// System-wide NONE drops everything except ERROR on a console writer in console mode,
		// which already returned true above.
		case NONE:
			return false;
		// System-wide DEBUG passes every severity, whatever this writer's own filter says.
		case DEBUG:
			return true;
			
		case INFO:
			switch(severity) {
			case ERROR:
			case WARN:
			case INFO:
				return true;
				
			case DEBUG:
			default:
				return false;
			}
		case WARN:
			switch(severity) {
			case WARN:
			case ERROR:
				return true;
				
			case DEBUG:
			case INFO:
			default:
				return false;
			}
			
		case ERROR:
			switch(severity) {
			case ERROR:
				return true;
				
			case DEBUG:
			case INFO:
			case WARN:
			default:
				return false;
			}
			
		// COMPONENT defers to this writer's own filter, giving the same result as a null system
		// filter.
		case COMPONENT:
			return shouldLog(severity); // Use component-specific filter
		}
		
		// Reached only for a system filter value not listed above; such messages are dropped.
		return false;
	}
	
	/**
	 * Makes a determination if based on the given severity and the internal (component-specific) SeverityFilter
	 * that the message should be logged.
	 * 
	 * @param severity The severity we are checking
	 * @return True if the message should be logged, otherwise false
	 */
	private boolean shouldLog(ALogger.Severity severity) {
		// Use the component-specific filter
		switch (severityFilter) {
		// The component filter is a threshold: NONE passes nothing, ERROR passes ERROR, WARN adds
		// WARN, INFO adds INFO, DEBUG passes everything.
		case NONE:
			return false;
			
		case ERROR:
			switch(severity) {
			case ERROR:
				return true;
				
			case WARN:
			case INFO:
			case DEBUG:
			default:
				return false;
			}
			
		case WARN:
			switch(severity) {
			case ERROR:
			case WARN:
				return true;
			
			case INFO:
			case DEBUG:
			default:
				return false;
			}
			
		case INFO:
			switch(severity) {
			case ERROR:
			case WARN:
			case INFO:
				return true;
				
			case DEBUG:
			default:
				return false;
			}
			
		case DEBUG:
			return true;
			
		// Any other filter value drops the message.
		default:
			return false;
		}
	}
	
	/**
	 * Performs the actual logging after passing all the filters
	 * 
	 * @param time The time to include in the log entry
	 * @param severity The severity of the message
	 * @param cause The cause to include in the log entry (or null for none)
	 * @param fmt The message to log
	 * @param args Arguments for the message
	 */
	protected abstract void log(long time, ALogger.Severity severity, Throwable cause, String fmt, Object... args);
	
	/**
	 * Method for rotating the log
	 */
	@Override
  public abstract void rotate() throws AspireException;
	
	@Override
	public abstract void close();
	
	@Override
  public AspireObject toAO(boolean full) throws AspireException {
		AspireObject ao = new AspireObject("logWriter");
		ao.setAttribute("filter", getFilter().toString());
		ao.setAttribute("type", getType().toString());
	  return ao;
  }

	@Override
  public boolean debugging() {
	  // Only the component filter is checked; a system-wide DEBUG filter does not make this true.
	  return severityFilter == ALogWriter.SeverityFilter.DEBUG;
  }
}
