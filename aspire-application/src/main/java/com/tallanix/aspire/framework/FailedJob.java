/*
 * Holds the record of a failed job (source, job id, its AspireObject, retry count, the pipeline
 * manager, pipeline and stage it was in, a creation time and a restart flag) and stores it as an
 * XML file. write builds a failedJob element, writes it to a new temp file in the given directory
 * and remembers that file. read parses such a file back with digester rules, which call the String
 * setters to convert attribute text, and then records the file it read.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.Element;

public class FailedJob {
	
	//Everything parsed
	private String source = null;
	private String jobId = null;
	private AspireObject obj = null;
	private int retryCount = 0;
	private String pipelineMgr = null;
	private String pipeline = null;
	private String stage = null;
	/**
	 * This is in milliseconds from System.currentTimeMillis. It is 0 when the object was built
	 * with immed true, or when it was read with an empty timestamp.
	 */
	private long createdTime = 0;
	private File file = null;
	private boolean restartPipeline = false;
	
	public FailedJob() {
	}
	
	public void setSource(String source) { this.source = source; }
	public void setPipelineManager(String pipelineMgr) { this.pipelineMgr = pipelineMgr; }
	public void setPipeline(String pipeline) { this.pipeline = pipeline; }
	public void setStage(String stage) { this.stage = stage; }
	public void setJobId(String jobId) { this.jobId = jobId; }
	public void setRetry(String retry) throws AspireException { 
		if(StringUtilities.isEmpty(retry))
			setRetryCount(0);
		else
		{
			try {
				setRetryCount(Integer.parseInt(retry));
			} catch(NumberFormatException nfe) {
				throw new AspireException("aspire.jobErrorHandler.job-failed", nfe , "Retry count (%s) is not a valid integer", retry);
			}
		}
	}
	public void setRestartPipeline(String restart) throws AspireException {
		if(StringUtilities.isEmpty(restart))
			restartPipeline = false;
		else
		{
			try {
				restartPipeline = Boolean.parseBoolean(restart);
			} catch(NumberFormatException nfe) {
				throw new AspireException("aspire.jobErrorHandler.job-failed", nfe , "Restart pipeline flag (%s) is not a valid boolean", restart);
			}
		}
	}
	/**
	 * Converts the timestamp attribute the same way setRetry does, but parses it as a long; an
	 * empty value gives 0.
	 */
	public void setTime(String time) throws AspireException
	{
		if(StringUtilities.isEmpty(time))
			setCreatedTime(0);
		else
		{
			try {
				setCreatedTime(Long.parseLong(time));
			} catch(NumberFormatException nfe) {
				throw new AspireException("aspire.jobErrorHandler.job-failed", nfe , "Timestamp (%s) is not a valid integer", time);
			}
		}
	}
	
	/**
	 * Delegates with no file and immed false, so the created time is the current time.
	 */
	public FailedJob(String source, String jobId, AspireObject obj, int retryCount, String pipelineMgr, String pipeline, String stage)
	{
		this(source, jobId, null, obj, retryCount, pipelineMgr, pipeline, stage, false);
	}
	
	public FailedJob(String source, String jobId, AspireObject obj, int retryCount, String pipelineMgr, String pipeline, String stage, boolean immed)
	{
		this(source, jobId, null, obj, retryCount, pipelineMgr, pipeline, stage, immed);
	}
	
	/**
	 * With immed true the created time is stored as 0 instead of the current time.
	 */
	public FailedJob(String source, String jobId, File file, AspireObject obj, int retryCount, String pipelineMgr, String pipeline, String stage, boolean immed)
	{
		setSource(source);
		setJobId(jobId);
		setFile(file);
		setObject(obj);
		setRetryCount(retryCount);
		setPipelineManager(pipelineMgr);
		setPipeline(pipeline);
		setStage(stage);
		setCreatedTime(immed ? 0 : System.currentTimeMillis());
	}
	
	/**
	 * File.createTempFile gives a unique name that starts with "job" and ends with ".xml" in
	 * outDir. The root element carries jobId and timestamp, plus source only when it is non-null.
	 * A retry child carries the count, and a stage child carries the location attributes.
	 */
	public File write(File outDir) throws IOException, AspireException
	{
		File outputFile = File.createTempFile("job", ".xml", outDir);
		AXML failedJob = new AXML("failedJob");
		if(getSource() != null)
			failedJob.setAttribute("source", getSource());
		failedJob.setAttribute("jobId", getJobId());
		failedJob.setAttribute("timestamp", String.valueOf(getCreatedTime()));
		failedJob.add("retry").setAttribute("count", String.valueOf(getRetryCount()));
		// push makes the new stage element the target of the setAttribute calls that follow, until
		// the pop below returns to the root, so obj is then added under failedJob.
		failedJob.push("stage");
		if(getPipelineMgr() != null) failedJob.setAttribute("pipelineManager", getPipelineMgr());
		if(getPipeline() != null) failedJob.setAttribute("pipeline", getPipeline());
		if(getStage() != null) failedJob.setAttribute("name",  getStage());
		// The restart flag is written only when it is true; on read, the missing attribute leaves
		// it false.
		if(restartPipeline())
		   failedJob.setAttribute("restartPipeline",  String.valueOf(restartPipeline()));
		failedJob.pop();
		// The object goes inside an <obj> element, where read captures it.
		if(getObject() != null)
			getObject().toDom(failedJob.add("obj"));
		
		failedJob.write(outputFile, true);
		
		// After this, getFile returns the path that was just written.
		setFile(outputFile);
		
		return outputFile;
	}
	
	/**
	 * Each attribute path is mapped to the String setter of the same field, so text conversion and
	 * its errors happen in those setters. The obj element is captured whole and passed to the
	 * Element overload of setObject.
	 */
	public static FailedJob read(File f) throws AspireException
	{
		AXML failedJob = new AXML(f);	
		SimpleDigester sd = new SimpleDigester();
		sd.addObjectCreate("/failedJob", FailedJob.class);
		sd.addFetchStringContent("/failedJob/@source", "setSource");
		sd.addFetchStringContent("/failedJob/@jobId", "setJobId");
		sd.addFetchStringContent("/failedJob/@timestamp", "setTime");
		sd.addFetchStringContent("/failedJob/retry/@count", "setRetry");
		sd.addCaptureNode("/failedJob/obj", "setObject");
		sd.addFetchStringContent("/failedJob/stage/@pipelineManager", "setPipelineManager");
		sd.addFetchStringContent("/failedJob/stage/@pipeline", "setPipeline");
		sd.addFetchStringContent("/failedJob/stage/@name", "setStage");
		sd.addFetchStringContent("/failedJob/stage/@restartPipeline", "setRestartPipeline");
		FailedJob fj = (FailedJob) sd.parse(failedJob.getMyElement());
		
		// The file is recorded so that getFile on the parsed job returns the file it was read
		// from.
		fj.setFile(f);
		return fj;
	}
	
	public void setRestartPipeline(boolean restartPipeline) {
		this.restartPipeline = restartPipeline;
	}
	public boolean restartPipeline() { return restartPipeline; }
	public String getJobId() { return jobId; }
	public String getPipelineMgr() { return pipelineMgr; }
	public String getPipeline() { return pipeline; }
	public String getStage() { return stage; }
	public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
	public long getCreatedTime() { return createdTime; }
	public String getSource() { return source; }
	public void setFile(File file) { this.file = file; }
	public File getFile() { return file; }
	public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
	public int getRetryCount() { return retryCount; }
	public void setObject(AspireObject obj) { this.obj = obj; }
	/**
	 * Called by the digester in read with the captured obj element, whose child is the object.
	 */
	public void setObject(Element obj) throws AspireException {
		// Only the first child of the obj element is used. It is serialized back to a string and
		// parsed into a new AspireObject.
		setObject(AspireObject.createFromXML(new StringReader(AXML.toString(AXML.getChildren(obj).get(0)))));
	}
	public AspireObject getObject() { return obj; }
}
