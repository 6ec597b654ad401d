package com.tallanix.aspire.services;

/**
 * The BranchInfo object contains the information on where to send a Job for a branch.
 */
public interface BranchInfo {

	/**
	 * Gets the event label of this Branch
	 * @return event label
	 */
	public String getEventLabel();

	/**
	 * Sets the event label of this Branch
	 * @param name event label
	 */
	public void setEventLabel(String name);
	
	/**
	 * Gets the name of the pipeline manager component to use for the Branch
	 * @return name of the pipeline manager component or null
	 */
	public String getPipelineManagerName();
	
	/**
	 * Sets the name of the pipeline manager component to use for the Branch
	 * @param pipelineManagerName name of the pipeline manager component
	 * @param parent parent component
	 */
	public void setPipelineManagerName(String pipelineManagerName, Component parent) throws AspireException;
	
	/**
	 * Gets the name of the pipeline manager component to use for the Branch Batch
	 * @return name of the pipeline manager component or null
	 */
	public String getBatchPipelineManagerName();
	
	/**
	 * Sets the name of the pipeline manager component to use for the Branch Batch
	 * @param pipelineManagerName name of the pipeline manager component
	 * @param parent parent component
	 */
	public void setBatchPipelineManagerName(String pipelineManagerName, Component parent) throws AspireException;

	/**
	 * Gets the primary pipeline name
	 * @return name of the configured pipeline
	 */
	public String getPipelineName();
	
	/**
	 * Returns the pipeline manager for the branch
	 */
	public PipelineManager getPipelineManager() throws ComponentUnavailableException;
	
	/**
	 * Returns the pipeline manager for the batch branch
	 */
	public PipelineManager getBatchPipelineManager() throws ComponentUnavailableException;
	
	/**
	 * Sets the primary pipeline name for the branch
	 * @param name of the configured pipeline for the branch
	 */
	public void setPipelineName(String name);
	
	/**
	 * Gets the batch pipeline name
	 * @return name of the configured pipeline
	 */
	public String getBatchPipelineName();
	
	/**
	 * Sets the batch pipeline name for the branch
	 * @param name of the configured pipeline for the branch
	 */
	public void setBatchPipelineName(String name) ;
	
	/**
	 * Gets the batch pipeline destination stage name
	 * @return name of the stage
	 */
	public String getBatchCompleteStageName();
	
	/**
	 * Sets the batch pipeline destination stage name for the branch
	 * @param name of the configured stage for the branch
	 */
	public void setBatchCompleteStageName(String name) ;

	/**
	 * Gets the primary pipeline destination stage name
	 * @return name of the destination stage
	 */
	public String getStageName();
	
	/**
	 * Sets the primary pipeline destination stage name
	 * @param name of the destination stage
	 */
	public void setStageName(String name);
	
	
	/**
	 * Checks if the current branch will allow the component to enqueue or process the current job.
	 * @return if the branch is ready to accept an enqueue or process call
	 */
	public boolean canEnqueueOrProcess();
	
	/**
	 * Enqueue the current job for processing.
	 * @param job add new job to queue for processing
	 * @throws AspireException if error submitting job
	 */
	public void enqueueJob(Job job) throws AspireException;
	
	/**
	 * Sends the current job to be grouped into batches.
	 * @param job job to send
	 * @throws AspireException if error submitting job
	 */
	public void sendBatchJob(Job job) throws AspireException;
	
	/**
	 * Process the current job immediately.
	 * @param job job to process
	 * @throws AspireException if error processing the job
	 */
	public void processJob(Job job)  throws AspireException;
	
	/**
	 * Closes the branch.
	 */
	public void close() ;

	/**
	 * Flushes the batches of this branch only. BranchHandler.flush() covers all branches.
	 */
	public void flush();
}
