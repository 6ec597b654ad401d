package com.tallanix.aspire.services;

/**
 * Receives a JobEvent and may throw AspireException.
 */
public interface JobEventHandler {
	
	/**
	 * Handles a job event.
	 */		
	public void processJobEvent(JobEvent jobEvent) throws AspireException;
}
