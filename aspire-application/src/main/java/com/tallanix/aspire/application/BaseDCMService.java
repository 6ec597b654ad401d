package com.tallanix.aspire.application;

import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobEvent;
import com.tallanix.aspire.services.distributed.DCMService;
import com.tallanix.aspire.services.distributed.RemoteLaunchStatus;
import com.tallanix.aspire.services.distributed.RemoteNode;
import com.tallanix.aspire.services.logging.ALogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The DCM service of a node without distributed communications: used when the settings hold no
 * distributedCommunications element, or when the DCM bundle cannot be loaded. It is never enabled,
 * knows no remote nodes and launches none.
 */
public class BaseDCMService implements DCMService {
	@Override
	public void initialize(AspireApplication app, Element config) throws AspireException {
	}

	@Override
	public void start() throws AspireException {
	}

	@Override
	public void stop() throws IOException {
	}

	/**
	 * Distributed communications are off on this node.
	 */
	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void processJobEvent(JobEvent jobEvent) throws AspireException {
	}

	@Override
	public void registerForReceipt(Job job) {
	}

	@Override
	public boolean isJobRegisteredForReceipt(String jobId) {
		return false;
	}

	@Override
	public Job removeJobRegisteredForReceipt(String jobId) {
		return null;
	}

	/**
	 * Maps "no", "yes" and "full" (in any case) to the Job.RECEIPT_* values; anything else is no receipt.
	 */
	@Override
	public int getReceiptTypeValue(String receiptType) {
		if ("full".equalsIgnoreCase(receiptType))
			return Job.RECEIPT_FULL;
		if ("yes".equalsIgnoreCase(receiptType))
			return Job.RECEIPT_YES;
		return Job.RECEIPT_NO;
	}

	@Override
	public String getReceiptTypeStringValue(int receipt) throws AspireException {
		switch (receipt) {
		case Job.RECEIPT_NO:
			return "no";
		case Job.RECEIPT_YES:
			return "yes";
		case Job.RECEIPT_FULL:
			return "full";
		default:
			throw new AspireException("aspire.application.BaseDCMService.unknown-receipt-type", "Unknown receipt type: %d", receipt);
		}
	}

	/**
	 * No node of its own: the application builds the local node from its admin port.
	 */
	@Override
	public RemoteNode getMyServer() {
		return null;
	}

	@Override
	public int getReceipt() {
		return Job.RECEIPT_NO;
	}

	@Override
	public RemoteLaunchStatus launchRemoteNode(RemoteNode remoteNode, String requester, AspireObject remoteCloudConfig,
			Map<String, String[]> serviceVariables) throws AspireException {
		return null;
	}

	@Override
	public AspireObject getStatus() throws AspireException {
		AspireObject status = new AspireObject("dcm");
		status.setAttribute("enabled", "false");
		return status;
	}

	/**
	 * The application's logger.
	 */
	@Override
	public ALogger getLogger() {
		AspireApplicationImpl application = AspireActivator.getApplicationInstance();
		return application == null ? null : application.getAppComponent();
	}

	@Override
	public RemoteNode getLocalNode() {
		AspireApplicationImpl application = AspireActivator.getApplicationInstance();
		return application == null ? null : application.getMyServer();
	}

	@Override
	public int getConnectionIdleTimeout() {
		return 0;
	}

	@Override
	public List<RemoteNode> getRemoteNodeList(boolean healthyOnly, boolean onlineOnly, boolean blacklistOnly) {
		return new ArrayList<RemoteNode>();
	}

	@Override
	public boolean registerNode(RemoteNode remoteNode) {
		return false;
	}

	@Override
	public boolean enableAutoDetection(boolean enabled) {
		return false;
	}

	@Override
	public RemoteNode getRemoteNodeForResource(String resource, HashSet<RemoteNode> blacklist) {
		return null;
	}
}
