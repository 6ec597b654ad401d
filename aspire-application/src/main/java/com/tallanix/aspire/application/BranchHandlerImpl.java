package com.tallanix.aspire.application;

import com.tallanix.aspire.framework.BranchHandlerBase;
import com.tallanix.aspire.framework.SimpleDigester;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.Component;

/**
 * Branch handler built from the branches configuration of a pipeline or a component:
 * 
 * <branches>
 *    <branch event="onError" pipeline="errors" stage="Stage1" />
 *    <branch event="onComplete" fileName="completed.txt" />
 *    <branch event="onPublish" pipelineManager="IndexPM" batching="true" batchSize="100" batchTimeout="15000"
 *            simultaneousBatches="2" batchPipelineManager="IndexPM" batchPipeline="commit"
 *            batchCompleteStage="Commit" batchMethod="enqueue" />
 * </branches>
 * 
 * branch attributes:
 * 
 * @event - Event label of the branch (required).
 * @pipelineManager - Pipeline manager to send the job to, resolved relative to the source component.
 * @pipeline - Pipeline to send the job to.
 * @stage - Stage of the pipeline to start at.
 * @fileName - File to which every branched job is written as XML.
 * @batching - "true" to group the branched jobs into batches.
 * @batchSize - Number of jobs in a batch (default 10).
 * @batchTimeout - Milliseconds a partly filled batch may sit idle before it is completed (default 15000).
 * @simultaneousBatches - Number of batches filled at the same time (default 2).
 * @batchPipelineManager - Pipeline manager that receives the job of a completed batch.
 * @batchPipeline - Pipeline for the job of a completed batch.
 * @batchCompleteStage - Stage for the job of a completed batch.
 * @batchMethod - "enqueue" or "process" for the job of a completed batch (default "enqueue").
 * @allowRemote - "true" to let enqueued jobs go to a remote node.
 * @localQueueThreshold - Number of jobs queued at the pipeline manager before remote nodes are used (default 30).
 * 
 * Boolean attributes take "true" or "false" only; number attributes take plain integers.
 */
public class BranchHandlerImpl extends BranchHandlerBase {

	public BranchHandlerImpl() {
	}

	/**
	 * Called by the digester at the end of every branch element. The digester looks methods up by
	 * the exact class of the object it passes, so it does not find addBranch(BranchInfo) for a
	 * BranchInfoImpl.
	 */
	public void addBranch(BranchInfoImpl branch) throws AspireException {
		super.addBranch(branch);
	}

	/**
	 * Adds the rules that turn prefix/branches into a BranchHandlerImpl, left on the digester
	 * stack with its source component set, and each prefix/branches/branch into a BranchInfoImpl
	 * added to it. Pipeline manager names are resolved against the source component.
	 * 
	 * @param dig - The digester to add the rules to
	 * @param prefix - Path of the element that holds the branches element, e.g. "/config"
	 * @param sourceComponent - The component the branches belong to (may be null)
	 */
	public static void addBranchDigesterRules(SimpleDigester dig, String prefix, Component sourceComponent) throws AspireException {
		String branches = prefix + "/branches";
		String branch = branches + "/branch";

		dig.addObjectCreate(branches, BranchHandlerImpl.class);
		dig.addObjectArg(branches, 0, sourceComponent);
		dig.addMethodAtBegin(branches, "setSourceComponent", new Class<?>[]{Component.class});

		// Created before the attributes are read, so the attribute rules below call its setters.
		dig.addObjectCreate(branch, BranchInfoImpl.class);

		dig.addFetchStringContent(branch + "/@event", "setEventLabel");
		dig.addFetchStringContent(branch + "/@pipeline", "setPipelineName");
		dig.addFetchStringContent(branch + "/@stage", "setStageName");
		dig.addFetchStringContent(branch + "/@batchPipeline", "setBatchPipelineName");
		dig.addFetchStringContent(branch + "/@batchCompleteStage", "setBatchCompleteStageName");
		dig.addFetchStringContent(branch + "/@batchMethod", "setBatchMethod");
		dig.addFetchBooleanContent(branch + "/@batching", "setBatching");
		dig.addFetchIntegerContent(branch + "/@batchSize", "setBatchSize");
		dig.addFetchIntegerContent(branch + "/@batchTimeout", "setBatchTimeout");
		dig.addFetchIntegerContent(branch + "/@simultaneousBatches", "setSimultaneousBatches");
		dig.addFetchBooleanContent(branch + "/@allowRemote", "setAllowRemote");
		dig.addFetchIntegerContent(branch + "/@localQueueThreshold", "setLocalQueueThreshold");

		// These setters take the source component as their second argument.
		addNameAndComponentRule(dig, branch + "/@pipelineManager", "setPipelineManagerName", sourceComponent);
		addNameAndComponentRule(dig, branch + "/@batchPipelineManager", "setBatchPipelineManagerName", sourceComponent);
		addNameAndComponentRule(dig, branch + "/@fileName", "setFileName", sourceComponent);

		// Pops the BranchInfoImpl and hands it to the handler beneath it.
		dig.addSetNext(branch, "addBranch");
	}

	/**
	 * The component argument is set before the attribute value is fetched, and both are passed
	 * once the attribute ends.
	 */
	private static void addNameAndComponentRule(SimpleDigester dig, String pattern, String method, Component sourceComponent) {
		dig.addObjectArg(pattern, 1, sourceComponent);
		dig.addFetchArg(pattern, 0);
		dig.addMethodAtEnd(pattern, method, new Class<?>[]{String.class, Component.class});
	}
}
