package com.tallanix.aspire.services;

import java.io.Closeable;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * {@link Job} objects are a Java Map wrapper for the underlying AspireObject.
 */
public interface Job extends Map<String,Object> {

	/** The in progress job status value. */
	public static final int IN_PROGRESS = 0;

	/** The job has encountered an error. */
	public static final int UNHANDLED_ERROR = 1;

	/** The job is handled successfully. */
	public static final int SUCCESS = -1;

	/** The error stage property. */
	public static final String ERROR_STAGE_PROP = "job.errorStage";

	/** The error pipeline. */
	public static final String ERROR_PIPELINE_PROP = "job.errorPipeline";

	/** The error pipeline manager. */
	public static final String ERROR_PIPELINE_MANAGER_PROP = "job.errorPipelineManager";

	/** The receipt type none. */
	public static final int RECEIPT_NO = 0;

	/** The receipt type completed receipt. */
	public static final int RECEIPT_YES = 1;


	/** The receipt type all intermediate receipts. */
	public static final int RECEIPT_FULL = 3;

	/** The job tag. */
	public static final String JOB_TAG = "job";
	
	/** The job id attribute. */
	public static final String JOB_ID_ATTR = "@id";

	/** The ROUTING active attribute. */
	public static final String ROUTING_ACTIVE_ATTR = "@routingActive";
	
	/** The job object type attribute. */
	public static final String OBJECT_ATTR = "@objectName";
	
	/**
	 * Job is not itself Closeable, but it holds the Closeable items added through
	 * addCloseableItem.
	 */
	public void close();

	/**
	 * Add a Closeable item to the Job
	 * @param object Closeable object to add to the Job
	 */
	public void addCloseableItem(Closeable object);

	/**
	 * Gets the AspireObject for the Job.
	 * @return the main job AspireObject
	 */
	public AspireObject get();

	/**
	 * Sets the AspireObject for the Job. 
	 * @param aspireobject aspireobject to associate with the Job
	 */
	public void set( AspireObject aspireobject );

	/**
	 * Gets the job id.
	 * @return the job id
	 */
	public String getJobId();

	/**
	 * Returns a bit field built from JobEvent flags. For example, JobEvent.JOB_COMPLETED_FLAGS is
	 * 0x01 + 0x02 = 3.
	 */
	public int getEventFlags();

	/**
	 * Gets the number of milliseconds to wait for subjobs to complete
	 */
	public long getSubJobWaitTimeout();
	
	/**
	 * Sets the number of milliseconds that the job will wait for subjobs to complete
	 * @param millis The milliseconds for the job to wait for subjobs to complete
	 */
	public void setSubJobWaitTimeout( long millis );	

	/**
	 * Gets the parent job
	 * @return the parent job that has spawned this sub-job
	 */
	public Job getParentJob();
	
	/**
	 * Gets the sub jobs error count.
	 * @return the sub jobs error count
	 */
	public int getSubJobErrorCount();

	/**
	 * Gets the sub jobs success count.
	 * @return the sub jobs success count
	 */
	public int getSubJobSuccessCount();

	/**
	 * Gets the sub jobs count.
	 * @return the sub jobs count
	 */
	public int getSubJobCount();

	/**
	 * Gets the sub jobs outstanding count.
	 * @return the sub jobs outstanding count
	 */
	public int getSubJobOutstandingCount();

	/**
	 * Gets the sub jobs completed count.
	 * @return the sub jobs completed count
	 */
	public int getSubJobCompleteCount();

	/**
	 * Gets the list of sub jobs for this job.
	 * @return the list of sub jobs for this job
	 */
	public List<Job> getSubJobs();

	/**
	 * Gets the integer value of the current status.
	 * @return the status value of this job
	 */
	public int getStatus();

	/**
	 * Gets the status of the job as a string
	 * @return the job status as a string 
	 */
	public String getStatusAsString();

	/**
	 * Checks if the job state is complete.
	 * @return true, if the job state is complete
	 */
	public boolean isComplete();

	/**
	 * setTerminate names its argument pause. getTerminate returns a boolean.
	 */
	public void terminate();
	public void setTerminate(boolean pause);
	public boolean getTerminate();
	
	/**
	 * Job has the same hibernate and wake verbs as JobHandler, plus a setter and getter for the
	 * flag.
	 */
	public void hibernate();
	public void setHibernate(boolean pause);
	public void wake();
	public boolean getHibernate();
	
	/**
	 * Sets the given object to be used for this job for processing.
	 * @param jobHandler object to process this job
	 */
	public void assignJobHandler(JobHandler jobHandler);

	/**
	 * Clears the associated job handler for the job. 
	 */
	public void clearJobHandler();

	/**
	 * Sets the job state to SUCCESS.
	 */
	public void setSuccess();

	/**
	 * Sets the job state to UNHANDLED_ERROR.
	 */
	public void setUnhandledError();

	/**
	 * Sets the next branch that this job is to be associated with.
	 * @param nextBranch identification name of the next branch to execute
	 */
	public void setBranch(String nextBranch);
	
	/**
	 * Checks if there is an outstanding branch for this job.
	 * @return true, if there is an outstanding branch
	 */
	public boolean hasBranch();

	/**
	 * Gets the branch that this job is to be associated with. Note that this
	 * may be null if there is no branch associated with this job. 
	 * @return branch name of the next assigned branch
	 */
	public String getBranch();
	
	/**
	 * Clear the outstanding branch for this job.
	 */
	public void clearBranch();
	
	/**
	 * Register a listener for job events using OSGi.
	 * @param context OSGi bundle context to access OSGi tool
	 * @param filter OSGi service filter for the JobEventHandler listening to events from this job 
	 * @param jobEventFlags switch flags for which events to listen to
	 * @throws AspireException
	 */
	public void registerListener(BundleContext context, String filter, int jobEventFlags) throws AspireException;
	
	/**
	 * Register a listener for job events.
	 * @param eventHandler handler for the events from this job
	 * @param jobEventFlags switch flags for which events to listen to
	 * @throws AspireException
	 */
	public void registerListener(JobEventHandler eventHandler, int jobEventFlags) throws AspireException;

	/**
	 * Notify the listeners of the given events.
	 * @param eventFlags flag with the types of events to notify listeners for
	 */
	public void notifyListeners(int eventFlags);
	
	/**
	 * Get the AspireObject result for the job.
	 * @return AspireObject job result object
	 */
	public AspireObject getResult();

	/**
	 * Get a copy of the AspireObject result for the job.
	 * @return AspireObject job result object
	 */
	public AspireObject getCopyOfResult() throws AspireException;

	/**
	 * Sets the result for the job.
	 * @param resultClone AspireObject result for the Job
	 */
	public void setResult(AspireObject resultClone);
	
	/**
	 * Gets the result object for this Job for use.
	 * @return the result for the Job
	 */
	public AspireObject getResultForUse();
	
	/**
	 * This method adds an informational message to the job result.
	 * @param component component adding the message
	 * @param format message format
	 * @param msg format arguments
	 */
	public void addInfoMessage(Component component, String format, Object... msg);

	/**
	 * This method adds a warning message to the job result.
	 * @param component component adding the message
	 * @param format message format
	 * @param msg format arguments
	 */
	public void addWarningMessage(Component component, String format, Object... msg );

	/**
	 * This method adds an error message to the job result.
	 * @param component component adding the message
	 * @param format message format
	 * @param msg format arguments
	 */
	public void addErrorMessage(Component component, String format, Object... msg );
	
	/**
	 * This method adds an error exception to the job result.
	 * @param component component adding the exception
	 * @param exc AspireException with the message to add
	 */
	public void addErrorException(Component component, AspireException exc);

	/**
	 * The overloads cover every combination of optional content, target branch name and
	 * SubJobRoute choice (USE_SUBJOB_ROUTING or NO_ROUTING).
	 */
	public Job createSubJob();
	public Job createSubJob(AspireObject aspireObject);
	public Job createSubJob(AspireObject aspireObject, String branchName);
	public Job createSubJob(JobRoute.SubJobRoute useParentRoute);
	public Job createSubJob(AspireObject aspireObject, JobRoute.SubJobRoute useParentRoute);
	public Job createSubJob(AspireObject aspireObject, String branchName, JobRoute.SubJobRoute useParentRoute);
	/**
	 * waitForSubJobs takes a timeout and returns a boolean; hasSubJobs reports whether any
	 * sub-jobs exist.
	 */
	public void completeSubJob(Job subJob);
	public boolean waitForSubJobs(long timeout);
	public boolean hasSubJobs();
	
	/** Get Job Variable Object.
	 * @param key name of the object to find
	 * @return object for variable or null 
	 */
	public Object getVariable(String key);
	
	/** Put Job Variable Object.
	 * @param key name to store the variable object
	 * @param obj object to associated with the key
	 */
	public void putVariable(String key, Object obj);
	
	/** Returns the Job Variable Map.
	 * @return variable map
	 */
	public Map<String,Object> getVariableMap();
	
	/** Returns the Job Variable Map for use.
	 * @return rw variable map
	 */
	public Map<String,Object> getVariableMapForUse();

	/**
	 * Set the Job Return receipt type.
	 * @param type level of returning receipt to send the client
	 */
	public void setReturnReceiptType(int type);

	/**
	 * Returns the returning receipt level type.
	 * @return receipt type returning to the job creator.
	 */
	public int getReturnReceiptType();
	
	/**
	 * Sets the return server address of the original requester of the job.
	 * @param server address of the original sender
	 */
	public void setReturnServerAddress(String server);
	
	/**
	 * Returns the return server address of the original requester of the job.
	 * @return outgoing server address 
	 */
	public String getReturnServerAddress();
	
	public void setPortNumber(int portNumber);
	
	public int getPortNumber();

	/**
	 * Set the Batch object for this Job.
	 * @param batch Batch object to associate with the Job
	 */
	public void setBatch(Batch batch);
	
	/**
	 * Returns the Batch for this Job.
	 * @return Batch object to associated with this Job. 
	 */
	public Batch getBatch();

	/**
	 * Job-level counterpart of Batch.getComponentBatchObject. The key is used as given.
	 */
	public ComponentBatch getComponentBatchObject(String key);
	
	/**
	 * Returns if the Job is on a Batch.
	 * @return true if this job is on a batch
	 */
	public boolean isOnBatch();

	public void setComponentBatchObject(String key, ComponentBatch co);

	/**
	 * Each overload returns the JobRoute it adds. Properties and a JobRoute.Preference are
	 * optional extras.
	 */
	public JobRoute addRoute(String componentName) throws AspireException;

	public JobRoute addRoute(String componentName, AspireObject properties) throws AspireException;

	public JobRoute addRoute(String componentName, JobRoute.Preference preference) throws AspireException;

	public JobRoute addRoute(String componentName, AspireObject properties, JobRoute.Preference preference) throws AspireException;

	/**
	 * Both nested-route operations throw AspireException and take no argument.
	 */
	public void pushIntoNestedSubJobRoutes() throws AspireException;
	
	public void popFromNestedSubJobRoutes() throws AspireException;

	public void clearRoutes();

	public JobRoute nextRoute();

	public JobRoute peekRoute();

	/**
	 * pushTable is a boolean switch that goes along with the nested sub-job routes object.
	 */
	public void setRouting(AspireObject nestedSubJobRoutes, boolean pushTable) throws AspireException;

	/**
	 * Writes the job as JSON to the given Writer. JobRoute has matching writeJson methods.
	 */
	public void writeJson(Writer w) throws AspireException;

}
