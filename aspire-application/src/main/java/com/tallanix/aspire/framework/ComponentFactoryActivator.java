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
 * Builds the bundle's component factory from an explicit file, a given Element or the bundle's
 * /ComponentFactory.xml, then registers it as an OSGi service.
 */
public class ComponentFactoryActivator implements BundleActivator {

	BundleContext bc;
	ComponentFactoryImpl componentFactory;
	String factoryXMLPath = null;  // Use a file rather than discovering from bundle
	Element factoryXMLElem = null; // Use the Element provided
	boolean noBundleFile = false;

	public ComponentFactoryActivator() {
	}

	public ComponentFactoryActivator( String factoryXMLPath ) {
		this.factoryXMLPath = factoryXMLPath;
	}

	public ComponentFactoryActivator( Element factoryXMLElem ){
		this.factoryXMLElem = factoryXMLElem;
	}

	/**
	 * A supplied Element clears the path, because start checks the path first.
	 */
	protected void setFactoryConfig(Element factoryXMLElem){
		this.factoryXMLElem = factoryXMLElem;
		if ( factoryXMLElem != null ) {
			factoryXMLPath = null;
		}
	}

	protected ComponentFactoryImpl getFactoryInstance(){
		ComponentFactoryImpl cfi = new ComponentFactoryImpl();
		if ( noBundleFile ) cfi.setNoBundleFile(noBundleFile);
		return cfi;
	}

	public void setNoBundleFile(boolean noBundleFile) {
		this.noBundleFile = noBundleFile;
	}

	public boolean getNoBundleFile(){
		return noBundleFile;
	}

	@Override
	public void start(BundleContext bc) throws AspireException {

		this.bc = bc;

		// Called first so the application tracker runs before the factory initializes or anything
		// is logged.
		Utilities.getApplication(bc); // Start up the application tracker

		if ( !Utilities.consoleMode() ) {
			info("Starting bundle: %d - %s", bc.getBundle().getBundleId(), bc.getBundle().getLocation());
		}
		try {
			try {

				componentFactory = getFactoryInstance();

				// The path wins over the Element. The bundle's own entry is used only when neither
				// is set.
				if ( factoryXMLPath != null ) { 
					componentFactory.initialize(bc, new File(factoryXMLPath).toURI().toString() );
				} else if ( factoryXMLElem != null){
					componentFactory.initialize(bc, factoryXMLElem);
				} else {
					URL factoryXMLURL = bc.getBundle().getEntry("/ComponentFactory.xml");

					if ( factoryXMLURL == null ) {
						throw new AspireException("aspire.framework.ComponentActivator.component-factor-xml-missing",
								"The bundle \"%s\" is missing a ComponentFactory.xml. It should be at the top-level of the bundle's jar file.",
								bc.getBundle().getLocation());
					}

					componentFactory.initialize(bc, bc.getBundle().getEntry("/ComponentFactory.xml").toURI().toString());
				}
			} catch (URISyntaxException urie) {
				throw new AspireException("aspire.framework.ComponentActivator.component-factor-xml-url-problem",
						urie, "Unable to parse URL to URI from bundle's ComponentFactory.xml file: %s", bc.getBundle().getEntry("/ComponentFactory.xml").toString() );
			}
		} catch (AspireException ae) {
			// Logged here and rethrown, so the bundle fails to start.
			error(ae, "Exception starting component factory: : %d - %s", bc.getBundle().getBundleId(), bc.getBundle().getLocation() );
			throw ae;
		}	        

		if ( !Utilities.consoleMode() ) {
			info("Started component factory: %s (bundle %d)", componentFactory.getName(), bc.getBundle().getBundleId());
		}

		Properties props = new Properties();

		// The service properties identify the factory by Maven coordinates when bundle info
		// exists, otherwise by factory name.
		props.put("aspireType","factory");

		if ( componentFactory.getBundleInfo() != null ) {

			props.put("aspireGroupId", 		componentFactory.getBundleInfo().getGroupId());
			props.put("aspireArtifactId", 	componentFactory.getBundleInfo().getArtifactId());
			props.put("aspireVersion", 		componentFactory.getBundleInfo().getVersion());    		
		} else {	        			
			props.put("aspireFactory", componentFactory.getName());
		}

		// Register the component factory service. 

		bc.registerService(componentFactory.getSupportedInterface(), componentFactory, props);
		// Persisted components are registered only after the factory service itself is registered.
		componentFactory.registerPersistedComponents(); // Register the persisted components
	}

	@Override
	public void stop(BundleContext bc) throws Exception {

		// A copy is iterated so unregistering components cannot alter the map being looped over.
		HashMap<String, ComponentFactoryImpl.ComponentRegistration > cmpnts = (HashMap<String, ComponentFactoryImpl.ComponentRegistration >) componentFactory.registeredComponents.clone();

		info("Stopping bundle: %d - %s", bc.getBundle().getBundleId(), bc.getBundle().getLocation());

		for ( ComponentFactoryImpl.ComponentRegistration cr : cmpnts.values() ) {

			if ( cr != null && cr.cmpnt != null ) {	        		
				componentFactory.unregisterComponent(cr.cmpnt.getName(), true);
			}
		}

		info("Stopped component factory: %s (bundle %d)", componentFactory.getName(), bc.getBundle().getBundleId());

		Utilities.closeApplictionTracker();
	}

	public ComponentFactory getComponentFactory() {
		return componentFactory;
	}

	/**
	 * A safe method for logging any message and possible associated exception without
	 * having to handle any exceptions about not having a logger because of any problems
	 * getting the Aspire Application Service. 
	 * If an ALogger can't be obtained from the Application Service, then a console
	 * writer is created, used to write the message and closed afterwards.
	 * @param s  The log type (INFO, WARN, FATAL, etc.)
	 * @param cause  The associated exception, or null.
	 * @param fmt  The string format for the content of the log (i.e., the main message).
	 * @param args  Any arguments (i.e., replacement values for format string codes such as %s, %d, etc.)
	 */

	void log(ALogger.Severity s, Throwable cause, String fmt, Object ... args) {
		// A failed logger lookup is ignored. A temporary INFO-level console writer is used for
		// this one message and then closed.
		ALogger logger = null;
		try {
			logger = Utilities.getApplicationLogger();
		} catch (AspireException e) {}

		if ( logger != null ) {
			logger.log(s, cause, fmt, args);
			return;
		}

		ConsoleWriter cw = new ConsoleWriterImpl( ALogWriter.SeverityFilter.INFO, this.getClass().getSimpleName() ); // get default INFO level
		cw.log(ALogWriter.SystemSeverityFilter.INFO, s, cause, fmt, args);
		cw.close();
	}

	private void info(String fmt, Object... args) {
		log(ALogger.Severity.INFO, null, fmt, args);
	}

	private void error(Throwable t, String fmt, Object... args) {
		log(ALogger.Severity.ERROR, t, fmt, args);
	}
}
