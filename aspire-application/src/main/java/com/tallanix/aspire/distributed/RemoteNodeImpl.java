/*
 * Represents one remote node, identified by IP, port and startup time, and sends it jobs and job
 * receipts as hand-built HTTP/1.1 POST requests over pooled socket channels. Each send method
 * takes a channel from getConnection, writes headers and body through HttpMessageWriter, and reads
 * the reply through HttpMessageReader and getContentFromResponse. After a reply is read, the
 * channel goes back to the pool with returnConnectionToPool; if an IOException occurs, the channel
 * is closed instead. The pool is a LinkedList guarded by poolLock. It is shared with close,
 * getOpenConnections and an IdleConnectionChecker thread, started in the constructor, which closes
 * channels whose checkout stamp is older than the idle timeout.
 */
package com.tallanix.aspire.distributed;

import com.tallanix.aspire.framework.utilities.IPUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.distributed.AspireSocketChannel;
import com.tallanix.aspire.services.distributed.DCMService;
import com.tallanix.aspire.services.distributed.RemoteNode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * Information behind a remote node.
 *
 */
public class RemoteNodeImpl implements RemoteNode{

	//****************************************************************************
	//** Members
	//****************************************************************************
	
	private String id;
	private String ipAddress;
	private int portNumber;
	private String startupTime;
	private String lastConfigurationTime;
	/**
	 * Default is 512 * 1024 = 524288.
	 */
	private int sendBufferSize = 512 * 1024;
	private boolean online = false;
	private boolean blackListed = false;
	private String hostName = null;
	/**
	 * Raised by incrementErrorCount and set back to 0 only when setBlackListed(false) is called.
	 */
	private int errorCount = 0;
	private DCMService dcmService;
	/**
	 * Each instance creates its own checker thread. The thread runs until closed is seen true.
	 */
	private Thread idleConnectionChecker = new Thread(new IdleConnectionChecker());
	
	/**
	 * Guards socketPool and the closed check in the pool methods. The checker thread takes the
	 * same lock while it scans.
	 */
	private ReentrantLock poolLock = new ReentrantLock();
	/**
	 * Used as a stack: push and pop both work at the head, so the channel returned most recently
	 * is handed out first.
	 */
	LinkedList<AspireSocketChannel> socketPool = new LinkedList<AspireSocketChannel>();
	private ByteBufferPool byteBufferPool = new ByteBufferPool();
	private CharBufferPool charBufferPool = new CharBufferPool();
	/**
	 * A HashSet, so adding the same resource name twice keeps a single entry.
	 */
	private HashSet<String> availableResources = new HashSet<String>();
	/**
	 * Once close sets this, returned channels are closed instead of pooled, and the checker loop
	 * ends after its next wake-up.
	 */
	private boolean closed = false;

	/**
	 * The checker thread starts here, so every instance, including those built by
	 * createFromValues, has a live checker from construction on.
	 */
	public RemoteNodeImpl(){
		//Start idle connection checker thread
		this.idleConnectionChecker.start();
	}
	//****************************************************************************
	//** send commands
	//****************************************************************************

	public boolean sendJob(Job job, String pipelineManager, String pipeline, String stage) throws Exception{
		// Arguments are checked before a connection is taken, so a rejected call leaves the pool
		// untouched.
		if(pipelineManager == null)
			throw new AspireException("com.tallanix.aspire.distritibuted.RemoteNode.IllegalArgumentException", "sendJob() method requires a target pipeline manager name. It cannot be null. This is likely a configuration error.");

		if(job.getJobId() == null)
			throw new AspireException("com.tallanix.aspire.distritibuted.RemoteNode.IllegalArgumentException", "sendJob() method requires a valid job ID. It cannot be null.");

		// The cast holds because getConnection builds and returns only AspireSocketChannelImpl
		// instances.
		AspireSocketChannelImpl channel = (AspireSocketChannelImpl)getConnection();	
		try {						
			HttpMessageWriter writer = new HttpMessageWriter(channel.getBaseChannel(), "UTF-8", this.byteBufferPool);
			writer.startHeaders();
			// Only the first leading slash is stripped, so "/pm" gives the request line "POST
			// /job/pm HTTP/1.1".
			writer.write("POST /job/");writer.write(pipelineManager.replaceFirst("^/", ""));writer.write(" HTTP/1.1\r\n");
			writer.write("Host: ");writer.write(ipAddress);;writer.write("\r\n");
			// Carries the id of the local node taken from dcmService. The remote side's own id has
			// the "ip:port" form of getId.
			writer.write("X-Return-Host: ");writer.write(dcmService.getLocalNode().getId());writer.write("\r\n");
			writer.write("X-Job-Id: ");writer.write(job.getJobId());writer.write("\r\n");
			writer.write("X-Receipt: ");writer.write(dcmService.getReceiptTypeStringValue(job.getReturnReceiptType()));writer.write("\r\n");
			// X-Stage is written only inside this branch, so a stage passed without a pipeline is
			// dropped.
			if (pipeline != null) {
				writer.write("X-Pipeline: ");writer.write(pipeline);writer.write("\r\n");
				if (stage != null) {
					writer.write("X-Stage: ");writer.write(stage);writer.write("\r\n");
				}
			}
			writer.endHeaders();
			
			// The job goes out as JSON, followed by a blank line, before endBody closes the
			// message.
			job.writeJson(writer);
			writer.write("\r\n\r\n");
			writer.endBody();
			writer.flush();

			//Check result
			HttpMessageReader reader = new HttpMessageReader(channel.getBaseChannel(), "UTF-8", this.charBufferPool);
			// The status code is looked up under "Response-Code" in the header map that the reader
			// builds from the response.
			HashMap<String, String> headers = reader.readHttpHeaders(HttpMessageReader.HTTP_MESSAGE_TYPE.RESPONSE);
			String responseCode = headers.get("Response-Code");
			// Reading the whole body here leaves the channel positioned at the next message before
			// it goes back to the pool.
			String content = getContentFromResponse(reader, Integer.valueOf(headers.get("Content-Length")));
			// Any code other than "200" (for example "500") is logged. The channel is returned,
			// because its response was fully read, and then the error is thrown.
			if(!responseCode.equals("200")) {
				dcmService.getLogger().error("[RemoteNode] Error received from remote node: %s", content); 
				returnConnectionToPool(channel);
				throw new AspireException("com.tallanix.aspire.distributed.RemoteNode.CannotSendDataToRemoteNode", "An error %s was returned from the remote node while trying to send job to the remote node %s:%d. Error detail is: %s.", responseCode, ipAddress, portNumber, content);
			}
			
			returnConnectionToPool(channel);
			
			return true;
			
		} catch (IOException e) {
			// A failed close is ignored, so the AspireException below reports the original
			// IOException. The channel is not pooled.
			try { channel.close(); } catch (IOException ce) {}
			dcmService.getLogger().error(e, "[RemoteNode] Error while sending job to remote node " + this.getId()); 
			throw new AspireException("com.tallanix.aspire.distributed.RemoteNode.CannotSendDataToRemoteNode", e, "An error occurred while trying to send data to the remote node %s:%d. See stack trace for more details.", ipAddress, portNumber);
		}
	}

	public boolean sendJobSuccessfulReceipt(Job job) throws Exception {
		if(job == null || job.getJobId() == null)
			throw new AspireException("com.tallanix.aspire.distritibuted.RemoteNode.IllegalArgumentException", "sendJobSuccessfulReceipt() method requires a valid job ID. It cannot be null.");
		
		// The receipt type comes from the job's return receipt type. It is resolved before a
		// connection is taken.
		String receiptType = getDCMService().getReceiptTypeStringValue(job.getReturnReceiptType());
		AspireSocketChannelImpl channel = (AspireSocketChannelImpl)getConnection();	
		try {						
			HttpMessageWriter writer = new HttpMessageWriter(channel.getBaseChannel(), "UTF-8", this.byteBufferPool);
			AspireObject doc = job.get();
			
			writer.startHeaders();
			writer.write("POST"); writer.write(" /receipt/success HTTP/1.1\r\n");
			writer.write("Host: ");writer.write(ipAddress);;writer.write("\r\n");
			writer.write("X-Job-Id: ");writer.write(job.getJobId());writer.write("\r\n");
			writer.write("X-Receipt: ");writer.write(receiptType);writer.write("\r\n");
			writer.endHeaders();
			
			// Only a "full" receipt type, in any letter case, sends the job document as the body.
			// Other types send headers only.
			if(receiptType.equalsIgnoreCase("full")) {
				doc.writeJson(writer,AspireObject.PLAIN);
				writer.write("\r\n\r\n");
			}
			
			writer.endBody();
			writer.flush();

			//Check result
			HttpMessageReader reader = new HttpMessageReader(channel.getBaseChannel(), "UTF-8", this.charBufferPool);
			HashMap<String, String> headers = reader.readHttpHeaders(HttpMessageReader.HTTP_MESSAGE_TYPE.RESPONSE);
			String responseCode = headers.get("Response-Code");
			String content = getContentFromResponse(reader, Integer.valueOf(headers.get("Content-Length")));
			// Unlike sendJob, a non-200 reply here is logged and reported as false rather than
			// thrown.
			if(!responseCode.equals("200")) {
				dcmService.getLogger().error("[RemoteNode] An error %s was returned from the remote node while trying to send job successful receipt to the remote node %s:%d. Error detail is: %s.", responseCode, ipAddress, portNumber, content);
				returnConnectionToPool(channel);
				return false;
			}	
			
			returnConnectionToPool(channel);
			
			return true;
			
		} catch (IOException e) {
			try { channel.close(); } catch (IOException ce) {}
			dcmService.getLogger().error(e, "[RemoteNode] Error while sending job to remote node " + this.getId()); 
			throw new AspireException("com.tallanix.aspire.distributed.RemoteNode.CannotSendDataToRemoteNode", e, "An error occurred while trying to send data to the remote node %s:%d. See stack trace for more details.", ipAddress, portNumber);
		}
	}

	public boolean sendJobFailedReceipt(Job job, AspireObject result) throws Exception {
		if(job == null || job.getJobId() == null)
			throw new AspireException("com.tallanix.aspire.distritibuted.RemoteNode.IllegalArgumentException", "sendJobSuccessfulReceipt() method requires a valid job ID. It cannot be null.");
		
		// This method reads the receipt type from the job variable "X-Receipt", not from the
		// return receipt type that sendJobSuccessfulReceipt uses.
		String receiptType = (String)job.getVariable("X-Receipt");
		AspireSocketChannelImpl channel = (AspireSocketChannelImpl)getConnection();	
		try {						
			HttpMessageWriter writer = new HttpMessageWriter(channel.getBaseChannel(), "UTF-8", this.byteBufferPool);
			
			writer.startHeaders();
			writer.write("POST"); writer.write(" /receipt/error HTTP/1.1\r\n");
			writer.write("Host: ");writer.write(ipAddress);;writer.write("\r\n");
			writer.write("X-Job-Id: ");writer.write(job.getJobId());writer.write("\r\n");
			writer.write("X-Receipt: ");writer.write(receiptType);writer.write("\r\n");
			writer.endHeaders();
			
			// With "full", the result object is sent as the body in place of the job document.
			if(receiptType.equalsIgnoreCase("full")) {
				result.writeJson(writer,AspireObject.PLAIN);
				writer.write("\r\n\r\n");
			}
			
			writer.endBody();
			writer.flush();

			//Check result
			HttpMessageReader reader = new HttpMessageReader(channel.getBaseChannel(), "UTF-8", this.charBufferPool);
			HashMap<String, String> headers = reader.readHttpHeaders(HttpMessageReader.HTTP_MESSAGE_TYPE.RESPONSE);
			String responseCode = headers.get("Response-Code");
			String content = getContentFromResponse(reader, Integer.valueOf(headers.get("Content-Length")));
			if(!responseCode.equals("200")) {
				dcmService.getLogger().error("[RemoteNode] An error %s was returned from the remote node while trying to send job failed receipt to the remote node %s:%d. Error detail is: %s.", responseCode, ipAddress, portNumber, content);
				returnConnectionToPool(channel);
				return false;
			}	
			
			returnConnectionToPool(channel);
			
			return true;
			
		} catch (IOException e) {
			try { channel.close(); } catch (IOException ce) {}
			dcmService.getLogger().error(e, "[RemoteNode] Error while sending job to remote node " + this.getId()); 
			throw new AspireException("com.tallanix.aspire.distributed.RemoteNode.CannotSendDataToRemoteNode", e, "An error occurred while trying to send data to the remote node %s:%d. See stack trace for more details.", ipAddress, portNumber);
		}
	}
	
	//****************************************************************************
	//** get message content
	//****************************************************************************
	
	private String getContentFromResponse(HttpMessageReader reader, int contentLength) throws IOException{
		// Hands the header's Content-Length to the reader before any readline call.
		reader.initiateFetchContent(contentLength);
		StringBuffer content = new StringBuffer();
		String contentLine = "";
		// Each line read gets a "\n" appended, so the two lines "a" and "b" come back as "a\nb\n".
		while((contentLine = reader.readline()) != null)
			content.append(contentLine+"\n");
		dcmService.getLogger().debug("Response message received is '%s'", content.toString());
		//Skip whatever is left so no content stays on the buffer.
		reader.skipRemainderOfHttpClause();
		return content.toString();
	}
	
	//****************************************************************************
	//** open and close connections
	//****************************************************************************

	public AspireSocketChannel getConnection() throws AspireException {
		AspireSocketChannelImpl connection = null;
		try {
			// The lock is held only while choosing a pooled channel or creating a new one. It is
			// released before any connect, so a slow connect does not block other callers.
			this.poolLock.lock();
			if(this.socketPool.isEmpty())
				connection = new AspireSocketChannelImpl(this);
			else
				connection = (AspireSocketChannelImpl)this.socketPool.pop();
			
			this.poolLock.unlock();
			
			// A pooled channel that has been closed is replaced by a newly connected one.
			if(connection.isClosed())
				connection = AspireSocketChannelImpl.createAndConnect(this);
			
			if(!connection.isConnected())
				try { connection.connect(); } finally { if (!connection.isConnected()) connection.close(); }

			// Stamped on every checkout. The checker measures idle age from this moment, not from
			// when the channel is returned.
			connection.setTimeStamp();
			return connection;
		} catch (IOException e) {
			throw new AspireException("com.tallanix.aspire.distributed.RemoteNode.CannotEstabishConnectionToRemoteNode", e, 
					"An error ocurred while trying to get a pooled connection to the remote server identified by %s on the port %d.", ipAddress, portNumber);
		}
	}

	public void returnConnectionToPool(AspireSocketChannel connection) throws IOException {
		this.poolLock.lock();
		// After close, a returned channel is closed rather than pooled, so no new idle channels
		// collect.
		if(closed)
			connection.close();
		else
			this.socketPool.push(connection);
		this.poolLock.unlock();
	}

	/**
	 * Closes the idle pooled channels but leaves them in the list. Channels checked out at this
	 * time are closed when returnConnectionToPool receives them.
	 */
	public void close() throws IOException {
		this.poolLock.lock();
		try {
			this.closed = true;
			for(AspireSocketChannel connection : this.socketPool)
				connection.close();
		} finally {
			this.poolLock.unlock();
		}
	}

	//****************************************************************************
	//** resources
	//****************************************************************************

	public Iterator<String> getResourceIterator() {
		// Returns an iterator over the live set with no lock or copy, so adding or clearing
		// resources during iteration affects it.
		return availableResources.iterator();
	}

	public void clearResources() {
		availableResources.clear();
	}

	public void addResource(String resourceName) {
		availableResources.add(resourceName);
	}

	public boolean hasResource(String resourceName) {
		return availableResources.contains(resourceName);
	}
	
	public int getResourceCount(){
		return availableResources.size();
	}

	//****************************************************************************
	//** Object methods
	//****************************************************************************

	@Override
	public String toString() {
		// Tab-separated, for example "host:9000<TAB>T1<TAB>T2" for startup time T1 and last
		// configuration time T2.
		StringBuffer buff = new StringBuffer();
		buff.append(ipAddress);
		buff.append(':');
		buff.append(portNumber);
		buff.append('\t');
		buff.append(startupTime);
		buff.append('\t');
		buff.append(lastConfigurationTime);
		return buff.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares exact classes, so an instance of a subclass never equals an instance of this
		// class.
		if(obj == null || !this.getClass().equals(obj.getClass()))
			return false;
		RemoteNodeImpl other = (RemoteNodeImpl)obj;
		// lastConfigurationTime is not compared, so the same node seen after a reconfiguration
		// stays equal. ipAddress and startupTime on this side must be non-null.
		return this.ipAddress.equals(other.getIpAddress()) &&
			   this.portNumber == other.getPortNumber() &&
			   this.startupTime.equals(other.getStartupTime());
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals and tolerates nulls, which keeps equal nodes
		// hashing alike.
		int result = (ipAddress == null) ? 0 : ipAddress.hashCode();
		result = 31 * result + portNumber;
		result = 31 * result + ((startupTime == null) ? 0 : startupTime.hashCode());
		return result;
	}

	public void incrementErrorCount(){
		this.errorCount++;
	}
	//****************************************************************************
	//** Static methods to build remote nodes
	//****************************************************************************

	public static RemoteNodeImpl createFromValues(int portNumber, String startupTime) throws UnknownHostException{
		// Uses the local machine's IP, and reuses startupTime as the last configuration time.
		// Unlike the other factory, it attaches no DCMService.
		RemoteNodeImpl remoteNode = new RemoteNodeImpl();
		remoteNode.setIpAddress(IPUtilities.getLocalIpAddress());
		remoteNode.setPortNumber(portNumber);
		remoteNode.setStartupTime(startupTime);
		remoteNode.setLastConfigurationTime(startupTime);
		return remoteNode;
	}

	public static RemoteNodeImpl createFromValues(String ipAddress, int portNumber, String startupTime, String lastConfigurationTime, DCMService dcmService){
		RemoteNodeImpl remoteNode = new RemoteNodeImpl();
		remoteNode.setIpAddress(ipAddress);
		remoteNode.setPortNumber(portNumber);
		remoteNode.setStartupTime(startupTime);
		remoteNode.setLastConfigurationTime(lastConfigurationTime);
		remoteNode.setDCMService(dcmService);
		return remoteNode;
	}

	//****************************************************************************
	//** Getters and Setters
	//****************************************************************************

	public void setDCMService(DCMService dcmService){
		this.dcmService = dcmService;
	}

	public DCMService getDCMService(){
		return this.dcmService;
	}
	
	@Override
	public String getHostName() {
		// The host name is resolved once and cached. On UnknownHostException, "localhost" is
		// returned without caching, so the next call tries again.
		if(hostName == null){
			try {
				InetAddress addr = InetAddress.getByName(ipAddress);
				hostName = addr.getHostName();
			} catch(UnknownHostException e) {
				return "localhost";
			} 
		}
		return hostName;
	}
	
	@Override
	public String getId(){
		// Built on first call and cached, for example "host:9000". Later changes to the IP or port
		// do not change an id that was already built.
		if(id == null)
			id = ipAddress + ":" +portNumber;
		return id;
	}

	@Override
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Override
	public int getPortNumber() {
		return portNumber;
	}
	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	@Override
	public String getStartupTime() {
		return startupTime;
	}
	public void setStartupTime(String startupTime) {
		this.startupTime = startupTime;
	}

	@Override
	public String getLastConfigurationTime() {
		return lastConfigurationTime;
	}
	public void setLastConfigurationTime(String lastConfigurationTime) {
		this.lastConfigurationTime = lastConfigurationTime;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	@Override
	public boolean isOnline() {
		return online;
	}
	public void setOnline(boolean online) {
		this.online = online;
	}

	@Override
	public boolean isBlackListed() {
		return blackListed;
	}
	public void setBlackListed(boolean blackListed) {
		// Clearing the blacklist also sets errorCount back to 0. Setting it to true keeps the
		// count.
		if(!blackListed)
			this.errorCount = 0;
		this.blackListed = blackListed;
	}

	public boolean isClosed() {
		return closed;
	}

	public ByteBufferPool getByteBufferPool() {
		return byteBufferPool;
	}

	public CharBufferPool getCharBufferPool() {
		return charBufferPool;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public int getOpenConnections() {
		// Counts only idle channels sitting in the pool; channels that are checked out are not
		// included.
		this.poolLock.lock();
		int openConnections = this.socketPool.size();
		this.poolLock.unlock();
		return openConnections;
	}
	
	//****************************************************************************
	//** Sub Class
	//****************************************************************************
	
	class IdleConnectionChecker implements Runnable{
		/**
		 * Default timeout in milliseconds (120000 = two minutes). Used when no DCMService is
		 * attached at the time run starts.
		 */
		final long DEFAULT_IDDLE_CONNECTION_TIMEOUT = 120000;
		/**
		 * Replaced at the start of run by one third of the timeout.
		 */
		long waitTime = 180000;
	
		@Override
		public void run() {
			long idleConnectionTimeout = DEFAULT_IDDLE_CONNECTION_TIMEOUT;
			if(dcmService != null)
				idleConnectionTimeout = dcmService.getConnectionIdleTimeout();
			// With the default 120000 ms, the checker wakes every 40000 ms. A channel is therefore
			// closed between 120 and 160 seconds after its stamp.
			waitTime = (idleConnectionTimeout/3);
			while(!closed){
				// An interrupt only cuts the sleep short; the scan still runs, and the loop checks
				// closed again.
				try { Thread.sleep(waitTime); } catch (InterruptedException e) {}
				poolLock.lock();
				int index = 0;
				// The index advances only when nothing is removed, because removal shifts the
				// later channels down one position.
				while(index<socketPool.size()){
					AspireSocketChannelImpl current = (AspireSocketChannelImpl)socketPool.get(index);
					if((System.currentTimeMillis()-current.getTimeStamp()) > idleConnectionTimeout){
						socketPool.remove(index);
						try { current.close(); } catch (IOException e) {}
					} else
						index++;
				}
				poolLock.unlock();
			}
		}
	}
}
