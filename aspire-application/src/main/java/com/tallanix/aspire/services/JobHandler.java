package com.tallanix.aspire.services;

/**
 * The Job Handler for a Job object must implement the JobHandler interface.
 */
public interface JobHandler extends Runnable {

	/**
	 * Unlike Runnable.run, runNested may throw AspireException.
	 */
	public void runNested() throws AspireException;
	
	public void hibernate();
	
	public void wake();
	
	public boolean isHibernated();
}
