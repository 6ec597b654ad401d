package com.tallanix.aspire.application;

import com.tallanix.aspire.application.groovy.AspireGroovyShell;
import com.tallanix.aspire.application.groovy.GroovyJob;
import com.tallanix.aspire.application.groovy.ScriptingStage;
import com.tallanix.aspire.application.groovy.ThreadPoolManager;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.groovy.GroovyScriptPool;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.BranchHandler;
import com.tallanix.aspire.services.BranchInfo;
import com.tallanix.aspire.services.ComponentUnavailableException;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.Stage;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.io.PrintWriter;
import java.lang.reflect.ReflectPermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;

/**
 * An ordered list of stage references, addressed by index or by local name, plus an optional
 * branch handler and an optional Groovy script.
 */
public class Pipeline {
	String name = null;
	PipelineManagerImpl pipelineManager = null;
	long pipelineTimeStamp;
	/**
	 * Only addStage keeps this map and stageRefArray in step. A duplicate name appends a second
	 * StageRef, and the map then points at the later index.
	 */
	public HashMap<String,Integer> stageRefXRef = new HashMap<String,Integer>();
	public ArrayList<StageRef> stageRefArray = new ArrayList<StageRef>();
	boolean isDefault = false;
	BranchHandler branchHandler = null;
	boolean enabled = true;
	
	String script = null;
	GroovyScriptPool pool;
	ThreadPoolManager threadPoolManager;
	private int maxThreadPools = 10;
	private int maxThreadsPerPool = 10;
	private int maxQueueSizePerPool = 30;
	
	public ConcurrentHashMap<String,PrintWriter> files;
	
	public Pipeline() {
		pipelineTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Set the attributes of the pipeline
	 * @param name		The name of the pipeline
	 * @param def		Is the pipeline a default pipeline?
	 * @param enable	Is this pipeline enabled in this configuration
	 * @param disable	Is this pipeline disabled in this configuration
	 * @throws AspireException
	 */
	public void setAttributes(String name, Boolean def, String enable, String disable) throws AspireException {
		setName(name);
		if(def != null) {
			setDefault(def);
		}
		setEnabled(enable, disable);
	}

	/** Sets the enabled/disabled flag
	 * @param enable	Is this pipeline enabled in this configuration
	 * @param disable	Is this pipeline disabled in this configuration
	 * @throws AspireException
	 */
	public void setEnabled(String enable, String disable) throws AspireException {
		enabled = ComponentManagerImpl.isEnabled(enable, disable);
	}
	
	/**
	 * An index outside 0..getStageCount()-1 throws IndexOutOfBoundsException.
	 */
	public Stage getStage(int i) throws ComponentUnavailableException {
		return stageRefArray.get(i).getStage();
	}
	
	public StageRef getStageRef(int i) throws ComponentUnavailableException {
		return stageRefArray.get(i);
	}
	
	public String getStageName(int i) {
		return stageRefArray.get(i).getLocalName();
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public void addStage(String localName, String enable, String disable) throws AspireException {
		// Disabled stages are never added, so indexes and getStageCount count enabled stages only,
		// and findStage returns -1 for them.
		if(!ComponentManagerImpl.isEnabled(enable, disable)) {
			//stage is disabled in this configuration - remain incognito
			return;
		}
		if(localName==null) {
			throw new AspireException(pipelineManager, "aspire.framework.Pipeline", "Attempted to add a stage with a null name. It is likely that a <stage> tag in your pipeline manager configuration is missing an @component attribute. Pipeline=\"%s\".", getName());
		}
		stageRefArray.add(new StageRef(localName, pipelineManager));
		// The index just appended: the third stage added maps to 2.
		stageRefXRef.put(localName, stageRefArray.size()-1);
	}
	public PipelineManagerImpl getPipelineManager() {
		return pipelineManager;
	}

	public void setPipelineManager(PipelineManagerImpl pipelineManager) {
		this.pipelineManager = pipelineManager;
	}

	public int getStageCount() {
		return stageRefArray.size();
	}
	
	public int findStage(String name) {
		Integer i = stageRefXRef.get(name);
		if(i==null) return(-1);
		else return i;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void close() {
		for (StageRef sr : stageRefArray)
			sr.close();
		if (branchHandler!=null) branchHandler.close();
		// After close the stage list is null, so the pipeline must not be used again.
		stageRefArray=null;
		if (threadPoolManager != null)
			threadPoolManager.shutdown();
		if (files != null) {
			for (PrintWriter w : files.values()) 
				w.close();
			files=null;
		}
	}
	
	public void setBranchHandler(BranchHandlerImpl branchHandler) {
		this.branchHandler = branchHandler;
	}

	public BranchHandler getBranchHandler() {
		return branchHandler;
	}
	
	/**
	 * @param branchLabel The label of a branch
	 * @return The branch requested, or null if there is no branch handler
	 */
	public BranchInfo getBranch(String branchLabel) {
		if (branchHandler==null) return null;
		return branchHandler.getBranch(branchLabel);
	}
	
	void resetStatistics() {
		for (StageRef sr : stageRefArray)
			sr.resetStats();
	}
	
	void addToStatus(AspireObject status, boolean reportStatistics) throws AspireException {
		status.push("pipeline");
		status.setAttribute("name", getName());
		for (StageRef sr : stageRefArray)
			sr.addToStatus(status, reportStatistics);
		status.pop();
	}
	
	public String getScript() {
		return script;
	}
	
	/**
	 * Set the script to run on the pipeline.
	 * @param script		The script embedded in the pipeline, to run when the pipeline is to run a job.
	 * @param maxThreadPools	The maximum number of thread pools dedicated to evaluating this pipeline may be created at any one time
	 * @param maxThreadsPerPool	The maximum number of threads in each script thread pool of this pipeline
	 * @param maxQueueSizePerPool	The maximum number of enqueued elements that a thread pool supporting this pipeline may have.
	 * @throws AspireException
	 */
	public void setScript(String script, Integer maxThreadPools, Integer maxThreadsPerPool, Integer maxQueueSizePerPool) throws AspireException {
		if (!Utilities.consoleMode())
			pipelineManager.debug("Detected script: %s",script);
		AspireGroovyShell groovyShell = new AspireGroovyShell();
		// A blank script creates no pool; it is still stored but not counted by
		// isGroovyPipeline.
		if (script!=null && script.trim().length()>0)
			pool = new GroovyScriptPool(groovyShell, script);
		this.script=script;
		// Null arguments keep the defaults of 10 pools, 10 threads per pool and a queue of 30.
		if (maxThreadPools!=null)
			this.maxThreadPools=maxThreadPools;
		if (maxThreadsPerPool!=null)
			this.maxThreadsPerPool=maxThreadsPerPool;
		if (maxQueueSizePerPool!=null)
			this.maxQueueSizePerPool=maxQueueSizePerPool;
		//Create the thread pool manager only once
		if (threadPoolManager==null) {
			// Limits from later setScript calls are stored but do not rebuild an existing manager.
			threadPoolManager = new ThreadPoolManager(this.maxThreadPools, this.maxThreadsPerPool, this.maxQueueSizePerPool, DateTimeUtilities.MINUTES(5));
		}
	}
	
	public boolean isGroovyPipeline() {
		return script!=null && script.trim().length()>0;
	}
	
	public ThreadPoolManager getThreadPoolManager() {
		return threadPoolManager;
	}
	
	/**
	 * This inserts aspire variables into the binding and runs the pipeline script with them
	 * @param j
	 * @throws AspireException
	 */
	 public void runScript(Job j) throws AspireException {
		 // Created here with the same limits when setScript never created it.
		 if (threadPoolManager==null) threadPoolManager = new ThreadPoolManager(this.maxThreadPools, this.maxThreadsPerPool, this.maxQueueSizePerPool, DateTimeUtilities.MINUTES(5));
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("job", new GroovyJob(j,this));
		map.put("doc", j.get());
		Binding binding = new Binding(map);
		binding.setVariable("pipeline", this);
		binding.setVariable("binding", binding);
		for (String key : getPipelineManager().registeredComponents.keySet()) {
			String localname = getPipelineManager().registeredComponents.get(key).localName;
			Object service = getPipelineManager().getComponentServiceTracker(localname).getService();
			// Only components whose service is currently a Stage are bound, each under its local
			// name. A null service fails the instanceof test.
			if (service instanceof Stage) {
				binding.setVariable(localname, new ScriptingStage(localname, this));
			}
		}
		//The writers are closed in close()
		if (files==null) files=new ConcurrentHashMap<String,PrintWriter>();
		// A pooled script instance is given a fresh binding for each job.
		Script scriptToExecute = pool.getFromPool();
		scriptToExecute.setBinding(binding);
		scriptToExecute.run();
	}

	public Stage getStageByName(String localname) throws AspireException {
		int index = findStage(localname);
		if (index==-1) {
			// An unknown name is added as an enabled stage on first use, so a script can grow the
			// pipeline.
			addStage(localname, "true", "false");
			index=findStage(localname);
		}
		
		return getStage(index);
	}
	
	// ==============================================================================================
	// Class loader that loads "sun.reflect" classes from a parent loader and everything else
	// from the Pipeline class loader
	// ==============================================================================================
	
	public static class SunReflectDelegateLoader extends ClassLoader {

	    @Override
	    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
	        Class<?> c = null;
	        
	        //If it's a "sun.reflect" class, try to get the parent and load it from that loader.  If the parent is null, load it directly
	        if(name.startsWith("sun.reflect."))
	        {
				// sun.reflect classes are loaded from the parent of Pipeline's loader. The
				// fallbacks are the loader of ReflectPermission, then that of Bundle, and last
				// Pipeline's own loader.
				ClassLoader parentCL = Pipeline.class.getClassLoader().getParent();
				if (parentCL == null) {
					parentCL = ReflectPermission.class.getClassLoader();
				}
				if (parentCL == null) {
					parentCL = Bundle.class.getClassLoader();
				}
				if (parentCL == null) {
					c = Pipeline.class.getClassLoader().loadClass(name);
				} else {
					c = parentCL.loadClass(name);
				}
	        }
	        else //load it from the proper bundle - the Pipeline classloader is fine
	        {
	        	c = Pipeline.class.getClassLoader().loadClass(name);
	        }
	        
	        
	        if (resolve) {
	            resolveClass(c);
	        }
	        return c;
	    }

	    @Override
	    public Class<?> loadClass(String name) throws ClassNotFoundException {
	        // This overload always uses Pipeline's loader, without the sun.reflect redirection or
	        // resolving.
	        return Pipeline.class.getClassLoader().loadClass(name);
	    }
	}
}
