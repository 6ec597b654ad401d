package com.tallanix.aspire.services.distributed;

import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobEventHandler;
import com.tallanix.aspire.services.logging.ALogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * 
 * The Distributed Computing Mechanism (DCM) service is used to communication
 * with other remote servers.  It enables a mechanism for Aspire to send jobs to run
 * on remote nodes.
 * 
 * 
 */
public interface DCMService extends JobEventHandler {

	/**
	 * Called immediately after constructor.
	 * @param app
	 * @param config
	 * @throws AspireException
	 */
	public void initialize(AspireApplication app, Element config) throws AspireException;
	
	/**
	 * 
	 * @throws AspireException
	 */
	public void start() throws AspireException;
	
	/**
	 * 
	 * @throws IOException 
	 */
	public void stop() throws IOException;
	
	/**
	 * This method returns true if the local node of this service is enabled with DCM.
	 * @return
	 */
	public boolean isEnabled();
	
	/**
	 * 
	 * @param job
	 */
	public void registerForReceipt(Job job);
	
	/**
	 * 
	 * @param jobId
	 * @return
	 */
	public boolean isJobRegisteredForReceipt(String jobId);
	
	/**
	 * 
	 * @param jobId
	 * @return
	 */
	public Job removeJobRegisteredForReceipt(String jobId);

	
	
	/**
	 * This method returns the receipt integer value based on the string name.
	 * @param receiptType
	 * @return
	 */
	public int getReceiptTypeValue(String receiptType);

	/**
	 * This method returns the string name of the receipt based on the integer value
	 * @param receipt
	 * @return
	 * @throws AspireException
	 */
	public String getReceiptTypeStringValue(int receipt) throws AspireException;
	
	
	/**
	 * 
	 * @return
	 */
	public RemoteNode getMyServer();
	
	/**
	 * 
	 * @return
	 */
	public int getReceipt();

	/**
	 * This method will allow the administrative user to launch a remote node.
	 * @param remoteNode - the remote node to launch
	 * @param requester - who initiated the remote launch request
	 * @param remoteCloudConfig - the configuration for the remote cloud computing service.
	 * @param serviceVariables - list of variables & values that should be set to the new service being setup.
	 * @return
	 * @throws AspireException
	 */
	public RemoteLaunchStatus launchRemoteNode(RemoteNode remoteNode,
			String requester, AspireObject remoteCloudConfig, Map<String, String[]> serviceVariables) throws AspireException;

	/**
	 * 
	 * @return
	 * @throws AspireException
	 */
	public AspireObject getStatus() throws AspireException;

	/**
	 * This method will get the logger for the DCMService.
	 * @return
	 */
	public ALogger getLogger();
	
	/**
	 * This method will get the local node information.
	 * @return
	 */
	public RemoteNode getLocalNode();
	
	/**
	 * This method will get the connection idle timeout.
	 * @return
	 */
	public int getConnectionIdleTimeout();
	
	/**
	 * This method returns the list of remote nodes that are registered in DCM 
	 * @param healthyOnly when true will only return the remote nodes that are marked as online AND not blacklisted.
	 * @param onlineOnly when true will only return the remote nodes that are marked as online
	 * @param blacklistOnly when true will only return the remote nodes that are marked as blacklisted
	 */
	public List<RemoteNode> getRemoteNodeList(boolean healthyOnly, boolean onlineOnly, boolean blacklistOnly);

	/**
	 * This method adds the remote node to DCM and remote node list.
	 * @param remoteNode
	 * @return true if the remote node was added to DCM
	 */
	public boolean registerNode(RemoteNode remoteNode);

	/**
	 * This method will enable automatic detection of remote nodes.
	 * @param enabled
	 * @return true if successful, false if dcm is disabled.
	 */
	public boolean enableAutoDetection(boolean enabled);
	
	/**
	 * This method will find a remote node that implements the resource.
	 * @param resource
	 * @param blacklist
	 * @return
	 */
	public RemoteNode getRemoteNodeForResource(String resource, HashSet<RemoteNode> blacklist);
}
