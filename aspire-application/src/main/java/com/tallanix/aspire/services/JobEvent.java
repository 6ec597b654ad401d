package com.tallanix.aspire.services;

/**
 * This is the JobEvent class which is used to communicate job events to an event listener.
 */
public class JobEvent {

	/** The job did not cause an event. */
	public static final int NO_EVENT = 0;
	
	/** The event when there was an unhandled error during the processing. */
	public static final int UNHANDLED_ERROR_EVENT = 0x01;

	/** The event when the job completed successfully. */
	public static final int SUCCESS_EVENT = 0x02;
	
	/** The error message event flag. */
	public static final int ERROR_MESSAGE_EVENT = 0x04;
	
	/** The warning message event flag. */
	public static final int WARNING_MESSAGE_EVENT = 0x08;
	
	/** The info message event flag. */
	public static final int INFO_MESSAGE_EVENT = 0x10;
	
	/** The trace event flag. */
	public static final int TRACE_EVENT = 0x20;
	
	/** The job completed flags is a combination of the standard job completed flags. */
	public static final int JOB_COMPLETED_FLAGS = UNHANDLED_ERROR_EVENT + SUCCESS_EVENT;
	
	/**
	 * By default no event is set.
	 */
	int eventType = NO_EVENT;
	
	/**
	 * Stays null unless a constructor supplies a result.
	 */
	AspireObject result = null;
	Job job;
	String jobId;
	
	/**
	 * Instantiates a new job event, taking the result and id from the job.
	 */

	public JobEvent(Job job, int type) 
	{
		// job must not be null, because getResult() and getJobId() are called on it.
		this.eventType = type;
		this.result = job.getResult();
		this.job = job;
		this.jobId = job.getJobId();
	}
	
	/**
	 * Instantiates a new job event.
	 * @param job job with completion information
	 */
	public JobEvent(Job job, int type, String jobId, AspireObject result) 
	{
		// The values are stored as given, so jobId and result need not match job.
		this.eventType = type;
		this.result = result;
		this.job = job;
		this.jobId = jobId;
	}

	/**
	 * Gets the event type
	 */
	public int getEventType() {
		return eventType;
	}
	
	/**
	 * Sets the event type of this object.
	 * @param type event type to set this in bit field format
	 */
	public void setEventType(int type) 
	{
		this.eventType = type;
	}
	
	/**
	 * Gets the operation result object
	 */
	public AspireObject getResult() {
		return result;
	}
	
	/**
	 * Sets the operation result object
	 */
	public void setResult(AspireObject result) {
		this.result = result;
	}
	
	/**
	 * Gets the Job of the event
	 */
	public Job getJob() {
		return job;
	}
	
	/**
	 * Sets the Job of the event
	 */
	public void setJob(Job job) {
		this.job = job;
	}
	
	/**
	 * Gets the Job ID of the event
	 */
	public String getJobId() {
		return jobId;
	}
	
	/**
	 * Sets the Job ID of the event
	 */
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	
	/**
	 * The switch compares the whole eventType. A combined value such as JOB_COMPLETED_FLAGS (0x01
	 * + 0x02 = 3) therefore yields "UNKNOWN-EVENT".
	 */
	public String getEventTypeString() 
	{
		String typeName = null;
		
		switch(eventType)
		{
		case UNHANDLED_ERROR_EVENT:
			typeName = "UNHANDLED-ERROR-EVENT";
			break;
		case SUCCESS_EVENT:
			typeName = "SUCCESS-EVENT";
			break;
		case ERROR_MESSAGE_EVENT:
			typeName = "ERROR-MESSAGE-EVENT";
			break;
		case WARNING_MESSAGE_EVENT:
			typeName = "WARNING-MESSAGE-EVENT";
			break;
		case INFO_MESSAGE_EVENT:
			typeName = "INFO-MESSAGE-EVENT";
			break;
		case TRACE_EVENT:
			typeName = "TRACE-EVENT";					
			break;
		case NO_EVENT:
			typeName = "NO-EVENT";
			break;
		default:
			typeName = "UNKNOWN-EVENT";
		}
		
		return typeName;
	}
}
