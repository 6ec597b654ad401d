package com.tallanix.aspire.application;

import com.tallanix.aspire.core.JobImpl;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Batch;
import com.tallanix.aspire.services.BranchInfo;
import com.tallanix.aspire.services.ComponentBatch;
import com.tallanix.aspire.services.Job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Groups jobs into a batch. The batch is reference counted: its creator holds the first
 * reference, and every job added holds one more until the job ends (JobImpl calls close() on
 * success or error). The creator releases its reference with close(), or with creatorClose()
 * which first tells the ComponentBatch objects that the creator is closing the batch.
 * 
 * When the last reference is released the ComponentBatch objects are closed. If the creator has
 * marked the last job (setLastJobReceived), the batch is complete: a job holding the data and
 * messages collected for the batch is then sent to the completed batch branch, if one is set.
 * 
 * The data of that job looks like:
 * 
 * <batch jobCount="2">
 *    <job jobId="...">
 *       <message>...</message>           (messages of the job, see addJobMessage)
 *       ...                              (data of the job, see addJobData)
 *    </job>
 *    <job jobId="...">...</job>
 *    ...                                 (data of the batch, see addData)
 *    <message>...</message>              (addInfo)
 *    <message type="warning">...</message>  (addWarn)
 *    <error code="..."><message>...</message><trace>...</trace></error>  (addErrorException, addErrorMessage)
 * </batch>
 */
public class BatchImpl implements Batch {

	/**
	 * Number of jobs ever added. It does not go down when jobs end, so the creator can tell when
	 * the batch is full.
	 */
	int jobCount = 0;
	/**
	 * One for the creator plus one for each added job that has not ended yet. The batch closes
	 * when it reaches 0.
	 */
	int refCount = 1;
	int batchMaxSize = 0;
	/**
	 * Time of the last addBatchToJob; 0 while no job was added.
	 */
	long lastUseTimestamp = 0;
	/**
	 * Set by the creator once no more jobs will be added. Never reset.
	 */
	boolean lastJobReceived = false;
	BranchInfo completedBranchInfo = null;
	HashMap<String, ComponentBatch> componentBatchObjects = new HashMap<String, ComponentBatch>();

	/**
	 * Data of the job sent when the batch completes
	 */
	AspireObject batchData = new AspireObject("batch");
	/**
	 * The job elements of batchData, keyed by job id
	 */
	HashMap<String, AspireObject> jobEntries = new HashMap<String, AspireObject>();

	@Override
	public synchronized void addBatchToJob(Job job) {
		job.setBatch(this);
		jobCount++;
		refCount++;
		lastUseTimestamp = System.currentTimeMillis();
	}

	@Override
	public synchronized int getJobCount() {
		return jobCount;
	}

	@Override
	public synchronized void setRefCount(int refCount) {
		this.refCount = refCount;
	}

	@Override
	public synchronized int getRefCount() {
		return refCount;
	}

	/**
	 * Releases one reference. The call that releases the last one closes the ComponentBatch
	 * objects and, when the last job was received, sends the completion job. That work is done
	 * outside the lock and in the caller's thread.
	 */
	@Override
	public void close() {
		boolean closeNow;
		synchronized (this) {
			refCount--;
			closeNow = (refCount == 0);
		}
		if (closeNow) {
			closeBatch();
		}
	}

	/**
	 * Gives every ComponentBatch its creatorCloseEvent, then releases the creator's reference.
	 * Errors from the ComponentBatch objects are added to the batch as error messages.
	 */
	@Override
	public void creatorClose() {
		for (ComponentBatch co : getComponentBatchList()) {
			try {
				co.creatorCloseEvent(this);
			} catch (AspireException ae) {
				addErrorException(ae);
			}
		}
		close();
	}

	/**
	 * Closes the ComponentBatch objects, then sends the completion job when the batch is
	 * complete. A completion job that cannot be sent is logged on the application component.
	 */
	void closeBatch() {
		for (ComponentBatch co : getComponentBatchList()) {
			try {
				co.close();
			} catch (AspireException ae) {
				addErrorException(ae);
			}
		}

		BranchInfo branch;
		int count;
		Job completedJob;
		synchronized (this) {
			if (!lastJobReceived || completedBranchInfo == null) {
				return;
			}
			branch = completedBranchInfo;
			count = jobCount;
			batchData.setAttribute("jobCount", String.valueOf(count));
			completedJob = new JobImpl(batchData);
		}
		try {
			branch.sendBatchJob(completedJob);
		} catch (AspireException ae) {
			AspireActivator.getApplicationInstance().getAppComponent().error(ae,
					"Unable to send the job of a completed batch (job count: %d) to branch \"%s\"",
					count, branch.getEventLabel());
		}
	}

	private synchronized List<ComponentBatch> getComponentBatchList() {
		return new ArrayList<ComponentBatch>(componentBatchObjects.values());
	}

	@Override
	public synchronized ComponentBatch getComponentBatchObject(String componentName) {
		return componentBatchObjects.get(componentName);
	}

	@Override
	public synchronized void setComponentBatchObject(String componentName, ComponentBatch co) {
		componentBatchObjects.put(componentName, co);
	}

	@Override
	public synchronized void setBatchMaxSize(int max) {
		this.batchMaxSize = max;
	}

	@Override
	public synchronized int getBatchMaxSize() {
		return batchMaxSize;
	}

	@Override
	public synchronized long getLastUseTimestamp() {
		return lastUseTimestamp;
	}

	@Override
	public synchronized boolean getLastJobReceived() {
		return lastJobReceived;
	}

	@Override
	public synchronized void setLastJobReceived() {
		this.lastJobReceived = true;
	}

	@Override
	public synchronized void setCompletedBranchInfo(BranchInfo batchBranch) {
		this.completedBranchInfo = batchBranch;
	}

	/**
	 * Returns the element of batchData for the job, adding it on first use.
	 */
	private AspireObject getJobEntry(Job job) {
		AspireObject entry = jobEntries.get(job.getJobId());
		if (entry == null) {
			entry = new AspireObject("job");
			entry.setAttribute("jobId", job.getJobId());
			batchData.add(entry);
			jobEntries.put(job.getJobId(), entry);
		}
		return entry;
	}

	@Override
	public synchronized void addJobMessage(Job job, AspireObject message) {
		getJobEntry(job).add(message);
	}

	@Override
	public synchronized void addJobData(Job job, AspireObject data) {
		getJobEntry(job).add(data);
	}

	@Override
	public synchronized void addData(AspireObject data) {
		batchData.add(data);
	}

	@Override
	public synchronized void addInfo(String msg, Object... objects) {
		batchData.add(new AspireObject("message", String.format(msg, objects)));
	}

	@Override
	public synchronized void addWarn(String msg, Object... objects) {
		AspireObject warning = new AspireObject("message", String.format(msg, objects));
		warning.setAttribute("type", "warning");
		batchData.add(warning);
	}

	@Override
	public synchronized void addErrorException(AspireException e) {
		AspireObject error = new AspireObject("error");
		if (e.getCode() != null) {
			error.setAttribute("code", e.getCode());
		}
		error.add(new AspireObject("message", e.getMessage()));
		error.add(new AspireObject("trace", e.getDescription()));
		batchData.add(error);
	}

	@Override
	public synchronized void addErrorMessage(String msg, Object... objects) {
		AspireObject error = new AspireObject("error");
		error.add(new AspireObject("message", String.format(msg, objects)));
		batchData.add(error);
	}
}
