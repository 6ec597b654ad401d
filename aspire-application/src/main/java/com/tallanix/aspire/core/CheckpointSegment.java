package com.tallanix.aspire.core;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.Job;

/**
 * One append-only segment file plus in-memory counters. The outstanding jobs count covers job-data
 * records here whose job has not finished. The outstanding transactions count covers jobs whose
 * newest record is in this segment. The transaction log count covers every record in the file and
 * is compared against the size limit. setTransactionLogCount restores that total when an existing
 * file is scanned at startup.
 */
public interface CheckpointSegment {

   /**
    * Returns the segment id of this CheckpointSegment.
    * 
    * @return	the string of this CheckpointSegment
    */
	String getSegmentId();

   /**
    * Returns the segment file path of this CheckpointSegment.
    * 
    * @return	the segment file path of this CheckpointSegment
    */
	String getSegmentFilePath();

   /**
    * Returns the number of the job data checkpointed in this CheckpointSegment.
    * 
    * @return	the integer number of job data in this CheckpointSegment
    */
	int getOutstandingJobsCount();

   /**
    * Increase the number of the job data checkpointed in this CheckpointSegment.
    */
	void increaseOutstandingJobsCount();

   /**
    * Decrease the number of the job data checkpointed in this CheckpointSegment.
    */
	void decreaseOutstandingJobsCount();

   /**
    * Returns the number of the job or job transactions checkpointed in this CheckpointSegment.
    * 
    * @return	the integer number of jobs/transactions
    */
	int getOutstandingTransactionsCount();

   /**
    * Increase the number of the job or job transactions checkpointed in this CheckpointSegment.
    */
	void increaseOutstandingTransactionsCount();

   /**
    * Decrease the number of the job or job transactions checkpointed in this CheckpointSegment.
    */
	void decreaseOutstandingTransactionsCount();

   /**
    * Returns the number of the job or job transactions checkpointed in this CheckpointSegment.
    * 
    * @return	the integer number of jobs/transactions
    */
	int getTransactionLogCount();

   /**
    * Initializes the number of the job or job transactions checkpointed in this CheckpointSegment.
    * 
    * @param transactionLogCount	the integer number of jobs/transactions
    */
	void setTransactionLogCount(int transactionLogCount);

    /**
     * Writes the job information and the job data to the segment data file and sets the job 
     * information in the checkpoint status of the job.
     * 
     * @param job			a job that contains job data
     * @param jobInfo		a job checkpoint information
     * 
     * @throws AspireException
     */
	void writeJobData(Job job, JobCheckpointInfoImpl jobInfo) throws AspireException;

    /**
     * Writes the transaction information to the segment data file and sets the new status of the job.
     * 
     * @param jobInfo		a job checkpoint information
     * @param status 		a status value: [A-Z]{1} 
     * 
     * @throws AspireException
     */
	void writeJobTransaction(JobCheckpointInfoImpl jobInfo, char status) throws AspireException;

   /**
    * Close the current Checkpoint Segment.
    */
	void close();
	
}
