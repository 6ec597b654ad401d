package com.tallanix.aspire.services;

import java.util.Enumeration;
import java.util.List;

/**
 * The checkpoint manager interface for checkpointing Jobs and tracking their status.
 */
public interface CheckpointManager {

	/**
	 * Initialize the checkpoint manager.
	 * @param checkpointName checkpoint name
	 * @throws AspireException initialization error
	 */
	void initialize(String checkpointName) throws AspireException;
	
	/**
	 * Initialize the checkpoint manager.
	 * @param checkpointName checkpoint name
	 * @param jname additional checkpoint name
	 * @throws AspireException initialization error
	 */
	void initialize(String checkpointName, String jname) throws AspireException;
	
	/** 
	 * Checkpoint a given Job.
	 * @param job The Job to be checkpointed (journaled)
	 * @throws AspireException
	 */
	void checkpointJob(Job job) throws AspireException;
	
	/**
	 * Checkpoint a job with an id and a date
	 * @param job job to checkpoint 
	 * @param id job id to track
	 * @param date date to track
	 * @throws AspireException
	 */
	public void checkpointJob(Job job, String id, String date) throws AspireException;
	
	/**
	 * Update the status field of the Job with the given status flag
	 * @param job The Job to update
	 * @param status The status flag to assign to the Job
	 * @throws AspireException
	 */
	void updateStatus(Job job, char status) throws AspireException;
	
	/**
	 * Update the status field of a Job, given the Job ID.
	 * @param jobId The Job ID of the Job to update
	 * @param status The status flag to assign to the Job
	 * @throws AspireException
	 */
	void updateStatus(String jobId, char status) throws AspireException;
	
	/**
	 * Returns an Enumeration of all of jobs that are currently outstanding.
	 * 
	 * @return the outstanding checkpointed jobs
	 */
	Enumeration<JobCheckpointInfo> getOutstandingJobs();

	/**
	 * Returns a List of the outstanding jobs, selected by the passed in endTime value.
	 * 
	 * @param endTime	End Time (end of time window) of the jobs to be included in the returned List
	 * @return List of outstanding jobs
	 */
	List<JobCheckpointInfo> getOutstandingJobsOlderThan(long endTime);
	
	/**
	 * Returns an enumeration of Jobs that failed to process.
	 * 
	 * @return Enumeration of the failing jobs
	 */
	Enumeration<JobCheckpointInfo> getFailedJob();
}
