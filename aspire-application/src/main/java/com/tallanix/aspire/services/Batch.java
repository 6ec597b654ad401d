package com.tallanix.aspire.services;

import java.io.Closeable;

/**
 * A Batch is used to group together Jobs in a batch process.
 */
public interface Batch extends Closeable {

	/**
	 * Add a Job to the Batch
	 * @param job job to add to batch
	 */
	void addBatchToJob(Job job);

	/**
	 * Return the number of Jobs associated with the Batch.
	 * @return current job count in the batch
	 */
	int getJobCount();

	/**
	 * Sets reference count for use by the Batch.
	 * @param refCount set reference count to this value
	 */
	void setRefCount(int refCount);
	
	/**
	 * Close the Batch.
	 */
	@Override
	void close();

	/**
	 * Holds per-component state keyed by component name. Each component sharing this Batch can
	 * therefore keep its own ComponentBatch.
	 */
	ComponentBatch getComponentBatchObject(String componentName);

	void setComponentBatchObject(String componentName, ComponentBatch co);
	
	/**
	 * Set the batch maximum size.
	 * @param max write new value to batch maximum
	 */
	void setBatchMaxSize(int max);

	/**
	 * Returns the last time the Batch was used.
	 * @return long of last update time
	 */
	long getLastUseTimestamp();

	/**
	 * Returns if the last Job has been sent to the batch.
	 * @return if the last Job is received
	 */
	boolean getLastJobReceived();
	
	/**
	 * Returns the batch maximum size.
	 * @return max
	 */
	int getBatchMaxSize();
	
	/**
	 * Gets the reference count.
	 * @return the reference count
	 */
	int getRefCount();

	/**
	 * Allows the creator to indicate that they are currently closing the current batch.
	 */
	void creatorClose();

	/**
	 * Takes no argument. No method of this interface resets the flag read by getLastJobReceived.
	 */
	void setLastJobReceived();

	void setCompletedBranchInfo(BranchInfo batchBranch);

	/**
	 * addJobMessage and addJobData attach to a given job; addData attaches to no job.
	 */
	void addJobMessage(Job job, AspireObject message);
	void addJobData(Job job, AspireObject data);
	void addData(AspireObject data);
	
	void addInfo(String msg, Object... objects);
	void addWarn(String msg, Object... objects);
	void addErrorException(AspireException e);
	void addErrorMessage(String msg, Object... objects);
}
