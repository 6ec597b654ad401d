package com.tallanix.aspire.application;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.BranchInfo;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobHandler;
import com.tallanix.aspire.services.JobRoute;
import com.tallanix.aspire.services.Stage;

import java.util.concurrent.RejectedExecutionException;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs one job through the stages of a pipeline on the calling thread, following branches and
 * finally routing the job onward. The job can hibernate between stages and be resumed later
 * through wake().
 */
public class JobHandlerImpl implements JobHandler {
    protected Job job;
    int currentStageIndex;
    protected Pipeline currentPipeline;
    protected PipelineManagerImpl pipelineManager;

    protected static enum HibernationStatus {
        AWAKE,          //Not hibernated
        WAKING,         //Waking from hibernation, during the call to process the next step, prior to going back to "AWAKE"
        HIBERNATE_REQUESTED,  //Request to hibernate is in progress
        HIBERNATED      //Object should NOT be running, except for the single call from the "wake" function
    }
    protected HibernationStatus hibernationStatus = HibernationStatus.AWAKE;
    protected int wakeupCount = 0;

    protected JobHandlerImpl(Job j, PipelineManagerImpl pipeMgr, Pipeline pipeline, int stageIndex) {
        job=j;
        currentPipeline = pipeline;
        currentStageIndex = stageIndex;
        pipelineManager = pipeMgr;
        // From construction on, the job holds a reference back to this handler.
        job.assignJobHandler(this);
    }

    @Override
    public void run() {
        // Health checks are optional, so every health-check callback in this method is guarded on
        // null.
        if (pipelineManager.healthCheckManager!=null) pipelineManager.healthCheckManager.startJob(job);
        try {
            runNested();
        } catch(AspireException e) {
            System.err.println( e.getDescription() );
            job.addErrorException(pipelineManager, e);
            if (pipelineManager.healthCheckManager!=null) pipelineManager.healthCheckManager.jobFailed(job, e);
            job.setUnhandledError();
            return;
        }
        if (pipelineManager.healthCheckManager!=null) pipelineManager.healthCheckManager.jobSuccessful(job);
        // jobSuccessful is reported even for a hibernating job. The job itself is only marked
        // successful when it is neither hibernated nor pending hibernation.
        if (!isHibernated()) job.setSuccess();
    }

    /**
     * Returns normally when the pipeline ends, when a branch hands the job elsewhere, on
     * termination without a handler, or on hibernation. Throws when a failing stage has no onError
     * branch, when a branch target is missing, or when routing fails.
     */
    public void runNested() throws AspireException {
        long timerStart=0, freeMemoryStart = 0;

        // Clears any terminate flag left from an earlier run, so a resumed job does not stop at
        // once.
        job.setTerminate(false);
        // An empty pipeline still enters the loop, so the onComplete and routing step below runs
        // for it.
        while(currentStageIndex < currentPipeline.getStageCount() || currentPipeline.getStageCount() == 0) {
            if (currentPipeline.getStageCount() != 0) {
                Stage stage = null;

                boolean gatherStats = false;
                // The index was not advanced when the job hibernated. This skips re-running that
                // stage and applies only the hibernate, terminate and branch checks below to it.
                if (hibernationStatus==HibernationStatus.WAKING) {
                    //If we just woke up, then don't process the stage, so instead we will go on to check again
                    //whether we were asked to hibernate before moving onto the next stage
                    hibernationStatus = HibernationStatus.AWAKE;
                } else try {
                    // Set per stage, so the catch block records statistics only when timing was
                    // started for this stage.
                    gatherStats = pipelineManager.gatherStatistics;
                    stage = currentPipeline.getStage(currentStageIndex);
                    if (gatherStats) {
                        timerStart = System.currentTimeMillis();
                        freeMemoryStart = Runtime.getRuntime().freeMemory();
                    }
                    stage.process(job);
                    //Collect [some] statistics
                    if (gatherStats) {
                        long timerEnd = System.currentTimeMillis();
                        long freeMemoryEnd = Runtime.getRuntime().freeMemory();
                        // Arguments are success count, failure count, elapsed ms and free-memory
                        // change. Timer 1000 to 1250 gives 250. Free memory 80 MB before and 75 MB
                        // after gives -5 MB; garbage collection can make the change positive.
                        currentPipeline.getStageRef(currentStageIndex).updateStats(1, 0, timerEnd - timerStart, freeMemoryEnd - freeMemoryStart);
                    }

                    //Successful processing - clear the last error stage to stop the error pipeline from accessing it
                    job.putVariable("job.errorPipelineManager", null);
                    job.putVariable("job.errorPipeline", null);
                    job.putVariable("job.errorStage", null);

                } catch(Throwable e1) {
                    //Collect [some] statistics
                    if (gatherStats) {
                        long timerEnd = System.currentTimeMillis();
                        long freeMemoryEnd = Runtime.getRuntime().freeMemory();
                        currentPipeline.getStageRef(currentStageIndex).updateStats(0, 1, timerEnd - timerStart, freeMemoryEnd - freeMemoryStart);
                    }

                    //save the error details in the variables of the job object to be reported if job never recovers from this error
                    job.putVariable("job.errorPipelineManager", pipelineManager.getName());
                    job.putVariable("job.errorPipeline", currentPipeline.getName());
                    job.putVariable("job.errorStage", currentPipeline.getStageName(currentStageIndex));

                    // Any Throwable, Errors included, is converted to an AspireException, so
                    // onError handlers and run() deal with one type.
                    AspireException ae=null;
                    if (e1 instanceof AspireException) ae=(AspireException)e1;
                    else ae=new AspireException(pipelineManager,"aspire.framework.JobHandler.wrap-stage-exception",
                        e1,
                        "Stage \"%s\" from pipeline \"%s\" returned an exception.",
                        new Object[]{currentPipeline.getStageName(currentStageIndex),currentPipeline.getName()});

                    //A failing stage cancels any pending hibernation request
                    hibernationStatus = HibernationStatus.AWAKE;

                    // onError is looked up on the current pipeline only. Without it, the exception
                    // leaves runNested.
                    BranchInfo bi=currentPipeline.getBranch("onError");
                    if (bi!=null) {
                        // stage is still null here when getStage itself threw.
                        job.addErrorException(stage, ae);
                        //we have an error handler
                        if (processBranch(bi)) return;
                        //onError caused the job to move into a new pipeline/stage
                        else continue;
                    } else {
                        throw ae;
                    }
                }

                // Checked only after the stage completed. The index stays on that stage, so a
                // later wake resumes just after it.
                synchronized(this) {
                    if (hibernationStatus==HibernationStatus.HIBERNATE_REQUESTED) {
                        /*
                         * Either a stop was requested by the stage processing which wants to send the data in an async mode
                         * or a wakeup operation requested this the job to hibernate again at the current pipeline & stage.
                         * Either way, the job will exit this function, returning control of this thread to the framework,
                         * until presumably the client of this job does something that wakes this job up
                         */
                        hibernationStatus = HibernationStatus.HIBERNATED;
                        // Leaving with HIBERNATED makes run() skip setSuccess.
                        return;
                    }
                }
                // Terminate is checked before any branch requested by the same stage. Without
                // onTerminate, run() then marks the job successful.
                if(job.getTerminate()) {
                    BranchInfo bi=currentPipeline.getBranch("onTerminate");
                    if (bi==null) {
                        //no termination handler - just stop
                        return;
                    }

                    // Cleared before branching, so the next loop pass does not see the flag again.
                    job.setTerminate(false);
                    if (processBranch(bi)) return;
                    else continue;
                }

                // The label is cleared so it applies once. An unknown label is ignored and
                // processing moves to the next stage.
                if(job.hasBranch()) {
                    //Process a goto statement issued by the stage
                    BranchInfo bi=currentPipeline.getBranch(job.getBranch());
                    job.clearBranch();
                    if(bi != null) {
                        if (processBranch(bi)) return;
                        else continue;
                    }
                    else {
                        //continue on to the next stage.
                        currentStageIndex++;
                    }
                }
                else currentStageIndex++;
            }
            // ===============================================================
            //This is the logic to determine the routing for a job
            // Case #1- the job route destination is part of the job
            //		if route is local BranchInfoImpl should be okay by itself
            //			just push job into local behavior
            //		if route is remote BranchInfoImpl should be okay by itself
            //			push job into remote behavior
            // ===============================================================
            if(currentStageIndex == currentPipeline.getStageCount()) {
                // At the end of the pipeline, onComplete takes priority over the job's route. A
                // branch that only repositions the job restarts the loop at its target.
                BranchInfo bi=currentPipeline.getBranch("onComplete");
                if (bi!=null) {
                    //there is a job complete handler
                    if (processBranch(bi)) return;
                    else continue;
                }
                //determine if the job is a local or a remote route
                JobRoute jobRoute = job.nextRoute();
                // With no route, the job simply completes here.
                if(jobRoute != null) {
                    JobRoute.Preference preference = jobRoute.getPreference();
                    if(preference == null) {
                        // A route without a preference is treated as LOCAL.
                        preference = JobRoute.Preference.LOCAL;
                    }

                    boolean successfullyRouted = false;
                    // The preferred attempt in PREFER_LOCAL and PREFER_REMOTE passes
                    // warningOnFailure=true, so its failure is only a warning before the fallback.
                    // Strict modes and fallbacks record errors.
                    switch(preference) {
                        case LOCAL:
                            //dequeue and route ONLY to local pipeline
                            successfullyRouted = processLocalJobRoute(job, jobRoute, false);
                            break;

                        case PREFER_LOCAL:
                            successfullyRouted = processLocalJobRoute(job, jobRoute, true);
                            if(!successfullyRouted) {
                                //tried to route job to local pipeline without success
                                //dequeue and route ONLY to remote pipeline
                                successfullyRouted = processRemoteJobRoute(job, jobRoute, false);
                            }
                            break;
                        case PREFER_REMOTE:
                            successfullyRouted = processRemoteJobRoute(job, jobRoute, true);
                            if(!successfullyRouted) {
                                //tried to route job to remote pipeline without success
                                //dequeue and route ONLY to local pipeline
                                successfullyRouted = processLocalJobRoute(job, jobRoute, false);
                            }
                            break;
                        case REMOTE:
                            //dequeue and route ONLY to remote pipeline
                            successfullyRouted = processRemoteJobRoute(job, jobRoute, false);
                            break;
                    }
                    if(!successfullyRouted) {
                        // Thrown straight to run(); onError is not consulted for routing failures.
                        throw new AspireException("JobHandlerImpl.bad-route", "Cannot route job %s to %s (%s)- the application/component may not exist or may not be running", job.getJobId(), jobRoute.getComponentName(), preference.toString() );
                    }
                }
                // Routed or not, this pipeline's work on the job ends here.
                return;
            }
        }
    }

    /**
     * Returns true when the branch itself took the job, so the caller must stop. Returns false
     * when it only moved currentPipeline or currentStageIndex, so the caller loops on from there.
     * With only a pipeline name, processing starts at stage 0; with only a stage name, it jumps
     * within the current pipeline. With neither, the position is unchanged.
     */
    protected boolean processBranch(BranchInfo bi) throws AspireException {
        if (bi.canEnqueueOrProcess()) {
            bi.processJob(job);
            return true;
        }
        else {
            //Determine whether to stop at the new location or move on
            //Logic Order: only move the component and stage if specified

            //First set pipeline
            if (bi.getPipelineName()!=null) {
                // The pipeline is switched first, so a stage name is then resolved in the new
                // pipeline.
                Pipeline newPipeline=pipelineManager.getPipeline( bi.getPipelineName() );
                if (newPipeline==null) throw new AspireException("aspire.framework.JobHandler.pipeline-not-found",
                        "The pipeline \"%s\" requested by branch \"%s\" " +
                        "executing within pipeline \"%s\" of pipeline manager \"%s\" is not found.",
                        bi.getPipelineName(), bi.getEventLabel(),currentPipeline.getName(),pipelineManager.getName());
                currentPipeline=newPipeline;
                currentStageIndex=0; //set index back to 0
            }

            //Then set stage
            if (bi.getStageName()!=null) {
                int nsi=currentPipeline.findStage( bi.getStageName() );
                if (nsi<0) throw new AspireException("aspire.framework.JobHandler.stage-not-found",
                        "The stage \"%s\" requested by branch \"%s\" " +
                        "executing within pipeline \"%s\" of pipeline manager \"%s\" is not found.",
                        bi.getStageName(), bi.getEventLabel(),currentPipeline.getName(),pipelineManager.getName());
                currentStageIndex = nsi;
            }
        }
        return false;
    }

    /**
     * Utility method to process job routes to remote pipelines
     *
     * @param job
     * @param jobRoute
     * @param warningOnFailure
     * @return true if successfully routed; false otherwise
     * @throws AspireException
     */
    protected boolean processRemoteJobRoute(Job job, JobRoute jobRoute, boolean warningOnFailure) throws AspireException {
        String pipeline = jobRoute.getComponentName();
        // A fresh branch for each call, allowed to deliver remotely and addressed to the route's
        // component name.
        BranchInfoImpl branch = new BranchInfoImpl();
        branch.setAllowRemote(true);
        branch.setLocalQueueThreshold(0);
        branch.setPipelineManagerName(pipeline, null);
        if(branch.canEnqueueOrProcess()) {
            try {
                branch.enqueueJob(job);
                return true;
            } catch(AspireException ae1) {
                // Only this error code triggers a second attempt at "<name>/Main"; "indexer" is
                // retried as "indexer/Main". Any other failure is reported as is.
                if (ae1.getCode().equalsIgnoreCase("aspire.application.BranchInfoImpl")) {
                    try {
                        //The first try failed, try again with the "Main" component
                        pipeline += "/Main";
                        branch.setPipelineManagerName(pipeline, null);
                        branch.enqueueJob(job);
                        return true;
                    } catch(AspireException ae2) {
                        // The message names the "/Main" address that was tried last.
                        addErrorOrWarningMessage(job, ae2, warningOnFailure, "Cannot route job to remote pipeline: %s", pipeline);
                    }
                } else {
                    addErrorOrWarningMessage(job, ae1, warningOnFailure, "Cannot route job to remote pipeline: %s", pipeline);
                }
            }
        } else {
            addErrorOrWarningMessage(job, null, warningOnFailure, "Cannot route job to remote pipeline: %s", pipeline);
        }
        return false;
    }

    /**
     * Utility method to process job routes to local pipelines
     *
     * @param job
     * @param jobRoute
     * @param warningOnFailure
     * @return true if successfully routed; false otherwise
     * @throws AspireException
     */
    protected boolean processLocalJobRoute(Job job, JobRoute jobRoute, boolean warningOnFailure) throws AspireException {
        String pipeline = jobRoute.getComponentName();
        ServiceTracker st = pipelineManager.getCachedComponentServiceTracker(pipeline);
        if(st!=null) {
            PipelineManagerImpl pm;
            // When the tracked service is not a pipeline manager, or is absent, the lookup is
            // repeated with "/Main" appended.
            if (st.getService() instanceof PipelineManagerImpl) {
                pm = (PipelineManagerImpl)st.getService();
            } else {
                pipeline += "/Main";
                st = pipelineManager.getCachedComponentServiceTracker(pipeline);
                pm = st != null ? (PipelineManagerImpl)st.getService() : null;
            }

            if(pm != null) {
                pm.process(job);
                return true;
            }
        }
        addErrorOrWarningMessage(job, null, warningOnFailure, "Cannot route job to local pipeline: %s", pipeline);
        return false;
    }

    /**
     * A warning is logged at debug level and added to the job as a warning. Otherwise it is logged
     * as an error with the throwable, which may be null, and added as an error. The format and
     * args are passed unformatted.
     */
    protected void addErrorOrWarningMessage(Job j, Throwable t, boolean warning, String format, Object... args) {
        if(warning) {
            pipelineManager.debug(format, args);
            j.addWarningMessage(null, format, args);
        }
        else {
            pipelineManager.error(t, format, args);
            j.addErrorMessage(null, format, args);
        }
    }


    //HIBERNATION/////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Puts the job in a state that means "hibernated", but this function returns immediately.  When the thread that is
     * executing this job next calls "runNested" AND this handler remains in the "hibernated" state, it will actually
     * hibernate.
     *
     * If called multiple times, successive calls are ignored.
     */
    public synchronized void hibernate() {
        synchronized(this) {
            if (isHibernated()) return;

            // This only records the request. runNested acts on it after the running stage
            // completes, and a failing stage cancels it.
            hibernationStatus = HibernationStatus.HIBERNATE_REQUESTED;
        }
    }

    /**
     * Checks whether this job is hibernated or pending hibernation
     * @return True if job is hibernated or pending hibernation, false if job is running normally
     */
    public boolean isHibernated() {
        // AWAKE and WAKING both count as not hibernated.
        return hibernationStatus == HibernationStatus.HIBERNATE_REQUESTED || hibernationStatus == HibernationStatus.HIBERNATED;
    }

    /**
     * Wakes up the thread.  If we get this call and we are actually hibernated:
     *   - set status to "waking"
     *   - call runNested again
     *   - If on the return from runNested, we are still in the "waking" state, then the wake was successful,
     *     but we still want to hibernate at the same place - so we set our state correctly as "hibernated"
     */
    public void wake() {
        synchronized(this) {
            if (!isHibernated()) return;
            //If a call to this thread is requested prior to the actual hibernation request, just cancel the hibernation
            if (hibernationStatus==HibernationStatus.HIBERNATE_REQUESTED) {
                hibernationStatus = HibernationStatus.AWAKE;
                return;
            }

            //Otherwise we need to wake up when executor is ready
            try {
                // Set before scheduling, so the resumed runNested skips the stage that already
                // ran.
                hibernationStatus = HibernationStatus.WAKING;

                // One executor per stage index, created lazily under the map's lock so concurrent
                // wakes share it. It is keyed by index alone, so pipelines share an executor for
                // the same index.
                synchronized(pipelineManager.wakeupThreadExecutors) {
                    // Look to see whether we've got an executor set up for this stage
                    // if not, create it
                    PausableThreadPoolExecutor wakeupThreadPoolExecutor =  pipelineManager.wakeupThreadExecutors.get(currentStageIndex);
                    if(wakeupThreadPoolExecutor == null) {
                        pipelineManager.wakeupThreadExecutors.put(currentStageIndex,  new PausableThreadPoolExecutor(pipelineManager.wakeupMaxThreads,
                                    PipelineManagerImpl.THREAD_KEEP_ALIVE_TIME, pipelineManager.wakeupThreadExecutorsQueue.get(currentStageIndex), pipelineManager.queueTimeout));
                    }
                }

                // Resumes through run(), so health-check and success or error handling apply to
                // the resumed part.
                pipelineManager.wakeupThreadExecutors.get(currentStageIndex).execute(this);
            } catch(RejectedExecutionException ree) {
                // On rejection the job is not resumed and is marked as failed.
                pipelineManager.error(ree, "Cannot wake job - rejected execution exception received. Job is lost (id: %s)", job.getJobId());
                job.addErrorException(pipelineManager, new AspireException(pipelineManager, "JobHandlerImpl.rejected-execution", ree,
                        "Cannot wake job - rejected execution exception received. Job is lost (id: %s)", new Object[]{job.getJobId()}));
                job.setUnhandledError();
            }
            return;
        }
    }
}
