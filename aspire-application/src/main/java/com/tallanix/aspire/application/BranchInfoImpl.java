package com.tallanix.aspire.application;

import com.tallanix.aspire.distributed.RemoteNodeImpl;
import com.tallanix.aspire.framework.BatchFactory;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.FileUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Batch;
import com.tallanix.aspire.services.BranchInfo;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.ComponentManager;
import com.tallanix.aspire.services.ComponentUnavailableException;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.PipelineManager;
import com.tallanix.aspire.services.ServiceUtils;
import com.tallanix.aspire.services.distributed.DCMService;
import com.tallanix.aspire.services.distributed.RemoteNode;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashSet;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Allow branching to a pipeline manager, flat file, or both.
 */
public class BranchInfoImpl implements BranchInfo{

    /**
     * Event label for the branch
     */
    String eventLabel;
    /**
     * Resolved path of the pipeline manager for ordinary jobs. When set with a current component,
     * it is canonical relative to that component. While null, getPipelineManager returns null.
     */
    String pipelineManagerName;
    ServiceTracker pipeMgrTracker;
    String pipelineName;
    String stageName;
    
    /**
     * Opened by setFileName and closed only by close. While non-null, every branched job is
     * appended to it as its id followed by indented XML.
     */
    PrintWriter outputFile = null;
    String fileName;
    /**
     * Set only by close and never cleared. The idle checker thread keeps looping until it becomes
     * true.
     */
    boolean closed = false;
    
    /**
     * Whether completed batch jobs are enqueued or processed
     */
    public String getBatchMethod() {
        return batchMethod;
    }
    public void setBatchMethod(String batchMethod) {
        this.batchMethod = batchMethod;
    }
    
    public String getEventLabel() {
        return eventLabel;
    }
    public void setEventLabel(String eventLabel) {
        this.eventLabel = eventLabel;
    }

    // Tracks the batch pipeline manager service
    ServiceTracker pipeBatchMgrTracker;

    /** Completed batch pipeline info */
    String batchPipelineName;
    
    String batchStageName;
    /**
     * sendBatchJob accepts only "enqueue" and "process"; any other value makes it throw.
     */
    String batchMethod = "enqueue";
    String batchPipelineManagerName;
    
    boolean batching = false;
    
    int batchSize = 10;
    /**
     * Milliseconds a partly filled batch may sit idle before it is completed. The idle checker
     * also scans every batchTimeout / 5 ms, so 15000 gives a 3000 ms scan period.
     */
    int batchTimeout = 15000;
    int simultaneousBatches = 2;
    /**
     * Always between 0 and simultaneousBatches - 1, because addBatchToJob advances it modulo
     * simultaneousBatches.
     */
    int currentBatchIndex = 0;
    /**
     * Created by the first addBatchToJob with simultaneousBatches slots. A null slot has no open
     * batch.
     */
    Batch[] batchObjects = null;
    Thread idleTimeChecker = null;

    // Allow remote processing to occur.  If the pipeline manager for
    // the branch does not resolve locally, or its queue has reached
    // the local threshold, enqueued jobs are sent to a remote node
    // via distributed communications.
    boolean allowRemote = false;
    
    // This is a threshold for how many jobs need to be queued at this
    // pipeline manager before we consider sending the job to a remote
    // node. Below that value, the job is enqueued locally.
    int localQueueThreshold = 30;
    
    public void setAllowRemote( boolean allowRemote ) { this.allowRemote = allowRemote; }
    public boolean isAllowRemote(){ return allowRemote; }
    public int getLocalQueueThreshold() { return localQueueThreshold; }
    public void setLocalQueueThreshold(int localQueueThreshold) {
        this.localQueueThreshold = localQueueThreshold;
    }
    
    
    public String getPipelineManagerName() {
        return pipelineManagerName;
    }
    /**
     * A ComponentManager resolves the name relative to itself; any other component resolves it
     * relative to its parent (its name plus "/.."). The tracker is only created when the component
     * has a factory, so without one getPipelineManager returns null even though the name is set.
     */
    public void setPipelineManagerName(String pipelineManager, Component currentComponent) throws AspireException {
        if (currentComponent == null) {
            // No current component, use the name as given.
            this.pipelineManagerName = pipelineManager;
        } else {
            String outPipelineManagerPath = null;
            if (currentComponent instanceof ComponentManager) {
                outPipelineManagerPath = FileUtilities.makePathCanonical(currentComponent.getName(),  pipelineManager);
            } else {
                outPipelineManagerPath = FileUtilities.makePathCanonical(currentComponent.getName() +"/..",  pipelineManager);
            }
            this.pipelineManagerName = outPipelineManagerPath;

            if (currentComponent.getComponentFactory() != null){
                // Used for live components
                pipeMgrTracker = ServiceUtils.getComponentServiceTracker(
                        currentComponent.getComponentFactory().getBundleContext(), outPipelineManagerPath );
            }
        }

    }
    
    public String getBatchPipelineManagerName() {
        return batchPipelineManagerName;
    }
    /**
     * Same resolution and tracker rules as setPipelineManagerName, applied to the batch pipeline
     * manager.
     */
    public void setBatchPipelineManagerName(String batchPipelineManager, Component currentComponent) throws AspireException {
        if (currentComponent == null) {
            // No current component, use the name as given.
            this.batchPipelineManagerName = batchPipelineManager;
        } else {
            String outPipelineManagerPath = null;
            if (currentComponent instanceof ComponentManager) {
                outPipelineManagerPath = FileUtilities.makePathCanonical(currentComponent.getName(),  batchPipelineManager);
            } else {
                outPipelineManagerPath = FileUtilities.makePathCanonical(currentComponent.getName() +"/..",  batchPipelineManager);
            }
            this.batchPipelineManagerName = outPipelineManagerPath;

            if (currentComponent.getComponentFactory() != null){
                // Used for live components
                pipeBatchMgrTracker = ServiceUtils.getComponentServiceTracker(
                        currentComponent.getComponentFactory().getBundleContext(), outPipelineManagerPath );
            }
        }

    }
    
    
    /**
     * The file is opened here rather than on first write; PrintWriter creates it or truncates an
     * existing one. The name is stored before the open, so it stays set even if the open fails.
     */
    public void setFileName(String fileName, Component currentComponent) throws AspireException {
        this.fileName = fileName;
        try {
            this.outputFile = new PrintWriter(fileName);
        } catch (FileNotFoundException e) {
            throw new AspireException(currentComponent, "aspire.application.BranchInfoImpl.branch-file-not-found", e, 
                    "Unable to locate file name (%s) specified in <branches>/<branch> branch handler.", fileName);
        }
    }

    public String getPipelineName() {
        return pipelineName;
    }
    public void setPipelineName(String pipelineName) {
        this.pipelineName = pipelineName;
    }
    public String getBatchPipelineName() {
      return batchPipelineName;
    }
    public void setBatchPipelineName(String batchPipelineName)  {
        this.batchPipelineName = batchPipelineName;
    }

    public String getStageName() {
        return stageName;
    }
    public void setStageName(String stageName) {
        this.stageName = stageName;
    }
    public String getBatchCompleteStageName() {
      return batchStageName;
    }
    public void setBatchCompleteStageName(String batchStageName)  {
        this.batchStageName = batchStageName;
    }


    /**
     * Only checks that a name or a file is configured. A name without a live tracker still passes,
     * but getPipelineManager then returns null.
     */
    public boolean canEnqueueOrProcess(){
        return (pipelineManagerName != null || outputFile != null);
    }
    
    /**
     * Enqueues the job
     */
	public void enqueueJob(Job j) throws AspireException {
		// Order is file output, then batch membership, then local or remote enqueue, so the file
		// gets the job even if the enqueue later throws.
		PipelineManager pm = null;

		// Write the job data to the output file, if one is configured.
		if( outputFile != null ){
			outputFile.printf("Job %s:\n", j.getJobId() );
			AspireObject data = j.get();
			if( data != null ) {
				// Indented XML for readability
				outputFile.println(data.toXmlString(AspireObject.PRETTY));
			}
			outputFile.flush();
		}
		
		// The job is added to its batch before it reaches the pipeline manager.
		if(batching) {
		    this.addBatchToJob(j);
		}

		// If remote is allowed and the local queue has reached the
		// threshold, or there is no local pipeline manager, send the
		// job to a remote node instead.
		boolean tryRemote = false;
		pm = getPipelineManager();
		if( pm != null ){
		    // The local queue is bypassed only when remote is allowed, DCM is enabled and the
		    // queue is at or past the threshold. With the default of 30, a job arriving while 30
		    // are queued goes remote; at 29 it is enqueued locally.
		    if(isAllowRemote() && dcmEnabled() && pm.getEnqueuedJobCount() >= getLocalQueueThreshold()){
    			if( isAllowRemote() ) {
    				tryRemote = true;
    			}
    		}else {
    			pm.enqueue(j, pipelineName, stageName);
    			tryRemote = false;
    		}
    	}else{
    		// With no local pipeline manager, the job goes remote whenever remote is allowed,
    		// without checking DCM first. If DCM is disabled, enqueueJobRemote returns false and
    		// the dcm-disabled error below is thrown.
    		if( isAllowRemote() ) {
    			tryRemote = true;
    		}
    	}
		
		if( tryRemote ){
		    
		    boolean response = enqueueJobRemote(j);
		    if(!response) {
		        AspireException ae = new AspireException("com.tallanix.aspire.distributed.dcm-disabled", "Cannot enqueue job remotely. Distributed Communications Manager is not online.");
		        throw ae;
		    }
		}

		// Reached only when nothing could take the job. The error is attached to the job before
		// throwing, so it is recorded there as well.
		if( pm == null && outputFile == null & !isAllowRemote() ){
			AspireException ae = new AspireException(
				"aspire.application.BranchInfoImpl.null-pipeline-manager",
				"Unable to process job to null pipeline manager (pipeline: %s, stage: %s)",
				pipelineName, stageName
			);
			j.addErrorException(AspireActivator.getApplicationInstance().getAppComponent(), ae);
			throw ae;
		}
	}

	/**
	 * This method decides on the default action needed when a completebatch job
	 * is ready to be branched. It will either be enqueued or processed
	 */
	public void sendBatchJob(Job j) throws AspireException {
	  // Case-sensitive match against the configured method, whose default is "enqueue".
	  if("enqueue".equals(batchMethod)) {
	    this.enqueueBatchJob(j);
	  }else if("process".equals(batchMethod)) {
	    this.processBatchJob(j);
	  }else {
	    throw new AspireException("com.tallanix.aspire.application.BranchInfoImpl", "Could not send completed batch job because '%s' was not recognized as a vaild branch method.", batchMethod);
	  }
	}
	
	/**
	 * Will process a completed batch job
	 * @param j completed batch job to process
	 * @throws AspireException
	 */
	public void processBatchJob(Job j) throws AspireException {
    // Order is process, then file output, then the null-manager check. The file therefore gets the
    // job even when no batch pipeline manager exists and the call then throws.
    PipelineManager pm = null;
    pm = getBatchPipelineManager();
    if( pm != null ){
      pm.process(j, batchPipelineName, batchStageName);
    }
    
    // Write the job data to the output file, if one is configured.
    if( outputFile != null ){
      outputFile.printf("Job %s:\n", j.getJobId() );
      AspireObject data = j.get();
      if( data != null ) {
        // Indented XML for readability
        outputFile.println(data.toXmlString(AspireObject.PRETTY));
      }
      outputFile.flush();
    }

    if( pm == null ){
      AspireException ae = new AspireException(
          "aspire.application.BranchInfoImpl.null-pipeline-manager",
          "Unable to process job to null pipeline manager (pipeline: %s, stage: %s)",
          pipelineName, stageName
          );
      throw ae;
    }
	}
	
	/**
	 * Will enqueue a completed batch job
	 * @param j completed batch job to enqueue
	 * @throws AspireException
	 */
	 public void enqueueBatchJob(Job j) throws AspireException {
	    // Same flow as enqueueJob, but against the batch pipeline manager and the batch pipeline
	    // and stage. The job is not added to a batch again.
	    PipelineManager pm = null;
	    
	    // Write the job data to the output file, if one is configured.
	    if( outputFile != null ){
	      outputFile.printf("Job %s:\n", j.getJobId() );
	      AspireObject data = j.get();
	      if( data != null ) {
	        // Indented XML for readability
	        outputFile.println(data.toXmlString(AspireObject.PRETTY));
	      }
	      outputFile.flush();
	    }
	    
	    // If remote is allowed and the local queue has reached the
	    // threshold, or there is no local pipeline manager, send the
	    // job to a remote node instead.
	    boolean tryRemote = false;
	    pm = getBatchPipelineManager();
	    if( pm != null ){
	      if(isAllowRemote() && dcmEnabled() && pm.getEnqueuedJobCount() >= getLocalQueueThreshold()){
	        if( isAllowRemote() ) {
	          tryRemote = true;
	        }
	      }else {
	        pm.enqueue(j, batchPipelineName, batchStageName);
	        tryRemote = false;
	      }
	    }else{
	      if( isAllowRemote() ) {
	        tryRemote = true;
	      }
	    }
	    
	    if( tryRemote ){
	      boolean response = enqueueBatchJobRemote(j);
	      if(!response) {
	        AspireException ae = new AspireException("com.tallanix.aspire.distributed.dcm-disabled", "Cannot enqueue job remotely. Distributed Communications Manager is not online.");
	        j.addErrorException(AspireActivator.getApplicationInstance().getAppComponent(), ae);
	        throw ae;
	      }
      }
	    
	    if( pm == null && outputFile == null & !isAllowRemote() ){
	      AspireException ae = new AspireException(
	          "aspire.application.BranchInfoImpl.null-pipeline-manager",
	          "Unable to process job to null pipeline manager (pipeline: %s, stage: %s)",
	          pipelineName, stageName
	          );
	      j.addErrorException(AspireActivator.getApplicationInstance().getAppComponent(), ae);
	      throw ae;
	    }
	  }
	
	
	/**
	 * Adds the job to a batch when batching, then processes it
	 */
	public void processJob(Job j) throws AspireException {
	  
	  // As in enqueueJob, the job joins a batch first. The file output comes after processing, so
	  // it records the job as the pipeline left it.
	  if(this.batching) {
	    this.addBatchToJob(j);
	  }
	  PipelineManager pm = null;
	  pm =  getPipelineManager();
	  if( pm != null ){
	      pm.process(j, pipelineName, stageName);
	  }
	  
		// Write the job data to the output file, if one is configured.
		if( outputFile != null ){
			outputFile.printf("Job %s:\n", j.getJobId() );
			AspireObject data = j.get();
			if( data != null ) {
				// Indented XML for readability
				outputFile.println(data.toXmlString(AspireObject.PRETTY));
			}
			outputFile.flush();
		}
		
		if( pm == null && outputFile == null ){
			AspireException ae = new AspireException(
				"aspire.application.BranchInfoImpl.null-pipeline-manager",
				"Unable to process job to null pipeline manager (pipeline: %s, stage: %s)",
				pipelineName, stageName
			);
			throw ae;
		}
	}
	
	public PipelineManager getPipelineManager() throws ComponentUnavailableException {
		// Without a name or a tracker there is no pipeline manager to return.
		if( pipelineManagerName == null || pipeMgrTracker == null ) {
			return null;
		}
		
		PipelineManager pipeMgr = (PipelineManager) pipeMgrTracker.getService();
		// Returns at once when the service is already tracked; otherwise blocks the caller for up
		// to 60000 ms. An interrupt during the wait is swallowed and ends in the
		// ComponentUnavailableException below.
		if (pipeMgr == null){
			// Wait up to 60 seconds for it to come online
			try {
				pipeMgr = (PipelineManager) pipeMgrTracker.waitForService(60000L);
			} catch (InterruptedException e) {
				;
			}
			if (pipeMgr == null){
				throw new ComponentUnavailableException("aspire.application.BranchInfoImpl.pipeline-manager-not-available", 
						"The pipeline manager (%s) was not available from OSGi even after waiting for %d seconds.", 
						getPipelineManagerName(), 60000L / DateTimeUtilities.SECONDS(1));
			}
		}
		
		return pipeMgr;
	}
	
	public PipelineManager getBatchPipelineManager() throws ComponentUnavailableException {
    // Without a name or a tracker there is no batch pipeline manager to return.
    if( batchPipelineManagerName == null || pipeBatchMgrTracker == null ) {
      return null;
    }
    
    PipelineManager pipeMgr = (PipelineManager) pipeBatchMgrTracker.getService();
    // Same waiting and interrupt behaviour as getPipelineManager.
    if (pipeMgr == null){
      // Wait up to 60 seconds for it to come online
      try {
        pipeMgr = (PipelineManager) pipeBatchMgrTracker.waitForService(60000L);
      } catch (InterruptedException e) {
        ;
      }
      if (pipeMgr == null){
        throw new ComponentUnavailableException("aspire.application.BranchInfoImpl.pipeline-manager-not-available", 
            "The pipeline manager (%s) was not available from OSGi even after waiting for %d seconds.", 
            getBatchPipelineManagerName(), 60000L / DateTimeUtilities.SECONDS(1));
      }
    }
    
    return pipeMgr;
  }

	/**
	 * Synchronized with addBatchToJob, flush and the idle checker's scan, so no batch is added or
	 * completed while the slots are being closed. Batches here are closed with close(), whereas
	 * flush completes them with setLastJobReceived and creatorClose.
	 */
	public synchronized void close(){
		if(this.idleTimeChecker != null) {
		  this.idleTimeChecker.interrupt();
		}
		if( pipeMgrTracker != null ) {
			pipeMgrTracker.close();
		}
		if( pipeBatchMgrTracker != null ) {
			pipeBatchMgrTracker.close();
		}
		if( outputFile != null ) {
			outputFile.close();
		}
		// Close the batches
		if(this.batchObjects != null) {
			for(int i = 0; i < batchObjects.length; i++) {
				if(this.batchObjects[i] != null) {
					this.batchObjects[i].close();
				}
				this.batchObjects[i] = null;
			}			
		}
		// Set last. The idle checker only sees it when it next tests its loop, after the current
		// sleep or the interrupt above.
		closed = true;
	}	
	

	/**
	 * Returns false only when DCM is disabled; otherwise it returns true or throws. True is
	 * returned even when sendJob reports false, after the receipt registration is withdrawn.
	 */
	private boolean enqueueJobRemote(Job j) throws AspireException {
		AspireApplicationImpl application = AspireActivator.getApplicationInstance();
		DCMService dcm = application.getDCMService();
		
		// Nodes that failed to take the job are excluded from selection on retry.
		HashSet<RemoteNode> blackListedRemoteNodes = null;
		
		if( dcm.isEnabled() ) {
			RemoteNodeImpl node = (RemoteNodeImpl) dcm.getRemoteNodeForResource(pipelineManagerName, blackListedRemoteNodes);
			int retries = 0;
			Exception finalException = null;
			// At most three nodes are tried, and each one that throws is blacklisted so the next
			// selection skips it. If no node is found at all, finalException stays null and the
			// error without detail is thrown.
			while(node != null && retries < 3){
				try{
					j.setReturnReceiptType(dcm.getReceipt());
					// Receipt types 1 and 3 register before sending. Type 0 marks the job
					// successful as soon as sendJob returns true.
					if(j.getReturnReceiptType() == 3 || j.getReturnReceiptType() == 1){
						// Register the job for its receipt before sending it
						dcm.registerForReceipt(j);
					}
					if(node.sendJob(j, pipelineManagerName, pipelineName, stageName) == true){
						if(j.getReturnReceiptType() == 0){
							j.setSuccess();
						}
					} else {
						dcm.removeJobRegisteredForReceipt(j.getJobId());
					}
					return true;
				}catch(Exception e){
					finalException = e;
					if(blackListedRemoteNodes == null){
						blackListedRemoteNodes = new HashSet<RemoteNode>();
					}
					blackListedRemoteNodes.add(node);
					node.incrementErrorCount();
					node = (RemoteNodeImpl) dcm.getRemoteNodeForResource(pipelineManagerName, blackListedRemoteNodes);
					retries++;
				}
			}
			if(finalException != null){
				AspireException ae = new AspireException(
						"aspire.application.BranchInfoImpl", finalException,
						"Cannot send job to remote node. There are no available remote nodes on the system. Detail: %s", finalException.getMessage());
				j.addErrorException(application.getAppComponent(), ae);
				throw ae;
			}else{
				AspireException ae = new AspireException(
						"aspire.application.BranchInfoImpl", finalException,
						"Cannot send job to remote node. There are no available remote nodes on the system.");
				j.addErrorException(application.getAppComponent(), ae);
				throw ae;
			}
		}
		return false;
	}
	
	private boolean enqueueBatchJobRemote(Job j) throws AspireException {
    AspireApplicationImpl application = AspireActivator.getApplicationInstance();
    DCMService dcm = application.getDCMService();
    
    // Nodes that failed to take the job are excluded from selection on retry.
    HashSet<RemoteNode> blackListedRemoteNodes = null;
    
    // Same retry rules as enqueueJobRemote, but node selection, blacklisting and the send use
    // the batch pipeline manager, pipeline and stage.
    if( dcm.isEnabled() ) {
      RemoteNodeImpl node = (RemoteNodeImpl) dcm.getRemoteNodeForResource(batchPipelineManagerName, blackListedRemoteNodes);
      int retries = 0;
      Exception finalException = null;
      while(node != null && retries < 3){
        try{
          dcm.getLogger().debug("[BranchInfoImpl] Selected remote node for branching is "+ node.toString() + "\nJob is: " + (j.get() == null ? "null" : j.get().toString(AspireObject.PRETTY)) +"\n");
          j.setReturnReceiptType(dcm.getReceipt());
          if(j.getReturnReceiptType() == 3 || j.getReturnReceiptType() == 1){
            // Register the job for its receipt before sending it
            dcm.registerForReceipt(j);
          }
          if(node.sendJob(j, batchPipelineManagerName, batchPipelineName, batchStageName) == true){
            if(j.getReturnReceiptType() == 0){
              j.setSuccess();
            }
          } else {
            dcm.removeJobRegisteredForReceipt(j.getJobId());
          }
          return true;
        }catch(Exception e){
          finalException = e;
          dcm.getLogger().error(e, "[BranchInfoImpl] Selected remote node failed to send the job. Blacklisting: %s", node.toString());
          if(blackListedRemoteNodes == null){
            blackListedRemoteNodes = new HashSet<RemoteNode>();
          }
          blackListedRemoteNodes.add(node);
          node.incrementErrorCount();
          node = (RemoteNodeImpl) dcm.getRemoteNodeForResource(batchPipelineManagerName, blackListedRemoteNodes);
          retries++;
        }
      }
      if(finalException != null){
        AspireException ae = new AspireException(
            "aspire.application.BranchInfoImpl", finalException,
            "Cannot send job to remote node. There are no available remote nodes on the system. Detail: %s", finalException.getMessage());
        j.addErrorException(application.getAppComponent(), ae);
        throw ae;
      }else{
        AspireException ae = new AspireException(
            "aspire.application.BranchInfoImpl", finalException,
            "Cannot send job to remote node. There are no available remote nodes on the system.");
        j.addErrorException(application.getAppComponent(), ae);
        throw ae;
      }
    }
    return false;
  }
  
  public void setBatching(boolean batching) {
    this.batching = batching;
  }
  
  public void setBatchSize(int batchSize) throws AspireException {
      // Must be at least 1. It is the job count at which addBatchToJob marks a batch and then
      // replaces it.
      if(batchSize <= 0){
          throw new AspireException("aspire.application.BranchInfoImpl.invalid-arguments", 
                  "Batch size cannot be zero or less than zero. This is likely a configuration error, check that you branches configurations are correct.");
      }
      this.batchSize = batchSize;
  }
  
  public void setBatchTimeout(int batchTimeout) throws AspireException {
      // Zero is accepted and makes any idle batch holding jobs eligible for completion on the next
      // scan.
      if(batchTimeout < 0){
          throw new AspireException("aspire.application.BranchInfoImpl.invalid-arguments", 
                  "Batch timeout cannot less than zero. This is likely a configuration error, check that you branches configurations are correct.");
      }
    this.batchTimeout = batchTimeout;
  }
  
  public void setSimultaneousBatches(int simultaneousBatches) {
    // Read only when the batch array is first created, so later changes do not resize it. It is
    // also the modulus for currentBatchIndex, so it must be at least 1.
    this.simultaneousBatches = simultaneousBatches;
  }  

  /**
   * Will mark any jobs currently in queue as complete
   */
  public synchronized void flush() {
      if(batchObjects == null){
          return;
      }
      //Mark jobs as complete
      for(int i = 0; i < batchObjects.length; i++) {
          if(batchObjects[i] != null){
              // Each slot is cleared before its batch is completed, so the next addBatchToJob
              // opens a fresh batch there instead of reusing a finished one.
              Batch batch = batchObjects[i];
              this.batchObjects[i] = null;
              batch.setLastJobReceived();
              batch.creatorClose();
          }
      }
  }
  
  /**
   * Adds the job to the current batch, rotating among the simultaneous batches
   */
  public synchronized void addBatchToJob(Job j) throws AspireException {
      // Jobs rotate round-robin across slots: with 2 slots they go to slot 0, 1, 0, 1, so each
      // batch fills at half the arrival rate.
      Batch nextBatch;
      if(this.batchObjects == null){
          this.batchObjects = new Batch[this.simultaneousBatches];
      }
      
      // The array must exist before the checker starts, because the checker exits at once if it
      // finds none.
      if(this.idleTimeChecker == null){
          this.idleTimeChecker = new Thread(new idleTimeChecker());
          this.idleTimeChecker.start();
      }
      
      
      nextBatch = this.batchObjects[this.currentBatchIndex];
      
      //Check if this following add will fill the batch
      //if so mark the last job now
      if(nextBatch != null && (nextBatch.getJobCount()+1) >= this.batchSize){
          nextBatch.setLastJobReceived();
      }
      
      //Check if this batch is full, if so, complete the old one
      if(nextBatch != null && nextBatch.getJobCount() >= this.batchSize){
          nextBatch.close();
          nextBatch = null;
          this.batchObjects[this.currentBatchIndex] = null;
      }
      
      //Check if this batch has not been created
      if(nextBatch == null){
          // New batches take batchSize as their maximum and report completion back to this object.
          nextBatch = BatchFactory.newInstance();
          this.batchObjects[this.currentBatchIndex] = nextBatch;
          nextBatch.setBatchMaxSize(this.batchSize);
          nextBatch.setCompletedBranchInfo(this);
      }
      

      nextBatch.addBatchToJob(j);

      this.currentBatchIndex = ((this.currentBatchIndex + 1)%this.simultaneousBatches);
  }

  /**
   * Simple thread for checking for idle max size batch idle time timeouts
   *
   */
  class idleTimeChecker implements Runnable {
      /**
       * Completes a batch that holds jobs and was last used at least batchTimeout ago. With the
       * defaults, a batch idle for 15000 ms is completed within one further 3000 ms scan period.
       */
      public void run() {
          long sleepTime = BranchInfoImpl.this.batchTimeout / 5;
          long currentTimeMillis;
          
          
          // Exits for good if no batch array exists yet; addBatchToJob creates the array before
          // starting this thread.
          if (BranchInfoImpl.this.batchObjects == null) return;
          while(BranchInfoImpl.this.closed == false){
              currentTimeMillis = System.currentTimeMillis();
              // Scans under the outer object's lock so slots cannot change mid-scan. The sleep is
              // outside the lock, so adds are not blocked while it waits.
              synchronized (BranchInfoImpl.this){
              for(int i=0; i < BranchInfoImpl.this.batchObjects.length; i++) {
                  Batch batch = BranchInfoImpl.this.batchObjects[i];
                  // A zero last-use timestamp means the batch was never used, so it is skipped.
                  if(batch != null && batch.getJobCount() > 0 && batch.getLastUseTimestamp() != 0){
                      //Complete the batch if it has been idle for the timeout
                      if(currentTimeMillis-batch.getLastUseTimestamp() >= BranchInfoImpl.this.batchTimeout){
                          BranchInfoImpl.this.batchObjects[i] = null;
                          batch.setLastJobReceived();
                          batch.creatorClose();
                      }
                  }
              }
              }
              try {
                  Thread.sleep(sleepTime);
              } catch (InterruptedException e) { }
          }
      }
  }
  
  public boolean isClosed(){
      return closed;
  }
  
  /**
   * A missing DCM service counts as disabled.
   */
  private boolean dcmEnabled() {
    AspireApplicationImpl application = AspireActivator.getApplicationInstance();
    DCMService dcm = application.getDCMService();
    return dcm != null && dcm.isEnabled();
  }
}
