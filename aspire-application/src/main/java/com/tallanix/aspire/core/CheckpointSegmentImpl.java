/*
 * Appends checkpoint records to one file named segmentData plus the segment id plus ".dat", and
 * keeps counts of outstanding jobs and transactions that still point at this segment. writeJobData
 * writes a job's info entry followed by its JSON body, and writeJobTransaction writes a single
 * status entry. Both end the record with a 0x1E byte and a newline, force the data to disk and
 * raise transactionLogCount. Counter changes can land on other segments too, because a job's data
 * segment and last transaction segment are held in its JobCheckpointInfoImpl.
 */
package com.tallanix.aspire.core;

import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobCheckpointInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * The CheckpointSegmentImpl class represents the management element of fixed size transaction logs being handled by the
 * persistent storing information associated to jobs being processed in an Aspire workflow
 */
public class CheckpointSegmentImpl implements CheckpointSegment {

	/**
	 * outstandingJobsCount counts jobs whose data lives here and has no terminal status yet;
	 * outstandingTransactionsCount counts jobs whose latest record is in this segment.
	 */
	int			outstandingJobsCount, outstandingTransactionsCount;
	/**
	 * Records appended by this object, or the count set after replaying the file.
	 */
	int 		transactionLogCount = 0;
	
	String		segmentId;
	
	private FileChannel		transactionLogWriter;
	private FileOutputStream outputFile = null;
	private String			segmentsStorageFolder;
	
	public CheckpointSegmentImpl(String dir) {
		// Picks the first id whose file does not yet exist in dir.
		this(dir, getValidSegmentId(dir));		
	}
	
	public CheckpointSegmentImpl(String dir, String segmentId) {
	
		this.segmentId = segmentId;
		this.segmentsStorageFolder = dir;
		
		try {
			// Append mode keeps earlier records when a segment is reopened for an existing file
			// during replay.
			outputFile = new FileOutputStream(segmentsStorageFolder + File.separator + "segmentData" + this.segmentId + ".dat", true);
        	transactionLogWriter 	= outputFile.getChannel();
		} catch(FileNotFoundException ex) { }
	}
	

	@Override
	public String getSegmentId() { 
		return segmentId;
	}
	

	@Override
	public String getSegmentFilePath() { 
		// Built from the same parts as the file opened in the constructor.
		return new File(segmentsStorageFolder + File.separator + "segmentData" + this.segmentId + ".dat").getPath();
	}

	@Override
	public int getOutstandingJobsCount() {
		return outstandingJobsCount;
	}
	
	@Override
	public int getOutstandingTransactionsCount() {
		return outstandingTransactionsCount;
	}
	
	@Override
	public int getTransactionLogCount() {
		return transactionLogCount;
	}
	
	@Override 
	public void setTransactionLogCount(int transactionLogCount) {
		this.transactionLogCount = transactionLogCount;
	}
	
	@Override
	public void increaseOutstandingJobsCount() {
		outstandingJobsCount ++;
	}
	
	@Override
	public void decreaseOutstandingJobsCount() {
		outstandingJobsCount --;
	}
	
	@Override
	public void increaseOutstandingTransactionsCount() {
		outstandingTransactionsCount ++;
	}
	
	@Override
	public void decreaseOutstandingTransactionsCount() {
		outstandingTransactionsCount --;
	}
	
    /**
     * Writes the job information and the job data to the segment data file and sets the job 
     * information in the checkpoint status of the job.
     * 
     * @param job			a job that contains job data
     * @param jobInfo		a job checkpoint information
     * 
     * @throws AspireException
     */

	@Override
	public void writeJobData(Job job, JobCheckpointInfoImpl jobInfo) throws AspireException {
		
		try {
			
			// This segment holds both the job's data and its first transaction, so both counts
			// rise.
			increaseOutstandingJobsCount();
			increaseOutstandingTransactionsCount();
			
			jobInfo.setStatus(JobCheckpointInfo.STATUS_INITIAL);
			jobInfo.setDataSegment(this);
			jobInfo.setLastTransactionSegment(this);
			jobInfo.setLastUpdateTime(System.currentTimeMillis());
			
			// JOB CHECKPOINT INFORMATION
			byte[] jobInfoProperties 	= jobInfo.toTransactionLogEntry().getBytes(StandardCharsets.UTF_8);
			ByteBuffer buffer 			= ByteBuffer.wrap(jobInfoProperties);
			transactionLogWriter.write(buffer);
			
			// force(false) flushes the file content but not its metadata.
			transactionLogWriter.force(false);
			
			// JOB DATA INFORMATION	
			jobInfo.setJobPositionInSegment(transactionLogWriter.position());

			byte[] jobInfoData = job.get().toJsonString(AspireObject.PLAIN).getBytes(StandardCharsets.UTF_8);  
			
			// UTF-8 byte length, the same measure the reader takes of the text before 0x1E.
			jobInfo.setJobDataBytes(jobInfoData.length);
			buffer = ByteBuffer.wrap(jobInfoData);
			transactionLogWriter.write(buffer);

			// 0x1E ends the job data for the reader and the newline ends the record.
			transactionLogWriter.write(ByteBuffer.wrap(new byte[]{'\u001e', '\n'}));
			
			transactionLogWriter.force(false);
			
			transactionLogCount++;		
	
		} catch(IOException ex) {
			throw new AspireException("com.tallanix.aspire.application.CheckpointSegmentImpl.WritingError",  ex, "There was an error writing job data to the segment data file with Id: " + this.segmentId);
		}
		
	}

    /**
     * Writes the transaction information to the segment data file and sets the new status of the job.
     * 
     * @param jobInfo		a job checkpoint information
     * @param status 		a status value: [A-Z]{1} 
     * 
     * @throws AspireException
     */
	
	@Override
	public void writeJobTransaction(JobCheckpointInfoImpl jobInfo, char status) throws AspireException {
		
		try {
		
			// The new record replaces the job's previous latest one. Example: last written to
			// segment A, updated in B: A drops by 1 and B rises by 1, while for COMPLETE, B stays
			// unchanged and the data segment's job count drops.
			jobInfo.getLastTransactionSegment().decreaseOutstandingTransactionsCount(); 
			
			jobInfo.setLastUpdateTime(System.currentTimeMillis());
			jobInfo.setStatus(status);
			
			switch(status) {
				case JobCheckpointInfo.STATUS_COMPLETE:
				case JobCheckpointInfo.STATUS_FAIL:
				case JobCheckpointInfo.STATUS_UNKNOWN:
					jobInfo.getDataSegment().decreaseOutstandingJobsCount();
					break;
				default:
					this.increaseOutstandingTransactionsCount();
					break;
			}
			
			jobInfo.setLastTransactionSegment(this);
			
			// TRANSACTION 
			byte[] data = jobInfo.toTransactionLogEntry().getBytes(StandardCharsets.UTF_8);
			ByteBuffer buffer = ByteBuffer.wrap(data);
	        transactionLogWriter.write(buffer);
			
	        // No body follows a status entry, so the separator comes straight after it.
	        transactionLogWriter.write(ByteBuffer.wrap(new byte[]{'\u001e', '\n'}));
	        
	        transactionLogWriter.force(false);
	        
	        transactionLogCount++;		        
	    	
		} catch(IOException ex) {
			throw new AspireException("com.tallanix.aspire.application.CheckpointSegmentImpl.WritingError", ex, "There was an error writing an update to the segment data file with Id: " + this.segmentId);
		}
		
	}

	private static String segmentIdLabel(int segmentId) {
		String segmentLabel = Integer.toString(segmentId);
		// Left-pads to three digits: 7 becomes "007", 42 becomes "042", and 1234 stays "1234".
		for(int i=segmentLabel.length(); i<3; i++) {
			segmentLabel = "0" + segmentLabel; 
		}
		return segmentLabel;
	}	
	
    private static String getValidSegmentId(String dir) {
		int segmentIdCounter = 0;
		// Colons are replaced so the id can form a file name on file systems that reject ':'.
		String fileSegmentId = DateTimeUtilities.getISO8601DateFromMillis(DateTimeUtilities.getSimpleDateFormat(), System.currentTimeMillis()).replace(":", "-");
		String fileSegmentWithCounter;
		File f;
		
		// Tries counters 000, 001 and so on; if -000 and -001 exist, the id ends in -002.
		do {
			fileSegmentWithCounter	= fileSegmentId + "-" + segmentIdLabel(segmentIdCounter);
			f = new File(dir + File.separator + "segmentData" + fileSegmentWithCounter + ".dat");
			segmentIdCounter ++;
		} while(f.exists());
		
		return fileSegmentWithCounter;
	}
    
    @Override
    public void close() {
    	// Closes the channel, then the stream; IOExceptions are ignored.
    	if(this.transactionLogWriter != null && this.transactionLogWriter.isOpen()) {
			try {
				this.transactionLogWriter.close();
				if(this.outputFile != null) {
					this.outputFile.close();
				}
			} catch(IOException ex) { }
    	}
    }
	
}
