package com.tallanix.aspire.framework.logging;

import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.XMLUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogger;
import com.tallanix.aspire.services.logging.UIWriter;

import java.util.ArrayList;

/**
 * UI Writer Implementation<br>
 */
public class UIWriterImpl extends LogWriterImpl implements UIWriter {
	/** The maximum number of items to keep. */
	private static final int MAX_LOG_KEEP_ITEMS = 1000;
	
	/** Holds the logged messages in reverse chronological order */
	private ArrayList<String> logMessages = new ArrayList<String>();
	
	/** The maximum number of messages to store */
	private int maxItems = MAX_LOG_KEEP_ITEMS;
	
	/**
	 * Constructor. 
	 * 
	 * @param filter The component-specific SeverityFilter to use (if null, defaults to INFO)
	 */
	public UIWriterImpl(SeverityFilter filter) {
		super(WriterType.UI);
		setFilter(filter == null ? SeverityFilter.INFO : filter);
	}
	
	@Override
	public void setMaxItems(int maxItems) {
		// A smaller limit only trims the list on the next log call; until then toAO caps what it
		// reports with Math.min.
		this.maxItems = maxItems;
	}
	
	@Override
	protected synchronized void log(long time, ALogger.Severity severity, Throwable cause, String fmt, Object... args) {
		String keepMsg = DateTimeUtilities.getDateAsISO8601DateTime(time)
    		+ " " + severity.toString() + ": " + String.format(fmt, args);
		
		if(cause != null) keepMsg += " - " + cause.getMessage();
		
		// Keep the log entry for status reporting
    logMessages.add(0, keepMsg);
    // Newest entries sit at index 0, so trimming removes from the end, the oldest first. E.g. with
    // maxItems 1000 and 1001 entries, only index 1000 is removed.
    if (logMessages.size() > maxItems) {
      for (int i = logMessages.size(); i > maxItems; i--) {
        logMessages.remove(i - 1);
      }
    }
	}
	
	@Override
	public synchronized void rotate() throws AspireException {
		// Rotation here just discards the kept messages.
		logMessages.clear();
	}
	
	@Override
	public void close() { /* Nothing to do */ }
	
	@Override
  public AspireObject toAO(boolean full) throws AspireException {
	  AspireObject ao = super.toAO(full);
	  ao.setAttribute("keep", String.valueOf(maxItems));
	  
	  // The messages themselves are only included in a full report
	  ArrayList<String> snapshot;
	  synchronized (this) {
	    snapshot = new ArrayList<String>(logMessages);
	  }
	  int count = Math.min(snapshot.size(), maxItems);

	  if(full) {	  
		  ao.push("messages");
		  ao.setAttribute("count", String.valueOf(count));
	    for (int i = 0; i < count; i++) {
		    // Characters that are illegal in XML are stripped so each message can be stored in the
		    // report.
		    ao.add("message", XMLUtilities.removeIllegalXMLChars(snapshot.get(i)));
	    }
	    ao.pop();	  
	  }
	  return ao;
  }
	
	@Override
	public int getMaxItems() {
		return maxItems;
	}
}
