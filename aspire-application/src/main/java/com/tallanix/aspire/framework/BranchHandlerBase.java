package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.BranchHandler;
import com.tallanix.aspire.services.BranchInfo;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.Job;

import java.util.Collection;
import java.util.HashMap;

public class BranchHandlerBase implements BranchHandler {

	/**
	 * Keyed by event label. Adding a second branch with the same label replaces the first.
	 */
	HashMap<String, BranchInfo> branches = new HashMap<String, BranchInfo>();
	Component sourceComponent = null;
	
    /**
     * Returns the component associated with this branch handler.
     * @return Component
     */
	public Component getSourceComponent() {
		return sourceComponent;
	}
    /**
     * Sets the component associated with this branch handler.
     * @param sourceComponent  The source component.
     */
	@Override
	public void setSourceComponent(Component sourceComponent) {
		this.sourceComponent = sourceComponent;		
	}
	
    /**
     * Returns the number of branches in this branch handler.
     * This is the number of named lables, not the sum of
     * counts of <get-branch> elements that may reference
     * the same named label.
     * @return int
     */
	public int getBranchCount() {
		return branches.size();
	}
	
    /**
     * Adds a new branch, keyed by its event label.
     * @param branch - A structure containing information about the branch.
     */
	public void addBranch(BranchInfo branch) throws AspireException {
		

		// The label is required because it is the lookup key. The message names the source
		// component only when one is set.
		if ( branch.getEventLabel() == null ) {
		
			throw new AspireException("aspire.application.BranchHandlerImpl.branch-missing-name",
									"A branch specified in the configuration of pipeline \"%s\" is missing an @event attribute.",
									sourceComponent == null ? null : sourceComponent.getName());
		}
		
			branches.put(branch.getEventLabel(), branch);
	}
	
    /**
     * Returns the branch for a given branch label
     * @param eventLabel - The event label of the branch.
     */
	public BranchInfo getBranch(String eventLabel) {
				
		return branches.get(eventLabel);
	}
	
    /**
     * Returns a collection of all branches associated with this branch handler.
     * @return Collection<BranchInfo>
     */
	public Collection<BranchInfo> getBranches() {
		// Returns the map's live values view, so later addBranch calls show through it.
		return branches.values();
	}
	
	/**
	 * Closes every registered branch. The branches stay in the map afterwards.
	 */
	public void close() {
		
		for ( BranchInfo b : branches.values() ) {
			b.close();
		}
	}

    /**
     * Returns a boolean indicating whether a given Job can be
     * put on a pipeline or process()'ed immediately.
     */
	public boolean canEnqueueOrProcess(String eventLabel) {
    	// True whenever the source component has a branch callback, whatever the label, because
    	// enqueue then bypasses the branch map.
    	return (    (    sourceComponent != null && sourceComponent.getBranchCallback() != null   )
    			 ||  (    branches.containsKey(eventLabel) && branches.get(eventLabel).canEnqueueOrProcess() ) );
    }

	/**
     * Sends a job to another branch. If the source component has a
     * branch callback, the job is handed to that callback instead.
     * @param j - The Job to be placed on the new branch.
     * @param eventLabel - Event Labels define a branch paths.
     */
	public void enqueue(
			Job j,
			String eventLabel) throws AspireException {

		// A branch callback takes precedence over registered branches. The label is passed to it
		// unresolved, so unknown labels do not fail here.
		if ( sourceComponent != null && sourceComponent.getBranchCallback() != null ) {
						
			sourceComponent.getBranchCallback().process(j, eventLabel);
		
		} else {
		
		BranchInfo bi = branches.get(eventLabel);
			
			if ( bi == null ) {
				
				throw new AspireException("aspire.application.BranchHandlerImpl.event-label-not-found",
						"Event label \"%s\" was not found. Component=\"%s\",  Job ID=\"%s\".",
						eventLabel, sourceComponent == null ? null : sourceComponent.getName(), j != null ? j.getJobId().toString() : "null");
			}
		
			bi.enqueueJob(j);

		}
	}

	/**
     * Sends a job to another branch and processes it immediately.
     * @param j - The Job to be sent to the new branch.
     * @param eventLabel - Event Labels define a branch paths.
     */
	public void process(
			Job j,
			String eventLabel) throws AspireException {

	// Unlike enqueue, process never consults the branch callback and always requires a registered
	// label.
	BranchInfo bi = branches.get(eventLabel);
		
		if ( bi == null ) {
			
			throw new AspireException("aspire.application.BranchHandlerImpl.event-label-not-found",
					"Event label \"%s\" was not found. Component=\"%s\",  Job ID=\"%s\".",
					eventLabel, sourceComponent == null ? null : sourceComponent.getName(), j != null ? j.getJobId().toString() : "null" );
		}
	
		bi.processJob(j);

	}

	/**
	 *  Flushes all branches.
	 */
	public void flush() {
		for ( BranchInfo bi : branches.values() ) {
			bi.flush();
		}
		
	}
}
