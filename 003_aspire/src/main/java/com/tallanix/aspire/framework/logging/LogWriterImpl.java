package com.tallanix.aspire.framework.logging;

import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogWriter;
import com.tallanix.aspire.services.logging.ALogger;

/**
 * Base for log writers. It holds the writer type and this writer's own severity filter, which
 * starts as INFO. Subclasses supply the output, rotation and close.
 */
public abstract class LogWriterImpl implements ALogWriter
{
    private SeverityFilter severityFilter = SeverityFilter.INFO;
    private WriterType type;
    
    protected LogWriterImpl(WriterType type){
    	this.type = type;
    }
    
    
    @Override
	public WriterType getType() {
		return type;
	}
    
    
    
   /**
    * Sets log writer type
    * @param type
    */
    protected void setType(WriterType type) {
		this.type = type;
	}
    
    
    
    @Override
	public SeverityFilter getFilter()
    {
        return severityFilter;
    }
    

    @Override
	public void setFilter(SeverityFilter filter)
    {
        severityFilter = filter;
    }
    

    @Override
	public void setFilter(String filter) throws AspireException
    {
        try {
            // The name must match a SeverityFilter constant exactly, e.g. "DEBUG". Any other name
            // is reported as AspireException and leaves the current filter unchanged.
            severityFilter = SeverityFilter.valueOf(filter);
        }
        catch (IllegalArgumentException iae){
            throw new AspireException("LogWriter.bad-filter", iae, "Bad value for log filter: %s", filter);
        }
    }

    @Override
	public void log(SystemSeverityFilter severityFilter, ALogger.Severity severity, String fmt, Object ... args)
    {
    	// Stamps the entry with the current time and attaches no cause.
    	log(System.currentTimeMillis(), severityFilter, severity, null, fmt, args);
    }
    
    
    @Override
	public void log(long time, SystemSeverityFilter severityFilter, ALogger.Severity severity, String fmt, Object ... args)
    {
    	log(time, severityFilter, severity, null, fmt, args);
    }
    
    
    @Override
	public void log(SystemSeverityFilter severityFilter, ALogger.Severity severity, Throwable cause, String fmt, Object ... args)
    {
    	log(System.currentTimeMillis(), severityFilter, severity, cause,  fmt, args);
    }
    
    
    /**
     * Do the logging with a given timestamp
     */
    @Override
	public void log(long timestamp, SystemSeverityFilter severityFilter, ALogger.Severity severity, Throwable cause, String fmt, Object ... args){
    	// Entries that fail the filter check are dropped here, so subclasses only ever receive
    	// entries that passed.
    	if( shouldLog( severityFilter, severity) )
    		log(timestamp, severity, cause, fmt, args);
    }
    
    /**
     * Checks the logger console flag
     * <p>
     * <em>Note:</em>When in console mode, and the logger type is "console" logs marked with <b>error</b> severity will always be printed to display.
     * </p>
     * @param severity
     */
    private boolean shouldLogConsole(ALogger.Severity severity) {
		// In console mode, ERROR entries on a CONSOLE writer pass regardless of any filter,
		// including NONE.
		if(Utilities.consoleMode() && type == WriterType.CONSOLE && severity == ALogger.Severity.ERROR) {
			return true;
		}else {
			return false;
		}
	}
    
    
    // Determine if given the system severity filter and the log entry severity
    // we should log this.
    private boolean shouldLog(SystemSeverityFilter severityFilter, ALogger.Severity severity)
    {
       // Must come before the filter checks, or a NONE or ERROR-only system filter could hide a
       // console error.
       if(shouldLogConsole(severity))
           return true;
        
        // Without a system filter, use the writer's own filter
        if(severityFilter == null)
            return shouldLog(severity);
        
        // Each level admits its own severity and every more serious one, and DEBUG admits
        // everything. So an INFO filter passes ERROR, WARN and INFO and rejects anything else.
        switch (severityFilter)
        {
            case NONE: //Explicitly don't log
                return false;
            
            case COMPONENT: //Delegate to the component's severity filter.
                return shouldLog(severity);
            
            case ERROR: //Only log errors
                switch (severity)
                {
                    case ERROR: return true;
                    default:    return false;
                }
            
            case WARN: //Log warnings and errors
                switch (severity)
                {
                    case ERROR: //fall through
                    case WARN:  return true;
                    default:    return false;
                }

            case INFO: //Log warnings, errors, and info
               switch (severity)
               {
                   case ERROR: //fall through
                   case WARN:  //fall through
                   case INFO:  return true;
                   default:    return false;
               }
            
            case DEBUG:
                return true;
        }
        // Reached only for a system filter value that none of the cases above handles.
        return false;
    }
    
    private boolean shouldLog(ALogger.Severity severity)
    {
        // Same ladder as the system filter, but driven by this writer's filter. There is no
        // COMPONENT case here.
        switch (severityFilter)
        {
            case NONE: //Absolutely don't log
                return false;
                
            case ERROR: //Only log errors
                switch (severity)
                {
                    case ERROR: return true;
                    default:    return false;
                }
            
            case WARN:  //Log warnings and errors
                switch (severity)
                {
                    case ERROR: //fall through
                    case WARN:  return true;
                    default:    return false;
                }
            
            case INFO:  //Log warnings, errors, and info
                switch (severity)
                {
                    case ERROR: //fall through
                    case WARN:  //fall through
                    case INFO:  return true;
                    default:    return false;
                }
           
            case DEBUG: //Log everything
                return true;
        }
        return false;
    }
    
    
    /**
     * implemented by subclasses
     * @param errorMark the severity of the log entry
     */
    protected abstract void log(long time, ALogger.Severity errorMark, Throwable cause, String fmt, Object ... args);
    
  
    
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
	public boolean debugging()
	{
		// Looks only at this writer's own filter, not at any system filter passed to log.
		return severityFilter == ALogWriter.SeverityFilter.DEBUG;
	}
}
