package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.logging.ConsoleWriterImpl;
import com.tallanix.aspire.framework.utilities.PropertyUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AXPath;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.ComponentFactory;
import com.tallanix.aspire.services.ServiceUtils;
import com.tallanix.aspire.services.logging.ALogWriter;
import com.tallanix.aspire.services.logging.ALogger;
import com.tallanix.aspire.services.logging.ConsoleWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.w3c.dom.Element;

/**
 * The factory reads its subtypes from XML and builds components from them. Each one is registered
 * as an OSGi service and recorded in a per-bundle file, so registerPersistedComponents can rebuild
 * it after a restart.
 */
public class ComponentFactoryImpl implements com.tallanix.aspire.services.ComponentFactory {
    private final static String PERSISTED_COMPONENT_FILENAME = "aspire-persisted-components.xml";
	/**
	 * The member variables of this class are set from parsing the component factory XML configuration file.
	 */
	// Local variables and settings
	protected BundleContext bc;
	BundleInfo factoryBundleInfo = null;
	String name;
	HashMap<String, ComponentSubType> componentSubTypes = new HashMap<String, ComponentSubType>();
	/**
	 * Keyed by the full component name, such as "/app/comp". A second registration under the same
	 * name replaces the earlier map entry.
	 */
	HashMap<String, ComponentRegistration> registeredComponents = new HashMap<String, ComponentRegistration>();
	/**
	 * Loaded on each initialize. Combined with each component's bundle properties before variable
	 * substitution.
	 */
	Map<String,String> settingsProperties = null; // Common properties from the settings bundle
	boolean noBundleFile = false;

	/**
	 * Member functions that fulfill the ComponentFactory interface.
	 */
	public BundleContext getBundleContext() { return bc; }
	public void setName(String name) { this.name = name; }
	public String getName() { 
	    // The POM artifactId takes precedence over the @name attribute. With noBundleFile set, no
	    // POM is read, so @name is the only source.
	    if (factoryBundleInfo != null && factoryBundleInfo.getArtifactId() != null) {
	        // If we know the name from the POM file, use it.
	        return factoryBundleInfo.getArtifactId();
	    }
	    return name; 
	}
	public BundleInfo getBundleInfo() { return factoryBundleInfo; }
	public void setNoBundleFile(boolean n) { this.noBundleFile = n; }
	public String getSupportedInterface() {
		return ComponentFactory.class.getName();
	}
	void initialize(BundleContext bc, String uri) throws AspireException {
		this.bc = bc;
		settingsProperties = Utilities.getSettingsProperties();
		initializeProperties(bc, uri, null);
		doAdditionalInitialization();
	}
	void initialize(BundleContext bc, Element elem) throws AspireException {
		this.bc = bc;
		settingsProperties = Utilities.getSettingsProperties();
		initializeProperties(bc, null, elem);
		doAdditionalInitialization();
	}
	/**
	 * Adds the special properties (Aspire specific) to the property set. These properties
	 * can be used to customize the component configuration based on the application it is
	 * running in.
	 */
	private void addAspireProperties(Map<String,String> props, String componentName, String homeDir) throws AspireException {
	    // First, compute the appName from the component Name specified
	    int topLevelIndex = componentName.indexOf('/', 1);
	    // Without a second '/', the whole name after the leading one is the application name. For
	    // example, "/myApp" gives "myApp" and "/myApp/sub/comp" also gives "myApp".
	    if (topLevelIndex < 0) {
	        topLevelIndex = componentName.length();
	    }
	    // Expects componentName to begin with '/', as registerComponent builds it. Otherwise the
	    // first character is dropped.
	    String topLevelName = componentName.substring(1, topLevelIndex);

	    AspireApplication aspireApp = Utilities.getApplication();
	    String aspireHome = null;
	    if (aspireApp == null) {
	        aspireHome = System.getProperty("com.tallanix.aspire.home");
	        if (aspireHome == null) {
	            aspireHome = ".";
	        } else if (aspireHome.endsWith("/")) {
	            // A trailing slash is removed so that the "/data/..." and "/config/..." paths
	            // below do not get a double slash.
	            aspireHome = aspireHome.substring(0, aspireHome.length()-1);
	        }
	    } else {
	        aspireHome = aspireApp.getAspireHome();
	    }
	    String absoluteAspireHome = null;
	    String absoluteAspireLogDir = null;
	    try {
    	    absoluteAspireLogDir = new File(Utilities.getAspireLogDir()).getCanonicalPath();
    	    props.put("aspire.log.dir", absoluteAspireLogDir);

    	    absoluteAspireHome = new File(aspireHome).getCanonicalPath();
    	    props.put("aspire.home", absoluteAspireHome);

    	    // The appbundle home is the given home directory, or the Aspire home if none is given
    	    if (StringUtilities.isEmpty(homeDir)) {
    	        props.put("appbundle.home", absoluteAspireHome);
    	    } else {
    	        props.put("appbundle.home", homeDir);
    	    }

    	    // With home "/opt/aspire" and app "myApp", this gives "/opt/aspire/data/myApp", and
    	    // the next line gives "/opt/aspire/config/myApp".
    	    props.put("app.data.dir", new File(absoluteAspireHome+"/data/"+topLevelName).getCanonicalPath());
    	    props.put("app.config.dir", new File(absoluteAspireHome+"/config/"+topLevelName).getCanonicalPath());
    	    props.put("app.name", topLevelName);
    	    props.put("shared.data.dir", new File(absoluteAspireHome+"/data/shared").getCanonicalPath());
	    } catch (IOException e) {
	        throw new AspireException("ComponentFactoryImpl.cant-make-aspireHome-cannonical", e,
                "Unable to convert Aspire Home (%s) into a cannonical path. Probably a file system issue or poorly formed AspireHome setting.",
                aspireHome);
	    }
	    
	}
	private void initializeProperties(BundleContext bc, String uri, Element elem) throws AspireException {

		// Read the POM file to find our unique name and version
		if (!noBundleFile) {
			factoryBundleInfo = new BundleInfo();
			factoryBundleInfo.readPOMFromJar(bc.getBundle().getLocation());
		}

		try {
			// Digest the subtypes file
			SimpleDigester dig = new SimpleDigester();
			// Configure the digester rules
			addSubTypeDigesterRules(dig);
			// A non-null uri takes precedence, and elem is only parsed when uri is null. Any
			// failure, including validation, is rethrown as a single AspireException.
			if (uri != null) {
				dig.parse(uri);
			} else {
				dig.parse(elem);
			}
			// Make sure that the digestion was complete
			validateSubTypes();
		}
		catch (Exception e) {
			if (bc != null) {
				throw new AspireException("aspire.framework.ComponentFactoryImpl.cant-digest-subtypes", e,
						"Unable to digest the Component Factory config file for the component jar %s (%s)",
						bc.getBundle().getLocation(),(uri != null) ? String.format("uri=%s",uri) : "via DOM Element");
			} else {
				throw new AspireException("aspire.framework.ComponentFactoryImpl.cant-digest-subtypes", e,
						"Unable to digest the subtypes file for the component (%s)",
						(uri != null) ? String.format("uri=%s",uri) : "via DOM Element");
			}
		}
	}

	/**
	 * Override this function for additional initialization. It gets called after
	 * initializeProperties and the values are available. This is a good place
	 * for things like URL checks, private schema stuff, handling properties specific
	 * to the derived class, etc. The global 'aspire.*' properties should be valid
	 * when this executes (alternatively, the derived classes can use the 'aspire.*'
	 * property functions if the BundleContext is available.
	 * @throws AspireException
	 */
	protected void doAdditionalInitialization() throws AspireException {
		
	}
	
	/**
	 * Validates that all necessary fields were set by the digestion of the
	 * component factory configuration file.
	 * @throws AspireException
	 */
	void validateSubTypes() throws AspireException{
		// Check the main class attributes
		if(this.getName() == null){
			throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error",
					"Component factory XML (bundle %s) is missing an @name attribute.",
					bc == null ? "unknown" : bc.getBundle().getLocation());
		}
		// Check the subtypes
		if(componentSubTypes==null || componentSubTypes.size()==0){
			throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error",
					"Component factory XML (bundle %s) has no sub-types. All factories must have at least one subtype.",
					bc == null ? "unknown" : bc.getBundle().getLocation());
		}
		// Every stored subtype must have a name and a resolved implementation class.
		// registerComponent relies on this when it instantiates a component.
		for(String s : componentSubTypes.keySet()){
			if(s==null){
				throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error",
						"Component factory XML (bundle %s) subtype is missing a name, possibly the @name attribute is missing.",
						bc == null ? "unknown" : bc.getBundle().getLocation());
			}
			if(componentSubTypes.get(s)==null){
				throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error",
						"Component factory XML (bundle %s) subtype is missing a component type object.",
						bc == null ? "unknown" : bc.getBundle().getLocation());
			}
			if(componentSubTypes.get(s).getImplementation()==null){
				throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error",
						"Component factory XML (bundle %s) subtype is missing a subtype @implementation attribute.",
						bc == null ? "unknown" : bc.getBundle().getLocation());
			}
			if(componentSubTypes.get(s).getName()==null){
				throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error",
						"Component factory XML (bundle %s) subtype is missing a subtype @name attribute.",
						bc == null ? "unknown" : bc.getBundle().getLocation());
			}
		}
	}
	/**
	 * Configures the digester to work with the XML subTypes file.
	 */
	void addSubTypeDigesterRules(SimpleDigester dig){

		// Top Level
		dig.push(this);
			dig.addFetchStringContent("/componentFactory/@name", "setName"); // Set the name

			// Read in the SubTypes
			dig.addObjectCreate("/componentFactory/subType", ComponentSubType.class);
				dig.addFetchStringContent("/componentFactory/subType/@name", "setName");
				// setImplementation resolves the class at once, so a misspelt class name fails
				// during digestion and not at registration.
				dig.addFetchStringContent("/componentFactory/subType/@implementation", "setImplementation");
				dig.addFetchStringContent("/componentFactory/subType/description", "setDescription");
				dig.addFetchStringContent("/componentFactory/subType/schemaFile", "setSchemaFile");
			dig.addSetNext("/componentFactory/subType", "addSubType");

	}
	/**
	 * Check and add a subtype to the local list of sub types.
	 * @throws AspireException
	 */
	public void addSubType(ComponentSubType cst) throws AspireException{
		if(cst.getName()==null){
			throw new AspireException("aspire.framework.ComponentFactoryImpl.missing-component-type",
					"Unable to load component factory XML configuration file, a sub-type is missing an @name attribute.");
		}
		// Subtype names must be unique. A later subType with the same @name silently replaces the
		// earlier one.
		componentSubTypes.put(cst.getName(), cst);
	}
	/**
	 * @return Information about the component factory. This is used only for
	 * debugging purposes.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("[ComponentActivator:factory-name="+getName()+",subtypes=[");
		boolean first=true;
		// HashMap order, so the subtypes appear in no fixed order.
		for(String s : componentSubTypes.keySet()){
			if(!first){
				sb.append(",");
			}
			sb.append(String.format("%s", componentSubTypes.get(s).toString()));
			first=false;
		}
		sb.append("]]");
		return sb.toString();
	}

	/* **************************************************************************************************
	 * Methods for component instance management.
	 * **************************************************************************************************/


	/**
	 * Registers the component instances stored in the persisted components file of the bundle,
	 * if that file exists.
	 * @throws AspireException
	 */
	public void registerPersistedComponents() throws AspireException {
	    File persistedComponentFile = getPersistedComponentFile();
	    // getDataFile returns null when the platform has no file system support, and in that case
	    // nothing is restored.
	    if (persistedComponentFile != null && persistedComponentFile.exists()) {
	        for (PersistedComponent pCmpnt : PersistedComponent.load(persistedComponentFile)) {
	            info("Registering persisted component: %s/%s (%s)", pCmpnt.getPath(), pCmpnt.getName(), pCmpnt.getSubType());
	            registerComponent(pCmpnt.getPath(), pCmpnt.getName(), pCmpnt.getSubType(), pCmpnt.getConfig(), pCmpnt.getProperties(), pCmpnt.getHomeDir());
	        }
	    }
	}
	/**
	 * Registers a new component against the factory.
	 * @param parentName		The top level name of the component, which you can think of as it's path (can be empty).
	 * @param localName			The local name of the component (treat as the component "file name"). If this includes
	 * 								a preceeding '/', then the combined parentName and name is treated as an absolute path,
	 * 								otherwise, the local name is added to the parent name.
	 * @param subType			The component's subtype, if valid for this factory.
	 * @param config			The XML configuration as an Element
	 * @param bundleProps		The Properties that have been substituted for the variables in the Bundle
	 * @param homeDir			The home directory of the bundle, used for the appbundle.home property.
	 * @return					The registered component.
	 * @throws AspireException
	 */
	public Component registerComponent(String parentName, String localName, String subType, Element config, Map<String, String> bundleProps, String homeDir)
	throws AspireException
	{
		// Validate the component type
		ComponentSubType ctype = componentSubTypes.get(subType);
		if(ctype==null){
			throw new AspireException("aspire.framework.ComponentFactoryImpl.subtype-not-found",
					"Could not find sub-type \"%s\" for factory name=\"%s\" for bundle \"%s\"",
					subType,
					getName(),
					(bc != null) ? bc.getBundle().getLocation() : "null");
		}

		// Check for the config
		String nodeName = null;
		// A null config is allowed and skips the top-level element check.
		if (config != null) {
		    nodeName = config.getNodeName();
		}
		if (config != null && !nodeName.equals("config") && !nodeName.equals("application") && !nodeName.equals("component")) {
			String xmlS = AXML.toString(config);
			throw new AspireException("aspire.framework.ComponentFactoryImpl.config-is-not-config",
					"The configuration data specified for the component does not have <component>, <config>, or <application> as it's top-level element. " +
					"Perhaps the wrong type of file was used? " +
					"Sub-type=\"%s\",  factory name=\"%s\", bundle=\"%s\", config (1st 100 characters)=\"%s\"",
					subType,getName(),
					(bc != null) ? bc.getBundle().getLocation() : "null",
					xmlS.substring(0, xmlS.length() > 100 ? 100 : xmlS.length()));
		}

		// A null parentName counts as empty. For example, parentName "/app" with localName "comp"
		// or "/comp" gives "/app/comp", and a null parent with "comp" gives "/comp".
		String componentName = StringUtilities.emptyNull(parentName);
		if (localName.startsWith("/")) {
		    componentName = componentName+localName;
		} else {
		    componentName = componentName+"/"+localName;
		}
		
		// Try to instantiate the component
		if(!Utilities.consoleMode()){
			info("Registering component: "+componentName);
		}
		ComponentImpl cmpnt = null;
		try{
			// The implementation class needs a public no-argument constructor and must be a
			// ComponentImpl, or the cast fails and is reported as a creation error.
			cmpnt = (ComponentImpl)ctype.clazz.newInstance();
		}
		catch(Exception e){
			throw new AspireException("aspire.framework.ComponentFactoryImpl.cant-create-subtype-instance", e,
					"Could not create an instance of sub-type %s for factory name=%s with bundle=%s",
					subType,
					getName(),
					(bc != null) ? bc.getBundle().getLocation() : "null");
		}

		try {
    		// Configure the component
    		cmpnt.setBundleContext(bc);
    		cmpnt.setName(componentName);
    		cmpnt.setComponentFactory(this);
    		cmpnt.setSubType(ctype);
    		cmpnt.setConfig(config);
    		cmpnt.setHomeDir(homeDir);
    		cmpnt.setProperties(bundleProps);

    		// Final property substitution and logging initialization
    		Map<String, String> combinedProp = PropertyUtilities.combineProperties(settingsProperties, bundleProps);
    		// The map must exist so that the aspire.* and app.* properties can be added to it.
    		if (combinedProp == null) {
    		    combinedProp = new HashMap<String, String>();
    		}
    		addAspireProperties(combinedProp, componentName, homeDir);
    		// Substitution happens before logging and initialize, so the component only ever sees
    		// the config with its variables replaced.
    		PropertyUtilities.substitutePropertiesInElement(combinedProp, config);
    		AspireApplication app = Utilities.getApplication(bc);
    		cmpnt.initializeLogging(bc, config, (app==null) ? null : app.getApplicationLoggers());

    		// Initialize the component
    		cmpnt.initialize(config);
		}
		catch (AspireException ae) {
		    // A component that fails part-way is closed and never reaches OSGi registration, the
		    // registered map or the persisted file.
		    if (cmpnt != null) {
                if(!Utilities.consoleMode()) {
                    info("Unregistering component: %s", componentName);
                }
                cmpnt.close();
            }
            throw ae;
		}
		catch (Throwable t) {
            if (cmpnt != null) {
                if(!Utilities.consoleMode()) {
                    info("Unregistering component: %s", componentName);
                }
                cmpnt.close();
            }
            throw new AspireException("aspire.framework.ComponentFactoryImpl.unwrapped-exception", t, 
                "Caught unwrapped exception whilst registering component: %s", componentName);
		}

		// Register the component with OSGi (if we get here, registration was successful)
		ServiceRegistration svcReg = null;
		try {
			Properties props = new Properties();
			// These service properties describe the component to OSGi lookups. The service itself
			// is registered under the component's supported interface.
			props.put("aspireSubType", subType);
			props.put("aspireName", componentName);
			props.put("aspireFactory", getName());
			props.put("aspireType", "component");
			svcReg = bc.registerService(cmpnt.getSupportedInterface(), cmpnt, props);
		}
		catch(IllegalStateException e){
			cmpnt.close();
			throw new AspireException("aspire.framework.ComponentFactoryImpl.bundle-illegal-state",e,
					"Invalid state while registering components. The system may be shutting down");
		}

		registeredComponents.put(cmpnt.getName(), new ComponentRegistration(cmpnt, svcReg));
		
		// Store the the configuration XML for restarts
		PersistedComponent.persistComponent(getPersistedComponentFile(), new PersistedComponent(name, subType, parentName, localName, config, bundleProps, homeDir));
		return cmpnt;

	}
    private File getPersistedComponentFile() {
        BundleContext bc = getBundleContext();
        File file = bc.getDataFile(PERSISTED_COMPONENT_FILENAME);
        return file;
    }
	public void unregisterComponent(String name) {
		unregisterComponent(name, false);
	}
	public void unregisterComponent(String name, boolean persistComponent) {
		// Unknown names are ignored.
		ComponentRegistration cReg = registeredComponents.get(name);
		if(cReg!=null){
			Component cmpnt = cReg.cmpnt;
			
			// if the component listens for other components, tell it that each service it is listening for is gone
			if (cmpnt instanceof ComponentImpl) {
				ComponentImpl cmpntImpl = (ComponentImpl) cmpnt;
				// Listeners are released before close, so that the component is told its watched
				// services are gone while it is still open.
				cmpntImpl.releaseListeners();
			}
			String subType = cmpnt.getSubType();

			// Close procedure 
			if(!Utilities.consoleMode()){
				info("Unregistering component: "+name);
			}
			cmpnt.close();
			cmpnt.finalClose();

			// Unregister the component
			cReg.sReg.unregister();
			registeredComponents.remove(name);
			
            // When persistComponent is true, the entry stays in the file and the component comes
            // back on restart.
            if (!persistComponent) {
                // Remove it from the persisted component XML file.
                try {
                    // Splits at the last '/': "/app/comp" gives parent "/app" and name "comp". A
                    // name with no '/' is not removed from the file.
                    int i = name.lastIndexOf('/');
                    if (i >= 0) {
                        removePersistedComponent(name.substring(0, i), name.substring(i + 1), subType);
                    }
                } catch (AspireException e) {
                    // Failure to update the file is logged and does not undo the unregistration.
                    this.error("Cannot remove component \"%s\" from persisted components file\n", cmpnt.getName());
                }
            }			
			
		}
	}
	   /**
     * Remove a persisted component from the persisted component Aspire XML file.
     * @throws AspireException
     */
    private synchronized void removePersistedComponent(String parentName, String localName, String subType) throws AspireException {
        // Load the persisted component XML file, if it exists
        File persistComponentFile = getPersistedComponentFile();
        if (persistComponentFile == null || !persistComponentFile.exists()) {
            return;
        }
        AXML persistedComponentsXml = new AXML(persistComponentFile);
  
        // Find the component under a matching factory
        String componentXPath = String.format("/persistedComponents/component[@path='%s' and @name='%s' and @subType='%s' and @factoryName='%s']", 
            StringUtilities.emptyNull(parentName),StringUtilities.emptyNull(localName),StringUtilities.emptyNull(subType),StringUtilities.emptyNull(name));
        AXPath xPath = AXPathFactory.newInstance(componentXPath);
        Element component = xPath.getElement(persistedComponentsXml.getMyElement());
        
        if (component != null) {
            persistedComponentsXml.getMyElement().removeChild(component);
        }

        if(persistedComponentsXml!=null) {
            persistedComponentsXml.write(persistComponentFile, true);
        }
    }	
	
	
	class ComponentRegistration {
		Component cmpnt;
		ServiceRegistration sReg;
		ComponentRegistration(final Component c, final ServiceRegistration s) {
			cmpnt = c;
			sReg = s;
		}
	}
	/* Returns the component factory's status in an AspireObject */
	public AspireObject getStatus() throws AspireException {
		// Create an XML structure for the status
		AspireObject status = new AspireObject("status");

		// Gather up status info for the registered components
        status.push("componentFactory");
        status.setAttribute("name", getName());
        if (registeredComponents != null) {
            status.push("registeredComponents");
            for (ComponentRegistration cReg : registeredComponents.values()) {
                status.push("component");
                status.setAttribute("name", cReg.cmpnt.getName());
                status.setAttribute("subType", cReg.cmpnt.getSubType());
                // State is checked again through the service registry and not taken from the map
                // alone.
                Object obj = ServiceUtils.getComponent(bc, cReg.cmpnt.getName());
                status.setAttribute("state", (obj != null) ? "registered" : "not-registered");
                status.pop();
            }
            status.pop();
        }
        if (componentSubTypes != null) {
            status.push("config");
            for (ComponentSubType cst : componentSubTypes.values()) {
                status.push("subType");
                status.setAttribute("classResolved", cst.clazz == null ? "false" : "true");
                status.setAttribute("name", cst.getName());
                status.setAttribute("implementation", cst.getImplementation());
                if (cst.getDescription() != null) {
                    status.add("description", cst.getDescription());
                }
                if (cst.getSchemaFile() != null) {
                    status.add("schemaFile", cst.getSchemaFile());
                }
                status.pop();
            }
            status.pop();
        }
        status.pop();
        return status;
	}

	void log(final ALogger.Severity s, final Throwable cause, final String fmt, final Object... args){
		ALogger logger = null;
		try{
			// A failure to get the application logger is treated like having none.
			logger = Utilities.getApplicationLogger();
		}
		catch(AspireException e){}

		if(logger!=null){
			logger.log(s, cause, fmt, args);
		}
		else{
			// Console fallback: a writer is created and closed for every message.
			ConsoleWriter cw = new ConsoleWriterImpl(ALogWriter.SeverityFilter.INFO, this.getClass().getSimpleName());
			cw.log(ALogWriter.SystemSeverityFilter.INFO, s, cause, fmt, args);
			cw.close();
		}
	}
	private void info(final String fmt, final Object... args){
		log(ALogger.Severity.INFO, null, fmt, args);
	}
	private void error(final String fmt, final Object... args){
		log(ALogger.Severity.ERROR, null, fmt, args);
	}



}
