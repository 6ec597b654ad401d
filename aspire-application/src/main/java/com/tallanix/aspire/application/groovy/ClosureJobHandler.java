package com.tallanix.aspire.application.groovy;

import com.tallanix.aspire.application.JobHandlerImpl;
import com.tallanix.aspire.application.Pipeline;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobRoute;
import com.tallanix.aspire.services.Stage;

import groovy.lang.Closure;

import java.util.HashMap;
import java.util.List;

/**
 * Defines a job handler for Aspire groovy script factory
 */
public class ClosureJobHandler extends GroovyJobHandler {
    /**
     * Runs a GroovyJob through a list of scripting stages, giving every closure stage the same
     * variable map as its delegate.
     */
    GroovyJob job;
    List<ScriptingStage> stageList;
    HashMap<String, Object> map;
    JobHandlerImpl.HibernationStatus hibernationStatus = JobHandlerImpl.HibernationStatus.AWAKE;
    int wakeupCount = 0;
    
    /**
     * Defines a job handler for closures
     * @param j
     * @param stageList
     * @param pipeline
     */
    protected ClosureJobHandler(Job j, List<ScriptingStage> stageList, Pipeline pipeline) {
        super(j, pipeline.getPipelineManager(), pipeline);
        this.job = (GroovyJob)j;
        this.stageList = stageList;
        // Registers this handler with the job before the stages are wired up.
        this.job.assignJobHandler(this);

        // One map is shared by all closure stages. If two stages' bindings define the same name,
        // the later stage in the list wins.
        map = new HashMap<String, Object>();
        for(ScriptingStage temp : stageList) {
        	ClosureStage stage = null;
        	Stage actual = temp.getStage();
            // Stages that are not closure stages are left untouched.
            if(actual instanceof ClosureStage) {
            	stage = (ClosureStage)actual;
                // Map everything in global scope (bindings) to
                // the local variables that closures should share.
                // This will overwrite the doc and job variable in every iteration
                // of the loop so that nothing new needs to be created.
                for (Object name: stage.getBinding().getVariables().keySet()) {
                	// Make sure not to overwrite doc and job modified previously
                	if(!("doc".equals(name) || "job".equals(name))) {
	                    map.put((String)name, stage.getBinding().getVariable((String)name));
                	}
                }
                // Adds modifiers to job for use in next closure.
                map.put("doc", job.get());
                map.put("job", job);
                stage.setDelegate(map);
                // Resolve names against the delegate map first
                stage.setResolveStrategy(Closure.DELEGATE_FIRST);
            }
        }
    }
    
    /**
     * runs the handler
     */
    @Override
	public void run() {
        // An AspireException marks the job as an unhandled error and returns before setSuccess.
        try {
	    	this.runNested();
        } catch(AspireException e) {
        	// We should never get here, however in the rare case that we do, we handle it.
            System.err.println(e.getDescription());
    		this.job.setUnhandledError();     // Set job as error
    		return;
    	}
        
        // A job that is hibernated, or only has hibernation requested, is not marked successful
        // here.
        if(!this.isHibernated()) {
        	this.job.setSuccess();
        }
    }
    
    /**
     * Executes a nested handler
     */
    @Override
    public void runNested() throws AspireException {
        this.job.or(this.stageList);
        // A null route means there is nowhere further to send the job, and the method returns
        // normally.
        JobRoute jobRoute = this.job.nextRoute();
        
        if(jobRoute != null){
            JobRoute.Preference preference = jobRoute.getPreference();
            // A route without a preference is handled as LOCAL.
            if(preference == null)
                preference = JobRoute.Preference.LOCAL;
            
            // Attempt to route job based on the specified preference
            boolean successfullyRouted = false;
            switch(preference){
                case LOCAL:{
                    successfullyRouted = processLocalJobRoute(this.job, jobRoute, false);
                } break;//case
                // The PREFER variants try the preferred side first and fall back to the other only
                // if that attempt fails.
                case PREFER_LOCAL:{
                    successfullyRouted = processLocalJobRoute(this.job, jobRoute, true);
                    if(!successfullyRouted)
                        successfullyRouted = processRemoteJobRoute(this.job, jobRoute, false);
                } break;//case
                case PREFER_REMOTE:{
                    successfullyRouted = processRemoteJobRoute(this.job, jobRoute, true);
                    if(!successfullyRouted)
                        successfullyRouted = processLocalJobRoute(this.job, jobRoute, false);
                } break;//case
                case REMOTE:{
                    successfullyRouted = processRemoteJobRoute(this.job, jobRoute, false);
                } break;//case
            }//switch
            
            // Reached only when every attempt allowed by the preference has failed.
            if(!successfullyRouted){
                throw new AspireException(
                        "JobHandlerImpl.bad-route", 
                        "Cannot route job %s to %s " + 
                                "(%s)- the application/component may not exist or may not be running",
                        new Object[]{
                            this.job.getJobId(), jobRoute.getComponentName(), preference.toString()});
            }
        }
    }
    
    @Override
    public synchronized void hibernate() {
        synchronized (this) {
            // Only a request is recorded. A second call while the request is pending or the job is
            // hibernated does nothing.
            if (isHibernated()) {
                return;
            }
            this.hibernationStatus = JobHandlerImpl.HibernationStatus.HIBERNATE_REQUESTED;
        }
    }

    @Override
    public boolean isHibernated() {
        // A pending request already counts as hibernated, so run skips setSuccess as soon as
        // hibernate has been called.
        return (this.hibernationStatus == JobHandlerImpl.HibernationStatus.HIBERNATE_REQUESTED || this.hibernationStatus == JobHandlerImpl.HibernationStatus.HIBERNATED);
    }

    @Override
    public void wake() {
        synchronized (this) {
        }
    }
}
