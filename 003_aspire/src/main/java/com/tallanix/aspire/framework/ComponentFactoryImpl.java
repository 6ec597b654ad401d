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
 * Builds components of the subtypes listed in the factory config, registers each one as an OSGi
 * service, and records it in a persisted components file in the bundle's data area.
 * registerPersistedComponents uses that file to recreate the components.
 */
public class ComponentFactoryImpl implements ComponentFactory {
	private static final String PERSISTED_COMPONENT_FILENAME =
		"aspire-persisted-components.xml";

	protected BundleContext bc;				// Bundle context object provided by OSGi
	BundleInfo factoryBundleInfo = null;
	String name;							// A name to identify this component factory
	HashMap<String, ComponentSubType> componentSubTypes = 
			new HashMap<String, ComponentSubType>();		// Map key: subtype name, value: subtype object
	/**
	 * Keyed by full component name, e.g. "/app/comp". unregisterComponent looks entries up by that
	 * same string.
	 */
	HashMap<String, ComponentRegistration> registeredComponents =
			new HashMap<String, ComponentRegistration>();	// Map of the current component that are alive and registered
	Map<String, String> settingsProperties = null;		// Properties read from the central settings.xml file
	boolean noBundleFile = false;


	/**
	 * Get the Bundle reference used to initialize this object.
	 * 
	 * @return the Bundle Context object
	 */
	@Override
	public BundleContext getBundleContext() {
		return bc;
	}
	
	/**
	 * Set the internal name for this factory. Only useful
	 * if the object is being used outside an OSGi container
	 * (in a unit test for example).
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get the internal name for this factory. If using a
	 * BundleContext object, it will use the artifactId from the
	 * bundle's pom.
	 */
	@Override
	public String getName() {
		// The POM artifactId wins over the config @name. The name field is used only when there is
		// no bundle info or no artifactId.
		if( factoryBundleInfo != null && factoryBundleInfo.getArtifactId() != null )
			return factoryBundleInfo.getArtifactId();
		return name;
	}
	
	public BundleInfo getBundleInfo() {
	    return factoryBundleInfo;
	}
	
	/**
	 * Allows this to be used for testing without a 
	 * bundle file present.
	 */
	public void setNoBundleFile(boolean noBundleFile) {
		this.noBundleFile = noBundleFile;
	}

	/**
	 * Get the name of the interface that can be used to search
	 * for, and retrieve, this object from a service.
	 * @return The name of the interface that can be used to search
	 *         for and retrieve this object from the service repository.
	 */
	@Override
	public String getSupportedInterface() {
		return ComponentFactory.class.getName();
	}
	
	/**
	 * Initialize this object.
	 * @param bc The BundleContext object given for OSGi interface
	 * @param uri The URI to the configuration entry relating to this component
	 * @throws AspireException
	 */
	void initialize( BundleContext bc, String uri) throws AspireException {
		this.bc = bc;
		// Settings are loaded once per factory. registerComponent merges them under each
		// component's bundle properties.
		this.settingsProperties = Utilities.getSettingsProperties();	// First get the settings properties
		initializeProperties(bc, uri, null);
		doAdditionalInitialization();						// Do additional stuff if the subclass wants
															//   to add stuff.
	}
	
	/**
	 * Initialize this object.
	 * @param bc The BundleContext object given for OSGi interface
	 * @param elem The DOM Element node for the configuration for this component.
	 * @throws AspireException
	 */
	void initialize( BundleContext bc, Element elem) throws AspireException {
		this.bc = bc;
		this.settingsProperties = Utilities.getSettingsProperties();	// First get the settings properties
		initializeProperties(bc, null, elem);
		doAdditionalInitialization();						// Do additional stuff if the subclass wants
															//   to add stuff.
	}
	
	private void addAspireProperties(Map<String, String> props, String componentName, String homeDir) throws AspireException {
		// Construct the aspire.* properties first. These go into the map
		// First get the top-level name from the component name
		int topLevelIndex = componentName.indexOf('/', 1);
		if( topLevelIndex < 0 )
			topLevelIndex = componentName.length();
		String topLevelName = componentName.substring(1, topLevelIndex);
		
		// Set up properties for aspire.home and aspire.log.dir
		AspireApplication aspireApp = Utilities.getApplication();
		String aspireHome = null;
		if( aspireApp == null ) {
			// If we are running in a unit test probably no OSGi container
			// is being used. The Aspire settings properties haven't been read
			// either. Check the com.tallanix.aspire.home property and
			// set closet items to default values.
			aspireHome = System.getProperty("com.tallanix.aspire.home");
			// Only one trailing slash is stripped: "/opt/aspire/" becomes "/opt/aspire".
			if( aspireHome == null )
				aspireHome = ".";
			else if( aspireHome.endsWith("/"))
				aspireHome = aspireHome.substring(0, aspireHome.length()-1);
		} else {
			aspireHome = aspireApp.getAspireHome();
		}
		
		// Handle the Aspire Home, make cannonical etc.
		String absoluteAspireHome = null;
		String absoluteAspireLogDir = null;
		try {
			absoluteAspireLogDir = new File(Utilities.getAspireLogDir()).getCanonicalPath();
			props.put("aspire.log.dir", absoluteAspireLogDir);
			absoluteAspireHome = new File(aspireHome).getCanonicalPath();
			props.put("aspire.home", absoluteAspireHome);
			
			// A null or empty homeDir makes appbundle.home the canonical Aspire home.
			if( StringUtilities.isEmpty(homeDir) )
				props.put("appbundle.home", absoluteAspireHome);	// If not specified, then assume home is the Aspire home directory
			else
				props.put("appbundle.home", homeDir);
			
			// Derived from home and app name, e.g. home "/opt/aspire" and app "myApp" give
			// app.data.dir "/opt/aspire/data/myApp". The directory does not need to exist for
			// getCanonicalPath.
			props.put("app.data.dir", new File(absoluteAspireHome + "/data/" + topLevelName).getCanonicalPath());
			props.put("app.config.dir", new File(absoluteAspireHome + "/config/" + topLevelName).getCanonicalPath());
			props.put("app.name", topLevelName);
			props.put("shared.data.dir", new File(absoluteAspireHome + "/data/shared").getCanonicalPath());
		} catch (IOException e) {
			throw new AspireException("ComponentFactoryImpl.cant-make-aspireHome-cannonical", e, 
					"Unable to convert Aspire Home (%s) into a cannonical path. Probably a file system issue or poorly formed AspireHome setting.",
					aspireHome);
		}

	}
	
	/**
	 * Initialize the factory. Mainly for now this involves parsing
	 * the controller XML file.
	 * @param bc The BundleContext object given for OSGi interface
	 * @throws AspireException
	 */
	private void initializeProperties( BundleContext bc, String uri, Element elem) throws AspireException {	
		// Reading the POM dereferences bc. Unit tests without a bundle set noBundleFile so that bc
		// can be null.
		if( !noBundleFile ) {
			// Read in the bundle pom.xml and initialize the properties that come from that.
			factoryBundleInfo = new BundleInfo();
			factoryBundleInfo.readPOMFromJar(bc.getBundle().getLocation());
		}
		
		// Read in subtype information from the factory.xml file.
		try {
			SimpleDigester dig = new SimpleDigester();
			addSubTypeDigesterRules(dig);
			// A non-null uri takes precedence and elem is ignored.
			if( uri != null )
				dig.parse(uri);
			else
				dig.parse(elem);
			
			// Runs after parsing so the factory name and every subtype are known. Its
			// AspireException is caught below and rewrapped as cant-digest-subtypes.
			validateSubTypes();
		} catch( Exception e ) {
			if( bc != null )
				throw new AspireException("aspire.framework.ComponentFactoryImpl.cant-digest-subtypes", e, "Unable to digest the Component Factory config file for the component jar %s (%s)", bc.getBundle().getLocation(), uri != null ? String.format("uri=%s", uri) : "via DOM Element");
			else
				throw new AspireException("aspire.framework.ComponentFactoryImpl.cant-digest-subtypes", e, "Unable to digest the subtypes file for the component (%s)", uri != null ? String.format("uri=%s", uri) : "via DOM Element");
		}		
	}
	
	/**
	 * Hook for subclasses to do additional initialization. 
	 * @throws AspireException
	 */
	protected void doAdditionalInitialization() throws AspireException {
		// Nothing to do at this level
	}

	/**
	 * Make sure we have at least one subtype defined, and that the internals are not null.
	 * @throws AspireException
	 */
	void validateSubTypes() throws AspireException {
		
		// The name may come from the POM artifactId or from the config @name. A null here means
		// both are missing.
		if( getName() == null) 
			throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error", "Component factory XML (bundle %s) is missing an @name attribute.",
					bc == null ? "unknown" : bc.getBundle().getLocation());
		
		// Make sure we have at least one subtype. Otherwise this component factory is going to be useless
		if( componentSubTypes == null || componentSubTypes.size() == 0 )
			throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error", "Component factory XML (bundle %s) has no sub-types. All factories must have at least one subtype.",
					bc == null ? "unknown" : bc.getBundle().getLocation());
		
		// The checks run in this order, and only the first failing subtype is reported.
		for( String s : componentSubTypes.keySet()) {
			if( s == null )
				throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error", "Component factory XML (bundle %s) subtype is missing a name, possibly the @name attribute is missing.",
						bc == null ? "unknown" : bc.getBundle().getLocation());
			else if( componentSubTypes.get(s) == null )
				throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error", "Component factory XML (bundle %s) subtype is missing a component type object.",
						bc == null ? "unknown" : bc.getBundle().getLocation());
			else if( componentSubTypes.get(s).getImplementation() == null )
				throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error", "Component factory XML (bundle %s) subtype is missing a subtype @implementation attribute.", 
						bc == null ? "unknown" : bc.getBundle().getLocation());
			else if( componentSubTypes.get(s).getName() == null )
				throw new AspireException("aspire.framework.ComponentFactoryImpl.factory-config-error", "Component factory XML (bundle %s) subtype is missing a subtype @name attribute.",
						bc == null ? "unknown" : bc.getBundle().getLocation());
		}
	}
	
	/**
	 * Add the rules to digest the subType information in the componentFactory XML file
	 * @param dig
	 */
	void addSubTypeDigesterRules(SimpleDigester dig) {
		// 'this' sits at the bottom of the digester stack. The top-level @name therefore calls
		// this.setName, and addSetNext hands each finished subtype to this.addSubType.
		dig.push(this);		// 'this' is a component factory so initialize the component factory object starting at the node in the digester.
		dig.addFetchStringContent("/componentFactory/@name", "setName");												// componentFactory @name
		// Each <subType> creates a new object, and the rules below set fields on it.
		// setImplementation loads the class immediately, so a misspelled class name fails the
		// whole parse.
		dig.addObjectCreate("/componentFactory/subType", ComponentSubType.class);										// Create a ComponentSubType object
		dig.addFetchStringContent("/componentFactory/subType/@name", "setName");										// subType @name
		dig.addFetchStringContent("/componentFactory/subType/@implementation", "setImplementation");					// subType @implementation
		dig.addFetchStringContent("/componentFactory/subType/description", "setDescription");							// subType description - optional
		dig.addFetchStringContent("/componentFactory/subType/schemaFile", "setSchemaFile");								// subType schemaFile - optional
		dig.addSetNext("/componentFactory/subType", "addSubType");														// Set using this.addSubType() method
	}
	
	/**
	 * Add a subtype entry for this object. Can be overridden by a subclass. Must
	 * be public or digester will have problems.
	 * @param cst
	 * @throws AspireException
	 */
	public void addSubType( ComponentSubType cst ) throws AspireException {
		if( cst.getName() == null )
			throw new AspireException("aspire.framework.ComponentFactoryImpl.missing-component-type", "Unable to load component factory XML configuration file, a sub-type is missing an @name attribute.");
		// A later subtype with the same name replaces the earlier one.
		componentSubTypes.put(cst.getName(), cst);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[ComponentActivator:factory-name=" + getName() + ",subtypes=[");
		boolean first = true;
		for( String s : componentSubTypes.keySet()) {
			if( !first )
				sb.append(",");
			sb.append(String.format("%s", componentSubTypes.get(s).toString()));
			first = false;
		}
		sb.append("]]");
		return sb.toString();
	}

	/**
	 * Get the persisted components file if it exists, and register all of the components.
	 * @throws AspireException 
	 */
	@Override
	public void registerPersistedComponents() throws AspireException {
		File persistedComponentFile = getPersistedComponentFile();
		// bc.getDataFile returns null when the platform has no file system support. In that case,
		// or when the file is absent, nothing is restored.
		if (persistedComponentFile == null || !persistedComponentFile.exists()) {
			return;
		}
		// Each entry goes through registerComponent, which calls persistComponent for it again.
		// The first failure propagates and stops the remaining entries.
		for (PersistedComponent pCmpnt : PersistedComponent.load(persistedComponentFile)) {
			this.info("Registering persisted component: %s/%s (%s)", 
						pCmpnt.getPath(),
						pCmpnt.getName(), 
						pCmpnt.getSubType());
			this.registerComponent(pCmpnt.getPath(), 
					pCmpnt.getName(), pCmpnt.getSubType(), pCmpnt.getConfig(),
					pCmpnt.getProperties(), pCmpnt.getHomeDir());
		}
	}
	
	/**
	 * Register a component. You need to know the proper component subtype to register. 
	 * @param parentName The name of the parent for this component. For top-level components this should
	 *        be null (not an empty string either).
	 * @param localName the local name for this component, will be combined with the parent name with
	 *        a "/" to uniquely identify the component in the system.
	 * @param subType component factory sub-type information for this component
	 * @param config The config DOM subtree with the component configuration. Can be null (which
	 *        will cause a call to Component#setConfig(null)
	 * @param bundleProps optional properties specified to add to the component
	 * @throws AspireException
	 */
	@Override
	public Component registerComponent( String parentName, String localName, String subType, Element config, Map<String, String> bundleProps, String homeDir) throws AspireException {
		
		// Make sure we recognize that subtype
		ComponentSubType ctype = this.componentSubTypes.get(subType);
		if( ctype == null )
			throw new AspireException("aspire.framework.ComponentFactoryImpl.subtype-not-found", "Could not find sub-type \"%s\" for factory name=\"%s\" for bundle \"%s\"", 
					subType, this.getName(), bc != null ? bc.getBundle().getLocation() : "null");
		
		// If a component configuration is specified, then make sure its top-level element is
		// <config>, <application> or <component>.
		String nodeName = null;
		if( config != null )
			nodeName = config.getNodeName();
		// config is checked first, so nodeName is non-null whenever it is compared.
		if( config != null && !nodeName.equals("config") && !nodeName.equals("application") && !nodeName.equals("component" ) ) {
			String xmlS = AXML.toString(config);
			// Only the first 100 characters of the XML go into the message; shorter XML is used
			// whole.
			throw new AspireException("aspire.framework.ComponentFactoryImpl.config-is-not-config", "The configuration data specified for the component does not have <component>, <config>, or <application> as it's top-level element. Perhaps the wrong type of file was used? Sub-type=\"%s\",  factory name=\"%s\", bundle=\"%s\", config (1st 100 characters)=\"%s\"", 
					subType, this.getName(), bc != null ? bc.getBundle().getLocation() : "null", xmlS.substring(0, xmlS.length() > 100 ? 100 : xmlS.length()));
		}
		
		// Get the component's name put together.
		String componentName = StringUtilities.emptyNull(parentName);
		// With a null parent and local "app" the name is "/app". With parent "/app" and local
		// "comp" it is "/app/comp". With local "/x" and parent "/app" it is "/app/x".
		if( !localName.startsWith("/"))
			componentName = componentName + "/";
		componentName = componentName + localName;
		if( !Utilities.consoleMode() )
			info("Registering component: " + componentName);
		
		// Time to create it.
		ComponentImpl cmpnt;

		try {
			// Needs an accessible no-arg constructor and a class extending ComponentImpl. A failed
			// cast is caught and reported as cant-create-subtype-instance.
			cmpnt = (ComponentImpl) ctype.clazz.newInstance();
		} catch( Exception e ) {
			throw new AspireException("aspire.framework.ComponentFactoryImpl.cant-create-subtype-instance", e, "Could not create an instance of sub-type %s for factory name=%s with bundle=%s",
					subType, this.getName(), bc != null ? bc.getBundle().getLocation() : "null");
		}
		
		try {
			// Initialize the component with a combination of the factory properties & bundle properties.
			cmpnt.setBundleContext(bc);
			cmpnt.setName(componentName);
			cmpnt.setComponentFactory(this);
			cmpnt.setSubType(ctype);
			cmpnt.setConfig(config);

			// Add the homeDir to the properties, so it gets substituted in
			cmpnt.setHomeDir(homeDir);

			// Add in the bundle properties first, those need to overwrite whatever
			//  was specified in the global settings xml file.
			cmpnt.setProperties(bundleProps);
			
			// Now combine them, with bundle properties (passed in) overriding
			//   settings file property values.
			Map<String, String> combinedProp = PropertyUtilities.combineProperties(this.settingsProperties, bundleProps);
			
			
			// Add in a few "standard" properties that the application can use by default. These are
			//   based off the name of the application, the base directories for the Aspire installation,
			//   and then some standard sub-directories from there.
			if( combinedProp == null )
				combinedProp = new HashMap<String, String>();
			// Runs after merging, so the aspire.* and app.* keys overwrite same-named keys from
			// settings or bundle properties.
			addAspireProperties(combinedProp, componentName, homeDir);
			
			// Update the configuration to substitute any parameters from bundle items or elsewhere.
			PropertyUtilities.substitutePropertiesInElement(combinedProp, config);
			
			
			// Now call in the component specific initializations for components, and set up the loggers
			// before calling the component's initialization code.
			AspireApplication app = Utilities.getApplication(bc);
			// Logging is set up before initialize so that initialize can log.
			cmpnt.initializeLogging(bc, config, app == null ? null : app.getApplicationLoggers());
			cmpnt.initialize(config);											//   Do additional stuff if the component (subclass) wants to add stuff.
		} catch( AspireException ae ) {
			if( cmpnt != null ) {
				if( !Utilities.consoleMode() )
					info("Unregistering component: %s", componentName);
				cmpnt.close();
			}
			throw ae;
		} catch( Throwable t ) {
			if( cmpnt != null ) {
				if( !Utilities.consoleMode() )
					info("Unregistering component: %s", componentName);
				cmpnt.close();
			}
			throw new AspireException("aspire.framework.ComponentFactoryImpl.unwrapped-exception", t, "Caught unwrapped exception whilst registering component: %s", componentName);		
		}
		
		// Register it with OSGi
		ServiceRegistration svcReg;
		try {
			Properties props = new Properties();
			props.put("aspireSubType", subType);
			props.put("aspireName", componentName);
			props.put("aspireFactory", getName());
			props.put("aspireType", "component");
			// The service is published under the component's own supported interface. The
			// properties let ServiceUtils and status lookups find it by aspireName.
			svcReg = this.bc.registerService(cmpnt.getSupportedInterface(), cmpnt, props);
		} catch( IllegalStateException e ) {
			cmpnt.close();
			throw new AspireException("aspire.framework.ComponentFactoryImpl.bundle-illegal-state", e, "Invalid state while registering components. The system may be shutting down");
		}
		
		// Remember the registration for later unregistering
		this.registeredComponents.put(cmpnt.getName(), new ComponentRegistration(cmpnt, svcReg));
		
		// Persist the component config now that it has been registered.
		PersistedComponent.persistComponent(getPersistedComponentFile(), 
				new PersistedComponent(this.name, subType, parentName, 
						localName, config, bundleProps, homeDir));
		
		return cmpnt;
	}
	
	/**
	 * Determines the file used for persisting components
	 */
	private File getPersistedComponentFile() {
		BundleContext bc = getBundleContext();
		// Dereferences the bundle context, so this needs a non-null bc.
		return bc.getDataFile(PERSISTED_COMPONENT_FILENAME);
	}
	
	/**
	 * Unregister a component. This will unregister it from OSGi (will be unavailable)
	 * and will also call the close() method for the component to release any necessary
	 * resources. The component is also removed from the persisted components file.
	 * 
	 * Note: This will <b><i>not</i></b> unregister any child components from the component
	 * to unregister. If you un-register a searchAgent for example, it's ingesters (and crawlers)
	 * will still be registered and available. If you want that you must unregister the child
	 * components manually through a separate call to unregisterComponent().
	 * 
	 * @param name the full name of the component to unregister.
	 */
	@Override
	public void unregisterComponent( String name ) {
		// This form also removes the component from the persisted components file.
		unregisterComponent(name, false);
	}
	
	/**
	 * Unregister a component. This will unregister it from OSGi (will be unavailable)
	 * and will also call the close() method for the component to release any necessary
	 * resources.
	 * 
	 * Note: This will <b><i>not</i></b> unregister any child components from the component
	 * to unregister. If you un-register a searchAgent for example, it's ingesters (and crawlers)
	 * will still be registered and available. If you want that you must unregister the child
	 * components manually through a separate call to unregisterComponent().
	 * 
	 * @param name the full name of the component to unregister.
	 * @param persistComponent if true, the component is kept in the persisted components file.
	 */
	public void unregisterComponent( String name, boolean persistComponent ) {
		// An unknown name is ignored without error.
		ComponentRegistration cReg = this.registeredComponents.get(name);
		if( cReg != null ) {
			Component cmpnt = cReg.cmpnt;
			
			// Remove the listeners first, then follow quick on that
			//  by clearing the subscriptions. Generally listeners make
			//  calls to stuff in the handler, and if that stuff is
			//  null, well that causes Null Pointer Exceptions and that's
			//  not a good thing.
			if( cmpnt instanceof ComponentImpl )
				((ComponentImpl) cmpnt).releaseListeners();

			// Read before close so the persisted entry can still be matched afterwards.
			String subType = cmpnt.getSubType();
			if( !Utilities.consoleMode() )
				info("Unregistering component: " + name);
			// close and finalClose run while the OSGi service is still registered. The service is
			// unregistered and dropped from the map only afterwards.
			cmpnt.close();
			cmpnt.finalClose();	// Some special stuff for internal classes
			cReg.sReg.unregister();
			this.registeredComponents.remove(name);
			if (!persistComponent) {
				try {
					// Splits on the last '/'. "/app/comp" gives path "/app" and name "comp". The
					// top-level "/app" gives path "" and name "app", matching the emptyNull values
					// used in the lookup. A name without '/' skips the removal.
					int i = name.lastIndexOf('/');
					if( i >= 0)
						removePersistedComponent(name.substring(0, i), 
								name.substring(i + 1), subType);
				} catch (AspireException e) {
					// A removal failure is only logged, because the component is already closed
					// and unregistered.
					this.error("Cannot remove component \"%s\" from persisted components file\n", 
							cmpnt.getName());
				}
			}
		}
	}
	
	/**
	 * Serializes the read, modify and write of the file among removals on this factory.
	 */
	private synchronized void removePersistedComponent(String parentName, String localName, String subType) 
	throws AspireException {
		File persistComponentFile = getPersistedComponentFile();
		if (persistComponentFile == null || !persistComponentFile.exists()) {
			return;
		}
		AXML persistedComponentsXml = new AXML(persistComponentFile);
		// An entry matches only if path, name, subType and factory name all agree. Null values are
		// compared as "".
		String componentXPath = String.format("/persistedComponents/component[@path='%s' and @name='%s' and @subType='%s' and @factoryName='%s']",
				StringUtilities.emptyNull(parentName),
				StringUtilities.emptyNull(localName),
				StringUtilities.emptyNull(subType),
				StringUtilities.emptyNull(this.name));
		AXPath xPath = AXPathFactory.newInstance(componentXPath);
		Element component = xPath.getElement(persistedComponentsXml.getMyElement());
		// When nothing matches, the file is still written back unchanged.
		if (component != null) {
			persistedComponentsXml.getMyElement().removeChild(component);
		}
		if (persistedComponentsXml != null) {
			persistedComponentsXml.write(persistComponentFile, true);
		}
		
	}
	
	/**
	 * Get the current status of this component factory in XML format. 
	 * 
	 *				<status>
	 *					<componentFactory name=".....">
	 *						<registeredComponents>
	 *							<component name="....." subType="....." state="....."/>
	 *						</registeredComponents>
	 *						<config>
	 *							<subType classResolved="..." name="..." implementation="...">
	 *								<description>...</description>
	 *								<schemaFile>...</schemaFile>
	 *							</subType>
	 *						</config>
	 *					</componentFactory>
	 *				</status>
	 * @return the status object
	 * @throws AspireException 
	 */
	public AspireObject getStatus() throws AspireException {
		AspireObject status = new AspireObject("status");
		status.push("componentFactory");
		status.setAttribute("name", getName());
		
		// Add in the component information that we know about
		if( this.registeredComponents != null) {
			status.push("registeredComponents");
			for( ComponentRegistration cReg : this.registeredComponents.values()) {
				status.push("component");
				status.setAttribute("name", cReg.cmpnt.getName());
				status.setAttribute("subType", cReg.cmpnt.getSubType());
				
				// Look up the object refernce given the name. Must
				//   be registered and available.
				Object obj = ServiceUtils.getComponent(bc, cReg.cmpnt.getName());
				status.setAttribute("state", obj != null ? "registered" : "not-registered");
				status.pop();
			}
			status.pop();
		}
		
		if( this.componentSubTypes != null ) {
			status.push("config");
			for( ComponentSubType cst : this.componentSubTypes.values()) {
				status.push("subType");
				status.setAttribute("classResolved", cst.clazz == null ? "false" : "true");	// Fill in if resolved
				status.setAttribute("name", cst.getName());
				status.setAttribute("implementation", cst.getImplementation());
				if( cst.getDescription() != null )
					status.add("description", cst.getDescription());
				if( cst.getSchemaFile() != null )
					status.add("schemaFile", cst.getSchemaFile());
				status.pop();
			}
			status.pop();
		}
		
		// Just return what we have. A custom component will be expected
		//   to have some more extensive information.
		status.pop();
		return status;
	}
	
	/**
	 * Falls back to a console writer when no application logger is available, e.g. outside the
	 * container. A new writer is created and closed for every message.
	 */
	void log( ALogger.Severity s, Throwable cause, String fmt, Object... args) {
		ALogger logger = null;
		try {
			// A failing logger lookup is treated the same as having no logger.
			logger = Utilities.getApplicationLogger();
		} catch( AspireException e ) { // Don't care about exceptions here
		}
		
		if( logger != null ) {
			logger.log(s, cause, fmt, args);
		} else {
			// No logger available, just throw something to the console instead.
			ConsoleWriter cw = (ConsoleWriter) new ConsoleWriterImpl(ALogWriter.SeverityFilter.INFO, this.getClass().getSimpleName());
			cw.log(ALogWriter.SystemSeverityFilter.INFO, s, cause, fmt, args);		// throw a message on the console
			cw.close();
		}
	}
	
	private void info( String fmt, Object... args ) {
		log(ALogger.Severity.INFO, null, fmt, args);
	}
	
	private void error( String fmt, Object... args ) {
		log(ALogger.Severity.ERROR, null, fmt, args);
	}

	
	/**
	 * Pairs a component with its OSGi registration so unregisterComponent can withdraw the
	 * service.
	 */
	class ComponentRegistration {
		Component cmpnt;
		ServiceRegistration sReg;
		
		ComponentRegistration( Component cmpnt, ServiceRegistration sReg) {
			this.cmpnt = cmpnt;
			this.sReg = sReg;
		}
	}
}
