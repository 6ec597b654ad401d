package com.tallanix.aspire.core;

import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.ServerUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Batch;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.ComponentBatch;
import com.tallanix.aspire.services.ComponentUnavailableException;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobEvent;
import com.tallanix.aspire.services.JobEventHandler;
import com.tallanix.aspire.services.JobHandler;
import com.tallanix.aspire.services.JobRoute;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.BundleContext;

/**
 * Lifecycle: the job runs until setSuccess or setUnhandledError. Either one waits for sub-jobs,
 * records the outcome, notifies listeners, closes the batch, tells the parent and finally calls
 * close(). After that the job's data, result and links are gone.
 */
public class JobImpl implements Job {

	/**
	 * 0 means in progress, -1 success and 1 unhandled error, matching getStatusAsString.
	 * isComplete treats any non-zero value as finished.
	 */
	int status = IN_PROGRESS;
	AspireObject jobData = null;
	String jobId = null;
	boolean isTerminated = false;
	JobHandler jobHandler = null;
	boolean hasBranch = false;
	String branchEventLabel = null;
	AspireObject result = null;
	/**
	 * The OR of the flags of every registered listener, used as a quick filter. The flag values
	 * used here are 1 for error completion, 2 for success, 4 for an error message, 8 for a warning
	 * and 16 for an info message.
	 */
	int eventFlags = 0;
	LinkedList<RegisteredJobListener> jobListeners;

	Job parentJob = null;
	private LinkedList<Job> subJobs = null;
	private SubJobSynchronizer subJobSynchronizer = null;
	int subJobErrorCount = 0;
	int subJobSuccessCount = 0;
	int subJobOutstandingCount = 0;
	/**
	 * Milliseconds. 600000 ms is ten minutes. setSuccess and setUnhandledError both wait this long
	 * for sub-jobs.
	 */
	long subJobWaitTimeout = 600000L;
	ConcurrentHashMap<String, Object> variables = null;
	LinkedList<Closeable> closeList = null;
	static AtomicLong uniqJobNumber = new AtomicLong();
	
	// for a given job, track number of subjobs
	// this is to generate unique subjob no #s.  We don't want a long 
	// job id based on the number of subjobs for the entire application runtime, we
	// want it to be short, representing only the number of subjobs for this parent job.
	AtomicLong uniqSubJobNo = new AtomicLong();
	
	Batch batch = null;
	int receiptType = RECEIPT_NO;
	String serverAddress = "";
	int portNumber;
	
	//
	// For routing. currentRoute points at the route being processed, nextRoute at
	// the one to process next and addRoutePtr at the most recently added route.
	// routeStack keeps the saved add pointers while nested sub-job routes are added.
	//
	private JobRouteImpl currentRoute = null; // points to route record we
												// processed
	JobRouteImpl addRoutePtr = null;
	JobRouteImpl nextRoute = null; // points to next metadata to work on
	LinkedList<JobRouteImpl> routeStack = null;

	/**
	 * Restarts top-level numbering at 0. Ids generated after this can repeat ones issued earlier
	 * in the same run.
	 */
	public static synchronized void reset() {
		uniqJobNumber.set(0);
	}

	private JobImpl(JobImpl parent, AspireObject data, String jobId) {
		parentJob = parent;
		jobData = data;	
		long jobNo = 0;
		if( parent == null ) {
			//
			// This is a top-level job.
			// Auto generate a jobId (if not already set) from server id, time and uniq number
			//
			jobNo = uniqJobNumber.getAndIncrement();
		} else {
			//
			// This is a sub-job. Auto generate jobId (if not already set)
			// from parent job. We'll use a uniqSubJobNo as the next sequential
			// number specifically within the context of our parent job.
			//
			jobNo = parent.uniqSubJobNo.getAndIncrement();
		}
		setJobId(parent, jobId, jobNo);
	}
	
	private void setJobId(JobImpl parent, String jobId, long jobNo) {
		// A non-empty jobId passed in is used as is, and the counter value is then unused.
		if ( !StringUtilities.isEmpty(jobId) ) {
			this.jobId = jobId;
			return;
		}

		// A sub-job id is the parent id plus a per-parent counter that starts at 0. For example,
		// the third sub-job of "A/B/7" becomes "A/B/7/2".
		if( parent != null ) {
			this.jobId = parent.getJobId() + "/" + jobNo;
		} else {
			// A top-level id is server id, server startup time and a process-wide counter. The
			// first two stay the same for the whole run, so only the counter keeps ids apart.
			this.jobId = ServerUtilities.getMyServerId() + "/" + 
					DateTimeUtilities.getDateAsISO8601DateTime(ServerUtilities.getStartupTime()) + "/" +
					jobNo;
		}
	}

	public JobImpl() {
		this((AspireObject) null);
	}

	public JobImpl(AspireObject data) {
		this(data, null);
	}

	public JobImpl(AspireObject data, String jobId) {
		this(null, data, jobId);
	}

	@Override
	public void close() {

		// remove all variables
		for (String key : getVariableMapForUse().keySet()) {
			putVariable(key, null);
		}
		
		// close all registered objects (files for example)
		if (closeList != null) {
			// Close errors are ignored so one failing item does not stop the rest from being
			// closed.
			for (Closeable c : closeList) {
				try {
					c.close();
				} catch (IOException ioe) {
					// ignore close errors
				}
			}
			closeList = null;
		}
		
		if (jobData instanceof Closeable) {
			try {
				((Closeable) jobData).close();
			} catch (IOException ioe) {
				// ignore close errors
			}
		}

		jobData = null;
		branchEventLabel = null;
		result = null;
		
		if (jobListeners != null) {
			for (RegisteredJobListener jel : jobListeners)
				jel.close();
			jobListeners = null;
		}

		parentJob = null;
		subJobs = null;
		subJobSynchronizer = null;

	}

	@Override
	public AspireObject get() {
		return jobData;
	}

	@Override
	public void set(AspireObject obj) {
		jobData = obj;
	}

	@Override
	public String getJobId() {
		return jobId;
	}

	@Override
	public int getEventFlags() {
		return eventFlags;
	}

	@Override
	public long getSubJobWaitTimeout() {
		return subJobWaitTimeout;
	}

	@Override
	public void setSubJobWaitTimeout(long subJobWaitTimeout) {
		this.subJobWaitTimeout = subJobWaitTimeout;
	}

	@Override
	public Job getParentJob() {
		return parentJob;
	}

	@Override
	public List<Job> getSubJobs() {
		return subJobs;
	}
	
	@Override
	public int getSubJobErrorCount() {
		return subJobErrorCount;
	}

	@Override
	public int getSubJobSuccessCount() {
		return subJobSuccessCount;
	}

	@Override
	synchronized public int getSubJobCount() {
		
		// How many sub-jobs launched by this job.
		if (hasSubJobs())
			return subJobs.size() + subJobSuccessCount + subJobErrorCount;
		else
			return 0;
	}

	@Override
	synchronized public int getSubJobOutstandingCount() {
		//
		// How many sub-jobs launched by this job still outstanding.
		//
		if (hasSubJobs())
			return subJobs.size();
		else
			return 0;
	}	

	@Override
	public int getSubJobCompleteCount() {
		
		// How many sub-jobs launched by this job which have completed.
		
		return subJobErrorCount + subJobSuccessCount;
	}
	
	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getStatusAsString() {
		String statusS;
		switch (status) {
		case IN_PROGRESS:
			statusS = "IN_PROGRESS";
			break;
		case SUCCESS:
			statusS = "SUCCESS";
			break;
		case UNHANDLED_ERROR:
			statusS = "UNHANDLED_ERROR";
			break;
		default:
			statusS = "UNKNOWN";
		}
		return statusS;
	}

	@Override
	public boolean isComplete() {
		return status != IN_PROGRESS;
	}

	@Override
	public void terminate() {
		isTerminated = true;
	}

	@Override
	public void setTerminate(boolean isTerminated) {
		this.isTerminated = isTerminated;
	}

	@Override
	public boolean getTerminate() {
		return isTerminated;
	}

	@Override
	public void assignJobHandler(JobHandler jh) {
		this.jobHandler = jh;
	}

	@Override
	public void clearJobHandler() {
		this.jobHandler = null;
	}

	@Override
	public boolean getHibernate() {
		// With no handler assigned the job reports itself as not hibernated, and hibernate and
		// wake do nothing.
		return jobHandler == null ? false : jobHandler.isHibernated();
	}

	@Override
	public void hibernate() {
		if (jobHandler != null)
			jobHandler.hibernate();
	}

	@Override
	public void setHibernate(boolean isHibernated) {
		if (isHibernated)
			hibernate();
		else
			wake();
	}

	@Override
	synchronized public void wake() {
		if (jobHandler != null)
			jobHandler.wake();
	}

	@Override
	public void setSuccess() {

		//
		// Wait for any outstanding subjobs to complete.
		// subJobWaitTimeout = how long to wait before we give up
		//
		boolean completedOkay = waitForSubJobs(subJobWaitTimeout);
		
		//
		// Grab the sub-job information for our result object if applicable
		//
		addSubJobInfoToResult();

		if( completedOkay ) {
			//
			// Attempt to inform subscribed listeners that we completed w/o error
			//
			status = SUCCESS;
			addOutcome();
			notifyListeners(JobEvent.SUCCESS_EVENT);
		} else {
			//
			// Just in case our listeners want to know we timed-out
			//
			addErrorMessage(null, "Parent job timed out while waiting for sub-jobs.");
			// A timeout while waiting for sub-jobs turns a success into an error. The status
			// becomes 1 and listeners get flag 1, not 2.
			status = UNHANDLED_ERROR;
			addOutcome();
			notifyListeners(JobEvent.UNHANDLED_ERROR_EVENT);	
		}
		
		if( batch != null ) {
			batch.close();
		}

		//
		// Regardless, any parent job is to be notified our work is done
		//
		notifyParent();
		
		// Must stay after notifyParent. close() nulls result and parentJob, and the parent reads
		// this job's result and counters inside completeSubJob.
		close();
	}

	@Override
	public void setUnhandledError() {
		
		//
		// This job completed unsuccessfully, wait for any outstanding subjobs to complete.
		// subJobWaitTimeout = how long to wait before we give up
		//
		boolean completedOkay = waitForSubJobs(subJobWaitTimeout);
		
		//
		// Grab the sub-job information for our result object if applicable
		//
		addSubJobInfoToResult();
		
		if( !completedOkay ) {
			//
			// Note that we timed out or otherwise didn't manage to complete
			//
			addErrorMessage(null, "Parent job timed out while waiting for sub-jobs.");
		}
		
		//
		// Attempt to inform subscribed listeners that we completed
		//
		status = UNHANDLED_ERROR;
		addOutcome();
		notifyListeners(JobEvent.UNHANDLED_ERROR_EVENT);

		if( batch != null ) {
			batch.close();
		}
		
		//
		// Regardless, any parent job is to be notified our work is done
		//		
		notifyParent();
				
		// Same ordering rule as in setSuccess: the parent has to be told before close() clears the
		// result it reads.
		close();
		
	}
	
	/**
	 * On success only an existing result is tagged, so no result is created just to say "ok". On
	 * error a result is created if needed.
	 */
	private void addOutcome() {
		synchronized (this) {
			if (status == SUCCESS) {
				if (getResult() != null) {
					getResult().setAttribute("outcome", "ok");
				}
			} else {
				getResultForUse().setAttribute("outcome", "error");
			}
		}
	}
	
	private void notifyParent(){
		if( parentJob != null ) {
			parentJob.completeSubJob(this);
		}
	}

	@Override
	public void setBranch(String branchEventLabel) {
		this.hasBranch = true;
		this.branchEventLabel = branchEventLabel;
	}

	@Override
	public boolean hasBranch() {
		return hasBranch;
	}

	@Override
	public String getBranch() {
		return branchEventLabel;
	}

	@Override
	public void clearBranch() {
		hasBranch = false;
		branchEventLabel = null;
	}

	@Override
	public void registerListener(BundleContext bc, String componentName, int eventFlags) throws AspireException {
		RegisteredJobListener jeListener = new RegisteredJobListener(bc, componentName, eventFlags);
		if (jobListeners == null)
			jobListeners = new LinkedList<RegisteredJobListener>();
		jobListeners.add(jeListener);
		this.eventFlags |= eventFlags;
	}

	// This signature is direct for calling back to the listenerHandler.
	@Override
	public void registerListener(JobEventHandler eventHandler, int eventFlags) throws AspireException {
		RegisteredJobListener jeListener = new RegisteredJobListener(eventHandler, eventFlags);
		if (jobListeners == null)
			jobListeners = new LinkedList<RegisteredJobListener>();
		jobListeners.add(jeListener);
		this.eventFlags |= eventFlags;
	}

	@Override
	public void notifyListeners(int eventFlag) {
		// No event object is built unless some listener subscribed to this bit. Each listener
		// still filters for itself inside sendEvent.
		if ((eventFlag & eventFlags) == 0)
			return;

		if (jobListeners == null)
			return;

		JobEvent event = new JobEvent(this, eventFlag);
		for (RegisteredJobListener jl : jobListeners) {
			// A failing listener is reported to stderr and skipped, so the rest still get the
			// event.
			try {
				jl.sendEvent(event);
			} catch (AspireException e) {
				System.err.println("IGNORED LISTENER ERROR");
				System.err.println(e.getDescription());
			}
		}
	}

	// return the result as is. Not thread-safe.
	@Override
	public AspireObject getResult() {
		return result;
	}

	// return a copy of the result
	@Override
	public synchronized AspireObject getCopyOfResult() throws AspireException {
		return new AspireObject(getResultForUse());
	}

	// set an external object as the result.
	@Override
	public synchronized void setResult(AspireObject result) {
		this.result = result;
	}

	// returns the result, creating it on first use. Thread-safe.
	@Override
	public synchronized AspireObject getResultForUse() {
		// The first creation stamps the result with the job id when one is set.
		if (result != null)
			return result;
		result = new AspireObject("result");
		if (jobId != null)
			result.setAttribute("jobId", jobId);
		return result;
	}

	private AspireObject addMessage( String fmt, Object... args) {
		try {
			return getResultForUse().add("message", String.format(fmt, args));
		} catch (AspireException ae) {
			return null;
		}
	}
	
	@Override
	synchronized public void addInfoMessage(Component cmpnt, String msgFormat, Object... args) {
		notifyListeners(JobEvent.INFO_MESSAGE_EVENT);
		AspireObject msgObj = addMessage(msgFormat, args);
		addComponentAttributes(cmpnt, msgObj);

		if( isOnBatch() ) {
			getBatch().addJobMessage(this, msgObj);
		}
	}

	@Override
	synchronized public void addWarningMessage(Component cmpnt, String msgFormat, Object... args) {
		notifyListeners(JobEvent.WARNING_MESSAGE_EVENT);
		AspireObject warningObj = addMessage(msgFormat, args);
		warningObj.setAttribute("type", "warning");
		addComponentAttributes(cmpnt, warningObj);
		
		if( isOnBatch() ) {
			getBatch().addJobMessage(this, warningObj);
		}
	}

	private AspireObject addErrorNode() {
		AspireObject errorObj;
		try {
			errorObj = getResultForUse().add("error");
			return errorObj;
		} catch (AspireException e) {
			return null;
		}
	}

	@Override
	synchronized public void addErrorMessage(Component cmpnt, String msgFormat, Object... args) {
		// Listeners are notified before the message is added, so a listener reading the result
		// during the event does not see this message yet.
		notifyListeners(JobEvent.ERROR_MESSAGE_EVENT);
		AspireObject errorObj = addErrorNode();
		try {
			errorObj.add("message", String.format(msgFormat, args));
			addComponentAttributes(cmpnt, errorObj);
		} catch (AspireException e) {
		}
		
		if( isOnBatch() ) {
			getBatch().addJobMessage(this, errorObj);
		}
	}

	@Override
	synchronized public void addErrorException(Component cmpnt, AspireException ae) {
		notifyListeners(JobEvent.ERROR_MESSAGE_EVENT);
		AspireObject errorObj = addErrorNode();
		String code = ae.getCode();
		if (code != null)
			errorObj.setAttribute("code", code);
		try {
			errorObj.add("message", ae.getMessage());
			errorObj.add("trace", ae.getDescription());
		} catch (AspireException e) {
		}
		if (ae instanceof ComponentUnavailableException)
			errorObj.setAttribute("errorType", "component-unavailable");
		else
			errorObj.setAttribute("errorType", "other");
		addComponentAttributes(cmpnt, errorObj);
		
		if( isOnBatch() ) {
			getBatch().addJobMessage(this, errorObj);
		}
	}

	synchronized private void addComponentAttributes(Component cmpnt, AspireObject obj) {
		if (cmpnt != null) {
			obj.setAttribute("component", cmpnt.getName());
			// The string "null" is written when the component has no factory, so the attribute is
			// always present for a non-null component.
			obj.setAttribute("factory", (cmpnt.getComponentFactory() == null) ? "null" : cmpnt.getComponentFactory().getName());
		}
	}

	// attach a new child job to this job.
	@Override
	public Job createSubJob() {
		return createSubJob( null, null, JobRoute.SubJobRoute.USE_SUBJOB_ROUTING );
	}

	@Override
	public Job createSubJob(AspireObject data) {
		return createSubJob( data, null, JobRoute.SubJobRoute.USE_SUBJOB_ROUTING );
	}

	@Override
	public synchronized Job createSubJob(AspireObject data, String jobId) {
		return createSubJob( data, jobId, JobRoute.SubJobRoute.USE_SUBJOB_ROUTING );
	}

	@Override
	public Job createSubJob(JobRoute.SubJobRoute initialRouting) {
		return createSubJob( null, null, initialRouting );
	}

	@Override
	public Job createSubJob(AspireObject data, JobRoute.SubJobRoute initialRouting) {
		return createSubJob( data, null, initialRouting );
	}

	@Override
	public synchronized Job createSubJob(AspireObject data, String jobId, JobRoute.SubJobRoute initialRouting) {
		if (subJobs == null)
			subJobs = new LinkedList<Job>();
		JobImpl subJob = new JobImpl(this, data, jobId);

		// Registered before returning, so the sub-job is counted by waitForSubJobs and by the
		// outstanding counts.
		subJobs.add(subJob);
		
		//
		// Subjob gets the subparent routes as its default routes.
		//
		switch( initialRouting ){
		// The sub-job starts with the sub-routes of the route this job is currently processing.
		// With no current route, or with any other option, it starts with no routes.
		case USE_SUBJOB_ROUTING: 
			if( currentRoute != null)
				subJob.nextRoute = (JobRouteImpl)currentRoute.getSubJobRoutes();			
			break;
		default:
			// do nothing
		}

		return subJob;
	}

	// Called by a sub-job when it's complete
	@Override
	synchronized public void completeSubJob(Job subJob) {
		// Runs on the parent, under its monitor, when a sub-job finishes. The sub-job's result, if
		// any, is appended under a "subJobs" child of this job's result, which is created on first
		// use.
		if (subJob.getResult() != null) {
			AspireObject localResult = getResultForUse();
			AspireObject subJobResult;
			try {
				subJobResult = localResult.get("subJobs");
				if (subJobResult == null)
					subJobResult = localResult.add("subJobs");
				subJobResult.add(subJob.getResult());
			} catch (AspireException e) {
			}
		}
		// Only status 1 counts as an error. Any other status, including 0, is counted as a
		// success.
		if (subJob.getStatus() == UNHANDLED_ERROR)
			subJobErrorCount++;
		else
			subJobSuccessCount++;
		// The sub-job's own counters are folded in, so this job's totals cover grandchildren too.
		subJobErrorCount += subJob.getSubJobErrorCount();
		subJobSuccessCount += subJob.getSubJobSuccessCount();
		subJobOutstandingCount += subJob.getSubJobOutstandingCount();
		if (subJobs != null) {
			subJobs.remove(subJob);
			// Only the last outstanding sub-job wakes a waiting parent, and only while
			// waitForSubJobs has a synchronizer installed.
			SubJobSynchronizer synchronizer = subJobSynchronizer;
			if (subJobs.size() == 0 && synchronizer != null)
				synchronizer.signalAll();
		}

	}

	// wait for up to the designated timeout for the subjobs to complete.
	@Override
	public boolean waitForSubJobs(long timeout) {
		// The synchronizer is installed under the monitor. A completeSubJob that empties the list
		// after this point will find it and signal it.
		synchronized (this) {
			// see if we have anything that needs to wait
			if (subJobs == null)
				return true;
			if (subJobs.size() == 0)
				return true;
			// set up the synchronizer to poke when jobs complete.
			subJobSynchronizer = new SubJobSynchronizer(subJobs);
		}
		// The wait happens outside the monitor on this. completeSubJob is synchronized, so holding
		// the monitor here would stop sub-jobs from ever reporting in and the wait would always
		// run to the timeout.
		try {
			Utilities.getApplicationLogger().debug(
					"*** Framework: waitForSubJobs() - WAITING, jobID=%s - timeout=%dms  outstanding jobs=%d\n", jobId==null?"null":jobId, timeout, subJobs.size());
		} catch (AspireException e1) {
			// no sweat
		} catch( NullPointerException npe ){
			// no sweat
		}
		try {
			if (!subJobSynchronizer.await(timeout)) {
				// Warning & drop it...
				try {
					
					Utilities.getApplicationLogger().warn(
							"*** Framework: waitForSubJobs() - PARENT JOB TIMEOUT - while waiting for subjobs to complete, jobID=%s | subjob count = %d | isDone = %s\n", jobId==null?"null":jobId, subJobs.size(),subJobSynchronizer.isDone?"true":"false");															
				} catch (AspireException e1) {
					// no sweat
				} catch( NullPointerException npe ){
					// no sweat
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();

		} finally {
			subJobSynchronizer = null;
		}
		try {
			Utilities.getApplicationLogger().debug(
					"*** Framework: waitForSubJobs() - COMPLETED, jobID=%s - subjob count = %d\n", jobId==null?"null":jobId, subJobs.size());
		} catch (AspireException e1) {
			// no sweat
		} catch (NullPointerException npe ) {
			//no sweat
		}
		// Success is judged only by what is left in the list. A timeout, an interrupt or an early
		// signal all end here, and the answer is true only if every sub-job has reported back.
		synchronized (this) {
			return (subJobs.size() == 0);
		}
	}

	@Override
	public boolean hasSubJobs() {
		return (subJobs != null);
	}

	// Record the sub-job counters on the result object
	void addSubJobInfoToResult() {
		synchronized (this) {
			if (subJobs == null)
				return;
			// a sub-job without a result of its own doesn't get one created here
			if (getResult() == null && parentJob != null)
				return;
			AspireObject localResult = getResultForUse();
			localResult.setAttribute("subJobSuccessCount", String.valueOf(subJobSuccessCount));
			localResult.setAttribute("subJobErrorCount", String.valueOf(subJobErrorCount));
			// Counts the direct sub-jobs still in the list plus the outstanding counts folded in
			// from completed sub-jobs.
			localResult.setAttribute("jobsOutstanding", String.valueOf(subJobs.size() + subJobOutstandingCount));
		}
	}

	@Override
	public Object getVariable(String variableName) {
		if (variables == null)
			return null;
		return variables.get(variableName);
	}

	// a null value removes the variable
	@Override
	public void putVariable(String variableName, Object obj) {
		// A null value removes the variable. No map is created just to remove something from it.
		if (obj == null) {
			if (variables == null)
				return;
			Map<String, Object> variableMap = getVariableMapForUse();
			variableMap.remove(variableName);
		} else {
			Map<String, Object> variableMap = getVariableMapForUse();
			variableMap.put(variableName, obj);
		}
	}

	@Override
	public Map<String, Object> getVariableMap() {
		return variables;
	}

	@Override
	synchronized public Map<String, Object> getVariableMapForUse() {
		if (variables == null)
			variables = new ConcurrentHashMap<String, Object>();
		return variables;
	}

	// Synchronizer to wait for subJobs to complete.
	private class SubJobSynchronizer {
		private final Lock lock = new ReentrantLock();
		private final Condition done = lock.newCondition();
		private boolean isDone = false;
		LinkedList<Job> subJobs = null;

		SubJobSynchronizer(LinkedList<Job> subJobs) {
			this.subJobs = subJobs;
		}

		private void signalAll() {
			lock.lock();
			try {
				isDone = true;
				done.signalAll();
			} finally {
				lock.unlock();
			}
		}

		public boolean await(long timeout) throws InterruptedException {
			lock.lock();
			long nanosTimeout;
			try {
				nanosTimeout = TimeUnit.MILLISECONDS.toNanos(timeout);
				// The loop is needed because awaitNanos can return early or spuriously. It returns
				// the time still remaining, and a value of zero or less means the time is used up.
				// For example, 600000 ms becomes 600,000,000,000 ns, and each wake-up continues
				// with whatever is left of that.
				while (!isDone) {  
					// if the subjobs have already gone empty, the completion signal
					// may have been sent before we started waiting
					if ( subJobs.size() == 0 ) {
						return true;	
					}
					
					if (nanosTimeout <= 0)
						return false;
					nanosTimeout = done.awaitNanos(nanosTimeout);
				}
				return true;
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public void setReturnReceiptType(int receiptType) {
		// Receipt types are ORed together. Calling this with 0 does not clear earlier types.
		this.receiptType |= receiptType;
	}

	@Override
	public int getReturnReceiptType() {
		return receiptType;
	}

	@Override
	public void setReturnServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	@Override
	public String getReturnServerAddress() {
		return serverAddress;
	}

	@Override
	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	@Override
	public int getPortNumber() {
		return portNumber;
	}
	
	@Override
	public void addCloseableItem(Closeable item) {
		
		if (closeList == null)
			closeList = new LinkedList<Closeable>();
		
		closeList.add(item);
	}

	@Override
	public ComponentBatch getComponentBatchObject(String componentName) {
		if( isOnBatch() ){
			return batch.getComponentBatchObject(componentName);
		}else{
			return null;
		}
	}
	
	@Override
	public boolean isOnBatch() {
		return batch != null;
	}

	@Override
	public void setComponentBatchObject(String componentName, ComponentBatch componentBatchObject) {
		batch.setComponentBatchObject(componentName, componentBatchObject);
	}

	@Override
	public void setBatch(Batch batch) {
		this.batch = batch;
	}
	 
	@Override
	public Batch getBatch( ) {
		return this.batch;
	}
	
	
	// //////////////////////////////////////////////////////////////
	// Interior part of JobRoute interface
	// used to record routing metadata
	//
	// //////////////////////////////////////////////////////////////

	@Override
	public JobRoute addRoute(String componentName) throws AspireException {
		return addRoute( componentName, (AspireObject)null, (JobRoute.Preference)null );
	}

	@Override
	public JobRoute addRoute(String componentName, AspireObject props) 
		throws AspireException {
		return addRoute( componentName, props, (JobRoute.Preference)null );
	}

	@Override
	public JobRoute addRoute(String componentName, JobRoute.Preference pref) 
		throws AspireException {
		return addRoute( componentName, (AspireObject)null, pref );
	}

	@Override
	public JobRoute addRoute(String componentName, AspireObject props, JobRoute.Preference pref) 
		throws AspireException {
		JobRouteImpl route = new JobRouteImpl(componentName, props, pref);
		return addRoute( route );
	}
	
	/**
	 * The first add after clearRoutes or a push starts a new chain. Later adds append to the end
	 * of that chain through addRoutePtr.
	 */
	private JobRouteImpl addRoute( JobRouteImpl route ){
		if (addRoutePtr == null) {
			// Sets the most-recently added route. "Recent" because we keep adding to it until
			// we push, pop, etc.
			addRoutePtr = route;
			// the route is technically pending, so point nextRoute to it
			if (nextRoute == null)
				nextRoute = addRoutePtr;
			// Inside a push, the new chain hangs below the route on top of the stack as that
			// route's sub-job routes.
			if (routeStack != null) {
				// if we have a stack, then this next is a subroute
				// of the item at the top of our routing stack.
				routeStack.getLast().setSubJobRoute(addRoutePtr);
			}
		} else {
			// add route to end of current list
			addRoutePtr.setNext(route);
			addRoutePtr = route;
		}
		return route;
	}
	
	@Override
	public void clearRoutes() {
		addRoutePtr = null;
		nextRoute = null;
	}

	@Override
	public JobRoute nextRoute() {
		currentRoute = nextRoute;
		if( nextRoute != null )
			nextRoute = nextRoute.next();
		return currentRoute;
	}

	/**
	 * Return the next route without removing it from the queue.
	 */
	@Override
	public JobRoute peekRoute() {
		return nextRoute;
	}	
	
	/**
	 * Pops the route pointer saved by the matching push, so following adds
	 * continue at the outer level.
	 * @throws AspireException if the route stack is empty.
	 */
	@Override
	public void popFromNestedSubJobRoutes() throws AspireException {
		if (routeStack == null || routeStack.size() == 0)
			throw new AspireException("aspire.application.JobImpl.stack-empty",
					"Can't pop from route stack - stack empty");
		// Restores the outer tail, so later adds continue after the route that owns the
		// sub-routes.
		addRoutePtr = routeStack.removeLast();
		// The stack is dropped when empty, because addRoute tests for null to decide whether a new
		// chain is nested.
		if (routeStack.size() == 0)
			routeStack = null;
	}

	/**
	 * Push current route setting onto the stack so that we can open a nested route.
	 * Following adds go at the next lower level. 
	 * @throws AspireException if there are no known routes to save.
	 */
	@Override
	public void pushIntoNestedSubJobRoutes() throws AspireException {
		if (addRoutePtr == null)
			throw new AspireException("aspire.application.JobImpl.no-route",
					"Can't push when no routes configured");
		if (routeStack == null)
			routeStack = new LinkedList<JobRouteImpl>();
		// Saves the tail of the outer chain and resets the add pointer, so the next add starts a
		// nested chain.
		routeStack.add(addRoutePtr);
		addRoutePtr = null;
	}

	//////////////////////////////////////////////////////////
	// JSON output
	//////////////////////////////////////////////////////////
	
	/**
	 * A blob of data identifying the job, the current
	 * routing setting, and current job data.
	 */
	@Override
	public void writeJson(Writer writer) throws AspireException {
		try {
			writer.write("{\"job\":{");
			// add id
			writer.write("\"@id\":\"" + jobId + "\"");
			// add routes (workflow)
			if (currentRoute != null)
				writer.write(",\"@routingActive\":\"true\"");
			if (currentRoute != null) {
				writer.write(',');
				currentRoute.writeJson(writer, true);
			} else if (nextRoute != null) {
				writer.write(',');
				nextRoute.writeJson(writer, true);
			}

			if (jobData != null) {
				// add value part.
				writer.write(",\"@objectName\":\"" + jobData.getName() + "\"");
				writer.write(',');
				jobData.writeJson(writer, AspireObject.JSON_FRAGMENT);
			}

			writer.write("}");
			writer.write("}");
		} catch (IOException ioe) {
			throw new AspireException("JobImpl.write-json-exception",
					ioe, "IOException writing job json");
		}
	}

	/**
	 * Set the current route setting. 
	 */
	@Override
	public void setRouting(AspireObject routingTable, boolean active) throws AspireException {
		
		//
		// Load routes into job routing list in JobImpl.
		//
		JobRouteImpl r = addRoutes(this, routingTable);
		// Active means the first route counts as already in progress. It becomes currentRoute and
		// processing continues with the route after it.
		if( active ){
			currentRoute = r;
			nextRoute = (r == null) ? null : r.next();
		}else{
			currentRoute = null;
			nextRoute = r;
		}
	}
	
	/**
	 * The routes are appended through job.addRoute, so they go after any routes already added at
	 * the current level. The returned value is the first route from this table, not the head of
	 * the whole chain.
	 */
	private JobRouteImpl addRoutes(Job job, AspireObject routes) throws AspireException {
		// go through each route. If subroutes, then recurse.
		JobRouteImpl rte = null;
		if( routes == null )
			return null;
		for( AspireObject route: routes.getAll("route")) {
			JobRouteImpl r = addRoute(job, route);
			if( rte == null )
				rte = r;
			AspireObject subRoutes = route.get("subRoutes");
			if( subRoutes != null ){
				// a push descends a level into the subroutes. 
				// when we're done, we pop up a level, indicating that following items in the routing table
				// are peers of the route owning the subroutes.
				job.pushIntoNestedSubJobRoutes();
				addRoutes(job, subRoutes);
				job.popFromNestedSubJobRoutes();
			}
		}
		return rte;
	}
	
	private JobRouteImpl addRoute(Job job, AspireObject route) throws AspireException {
		String componentName = route.getAttribute("@component");
		
		if (StringUtilities.isEmpty(componentName))
			throw new AspireException("aspire.application.JobImpl.invalid-tag",
			"Missing or empty component name attribute (@component) in routing table");
		
		JobRoute.Preference preference = null;
		String pref = route.getAttribute("@preference");
		try {
			// The value must match a Preference constant name exactly, since valueOf is
			// case-sensitive. Missing or empty means no preference.
			if( !StringUtilities.isEmpty(pref) )
				preference = JobRoute.Preference.valueOf(pref);
		}catch( IllegalArgumentException iae ){
			throw new AspireException("aspire.application.JobImpl.invalid-tag",
			"Invalid route preference attribute (@preference): %s", pref);
		}
		
		AspireObject properties = route.get("properties");
		
		return (JobRouteImpl)job.addRoute(componentName, properties, preference);
	}

	@Override
	public String toString(){
		StringWriter sw = new StringWriter();
		sw.write("id          : " + (jobId == null ? "" : jobId));sw.write("\r\n");
		sw.write("currentRoute: " + (currentRoute == null ? "" : currentRoute.toString()));sw.write("\r\n");
		if( currentRoute != null ){
			sw.write("            : ");
			try {currentRoute.writeJson(sw);} catch( AspireException ae ){ sw.write("Invalid route cannot be displayed");} 
			sw.write("\r\n");
		}
		sw.write("nextRoute   : " + (nextRoute == null ? "" : nextRoute.toString()));sw.write("\r\n");
		if( nextRoute != null ){
			sw.write("            : ");
			try {nextRoute.writeJson(sw);} catch( AspireException ae ){ sw.write("Invalid route cannot be displayed");} 
			sw.write("\r\n");
		}
		sw.write("variables   : " + (variables == null ? "" : variables.toString()));sw.write("\r\n");
		sw.write("data        : " + (jobData == null ? "" : jobData.toString()));sw.write("\r\n");
		return sw.toString();
	}
	
	@Override
	public void clear() {
		if (variables != null)
			variables.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		boolean valueReturned;
		if( variables != null ){
			valueReturned = variables.containsKey(key);
		}else{
			valueReturned = false;
		}
		return valueReturned;
	}

	@Override
	public boolean containsValue(Object value) {
		boolean valueReturned = false;
		if( variables != null ){
			valueReturned = variables.containsValue(value);
		}else{
			valueReturned = false;
		}
		return valueReturned;
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		Set<Map.Entry<String, Object>> entrySetReturned;
		if( variables != null ){
			entrySetReturned = variables.entrySet();
		}else{
			entrySetReturned = null;
		}
		return entrySetReturned;
	}

	/**
	 * Keys are cast to String, so a key of any other type throws ClassCastException.
	 */
	@Override
	public Object get(Object key) {
		return getVariable((String)key);
	}

	@Override
	public boolean isEmpty() {
		boolean emptyFlag = false;
		if( variables != null ){
			emptyFlag = variables.isEmpty();
		}else{
			emptyFlag = true ;			
		}
		return emptyFlag ;
	}

	@Override
	public Set<String> keySet() {
		Set<String> returnKeySet ;
		if (variables != null){
			// Returns null rather than an empty set until some variable has been stored. entrySet
			// and values behave the same way.
			returnKeySet = variables.keySet();			
		}else{
			returnKeySet = null ;
		}
		return returnKeySet ;
	}

	@Override
	public Object put(String key, Object value) {
		putVariable(key, value);
		// Returns the value just stored, not the value it replaced.
		return value;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> map) {
		getVariableMapForUse().putAll(map);
	}

	@Override
	public Object remove(Object key) {
		Object removedObject = null ;
		if( variables != null ){
			removedObject = variables.remove(key);
		}else{
			removedObject = null;
		}
		return removedObject ;		
	}

	@Override
	public int size() {
		int sizeValue = 0;
		if( variables != null ){
			sizeValue = variables.size() ;
		}else{
			sizeValue = 0 ;
		}
		return sizeValue ;
	}

	@Override
	public Collection<Object> values() {
		Collection<Object> returnValuesCollection;
		if (variables != null){
			 returnValuesCollection = variables.values();			
		}else{
			returnValuesCollection = null ;
		}
		return returnValuesCollection ;
	}

}
