package com.tallanix.aspire.core;

/**
 * The CheckpointTransactionId class represents the transaction id information that has all the necessary information
 * to associate the entry to an specific start time for the checkpoint manager and an increasing counter
 */
public class CheckpointTransactionId implements Comparable<CheckpointTransactionId> {

	private String serverStartupTime;
	private long numericId;

    /**
     * Constructs a new CheckpointTransactionId with the startup time and the counter parameter
     * 
     * @param serverStartupTime	a string representing the startup time of the CheckpointManager 
     * @param numericId 		a long number representing the transaction counter
     * 
     */
	public CheckpointTransactionId(String serverStartupTime, long numericId) {
		this.serverStartupTime 	= serverStartupTime;
		this.numericId			= numericId; 
	}

    /**
     * Constructs a new CheckpointTransactionId from its string form
     * 
     * @param transactionId	a string representing the startup time and counter separated by a ';' 
     * 
     */
	public CheckpointTransactionId(String transactionId) {
		// Expects "startup;counter". For example, "S;42" gives startup "S" and counter 42. A
		// string without ';' or with a non-numeric counter throws.
		String transactionParts[] = transactionId.split(";");
		this.serverStartupTime 	= transactionParts[0];
		this.numericId			= Long.parseLong(transactionParts[1]); 
	}
	
    /**
     * Returns the server startup time of this CheckpointTransactionId.
     * 
     * @return	the server startup time of this CheckpointTransactionId
     */
	public String getServerStartupTime() {
		return serverStartupTime;
	}
	
    /**
     * Returns the transaction counter of this CheckpointTransactionId.
     * 
     * @return	the transaction counter of this CheckpointTransactionId
     */
	public long getTransactionNumericId() {
		return numericId;
	}

    /**
     * Returns the checkpoint transaction id as string of this CheckpointTransactionId.
     * 
     * @return	the server startup time and the counter separated by a ';'
     */
	@Override
	public String toString() {
		// Same form the String constructor parses, so the two round-trip.
		return this.serverStartupTime + ";" + this.numericId;
	}

    /**
     * Compares this CheckpointTransactionId with another transaction id
     * 
     * @param transactionId	a CheckpointTransactionId element
     * 
     * @return 0 if it is the exact same transaction, 1 if this transaction is newer, -1 if it is older
     */
	@Override
	public int compareTo(CheckpointTransactionId transactionId) {
		// Startup times compare as text, so runs order correctly only while that text sorts
		// chronologically. Within one run, the counter decides. Returns only -1, 0 or 1.
		if(this.serverStartupTime.compareTo(transactionId.getServerStartupTime()) > 0) {
			return 1;
		} else if(this.serverStartupTime.compareTo(transactionId.getServerStartupTime()) < 0) {
			return -1;
		} else {
			if(this.numericId > transactionId.getTransactionNumericId()) {
				return 1;
			} else if(this.numericId < transactionId.getTransactionNumericId()) {
				return -1;
			} else {
				return 0;
			}
		}
	}
	
}
