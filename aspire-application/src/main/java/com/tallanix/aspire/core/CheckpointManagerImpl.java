/*
 * Keeps a durable log of job checkpoints in append-only segment files in one directory, and
 * mirrors their state in two in-memory maps: jobs still outstanding and jobs that failed.
 * initialize must run first: it creates the transaction id source, replays every readable segment
 * file in name order to rebuild both maps and the per-segment counters, and then starts the
 * cleanup thread. Each checkpointJob or updateStatus call borrows a segment from the open pool and
 * appends one record with a fresh transaction id. It then returns the segment to the pool, or
 * moves it to activeSegments once it holds maxSegmentSize records. shutdown closes the segments in
 * both places and interrupts the cleanup thread.
 */
package com.tallanix.aspire.core;

import com.tallanix.aspire.framework.Predicate;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.ServerUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.CheckpointManager;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobCheckpointInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CheckpointManagerImpl implements CheckpointManager {
	
	/**
	 * Segments that writes borrow from; shutdown locks its openSegments collection while closing
	 * them.
	 */
	OpenSegmentsPool				openSegmentsPool;
	/**
	 * Segments that are full or were rebuilt from files at startup; they are kept out of the write
	 * pool. Every access in this class synchronizes on the list itself.
	 */
	LinkedList<CheckpointSegment> 	activeSegments = new LinkedList<CheckpointSegment>();
	/**
	 * Keyed by job id; an entry leaves this map when a complete or fail status is written or
	 * replayed.
	 */
	ConcurrentHashMap<String,JobCheckpointInfo> 	outstandingJobs;
	/**
	 * Keyed by job id; holds the latest fail record seen for each job.
	 */
	ConcurrentHashMap<String,JobCheckpointInfo>		failedJobs;
	Thread		cleanupThread;
	
	/**
	 * Static, so it is shared by every instance, and each initialize call replaces it with a
	 * counter starting again from 1.
	 */
	static CheckpointTransactionIdManager	transactionIdManager;
	/**
	 * Number of records, job data or status, that a segment takes before it is moved to
	 * activeSegments.
	 */
	private int								maxSegmentSize = 1000;
	/**
	 * Only exposed through getCleanupThreadInterval.
	 */
	private int								cleanupTimeInterval = 30;
	private String 							archiveLocation = null;
	
	/**
	 * Set by shutdown after all segments are closed and read through isShuttingDown.
	 */
	boolean isShuttingDown = false;
	
	public CheckpointManagerImpl() { }
			
	public CheckpointManagerImpl(int maxSegmentSize) {
		this.maxSegmentSize = maxSegmentSize;
	}
	
	/**
	 * @param maxSegmentSize
	 * @param cleanupTimeInterval
	 */
	public CheckpointManagerImpl(int maxSegmentSize, int cleanupTimeInterval) {
		this.maxSegmentSize = maxSegmentSize;
		this.cleanupTimeInterval = cleanupTimeInterval;
	}
	
	
	@Override
	public void initialize(String dir) throws AspireException {
		initialize(dir, null);
	}
	
	@Override
	public void initialize(String dir, String archiveDir) throws AspireException {
		archiveLocation = archiveDir;
		// Ids carry the server startup time as their prefix, and CheckpointTransactionId.compareTo
		// orders by that string first, so ids from this run rank after replayed ids whose startup
		// string sorts lower.
		transactionIdManager = new CheckpointTransactionIdManager(DateTimeUtilities.getDateAsISO8601DateTime(ServerUtilities.getStartupTime()));
		// Both maps are recreated here, so any state from a previous initialize is dropped before
		// replay.
		outstandingJobs = new ConcurrentHashMap<String,JobCheckpointInfo>();
		failedJobs = new ConcurrentHashMap<String,JobCheckpointInfo>();
		
		File directory = new File(dir);
		
		if(directory.exists()) {
			if(directory.isDirectory()) {
				// Setup the OpenSegmentsPool class with the correct folder
				openSegmentsPool = new OpenSegmentsPool(dir);
				
				// Create a filter that gets only the segment data files
				FilenameFilter	segmentFileNameFilter = new SegmentFileFilter();
				
				// Get the list of files in the storage directory
				String[] dirList = directory.list(segmentFileNameFilter);
				
				if(dirList.length > 0) {
				
					// Sort the files: older files to the newest files
					Arrays.sort(dirList);
					
					// Scan files into the active open segments list and loads the jobs information
					for (String file : dirList) {
						// Read the information from the transaction logs
						try {
							// A file that fails partway keeps whatever jobs it already put into
							// the maps, but its segment is never added to activeSegments.
							scanSegmentData(dir, file);
						} catch(Exception ex) {
							// Unreadable segment files are skipped
						}
					}
				}
			} else {
				throw new AspireException("com.tallanix.aspire.application.CheckpointManagerImpl.CheckpointLocation", "The path provided doesn't correspond to a directory: " + dir);				
			}
		} else {
			// Create the directory where the segment data files will be stored
			directory.mkdirs();
			// Setup the OpenSegmentsPool class with the correct folder
			openSegmentsPool = new OpenSegmentsPool(dir);
		}
		
		// Starts the cleanup thread
		cleanupThread = new Thread(new CheckpointManagerCleanupThread(this));
		// The thread starts only after replay has filled the maps.
		cleanupThread.start();
	}
	

	@Override
	public void checkpointJob(Job job) throws AspireException {
		// Empty docId and tag are written as empty fields, and replay leaves such fields unset.
		checkpointJob(job, "", "");
	}
	
	@Override
	public void checkpointJob(Job job, String docId, String tag) throws AspireException {
		JobCheckpointInfoImpl jobCheckpointInfo = new JobCheckpointInfoImpl();
		jobCheckpointInfo.setJobId(job.getJobId());
		jobCheckpointInfo.setDocId(docId); 
		jobCheckpointInfo.setTag(tag); 
		jobCheckpointInfo.setLastTransactionId(transactionIdManager.getNewTransactionId());
		
		CheckpointSegment segment = openSegmentsPool.getSegmentFromPool();
		
		// The entry is the same object that writeJobData then fills with status INITIAL, data
		// segment and last transaction segment, so the map sees those fields.
		outstandingJobs.put(jobCheckpointInfo.getJobId(), jobCheckpointInfo);
		
		segment.writeJobData(job, jobCheckpointInfo);

		// With maxSegmentSize 1000, the write that brings the count to 1000 moves the segment to
		// activeSegments instead of back to the pool.
		if(segment.getTransactionLogCount() >= maxSegmentSize) {
			synchronized(activeSegments) {
				activeSegments.add(segment);
			}
		} else {
			openSegmentsPool.returnSegmentToPool(segment);
		}
	}

	@Override
	public void updateStatus(Job job, char status) throws AspireException {
		updateStatus(job.getJobId(), status);
	}

	@Override
	public void updateStatus(String jobId, char status) throws AspireException {
	
		JobCheckpointInfoImpl jobCheckpointInfo = (JobCheckpointInfoImpl) outstandingJobs.get(jobId);
		// The fresh id is set before the write so the logged entry and replay ordering use it.
		jobCheckpointInfo.setLastTransactionId(transactionIdManager.getNewTransactionId());
		
		CheckpointSegment segment = openSegmentsPool.getSegmentFromPool();
		// writeJobTransaction lowers the old last segment's transaction count, and on a terminal
		// status the data segment's job count.
		segment.writeJobTransaction(jobCheckpointInfo, status);
		
		switch(status) {
		case JobCheckpointInfo.STATUS_COMPLETE:
			outstandingJobs.remove(jobId);
			break;
		case JobCheckpointInfo.STATUS_FAIL:
			outstandingJobs.remove(jobId);
			failedJobs.put(jobId, jobCheckpointInfo);
			break;
		default:
			// Re-puts the object already in the map; STATUS_UNKNOWN also lands here, so it stays
			// outstanding even though its data segment's job count was lowered.
			outstandingJobs.put(jobId, jobCheckpointInfo);
			break;										
		}
		
		if(segment.getTransactionLogCount() >= maxSegmentSize) {
			synchronized(activeSegments) {
				activeSegments.add(segment);
			}
		} else {
			openSegmentsPool.returnSegmentToPool(segment);
		}
		
	}
		
    /**
     * Returns the list of outstanding jobs
     * 
     * @return      list of jobCheckpointInfo
     */
	@Override
	public Enumeration<JobCheckpointInfo> getOutstandingJobs() {
		// Walks the map's live values view, so it can reflect changes made while it is being read.
		return Collections.enumeration(outstandingJobs.values());
	}
	
	@Override
	public List<JobCheckpointInfo> getOutstandingJobsOlderThan(long time) {	
		Predicate<JobCheckpointInfo> filterByDate = new Predicate<JobCheckpointInfo>() {
			@Override
			public boolean filter(JobCheckpointInfo t, Object ... objects) {
				// Strictly older: a job last updated at 1000 is included for time 1001 but not for
				// 1000; both sides are epoch milliseconds as set at write time or replayed.
				return t.getLastUpdateTime() < time;
			}
		};
		
		// Filters a copied list, not the map view.
		return Utilities.filterList(new ArrayList<JobCheckpointInfo>(outstandingJobs.values()), filterByDate);
	}
	
    /**
     * Returns the list of failed job
     * 
     * @return      list of failed job
     */
	@Override
	public Enumeration<JobCheckpointInfo> getFailedJob() {
		return Collections.enumeration(failedJobs.values());
	}
	
	
	public String getSegmentArchiveLocation() {
		return archiveLocation;
	}
	
	public boolean isShuttingDown() {
		return isShuttingDown;
	}

	
	
	/**
     * Shutdown all the open segments. 
     */
	public void shutdown() {
		
		// Active segments are closed first, then those still in the pool.
		synchronized(activeSegments) {
			for (CheckpointSegment	segment : activeSegments) {
				segment.close();
			}
		}
		
		synchronized(openSegmentsPool.openSegments) {
			for (CheckpointSegment segment : openSegmentsPool.openSegments) {
				segment.close();
			}
		}
		
		isShuttingDown = true;
		
		if(cleanupThread != null) {
			cleanupThread.interrupt();
		}

	}
	
	
	public int getCleanupThreadInterval() {
		return cleanupTimeInterval;
	}
	
	@SuppressWarnings("resource")
	private void scanSegmentData(String dir, String file) throws Exception {
		// The constructor opens this same file for appending, while the stream below reads it from
		// the start.
		CheckpointSegment newSegment	= new CheckpointSegmentImpl(dir, getSegmentFileId(file));
		FileInputStream	fis 			= new FileInputStream(dir + File.separator + file);
		CheckpointSegmentReader	reader	= null;
		JobCheckpointInfoImpl 	info;
		int						fileTransactionCount = 0;
		try {
			reader = new CheckpointSegmentReader(fis.getChannel());
	
			while((info = reader.readTransaction()) != null) {
				// Counts every record, even ones that change no map, so the count matches the
				// file's record count.
				fileTransactionCount ++;
				switch(info.getStatus()) {
					// A completion for a job not seen as outstanding is ignored, since no counters
					// were raised for it. The counters are those of the job's recorded entry.
					case JobCheckpointInfo.STATUS_COMPLETE:
						if(outstandingJobs.containsKey(info.getJobId())) {
							JobCheckpointInfoImpl jobInfo = (JobCheckpointInfoImpl) outstandingJobs.remove(info.getJobId());
							if(jobInfo.getDataSegment() != null)
								jobInfo.getDataSegment().decreaseOutstandingJobsCount();
							if(jobInfo.getLastTransactionSegment() != null)
								jobInfo.getLastTransactionSegment().decreaseOutstandingTransactionsCount();
						}
						break;
					case JobCheckpointInfo.STATUS_FAIL:
						if(outstandingJobs.containsKey(info.getJobId())) {
							JobCheckpointInfoImpl jobInfo = (JobCheckpointInfoImpl) outstandingJobs.remove(info.getJobId());
							if(jobInfo.getDataSegment() != null)
								jobInfo.getDataSegment().decreaseOutstandingJobsCount();
							if(jobInfo.getLastTransactionSegment() != null)
								jobInfo.getLastTransactionSegment().decreaseOutstandingTransactionsCount();
						}
						// Any earlier fail record for the job is replaced by this one.
						if(failedJobs.containsKey(info.getJobId())) {
							failedJobs.remove(info.getJobId());
						}
						failedJobs.put(info.getJobId(), info);
						break;		
					case JobCheckpointInfo.STATUS_INITIAL:
					case JobCheckpointInfo.STATUS_RESUBMIT:
					case JobCheckpointInfo.STATUS_INPROGRESS:
						if(outstandingJobs.containsKey(info.getJobId())) {
							JobCheckpointInfoImpl jobInfo = (JobCheckpointInfoImpl) outstandingJobs.get(info.getJobId());
							// Only a newer record updates the entry: with the same startup string,
							// an entry at counter 5 takes a record at counter 7 and ignores one at
							// counter 3.
							if(info.getLastTransactionId().compareTo(jobInfo.getLastTransactionId()) > 0) {
								// Update job information
								if(jobInfo.getLastTransactionSegment() != null)
									jobInfo.getLastTransactionSegment().decreaseOutstandingTransactionsCount();
								jobInfo.setLastTransactionId(info.getLastTransactionId());
								jobInfo.setDocId(info.getDocId());
								jobInfo.setTag(info.getTag());
								jobInfo.setLastUpdateTime(info.getLastUpdateTime());
								jobInfo.setStatus(info.getStatus());
								// Moves the job's last transaction segment to this file, mirroring
								// what writeJobTransaction does at write time.
								jobInfo.setLastTransactionSegment(newSegment);
								jobInfo.getLastTransactionSegment().increaseOutstandingTransactionsCount();
								outstandingJobs.put(jobInfo.getJobId(), jobInfo);
							}
							// Skip job information because it is just a transaction to update the status
							continue;
						} 
						// Only an INITIAL record carrying data gets a data segment and raises
						// counters; a first-seen status record enters the map with no segments, so
						// a later complete or fail skips counter changes through the null checks.
						if(info.getStatus() == JobCheckpointInfo.STATUS_INITIAL 
						   && info.getJobDataBytes() > 0) {
							// This is the first transaction with job data bytes 
							info.setDataSegment(newSegment);
							info.setLastTransactionSegment(newSegment);
							newSegment.increaseOutstandingJobsCount();
							newSegment.increaseOutstandingTransactionsCount();
						}
						outstandingJobs.put(info.getJobId(), info);
						break;
					default:
						break;
				}
			}
		
		} finally {
			if(reader != null) {
				reader.close();
			}
			fis.close();
		}
		
		// Lets getTransactionLogCount report the records found in the file.
		newSegment.setTransactionLogCount(fileTransactionCount);		
		synchronized(activeSegments) {
			activeSegments.add(newSegment);
		}
		
	}
	
	
	private String getSegmentFileId(String filename) {
		// Takes the name up to the first '.' and drops the prefix, so "segmentDataABC-000.dat"
		// gives "ABC-000".
		return filename.substring(0,filename.indexOf('.')).replaceFirst("segmentData", "");
	}

}
