/*
 * Runs the application-level service. At initialization it parses the settings file and builds the
 * application component, configuration manager, log severity filters, checkpoint parameters,
 * authentication settings and login manager, in that order. autoStart then prepares the repository
 * manager, brings up the distributed communications service, starts configuration and loads each
 * application listed under autoStart, writing a result tree to a log file.
 * doAdditionalInitialization must run before autoStart and before most other calls, since they
 * read settings and appComponent. The class also hands out jobs, batches, checkpoint managers,
 * XPath objects and branch handlers, and caches the admin port and server node under its own lock.
 */
package com.tallanix.aspire.application;

import com.tallanix.aspire.bundle.AppBundleInfo;
import com.tallanix.aspire.bundle.AppBundleRegistry;
import com.tallanix.aspire.bundle.ComponentBundleInfo;
import com.tallanix.aspire.configuration.ConfigurationManager;
import com.tallanix.aspire.core.AXPathImpl;
import com.tallanix.aspire.core.CheckpointManagerImpl;
import com.tallanix.aspire.core.JobImpl;
import com.tallanix.aspire.distributed.RemoteNodeImpl;
import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.AXPathFactory;
import com.tallanix.aspire.framework.ComponentFactoryImpl;
import com.tallanix.aspire.framework.SimpleDigester;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.PropertyUtilities;
import com.tallanix.aspire.framework.utilities.ServerUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.healthchecks.ApplicationLoadHealthCheck;
import com.tallanix.aspire.healthchecks.HealthCheckManager;
import com.tallanix.aspire.repository.RepositoryManager;
import com.tallanix.aspire.security.AspireEncryptionManager;
import com.tallanix.aspire.security.LoginManager;
import com.tallanix.aspire.services.AXPath;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Batch;
import com.tallanix.aspire.services.BranchHandler;
import com.tallanix.aspire.services.CheckpointManager;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.distributed.DCMService;
import com.tallanix.aspire.services.logging.ALogWriter;
import com.tallanix.aspire.services.logging.ALogWriter.SystemSeverityFilter;
import com.tallanix.aspire.services.logging.ALogWriter.WriterType;
import com.tallanix.aspire.services.logging.ALogger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Element;

/**
 * Most work is handed to appComponent and repMgr. settings and appComponent stay null until
 * doAdditionalInitialization has run.
 */
public class AspireApplicationImpl extends ComponentFactoryImpl implements AspireApplication {
	/**
	 * Parsed settings file, replaced on each loadSettings call. Most readers go through
	 * getMyElement.
	 */
	AXML settings;
	/**
	 * Location of the last bundle whose Export-Package header contains org.osgi.service.cm. It
	 * stays null when no bundle matches.
	 */
	String configAdminLocation;
	boolean servletRegistered = false;
	boolean osgiConfigLoaded = false;
	
	AspireApplicationComponent appComponent;	
	String aspireHome;	
	Map<String, String> servletFilesMap;
	
	/**
	 * Loads bundles by Maven coordinates. It receives the settings, home and component only in
	 * autoStart.
	 */
	RepositoryManager repMgr = new RepositoryManager();
	
	/**
	 * -1 means not resolved yet. getAdminPort fills it once and returns the cached value after
	 * that.
	 */
	int adminPort = -1;
	/**
	 * Filled lazily by getMyServer and kept for every later call.
	 */
	RemoteNodeImpl myServer = null;
	/**
	 * Defaults passed to each new CheckpointManagerImpl. The digester setters may replace them
	 * with values from the checkpointManager settings.
	 */
	int checkpointSegmentMaxSize = 1000;
	int checkpointSegmentCleanupThreadSecondsInterval = 30;
	/**
	 * Fallback DCM service, used when the service tracker yields nothing. It is never replaced
	 * once set.
	 */
	DCMService dcmServiceImpl;
	ServiceTracker dcmServiceTracker;
	/**
	 * Every manager made by getNewCheckpointManager is appended here, and nothing in this class
	 * removes one. The concurrent queue allows adds and reads from different threads.
	 */
	ConcurrentLinkedQueue<CheckpointManagerImpl> registeredCheckpointManagers = new ConcurrentLinkedQueue<CheckpointManagerImpl>();
	
	final String DEFAULT_DCM_SERVICE_BUNDLE = "com.tallanix:aspire-dcm-enterprise";
	/**
	 * Stays null until loadSystemSeverityFilters finds a filter with a valid type.
	 */
	Map<WriterType, SystemSeverityFilter> systemSeverityFilters = null;
	
	public enum AuthenticationType { None, ConfigFile, Ldap };
	/**
	 * Changed only by setAuthenticationSettings.
	 */
	AuthenticationType authType = AuthenticationType.None;
	/** Signs the session cookies: the authentication sessionSecret setting, else a random value made at start */
	String sessionSecret = AspireSession.getSalt();
	LoginManager loginManager;

	@Override
	public String getSupportedInterface() {
		return AspireApplication.class.getName();
	}

	/**
	 * The order matters. Settings must be parsed before the configuration manager, the severity
	 * filters, the checkpoint parameters and the authentication settings read them. appComponent
	 * must exist before any logging. The LoginManager is built last, after authType and
	 * sessionSecret are set.
	 */
	@Override
	protected void doAdditionalInitialization() throws AspireException {
		// May be null when the system property is unset. getStatus reports an empty home in that
		// case.
		aspireHome = System.getProperty("com.tallanix.aspire.home");
		
		File settingsF = Utilities.getSettingsFile();
		
		loadSettings(settingsF);		
		
		appComponent = new AspireApplicationComponent(this);
		HealthCheckManager.addHealthCheck(new ApplicationLoadHealthCheck(appComponent.getName() + ": applicationLoad", appComponent.getName()));
		
		// The startup time is set only when nothing earlier set it, so a value recorded elsewhere
		// is kept.
		if ( ServerUtilities.getStartupTime() == null )
			ServerUtilities.setStartupTime(new Date());
		
		// -1 means no server port yet, so the admin port becomes the server port.
		if ( ServerUtilities.getServerPort() == -1 )
			ServerUtilities.setServerPort(getAdminPort() );

        // Initialize the ConfigurationManager.
        ConfigurationManager configManager = new ConfigurationManager(appComponent);
        configManager.initialize(settings.getMyElement());
        appComponent.setConfigurationManager(configManager);
		// Runs after appComponent exists, because invalid filters are reported through it.
		loadSystemSeverityFilters();
		
		appComponent.info("Aspire Home: %s", aspireHome );
		appComponent.info("Working Directory: %s", System.getProperty("user.dir"));
		appComponent.info("Using settings file: %s", settingsF.getPath() );
		appComponent.info("Aspire Logs: %s", Utilities.getAspireLogDir());
		
		getCheckpointManagerParameters();
		setAuthenticationSettings();
		loginManager = new LoginManager(this);
		
	}
	
	public LoginManager getLoginManager() {
		return loginManager;
	}
	
	/**
	 * Without a distributedCommunications section, or when repMgr.load returns false, a
	 * BaseDCMService is used. Otherwise the service is taken from getDCMService, then initialized
	 * with this application and the settings, and started. An AspireException from loading or
	 * starting is logged and rethrown wrapped.
	 */
	private void initializeDCMService(Element config) throws AspireException
	{
		boolean fetched = false;
		AXPath dcmServiceConfig = AXPathFactory.newInstance("/settings/distributedCommunications");
		if (dcmServiceConfig.exists(config))
		{
			//this is the default bundle, will be overwritten if present in the settings.xml
			String dcmServiceBundleLocation = DEFAULT_DCM_SERVICE_BUNDLE;
			try
			{
				AXPath dcmServiceImplPath = AXPathFactory.newInstance("/settings/distributedCommunications/implementation");
				// An empty implementation element keeps the default coordinates.
				String locationFromConfig = dcmServiceImplPath.getString(config);
				ComponentBundleInfo bi = new ComponentBundleInfo();
				if ( StringUtilities.isNotEmpty(locationFromConfig))
					dcmServiceBundleLocation = locationFromConfig;
				bi.setMavenCoordinates(dcmServiceBundleLocation);
				// The Maven coordinates of the DCM bundle being loaded are logged here.
				appComponent.info("Attempting to load DCM service bundle: %s", dcmServiceBundleLocation);
				
				// A false return leaves fetched false, so the base service is created below.
				if (repMgr.load(bi, bc))
				{
					DCMService dcmService = getDCMService();
					// initialize must come before start.
					dcmService.initialize(this, config);
					dcmService.start();
					
					fetched = true;
				}
			}
			catch ( AspireException e)
			{
				appComponent.error(e, "Can't fetch DCM service implementation from %s.", dcmServiceBundleLocation );
				throw new AspireException("AspireApplicationImpl.initializeDCMService.cannotFetchDCMService", 
						e, "Can't fetch DCM service implementation from %s.", dcmServiceBundleLocation );
			}
		}
		if ( !fetched )
			dcmServiceImpl = new BaseDCMService();
		
	}
	
	/**
	 * The setter names are passed as strings, so they must match the two setters below. The fields
	 * start at 1000 and 30 and change only when the digester calls a setter.
	 */
	private void getCheckpointManagerParameters() throws AspireException
	{	
		SimpleDigester dig = new SimpleDigester();
		dig.setLogging(false);
		// Pushing this makes the application the object whose setters the rules call.
		dig.push(this);		
		
		dig.addFetchIntegerContent("/settings/checkpointManager/segmentMaxSize", "setCheckpointSegmentMaxSize");
		dig.addFetchIntegerContent("/settings/checkpointManager/cleanupTimeInterval", "setCheckpointSegmentCleanupTimeInterval");

		dig.parse(settings.getMyElement());
	}
	
	public void setCheckpointSegmentMaxSize(int segmentMaxSize) {
		this.checkpointSegmentMaxSize = segmentMaxSize;
	}
	
	public void setCheckpointSegmentCleanupTimeInterval(int cleanupTimeInterval) {
		this.checkpointSegmentCleanupThreadSecondsInterval = cleanupTimeInterval;
	}

	/**
	 * Must run after doAdditionalInitialization. Repository setup, the DCM service and the
	 * configuration start happen before the console-mode check, so they run in every mode. Only
	 * loading the applications is skipped in console mode.
	 */
	void autoStart() throws AspireException
	{
		repMgr.initialize(settings, aspireHome, appComponent);
		
		initializeDCMService(settings.getMyElement());
		
		appComponent.getConfigurationManager().start();
		if (Utilities.consoleMode()) {
			getAppComponent().info("ASPIRE CONSOLE MODE");
			System.out.println("Aspire Console Mode");
			return;
		}

		// This check comes after settings has already been read by the calls above.
		if (settings == null) {
			getAppComponent().info("AUTOSTART: No applications to start");
			return;
		}
		
		AXPath autoStartConfigsXP = AXPathFactory.newInstance("/settings/autoStart/application");
		
		List<Element> applications = autoStartConfigsXP.getElementList(settings.getMyElement());

		// Both a missing autoStart section and an empty one end here, and no autoStart.log is
		// written.
		if (applications == null || applications.size()==0)
		{
			getAppComponent().info("AUTOSTART: No applications to start");
			return;
		}
		
		boolean successful = true;
		if ( applications != null )
		{
			// Preloads all listed applications, then rewrites the settings file from the in-memory
			// settings tree.
			appComponent.preloadRegisteredApplication(applications);
			// Apply new settings.xml
			Utilities.writeSettingsFile(Utilities.getSettingsFile(), settings);
			// The result tree has a root result element with the application attribute, then
			// autoStart, then one result child per listed application carrying its outcome.
			AspireObject resultXml = new AspireObject("result");
			resultXml.setAttribute("application", "/aspire");
			resultXml.push("autoStart");
			for (Element application : applications) {
				String config = application.getAttribute("config");
				String name = application.getAttribute("name");
				// The id attribute must hold an integer. Integer.parseInt throws
				// NumberFormatException for a missing or non-numeric id, nothing here catches it,
				// and the rest of autoStart is abandoned.
				int id = Integer.parseInt(application.getAttribute("id"));
				
				Map<String, String> properties = PropertyUtilities.loadProperties(AXML.get(application, "properties"));
				// An empty properties map is turned into null, so loadApplication sees no
				// properties rather than an empty map.
				if ( properties.size() == 0 )
					properties = null;
				
				resultXml.push("result");				
				
				if ( StringUtilities.isEmpty(config) ){
					getAppComponent().warn("AUTOSTART - WARNING: Application with no \"config\" attribute ignored");
					// The pop matches the push above, so the skipped entry still closes its result
					// element.
					resultXml.pop();
					continue;
				}

				getAppComponent().info("AUTOSTART: Application -> %s (%s)", config, (StringUtilities.isEmpty(name)?"N/A":name));
				boolean outcome = appComponent.loadApplication(id, config, name, properties, false, resultXml);
				if (!outcome) {
					getAppComponent().error("AUTOSTART - FAILED: Application -> %s", config);
				}
				// Once one application fails, successful stays false. Later applications are still
				// loaded.
				successful = successful & outcome;
				resultXml.setAttribute("outcome", outcome ? "ok" : "error");
				resultXml.pop();				
			}			
						
			getAppComponent().info("AUTOSTART: Complete");
				
			// popAll returns to the root, so the overall outcome attribute lands on the top
			// element.
			resultXml.popAll();
			resultXml.setAttribute("outcome", successful ? "ok" : "error");
			try
			{
				resultXml.writeXml(appComponent.getFilePathFromAspireHome("log/autoStart.log"), 1);
			}
			catch ( Exception e)
			{
				// When writing under log fails, the file is written directly under the home
				// directory. A second failure is not caught.
				resultXml.writeXml(appComponent.getFilePathFromAspireHome("autoStart.log"), 1);
			}
		}
		
	}	
	
	/**
	 * Uses the inherited bc to scan every installed bundle. The test is a substring match, so any
	 * exported package list containing org.osgi.service.cm qualifies, and the last match wins.
	 */
	void loadSettings(File settingsF) throws AspireException
	{			
		settings = new AXML(settingsF);
		for ( Bundle b: bc.getBundles()) {
			Dictionary<?, ?> d = b.getHeaders();
			if (d != null && d.get(Constants.EXPORT_PACKAGE) != null && ((String)d.get(Constants.EXPORT_PACKAGE)).contains("org.osgi.service.cm")) {
				configAdminLocation = new String(b.getLocation());
			}
		}
	}
	
	public boolean loadFactoryBundle(String mavenCoordinates)
			throws AspireException {

		ComponentBundleInfo factoryNameBundle = new ComponentBundleInfo(mavenCoordinates);
				
		// Uses the application component's bundle context. The result is whatever repMgr.load
		// reports.
		return repMgr.load(factoryNameBundle, appComponent.getBundleContext());
	}
	
	
	public Element getSettings()
	{
		return settings.getMyElement();
	}
	
	public String getAspireHome()
	{
		return aspireHome;
	}
	
	public boolean isServletRegistered()
	{
		return servletRegistered;
	}
		
	@Override
	public AspireApplicationComponent getAppComponent()
	{
		return appComponent;
	}
	
	public void setServletFilesMap(Map<String, String> servletFilesMap)
	{
		this.servletFilesMap = servletFilesMap;
	}
	
	public Map<String, String> getServletFilesMap()
	{
		return servletFilesMap;
	}
	
	/**
	 * Gathers health, home paths, bundle identity, log, application, repository, listener and
	 * servlet details, a copy of the settings, memory and processor count into one status tree.
	 */
	public AspireObject getStatus() throws AspireException
	{
		AspireObject appStatus = new AspireObject("status");
		
		appStatus.setAttribute("health", HealthCheckManager.healthCodeToString(HealthCheckManager.getHealth()));
		
		appStatus.push("aspireApplication");
		appStatus.add("dcmEnabled", isDCMEnabled());
		appStatus.setAttribute("home", (aspireHome==null?"":aspireHome));	
		try
		{
			// getCanonicalPath resolves relative parts and links. Its IOException is reported as
			// an error marker instead of failing the whole status.
			appStatus.setAttribute("homePath", (aspireHome==null?"":new File(aspireHome).getCanonicalPath()));
		}
		catch ( IOException ioe )
		{
			appStatus.setAttribute("homePath", "error:unable-to-resolve");
		}
		
		// find the bundle and details
		Bundle bndl = bc.getBundle();
		appStatus.setAttribute("bundleId", String.valueOf(bndl.getBundleId()));
		appStatus.setAttribute("bundleLocation", bndl.getLocation());
		Version v = bndl.getVersion();
		// The version is built as major.minor, adding .micro only when it is non-zero and
		// -qualifier only when present. For example, 3.2.0 with no qualifier gives "3.2", and
		// 3.2.1 with qualifier SNAPSHOT gives "3.2.1-SNAPSHOT".
		StringBuffer ver = new StringBuffer();
		ver.append(v.getMajor()); ver.append('.');
		ver.append(v.getMinor());
		if (v.getMicro()!=0) { ver.append('.'); ver.append(v.getMicro()); }
		if (StringUtilities.isNotEmpty(v.getQualifier())) { ver.append('-'); ver.append(v.getQualifier()); }
		appStatus.setAttribute("version", ver.toString());
		// last modified is not required for this to work, so only report if we
		// can extract the date.
		try {
			// When the header is missing, Long.parseLong(null) throws NumberFormatException. That
			// is caught below, so lastModified is simply left out.
			String lm = (String)bndl.getHeaders().get("Bnd-LastModified");
			appStatus.setAttribute("lastModified", DateTimeUtilities.getDateAsISO8601DateTime(Long.parseLong(lm)));
		} catch (NumberFormatException nfe) {
			// ignore
		}
		
		appStatus.add("servletRegistered",(servletRegistered?"true":"false"));
		appComponent.addLogToStatus(appStatus);
		appComponent.addApplicationToStatus(appStatus);
		repMgr.addStatus(appComponent.getBundleContext(), appStatus);
		appComponent.addListenersToStatus(appStatus);
		appComponent.addServletsToStatus(appStatus);
		// The settings are copied into the status by reparsing their string form.
		AspireObject ao = AspireObject.createFromXML(new StringReader(settings.toString()));
		appStatus.add(ao);
		
		// Memory 
		Runtime rt = Runtime.getRuntime();
		appStatus.push("memory");
		
		// Values are the byte counts reported by Runtime.
		appStatus.setAttribute("free", String.valueOf(rt.freeMemory()));
		appStatus.setAttribute("total", String.valueOf(rt.totalMemory()));
		appStatus.setAttribute("maxAvailable", String.valueOf(rt.maxMemory()));
		appStatus.pop();
		appStatus.push("hardware");
		appStatus.setAttribute("availableProcessors", String.valueOf(rt.availableProcessors()));
		appStatus.pop();
		appStatus.popAll();
		
		return appStatus;
	}
	
	/**
	 * Reuses the bundle info repMgr already holds for these coordinates, and otherwise creates one
	 * rooted at the Aspire home.
	 */
	private AppBundleInfo getAppBundleInfo(String mavenCoordinates) throws AspireException {
		AppBundleInfo appBundle = null;

		appBundle = (AppBundleInfo) repMgr.getBundle(mavenCoordinates);
		if (appBundle == null)
			appBundle = new AppBundleInfo(mavenCoordinates, getAspireHome());
		return appBundle;
	}
	
	@Override
	public boolean loadAppBundle(String mavenCoordinates) throws AspireException	{
		AppBundleInfo appBundle = getAppBundleInfo(mavenCoordinates);
		
		return repMgr.load(appBundle, appComponent.getBundleContext());
	}
	
	private boolean checkForPipelines(AXML configXml) throws AspireException {
		if(configXml == null)
			return false;
		
		return configXml.get("pipelines") != null;
	}

	/**
	 * A null config means a reload. The configuration is then read from abCache plus
	 * /config/application.xml, so "/work/bundleA" becomes "/work/bundleA/config/application.xml".
	 * Only a configuration read from that file can switch subType to pipeline. A passed-in config
	 * leaves configXml null, so subType stays as given. File properties are merged with props
	 * before the component is registered, and registration errors are wrapped with the local name
	 * and parent.
	 */
	@Override
	public Component registerAppBundleComponents(String parentName, String localName, String subType, Element config,
			Map<String, String> props, String abCache, boolean update) throws AspireException
	{
		AXML configXml = null;
		if (config == null) // Reloading application
		{
			String appConfigFileName = abCache;
			if (appConfigFileName == null) {
				// If we don't have a user-supplied path and appBundle isn't
				// resolved, then we can't resolve a path.
				throw new AspireException("AspireApplicationImpl.registerAppBundle-null-cache",
					 "Cannot establish appBundle cache directory");
			} else {
				appConfigFileName += "/config/application.xml";				
			}
			File f = new File(appConfigFileName);
			if (!f.exists()) {
				throw new AspireException("AspireApplicationImpl.registerAppBundle-no-application-xml-file",
						 "Cannot locate application.xml file in appBundle (%s)",
						 appConfigFileName);
			}
			try {
				 configXml = new AXML(new FileReader(f));
			 } catch (Exception e) {
				 throw new AspireException("AspireApplicationImpl.registerAppBundle-parse-application-xml-file",
										   e,
										   "Cannot parse application.xml file in appBundle (%s)", appConfigFileName);
			 }

			 config = configXml.getMyElement();
		}
		
		if (StringUtilities.isEmpty(localName)) {
			// An empty local name is taken from the configuration's name attribute.
			localName = config.getAttribute("name");
		}
		if ( checkForPipelines(configXml) )
			subType = "pipeline";
		
		// The duplicate check applies only to top-level registrations that are not updates. The
		// message adds a leading slash when the name lacks one.
		if ( !(update || !StringUtilities.isEmpty(parentName)) && appComponent.isRALoaded(localName)) {
			throw new AspireException("AspireApplicationImpl.registerAppBundle-duplicate",
					"An appBundle with path %s is already loaded",
					(localName.startsWith("/") ? localName : "/" + localName));
		}
		
		//Load properties defined in the config.xml
		Map<String, String> cmProps = PropertyUtilities.loadConfigProperties(config);
		
		//merge the two maps
		props = PropertyUtilities.combineProperties(props, cmProps);
		
		Component cmpnt = null;
		try
		{
			cmpnt = registerComponent(parentName, localName, subType, config, props, abCache);
		}
		catch (AspireException ae)
		{
			throw new AspireException("AspireApplicationImpl.registerAppBundle-registerComponent",
					ae, "Failed to register components from appBundle: %s (Parent: %s)",
					localName,
					StringUtilities.noNull(parentName));
		}
		return cmpnt;
	}
	
	@Override
	public Component registerAppBundle(String parentName, String localName, String mavenCoordinates, Element config,
			Map<String, String> props) throws AspireException
	{
		String subType = "default"; // i.e. not a pipeline, default
		AppBundleInfo appBundle = getAppBundleInfo(mavenCoordinates);
		// Loading must succeed before components are registered. The bundle's home directory then
		// serves as the cache path for reading its configuration.
		if (!repMgr.load(appBundle, appComponent.getBundleContext())) {
			throw new AspireException("registerAppBundle.failed-to-load-appBundle",
									  "Failed to load appBundle %s: %s", localName, mavenCoordinates);
		}
		Component cmpnt = registerAppBundleComponents(parentName, localName, subType, config, props, appBundle.getHomeDir(), false);
		// Register this instance in the AppBundleRegistry.
		AppBundleRegistry.newInstance(cmpnt.getName(), subType, appBundle, props);
		return cmpnt;
	}
	
	
	@Override
	public void unregisterAppBundle(String name) {
		// The component is removed first, then its registry entry under the same name.
		unregisterComponent( name ); // name = localName
		AppBundleRegistry.removeInstance( name );
	}

	public BranchHandler getNewBranchHandler(Element config, Component sourceComponent) throws AspireException {		
		SimpleDigester dig = new SimpleDigester();
		// The rules are rooted at the element's own node name, so the configuration element itself
		// is parsed as the branch definition.
		BranchHandlerImpl.addBranchDigesterRules( dig, "/" + config.getNodeName(), sourceComponent);
		
		return (BranchHandler) dig.parse(config);
	}
	
	/**
	 * The service tracker is created on the first call. If creating it throws, the error is
	 * ignored, the tracker stays null and creation is tried again on the next call. A service
	 * found by the tracker wins. Otherwise the stored fallback is returned, creating a
	 * BaseDCMService the first time.
	 */
	public DCMService getDCMService()
	{
		try
		{
			if ( dcmServiceTracker == null )
				dcmServiceTracker = appComponent.getServiceTracker(DCMService.class.getName(), new String [] {"aspireType=serviceProvider"});
		}
		catch ( AspireException e)
		{ }
		
		DCMService dcmService = null;
		if ( dcmServiceTracker != null )
			dcmService = (DCMService) dcmServiceTracker.getService();
			
		if ( dcmService == null )
		{
			if ( dcmServiceImpl == null )
				dcmService = dcmServiceImpl = new BaseDCMService();
			else 	
				dcmService = dcmServiceImpl;
		}
		
		return dcmService;
		
	}
	
	@Override
	public Batch getNewBatch()
	{
		return new BatchImpl();
	}
	
	@Override
	public Job getNewJob() throws AspireException
	{
		return new JobImpl();
	}
	
	@Override
	public Job getNewJob(AspireObject data) throws AspireException
	{
		return new JobImpl(data);
	}
	
	@Override
	public Job getNewJob(AspireObject data, String jobId) throws AspireException
	{
		return new JobImpl(data, jobId);
	}
	
	/**
	 * Synchronized so the port is resolved only once. When org.apache.felix.https.enable is empty
	 * or "false", the plain http port property is used, otherwise the secure one. Any failure,
	 * such as parseInt on a missing property, is logged and 50505 is used.
	 */
	@Override
	public int getAdminPort()
	{
		synchronized (this)
		{
			if ( adminPort == -1 )
			{
				try	{
					String httpsEnabled = appComponent.getBundleContext().getProperty("org.apache.felix.https.enable");
					if(StringUtilities.isEmpty(httpsEnabled) || httpsEnabled.equalsIgnoreCase("false")) {
						adminPort = Integer.parseInt(appComponent.getBundleContext().getProperty("org.osgi.service.http.port"));
					} else {
						adminPort = Integer.parseInt(appComponent.getBundleContext().getProperty("org.osgi.service.http.port.secure"));
					}
				} catch ( Exception e ) {
					// The null check lets this work even if it is called before appComponent
					// exists.
					if ( appComponent != null )
						appComponent.warn(e, "Error received while initializing administration port. Default value of %d will be used. Detail %s.", 50505, e.getMessage());
				}
			
				if ( adminPort == -1 )
					adminPort = 50505;
			}
		}
		return adminPort;
	}

	/**
	 * Synchronized and computed once. It first makes sure the startup time and server port are
	 * set, then prefers the node reported by the fallback DCM service. Otherwise it builds a node
	 * from the port and startup time, falling back to the name localhost when the local host
	 * cannot be resolved.
	 */
	@Override
	public RemoteNodeImpl getMyServer()
	{
		synchronized( this )
		{
			if ( myServer == null )
			{
				if ( ServerUtilities.getStartupTime() == null )
					ServerUtilities.setStartupTime(new Date());
				
				if ( ServerUtilities.getServerPort() == -1 )
					ServerUtilities.setServerPort(getAdminPort());
				
				if ( dcmServiceImpl != null )
					myServer = (RemoteNodeImpl) dcmServiceImpl.getMyServer();
					
				if ( myServer == null )
				{
					try {
						myServer = RemoteNodeImpl.createFromValues(ServerUtilities.getServerPort(), DateTimeUtilities.getDateAsISO8601DateTime(ServerUtilities.getStartupTime()));
					} catch (UnknownHostException e) {
						myServer = RemoteNodeImpl.createFromValues("localhost", ServerUtilities.getServerPort(), 
								DateTimeUtilities.getDateAsISO8601DateTime(ServerUtilities.getStartupTime()), 
								DateTimeUtilities.getDateAsISO8601DateTime(ServerUtilities.getStartupTime()), null);				
					}
				}
				else if (! dcmServiceImpl.isEnabled())
					myServer.setPortNumber(ServerUtilities.getServerPort());
			}
		}
		return myServer;
	}
	
	public CheckpointManager getNewCheckpointManager()
	{
		// Each manager gets the segment size and cleanup interval read from settings, and is also
		// recorded in registeredCheckpointManagers.
		CheckpointManagerImpl cpm = new CheckpointManagerImpl(checkpointSegmentMaxSize, checkpointSegmentCleanupThreadSecondsInterval);  
		registeredCheckpointManagers.add( cpm );
		return cpm;
	}
	
	public ConcurrentLinkedQueue<CheckpointManagerImpl> getRegisteredCheckpointManagers()
	{
		return registeredCheckpointManagers;
	}

	@Override
	public AXPath getNewAXPath(String xPath) throws AspireException {
		return new AXPathImpl(xPath);
	}

	@Override
	public String decryptString(String string) throws AspireException {
		// A new encryption manager is built for every call. The decrypt path uses
		// decryptStringWithPrefix.
		AspireEncryptionManager aem = new AspireEncryptionManager();
		return aem.decryptStringWithPrefix(string);
	}
	
	@Override
	public String encryptString(String propertyValue) throws AspireException {
		AspireEncryptionManager aem = new AspireEncryptionManager();
		return aem.encryptString(propertyValue);
	}
	
	public AuthenticationType getAuthType() {
		return authType;
	}
	
	/**
	 * True only for ConfigFile or Ldap.
	 */
	public boolean hasAuthentication() {
		if (authType != null) {
			return !authType.equals(AuthenticationType.None);
		} else {
			return false;
		}
	}

	/**
	 * A missing authentication element or type keeps the current type, None by default. valueOf
	 * matches the enum names exactly and case-sensitively: None, ConfigFile or Ldap. Any other
	 * value is logged and falls back to None. A sessionSecret signs the session cookies, so nodes
	 * that set the same one accept each other's sessions.
	 */
	private void setAuthenticationSettings() throws AspireException {
		Element authSettingsElement = settings.get("authentication"); 
		if (authSettingsElement == null) {
			return;
		}
		
		AXML authSettings = new AXML(authSettingsElement);
		Element type = authSettings.get("type");
		// The text is not trimmed, so "<type> Ldap </type>" fails valueOf and falls back to None.
		if (type != null && type.getTextContent() != null) {
			try {
				authType = AuthenticationType.valueOf(type.getTextContent());
			} catch (IllegalArgumentException e) {
				appComponent.error("Unsupported authentication type used. Received %s, but expected one of %s. %s will be used instead.",
								   type.getTextContent(), Arrays.toString(AuthenticationType.values()), AuthenticationType.None.toString());
				authType = AuthenticationType.None;
			}
		}
		Element secret = authSettings.get("sessionSecret");
		// A missing or empty sessionSecret keeps the random value created when the object was
		// built.
		if (secret != null && StringUtilities.isNotEmpty(secret.getTextContent()))
			sessionSecret = secret.getTextContent();
	}
	
	public boolean isDCMEnabled() 
	{
		// getDCMService never returns null, so the result depends on isEnabled.
		DCMService dcmService = getDCMService();
		return dcmService != null && dcmService.isEnabled();
	}
	
	public boolean isDCMEnabled( DCMService dcmService )
	{
		return dcmService != null && dcmService.isEnabled();
	}
	
	public void shutdown() {
  		// keep a reference to the System Bundle
		final Bundle systemBundle = this.getBundleContext().getBundle(0);

		// stop the framework from a separate thread after a short delay
		Thread t = new Thread("Stopper") {
			public void run() {
				try {
					Thread.sleep(1000);
				}
				catch ( InterruptedException ie) {}
				
				try {
					systemBundle.stop();
				}
				catch ( BundleException be ) {
					appComponent.error(be, "Problem stopping or restarting the Framework");
				}
			}
		};
		t.start();
		
	}
	
	/**
	 * Reads log/system/filter elements. The type and severity attributes are uppercased before
	 * matching, so "file" matches FILE. A filter with a missing or unknown type is skipped. A
	 * missing or unknown severity stores null for that writer type. A repeated type overwrites the
	 * earlier entry.
	 */
	private void loadSystemSeverityFilters() {
		Element logEl = settings.get("log");
		if(logEl == null)
			return;

		Element system = AXML.get(logEl, "system");
		if(system == null)
			return;
		
		List<Element> filters = AXML.getAll(system, "filter");
		for(Element filter : filters) {
			String type = filter.getAttribute("type");
			if(StringUtilities.isEmpty(type)) {
				appComponent.error("Missing type in log filter (<filter type=\"\"/>) - ignoring filter");
				continue;
			}
			
			WriterType wType;
			try {
				wType = WriterType.valueOf(type.toUpperCase());
			} catch(IllegalArgumentException iae) {
				appComponent.error(iae, "Unrecognised type in log filter (<filter type=\"%s\"/>) - ignoring filter", type);
				continue;
			}
			
			SystemSeverityFilter wSeverity = null;
			String severity = filter.getAttribute("severity");
			if(StringUtilities.isNotEmpty(severity)) {
				try {
					wSeverity = SystemSeverityFilter.valueOf(severity.toUpperCase());
				} catch(IllegalArgumentException iae) {
					appComponent.error(iae, "Unrecognised severity in log filter (<writer type=\"%s\" severity=\"%s\"/>) - using default", type, severity);
				}
			}
			
			if(systemSeverityFilters==null)
				systemSeverityFilters = new HashMap<WriterType, SystemSeverityFilter>();
			systemSeverityFilters.put(wType, wSeverity);
		}
	}
	
	/**
	 * Get the system-level filters configured through settings.xml.
	 *  
	 * @return map of configured system writer filters, or null if none have been configured
	 */
	public Map<WriterType, SystemSeverityFilter> systemSeverityFilters() {
		return systemSeverityFilters;
	}
	
	public Map<WriterType, ALogWriter> getApplicationLoggers() {
		return getAppComponent().getLoggers();
	}
	
	public ALogger getLogger() {
		// The application component serves as the application's logger.
		return appComponent;
	}
}
