package com.tallanix.aspire.services;

import com.tallanix.aspire.services.distributed.DCMService;
import com.tallanix.aspire.services.distributed.RemoteNode;
import com.tallanix.aspire.services.logging.ALogWriter;
import com.tallanix.aspire.services.logging.ALogger;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * The application is itself a ComponentFactory. The subtypes it can create, "default" and
 * "pipeline", are declared in ASPIRE_APPLICATION_COMPONENT_FACTORY_XML.
 */
public interface AspireApplication extends ComponentFactory {

	/**
	 * Keys naming the Aspire home, shell directory, log directory and settings location. All share
	 * the prefix given by DEFAULT_GROUP_ID, "com.tallanix".
	 */
	public static final String ASPIRE_HOME_PROPERTY = "com.tallanix.aspire.home";
	public static final String ASPIRE_SHELL_DIRECTORY = "com.tallanix.aspire.shell.directory";
	public static final String ASPIRE_LOG_DIR_PROPERTY = "com.tallanix.aspire.log.directory";
	public static final String ASPIRE_SETTINGS_PROPERTY = "com.tallanix.aspire.settings";

	/**
	 * Keys for the stdio logging switch and bootloader debugging. They use the same
	 * "com.tallanix.aspire" prefix as the keys above.
	 */
	public static final String ASPIRE_LOG_STDIO_PROPERTY = "com.tallanix.aspire.logstdio";
	public static final String ASPIRE_BOOTLOADER_DEBUG_PROPERTY = "com.tallanix.aspire.bootloader.debug";


	/**
	 * XML with the Aspire application component and factory information.
	 */
	public static final String ASPIRE_APPLICATION_COMPONENT_FACTORY_XML =
		"<componentFactory name=\"aspire-application\">"+
		"  <subType name=\"default\" implementation=\"com.tallanix.aspire.application.ComponentManagerImpl\">"+
		"    <description>The default component manager implementation that is the Aspire Application itself.</description>"+
		"  </subType>"+
		"  <subType name=\"pipeline\" implementation=\"com.tallanix.aspire.application.PipelineManagerImpl\">"+
		"    <description>The default pipeline manager implementation that is the Aspire Application itself.</description>"+
		"  </subType>"+
		"</componentFactory>";

	/**
	 * Aspire default group ID, also used as package name prefix
	 */
	public static final String DEFAULT_GROUP_ID = "com.tallanix";
	/**
	 * Aspire application file identifier
	 */
	public static final String ASPIRE_APPLICATION_ARTIFACT_ID = "aspire-application";
	/**
	 * Aspire factory application bundle type
	 */
	public static final String ASPIRE_TYPE_FACTORY = "factory";
	/**
	 * Aspire component application bundle type
	 */
	public static final String ASPIRE_TYPE_COMPONENT = "component";
	/**
	 * Aspire service provider application bundle type
	 */
	public static final String ASPIRE_TYPE_SERVICE_PROVIDER = "serviceProvider";
	/**
	 * OSGi timeout milliseconds for OSGi action
	 */
	public static final long OSGI_TIMEOUT = 60000;
	
	/**
	 * Returns the DOM Element that represents a configuration for the root
	 * application object.
	 * 
	 * @return DOM Element pointing to an application settings file.
	 */
	public abstract Element getSettings();

	/**
	 * Returns the full AspireHome path as a String.
	 * 
	 * @return Aspire Home directory as a String
	 */
	public abstract String getAspireHome();

	/**
	 * Returns the Component registered for the application itself. It takes no argument and throws
	 * no checked exception.
	 */
	public abstract Component getAppComponent();

	/**
	 * Loads an application bundle from the application bundle root defined in the settings XML.
	 * The file name specified will be added to the application root.
	 * 
	 * @throws AspireException unable to add the application bundle
	 * @param fileName file name for the application bundle file
	 * @return true if the application bundle file exists
	 */
	public abstract boolean loadAppBundle(String fileName) throws AspireException;

	/**
	 * Loads an factory bundle from the application bundle root defined in the settings XML.
	 * The file name specified will be added to the application root.
	 * 
	 * @throws AspireException unable to add the factory bundle
	 * @param fileName file name for the factory bundle file
	 * @return true if the factory bundle file exists
	 */
	public abstract boolean loadFactoryBundle(String fileName) throws AspireException;
	
	/**
	 * Returns if the application has a servlet registered.
	 * 
	 * @return true if the application has a servlet registered
	 */
	public abstract boolean isServletRegistered();

	public abstract void setServletFilesMap(Map<String, String> map);

	/**
	 * The type is an application bundle type string such as ASPIRE_TYPE_FACTORY,
	 * ASPIRE_TYPE_COMPONENT or ASPIRE_TYPE_SERVICE_PROVIDER. The config Element and fileMap are
	 * passed in alongside it.
	 */
	public abstract Component registerAppBundle(String name, String version, String type, Element componentConfig,
			Map<String, String> fileMap) throws AspireException;

	/**
	 * Like registerAppBundle, but also takes the supported interface name and a switch for OSGi
	 * processing. This method lacks the abstract modifier, which makes no difference in an
	 * interface.
	 */
	public Component registerAppBundleComponents(String name, String version, String type, Element componentConfig,
			Map<String, String> fileMap, String supportedInterface, boolean allowOSGiProcessing) throws AspireException;

	/**
	 * Takes only the bundle name, not its version or type. It declares no checked exception,
	 * unlike the register methods.
	 */
	public abstract void unregisterAppBundle(String name);
	
	/**
	 * Get a new BranchHandler for the given configuration.
	 * @param config configuration of the BranchHandler
	 * @param component parent component for the Branch
	 * @return BranchHandler new BranchHandler object or null
	 * @throws AspireException if error creating the BranchHandler
	 */
	public BranchHandler getNewBranchHandler(Element config, Component component) throws AspireException;

	/**
	 * Get a new Job object with a new unique ID.
	 * 
	 * @return Job new Job object
	 */
	public abstract Job getNewJob() throws AspireException;

	/**
	 * Get a new Job object for the passed in AspireObject.
	 * 
	 * @param aspireObject new Job's AspireObject
	 * @return the new Job
	 */
	public abstract Job getNewJob(AspireObject aspireObject) throws AspireException;

	/**
	 * Get a new Job object for the passed in AspireObject and branch.
	 * 
	 * @param aspireObject new Job's AspireObject
	 * @param branch new Job's branch identifier
	 * @return the new Job with the branch identifier
	 */
	public abstract Job getNewJob(AspireObject aspireObject, String branch) throws AspireException;

	/**
	 * The returned manager takes its checkpoint name through CheckpointManager.initialize. Unlike
	 * getNewJob, this call throws no AspireException.
	 */
	public abstract CheckpointManager getNewCheckpointManager();

	/**
	 * Get a new AXPath object, with the passed in path expression.
	 * 
	 * @param expression XPath expression for a AXPath object 
	 * @return AXPath new AXPath object with the passed in path expression
	 * @throws AspireException compile error in path expression
	 */
	public abstract AXPath getNewAXPath(String expression) throws AspireException;

	/**
	 * Batch extends Closeable, so whoever obtains a Batch here is responsible for closing it.
	 */
	public abstract Batch getNewBatch();

	/**
	 * Aspire application decrypt string values given the settings password
	 * @param value text to decrypt
	 * @return decrypted String value
	 */
	public String decryptString(String value) throws AspireException;

	/**
	 * Aspire application encrypt string values given the settings password
	 * @param value text to encrypt
	 * @return encrypted String value
	 */
	public String encryptString(String value) throws AspireException;

	/**
	 * Get Aspire application DCM Service.
	 * 
	 * @return DCM Service to access cluster tools
	 */
	public DCMService getDCMService();

	/**
	 * Get Aspire application's server
	 * 
	 * @return DCM RemoteNode server
	 */
	public RemoteNode getMyServer();

	/**
	 * Get the port of the admin web server
	 * 
	 * @return The HTTP (or HTTPS) port of this server
	 */
	public int getAdminPort();

	/**
	 * Get the logger filter severity
	 * 
	 * @return State of appender filters
	 */
	public Map<ALogWriter.WriterType, ALogWriter.SystemSeverityFilter> systemSeverityFilters();
	
	/**
	 * Get the application's loggers
	 * 
	 * @return Loggers being used for the application 
	 */
	public Map<ALogWriter.WriterType, ALogWriter> getApplicationLoggers();

	/**
	 * Get the logging interface
	 * @return logging interface
	 */
	public ALogger getLogger();
}
