// Stand-in for the DCM implementation bundle com.tallanix:aspire-dcm-enterprise, which is not part
// of this code: its DCMService.
package com.tallanix.aspire.dcm;

import com.tallanix.aspire.application.BaseDCMService;
import com.tallanix.aspire.distributed.HttpMessage;
import com.tallanix.aspire.distributed.RemoteNodeImpl;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.IPUtilities;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobEvent;
import com.tallanix.aspire.services.PipelineManager;
import com.tallanix.aspire.services.distributed.RemoteLaunchStatus;
import com.tallanix.aspire.services.distributed.RemoteNode;
import com.tallanix.aspire.services.logging.ALogger;

import java.io.IOException;
import java.io.StringReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Element;

/**
 * A DCM service that is enabled, keeps the nodes that registerNode adds, checks a node (online, and
 * its pipeline managers as resources) by asking its DCM port each time the node list is asked for
 * or a node is picked for a resource, keeps the jobs registered for receipts and completes them
 * when their receipts come back, and sends the receipts of the jobs it received. It detects no
 * nodes by itself and launches none.
 * 
 * Settings (children of /settings/distributedCommunications):
 * 
 * @ipAddress - Address of this node, to bind the DCM port to and to give as return host (default: the local host's address).
 * @receipt - Receipt asked for the jobs this node sends: no, yes or full (default yes).
 * 
 * The DCM port is the admin port + 1000.
 * 
 * BaseDCMService, RemoteNodeImpl and the HTTP message classes are private copies in this bundle, so
 * their static state is this bundle's own, and the nodes handed to the application, which casts
 * them to its RemoteNodeImpl, are only those it made (registerNode); the nodes made here (the local
 * node, the return hosts of received jobs) are used through RemoteNode alone.
 */
public class DCMServiceImpl extends BaseDCMService {
	BundleContext bc;
	AspireApplication app;
	String ipAddress;
	int port;
	int receipt = Job.RECEIPT_YES;
	RemoteNodeImpl localNode;
	DCMListener listener;
	Map<String, RemoteNode> nodes = new LinkedHashMap<String, RemoteNode>();
	Map<String, RemoteNode> returnNodes = new HashMap<String, RemoteNode>();
	Map<String, Job> jobsForReceipt = new ConcurrentHashMap<String, Job>();
	AtomicInteger jobsReceived = new AtomicInteger();
	AtomicInteger successReceipts = new AtomicInteger();
	AtomicInteger errorReceipts = new AtomicInteger();

	public DCMServiceImpl(BundleContext bc) {
		this.bc = bc;
	}

	@Override
	public void initialize(AspireApplication app, Element config) throws AspireException {
		this.app = app;
		ipAddress = setting(config, "ipAddress");
		try {
			if (ipAddress == null)
				ipAddress = IPUtilities.getLocalIpAddress();
		} catch (UnknownHostException e) {
			throw new AspireException("aspire.dcm.DCMService.no-ip-address", e, "The address of this node is not known. Set it in distributedCommunications/ipAddress of the settings.");
		}
		if (setting(config, "receipt") != null)
			receipt = getReceiptTypeValue(setting(config, "receipt"));
		port = app.getAdminPort() + 1000;
		String startupTime = app.getMyServer().getStartupTime();
		localNode = RemoteNodeImpl.createFromValues(ipAddress, port, startupTime, startupTime, this);
	}

	String setting(Element settings, String name) throws AspireException {
		String value = app.getNewAXPath("/settings/distributedCommunications/" + name).getString(settings);
		return value.trim().isEmpty() ? null : value.trim();
	}

	@Override
	public void start() throws AspireException {
		try {
			listener = new DCMListener(this, ipAddress, port);
		} catch (IOException e) {
			throw new AspireException("aspire.dcm.DCMService.cannot-listen", e, "Cannot listen on the DCM port %s:%d", ipAddress, port);
		}
		getLogger().info("[DCM] Listening on %s", listener.getAddress());
	}

	@Override
	public void stop() throws IOException {
		if (listener != null)
			listener.close();
		for (RemoteNode node : nodes())
			node.close();
		synchronized (returnNodes) {
			for (RemoteNode node : returnNodes.values())
				node.close();
		}
		if (localNode != null)
			localNode.close();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public ALogger getLogger() {
		return app.getLogger();
	}

	@Override
	public RemoteNode getMyServer() {
		return localNode;
	}

	@Override
	public RemoteNode getLocalNode() {
		return localNode;
	}

	@Override
	public int getReceipt() {
		return receipt;
	}

	@Override
	public int getConnectionIdleTimeout() {
		return 120000;
	}

	@Override
	public RemoteLaunchStatus launchRemoteNode(RemoteNode remoteNode, String requester, AspireObject remoteCloudConfig,
			Map<String, String[]> serviceVariables) throws AspireException {
		throw new AspireException("aspire.dcm.DCMService.launch-not-supported", "This DCM service cannot launch a remote node (%s).", remoteNode.getId());
	}

	//****************************************************************************
	//** nodes
	//****************************************************************************

	List<RemoteNode> nodes() {
		synchronized (nodes) {
			return new ArrayList<RemoteNode>(nodes.values());
		}
	}

	/**
	 * Asks the node for its pipeline managers: a node that answers is online with those as its
	 * resources, one that does not is marked offline.
	 */
	void check(RemoteNode node) {
		synchronized (node) {
			try {
				String resources = DCMListener.request(node.getIpAddress(), node.getPortNumber(), "GET /" + HttpMessage.Type.RESOURCES);
				node.clearResources();
				for (String resource : resources.split("\n"))
					if (!resource.isEmpty())
						node.addResource(resource);
				node.setOnline(true);
			} catch (Exception e) {
				if (node.isOnline())
					getLogger().warn("[DCM] Node %s does not answer: %s", node.getId(), e.getMessage());
				node.setOnline(false);
			}
		}
	}

	@Override
	public boolean registerNode(RemoteNode remoteNode) {
		synchronized (nodes) {
			if (nodes.containsKey(remoteNode.getId()))
				return false;
			nodes.put(remoteNode.getId(), remoteNode);
		}
		check(remoteNode);
		getLogger().info("[DCM] Registered node %s (online: %s)", remoteNode.getId(), remoteNode.isOnline());
		return true;
	}

	@Override
	public List<RemoteNode> getRemoteNodeList(boolean healthyOnly, boolean onlineOnly, boolean blacklistOnly) {
		List<RemoteNode> list = new ArrayList<RemoteNode>();
		for (RemoteNode node : nodes()) {
			check(node);
			if ((healthyOnly && (!node.isOnline() || node.isBlackListed())) || (onlineOnly && !node.isOnline()) || (blacklistOnly && !node.isBlackListed()))
				continue;
			list.add(node);
		}
		return list;
	}

	@Override
	public RemoteNode getRemoteNodeForResource(String resource, HashSet<RemoteNode> blacklist) {
		for (RemoteNode node : nodes()) {
			if (blacklist != null && blacklist.contains(node))
				continue;
			check(node);
			if (node.isOnline() && !node.isBlackListed() && node.hasResource(resource))
				return node;
		}
		return null;
	}

	/**
	 * The node to send receipts to, from the X-Return-Host (address:port) of a received job.
	 */
	RemoteNode getReturnNode(String id) {
		synchronized (returnNodes) {
			RemoteNode node = returnNodes.get(id);
			if (node == null) {
				int colon = id.lastIndexOf(':');
				node = RemoteNodeImpl.createFromValues(id.substring(0, colon), Integer.parseInt(id.substring(colon + 1)),
						DateTimeUtilities.getMinimunISO8601Date(), DateTimeUtilities.getMinimunISO8601Date(), this);
				returnNodes.put(id, node);
			}
			return node;
		}
	}

	//****************************************************************************
	//** jobs and receipts
	//****************************************************************************

	@Override
	public void registerForReceipt(Job job) {
		jobsForReceipt.put(job.getJobId(), job);
	}

	@Override
	public boolean isJobRegisteredForReceipt(String jobId) {
		return jobsForReceipt.containsKey(jobId);
	}

	@Override
	public Job removeJobRegisteredForReceipt(String jobId) {
		return jobsForReceipt.remove(jobId);
	}

	/**
	 * The pipeline managers of this node, one name a line.
	 */
	String getResources() throws AspireException {
		StringBuilder resources = new StringBuilder();
		for (String name : pipelineManagers(null).keySet())
			resources.append(name).append('\n');
		return resources.toString();
	}

	/**
	 * The pipeline managers among the components registered in OSGi, all or the one of that name.
	 */
	Map<String, PipelineManager> pipelineManagers(String name) throws AspireException {
		Map<String, PipelineManager> pipelineManagers = new LinkedHashMap<String, PipelineManager>();
		try {
			ServiceReference[] refs = bc.getServiceReferences(Component.class.getName(), name == null ? null : "(aspireName=" + name + ")");
			for (int i = 0; refs != null && i < refs.length; i++) {
				Object component = bc.getService(refs[i]);
				if (component instanceof PipelineManager)
					pipelineManagers.put((String) refs[i].getProperty("aspireName"), (PipelineManager) component);
			}
		} catch (InvalidSyntaxException e) {
			throw new AspireException("aspire.dcm.DCMService.bad-name", e, "Bad pipeline manager name: %s", name);
		}
		return pipelineManagers;
	}

	/**
	 * A job sent by RemoteNodeImpl.sendJob: rebuilt from its JSON (id, routes, data) and enqueued
	 * into the local pipeline manager. When a receipt is asked for, the job's completion is sent
	 * back to the return host (processJobEvent).
	 */
	String receiveJob(String pipelineManager, HashMap<String, String> headers, String body) throws AspireException {
		PipelineManager pm = pipelineManagers(pipelineManager).get(pipelineManager);
		if (pm == null)
			throw new AspireException("aspire.dcm.DCMService.no-pipeline-manager", "There is no pipeline manager %s on this node.", pipelineManager);

		AspireObject jobJson = AspireObject.createFromJson(null, new StringReader(body));
		String objectName = jobJson.getAttribute("@objectName");
		Job job = app.getNewJob(objectName == null ? null : jobJson.get(objectName), headers.get(HttpMessage.Parameter.JOB_ID));
		if (jobJson.get("routingTable") != null)
			job.setRouting(jobJson.get("routingTable"), "true".equals(jobJson.getAttribute("@routingActive")));

		String receiptType = headers.get(HttpMessage.Parameter.RECEIPT);
		job.setReturnReceiptType(getReceiptTypeValue(receiptType));
		if (job.getReturnReceiptType() != Job.RECEIPT_NO) {
			job.putVariable(HttpMessage.Parameter.RECEIPT, receiptType);
			job.setReturnServerAddress(headers.get(HttpMessage.Parameter.RETURN_HOST));
			job.registerListener(this, JobEvent.JOB_COMPLETED_FLAGS);
		}
		pm.enqueue(job, headers.get(HttpMessage.Parameter.PIPELINE), headers.get(HttpMessage.Parameter.STAGE));
		jobsReceived.incrementAndGet();
		getLogger().info("[DCM] Job %s from %s enqueued to %s", job.getJobId(), headers.get(HttpMessage.Parameter.RETURN_HOST), pipelineManager);
		return String.format("Job %s enqueued to %s\n", job.getJobId(), pipelineManager);
	}

	/**
	 * A received job completed: its receipt goes back to the node that sent it.
	 */
	@Override
	public void processJobEvent(JobEvent jobEvent) throws AspireException {
		Job job = jobEvent.getJob();
		RemoteNode node = getReturnNode(job.getReturnServerAddress());
		try {
			if ((jobEvent.getEventType() & JobEvent.SUCCESS_EVENT) != 0)
				node.sendJobSuccessfulReceipt(job);
			else
				node.sendJobFailedReceipt(job, jobEvent.getResult());
		} catch (Exception e) {
			throw new AspireException("aspire.dcm.DCMService.receipt-not-sent", e, "Cannot send the receipt of job %s to %s", job.getJobId(), node.getId());
		}
	}

	/**
	 * The receipt of a job this node sent: the job registered for it completes, unless it has
	 * completed already.
	 */
	String receiveReceipt(boolean success, HashMap<String, String> headers, String body) throws AspireException {
		String jobId = headers.get(HttpMessage.Parameter.JOB_ID);
		Job job = removeJobRegisteredForReceipt(jobId);
		if (job == null)
			throw new AspireException("aspire.dcm.DCMService.no-job", "No job %s waits for a receipt on this node.", jobId);
		(success ? successReceipts : errorReceipts).incrementAndGet();
		getLogger().info("[DCM] Receipt %s for job %s", success ? HttpMessage.SUCCESS : HttpMessage.ERROR, jobId);
		if (!job.isComplete()) {
			if (success)
				job.setSuccess();
			else {
				job.addErrorMessage(null, "The remote node reported an error for this job. %s", body.trim());
				job.setUnhandledError();
			}
		}
		return String.format("Receipt of job %s taken\n", jobId);
	}

	@Override
	public AspireObject getStatus() throws AspireException {
		AspireObject status = new AspireObject("dcm");
		status.setAttribute("enabled", "true");
		status.setAttribute("listening", listener == null ? "" : listener.getAddress());
		status.setAttribute("receipt", getReceiptTypeStringValue(receipt));
		status.add("jobsReceived", String.valueOf(jobsReceived.get()));
		status.add("jobsWaitingForReceipt", String.valueOf(jobsForReceipt.size()));
		status.push("receipts");
			status.setAttribute("success", String.valueOf(successReceipts.get()));
			status.setAttribute("error", String.valueOf(errorReceipts.get()));
		status.pop();
		status.push("nodes");
		for (RemoteNode node : nodes()) {
			status.push("node");
				status.setAttribute("id", node.getId());
				status.setAttribute("online", String.valueOf(node.isOnline()));
				status.setAttribute("resources", String.valueOf(node.getResourceCount()));
			status.pop();
		}
		status.pop();
		return status;
	}
}
