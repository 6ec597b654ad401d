package com.tallanix.aspire.framework.logging;

import com.tallanix.aspire.framework.RotatingFileWriter;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogger;
import com.tallanix.aspire.services.logging.FileWriter;

/**
 * File Writer Implementation<br>
 * Responsible for all file logging<br>
 *
 */
public class FileWriterImpl extends LogWriterImpl implements FileWriter {
	/** RotatingFileWriter that handles rotating the log file */
	RotatingFileWriter rfw = null;
	
	/**
	 * Constructor. 
	 * 
	 * @param filter The SeverityFilter to use (if null, the SeverityFilter defaults to INFO)
	 * @param filename The name of the log file to write to
	 */
	public FileWriterImpl(SeverityFilter filter, String filename) {
		// The type is fixed to FILE; a null filter falls back to INFO, as in the console and UI
		// writers.
		super(WriterType.FILE);
		
		// Set the filter
		setFilter(filter == null ? SeverityFilter.INFO : filter);
		
		// Initialize the RotatingFileWriter
		rfw = new RotatingFileWriter(filename);
	}
	
	/**
	 * Allows for setting the maximum size of the file this LogWriter writes to
	 * 
	 * @param maxSize The maximum number of bytes to allow the log to grow to
	 */
	@Override
	public void setMaxSize(long maxSize) {
		rfw.setMaxFileSize(maxSize);
	}

	@Override
	public void log(long time, ALogger.Severity severity, Throwable cause, String fmt, Object... args) {
		// No newline is added here, unlike the console writer, and the raw time is still passed on
		// to the rotating writer.
		fmt = DateTimeUtilities.getDateAsISO8601DateTime(time) + " "  + severity.toString() + ": " + fmt;
		rfw.writeToFile(time, cause, fmt, args);
	}
	
	@Override
	public void rotate() throws AspireException {
		rfw.rotate();
	}

	@Override
	public void close() {
		// Any failure while closing, errors included, is swallowed, so close never throws to the
		// caller.
		try {
			rfw.close();
		}catch(Throwable t) { /* ignored */ }
	}
	
	@Override
  public AspireObject toAO(boolean full) throws AspireException {
	  AspireObject ao = super.toAO(full);
	  ao.setAttribute("fileName", rfw.getLogFileName());
	  // The size is stored as a string attribute, e.g. 1048576 becomes "1048576".
	  ao.setAttribute("maxSize", String.valueOf(rfw.getMaxFileSize()));
	  
	  return ao;
  }
	
  @Override
  public long getMaxSize() {
		return rfw.getMaxFileSize();
  }
}
