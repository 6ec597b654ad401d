package com.tallanix.aspire.application;

import com.tallanix.aspire.application.groovy.GroovyJobHandler;
import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.ServletParams;
import com.tallanix.aspire.framework.SimpleDigester;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.healthchecks.HealthCheckManager;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.BranchHandler;
import com.tallanix.aspire.services.BranchInfo;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.PipelineManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** 
 * Pipeline manager for executing a series of stages defined as a "pipeline".  Each pipeline consists of a number of stages.
 * as a job is enqueued to the pipeline, each stage it passes through will be executed.
 * 
 * The following configuration can be placed inside the "pipelineManagers" section of a module's initialize method.
 * 
 * <pipelineManager name="aspirePM" queueSize="30" queueTimeout="2M" maxThreads="5">
       <pipelines>
	      <pipeline default="true" name="aspirePipeline">
	   	 	   <stages>
				  <stage name="AspireUrlSequencer" component="aspirePM.AspireUrlSequencer" />
				  <stage name="BranchByRequest"    component="aspirePM.BranchByRequest" />
				  <stage name="HttpFetcher"        component="aspirePM.HttpFetcher" />
				  <stage name="UrlTransformer"     component="aspirePM.UrlTransformer" />
				  <stage name="JSoupHtmlExtractor" component="aspirePM.JSoupHtmlExtractor" />
				  <stage name="TikaMetadata"       component="aspirePM.TikaMetadata" />
				  <stage name="LRR"                component="aspirePM.LRR" />
				  <stage name="Connector"          component="indexConn1" />
			   </stages>
			   
			   <branches>
				   <branch event="Fetch"      stage="UrlTransformer" />
				   <branch event="Completed"  stage="_last_" />
			   </branches>
	      </pipeline>
	     <pipeline name="FileSystem">
	   	 	   <stages>
				  <stage name="FileSystemSequencer" component="aspirePM.FileSystemSequencer" />
				  <stage name="CharsetFileFetcher" component="aspirePM.CharsetFileFetcher" />
				  <stage name="TikaMetadata"       component="aspirePM.TikaMetadata" />
				  <stage name="Connector"          component="indexConn1" />
			   </stages>
	      </pipeline>
     </pipelines>
	     
   </pipelineManager>
 * 
 * 
 * pipeline configuration:
 * 
 * pipeline/@enable
 * pipeline/@disable
 * pipeline/@default - When no pipeline is specified, this pipeline is used.
 * 
 * 
 * Advance configuration parameters:
 * 
 * @queueSize - The maximum number of jobs that the pipeline manager can maintain inside its job queue (default 30).  
 *              If the number of jobs exceeds this amount, the calling thread will loop, waiting for an open spot 
 *              in the queue. If the wait time exceeds the timeOut parameter (see below) a exception will be thrown.
 * @queueTimeout - Maximum milliseconds to loop waiting for free space to become available in the job queue. 
 *                 If a slot is not freed before this timeout occurs, then an exception is thrown (default 5 minutes).
 * @shutdownTimeout - Maximum amount of time to wait for threads to finish processing. If the prescribed amount 
 *                 of time go by, then the threads are set to shutdown as soon as they finish their work and then 
 *                 shutdownNow() is called.
 * @maxThreads - Maximum number of threads to use for managing jobs. Since these are typically IO bound, having a larger 
 *               number than you have cores is in general a good idea (default 10).
 * healthChecks - A number of health checks that can be run.
 * 
 * Statistics are disabled by default. to enable gathering of statistics, add the "gatherStatistics" attribute.
 * also, their will be a servlet commands to enable/disable stats as well.
 * <pipelineManager name="aspire" queueSize="30" queueTimeout="2M" maxThreads="10" gatherStatistics="true">
 * 
 * 
 
<pipelineManager name="sample">

	<healthChecks healthCheckManager="com.tallanix.aspire.healthchecks.HealthCheckManager">
		<attribute name="report-file">healthCheck.csv</attribute>
		
		<stages>
			<healthCheck component=""></healthCheck>
		</stages>
	</healthChecks>

     <pipelines>
	     <pipeline name="firstPM" default="true">
		    <stages>
				<stage name="SampleIgniteInitializer" component="sampleIgnite1" />
				<stage name="SampleSequencer" component="seq1" />
				<stage name="SampleRequestGenerator" component="reqGen1" />
				<stage name="Web-Extractor" script="SampleExtractor" />
				<stage name="SampleBQEnqueue" component="bqEnqueue1" />
				<stage name="SampleStateCompleted" component="complete1" />
		    </stages>
		    <branches>
			   <branch event="newUrl" pipeline="firstPM" stage="SampleRequestGenerator" />
			   <branch event="extract" stage="Web-Extractor" />
			   <branch event="enqueue" stage="SampleBQEnqueue" />
			   <branch event="Completed" stage="SampleStateCompleted" />
		    </branches>
	     </pipeline>
	     
	     <pipeline name="secondPM">
		      <script maxThreadPools="1" maxThreadsPerPool="1" maxQueueSizePerPool="4">
			    class Extract1 implements Script {
			      void execute(Job j, PipelineInfo pzinfo){
				synchronized(output) {
				  System.out.println("*** Got job in SecondPM " + j);
				}
			      }
			    }
			    class Extract2 implements Script { 
			      void execute(Job j, PipelineInfo pzinfo){
			          synchronized(output) {
				    System.out.println("*** Got job in SecondPM " + j);
				    println j.getNumChildren()
				    AspireObject obj = j.getChild("obj")
				    println obj
				    println obj.getMimeParts("content")
			          }
			        }
			    }
	          </script>
	     </pipeline> 
	   </pipelines>
	   
   </pipelineManager>

 * 
 * 
 */
public class PipelineManagerImpl extends ComponentManagerImpl implements PipelineManager {
	
	/**
	 * Besides the default thread count, this constant also fixes the number of wakeup slots.
	 */
	static final int DEFAULT_MAX_PIPELINE_THREADS = 10;

	static final int THREAD_KEEP_ALIVE_TIME = DateTimeUtilities.MINUTES(5);
	
	/**
	 * Insertion order is kept, so status output and branch validation go through pipelines in
	 * configuration order.
	 */
	LinkedHashMap<String,Pipeline> pipelines = new LinkedHashMap<String,Pipeline>();
	
	SizeableLinkedBlockingQueue<Runnable> jobQueue = null;
	PausableThreadPoolExecutor threadExecutor = null;
	HashMap<Integer, PausableThreadPoolExecutor> wakeupThreadExecutors = new HashMap<Integer,PausableThreadPoolExecutor>();
	HashMap<Integer, SizeableLinkedBlockingQueue<Runnable>> wakeupThreadExecutorsQueue = new HashMap<Integer, SizeableLinkedBlockingQueue<Runnable>>();
	
	Pipeline defaultPipeline = null;
	
	long queueTimeout = DateTimeUtilities.MINUTES(5);
	long shutdownTimeout = DateTimeUtilities.SECONDS(30);
	int queueSize = 30;
	int maxThreads = DEFAULT_MAX_PIPELINE_THREADS;
	int wakeupQueueSize = 10;
	int wakeupMaxThreads = DEFAULT_MAX_PIPELINE_THREADS;
	
	boolean gatherStatistics = false;

	HealthCheckManager healthCheckManager = null;


	@Override
	public void initialize(Element config) throws AspireException {
		super.initialize(config);
				
		// Pipelines are loaded and validated before any executor or queue is created, so a
		// configuration error throws before any thread pool exists.
		loadPipelines(config);
		
		// Queue size and thread count must be at least 1, and the timeouts at least 0.
		queueSize      = getIntegerFromConfig(config,"queueSize",queueSize,1,null);
		queueTimeout   = getLongFromConfig(config,"queueTimeout",queueTimeout,0L,null);
		shutdownTimeout = getLongFromConfig(config, "shutdownTimeout" ,shutdownTimeout, 0L, null);	
		maxThreads     = getIntegerFromConfig(config,"maxThreads",maxThreads,1,null);
		// The wakeup limits start as copies of the main limits, and the wakeup commands then
		// change them on their own.
		wakeupQueueSize = queueSize;
		wakeupMaxThreads = maxThreads;
		
		Element healthChecks = AXML.get(config, "healthChecks");
		if(healthChecks != null) {
			healthCheckManager = new HealthCheckManager(this, healthChecks);
		}
		
		// The executor reads from this same queue object, so setQueueSize resizes the live queue
		// the executor dispatches from.
		jobQueue = new SizeableLinkedBlockingQueue<Runnable>(queueSize);
		threadExecutor = new PausableThreadPoolExecutor(maxThreads,THREAD_KEEP_ALIVE_TIME,jobQueue,queueTimeout);
		// There is one wakeup slot for each index from 0 to DEFAULT_MAX_PIPELINE_THREADS - 1. Each
		// slot gets a queue now, and its executor starts as null. getStatus walks the same index
		// range.
		for (int threadIndex = 0; threadIndex < DEFAULT_MAX_PIPELINE_THREADS; threadIndex++) {
			wakeupThreadExecutors.put(threadIndex, null); 
			wakeupThreadExecutorsQueue.put(threadIndex, new SizeableLinkedBlockingQueue<Runnable>(wakeupQueueSize));
		}
		
		gatherStatistics = getBooleanFromConfig(config,"gatherStatistics",gatherStatistics);		
		
		// Each command name maps to a method of this class that takes (ServletParams,
		// AspireObject) and returns whether the command succeeded.
		registerServletCommand("statistics", "setGatherStatistics");
		registerServletCommand("threads", "setThreads");
		registerServletCommand("queueSize", "setQueueSize");
	    registerServletCommand("wakeupThreads", "setWakeupThreads");
		registerServletCommand("wakeupQueueSize", "setWakeupQueueSize");
	}		
		
	@Override
	public void close() {
		// Shutdown is graceful first and forced only after shutdownTimeout milliseconds, 30000 by
		// default. If the wait is interrupted, shutdownClean stays false, so shutdownNow still
		// runs.
		if( threadExecutor != null ) {
			// Shutdown the thread executor:
			threadExecutor.shutdown();
			boolean shutdownClean = false;
			try {
				shutdownClean = threadExecutor.awaitTermination(shutdownTimeout,TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				error(e,"Thread pool shutdown interrupted");
			}
			if( !shutdownClean ) {
				error("Thread pool shutdown timed-out after %dms, attempting \"shutdownNow\"",shutdownTimeout);
				threadExecutor.shutdownNow();
			}
		}
		// Each wakeup executor is shut down the same way, and its entry is removed as it is
		// visited, so the map ends empty.
		Iterator<Map.Entry<Integer, PausableThreadPoolExecutor>> it = wakeupThreadExecutors.entrySet().iterator();	    
	    while (it.hasNext()) {
	        Map.Entry<Integer, PausableThreadPoolExecutor> pairs = it.next();
	        PausableThreadPoolExecutor wakeupThreadExecutor = pairs.getValue();
	        if( wakeupThreadExecutor != null ) {
				// Shutdown the thread executor:
	        	wakeupThreadExecutor.shutdown();
				boolean shutdownClean = false;
				try {
					shutdownClean = wakeupThreadExecutor.awaitTermination(shutdownTimeout,TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					error(e,"Thread pool shutdown interrupted");
				}
				if( !shutdownClean ) {
					error("Thread pool shutdown timed-out after %dms, attempting \"shutdownNow\"",shutdownTimeout);
					wakeupThreadExecutor.shutdownNow();
				}
			}
	        it.remove(); // avoids a ConcurrentModificationException
	    }
	    wakeupThreadExecutors.clear();
		if( pipelines != null ) {
			for(Pipeline p : pipelines.values() ) p.close();
			// After close, getPipeline returns null for every name.
			pipelines = null;
		}
		if( healthCheckManager != null ) healthCheckManager.close();
		super.close();
	}
	
	
	

	public Pipeline getPipeline(String pipelineName) {
		return pipelines==null ? null : pipelines.get(pipelineName);
	}
	
	
	public Pipeline getDefaultPipeline() {
		return defaultPipeline;
	}
	
	void setDefaultPipeline(Pipeline defaultPipeline) {
		this.defaultPipeline = defaultPipeline;
	}
	
	
	/** 
	 * Send the specified job to the default pipeline, starting at the first stage.
	 * this will start a thread which will continue to process the job given the 
	 * pipeline and stage.  If you wish to have the stages, and its sub-stages finish processing before
	 * continuing, you should use the process method.
	 * 
	 * 
	 * @param j - Job to process asynchronously
	 */
	public void enqueue(Job j) throws AspireException {		
		enqueue(j,null,null);
	}
	
	
	/** 
	 * Send the specified job to the specified pipeline, starting at the first stage.
	 * this will start a thread which will continue to process the job given the 
	 * pipeline and stage.  If you wish to have the stages, and its sub-stages finish processing before
	 * continuing, you should use the process method.
	 * 
	 * 
	 * @param j - Job to process asynchronously
	 * @param pipelineName - which pipeline to execute
	 */
	public void enqueue(Job j, String pipelineName) throws AspireException {
		enqueue(j,pipelineName,null);
	}
	
	/** 
	 * Send the specified job to the specified pipeline at the specified stage.
	 * this will start a thread which will continue to process the job given the 
	 * pipeline and stage.  If you wish to have the stages, and its sub-stages finish processing before
	 * continuing, you should use the process method.
	 * 
	 * 
	 * @param j - Job to process asynchronously
	 * @param pipelineName - which pipeline to execute (null means the default pipeline)
	 * @param stageName - which stage in the pipeline to execute first (null means from the beginning)
	 */
	@Override
	public void enqueue( Job j, String pipelineName, String stageName ) throws AspireException {
		// The handler is built in the caller's thread, so a null job or an unknown pipeline or
		// stage throws here before anything is queued.
		threadExecutor.execute(createJobHandler(j, pipelineName, stageName));		
	}


	@Override
	/**
	 * the getEnqueuedJobCount method returns the number of enqueued jobs
	 * waiting to be dispatched. this number does not necessarily mean that the
	 * system is busy, but it gives a good indication of how many "jobs" are currently
	 * "queued up". This method provides a read-only value but can also be used to decide 
	 * whether to limit the number of jobs in the system
	 */
	public int getEnqueuedJobCount() {
		//Provides a count of how many jobs are still waiting in the queue.  
		//it does not block.  If the queue length is getting high, it probably
		//means that the system is currently busy.  A good indication of how
		//"busy" the system is: number of active threads plus the size of the
		//job queue.
		return jobQueue.size();
	}
	
	/**
	 * Returns the number of enqueued jobs waiting to be dispatched in the
	 * wakeup job queue with the given index.
	 */
	public int getEnqueuedWakeupJobCount(int Index) {
		// Only indexes 0 to DEFAULT_MAX_PIPELINE_THREADS - 1 have a queue.
		return wakeupThreadExecutorsQueue.get(Index).size();
	}
	
	

	/**
	 * Start the requested job at the default pipeline starting with the
	 * first stage.  the process method will block until processing and all 
	 * child jobs are completed.
	 * 
	 * @param j
	 * @throws AspireException
	 */
	public void process( Job j ) throws AspireException {
		JobHandlerImpl jh = createJobHandler(j, null, null);
		// runNested runs the job in the calling thread, so this call returns only after the job
		// and its children finish.
		jh.runNested();
	}
	
	/**
	 * Start the requested job at the given pipeline starting with the
	 * first stage.  the process method will block until processing and all 
	 * child jobs are completed.
	 * 
	 * @param j
	 * @param pipelineName
	 * @throws AspireException
	 */
	public void process( Job j, String pipelineName ) throws AspireException {
		JobHandlerImpl jh = createJobHandler(j,pipelineName,null);
		jh.runNested();
	}
	
	/**
	 * Start the requested job at the given pipeline, at the given stage.
	 * the process method will block until processing and all 
	 * child jobs are completed.
	 * 
	 * @param j
	 * @param pipelineName
	 * @param stageName - NULL to start from the first stage, or an actual string to 
	 *        start at the first occurrence of the stage name.
	 * @throws AspireException
	 */
	@Override
	public void process(Job j, String pipelineName, String stageName) throws AspireException {
		JobHandlerImpl jh = createJobHandler(j, pipelineName, stageName);
		jh.runNested();
	}
	
	
	/**
	 * A null pipeline name selects the default pipeline, and a null stage name starts at index 0.
	 * A negative result from findStage means the stage was not found.
	 */
	private JobHandlerImpl createJobHandler(Job j, String pipelineName, String stageName) throws AspireException {
		if( j == null ) throw new AspireException("aspire.application.PipelineManagerImpl.job-is-null","Tried to process a null job. pipeline manager=\"%s\", pipeline=\"%s\", stage=\"%s\"",getName(),pipelineName,stageName);

		Pipeline pipeline = null;
		if( pipelineName == null ) {
			pipeline = this.getDefaultPipeline(); 
		} else{
			pipeline = this.getPipeline(pipelineName);
		}
		if( pipeline == null ) throw new AspireException("aspire.application.PipelineManagerImpl.pipeline-not-found","Pipeline \"%s\" is not found inside pipeline manager \"%s\" when starting the job for this pipe manager. Job was intended for stage \"%s\".",pipelineName,getName(),stageName);
		
		int stageIndex = 0;
		if( stageName != null ) stageIndex = pipeline.findStage(stageName);
		if( stageIndex < 0 ) throw new AspireException("aspire.application.PipelineManagerImpl.stage-not-found","Stage \"%s\" not found withing pipeline \"%s\" inside pipeline manager \"%s\" when starting the job for this pipe manager.",stageName,pipelineName,getName());
		
		// Any branch left on the job from earlier processing is cleared so it cannot redirect this
		// run. This happens only after validation, so a job rejected above keeps its branch.
		j.clearBranch(); //Make sure any previously set branches are removed...
		
		// A Groovy pipeline handler gets no stage index, so a stage name only has to exist there
		// and does not pick a starting point.
		if(pipeline.isGroovyPipeline()) {
			return new GroovyJobHandler(j, this, pipeline);
		}else {
			return new JobHandlerImpl(j, this, pipeline, stageIndex);
		}
	}
	
	void loadPipelines(Element config) throws AspireException{
		// The root element name prefixes every rule path, so a root named "pipelineManager" yields
		// paths like "/pipelineManager/pipelines/pipeline".
		String configPrefx = "/"+config.getNodeName();
		SimpleDigester dig = new SimpleDigester();
		dig.setLogging(false);
		dig.push(this);
		
		dig.addObjectCreate( configPrefx+"/pipelines/pipeline", Pipeline.class );
		// Argument positions 0 to 3 follow the setAttributes signature: name, default (as
		// Boolean), enable and disable.
		dig.addFetchArg(configPrefx+"/pipelines/pipeline/@name",0);
		dig.addFetchArg(configPrefx+"/pipelines/pipeline/@default",1);
		dig.addFetchArg(configPrefx+"/pipelines/pipeline/@enable",2);
		dig.addFetchArg(configPrefx+"/pipelines/pipeline/@disable",3);
		dig.addMethodAtBegin(configPrefx+"/pipelines/pipeline","setAttributes",
							new Class[]{String.class,Boolean.class,String.class,String.class});
		// Passes this manager to each new Pipeline through setPipelineManager as soon as the
		// pipeline element begins.
		dig.addObjectArg(configPrefx+"/pipelines/pipeline",0,this);
		dig.addMethodAtBegin(configPrefx+"/pipelines/pipeline","setPipelineManager",new Class[]{PipelineManagerImpl.class});
		
	    NodeList list = config.getElementsByTagName(configPrefx+"/pipelines/pipeline/stages");
		// The script rules are registered only when this lookup returns no elements.
		if( list == null || list.getLength() == 0 ){
			dig.addFetchArg(configPrefx+"/pipelines/pipeline/script",0);
			dig.addFetchArg(configPrefx+"/pipelines/pipeline/script/@maxThreadPools",1);
			dig.addFetchArg(configPrefx+"/pipelines/pipeline/script/@maxThreadsPerPool",2);
			dig.addFetchArg(configPrefx+"/pipelines/pipeline/script/@maxQueueSizePerPool",3);
			dig.addMethodAtEnd(configPrefx+"/pipelines/pipeline/script","setScript",
							new Class[]{String.class,Integer.class,Integer.class,Integer.class});
		}
		// Stage arguments 0 to 2 map to addStage(component, enable, disable).
		dig.addFetchArg(configPrefx+"/pipelines/pipeline/stages/stage/@component",0);
		dig.addFetchArg(configPrefx+"/pipelines/pipeline/stages/stage/@enable",1);
		dig.addFetchArg(configPrefx+"/pipelines/pipeline/stages/stage/@disable",2);
		dig.addMethodAtEnd(configPrefx+"/pipelines/pipeline/stages/stage","addStage",
						new Class[]{String.class, String.class, String.class});
		
		BranchHandlerImpl.addBranchDigesterRules(dig, configPrefx+"/pipelines/pipeline", this);
		dig.addSetNext(configPrefx+"/pipelines/pipeline/branches","setBranchHandler");
			
		// When a pipeline element ends, the built Pipeline is handed to addPipeline on this
		// manager, which was pushed onto the digester stack above.
		dig.addSetNext(configPrefx+"/pipelines/pipeline","addPipeline");
		
		dig.parse(config);
		// Only enabled pipelines reach defaultPipeline, so a default pipeline marked as disabled
		// does not satisfy this check.
		if( defaultPipeline == null ) {
			throw new AspireException("aspire.application.PipelineManagerImpl",
							"The Pipeline Manager (\"%s\") configuration is missing a default pipeline. At least one pipeline must be specified with the @default=\"true\" attribute",getName());
		}
		
		// Branches are checked only after parsing, because a branch may name a pipeline that is
		// declared later in the configuration.
		validateBranches();
	}

	
	/** 
	 * This method is called by the digester with every Pipeline created.
	 * @throws AspireException 
	 * 
	 */
	public void addPipeline( Pipeline newPipeline ) throws AspireException{		
		// The enabled check comes first, so a disabled pipeline is dropped even when it has no
		// name.
		if( !newPipeline.enabled ) return;
		if( newPipeline.name == null ) {
			throw new AspireException("aspire.application.PipelineManagerImpl.pipeline-config-error","Pipeline created with out @name attribute in pipeline manager \"%s\"",getName());
		}
		
		if( newPipeline.getStageCount() == 0 ) {
			warn("Pipeline \"%s\" (in pipeline manager \"%s\") has no stages.",newPipeline.getName(),getName());
		}
		// A second pipeline with the same name replaces the first in the map. A second default
		// pipeline is stored before the exception below is thrown.
		pipelines.put(newPipeline.name, newPipeline);
		if( newPipeline.isDefault() ){
			if( defaultPipeline != null ) {
				throw new AspireException("aspire.application.PipelineManagerImpl.multiple-default-pipelines","Pipeline \"%s\" (in pipeline manager \"%s\") is the second pipeline to be declared as 'default'. Only a single pipeline can be default within a pipeline manager configuration.",newPipeline.getName(),getName());
			}
			defaultPipeline = newPipeline;
		}
	}

	
	
	void validateBranches() throws AspireException{
		//At this point all of the pipelines have been configured.  We know
		//if there are multiple default pipelines or what pipeline and stage is configured
		//to be the default.  We can also evaluate the branch handlers to ensure referenced 
		//pipelines and stages exist. 
		for( Pipeline p : pipelines.values() ){
			BranchHandler bh = p.getBranchHandler();
			if( bh != null ){
				for(BranchInfo bi: bh.getBranches()) {
					String branchPmName = bi.getPipelineManagerName();
					// A branch aimed at another pipeline manager is skipped, since only this
					// manager's pipelines can be checked here.
					if( branchPmName != null && !branchPmName.equals(getName()) ) continue; //Not for this pm - and this pm cannot validate it.
					
					String branchPName = bi.getPipelineName();
					String branchEName = bi.getEventLabel();
					if( !StringUtilities.isEmpty(branchPName) ) { //We need to check and see if this pipeline is actually defined...
						if( !pipelines.containsKey(bi.getPipelineName())){
							throw new AspireException("aspire.application.PipelineManagerImpl.pipeline-not-found","Pipeline \"%s\" referred to by branch event \"%s\" inside of pipeline \"%s\" on pipeline manager \"%s\" was not found.",branchPName,branchEName,p.getName(),getName());
						}
					}
					
					String stageName = bi.getStageName();
					// When the branch names no pipeline, the stage may exist in any pipeline of
					// this manager.
					if( !StringUtilities.isEmpty(stageName) ) { //We need to check and see if this stage is actually defined...
						if( !stageExists(branchPName,stageName) ) {
							if( StringUtilities.isEmpty(branchPName) ) {
								throw new AspireException("aspire.application.PipelineManagerImpl.pipeline-not-found","Stage \"%s\" referred to by branch event \"%s\" inside of pipeline \"%s\" on pipeline manager \"%s\" was not found.",stageName,branchEName,p.getName(),getName());
							}else{
								throw new AspireException("aspire.application.PipelineManagerImpl.pipeline-not-found","Stage \"%s\" on pipeline \"%s\" referred to by branch event \"%s\" inside of pipeline \"%s\" on pipeline manager \"%s\" was not found.",stageName,branchPName,branchEName,p.getName(),getName());
							}
						}
					}
				}
			}
		}
	}


	private boolean stageExists(String pipeline, String stage) {
		if( StringUtilities.isEmpty(stage) ) return false; //WHY would there ever be a stage which cannot be identified?
		if( StringUtilities.isEmpty(pipeline) ){
			for(Pipeline p : pipelines.values() ){
				if( p.findStage(stage) >= 0 ) return true;
			}
			return false;
		}else{
			// A non-empty pipeline name has already been confirmed in validateBranches, so the
			// lookup finds a pipeline.
			Pipeline p = pipelines.get(pipeline);
			return p.findStage(stage) >= 0;
		}
	}
	
	
	public int getMaxCreatedThreads() {
		// Reports the largest pool size ever reached, not the number of threads alive now.
		return threadExecutor.getLargestPoolSize();
	}
	
	public boolean setGatherStatistics(ServletParams p, AspireObject result) throws AspireException {
		// With no "enable" parameter the value defaults to "true" and gathering is turned on.
		// Values are compared ignoring case.
		if( p.get("enable","true").equalsIgnoreCase("false") )  {
			gatherStatistics = false;
			result.add("message","Statistics gathering is now OFF.");
			return true;
		} else if( p.get("enable","true").equalsIgnoreCase("reset") ) {
			// A reset clears the pipelines' counters but leaves gatherStatistics unchanged.
			resetStatistics();
			result.add("message","Statistics RESET.");
		} else if( p.get("enable") != null && !p.get("enable").equalsIgnoreCase("true"))  {
			this.addErrorMessageToResult(result,"The \"statistics\" command takes an optional argument \"enable\" to either enable,  or disable statistics gathering or reset the statistics. It can be either \"true\", \"false\" or \"reset\". Actual value = \""+p.get("enable")+"\".");
			return false;
		} else {
			gatherStatistics = true;
			result.add("message","Statistics gathering is now ON.");
			return true;
		}
		return true;
	}
	
	
	private void resetStatistics() {
		for(Pipeline p: pipelines.values() ){
			p.resetStatistics();
		}
	}

	
	public boolean setThreads(ServletParams p, AspireObject result) throws AspireException {
		String increment = p.get("increment"); //Required
		if( StringUtilities.isEmpty(increment) ){
			this.addErrorMessageToResult(result, "The \"threads\" command requires an argument \"increment\" that specifies the required change in the number of threds.");
			return false;
		}
		int incr = 0;
		try{
			incr = Integer.parseInt(increment);
		}catch(Exception e){  //Invalid number
			this.addErrorMessageToResult(result, "Invalid integer for \"increment\" argument: "+increment);
			return false;
		}
		
		// Locking on this keeps concurrent resize commands from losing each other's updates to the
		// shared limits.
		synchronized(this){
			if( this.threadExecutor == null){
				this.addErrorMessageToResult(result, "Cannot change thread limit - thread executor is null");
				return false;
			}
			
			// The result must stay at least 1. Example: with 10 threads, an increment of -10 is
			// rejected and -9 leaves 1.
			if( this.maxThreads + incr < 1){
				this.addErrorMessageToResult(result, "Cannot change thread limit - changing the number of threads by "+incr+" would result in zero threads");
				return false;
			}
			
			this.maxThreads += incr;
			// Core and maximum pool sizes are set to the same value, so the pool size stays fixed
			// at maxThreads.
			this.threadExecutor.setCorePoolSize(this.maxThreads);
			this.threadExecutor.setMaximumPoolSize(this.maxThreads);
			
			// maxThreads already holds the new value, so maxThreads - incr is the old one.
			this.warn("%s pipeline manager thread limit by %d from %d to %d",(incr>0)?"Increased":"Decreased",Math.abs(incr),maxThreads-incr,maxThreads);
		}
		
		result.add("message","Pipeline manager threads " 
				+ ((incr > 0) ? "increased" : "decreased") + " by " + Math.abs(incr) +" to "+this.maxThreads + ".");

		return true;		
	}
	
	public boolean setWakeupThreads(ServletParams p, AspireObject result) throws AspireException {
		String increment = p.get("increment"); //Required
		// The key is parsed before the increment is checked, so a missing or non-numeric key ends
		// this call with a NumberFormatException instead of an error message in the result.
		int key = Integer.parseInt(p.get("key"));
		if( StringUtilities.isEmpty(increment) ){
			this.addErrorMessageToResult(result, "The \"threads\" command requires an argument \"increment\" that specifies the required change in the number of wakeup threads.");
			return false;
		}
		int incr = 0;
		try{
			incr = Integer.parseInt(increment);
		}catch(Exception e){  //Invalid number
			this.addErrorMessageToResult(result, "Invalid integer for \"increment\" argument: "+increment);
			return false;
		}
		
		synchronized(this){
			// Here the key is one-based: key 1 selects wakeup slot 0 and key 10 selects slot 9. A
			// slot whose executor is still null is reported as an error.
			if( this.wakeupThreadExecutors.get(key - 1) == null){
				this.addErrorMessageToResult(result, "Cannot change thread limit - thread executor is null");
				return false;
			}
			
			if( this.wakeupMaxThreads + incr < 1){
				this.addErrorMessageToResult(result, "Cannot change thread limit - changing the number of threads by "+incr+" would result in zero threads");
				return false;
			}
			
			// One wakeupMaxThreads value is shared by every slot, but only the selected slot's
			// executor is resized. Example: 10 threads, increment 2 on key 3 gives slot 2 twelve
			// threads, and status then shows 12 as maxConfigured for every slot.
			this.wakeupMaxThreads += incr;
			this.wakeupThreadExecutors.get(key - 1).setCorePoolSize(this.wakeupMaxThreads);
			this.wakeupThreadExecutors.get(key - 1).setMaximumPoolSize(this.wakeupMaxThreads);
			
			this.warn("%s pipeline manager thread limit by %d from %d to %d",(incr>0)?"Increased":"Decreased",Math.abs(incr),wakeupMaxThreads-incr,wakeupMaxThreads);
		}
		
		result.add("message","Pipeline manager threads " 
				+ ((incr > 0) ? "increased" : "decreased") + " by " + Math.abs(incr) +" to "+this.wakeupMaxThreads + ".");

		return true;		
	}
	
	
	public boolean setQueueSize(ServletParams p, AspireObject result) throws AspireException {
		
		String increment = p.get("increment"); //Required
		if( StringUtilities.isEmpty(increment) ){
			this.addErrorMessageToResult(result, "The \"queueSize\" command requires an argument \"increment\" that specifies the required change in the job queue size.");
			return false;
		}
		
		int incr=0;
		try{
			incr = Integer.parseInt(increment);
		}catch(Exception e){  //Invalid number
			this.addErrorMessageToResult(result, "Invalid integer for \"increment\" argument: "+increment);
			return false;
		}
		
		synchronized(this){
			// The same rule as for threads applies: with 30 slots an increment of -30 is rejected
			// and -29 leaves 1.
			if( this.queueSize + incr < 1){
				this.addErrorMessageToResult(result, "Cannot change job queue size - changing the job queue size by "+incr+" would result in zero queue length");
				return false;
			}
			
			this.queueSize += incr;
			this.jobQueue.setCapacity(queueSize);
			
			this.warn("%s pipeline manager job queue size by %d from %d to %d",(incr>0)?"Increased":"Decreased",Math.abs(incr),queueSize-incr,queueSize);
		}
		
		result.add("message","Pipeline manager job queue size " 
				+ ((incr > 0) ? "increased" : "decreased") + " by " + Math.abs(incr) +" to "+this.queueSize + ".");

		return true;		

	}
	
	public boolean setWakeupQueueSize(ServletParams p, AspireObject result) throws AspireException {
		
		String increment = p.get("increment"); //Required
		int key = Integer.parseInt(p.get("key"));
		if( StringUtilities.isEmpty(increment) ){
			this.addErrorMessageToResult(result, "The \"queueSize\" command requires an argument \"increment\" that specifies the required change in the job queue size.");
			return false;
		}
		
		int incr=0;
		try{
			incr = Integer.parseInt(increment);
		}catch(Exception e){  //Invalid number
			this.addErrorMessageToResult(result, "Invalid integer for \"increment\" argument: "+increment);
			return false;
		}
		
		synchronized(this){
			if( this.wakeupQueueSize + incr < 1){
				this.addErrorMessageToResult(result, "Cannot change wakeup job queue size - changing the job queue size by "+incr+" would result in zero queue length");
				return false;
			}
			
			this.wakeupQueueSize += incr;
			// Here the key is one-based, as in setWakeupThreads, so 1 to 10 name the queues. The
			// shared wakeupQueueSize is applied only to the queue of that slot.
			wakeupThreadExecutorsQueue.get(key - 1).setCapacity(wakeupQueueSize);
			
			this.warn("%s pipeline manager wakeup job queue size by %d from %d to %d",(incr>0)?"Increased":"Decreased",Math.abs(incr),wakeupQueueSize-incr,wakeupQueueSize);
		}
		
		result.add("message","Pipeline manager wakeup job queue size " 
				+ ((incr > 0) ? "increased" : "decreased") + " by " + Math.abs(incr) +" to "+this.wakeupQueueSize + ".");

		return true;		

	}

	@Override
	public AspireObject getStatus() throws AspireException {
		// Elements are pushed and popped in pairs, and popAll at the end returns to the root
		// whichever branch ran.
		AspireObject pmStatus = addDerivedStatus("pipelineManager",super.getStatus());
		if( gatherStatistics ) {
			pmStatus.push("statistics");				

			pmStatus.push("threads");
			
			pmStatus.setAttribute("maxConfigured", String.valueOf(this.maxThreads));
			if( threadExecutor != null ) {
				pmStatus.setAttribute("maxUsed", String.valueOf(threadExecutor.getLargestPoolSize()));
				pmStatus.setAttribute("inUse", String.valueOf(threadExecutor.getActiveCount()));
			}
			
			pmStatus.pop(); 
			
			
			pmStatus.push("queue");
			pmStatus.setAttribute("maxSize", String.valueOf(this.queueSize));
			if( jobQueue != null ) {
				pmStatus.setAttribute("size", String.valueOf(jobQueue.size()));
			}
			pmStatus.pop();

			pmStatus.push("wakeupThreads");
			for (int threadIndex = 0; threadIndex < DEFAULT_MAX_PIPELINE_THREADS; threadIndex++) {
		        PausableThreadPoolExecutor wakeupThreadPool = wakeupThreadExecutors.get(threadIndex);
				// Slots whose executor is null are left out of the status.
				if( wakeupThreadPool != null ) {
					pmStatus.push("wakeupThread");
					
					pmStatus.setAttribute("maxConfigured", String.valueOf(this.wakeupMaxThreads));
					pmStatus.setAttribute("maxUsed", String.valueOf(wakeupThreadPool.getLargestPoolSize()));
					pmStatus.setAttribute("inUse", String.valueOf(wakeupThreadPool.getActiveCount()));
					
					pmStatus.pop(); 
				}
			}
		    pmStatus.pop();
		    			    	

			pmStatus.push("wakeupQueues");
			for (int threadIndex = 0; threadIndex < DEFAULT_MAX_PIPELINE_THREADS; threadIndex++) {
		    	PausableThreadPoolExecutor wakeupThreadPool = wakeupThreadExecutors.get(threadIndex);
		    	SizeableLinkedBlockingQueue<Runnable> wakeupJobQueue = wakeupThreadExecutorsQueue.get(threadIndex);
		    	if( wakeupJobQueue != null && wakeupThreadPool != null ) {
		    		pmStatus.push("wakeupQueue");
				  	pmStatus.setAttribute("maxConfigured", String.valueOf(wakeupQueueSize));
					pmStatus.setAttribute("inUse", String.valueOf(wakeupJobQueue.size()));
					pmStatus.pop();
		    	}
			}
			
			pmStatus.pop();

			// With statistics on, pipeline details go straight under "statistics" instead of a
			// "pipelines" element.
			for(Pipeline p: pipelines.values() ) p.addToStatus(pmStatus, true);
			pmStatus.pop();
		}else{
			pmStatus.push("pipelines");
			for(Pipeline p: pipelines.values() ) p.addToStatus(pmStatus,false);
			pmStatus.pop();
			// This second pop closes the level opened by addDerivedStatus, matching the closing
			// pop of "statistics" in the other branch.
			pmStatus.pop();
		}
		pmStatus.popAll();
		return pmStatus;
	}
	
	public boolean hasPipeline(String pipelineName) {
		return pipelines.containsKey(pipelineName);
	}
	
	public boolean hasStage(String pipelineName, String stageName) {
		if (pipelineName == null) {
			// A null pipeline name checks the default pipeline's stages.
			return getDefaultPipeline().findStage(stageName) != -1;
		} else if (hasPipeline(pipelineName)) {
			return pipelines.get(pipelineName).findStage(stageName) != -1;
		} else {
			return false;
		}
	}

	public boolean isGatherStatistics(){
		return gatherStatistics;
	}

}
