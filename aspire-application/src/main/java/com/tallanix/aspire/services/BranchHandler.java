package com.tallanix.aspire.services;

import java.util.Collection;

/**
 * A BranchHandler is what a component will call to pass a job on to its branches.
 */
public interface BranchHandler {
	
	/**
	 * Get the Branch's parent/source Component
	 * @return set parent Component
	 */
	public Component getSourceComponent();
	
	/**
	 * Set the Branch's parent/source Component
	 * @param sourceComponent parent/source Component
	 */
	public void setSourceComponent(Component sourceComponent);

	/**
	 * Return the number of Branches of the branch handler
	 * @return number of Branches
	 */
	public int getBranchCount();
	
	/**
	 * Get the BranchInfo object based on the branch name.
	 * @param branchName branch name
	 * @return branch information
	 */
	public BranchInfo getBranch(String branchName);
	
	/**
	 * Get the collection of the Branches
	 * @return Collection of Branches
	 */
	public Collection<BranchInfo> getBranches();
	
	/**
	 * Shutdown the Branch handler
	 */
	public void close();

	/**
	 * Checks if can enqueue or process is true so that the component can know if it
	 * should continue sending documents.
	 * 
	 * @param branchName branch to check
	 * @return true if it is ok to send jobs to this Branch
	 */
	public boolean canEnqueueOrProcess(String branchName);

	/**
	 * Enqueue the job for processing on the given branch.
	 * @param job add new job to queue for processing
	 * @param branchName branch to send job for batching/processing
	 * @throws AspireException if error submitting to queue
	 */
	public void enqueue(Job job, String branchName) throws AspireException;

	/**
	 * Process the job immediately on the given branch without enqueueing it.
	 * 
	 * @param job job to process
	 * @param branchName branch to send job for batching/processing
	 * @throws AspireException if error processing the job
	 */
	void process(Job job, String branchName) throws AspireException;

	/** 
	 * Flush all batches belonging to the branches.
	 */
	void flush();
}
