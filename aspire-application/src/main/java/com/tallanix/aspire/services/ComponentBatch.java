/*
 * Per-component batch state. It is stored and found by component name through
 * Batch.setComponentBatchObject and getComponentBatchObject.
 */
package com.tallanix.aspire.services;

public interface ComponentBatch {
	public void open() throws AspireException;
	public void close() throws AspireException;
	public void process(Job job) throws AspireException;
	public void reset() throws AspireException;
	public void creatorCloseEvent(Batch batch) throws AspireException;
}
