package com.tallanix.aspire.services;

/**
 * A record definition for checkpointed jobs returning 
 * JIDs and other basic data to decide which and how to re-run.
 *
 */
public interface JobCheckpointInfo {

	/** The status flag for job in initial state */
	public static final char STATUS_INITIAL = 'I';

	/** The status flag for job in completed state */
	public static final char STATUS_COMPLETE = 'C';

	/** The status flag for job in fail state */
	public static final char STATUS_FAIL = 'F';

	/** The status flag for job in unknown state */
	public static final char STATUS_UNKNOWN = 'X';

	/** The status flag for job in resubmit state */
	public static final char STATUS_RESUBMIT = 'R';
	
	/** The status flag for job in in-progress state */
	public static final char STATUS_INPROGRESS = 'S';

	/**
	 * Return the Job status flag. The status should be any of the following flags:
	 * I = Initial Job status
	 * C = Completed Job status
	 * F = Fail Job status
	 * R = Resubmit Job status
	 * S = In-progress Job status
	 * X = Unknown Job status
	 * @return Job status flag character
	 */
	public char getStatus();

	/**
	 * The last update time of this Job.
	 * @return time milliseconds
	 */
	public long getLastUpdateTime();
	
	/**
	 * Get the document ID being used for the Job
	 * @return document id
	 */
	public String getDocId();
	
	/**
	 * Get the Job JID.
	 * @return original job Job Id
	 */
	public String getJobId() ;

	/**
	 * Get the Checkpoint tag
	 */
	public String getTag();
	
	/**
	 * Last Update segmentId of this Job.
	 * @return  segmentId as a string
	 */
	public String lastUpdateSegmentId();
	
	/** 
	 * Get the current segmentId of the job
	 * @return segmentId
	 */
	public String segmentId();
	
	/**
	 * Returns the number of times this job has been resubmitted
	 * @return the number of times this job has been resubmitted
	 */
	public int getResubmitCount();
	
	/**
	 * Reconstruct the Job object from the checkpoint information.
	 * @return reconstructed Job for resubmission
	 * @throws AspireException
	 */
	public Job reconstructJob() throws AspireException;
}
