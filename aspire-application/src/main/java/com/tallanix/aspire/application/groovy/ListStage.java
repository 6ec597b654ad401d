/*
 * A Stage that runs a fixed list of ScriptingStages in order against one job. The other Stage
 * methods do nothing or return null or false, so the class holds no configuration, name or branch
 * callback of its own. clone builds a new ListStage around a fresh list of cloned stages.
 */
package com.tallanix.aspire.application.groovy;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.BranchCallback;
import com.tallanix.aspire.services.ComponentFactory;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.Stage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class ListStage implements Stage
{
	/**
	 * Holds the list passed to the constructor without copying it, so later changes the caller
	 * makes to that list are seen by process.
	 */
	List<ScriptingStage> stageList;


	public ListStage (List<ScriptingStage> list)
	{
		this.stageList = list;
	}

	@Override
	public void initialize(Element config) throws AspireException {}

	@Override
	public void close() {}

	@Override
	public void finalClose() {}

	/**
	 * The name is fixed. setName ignores its argument, so every ListStage reports this same
	 * string.
	 */
	@Override
	public String getName() { return "Stages List"; }

	@Override
	public void setName(String instanceName) {}

	@Override
	public String getSubType() { return null; }

	@Override
	public ComponentFactory getComponentFactory() { return null; }

	@Override
	public Element getConfig() { return null; }

	@Override
	public String getAppBundleHome() { return null; }

	@Override
	public Map<String, String> getProperties() { return null; }

	@Override
	public String getSupportedInterface() { return null; }

	@Override
	public InputStream getServletInputStream(String servletFilePath) throws AspireException { return null; }

	@Override
	public boolean servletFileExists(String servletFilePath) throws AspireException { return false; }

	@Override
	public boolean isServletDirectory(String servletFilePath) throws AspireException { return false; }

	@Override
	public String getServletFileLocalName(String servletFilePath) { return null; }

	@Override
	public AspireObject getStatus() throws AspireException { return null; }

	@Override
	public AspireObject executeServletCommand(Map<String, String[]> params) throws AspireException { return null; }

	@Override
	public void setBranchCallback(BranchCallback bc) {}

	@Override
	public BranchCallback getBranchCallback() { return null; }

	/**
	 * Unlike GroovyJob.or, this loop checks neither terminate nor branch between stages, so every
	 * stage runs unless one throws. An exception stops the rest. An empty list does nothing, and a
	 * null list throws NullPointerException.
	 */
	@Override
	public void process(Job j) throws AspireException
	{
		for (ScriptingStage stage : stageList)
			stage.process(j);
	}

	/**
	 * The copy gets its own ArrayList filled with each stage's clone, cast back to ScriptingStage.
	 * Adding to or removing from one ListStage's list therefore does not affect the other.
	 */
	@Override
	public Object clone()
	{
		ArrayList<ScriptingStage> newList = new ArrayList<ScriptingStage>();
		for (ScriptingStage stage : stageList)
			newList.add((ScriptingStage) stage.clone());
		return new ListStage(newList);
	}
}
