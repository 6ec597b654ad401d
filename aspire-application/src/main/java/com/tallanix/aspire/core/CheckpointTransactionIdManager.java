package com.tallanix.aspire.core;

/**
 * The CheckpointTransactionIdManager class represents manager associated with the new transactions that 
 * need to be registered
 */
public class CheckpointTransactionIdManager {

	private String serverStartupTime;
	private volatile long count = 0;
	
	public CheckpointTransactionIdManager(String time) {
		this.serverStartupTime = time;
	}

   /**
    * Returns a new increased instance of the CheckpointTransactionId (that consists of an startup time and a counter separated by ';').
    * 
    * @return	a CheckpointTransactionId instance
    */
	public synchronized CheckpointTransactionId getNewTransactionId() {
		// The count starts at 0, so the first id carries counter 1. Ids are unique only within one
		// startup time.
		count++;
		return new CheckpointTransactionId(serverStartupTime, this.count);
	}
	
}
