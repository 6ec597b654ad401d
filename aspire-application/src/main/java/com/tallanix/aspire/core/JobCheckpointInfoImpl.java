package com.tallanix.aspire.core;

import com.tallanix.aspire.framework.JobFactory;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobCheckpointInfo;
import com.tallanix.aspire.services.json.JSONReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * One checkpoint entry for a job. It records the job's status and last transaction, and where its
 * serialized JSON sits: data segment, byte offset and byte length.
 */
public class JobCheckpointInfoImpl implements JobCheckpointInfo {
	private char		status;
	private long		lastUpdateTime;
	/**
	 * Together with positionInSegment, this marks the exact byte range that reconstructJob reads
	 * back from the data segment file.
	 */
	private int			jobDataBytes;
	private long		positionInSegment;	// position where object starts in segment (of file stream)

	// Implementation fields
	private String						docId				= null;
	private String						jobId				= null;
	private String						tag					= null;
	private int							resubmitCount		= 0;
	private CheckpointTransactionId		lastTransactionId;		// transaction id
	private CheckpointSegment 			dataSegment;
	private CheckpointSegment			lastTransactionSegment;

	@Override
	public char getStatus() {
		return status;
	}


	public void setStatus(char status) {
		this.status = status;
	}


	@Override
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	@Override
	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	@Override
	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	@Override
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * This method returns the last segment id that this entry was updated in.
	 * This means that the segment that will have the most up to date info
	 * about this entry, and should contain data on the task being done on this job.
	 */
	@Override
	public String lastUpdateSegmentId() {
		// Throws NullPointerException until setLastTransactionSegment has been called.
		return this.lastTransactionSegment.getSegmentId();
	}

	/**
	 * This method will return the segment id where the data of this job is stored. This is the segment
	 * from which the job data is read when reconstructing the job.
	 */
	@Override
	public String segmentId() {
		// Throws NullPointerException until setDataSegment has been called.
		return this.dataSegment.getSegmentId();
	}

	/**
	 * This is the transaction ID of the last update to this entry
	 */
	public CheckpointTransactionId getLastTransactionId() {
		return lastTransactionId;
	}

	public void setLastTransactionId(CheckpointTransactionId lastTransactionId) {
		this.lastTransactionId = lastTransactionId;
	}

	/**
	 * This tells how many times this job has been resubmitted
	 */
	@Override
	public int getResubmitCount() {
		return resubmitCount;
	}
	
	public void incrementResubmitCount()
	{
		resubmitCount++;
	}

	@Override
	public Job reconstructJob() throws AspireException
	{
		RandomAccessFile checkpointsFile=null;
		try {
			//Create a new RandomaccesFile for reading the job data file
			checkpointsFile = new RandomAccessFile(dataSegment.getSegmentFilePath(),"r");//"r" for read mode
			
			//Position the pointer in the job data
			checkpointsFile.seek(getPositionInSegment());
		    
			//Read the job data
			byte[] bytesRead = new byte[getJobDataBytes()];
			// If fewer than jobDataBytes bytes remain after the offset, this throws EOFException,
			// which is reported by the IOException branch.
			checkpointsFile.readFully(bytesRead);
			
			// Decoded as UTF-8, the encoding the segment bytes are written in.
			final StringReader reader = new StringReader(new String(bytesRead, StandardCharsets.UTF_8));  
			final JSONReader jsonReader = new JSONReader(reader);  
			AspireObject json = jsonReader.readJson();
			
			//Create the job from the JSON
			Job job = JobFactory.newInstance(json, this.getJobId());
			
			//Job contains the information that was serialized
			return job;
		} catch (FileNotFoundException e) {
			throw new AspireException("com.tallanix.aspire.application.JobCheckpointInfoImpl.FileNotFoundWhenReconstructingJob", e,"The file containing the information for job %s was not found.", new Object[]{getJobId()});
		} catch (IOException e) {
			throw new AspireException("com.tallanix.aspire.application.JobCheckpointInfoImpl.ErrorReadingFileWhenReconstructingJob", e,"There was an error reading the file that contains the job data for job %s", new Object[]{getJobId()});
		} catch (Exception e) {
			throw new AspireException("com.tallanix.aspire.application.JobCheckpointInfoImpl.UnhandledErrorReconstructingJob", e,"An unhandled error ocurred when reconstructing job %s", new Object[]{getJobId()});
		} finally {
			//Close the file that contains the serialization of this job
			if(checkpointsFile != null)
			{
				// An exception thrown here, inside finally, replaces any exception from the try
				// block and also discards the job about to be returned.
				try {
					checkpointsFile.close();
				} catch (IOException e) {
					throw new AspireException("com.tallanix.aspire.application.JobCheckpointInfoImpl.FileNotFoundWhenReconstructingJob", e,"Error closing the file containing the information for job %s", new Object[]{getJobId()});
				}
			}
		}
	}

	/**
	 * Sets the segment where the data of the job is stored
	 * @param segment
	 */
	public void setDataSegment(CheckpointSegment segment)
	{
		dataSegment = segment;
	}
	
	public void setLastTransactionSegment(CheckpointSegment segment)
	{
		lastTransactionSegment = segment;
	}
	
	/**
	 * Sets the length of the data of the the job in bytes
	 * @param bytes
	 */
	public void setJobDataBytes(int bytes)
	{
		this.jobDataBytes = bytes;
	}
	
	/**
	 * Sets the position in segment of the the job data
	 * @param position
	 */
	public void setJobPositionInSegment(long position)
	{
		this.positionInSegment = position;
	}
	
	@Override
	public String toString()
	{
		StringBuffer outputInfo = new StringBuffer();
		
		outputInfo.append("[Id = ");
		// StringBuffer prints "null" when no transaction id has been set.
		outputInfo.append(this.lastTransactionId);
		outputInfo.append(", JobId = ");
		outputInfo.append((jobId==null)?"":jobId);
		outputInfo.append(", Status = ");
		outputInfo.append(this.status);
		outputInfo.append(", LastUpdateTime = ");
		outputInfo.append(this.lastUpdateTime);
		// Doc id and tag appear only when they are non-empty. Job id is always printed, as an
		// empty string when null.
		if(docId != null && !docId.isEmpty())
		{
			outputInfo.append(", DocId = ");
			outputInfo.append((docId==null)?"":docId);
		}
		if(tag != null && !tag.isEmpty())
		{
			outputInfo.append(", Tag = ");
			outputInfo.append((tag==null)?"":tag);
		}
		
		outputInfo.append("]");
		
		return outputInfo.toString();
	}
	
	/**
	 * Builds one transaction log line with six fields in fixed order: transaction id, job id,
	 * status, update time, doc id, tag. A char 31 (ASCII unit separator) follows every field,
	 * including the last. Null ids and tag become empty fields, so the field count never changes.
	 * Readers must split in this order.
	 */
	public String toTransactionLogEntry()
	{
		StringBuffer outputInfo = new StringBuffer();
		
		outputInfo.append(this.lastTransactionId);//Last transaction id in which this job was updated
		outputInfo.append((char) 31);
		outputInfo.append((jobId==null)?"":jobId);//Job id
		outputInfo.append((char) 31);
		outputInfo.append(this.status);//Status of the job
		outputInfo.append((char) 31);
		outputInfo.append(this.lastUpdateTime);//Last update timestamp
		outputInfo.append((char) 31);
		outputInfo.append((docId==null)?"":docId);//Document id of the job
		outputInfo.append((char) 31);
		outputInfo.append((tag==null)?"":tag);//Tag of the job
		outputInfo.append((char) 31);
		
		return outputInfo.toString();
	}

	public CheckpointSegment getDataSegment() {
		return dataSegment;
	}

	public CheckpointSegment getLastTransactionSegment() {
		return lastTransactionSegment;
	}

	public int getJobDataBytes() {
		return jobDataBytes;
	}

	public long getPositionInSegment() {
		return positionInSegment;
	}


}
