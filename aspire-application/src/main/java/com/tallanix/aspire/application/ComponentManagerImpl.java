/*
 * Reads a components/component configuration and registers each enabled entry, either as an app
 * bundle through the application service or through a named component factory. Each entry is
 * recorded in an insertion-ordered map keyed by its name. initialize creates the tracker for the
 * application factory before registering, since getApp and therefore registration read from it.
 * close walks the same map to unregister entries, dropping only those that succeed, then closes
 * cached service trackers and the application tracker. Status output and lookups resolve
 * components by a canonical path built from this manager's name and the component name.
 */
package com.tallanix.aspire.application;

import com.tallanix.aspire.bundle.ComponentBundleInfo;
import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.AXPathFactory;
import com.tallanix.aspire.framework.BundleInfo;
import com.tallanix.aspire.framework.ComponentImpl;
import com.tallanix.aspire.framework.utilities.FileUtilities;
import com.tallanix.aspire.framework.utilities.PropertyUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.repository.MavenRepository;
import com.tallanix.aspire.repository.Repository;
import com.tallanix.aspire.services.AXPath;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.ComponentFactory;
import com.tallanix.aspire.services.ComponentManager;
import com.tallanix.aspire.services.ServiceUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComponentManagerImpl extends ComponentImpl implements ComponentManager {
	/**
	 * Keyed by each component's name attribute, in configuration order; close unregisters in this
	 * order and getStatus reports in it.
	 */
	LinkedHashMap<String,ComponentManagerComponentInfo> registeredComponents = new LinkedHashMap<String,ComponentManagerComponentInfo>();	
	/**
	 * Selects every component element under a components child of the element it is applied to.
	 */
	final static AXPath componentXPath = AXPathFactory.newInstance("components/component");
	
	ServiceTracker aspireApplicationTracker = null;
	
	/**
	 * Per-component-name cache filled by getCachedComponentServiceTracker; close closes every
	 * entry and sets the field to null.
	 */
	private ConcurrentHashMap<String,ServiceTracker> availableServiceTrackers = new ConcurrentHashMap<String,ServiceTracker>();
	
	
	/**
	 * The application tracker is created first because registerComponents calls getApp, which
	 * reads it. An empty result is an error except in console mode.
	 */
	@Override
	public void initialize(Element config) throws AspireException {
		//Using filter strings to get the ComponentFactory associated with Aspire Application
		// by matching either its factory name or its artifact id
		aspireApplicationTracker = getServiceTracker(null, new String[] {
			String.format("(&(aspireType=%s)(|(aspireFactory=%s)(aspireArtifactId=%s)))",
				"factory",
				"aspire-application",
				"aspire-application"
			)});
			
		registerComponents(config,getProperties(),getAppBundleHome());
		
		// Disabled entries are skipped and never counted, so a configuration whose components are
		// all disabled also fails here.
		if (registeredComponents.size()==0 && !Utilities.consoleMode())
			throw new AspireException(this,"aspire.services.ComponentManagerImpl",
				"Component manager contains no components. This is probably an incorrect configuration, such as a missing <components> tag.");
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	@Override
	public void close() {
		// Entries that fail to unregister, or whose factory cannot be found, stay in the map
		// because the loop continues before itter.remove().
		debug("ComponentManagerImpl::close()");
		try {
			Collection<ComponentManagerComponentInfo> cmciColl = registeredComponents.values();
			Iterator<ComponentManagerComponentInfo> itter = cmciColl.iterator();
			while(itter.hasNext()){
				ComponentManagerComponentInfo cmci = itter.next();
				
				//FIRST remove from the OSGi framework
				if(cmci.isAppBundle) {
					try{
						debug("Un-registering appBundle: %s",cmci.name);
						getApp().unregisterAppBundle(cmci.name);
					} catch (Exception e){
						error(e,"Failed to unregister appBundle: %s",cmci.name);
						continue;
					}
				} else {
					// Rebuilds the qualified factory name used at registration. For example,
					// groupId "com.x" and factoryName "my-factory" give "com.x:my-factory", while
					// a null groupId gives the bare factory name.
					String groupId = cmci.getGroupId();
					if(groupId==null){
						groupId="";
					} else {
						groupId = groupId + ":";
					}
					ComponentFactory cFactory = getComponentFactory(groupId+cmci.factoryName);
					// The wait is skipped while the framework is stopping, and it is given the
					// factory name without the group prefix.
					if (cFactory==null && !osgiShutdown()) 
						cFactory = waitForComponentFactory(60000,cmci.factoryName);
					if (cFactory==null) continue;
					
					try {
						debug("Un-registering: %s",cmci.name);
						cFactory.unregisterComponent(cmci.name);
					} catch (Exception e) {
						error(e,"Failed to unregister component: %s",cmci.name);
						continue;
					}
				}
			
				//Then remove from registered list
				itter.remove();
			}
			// All cached trackers are closed only after the component loop has run to completion;
			// an exception escaping the loop skips this block, but the finally clause still closes
			// the application tracker.
			if (availableServiceTrackers!=null){
				// Go through list and close all service trackers
				for(ServiceTracker serviceTracker : availableServiceTrackers.values()){
					serviceTracker.close();
				}
				availableServiceTrackers = null;
			}
		} catch(Exception e) {
			error(e,"Failed while unregistering components");
			// Nothing more to do
		} finally{
			// close the serviceTracker
			if(aspireApplicationTracker!=null)
				aspireApplicationTracker.close();
		}
	}
	
	/**
	 * Returns null both when no service is tracked and when the tracked factory is not an
	 * AspireApplication, because instanceof is false for null.
	 */
	AspireApplication getApp() throws AspireException {
		ComponentFactory appCF = (ComponentFactory)aspireApplicationTracker.getService();
		if (!(appCF instanceof AspireApplication))
			return null;
		else {
			AspireApplication app;
			app = (AspireApplication)appCF;
			return app;
		}
	}

	/**
	 * Both values are empty strings when the attributes are absent, which means enabled. Any
	 * non-empty value other than true/false, compared case-insensitively, throws. With only one
	 * attribute present, that attribute decides. When both are present, the expression reduces to
	 * the enable value alone: enable="true", disable="true" gives true, and enable="false",
	 * disable="false" gives false.
	 */
	static boolean isEnabled(String enable, String disable) throws AspireException {
		if(StringUtilities.isEmpty(enable) && StringUtilities.isEmpty(disable)){
			return true;
		} 
		if(StringUtilities.isNotEmpty(disable) && !disable.equalsIgnoreCase("true") && !disable.equalsIgnoreCase("false")){
			throw new AspireException("","Bad value in component/pipeline/stage 'disable' attribute - expected true/false, got '%s'",disable);
		}
		if (StringUtilities.isNotEmpty(enable) && !enable.equalsIgnoreCase("true") && !enable.equalsIgnoreCase("false")) {
			throw new AspireException("","Bad value in component/pipeline/stage 'enable' attribute - expected true/false, got '%s'",enable);
		}
		if(StringUtilities.isEmpty(disable)){
			return enable.equalsIgnoreCase("true");
		}
		if(StringUtilities.isEmpty(enable)){
			return disable.equalsIgnoreCase("false");
		}	
		
		boolean enabledFlag = enable.equalsIgnoreCase("true");		// true = enabled
		boolean disabledFlag  = disable.equalsIgnoreCase("false");   // false = not disabled

	    return enabledFlag || enabledFlag && disabledFlag;
	}
	
	/**
	 * For each enabled component element, this registers either an app bundle or a factory
	 * component and records it under its name. A later element with the same name replaces the
	 * earlier entry's info but keeps its original position in the LinkedHashMap.
	 */
	public void registerComponents(Element config, Map<String,String> props, String homeDir) throws AspireException {
		if (config==null) return;
		debug("register components config:  %s",AXML.toString(config));

		String factoryName;
		boolean isAppBundle;
		String abMavenCoords;  //appBundleMavenCoordinates
		String name;
		String subType;
		
		// This may be null (see getApp). The factory branch checks for null before loading the
		// factory bundle.
		AspireApplication app = getApp();
		
		for (Element e: componentXPath.getElementList(config)) {
			if (!isEnabled(e.getAttribute("enable"),e.getAttribute("disable")))
				continue;
			
			factoryName = e.getAttribute("factoryName");
			abMavenCoords = e.getAttribute("appBundle");
			isAppBundle = !StringUtilities.isEmpty(abMavenCoords);
			name = e.getAttribute("name");
			subType = e.getAttribute("subType");
			ComponentManagerComponentInfo cmci=null;
			if (isAppBundle) {
				info("Starting appBundle: %s  (Name: %s)",abMavenCoords,name);
				
				// combine the properties, with the ones specifically for this bundle taking priority
				Map<String,String> bundleProps = PropertyUtilities.loadConfigProperties(e);
				debug("Bundle properties:  "+bundleProps.toString());
				Map<String,String> combinedProps = PropertyUtilities.combineProperties(props, bundleProps);
				
				// The bundle is loaded before it is registered, so registerAppBundle can find it.
				app.loadAppBundle(abMavenCoords);
				
				// now register the component
				Component cmpnt = app.registerAppBundle(
					this.getName(), name, abMavenCoords, null, combinedProps);
				
				info("Installed component: %s",cmpnt.getName());
				//Now Create registered components
				cmci = new ComponentManagerComponentInfo(cmpnt.getName(),name,abMavenCoords);
			} else {
				info("Starting component: %s  (Name: %s)",factoryName, name);
				
				//load the factory/plugin bundle if it isn't already loaded
				if(app!=null){
					// The factory bundle is loaded before the factoryName check below, so it runs
					// even if factoryName is empty.
					app.loadFactoryBundle(factoryName);
				}
				
				/////////////////////////////////////////////////
				// Verify the component name
				/////////////////////////////////////////////////
				if (factoryName==null || factoryName.trim().length()==0)
					throw new AspireException("aspire.services.ComponentManagerImpl.component-factory-not-found",
						"While configuring component manager \"%s\": A component (%s) is missing an @factoryName attribute.",
						getName(),name);

				/////////////////////////////////////////////////
				// Find the ComponentFactory implementation
				/////////////////////////////////////////////////
				ComponentFactory cf = getComponentFactory(factoryName);
				// These checks run in this order: factory resolvable, name present, subType
				// present. The first failure aborts the whole loop, and components registered
				// earlier in it remain registered.
				if (cf==null)
					throw new AspireException("aspire.services.ComponentManagerImpl.component-factory-not-found",
						"While configuring component manager \"%s\": Unable to locate ComponentFactory with name=\"%s\". " +
						"Check the spelling of the interface in the @factoryName attribute in the appropriate ComponentManager configuration file.", 
						getName(),factoryName);
				
				/////////////////////////////////////////////////
				// Verify the component subName/URI
				/////////////////////////////////////////////////
				if (StringUtilities.isEmpty(name))
					throw new AspireException("aspire.services.ComponentManagerImpl.component-factory-not-found",
						"While configuring component manager \"%s\": Sub component is missing an @name attribute in the configuration.", getName());


				/////////////////////////////////////////////////
				// Verify the sub component type 
				/////////////////////////////////////////////////
				if (StringUtilities.isEmpty(subType))
					throw new AspireException("aspire.services.ComponentManagerImpl.component-factory-not-found",
						"While configuring component manager \"%s\": Sub component \"%s\" is missing an @subType attribute in the configuration.",
							getName(),name);
				
				
				/////////////////////////////////////////////////
				// Register the sub component
				/////////////////////////////////////////////////
				Element configNode = AXML.get(e, "config");		
				//Without a <config> node, use the whole component element if it has child elements
				if (configNode == null && e.hasChildNodes()) {
					// Only element children count. A component element holding just text or
					// comments passes a null configNode to the factory.
					NodeList childNodes = e.getChildNodes();
					for(int i=0; i<childNodes.getLength(); i++){
						if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE){
							//Grab the whole parent element
							configNode = e;
							break;
						}
					}
				}
				// This receives the shared props unchanged and homeDir as given. Unlike app
				// bundles, no per-component property merge is done.
				Component cmpnt = cf.registerComponent(this.getName(), name, 
					subType, configNode, props, homeDir);
				info("Installed component: %s",cmpnt.getName());
				//Now Create registered components
				cmci = new ComponentManagerComponentInfo(cmpnt.getName(),name,cf.getName(),subType);
				//We need to extract the GroupId and set it on the ComponentInfo object, so 
				//that when it's time to tear down, the Name is correct
				String[] factoryParts = factoryName.split(":");
				if(factoryParts.length == 2 ){
					if(factoryParts[1].equals(cf.getName())){
						cmci.setGroupId(factoryParts[0]);
					}
				} else {
					// Three-part factory names also start with the group id
					if(factoryParts.length == 3){
						cmci.setGroupId(factoryParts[0]);
					}
				}
				// In console mode, the coordinates are derived from the first MavenRepository
				// found, using the factory's name as the artifact. If there is no Maven
				// repository, the coordinates are left unset.
				if(Utilities.consoleMode()){
					// Try and determine the bundle's maven coordinates
					// from the first Maven repository available
					for(Repository rep : ((AspireApplicationImpl)getAspireApplication()).repMgr.getRepositories()){
						if(rep instanceof MavenRepository){
							// Build a BundleInfo with the buildArtifactId
							BundleInfo info = new ComponentBundleInfo(cf.getName());					
							// Component bundles are expected in the com.tallanix group
							info.setGroupId("com.tallanix");
							// Get the maven coordinates
							cmci.appBundleMavenCoordinates = ((MavenRepository)rep).buildMavenArtifactString(info);
							break;
						}
					}
				}
			}
			
			// Add AspireConfig
			cmci.setConfiguration(AXML.toString(e, true));
			
			//And add to our component list
			registeredComponents.put(name,cmci);
		}
	}

	//--------------------------------------------------------------------------------------------------
	// Getters
	//--------------------------------------------------------------------------------------------------
	@Override
	public AspireObject getStatus() throws AspireException {
		// This builds a components/component subtree under the derived status. Each push must be
		// matched by a pop to return to the parent; popAll then resets the cursor before the
		// object is returned.
		AspireObject cmStatus = addDerivedStatus("componentManager", super.getStatus());
		
		if (registeredComponents!=null) {
			cmStatus.push( cmStatus.add("components"));
			for (ComponentManagerComponentInfo cmci: registeredComponents.values()) {
				cmStatus.push(cmStatus.add("component"));
				cmStatus.setAttribute("name", cmci.name);
				if(cmci.isAppBundle){
					cmStatus.setAttribute("appBundle", cmci.appBundleMavenCoordinates);
					// App bundle entries without a subType report "appBundle".
					cmStatus.setAttribute("subType", cmci.subType!=null ? cmci.subType : "appBundle");
				} else {
					cmStatus.setAttribute("factoryName", cmci.factoryName);
					cmStatus.setAttribute("subType", cmci.subType);
				}
				Component c = getComponentDirect(cmci.name);
				// MISSING means no service was found under this manager's canonical path for the
				// name, even though the entry is still registered here.
				cmStatus.setAttribute("state", c==null ? "MISSING" : "AVAILABLE");
				cmStatus.pop();
			}
			cmStatus.pop();
		}
		
		cmStatus.popAll();
		return cmStatus;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	public ServiceTracker getCachedComponentServiceTracker(String componentName) throws AspireException{
		// The get-then-putIfAbsent sequence lets concurrent callers race. Only one tracker is
		// cached per name, and the losing caller closes its own tracker. When no tracker can be
		// obtained, nothing is cached, so the next call tries again.
		ServiceTracker st = availableServiceTrackers.get(componentName);
		
		if(st==null){
			st = ServiceUtils.getComponentServiceTracker(AspireActivator.getApplicationInstance().getBundleContext(), componentName);
			if(st!=null){	//new ServiceTracker has been found
				// If another caller cached a tracker first, that cached tracker is returned and
				// the one just created is closed.
				ServiceTracker cached = availableServiceTrackers.putIfAbsent(componentName, st);
				if(cached!=null){
					st.close();
					st = cached;
				}
			}
		}
		
		return st;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	@Override
	public Component getComponentDirect(String name) throws AspireException {
		// Looks up the component by its canonical path under this manager
		return (Component)getService(null, new String[] {
			"aspireName="+ FileUtilities.makePathCanonical(getName(), name)
		});
	 }
	
	//-------------------------------------------------------------------------------------------------------------------
	public ServiceTracker getComponentServiceTracker(String name) throws AspireException {
		 // This returns a new tracker on each call and does not touch availableServiceTrackers.
		 return getServiceTracker(null, new String[] {
			 "aspireName="+ FileUtilities.makePathCanonical(getName(), name)
		 });
	}
		
	//-------------------------------------------------------------------------------------------------------------------
	public void listenForComponent(String method, String name) throws AspireException {
		// The listener is bound to the same aspireName filter that getComponentDirect uses, so it
		// fires for the component at this manager's canonical path.
		registerListener(method, ServiceUtils.createFilterString(null, new String[] {
			"aspireName="+ FileUtilities.makePathCanonical(getName(), name)
		}));
	}
		
	//-------------------------------------------------------------------------------------------------------------------
	private boolean osgiShutdown(){
		// Bundle 0 is the OSGi system bundle; its STOPPING state means the whole framework is
		// shutting down.
		return bc.getBundle(0).getState() == Bundle.STOPPING;
	}
	//---------------------------------------------------------------------------------------------------------------------------------------
	// Registered components
	//---------------------------------------------------------------------------------------------------------------------------------------	
	public LinkedHashMap<String,ComponentManagerComponentInfo> getRegisteredComponents(){
		// This returns the live map itself, so changes made by callers affect close and getStatus.
		return registeredComponents;
	}
	/**
	 * The key is the component's configured name attribute.
	 */
	public ComponentManagerComponentInfo getRegisteredComponentInfo(String key){
		return registeredComponents.get(key);
	}
}
