package com.tallanix.aspire.framework.logging;

import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.logging.ALogger;
import com.tallanix.aspire.services.logging.ConsoleWriter;

/**
 * Console Writer Implementation<br>
 */
public class ConsoleWriterImpl extends LogWriterImpl implements ConsoleWriter {
	/** Contains the name of the component */
	String cmpntName = null;
	
	/**
	 * Constructor.
	 * 
	 * @param filter The SeverityFilter to use
	 * @param cmpntName The name of the component using this LogWriter (used in formatting the logged
	 * 				message)
	 */
	public ConsoleWriterImpl(SeverityFilter filter, String cmpntName) {
		super(WriterType.CONSOLE);
		setFilter(filter == null ? SeverityFilter.INFO : filter);
		this.cmpntName = cmpntName;
	}

	@Override
	public void log(final long time, final ALogger.Severity severity, final Throwable cause, String fmt, final Object... args) {
  	// The prefix becomes part of the printf format, and the trailing newline is added here, so
  	// each entry ends its own line.
  	fmt = DateTimeUtilities.getDateAsISO8601DateTime(time) + " "  + severity.toString() + " [" + cmpntName + "]: " + fmt + "\n";
		// Only ERROR goes to standard error with its stack trace; every other severity, including
		// any unlisted one, goes to standard output.
		switch (severity) {
			case ERROR:
				System.err.printf(fmt, args);
        if(cause != null) cause.printStackTrace(System.err);
				break;
			case DEBUG:
			case INFO:
			case WARN:
			default:
				System.out.printf(fmt, args);
		    if(cause != null) cause.printStackTrace(System.out);
				break;
		}
	}
	
	@Override
	public void rotate() throws AspireException { /* Nothing to do */ }
	
	@Override
	public void close() { /* Nothing to do */ }
}
