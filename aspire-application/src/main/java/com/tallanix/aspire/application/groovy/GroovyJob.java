/*
 * Wraps a Job so Groovy pipeline scripts can use operators on it, while every Job method declared
 * here forwards unchanged to the wrapped job. Groovy turns `job | stage` into or() and `job >>
 * "file"` into rightShift(). or() runs ScriptingStages, or lists of them, against this wrapper and
 * stops the script by throwing GroovyJobTerminationException or GroovyJobBranchException.
 * GroovyJobHandler.runNested catches these and sends the job to the onTerminate branch or to the
 * named branch. rightShift() appends the job's document to a file through a RedirectStage that
 * uses the pipeline's shared writer map.
 */
package com.tallanix.aspire.application.groovy;

import com.tallanix.aspire.application.Pipeline;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Batch;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.ComponentBatch;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobEventHandler;
import com.tallanix.aspire.services.JobHandler;
import com.tallanix.aspire.services.JobRoute;

import java.io.Closeable;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * This class is designed to wrap the Aspire Job and include methods for Groovy-ease.
 *
 */
public class GroovyJob implements Job {
    /**
     * The wrapped job that receives every delegating call. It is set only by the constructor and
     * never checked for null, so a null job makes every forwarding method throw
     * NullPointerException.
     */
    Job job = null;
    /**
     * Used only by rightShift, which needs the pipeline's shared map of open file writers.
     */
    private Pipeline pipeline;

    /**
     * Neither argument is validated. A null pipeline only fails later, when rightShift reads its
     * files map inside RedirectStage.
     */
    public GroovyJob(Job job, Pipeline pipeline){
        this.job = job;
    	this.pipeline = pipeline;
    }

    public int size(){
        return job.size();
    }

    public boolean isEmpty(){
        return job.isEmpty();
    }

    public boolean containsKey(Object key){
        return job.containsKey(key);
    }

    public boolean containsValue(Object value){
        return job.containsValue(value);
    }

    public Object get(Object key){
        return job.get(key);
    }

    public Object put(String key, Object value){
        return job.put(key, value);
    }

    public Object remove(Object key){
        return job.remove(key);
    }

    public void putAll(Map<? extends String, ? extends Object> m){
        job.putAll(m);
    }

    public void clear(){
        job.clear();
    }

    public Set<String> keySet(){
        return job.keySet();
    }

    public Collection<Object> values(){
        return job.values();
    }

    public java.util.Set<java.util.Map.Entry<String,Object>> entrySet(){
        return job.entrySet();
    }

    /**
     * The wrapper holds no resources of its own, so closing it means closing the wrapped job.
     */
    public void close(){
        job.close();
    }

    public void addCloseableItem(Closeable item){
        job.addCloseableItem(item);
    }

    /**
     * Returns the job's document. getDoc returns the same object under a Groovy property name.
     */
    public AspireObject get(){
        return job.get();
    }

    public void set(AspireObject data){
        job.set(data);
    }

    public String getJobId(){
        return job.getJobId();
    }

    public int getEventFlags(){
        return job.getEventFlags();
    }

    public long getSubJobWaitTimeout(){
        return job.getSubJobWaitTimeout();
    }

    public void setSubJobWaitTimeout(long subJobWaitTimeout){
        job.setSubJobWaitTimeout(subJobWaitTimeout);
    }

    public Job getParentJob(){
        return job.getParentJob();
    }

    public int getSubJobErrorCount(){
        return job.getSubJobErrorCount();
    }

    public int getSubJobSuccessCount(){
        return job.getSubJobSuccessCount();
    }

    public int getSubJobCount(){
        return job.getSubJobCount();
    }

    public int getSubJobOutstandingCount(){
        return job.getSubJobOutstandingCount();
    }

    public int getSubJobCompleteCount(){
        return job.getSubJobCompleteCount();
    }

    public List<Job> getSubJobs(){
        return job.getSubJobs();
    }

    public int getStatus(){
        return job.getStatus();
    }

    public String getStatusAsString(){
        return job.getStatusAsString();
    }

    public boolean isComplete(){
        return job.isComplete();
    }

    public void terminate(){
        job.terminate();
    }

    /**
     * or() reads getTerminate after each stage, so a stage that sets this to true ends the script
     * at that stage.
     */
    public void setTerminate(boolean isTerminated){
        job.setTerminate(isTerminated);
    }

    public boolean getTerminate(){
        return job.getTerminate();
    }

    public void hibernate(){
        job.hibernate();
    }

    public void setHibernate(boolean isHibernated){
        job.setHibernate(isHibernated);
    }

    public void wake(){
        job.wake();
    }

    public boolean getHibernate(){
        return job.getHibernate();
    }

    /**
     * Uses this.job explicitly, but the target is the same wrapped job as in every other
     * delegating method.
     */
    public void assignJobHandler(JobHandler jobHandler){
        this.job.assignJobHandler(jobHandler);
    }

    public void clearJobHandler(){
        this.job.clearJobHandler();
    }

    public void setSuccess(){
        job.setSuccess();
    }

    public void setUnhandledError(){
        job.setUnhandledError();
    }

    /**
     * A stage that calls this makes or() throw GroovyJobBranchException right after that stage.
     * The label stays on the job until GroovyJobHandler reads and clears it.
     */
    public void setBranch(String branchEventLabel){
        job.setBranch(branchEventLabel);

    }

    public boolean hasBranch(){
        return job.hasBranch();
    }

    public String getBranch(){
        return job.getBranch();
    }

    public void clearBranch(){
        job.clearBranch();
    }

    public void registerListener(BundleContext bc, String componentName, int eventFlags) throws AspireException{
        job.registerListener(bc, componentName, eventFlags);
    }

    public void registerListener(JobEventHandler eventHandler, int eventFlags) throws AspireException{
        job.registerListener(eventHandler, eventFlags);
    }

    public void notifyListeners(int eventFlag){
        job.notifyListeners(eventFlag);
    }

    public AspireObject getResult(){
        return job.getResult();
    }

    public AspireObject getCopyOfResult() throws AspireException{
        return job.getCopyOfResult();
    }

    public void setResult(AspireObject newResult){
        job.setResult(newResult);
    }

    public AspireObject getResultForUse(){
        return job.getResultForUse();
    }

    public void addInfoMessage(Component cmpnt, String msgFormat, Object... args){
        job.addInfoMessage(cmpnt, msgFormat, args);
    }

    public void addWarningMessage(Component cmpnt, String msgFormat, Object... args){
        job.addWarningMessage(cmpnt, msgFormat, args);
    }

    public void addErrorMessage(Component cmpnt, String msgFormat, Object... args){
        job.addErrorMessage(cmpnt, msgFormat, args);
    }

    public void addErrorException(Component cmpnt, AspireException ae){
        job.addErrorException(cmpnt, ae);
    }

    public Job createSubJob(){
        return job.createSubJob();
    }

    public Job createSubJob(AspireObject obj){
        return job.createSubJob(obj);
    }

    public Job createSubJob(AspireObject obj, String jobId){
        return job.createSubJob(obj, jobId);
    }

    public Job createSubJob(JobRoute.SubJobRoute initialRouting){
        return job.createSubJob(initialRouting);
    }

    public Job createSubJob(AspireObject obj, JobRoute.SubJobRoute initialRouting){
        return job.createSubJob(obj, initialRouting);
    }

    public Job createSubJob(AspireObject obj, String jobId, JobRoute.SubJobRoute initialRouting){
        return job.createSubJob(obj, jobId, initialRouting);
    }

    public void completeSubJob(Job subJob){
        job.completeSubJob(subJob);
    }

    public boolean waitForSubJobs(long timeout){
        return job.waitForSubJobs(timeout);
    }

    public boolean hasSubJobs(){
        return job.hasSubJobs();
    }

    public Object getVariable(String variableName){
        return job.getVariable(variableName);
    }

    public void putVariable(String variableName, Object obj){
        job.putVariable(variableName, obj);
    }

    public Map<String,Object> getVariableMap(){
        return job.getVariableMap();
    }

    public Map<String,Object> getVariableMapForUse(){
        return job.getVariableMapForUse();
    }

    public void setReturnReceiptType(int receiptType){
        job.setReturnReceiptType(receiptType);
    }

    public int getReturnReceiptType(){
        return job.getReturnReceiptType();
    }

    public void setReturnServerAddress(String serverAddress){
        job.setReturnServerAddress(serverAddress);
    }

    public String getReturnServerAddress(){
        return job.getReturnServerAddress();
    }

    public void setPortNumber(int portNumber){
        job.setPortNumber(portNumber);
    }

    public int getPortNumber(){
        return job.getPortNumber();
    }

    public void setBatch(Batch batch){
        job.setBatch(batch);
    }

    public Batch getBatch(){
        return job.getBatch();
    }

    public ComponentBatch getComponentBatchObject(String componentName){
        return job.getComponentBatchObject(componentName);
    }

    public boolean isOnBatch(){
        return job.isOnBatch();
    }

    public void setComponentBatchObject(String componentName, ComponentBatch componentBatchObject){
        job.setComponentBatchObject(componentName, componentBatchObject);
    }

    public JobRoute addRoute(String componentName) throws AspireException{
        return job.addRoute(componentName);
    }

    public JobRoute addRoute(String componentName, AspireObject props) throws AspireException{
        return job.addRoute(componentName, props);
    }

    public JobRoute addRoute(String componentName, JobRoute.Preference preference) throws AspireException{
        return job.addRoute(componentName, preference);
    }

    public JobRoute addRoute(String componentName, AspireObject props, JobRoute.Preference preference)throws AspireException{
        return job.addRoute(componentName, props, preference);
    }

    public void pushIntoNestedSubJobRoutes() throws AspireException{
        job.pushIntoNestedSubJobRoutes();
    }

    public void popFromNestedSubJobRoutes() throws AspireException{
        job.popFromNestedSubJobRoutes();
    }

    public void clearRoutes(){
        job.clearRoutes();
    }

    public JobRoute nextRoute(){
        return job.nextRoute();
    }

    public JobRoute peekRoute(){
        return job.peekRoute();
    }

    public void setRouting(AspireObject routingTable, boolean active) throws AspireException{
        job.setRouting(routingTable, active);
    }

    public void writeJson(Writer writer) throws AspireException{
        job.writeJson(writer);
    }



    // OPERATOR METHODS for GROOVY

    /**
     * This OR method can take either a single stage or a list of stages. It is the method responsible
     * for orchestrating the execution of a pipeline script for one node.
     * If processing a single stage, the stage is executed against the job and a check is done if the job
     * has been branched or terminated. If the job has, a relevant exception is thrown. If a list of stages is
     * received, this method is called recursively for each stage. It throws for unexpected types of objects,
     * meaning neither stages nor lists of stages.
     *
     * @param obj Single stage or a list of stages
     * @return this job
     * @throws AspireException
     */
    public Job or(Object obj) throws AspireException{
        // A null element inside a list also ends up here, because the list case recurses on each
        // element.
        if(null == obj)
        {
            throw new AspireException("com.tallanix.aspire.groovy.GroovyJob","Null ScriptingStage received" +
                    " for process.");
        }

        // The stage is given this wrapper rather than the raw job, so the stage's code can also
        // use the Groovy helpers such as getDoc.
        if (obj instanceof ScriptingStage)
        {
            ScriptingStage stage = (ScriptingStage) obj;
            stage.process(this);

            // Termination is checked before the branch, so a stage that both terminates and
            // branches produces only the termination exception. In that case the branch label is
            // left set on the job.
            if(getTerminate())
            {
                // The stage name becomes the exception code, and the message reads, for example,
                // "Job 42 terminated at tagger". runNested resets the terminate flag before trying
                // the onTerminate branch.
                throw new GroovyJobTerminationException(stage.getName(), "Job %s terminated at %s", getJobId(), stage.getName());
            }

            // runNested treats this exception as a signal. It reads the label back from
            // job.getBranch() and does not read it from the exception.
            if(hasBranch())
            {
                throw new GroovyJobBranchException(stage.getName(), "Job %s has a branch to %s", getJobId(), getBranch());
            }
        }
        else if (obj instanceof List)
        {
            // Elements can themselves be lists, and the recursion handles nesting to any depth. An
            // empty list runs nothing and just returns this job.
            List<?> list = (List<?>) obj;
            /*
             * SINCE IT CAN BE CALLED FOR A LIST OF STAGES, IT CALLS THIS SAME METHOD FOR EACH STAGE.
             * THIS ALLOWS THE CHECK FOR A BRANCH AND TERMINATION TRANSITION FROM ONE STAGE TO ANOTHER WITHIN
             * A LIST OF STAGES AND ALSO STOPS EXECUTION OF THE REST OF THE STAGES IF A TERMINATION OR BRANCH
             * REQUEST IS FOUND.
             */
            for (Object item : list)
            {
                or(item);
            }
        }
        else
        {
            // Any other type, for example a String or a Map, ends up here. The message shows the
            // value's toString and its class name to help find a typo in the script.
            throw new AspireException("com.tallanix.aspire.groovy.GroovyJob","A ScriptingStage was not" +
                    " received for process. Received '"+obj+"' "+obj.getClass().getName());
        }
        // Returning the job lets Groovy chain `job | a | b`. Each `|` applies to the job returned
        // by the previous one, so a, then b, run in order.
        return this;
    }

    /**
     * Groovy maps the `>>` operator to this method. Each use builds a new RedirectStage, but
     * writers are reused per filename through the pipeline's map.
     */
    public Job rightShift(String filename) throws AspireException
    {
        // The raw wrapped job is passed because RedirectStage only reads the job id and the
        // document.
        new RedirectStage(filename, pipeline).process(job);
        // Returning the wrapper lets a redirect be followed by more `|` stages in the same
        // expression.
        return this;
    }

    /**
     * Groovy maps getXxx() methods to properties, so these getters can be accessed as
     * job.doc and job.job from a script.
     */

    public AspireObject getDoc()
    {
        // Same result as get(). Groovy exposes this one as the `doc` property.
        return job.get();
    }

    public GroovyJob getJob()
    {
        // Returns the wrapper itself, so `job.job` in a script yields this same object and not the
        // wrapped job.
        return this;
    }

    public String toString()
    {
        // Builds a two-part text: a header line "** id **" followed by the document as XML. For
        // job 42 the header is "** 42 **".
        try {
            // If XML serialization throws, this returns the job id followed by the exception text
            // in place of the document.
            return "** "+getJobId()+" **\n"+get().toXmlString(true);
        } catch (AspireException e) {
            return "** "+getJobId()+" **\n"+e.toString();
        }
    }
}
