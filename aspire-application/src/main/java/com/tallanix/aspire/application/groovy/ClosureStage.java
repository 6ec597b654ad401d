package com.tallanix.aspire.application.groovy;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.BranchCallback;
import com.tallanix.aspire.services.ComponentFactory;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.Stage;

import groovy.lang.Binding;
import groovy.lang.Closure;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A Stage that runs a Groovy closure. Apart from process and clone, its Stage methods do nothing
 * or return null or false.
 */
public class ClosureStage implements Stage {
    private Closure<?> closure;
    HashMap<String, Object> map;
    private Binding binding;
    
    public Binding getBinding() {
    	return binding;
    }
    
    public ClosureStage(Closure<?> closure, Binding binding) {
    	// Links the binding object from the script to the
    	// closure's property map. This is so that when you call
    	// a closure the way you would call a function in Groovy
    	// the closure can access the script's variables and retains
    	// assigned variables across all calls to the function
    	this.binding = binding;
    	this.closure = closure;
        // Without a binding argument, the closure's own "binding" property is used.
        if(binding == null) {
        	this.binding = (Binding)closure.getProperty("binding");
        }
        map = new HashMap<String, Object>();
        // The variables are copied once here. Names added to the binding later are not seen by
        // process. doc and job are skipped because process sets them for each job.
        for (Object name: this.binding.getVariables().keySet()) {
        	// Make sure not to overwrite doc and job modified previously
        	if(!("doc".equals(name) || "job".equals(name))) {
        		map.put((String)name, this.binding.getVariable((String)name));
        	}
        }

        closure.setDelegate(map);
        closure.setResolveStrategy(Closure.DELEGATE_FIRST);   	
    }
    
	@Override
	public void initialize(Element config) throws AspireException {
		// Do nothing
	}

	@Override
	public void close() {
		// Do nothing
	}

	@Override
	public void finalClose() {
		// Do nothing
	}

	@Override
	public String getName() {
		return "Closure stage";
	}

	@Override
	public void setName(String name) {
		// Do nothing
		return;
	}

	@Override
	public String getSubType() {
		return null;
	}

	@Override
	public ComponentFactory getComponentFactory() {
		return null;
	}

	@Override
	public Element getConfig() {
		return null;
	}

	@Override
	public String getAppBundleHome() {
		return null;
	}

	@Override
	public Map<String, String> getProperties() {
		return null;
	}

	@Override
	public String getSupportedInterface() {
		return null;
	}

	@Override
	public InputStream getServletInputStream(String fetchPath)
			throws AspireException {
		return null;
	}

	@Override
	public boolean servletFileExists(String fetchPath) throws AspireException {
		return false;
	}

	@Override
	public boolean isServletDirectory(String fetchPath) throws AspireException {
		return false;
	}

	@Override
	public String getServletFileLocalName(String fetchPath) {
		return null;
	}

	@Override
	public AspireObject getStatus() throws AspireException {
		return null;
	}

	@Override
	public AspireObject executeServletCommand(Map<String, String[]> params)
			throws AspireException {
		return null;
	}

	@Override
	public void setBranchCallback(BranchCallback branchCallback) {
	}

	@Override
	public BranchCallback getBranchCallback() {
		return null;
	}
	
	@Override
	public void process(Job j) throws AspireException {
		// Links the doc and job to the map so that the correct
		// job/doc are referenced from each individual job instead
		// of just being referenced after the last job
		// Need all local variables in clean map as a basis
		HashMap<String, Object> newMap = new HashMap<String, Object>();
		// Each call builds its own map, so concurrent calls never share doc or job. The shared map
		// is only read.
		newMap.putAll(map);
		newMap.put("doc", j.get());
		newMap.put("job", j);
		// Must make a new closure object to work with given map
		// Otherwise if more than one stage is being processed at
		// the same time, they would use the same map to lookup
		// variables and could pull variables from the different
		// stages.
		Closure<?> newClosure = (Closure<?>)closure.clone();
		// This replaces any delegate set through setDelegate, so the closure sees only this call's
		// copy of map.
		newClosure.setDelegate(newMap);
		// Closure uses Job j to get Document from the closure
		newClosure.call(j);
	}
	
	@Override
	public Object clone() {
		// Needs to be deep copy of itself.
		ClosureStage stage = new ClosureStage((Closure<?>)closure.clone(), binding);
		return stage;
	}
	
	public void setResolveStrategy(int resolveStrategy) {
		closure.setResolveStrategy(resolveStrategy);
	}
	
	public Object getProperty(String property) {
		return closure.getProperty(property);
	}
	
	public void setDelegate(Object delegate) {
		closure.setDelegate(delegate);
	}
}
