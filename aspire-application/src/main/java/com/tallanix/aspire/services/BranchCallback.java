/*
 * Callback that is given a job and the name of the branch to send it on.
 */
package com.tallanix.aspire.services;

public interface BranchCallback {
	public void process(Job job, String branch) throws AspireException;
}
