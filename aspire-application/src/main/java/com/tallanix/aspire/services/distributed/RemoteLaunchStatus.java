package com.tallanix.aspire.services.distributed;

public interface RemoteLaunchStatus {

	public void reset();
	
	String getServerIP();
	
	/**
	 * The port comes back as a String here, while RemoteNode.getPortNumber returns an int.
	 */
	String getServerPort();

	/**
	 * Get Current Launch Status
	 * @return String message
	 */
	String getMessage();

	/**
	 * Get Percent Launch complete
	 * @return int percentage.
	 */
	int getProgress();

	/**
	 * Get the status of the launch
	 * @return
	 */
	RemoteLaunchStatusCode getStatus();
	
	/**
	 * Set the current launch message.
	 * @param message
	 */
	public void setMessage(String message);
	
	/**
	 * Update the progress
	 * @param percent
	 */
	public void setProgress(int percent);
	
	/**
	 * Set the current status
	 * @param status
	 */
	public void setStatus(RemoteLaunchStatusCode status);
	
	/**
	 * A launch moves from NOT_STARTED through IN_PROGRESS to either COMPLETE or FAILED.
	 */
	public enum RemoteLaunchStatusCode {
		NOT_STARTED,
		IN_PROGRESS,
		COMPLETE,
		FAILED
	}
	
	
}
