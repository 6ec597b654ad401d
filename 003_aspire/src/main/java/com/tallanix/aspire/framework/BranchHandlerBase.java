/*
 * Keeps a component's branches keyed by event label and routes jobs to them by label. When the
 * source component has a branch callback, enqueue hands every job to that callback instead, while
 * process always goes to a branch. Close and flush fan out to every stored branch.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.BranchHandler;
import com.tallanix.aspire.services.BranchInfo;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.Job;

import java.util.Collection;
import java.util.HashMap;

/** A holder of branch information for the component */
public class BranchHandlerBase implements BranchHandler 
{
	/**
	 * Keyed by event label; adding a second branch with the same label replaces the earlier one.
	 */
	HashMap<String, BranchInfo>		branches = new HashMap<String, BranchInfo>();
	Component						sourceComponent = null;
		

	@Override
	public Component getSourceComponent() 
	{
		return sourceComponent;
	}

	@Override
	public void setSourceComponent(Component c) 
	{
		sourceComponent = c;
	}

	@Override
	public int getBranchCount() 
	{
		return branches.size();
	}

	public void addBranch(BranchInfo branch) throws AspireException
	{		
		// Unlabelled branches are rejected; the error names the source component only if
		// setSourceComponent was called first, otherwise null.
		if(branch.getEventLabel() == null)
			throw new AspireException("aspire.application.BranchHandlerImpl.branch-missing-name", "A branch specified in the configuration of pipeline \"%s\" is missing an @event attribute.", (sourceComponent == null) ? null : sourceComponent.getName());

		branches.put(branch.getEventLabel(), branch);	

	}

	@Override
	public BranchInfo getBranch(String eventLabel) 
	{
		return branches.get(eventLabel);
	}

	@Override
	public Collection<BranchInfo> getBranches() 
	{
		// HashMap.values() is a live view, so branches added later also show up through a
		// collection obtained earlier.
		return branches.values();
	}

	
	@Override
	public void close() 
	{
		for(BranchInfo b: branches.values())
		{
			b.close();
		}
	}

	@Override
	public boolean canEnqueueOrProcess(String eventLabel) 
	{
		// Since && binds tighter than ||, a source component with a branch callback makes this
		// true for any label, even one with no branch.
		return sourceComponent != null && sourceComponent.getBranchCallback() != null || (branches.containsKey(eventLabel) && branches.get(eventLabel).canEnqueueOrProcess());
		
	}

	@Override
	public void enqueue(Job j, String eventLabel) throws AspireException 
	{
		// The callback takes precedence: the branch map is not consulted, so an unknown label does
		// not throw here.
		if(sourceComponent != null && sourceComponent.getBranchCallback() != null)
		{
			sourceComponent.getBranchCallback().process(j, eventLabel);
			return;
		}
		
		//Get the branch to enqueue into
		BranchInfo bi = branches.get(eventLabel);
		if(bi == null)
			throw new AspireException("aspire.application.BranchHandlerImpl.event-label-not-found", "Event label \"%s\" was not found. Component=\"%s\",  Job ID=\"%s\".", eventLabel, (sourceComponent == null) ? null : sourceComponent.getName(), (j != null) ? j.getJobId().toString() : "null");
				
		//Enqueue to the branch
		bi.enqueueJob(j);		
		
	}
	
	@Override
	public void process(Job j, String eventLabel) throws AspireException 
	{
		//Get the branch to process the job
		BranchInfo bi = branches.get(eventLabel);
		// Unlike enqueue, the callback is ignored here, so an unknown label throws even when a
		// callback exists.
		if(bi == null)
			throw new AspireException("aspire.application.BranchHandlerImpl.event-label-not-found", "Event label \"%s\" was not found. Component=\"%s\",  Job ID=\"%s\".", eventLabel, (sourceComponent == null) ? null : sourceComponent.getName(), (j != null) ? j.getJobId().toString() : "null");
				
		//Process the job on the branch
		bi.processJob(j);			
	}	
	
	@Override
	public void flush() 
	{
		for(BranchInfo bi : branches.values())
			bi.flush();
	}
}
