/*
 * Holds one remote launch's status as mutable fields (message, progress, status code, server IP
 * and port) that the setters fill in and the RemoteLaunchStatus getters read back.
 */
package com.tallanix.aspire.distributed;

import com.tallanix.aspire.services.distributed.RemoteLaunchStatus;

/**
 *
 * The current status for this remote launch.
 *
 */
public class RemoteLaunchStatusImpl implements RemoteLaunchStatus{

	String message = null;
	int    progress = 0;
	/**
	 * A new status reads NOT_STARTED until setStatus is called.
	 */
	RemoteLaunchStatusCode status = RemoteLaunchStatusCode.NOT_STARTED;
	String serverIP = null;
	String serverPort = null;
	
	/**
	 * Sets message to an empty string, so getMessage returns "" rather than null before any
	 * setMessage call.
	 */
	public RemoteLaunchStatusImpl(){
		message = "";
	}
	/**
	 * Clears only message and progress; status, serverIP and serverPort keep their current values.
	 */
	public void reset(){
		this.message = "";
		this.progress = 0;
	}
	@Override
	public String getMessage() {
		return message;
	}
	public void setMessage(String message){
		this.message = message;
	}
	@Override
	public int getProgress() {
		return progress;
	}
	public void setProgress(int value){
		this.progress = value;
	}
	public void setStatus(RemoteLaunchStatusCode status){
		this.status = status;
	}
	@Override
	public RemoteLaunchStatusCode getStatus() {
		return status;
	}
	public void setServerIP(String serverIP){
		this.serverIP = serverIP;
	}
	@Override
	public String getServerIP() {
		return serverIP;
	}
	public void setServerPort(String serverPort){
		this.serverPort = serverPort;
	}
	@Override
	public String getServerPort() {
		return serverPort;
	}
}
