package com.tallanix.aspire.services.distributed;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;

import java.io.IOException;
import java.util.Iterator;

/**
 * 
 * Remote Node is the object to represent other servers that this server can serve jobs to and they will be fetched by
 * the DCMService.
 * 
 * 
 */
public interface RemoteNode {
	
	
	/**
	 * 
	 * @param job
	 * @param receiptType
	 * @param receiptInfo
	 * @param serviceId
	 * @return
	 * @throws Exception
	 */
	public boolean sendJob(Job job, String receiptType, String receiptInfo, String serviceId) throws Exception;
	
	/**
	 * 
	 * @param job
	 * @return
	 * @throws Exception
	 */
	public boolean sendJobSuccessfulReceipt(Job job) throws Exception;
	
	
	/**
	 * 
	 * @param job
	 * @param errorInfo
	 * @return
	 * @throws Exception
	 */
	public boolean sendJobFailedReceipt(Job job, AspireObject errorInfo ) throws Exception;
	
	
	/**
	 * 
	 * @return
	 */
	public AspireSocketChannel getConnection() throws AspireException;

	/**
	 * 
	 * @param channel
	 */
	public void returnConnectionToPool(AspireSocketChannel channel) throws IOException;
	
	/**
	 * Both this and returnConnectionToPool can throw IOException. A channel obtained from
	 * getConnection is meant to be handed back through returnConnectionToPool.
	 */
	public void close() throws IOException;
	
	
	/**
	 * This method should return an iterator of the array list of services available in the remote node.
	 * @return
	 */
	public Iterator<String> getResourceIterator();
	
	/**
	 * This method should clear all the available services in the remote node.
	 */
	public void clearResources();
	
	/**
	 * This method should add a services to the available services in the remote node.
	 * @param remoteResource
	 */
	public void addResource(String remoteResource);
	
	/**
	 * This method checks whether the remote node has the resource.
	 * @param resource
	 */
	public boolean hasResource(String resource);
	
	/**
	 * Get the number of resources that are registered for this node.
	 * @return
	 */
	public int getResourceCount();
	
	/**
	 * No matching getter or reset appears on this interface, so reading or using the count is left
	 * to the implementation. Nodes are also kept in the HashSet blacklist passed to
	 * DCMService.getRemoteNodeForResource, so membership there follows the implementation's equals
	 * and hashCode.
	 */
	public void incrementErrorCount();
	
	/**
	 * Get the remote node host machine name
	 * @return
	 */
	public String getHostName(); 
	
	/**
	 * Get the remote node id (machinename:portnumber) used for lookup in hashmaps.
	 * @return
	 */
	public String getId();
	
	/**
	 * Get the remote node ip address
 	 * @return
	 */
	public String getIpAddress();
	
	/**
	 * Get the port number
	 * @return
	 */
	public int getPortNumber();
	
	/**
	 * Check if the remote node is online
	 * @return
	 */
	public boolean isOnline();
	
	/**
	 * Check if the remote node as been blacklisted
	 * @return
	 */
	public boolean isBlackListed();
	
	/**
	 * Set if the remote node is online
	 * @param online
	 */
	public void setOnline(boolean online);
	
	/**
	 * Get the startup time of the remote node.
	 * @return
	 */
	public String getStartupTime();
	
	/**
	 * Get the last config refresh time or element/log details from the remote node.
	 * @return
	 */
	public String getLastConfigurationTime();
}
