package com.tallanix.aspire.application.groovy;

import com.tallanix.aspire.application.JobHandlerImpl;
import com.tallanix.aspire.application.Pipeline;
import com.tallanix.aspire.application.PipelineManagerImpl;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.BranchInfo;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobRoute;

/**
 * The JobHandlerImpl class is responsible for branching and error handling calls from each stage
 * for an application. It also handles the approval of routing jobs. This specific job handler is created
 * for jobs from Groovy pipelines.
 *
 */
public class GroovyJobHandler extends JobHandlerImpl
{
    /**
     * Constructor for a Groovy Job Handler
     *
     * @param j Job currently executing on the pipeline
     * @param pipeMgr Pipeline manager for the job
     * @param pipeline Pipeline whose script runs the job
     */
    public GroovyJobHandler(Job j, PipelineManagerImpl pipeMgr, Pipeline pipeline)
    {
        super(j, pipeMgr, pipeline, -1);
    }

    /**
     * The runNested() method runs the pipeline script against the job. Termination, branch and
     * error exceptions from the script are handed to the matching branch, then an onComplete
     * branch is checked, and finally the job's next route is processed.
     *
     */
    @Override
    public void runNested() throws AspireException
    {
        // Cleared first because GroovyJob.or throws after any stage while the flag is set. A flag
        // left over from an earlier run would otherwise stop the script after its first stage.
        job.setTerminate(false);
        BranchInfo bi = null;

        try {
            currentPipeline.runScript(job);
        } catch (AspireException ae) {
            if(ae instanceof GroovyJobTerminationException){
                // Reset so the flag set by the stage does not travel with the job into the
                // onTerminate branch.
                job.setTerminate(false);

                if (processBranch("onTerminate", job)) {
                    return;
                }
            } else if (ae instanceof GroovyJobBranchException){
                // The label must be read before clearBranch(). The branch is cleared so the target
                // pipeline does not throw on it again at once.
                String label = job.getBranch();
                job.clearBranch();

                if (processBranch(label, job)) {
                    return;
                }
            } else{
                // Add the exception to the job.
                job.addErrorException(pipelineManager, ae);

                // Hand the job to an onError branch, if there is one
                if (processBranch("onError", job)) {
                    return;
                }

                // If this job is not handled by a onError handler, set the unhandled error here
                job.setUnhandledError();
            }

            // Reached only when no branch took the job, so unhandled terminations and branches
            // also propagate. For other errors the unhandled-error flag is set first.
            throw ae;
        }

        // Is there a onComplete event to hand the job off to?
        bi = currentPipeline.getBranch("onComplete");
        // onComplete is reached only when the script ran without an exception. If it is taken, the
        // job's next route is left unconsumed.
        if(null != bi &&
                currentPipeline.getBranchHandler().canEnqueueOrProcess("onComplete")) {
            currentPipeline.getBranchHandler().process(job, "onComplete");
            return;
        }

        // Check for job routing
        JobRoute jobRoute = job.nextRoute();

        // With no route left, the method returns normally.
        if(jobRoute != null) {
            // Local or remote job processing
            JobRoute.Preference preference = jobRoute.getPreference();
            // A route with no preference is treated as LOCAL.
            if(preference == null)
                preference = JobRoute.Preference.LOCAL;

            // Process routing locally or remotely based on preference
            boolean successfullyRouted = false;
            switch(preference) {
                case LOCAL:
                    successfullyRouted = processLocalJobRoute(job, jobRoute, false);
                    break;
                // For the PREFER_ cases the preferred side is tried with true, and the other side
                // with false as a fallback.
                case PREFER_LOCAL:
                    successfullyRouted = processLocalJobRoute(job, jobRoute, true);
                    if(!successfullyRouted)
                        successfullyRouted = processRemoteJobRoute(job, jobRoute, false);
                    break;
                case PREFER_REMOTE:
                    successfullyRouted = processRemoteJobRoute(job, jobRoute, true);
                    if(!successfullyRouted)
                        successfullyRouted = processLocalJobRoute(job, jobRoute, false);
                    break;
                case REMOTE:
                    successfullyRouted = processRemoteJobRoute(job, jobRoute, false);
                    break;
            }

            // Every attempt failed, so the job cannot continue and the caller gets the exception.
            if(!successfullyRouted) {
                throw new AspireException("JobHandlerImpl.bad-route",
                        "Cannot route job %s to %s (%s)- the application/component may not exist or may not be running",
                        job.getJobId(), jobRoute.getComponentName(), preference.toString());
            }
        }
    }

    /**
     * This method processes a branch requested for a stage
     *
     * @param label The label of the branch to process
     * @param j The job to process
     * @return True if the branch was found and processed, false otherwise
     * @throws AspireException
     */
    private boolean processBranch(String label, Job j) throws AspireException
    {
        BranchInfo bi = null;
        bi = currentPipeline.getBranch(label);
        // The branch must be configured and the branch handler must accept it. Otherwise false
        // lets the caller fall through.
        if ((bi != null) &&
                currentPipeline.getBranchHandler().canEnqueueOrProcess(
                        label)) {
            currentPipeline.getBranchHandler().process(j, label);
            return true;
        }
        return false;
    }

}
