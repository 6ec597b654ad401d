package com.tallanix.aspire.application.groovy;

import com.tallanix.aspire.application.PausableThreadPoolExecutor;
import com.tallanix.aspire.application.Pipeline;
import com.tallanix.aspire.application.PipelineManagerImpl;
import com.tallanix.aspire.application.SizeableLinkedBlockingQueue;
import com.tallanix.aspire.application.StageRef;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.BranchCallback;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.Stage;

import groovy.lang.Binding;
import groovy.lang.Closure;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class wraps a {@link com.tallanix.aspire.services.Stage} to be managed by
 * a {@link com.tallanix.aspire.application.groovy.GroovyPipeline}. This class allows
 * to overload operators that are used in a script that defines a groovy pipeline.
 */
public class ScriptingStage implements Stage{

    // The Stage to be wrapped
    private String stagename;
    private Stage _stage;

    // Is the stage and standard stage(A Stage built with the groovy script <> operator)
    private boolean standardStage;

    // To implement the call method, a Callback object holding a reference on this stage and the sub-stage-list is needed
    private GroovyBranchCallback callback;

    // Map that links a label to a list of stages
    private HashMap<String, List<ScriptingStage>> subjobsMap;

    // Map that links an event label to the list of ScriptingStages to be executed if the job has this branch
    private HashMap<String, List<ScriptingStage>> exceptionsMap = new HashMap<String, List<ScriptingStage>>();

    // The Pipeline to wich this stage belongs
    private Pipeline pipeline;
	private String configuration;

    /**
     * Constructor for a ScriptingStage
     * @param _stagename The name of the stage to be wrapped
     * @param pipeline The pipeline that holds this stage
     */
    public ScriptingStage(String _stagename, Pipeline pipeline){
        this(_stagename,true, pipeline);
    }

    public ScriptingStage(String _stagename, boolean _standardstage, Pipeline pipeline){
        stagename = _stagename;
        standardStage = _standardstage;
        this.pipeline = pipeline;
    }

    /**
     * Constructor for a ScriptingStage
     * @param stage The stage that can be used immediately
     * @param pipeline The pipeline that holds this stage
     */
    public ScriptingStage(Stage stage, Pipeline pipeline){
        this(stage, true, pipeline);
    }

    public ScriptingStage(Stage stage, boolean _standardstage, Pipeline pipeline){
        _stage = stage;
        standardStage = _standardstage;
        this.pipeline = pipeline;
    }

    protected Stage getStage() {
        try{
            if (_stage == null) {
                // When the ScriptingStage is created without an aspire stage, it only holds the stage's name (a string)
                // The stage is not yet created and it is created if the <> operator is applied on the scriptingStage object

                // If _stage does not contain an unwrapped stage, one is created with the stagename (java class)
                // This unwrapped stage is the one to be executed if this ScriptingStage is run
                _stage = (Stage) pipeline.getPipelineManager().getComponent(stagename);
            }
            // Only standard stages are registered for monitoring. The findStage check returning -1
            // keeps a stage from being added again, since every delegated call comes through
            // getStage. The xref value is the index just appended: with two StageRefs already
            // present, the new one gets index 2.
            if(isStandardStage() && pipeline.findStage(_stage.getName())==-1){
                // Register this stage on the stageRefArray (used for Monitoring the pipeline)
                pipeline.stageRefArray.add(new StageRef(stagename != null ? stagename : _stage.getName(), pipeline.getPipelineManager()));
                // Register this stage on the xref hashmap so that the status can easily be found
                pipeline.stageRefXRef.put(_stage.getName(),pipeline.stageRefArray.size()-1);
            }
        }
        catch( com.tallanix.aspire.services.AspireException ae ){
            // If the component lookup fails, its error is thrown on as the cause, which process
            // reports as the stage's error.
            throw new IllegalStateException(ae.getMessage(), ae);
        }
        return _stage;
    }

    public void initialize(org.w3c.dom.Element config) throws AspireException {
        getStage().initialize(config);
    }

    public void close() {
        getStage().close();
    }

    public void finalClose() {
        getStage().finalClose();
    }

    public String getName() {
        return getStage().getName();
    }

    public void setName( String name ) {
        getStage().setName(name);
    }

    public String getSubType() {
        return getStage().getSubType();
    }

    public com.tallanix.aspire.services.ComponentFactory getComponentFactory() {
        return getStage().getComponentFactory();
    }

    public org.w3c.dom.Element getConfig() {
        return getStage().getConfig();
    }

    public String getAppBundleHome() {
        return getStage().getAppBundleHome();
    }

    public java.util.Map<String,String> getProperties() {
        return getStage().getProperties();
    }

    public String getSupportedInterface(){
        return getStage().getSupportedInterface();
    }

    public InputStream getServletInputStream(String fetchPath) throws AspireException{
        return getStage().getServletInputStream(fetchPath);
    }

    public boolean servletFileExists(String fetchPath) throws AspireException{
        return getStage().servletFileExists(fetchPath);
    }

    public boolean isServletDirectory(String fetchPath) throws AspireException{
        return getStage().isServletDirectory(fetchPath);
    }

    public String getServletFileLocalName(String fetchPath) {
        return getStage().getServletFileLocalName(fetchPath);
    }

    public AspireObject getStatus() throws AspireException {
        return getStage().getStatus();
    }

    public AspireObject executeServletCommand(Map<String, String[]> params) throws AspireException {
        return getStage().executeServletCommand(params);
    }

    public void setBranchCallback(BranchCallback branchCallback){
        getStage().setBranchCallback(branchCallback);
    }

    public BranchCallback getBranchCallback(){
        return getStage().getBranchCallback();
    }

    /**
     * This method process the job, could change its state and could collect statistics about the job
     *
     * @param j The job to be processed
     * @throws AspireException If the stage fails and the error, branch or termination is not handled
     */
    public void process(Job j) throws AspireException {

        PipelineManagerImpl pipelineManager = pipeline.getPipelineManager();

        long timerStart = 0;
        long freeMemoryStart = 0;
        boolean gatherStats = false;

        Stage stage = null;
        try{

            // Hidden stages (redirects and closure wrappers, built with standardStage false) are
            // never timed. They also have no StageRef to update.
            gatherStats = pipelineManager.isGatherStatistics() && isStandardStage();
            stage = getStage();
            // If the stats must be collected, save the memory and timer before executing
            if (gatherStats) {
                timerStart = System.currentTimeMillis();
                freeMemoryStart = Runtime.getRuntime().freeMemory();
            }

            // Do the actual processing of the job with the corresponding stage
            stage.process(j);

            // If the stats must be collected, save the memory and timer after executing
            if (gatherStats) {
                long timerEnd = System.currentTimeMillis();
                // The memory figure is free-after minus free-before. For example, 500 MB free
                // before and 480 MB after gives -20 MB; a garbage collection during the stage can
                // make it positive.
                long freeMemoryEnd = Runtime.getRuntime().freeMemory();

                // Update stats
                pipeline.getStageRef(pipeline.findStage(stage.getName()))
                        .updateStats(1, 0, (timerEnd - timerStart), freeMemoryEnd - freeMemoryStart);

            }

            // The stage succeeded, so the error location variables are cleared
            j.putVariable("job.errorPipelineManager", null);
            // On success the error location variables are reset, so values written when an earlier
            // step of this job failed no longer point at a stage.
            j.putVariable("job.errorPipeline", null);
            j.putVariable("job.errorStage",null);
        }
        catch (Throwable e) {
            // If there is any error the stats must be updated; a stage that was not found has none
            if (gatherStats && stage != null) {
                long timerEnd = System.currentTimeMillis();
                long freeMemoryEnd = Runtime.getRuntime().freeMemory();

                // Update stats
                pipeline.getStageRef(pipeline.findStage(stage.getName()))
                        .updateStats(0, 1, (timerEnd - timerStart), freeMemoryEnd - freeMemoryStart);
            }


            // Convert the Throwable to an AspireException (if it is not one)
            AspireException ae = null;
            if (e instanceof AspireException) {
                ae = (AspireException)e;
            } else if(e.getCause() instanceof AspireException){
                // Only one level of cause is unwrapped. A deeper AspireException is wrapped again
                // as a new one.
                ae = (AspireException)e.getCause();
            } else {
                ae = new com.tallanix.aspire.services.AspireException(pipelineManager,
                        "aspire.framework.JobHandler.wrap-stage-exception",e,
                        "Stage \"%s\" from pipeline \"%s\" returned an exception.", stage.getName(), pipeline.getName());
            }

            //if condition to check if GroovyJobBranchException or GroovyJobTerminationException
            // are to be handled or add the ErrorException to the job and throw it
            if (ae instanceof GroovyJobBranchException || ae instanceof GroovyJobTerminationException){
                // Branch and terminate exceptions are routed to the handler lists. Any other
                // throwable goes to the onError path below.
                boolean terminate = (ae instanceof GroovyJobTerminationException);


                //if there is an Exceptions() section, so there is a list of exceptions to handle
                if(exceptionsMap != null){
                    //Get the list of ScriptingStages from the list according to the exception label
                    List<ScriptingStage> list = null;

                    //if condition to check if the Exception is a termination
                    if(terminate){
                        // get the list in order to handle the termination
                        list = exceptionsMap.get("onTerminate");

                    } else {
                        // Get the list of ScriptingStage objects to be executed
                        list = exceptionsMap.get(j.getBranch());
                    }
                    if (list != null){
                        // Clear the exception (getting ready for the next run of this job
                        // Either set terminate to false or remove the branch, depending on the Exception
                        if(terminate){
                            // The flag or branch is cleared before the handlers run, so the
                            // handler stages see a job that is no longer terminating or branching.
                            // The return that follows skips the onTerminate, branch and onComplete
                            // steps after the catch.
                            j.setTerminate(false);
                        }else{
                            j.clearBranch();
                        }
                        // Run the pipeline with the list of ScriptingStages
                        for( ScriptingStage sta : list ){
                            sta.process(j);
                        }
                        return;
                    }else{
                        // Re-Throw the exception as the job has an exception not handled by the pipeline
                        throw ae;
                    }
                }else{
                    // Re-Throw the exception as the pipeline has no default "Exceptions"
                    throw ae;
                }
            } else{


                List<ScriptingStage> list = null;
                list = exceptionsMap.get("onError");


                // When the exception happens inside an aspire stage, the stage is added to the job
                j.addErrorException(stage, ae);

                // With an onError list, the handlers take over, the exception is not rethrown and
                // no error location variables are set.
                if (list != null){
                    for( ScriptingStage sta : list ){
                        sta.process(j);
                    }
                    return;
                }
                else {
                    // On Error, the pipelineManager and pipeline are stored as an job attribute so that the error handling knows
                    j.putVariable("job.errorPipelineManager", pipelineManager.getName());
                    j.putVariable("job.errorPipeline", pipeline.getName());
                    j.putVariable("job.errorStage", stage != null ? stage.getName() : stagename);


                    // the exception is re-thrown so that it can be caught by the caller
                    throw ae;
                }
            }
        }

        //if the job has a terminate or branch lebel, execute the ScriptingStages corresponding on the list,
        // otherwise, if there is an onComplete section, execute it.
        if (j.getTerminate()) {
    		// This handles a terminate flag set by the stage without throwing. Without an
    		// onTerminate list it becomes a GroovyJobTerminationException.
    		List<ScriptingStage> list = exceptionsMap.get("onTerminate");
    		if (list != null){
                j.setTerminate(false);
                for( ScriptingStage sta : list ){
                    sta.process(j);
                }
    		}else{
                throw new GroovyJobTerminationException(stage.getName(), "Job %s terminated at %s", j.getJobId(), getName() );
    		}
        }
        else if (j.hasBranch()) {
	        // With no list for this branch, the branch stays set on the job and the method
	        // returns. onComplete is not run in that case either.
	        List<ScriptingStage> list = exceptionsMap.get(j.getBranch());
	        //Clear the exception (getting ready for the next run of this job
	        if (list != null){
	            j.clearBranch();
	            for( ScriptingStage sta : list ){
	                sta.process(j);
	            }
	        }
            return;
        } else {
            if (exceptionsMap != null){
                // onComplete runs only when the stage finished with neither a terminate flag nor a
                // branch.
                List<ScriptingStage> list = exceptionsMap.get("onComplete");
                if( list !=null){
                for( ScriptingStage sta : list ){
                    sta.process(j);
                }
            }
            }
        }
    }


    /**
     * Groovy maps the >> operator to rightShift, so "stage >> file" yields this stage followed by
     * a hidden write step.
     */
    public List<ScriptingStage> rightShift(String filename){
        // Return a list with this stage and a RedirectStage used to create a "Write" step
        // The "standardStage" boolean is set to false so this "stage" is a hidden step and it
        //  does not collect stats or increase the stageRef array( so it is not included on the
        //  Monitor API )
        ArrayList<ScriptingStage> list = new ArrayList<ScriptingStage>();
        list.add(this);
        list.add(new ScriptingStage(new RedirectStage(filename, pipeline), false, pipeline));
        return list;
    }

    /**
     * Create a List that contains 2 ScriptingStages( the first one is this object and the other one is
     * the stage received as parameter )
     *
     * @param stage The second scripting stage in the list
     * @return the list created
     */
    public List<ScriptingStage> or(ScriptingStage stage){
        // Groovy maps the | operator to or(). Chaining a | b | c builds the list a, b, c from
        // right to left.
        ArrayList<ScriptingStage> list = new ArrayList<ScriptingStage>();
        list.add(this);
        list.add(stage);
        return list;
    }

    /**
     * Add a stage to the beginning of the ScriptingStageList
     * @param stageList the stages that follow this one
     * @return a new list starting with this stage followed by the given stages
     */
    public List<ScriptingStage> or(List<ScriptingStage> stageList){
        // A new list is returned, so stageList itself is left unchanged.
        ArrayList<ScriptingStage> list = new ArrayList<ScriptingStage>();
        list.add(this);
        list.addAll(stageList);
        return list;
    }

    /**
     * Indicates if the stage is a ScriptingStage or if the scriptingObject
     * was created with the <> operator
     *
     * @return true if it is a standard stage and not a ScriptingStage or false otherwise
     */
    public boolean isStandardStage(){
        return this.standardStage;
    }

    /**
     * Gets the subJobs as a list of ScriptingStages to be executed depending on the label
     *
     * @param label the label for which the list of ScriptingStages is requested
     * @return a list of ScriptingStages for the given label. Null if the label has no registered list
     */
    private List<ScriptingStage> getSubJobsScriptingStages(String label){
        return subjobsMap.get(label);
    }

    /**
     * Register a list of ScriptingStages for a given label. Depending on the object, it is kept as a
     * list with a single ScriptingStage or a large list or ScriptingStages.
     * Closures are converted to Scripting Stages because they are wrapped by ClosureStages
     *
     * @param label the label to wich the ScriptingStage List is to be registered
     * @param object the object containing the scritpting stages
     * @throws AspireException If the object received is not a Closure or ScriptingStage
     */
    private void addSubJobsScriptingStage(String label, Object object) throws AspireException{
        ArrayList<ScriptingStage> list = new ArrayList<ScriptingStage>();
        if( object instanceof Closure<?> ){
            Closure<?> closure = (Closure<?>)object;
            // The closure runs inside a ClosureStage with the closure's own binding. It is marked
            // non-standard, so it gets no stats or StageRef.
            list.add(new ScriptingStage(new ClosureStage(closure, (Binding) closure.getProperty("binding")),false, pipeline) );
        }
        else if( object instanceof ScriptingStage ){
            list.add((ScriptingStage)object);
        }
        else if( object instanceof List<?> ){
            for( Object obj : (List<?>)object ){
                if( obj instanceof ScriptingStage ){
                    list.add((ScriptingStage)obj);
                }else{
                    throw new AspireException("com.tallanix.aspire.application.groovy.ScriptingStage", "Object inside list received in SubJobs() method is not an instance of ScriptingStage. Object: %s", obj == null ? "null" : obj.getClass().getName());
                }
            }
        }
        else{
            throw new AspireException("com.tallanix.aspire.application.groovy.ScriptingStage", "Object received in SubJobs() method is not an instance of Closure, ScriptingStage, or List<ScriptingStage>. Object: %s", object.getClass().getName());
        }
        // put replaces any list already registered for this label, so a second entry for the same
        // label wins.
        subjobsMap.put(label, list);
    }

    /**
     * Parse a map of Strings and Closures/ScriptingStages/List<ScriptingStages> and register the ScriptingStageLists to
     * the corresponding label)
     *
     * @param subJobRoutes map of "event-label" and Closures/Stages to be converted into a list of stages
     * @return this scripting stage for concatenating more operators
     * @throws AspireException If the object received is not a Closure or SCriptingStage
     */
    public ScriptingStage subJobs(Map<String,Object> subJobRoutes) throws AspireException{
        // The first call creates the callback and the label map and installs the callback on the
        // wrapped stage. Later calls add to the same map.
        if(callback==null){
            callback=new GroovyBranchCallback(this);
            subjobsMap=new HashMap<String,List<ScriptingStage>>();
            this.setBranchCallback(callback);
        }
        for( String key : subJobRoutes.keySet() ){
            Object obj = subJobRoutes.get(key);
            addSubJobsScriptingStage(key, obj);
        }
        return this;
    }
    
    public ScriptingStage subJobsCall(Closure<?> closure) throws AspireException{
        if(callback==null){
            callback=new GroovyBranchCallback(this);
            subjobsMap=new HashMap<String,List<ScriptingStage>>();
            this.setBranchCallback(callback);
        }
        // The empty label is the fallback used by GroovyBranchCallback when an event label has no
        // list of its own.
        addSubJobsScriptingStage("", closure);
        return this;
    }

    public Object clone(){
        Stage stage = getStage();
        // Each sub-job gets its own ClosureStage copy. The exception and sub-job maps are shared
        // with the copy, not duplicated.
        if(stage instanceof ClosureStage){
            // Closure stages are cloned together with their wrapper
            ScriptingStage scriptingStage = new ScriptingStage((Stage)((ClosureStage)stage).clone(), false, pipeline);
            scriptingStage.exceptionsMap = this.exceptionsMap;
            scriptingStage.subjobsMap = this.subjobsMap;
            return scriptingStage;
        }else{
            // if not, the current object is returned and nothing is done
            return this;
        }
    }

	/**
	 * Labels "onError", "onTerminate" and "onComplete" are read by process(). Any other key is
	 * matched against the job's branch.
	 */
	public ScriptingStage exceptions(Map<String, Object> exceptions) throws AspireException{
		if(exceptionsMap == null){
			exceptionsMap = new HashMap<String, List<ScriptingStage>>();
		}
		for(String key : exceptions.keySet()){
            Object obj = exceptions.get(key);
			addException(key, obj);
		}
		return this;
	}

    private void addException(String label, Object object) throws AspireException{
        ArrayList<ScriptingStage> list = new ArrayList<ScriptingStage>();
        if( object instanceof Closure<?> ){
            Closure<?> closure = (Closure<?>)object;
            list.add(new ScriptingStage(new ClosureStage(closure, (Binding) closure.getProperty("binding")),false, pipeline) );
        }
        else if( object instanceof ScriptingStage ){
            list.add((ScriptingStage)object);
        }
        else if( object instanceof List<?> ){
            for( Object obj : (List<?>)object ){
                if( obj instanceof ScriptingStage ){
                    list.add((ScriptingStage)obj);
                }else{
                    throw new AspireException("com.tallanix.aspire.application.groovy.ScriptingStage", "Object received in Exceptions() method is not an instance of Closure, ScriptingStage, or List<ScriptingStage>. Object: %s", object.getClass().getName());
                }
            }
        }
        else{
            throw new AspireException("com.tallanix.aspire.application.groovy.ScriptingStage", "Object received in Exceptions() method is not an instance of Closure or ScriptingStage. Object: %s", object.getClass().getName());
        }
        // As with sub-jobs, a repeated label replaces the earlier list.
        exceptionsMap.put(label, list);
    }
    public String toString() {
    	if (configuration != null)
    		return configuration;
    	else
    		return super.toString();
    }

    public void setConfiguration(String conf) throws AspireException {
		// The XML is parsed here, so malformed input fails when it is set. toString then returns
		// the re-serialized form.
		configuration = AspireObject.createFromXML(new StringReader(conf)).toXmlString(true);
	}
    /**
     * Class implementing the com.tallanix.aspire.services.BranchCallback interface to execute the sub-jobs
     * A sub-job is a list of ScriptingStages that is called when an specific branch is triggered
     */
    class GroovyBranchCallback implements BranchCallback{

        /** Reference of the ScriptingStage that contains this BranchCallback (and has access to the map of ScriptingStage list)**/
        ScriptingStage scriptingStage;

        /** JobQueue that holds the batch of Jobs. It is used to get the thread pool that was assigned to that batch**/
        SizeableLinkedBlockingQueue<Runnable> jobQueue;

        /**
         * Constructor of the GroovyBranchCallback object
         *
         * @param scriptingStage The ScriptingStage that contains this BranchCallback object
         */
        public GroovyBranchCallback(ScriptingStage scriptingStage){
            this.scriptingStage=scriptingStage;
        }

        /**
         * This method is called when the job has a branch event. It gets the sub-jobs list corresponding to the label
         * and creates an independent job to be executed using the sub-jobs as steps of this new job.
         *
         * @param j the job that has the branch event
         * @param eventLabel The event's label
         * @throws AspireException If no thread pool can be obtained for the parent job
         * */
        public void process (Job j, String eventLabel) throws AspireException{
            List<ScriptingStage> list=scriptingStage.getSubJobsScriptingStages(eventLabel);
            // An unknown label falls back to the "" entry. With neither present, the branch is
            // ignored.
            if (list==null){
                list=scriptingStage.getSubJobsScriptingStages("");
                if (list==null)
                    return;
            }



            // Get a thread pool that tracks the parent job and the corresponding batch of jobs
            PausableThreadPoolExecutor pool=null;
            // The pool is keyed by the parent job, so all sub-jobs of one parent share one pool.
            pool=scriptingStage.pipeline.getThreadPoolManager().getFromPool( j.getParentJob() );

            // The stages must be cloned to assign the specific thread to the stages
            ArrayList<ScriptingStage> clonedList = new ArrayList<ScriptingStage>();
            for(ScriptingStage stage : list){
                // Stages are cloned so that closure stages are not shared between threads. Other
                // stages come back as the same instance.
                clonedList.add((ScriptingStage)stage.clone());
            }
            if(j!=null){
            	// A sub-job is started only when the job and its content are present.
            	if(j.get()!=null){
	            	pool.execute(new ClosureJobHandler(new GroovyJob(j, pipeline), clonedList, scriptingStage.pipeline));
        	}
            }
        }
    }

	public Pipeline getPipeline() {
		return pipeline;
	}

}
