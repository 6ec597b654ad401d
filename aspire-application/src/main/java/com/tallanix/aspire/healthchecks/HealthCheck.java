package com.tallanix.aspire.healthchecks;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;

/**
 * The interface for any health checks in the pipeline have monitored or health checks
 * that perform specific functions on the components within the event process flow.
 *
 */
public interface HealthCheck extends Comparable<HealthCheck> {

	/** Get the name for this HealthCheck */
	public String getName();

	/** Get the id for this HealthCheck. */
	public int getId();

	/** Set the id for this HealthCheck. */
	public void setId(int id);

	/** Write the health check status to the output AspireObject
	 * @throws AspireException
	 **/
	public AspireObject writeStatus(AspireObject result) throws AspireException;

	/** Clear any errors from this health check.  */
	public void clear();

	/** Get the health for this health check */
	public int getHealth();

	/** Callback to enable the health check to be synchronized to the pipemgr **/
	public void startJob(Job job);
	/** Callback to enable the health check to be synchronized to the pipemgr **/
	public void jobSuccessful(Job job);
	/** Callback to enable the health check to be synchronized to the pipemgr **/
	public void jobFailed(Job job, AspireException e);

}
