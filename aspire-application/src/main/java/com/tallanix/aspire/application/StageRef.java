package com.tallanix.aspire.application;

import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.ComponentUnavailableException;
import com.tallanix.aspire.services.Stage;

import java.util.concurrent.atomic.AtomicLong;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Holds the OSGi service tracker for one stage of a pipeline and keeps running statistics for it.
 * The counters are atomics so that many threads can call updateStats without a lock.
 */
public class StageRef {
    
    /**
     * The OSGi service tracker used to look up the stage.
     *
     * This is taken from the Service Tracker:
     *
     * ServiceTracker tracks the registration, modification, and unregistration of services matching a specific filter.
     * If a mechanism is needed to make the readd or removal of a tracked service opaque, then consider using ServiceTrackerCustomizer.
     *
     * The following methods are very efficient while the ServiceTracker is tracking:
     *    getService(),
     *    getServiceReference(),
     *    and getServices()
     *
     * In addition, ServiceTracker has some convenience methods which return results based on ServiceTracker API methods:
     *    waitForService(long),
     *    getServiceReferences().
     *
     * However, these convenience methods require constructing arrays or objects which are returned as the result.
     * This may cause undesirable garbage collector activity if called frequently. For "active" usage,
     * it is recommended that the basic methods supplied by ServiceTracker are used rather than the convenience methods.
     *
     * Thread safety
     * ServiceTracker is only partially synchronized to improve the efficiency of getService().
     * In particular, the early notification of service arrivals and departures supplied by the ServiceTrackerCustomizer functions
     * are expected to be single-threaded (this is the normal pattern when listening for service events).
     * However, simultaneous calls to any other method from multiple threads will not corrupt the ServiceTracker,
     * although such use is not recommended. Requesting a service when no service is registered
     * (i.e.,getService() returns null) is an action that requires ServiceTracker to obtain a lock, as does
     * any method in direct support of getService(). In most normal usage of ServiceTracker,
     * null is rarely returned (except early in processing) and thus getService() does not result in lock contention.
     */
    ServiceTracker sTracker = null;
    
    /**
     * The short name rather than the full URI for the stage (e.g., "indexer" not
     * "IndexerStage.myApp") that is being referred to. Note: this must be the
     * localName exactly as it appears in Pipeline.getStageLocalNames(), not a
     * more convenient shortcut.
     */
    String localName;
    
    PipelineManagerImpl pipeMgr = null;
    
    /**
     * Each counter is read on its own in addToStatus, so one report may mix values taken at
     * slightly different moments.
     */
    AtomicLong timeInStage = new AtomicLong();
    AtomicLong okCount = new AtomicLong();
    AtomicLong errorCount = new AtomicLong();
    AtomicLong memoryDiff = new AtomicLong();
    
    /**
     * Creates a stage reference
     * @param localName - The local name of the stage in the pipeline.
     * @throws AspireException
     */
    public StageRef(String localName, PipelineManagerImpl pipeMgr) throws AspireException{
        this.localName = localName;
        this.pipeMgr = pipeMgr;
        // The tracker is looked up once, here. getStage reuses it for every lookup and close
        // releases it.
        this.sTracker = pipeMgr.getComponentServiceTracker(localName);
    }
    
    /**
     * Gets the name of the stage in the pipeline.
     * @return Name of the stage
     */
    public String getLocalName()
    {
        return localName;
    }
    
    /**
     * 
     * @return The pipeline manager name.
     */
    public String getPipelineManagerName(){
    	return this.pipeMgr.getName();
    }
    
    /**
     * Finds the stage
     * @return The stage this reference refers to.
     * @throws ComponentUnavailableException
     */
    public Stage getStage()
            throws ComponentUnavailableException
    {
        //Attempt to get the stage from OSGi:
        Stage s = (Stage)this.sTracker.getService();
        
        //If the service is null, we need to wait for the stage to show up:
        if (s == null){
            //Wait 60 seconds (in milliseconds) for a stage:
            final long TIMEOUT = 60000L;
            // waitForService blocks for up to TIMEOUT milliseconds and returns null if no stage
            // appears in that time.
            try {
                s = (Stage)this.sTracker.waitForService(TIMEOUT);
                if(s == null){
                    // Callers get an exception instead of a null stage, so getStage never returns
                    // null.
                    throw new ComponentUnavailableException(
                            "aspire.framework.StageRef.stage-not-available", 
                            "The stage \"%s\" (from pipeline manager \"%s\") was unavailable from OSGi and timed out after %d seconds.", 
                            new Object[]{
                            		this.getLocalName(),
                            		this.getPipelineManagerName(),
                            		TIMEOUT/DateTimeUtilities.SECONDS(1)
                            });
                }
            } catch (InterruptedException e) {
                //This error is thrown when the service is interrupted.
                throw new ComponentUnavailableException(
                        "aspire.framework.StageRef.stage-not-available", 
                        "The stage \"%s\" (from pipeline manager \"%s\") was unavailable from OSGi and timed out after %d seconds.", 
                        new Object[]{
                        		this.getLocalName(),
                        		this.getPipelineManagerName(),
                        		TIMEOUT/DateTimeUtilities.SECONDS(1)
                        });
            }
        }
        return s;
    }
    
    /**
     * Updates counts and times being spent in the stage.
     * This can be called by several threads simultaneously.
     * 
     * @param ok
     * @param error
     * @param duration
     * @param memoryDiff
     */
    public void updateStats(int ok, int error, long duration, long memoryDiff)
    {
    	// ok and error are treated as flags: any nonzero value adds exactly one. For example, ok=5
    	// still counts once. If both are nonzero in one call, the call counts toward both totals.
    	if(ok != 0){
    		okCount.incrementAndGet();
    	}
    	if(error != 0){
    		errorCount.incrementAndGet();
    	}
    	// Duration and memory difference are always added, even when ok and error are both zero.
    	// Such a call raises the totals but not the count used to divide them.
    	timeInStage.addAndGet(duration);
    	this.memoryDiff.addAndGet(memoryDiff);
    }
    
    /**
     * resets the stage statistics as to place the system in the same 
     * state (statistics wise) as the start (all statistics are zero) 
     */
    void resetStats(){
    	// The four sets are separate steps, so an updateStats running at the same time can leave
    	// some counters nonzero after the reset.
    	okCount.set(0);
    	errorCount.set(0);
    	timeInStage.set(0);
    	memoryDiff.set(0);
    }
    
    /**
     * Adds the information about the stage referenced by this object
     * to the provided status object.
     * 
     * @param status
     * @throws AspireException 
     */
    void addToStatus(AspireObject status, boolean reportStatistics) throws AspireException
    {
        // Every push in this method has a matching pop, and the last pop closes "stage". Keep them
        // balanced when adding elements.
        status.push("stage");
        status.setAttribute("name", this.localName);
        
        if(reportStatistics){
            // The averages divide by okCount + errorCount. For example, time 300 with ok 2 and
            // error 1 gives an average of 100.0.
            long totalCount = this.okCount.get() + this.errorCount.get();
            status.setAttribute("okCount", String.valueOf(this.okCount.get()));
            status.setAttribute("errorCount", String.valueOf(this.errorCount.get()));
            
            status.push("time");
            long time = this.timeInStage.get();
            status.setAttribute("total", String.valueOf(time));
            // With no counted calls the average is written as "0.0", which avoids the NaN or
            // Infinity a double division by zero would give.
            if(totalCount == 0){
                status.setAttribute("average", "0.0");
            } else {
                status.setAttribute("average", String.valueOf(((double) time) / totalCount));
            }
            status.pop();
            
            status.push("memoryDiff");
            long mDiff = this.memoryDiff.get();
            status.setAttribute("total", String.valueOf(mDiff));
            if(totalCount == 0){
                status.setAttribute("average", "0.0");
            } else {
                status.setAttribute("average", String.valueOf(((double) mDiff) / totalCount));
            }
            status.pop();
        }
        status.pop();//stage
    }
    
    /**
     * The null check lets close run even when no tracker was set.
     */
    public void close()
    {
        if ( sTracker != null)
        {
            sTracker.close();
        }
    }
}
