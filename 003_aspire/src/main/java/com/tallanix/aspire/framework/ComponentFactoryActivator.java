package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.logging.ConsoleWriterImpl;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.ComponentFactory;
import com.tallanix.aspire.services.logging.ALogWriter;
import com.tallanix.aspire.services.logging.ALogger;
import com.tallanix.aspire.services.logging.ConsoleWriter;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;

/**
 * The ComponentFactoryActivator is an implementation of
 * the OSGi BundleActivator, and as such is responsible for starting
 * up the ComponentFactory after bundle initialization and registering
 * the factory as a service.
 */
public class ComponentFactoryActivator implements BundleActivator {

	BundleContext		bc;
	ComponentFactoryImpl					componentFactory;	
	
	String 				factoryXMLPath = null;
	Element				factoryXMLElem = null;
	boolean				noBundleFile = false;
		
	
	public ComponentFactoryActivator() {}
	public ComponentFactoryActivator(String factoryXMLPath){
		this.factoryXMLPath = factoryXMLPath;
	}
	public ComponentFactoryActivator(Element factoryXMLElem){
		this.factoryXMLElem = factoryXMLElem;
	}
	
	/**
	 * start() checks the path before the element, so the path is cleared or it would take
	 * precedence.
	 */
	protected void setFactoryConfig(Element factoryXMLElem)
	{
		this.factoryXMLElem = factoryXMLElem;
		if(factoryXMLElem != null)
			factoryXMLPath = null;
	}
	
	protected ComponentFactoryImpl getFactoryInstance()
	{
		ComponentFactoryImpl cfi = new ComponentFactoryImpl();
		// The flag is passed only when true, so otherwise the factory keeps its own default.
		if(noBundleFile)
			cfi.setNoBundleFile(noBundleFile);
		return cfi;
	}
	
	public void setNoBundleFile(boolean noBundleFile)
	{
		this.noBundleFile = noBundleFile;
	}
	
	public boolean getNoBundleFile()
	{
		return noBundleFile;
	}
	
	/**
	 * Start the ComponentFactory for this bundle
	 */
	@Override
	public void start(BundleContext bc) throws AspireException {
		this.bc = bc;
		
		//Look up the application
		Utilities.getApplication(bc);
		
		//Are we in console mode?
		if(!Utilities.consoleMode()) {
			info("Starting bundle: %d - %s", bc.getBundle().getBundleId(), bc.getBundle().getLocation());
		}
		
		try {
			try {
				//Create the component factory
				componentFactory = getFactoryInstance();
							
				//Initialize the component factory
				if(factoryXMLPath != null)
					componentFactory.initialize(bc, new File(factoryXMLPath).toURI().toString());
				else if(factoryXMLElem != null)
					componentFactory.initialize(bc, factoryXMLElem);
				else
				{				
					//Initialize the ComponentFactory with the bundle's ComponentFactory.xml
					URL factoryXMLURL = bc.getBundle().getEntry("/ComponentFactory.xml");
					if(factoryXMLURL == null)
						throw new AspireException("aspire.framework.ComponentActivator.component-factor-xml-missing", "The bundle \"%s\" is missing a ComponentFactory.xml. It should be at the top-level of the bundle's jar file.", bc.getBundle().getLocation());
					componentFactory.initialize(bc, bc.getBundle().getEntry("/ComponentFactory.xml").toURI().toString());
				}
			}catch(URISyntaxException urie){
				// Converting this to an AspireException lets the outer catch log it like any other
				// start failure.
				throw new AspireException("aspire.framework.ComponentActivator.component-factor-xml-url-problem", urie, "Unable to parse URL to URI from bundle's ComponentFactory.xml file: %s", bc.getBundle().getEntry("/ComponentFactory.xml").toString());		
			}
		}catch(AspireException ae){
			error(ae, "Exception starting component factory: : %d - %s", bc.getBundle().getBundleId(), bc.getBundle().getLocation());
			// Rethrowing after logging makes the bundle start fail instead of registering a
			// half-initialized factory.
			throw ae;			
		}
		
		
		//Are we in console mode?
		if(!Utilities.consoleMode())
			info("Started component factory: %s (bundle %d)", componentFactory.getName(), bc.getBundle().getBundleId());

		//Publish the component factory
		Properties props = new Properties();
		props.put("aspireType", "factory");
		// With bundle info, the service is identified by Maven coordinates; without it, by factory
		// name.
		if(componentFactory.getBundleInfo() != null) {
			props.put("aspireGroupId", componentFactory.getBundleInfo().getGroupId());
			props.put("aspireArtifactId", componentFactory.getBundleInfo().getArtifactId());
			props.put("aspireVersion", componentFactory.getBundleInfo().getVersion());
		}else {
			props.put("aspireFactory", componentFactory.getName());
		}
		bc.registerService(componentFactory.getSupportedInterface(), componentFactory, props);
		
		//Go and find persisted component definitions for this factory (can only do this after the factory has been registered)
		componentFactory.registerPersistedComponents();
	}
	

	/**
	 * Stop the ComponentFactory and all of its components
	 */
	@Override
	public void stop(BundleContext bc) throws Exception {
		HashMap<String, ComponentFactoryImpl.ComponentRegistration> cmpnts;
		// Iterates over a shallow copy so the original map can change while components are
		// unregistered.
		cmpnts = (HashMap<String, ComponentFactoryImpl.ComponentRegistration>) componentFactory.registeredComponents.clone();
		
		// Unlike start(), stop logs even in console mode.
		info("Stopping bundle: %d - %s", bc.getBundle().getBundleId(), bc.getBundle().getLocation());

		//Unregister all components
		for(ComponentFactoryImpl.ComponentRegistration cr : cmpnts.values())
		{
			//Only unregister the registrations that hold a component
			if(cr != null && cr.cmpnt != null)
				componentFactory.unregisterComponent(cr.cmpnt.getName(), true);			
		}
		
		//Log
		info("Stopped component factory: %s (bundle %d)", componentFactory.getName(), bc.getBundle().getBundleId());
		

		//Close the application tracker
		Utilities.closeApplictionTracker();		
	}

	public ComponentFactory getComponentFactory()
	{
		return componentFactory;
	}
	
	//Log to the application logger, or to the console if there is none
	void log(ALogger.Severity s, Throwable cause, String fmt, Object... args)
	{
		ALogger logger = null;
		try {
			logger = Utilities.getApplicationLogger();
		}catch (AspireException e) {}
		if(logger != null)
			logger.log(s, cause, fmt, args);
		else {
			// A console writer is created and closed for each message, so nothing stays open
			// between calls.
			ConsoleWriter cw = new ConsoleWriterImpl(ALogWriter.SeverityFilter.INFO, this.getClass().getSimpleName());
			cw.log(ALogWriter.SystemSeverityFilter.INFO, s, cause, fmt, args);
			cw.close();
		}
			
	}
	private void info(String fmt, Object... args) {
		log(ALogger.Severity.INFO, null, fmt, args);
	}
	private void error(Throwable t, String fmt, Object... args) {
		log(ALogger.Severity.ERROR, t, fmt, args);		
	}	
	
}
