/*
 * Runs the administration commands of an Aspire node and keeps the list of applications it has
 * loaded. The constructor maps each servlet command name to a method of this class taking
 * (ServletParams, AspireObject). It also subscribes to the OSGi HttpService and ConfigurationAdmin
 * services and starts a thread that keeps trying to register the "/aspire" servlet. Applications
 * are tracked twice: registeredApplications holds every entry by numeric id whatever its status,
 * while registeredApplicationNames holds only those whose registration succeeded and that have not
 * since been stopped, removed or reloaded. Loading goes from the request parameters through
 * loadApplication to theApp.registerComponent or registerAppBundle, moving a RegisteredApplication
 * through RAStatus values. The remaining commands cover bundles, component configuration, health
 * checks, logging filters, distributed node information through the DCM service, and content
 * sources through a ConfigurationManager.
 */
package com.tallanix.aspire.application;

import static com.tallanix.aspire.framework.utilities.DateTimeUtilities.HOURS;
import static com.tallanix.aspire.framework.utilities.StringUtilities.NANull;
import static com.tallanix.aspire.framework.utilities.StringUtilities.emptyNull;
import static com.tallanix.aspire.framework.utilities.StringUtilities.hasProtocol;
import static com.tallanix.aspire.framework.utilities.StringUtilities.isEmpty;
import static com.tallanix.aspire.framework.utilities.StringUtilities.isNotEmpty;
import static com.tallanix.aspire.framework.utilities.Utilities.loadDXFTemplate;

import com.tallanix.aspire.bundle.AppBundleInfo;
import com.tallanix.aspire.bundle.BaseBundleInfo;
import com.tallanix.aspire.configuration.ConfigurationManager;
import com.tallanix.aspire.configuration.ContentSource;
import com.tallanix.aspire.core.AspireSettingsProcessor;
import com.tallanix.aspire.distributed.RemoteNodeImpl;
import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.AXPathFactory;
import com.tallanix.aspire.framework.ComponentImpl;
import com.tallanix.aspire.framework.ComponentSubType;
import com.tallanix.aspire.framework.ServletParams;
import com.tallanix.aspire.framework.SimpleDigester;
import com.tallanix.aspire.framework.dxf.DXFMain;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.PropertyUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.healthchecks.HealthCheckManager;
import com.tallanix.aspire.services.AXPath;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.ComponentFactory;
import com.tallanix.aspire.services.ServiceUtils;
import com.tallanix.aspire.services.distributed.DCMService;
import com.tallanix.aspire.services.distributed.RemoteLaunchStatus;
import com.tallanix.aspire.services.distributed.RemoteNode;
import com.tallanix.aspire.services.json.JSONReader;
import com.tallanix.aspire.services.logging.ALogWriter;
import com.tallanix.aspire.services.logging.ALogWriter.SeverityFilter;
import com.tallanix.aspire.services.logging.ALogWriter.SystemSeverityFilter;
import com.tallanix.aspire.services.logging.ALogWriter.WriterType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Built-in component.
 *
 *
 */
public class AspireApplicationComponent extends ComponentImpl {

   /**
    * Owning application: supplies the bundle context, settings, component and appBundle
    * registration, the DCM service, the repository manager (repMgr) and the servletRegistered flag
    * shared with the servlet check thread.
    */
   AspireApplicationImpl theApp;

   /**
    * Every RegisteredApplication by id, in insertion order, in any status (WAITING, FAILED,
    * STOPPED included); only removeApplication deletes entries, and a put with an existing id
    * replaces that entry.
    */
   LinkedHashMap<Integer, RegisteredApplication> registeredApplications = new LinkedHashMap<Integer, AspireApplicationComponent.RegisteredApplication>();
   /**
    * Keys are names that start with "/"; an entry is put only after registration succeeds and is
    * removed by stop, remove and reload, so it doubles as the uniqueness check in loadApplication.
    */
   HashMap<String, RegisteredApplication> registeredApplicationNames = new HashMap<String, AspireApplicationComponent.RegisteredApplication>();


   /**
    * Relative path, so new File(...) in processGetAvailableApplications resolves it against the
    * process working directory.
    */
   final String AVAILABLE_APPS_FILE       =  "config/available-applications.xml";
   /**
    * Repository coordinates fetched with "xml" packaging when the local available-applications
    * file does not exist.
    */
   final String AVAILABLE_APPS_BUNDLE     =  "com.tallanix.adminui:available-applications";

   /**
    * Remote installations started by processInstallRemoteNodeOperation;
    * processGetServerListOperation reports them and drops each one once its progress reaches 100.
    */
   HashMap<String, RemoteLaunchStatus> inProgressInstallations = new HashMap<String, RemoteLaunchStatus>();
   /**
    * Injected through setConfigurationManager; every content source command dereferences it, so it
    * must be set before those commands are called.
    */
   ConfigurationManager configManager;

    /**
     * Order matters here: the bundle context must be set before logging and service listeners are
     * set up, and the check thread is spawned last, once the command table is complete.
     */
    @SuppressWarnings("unchecked")
    AspireApplicationComponent(AspireApplicationImpl theApp) throws AspireException
    {
		// Stored first because the following calls and every later command reach the bundle
		// context, settings and registration through theApp.
		this.theApp = theApp;
		setBundleContext(theApp.getBundleContext());
		setName("aspire");

		// Now, register yourself so that you get all the servlet commands...
		ComponentSubType cst = new ComponentSubType();
		cst.setDescription("The Aspire Application Component");
		cst.setName("aspireApp");
		cst.setImplementation(AspireApplicationComponent.class.getName());
		// The subtype marks this as the built-in "aspireApp" component implemented by this class.
		setSubType(cst);
		// theApp is also the factory, so components created by this component's commands are
		// registered with the application itself.
		setComponentFactory(theApp);

        // Initialize logging...
        initializeLogging(theApp.getBundleContext(), theApp.getSettings(), null);

		// Listen for the HTTP server to get fired up...
		listenForService("httpListener", HttpService.class.getName(), new String[]{});

		// And yeah, after that listen for the configuration service...
		listenForService("configListener", ConfigurationAdmin.class.getName(), new String[]{});

		// Register your basic commands...
		registerServletCommand("start",           "loadApplication");
		// Each pair maps a "cmd" request value (left) to the method of this class that handles it
		// (right); "start" and "run" both end in loadApplication(Integer, String, ...).
		registerServletCommand("run",             "runApplication");
		registerServletCommand("stop",            "stopApplication");
		registerServletCommand("remove",          "removeApplication");
		registerServletCommand("reload",          "reloadApplication");
		registerServletCommand("services",        "showServices");
		registerServletCommand("gc",              "garbageCollect");
		registerServletCommand("shutdown",        "shutdownSystem");
		registerServletCommand("startBundle",     "startBundle");
		registerServletCommand("stopBundle",      "stopBundle");
		registerServletCommand("updateBundle",    "updateBundle");
		registerServletCommand("scanForBundleUpdates", "scanForBundleUpdates");
		registerServletCommand("editConfig",      "editConfig");
		registerServletCommand("updateConfig",    "updateConfig");
		registerServletCommand("health",          "health");
		registerServletCommand("healthClearAll",  "healthClearAll");
		registerServletCommand("healthDetail",    "healthDetail");
		registerServletCommand("healthClear",     "healthClear");
        registerServletCommand("filterLogs",      "filterLogs");
        registerServletCommand("dcmInfo",         "dcmInfo");
        registerServletCommand("testDxf",         "testDxf");
        registerServletCommand("serverInfo",      "serverInfo");
        registerServletCommand("systemInfo",      "systemInfo");
        // "serverList" and the "getServerList" action of "serverOperation" both reach
        // processGetServerListOperation.
        registerServletCommand("serverList",      "processGetServerListOperation");
        registerServletCommand("serverOperation", "performServerOperation");
        registerServletCommand("encryptPassword", "encryptPassword");
        registerServletCommand("checkAutoStart",  "checkAutoStart");

        // The content source commands below dereference configManager, which is null until
        // setConfigurationManager is called.
        registerServletCommand("componentInfo",   "processComponentInfo");
        registerServletCommand("addContentSource",          "addContentSource");
        registerServletCommand("updateContentSource",       "updateContentSource");
        registerServletCommand("deleteContentSource",       "deleteContentSource");
        registerServletCommand("getContentSourceConfig",    "getContentSourceConfiguration");
        registerServletCommand("getContentSourcesStatistics", "getContentSourcesStatistics");


		// Covers the case where the HttpService is present but its listener event never causes
		// registration; returns at once if the servlet is already registered.
		spawnServletCheckThread();

	}


    // ============================================================================================================
    // DCM Management
    // ============================================================================================================
	public boolean dcmInfo(ServletParams p, AspireObject result) throws AspireException
	{
	    // Always succeeds; the status object comes straight from the DCM service.
	    result.add(theApp.getDCMService().getStatus());
	    return true;
	}



	// ============================================================================================================
	// Applications
	// ============================================================================================================

	public boolean loadApplication(ServletParams p, AspireObject result) throws AspireException
	{
	    // Accepts two input forms: an "xml" parameter holding one <application> element, or
	    // separate "config", "name" and "id" parameters.
	    String locationS = null;
	    String name      = null;
	    String id        = null;
	    Map<String, String> properties = null;

	    // When "xml" is non-empty it wins and the plain config, name and id parameters are
	    // ignored; properties can only be supplied through this form.
	    String xmlStr = p.get("xml");
	    if( !isEmpty(xmlStr) ) {
	        AXML xml;
	        try {
                xml = new AXML(new StringReader(xmlStr)); // This also validates the XML...
            } catch (AspireException ae) {
                addErrorMessagePlusExceptionToResult(result, ae, "Invalid XML passed in the \"xml\" parameter. This parameter specifies the configuration of the application file to load");
                return false;
            }

	        // Only a root element named "application" is accepted, e.g. <application
	        // config="config/app.xml" name="crawler"/>.
	        if( !xml.getMyElement().getNodeName().equals("application") ) {
	            addErrorMessageToResult(result, "The \"xml\" parameter should specify a single <application> tag. This parameter specifies the configuration of the application file to load");
	            return false;
	        }
	        locationS = xml.getAttribute("config");
	        name = xml.getAttribute("name");
	        id = xml.getAttribute("id");
	        // Properties come from the <properties> child of the application element.
	        properties = PropertyUtilities.loadProperties(xml.get("properties"));
	    } else {
	        locationS = p.get("config");
	        name = p.get("name");
	        id = p.get("id");
	    }
	    // Either form must yield a config location: a URL, a path relative to Aspire Home, or
	    // Maven coordinates.
	    if( isEmpty(locationS) ) {
	        addErrorMessageToResult(result, "The \"config\" parameter (or \"config\" attribute of the \"xml\" parameter) which specifies the URL, relative path or Maven coordinates of the application file to load is missing or blank");
	        return false;
	    }

	    // An empty id means a new entry is created; a non-numeric id is not caught here and
	    // surfaces as a NumberFormatException.
	    Integer appId = isEmpty(id) ? null : Integer.valueOf(Integer.parseInt(id));

		// autoStart defaults to false, so nothing is written to settings.xml unless the caller
		// asks for it.
		return loadApplication( appId, locationS, name, properties, p.get("autoStart", false), result);
	}

	/**
	 * True only when the name is registered and its status is not LOADING.
	 */
	public boolean isApplicationLoaded(String appName) {
	    return isRALoaded(appName);
	}

	/**
	 * Core load: finds or creates the RegisteredApplication, optionally records it under
	 * <autoStart>, then registers either a configuration file or an appBundle. Every failure path
	 * stores the message and trace, sets FAILED and puts the entry back into
	 * registeredApplications, so failed loads still appear in status output with their error.
	 */
	public boolean loadApplication(
	        Integer     id,
	        String      locationS,
	        String      applicationName,
	        Map<String, String> properties,
	        boolean     autoStart,
	        AspireObject result
	        ) throws AspireException
	{
	    URI uri = null;
	    // Keeps the caller-supplied name (possibly empty) before applicationName is replaced from
	    // the config file or defaulted to "system".
	    String providedName = applicationName;
	    // The location shape alone decides between the appBundle path and the configuration-file
	    // path; see isAppBundleLocation.
	    boolean isAppBundle = isAppBundleLocation(locationS);

        RegisteredApplication ra = null;
        // A known id reuses its entry, as for runApplication, reloadApplication and preloaded
        // autostart applications; an unknown id falls through to a new entry.
        if( id != null )
            ra = registeredApplications.get(id);


        // A RUNNING or LOADING entry is refused to avoid registering it twice; WAITING, STOPPED
        // and FAILED entries may be loaded.
        if( ra != null && (ra.status == RAStatus.RUNNING || ra.status == RAStatus.LOADING) ) {
            error("Failed to load appliction. %s \"%s\" (%s) is %s (id=%d)", isAppBundle ? "AppBundle" : "Application from configuration file", ra.location, StringUtilities.defaultNull(ra.name, "N/A"), ra.status == RAStatus.RUNNING ? "already running" : "currently loading", id);
            addErrorMessageToResult(result, "%s \"%s\" (%s) is %s (id=%d)", isAppBundle ? "AppBundle" : "Application from configuration file", ra.location, StringUtilities.defaultNull(ra.name, "N/A"), ra.status == RAStatus.RUNNING ? "already running" : "currently loading", id);
            return false;
        }

	    // A new entry takes the next raSequence id and is not placed in registeredApplications
	    // until the load succeeds or fails.
	    if( ra == null ) {
	        ra = new RegisteredApplication(applicationName, locationS, providedName, isAppBundle);
	        ra.autoStart = autoStart;
	    }

        // LOADING is set before any work, so isRALoaded reports the application as not loaded
        // while this method runs.
        ra.status = RAStatus.LOADING;
        // The stored properties are replaced by this call's properties, even when they are null.
        ra.properties = properties;

	    // First, add it as <autoStart> if necessary...

	    AXML settings = new AXML(Utilities.getSettingsFile());
	    // Looks for an <autoStart> entry with this entry's id in the current settings.xml.
	    Element app = getAutoStartApplication(settings, ra.id);
	    // Adds the autostart entry only when requested and not already present; this method never
	    // removes one.
	    if( autoStart && app == null ) {
            try {
                Utilities.addAutoStart(Utilities.getSettingsFile(), ra.id, locationS, applicationName, properties);
            } catch (AspireException ae) {
                error(ae, "Failed to start appBundle: %s", locationS);
                addErrorMessageToResult(result, "Unable to start appBundle: %s", locationS);
                addExceptionToResult(result, ae);
                // Same failure pattern as every exit below: record the message and trace on the
                // entry, mark it FAILED and store it by id.
                ra.setLastError(ae, "Unable to start appBundle: %s (%s)",locationS, ae.getMessage());
                ra.status = RAStatus.FAILED;
                addRegisteredApplication(ra);
                return false;
            }
	    }

        Component cmpnt;
	    // Now, handle whether is application bundle or not...
	    if( !isAppBundle ) {

            // Configuration-file path: the location becomes a URI, is resolved, parsed as XML, and
            // the parsed root is registered as a component.
            info("Starting application: %s", locationS);

	        // Start the application...
    	    if( hasProtocol(locationS))  {
    	        try {
                    // Going through URL and then URI catches both unknown protocols and URI syntax
                    // errors in the single handler below.
                    uri = new URL(locationS).toURI();

    	        } catch (Exception e) {
    	            error(e, "Failed to load appliction. The URI specified (%s) with the \"config\" parameter to the Aspire Application has syntactic errors", locationS);
    	            addErrorMessagePlusExceptionToResult(result, e, "The URI specified (%s) with the \"config\" parameter to the Aspire Application has syntactic errors", locationS);
                    ra.setLastError(e, "The URI specified (%s) with the \"config\" parameter to the Aspire Application has syntactic errors", locationS);
                    ra.status = RAStatus.FAILED;
                    addRegisteredApplication(ra);
    	            return false;
    	        }
    	    } else {
    	        // Relative file path - convert to a URI...
    	        File f = new File(getFilePathFromAspireHome(locationS));
    	        // A location without a protocol is treated as a path under Aspire Home and must
    	        // exist there.
    	        if( !f.exists() ) {
                    error("Failed to load appliction. The file name specified (%s) with the \"config\" parameter to the Aspire Application does not exist within Aspire Home (%s)", locationS, Utilities.getAspireHome());
                    addErrorMessageToResult(result, "The file name specified (%s) with the \"config\" parameter to the Aspire Application does not exist within Aspire Home (%s)", locationS, Utilities.getAspireHome());
                    ra.setLastError("The file name specified (%s) with the \"config\" parameter to the Aspire Application does not exist within Aspire Home (%s)", locationS, Utilities.getAspireHome());
                    ra.status = RAStatus.FAILED;
                    addRegisteredApplication(ra);
                    return false;
    	        }
    	        uri = f.toURI();
    	    }

    	    AXML configXml = null;
    	    // Defaults to the unresolved URI for schemes other than file.
    	    URI resolvedURI = uri;
    	    try {
    	        // Before loading the URI...see if it is a file...if so, resolve any relative paths relative to Aspire Home...
    	        if( uri.getScheme().equals("file") ) {
    	            File fAspireHome = new File(theApp.getAspireHome());
    	            // substring(5) drops the five characters of "file:", leaving the path part to
    	            // resolve.
    	            URI relativeURI = new URI(uri.toString().substring(5));
    	            resolvedURI = fAspireHome.getAbsoluteFile().getCanonicalFile().toURI().resolve(relativeURI);
                    File finalFile = new File(resolvedURI);
                    // A directory resolves without error but is not a configuration file, so it is
                    // rejected before parsing.
                    if( finalFile.isDirectory() ) {
                        error("Failed to load appliction. The URI (%s) is a directory not a application.xml file. Original URI: %s", resolvedURI.toString(), uri);
                        addErrorMessageToResult(result, "The URI (%s) is a directory not a application.xml file. Original URI: %s", resolvedURI.toString(), uri);
                        ra.setLastError("The URI (%s) is a directory not a application.xml file. Original URI: %s", resolvedURI.toString(), uri);
                        ra.status = RAStatus.FAILED;
                        addRegisteredApplication(ra);
                        return false;
                    }
                    // Checked here so a missing file gets a specific message rather than a generic
                    // parse failure.
                    if( !finalFile.exists() ) {
                        error("Failed to load appliction. The URI specified (%s) does not exist. Original URI: %s", resolvedURI.toString(), uri);
                        addErrorMessageToResult(result, "The URI specified (%s) does not exist. Original URI: %s", resolvedURI.toString(), uri);
                        ra.setLastError("The URI specified (%s) does not exist. Original URI: %s", resolvedURI.toString(), uri);
                        ra.status = RAStatus.FAILED;
                        addRegisteredApplication(ra);
                        return false;
                    }
                }
    	        // URI syntax, canonical-path IO errors and XML parse errors all land in the catch
    	        // below.
    	        configXml = new AXML(resolvedURI);
    	    } catch (Exception e) {
                error(e, "Failed to load appliction. Unable to read and XML-parse the URI (%s) for the application configuration. Original URI: %s", resolvedURI.toString(), uri);
    	        addErrorMessagePlusExceptionToResult(result, e, "Unable to read and XML-parse the URI (%s) for the application configuration. Original URI: %s", resolvedURI.toString(), uri);
                ra.setLastError(e, "Unable to read and XML-parse the URI (%s) for the application configuration. Original URI: %s", resolvedURI.toString(), uri);
                ra.status = RAStatus.FAILED;
                addRegisteredApplication(ra);
    	        return false;
    	    }

    	    // Also, handle the name in the XML if it is defined...
    	    if( isEmpty(applicationName) )
    	        applicationName = configXml.getAttribute("name");

    	    // If it is missing, set it to "system" for the root component name...
    	    if( isEmpty(applicationName) ) applicationName = "system";

    	    // Names are stored with a leading slash, e.g. "crawler" becomes "/crawler", which is
    	    // the key form every name lookup in this class uses.
    	    ra.name = applicationName;
            if (!ra.name.startsWith("/"))
            {
                ra.name = "/" + ra.name;
            }

    	    // If the application already exists and is registered, report it's an error because the name must be unique...

    	    if( registeredApplicationNames.containsKey(ra.name) ) {
                error("Failed to load appliction. An application with the name \"%s\" already exists", applicationName);
    	        addErrorMessageToResult(result, "An application with the name \"%s\" already exists", applicationName);
                ra.setLastError("An application with the name \"%s\" already exists", applicationName);
                ra.status = RAStatus.FAILED;
                addRegisteredApplication(ra);
    	        return false;
    	    }

    	    // Now, process any of the config-manager parameters...
    	    Map<String, String>cmProps = PropertyUtilities.loadConfigProperties(configXml.getMyElement());
    	    properties = PropertyUtilities.combineProperties(properties, cmProps);

    	    // AND (finally) add it...
    		try {
                info("Registering application: %s", applicationName);
    			// Registers at the root (null parent) with subtype "default"; the parsed root
    			// element becomes the component configuration.
    			cmpnt = theApp.registerComponent(null, applicationName, "default", configXml.getMyElement(), properties, null);
				// The registered component's name replaces the requested one and becomes the
				// registeredApplicationNames key; type flags, default name and UI are read from
				// its configuration.
				ra.name = cmpnt.getName();
				ra.setTypeFlags(cmpnt.getConfig());
				ra.setDefaultName(cmpnt.getConfig());
				ra.setUI(cmpnt.getConfig());
				registeredApplicationNames.put(ra.name, ra);
    		} catch (Throwable t) {
                error(t, "Failed to start application: %s", applicationName);
    			addErrorMessageToResult(result, "Unable to start the application from the URI: %s", uri.toString());
    			addExceptionToResult(result, t);
                ra.setLastError(t, "Unable to start the application from the URI: %s (%s)", uri.toString(), t.getMessage());
                ra.status = RAStatus.FAILED;
                addRegisteredApplication(ra);
    			return false;
    		}

    		result.add("message", String.format("Successfully started application: %s (location: %s)",ra.name, ra.location));
            info("Successfully started application: %s (location: %s)",ra.name, ra.location);

	    } else {
    		// AppBundle path: the bundle is loaded from the repository, then registered with no
    		// configuration element.
    		try {
                info("Starting appBundle: %s", locationS);
                debug("Loading AppBundle: %s, Properties: %s", locationS, properties);
                // The return value only affects a debug line; registration is attempted either way
                // and its errors go to the catch below.
                if( theApp.loadAppBundle(locationS) )
                    debug("Loaded");
                cmpnt = theApp.registerAppBundle(null, applicationName, locationS, (Element)null, properties);
				ra.name = cmpnt.getName();
				ra.setTypeFlags(cmpnt.getConfig());
				ra.setDefaultName(cmpnt.getConfig());
				ra.setUI(cmpnt.getConfig());
				registeredApplicationNames.put(ra.name, ra);
    		} catch (Throwable t) {
                error(t, "Failed to start appBundle: %s", locationS);
    			addErrorMessageToResult(result, "Unable to start appBundle: %s", locationS);
    			addExceptionToResult(result, t);
                ra.setLastError(t, "Unable to start appBundle: %s (%s)",locationS, t.getMessage());
                ra.status = RAStatus.FAILED;
                addRegisteredApplication(ra);
    			return false;
    		}

    		result.add("message", String.format("Successfully started appBundle: %s (location: %s)",ra.name, ra.location));
            info("Successfully started appBundle: %s (location: %s)",ra.name, ra.location);
	    }

	    // Either way, add the component name into the result...
	    result.push("Component");
	        // Both paths report the final component name in a <Component name="..."/> element.
	        result.setAttribute("name",cmpnt.getName());
        result.pop();
        debug("Component name: %s", cmpnt.getName());

        // Success clears the last error message and marks the entry RUNNING.
        ra.lastError = null;
        ra.status = RAStatus.RUNNING;
        // Stores the entry under its id, replacing the same object for an existing entry.
        addRegisteredApplication(ra);
		return true;
	}

	/**
	 * Creates WAITING entries for the <autoStart> applications before they load, writing each
	 * generated id back into the element's id attribute so later loading can pass that id. A
	 * missing config attribute throws and stops the loop; entries already added stay.
	 */
	void preloadRegisteredApplication(List<Element> applications) throws AspireException {
        for( Element application : applications ) {
            String config = application.getAttribute("config");
            String name   = application.getAttribute("name");

            if( isEmpty(config) ) {
                error("Autostart block contains application with no \"config\" attribute");
                throw new AspireException("aspire.AspireApplication.autoStart-error", "Autostart block contains application with no \"config\" attribute");
            }

            boolean isAppBundle = !config.startsWith("file:") && config.contains(":") && !config.contains(":/");
            // The five-argument constructor takes (name, location, isAppBundle, providedName,
            // autoStart); autoStart is true because these come from the autostart block.
            RegisteredApplication ra = new RegisteredApplication(name, config, isAppBundle, name, true);
            ra.status = RAStatus.WAITING;
            application.setAttribute("id", String.valueOf(ra.id));
            addRegisteredApplication(ra);
        }
    }

    /**
     * Keyed by id, so adding an entry that is already present simply replaces it.
     */
    private void addRegisteredApplication(RegisteredApplication ra) {
        registeredApplications.put(ra.id, ra);
    }

    /**
     * The leading slash is added if missing so "crawler" and "/crawler" match the same entry.
     */
    public boolean isLocalApplication(String appName) {
        return  registeredApplicationNames.containsKey(appName.startsWith("/") ? appName : "/" + appName);
    }

    /**
     * Refreshes the cached system-wide list (up to an hour old), using https unless the request
     * came over http, and returns "server:port" for the first remote application with that name.
     * Stored ports are DCM ports, so 1000 is subtracted: DCM port 51505 gives "host:50505".
     */
    public String getRemoteAppServer(HttpServletRequest req, String appName) {
        loadSystemRAs(false, !req.getScheme().equalsIgnoreCase("http"));

        if( systemRAs == null )
            return null;

        appName = appName.startsWith("/") ? appName : "/" + appName;
        for( RegisteredApplication ra : systemRAs ) {
            if( ra.remote && ra.name.equals(appName) )
                return String.format("%s:%d", ra.server, ra.port - 1000);
        }
        return null;
    }

	/**
	 * Loads an existing entry again by id with its stored location, provided name and properties;
	 * loadApplication refuses it if it is RUNNING or LOADING. autoStart is false so no settings
	 * entry is added, and the entry keeps its own autoStart flag.
	 */
	public boolean runApplication(ServletParams p, AspireObject result) throws AspireException
    {
	    RegisteredApplication ra = getRAByID(p.get("id"), result);

	    if( ra == null )
	        return false;

	    return loadApplication(Integer.valueOf(ra.id), ra.location, ra.providedName, ra.properties, false, result);
	}


	/**
	 * Unregisters the component or appBundle but keeps the entry by id as STOPPED so it can be run
	 * again; dropping the name lets another application take it.
	 */
	public boolean stopApplication(ServletParams p, AspireObject result) throws AspireException
	{
	    RegisteredApplication ra = getRAByID(p.get("id"), result);

	    if( ra == null )
	        return false;

	    if( ra.isAppBundle )
	    {
	        theApp.unregisterAppBundle(ra.name);

	        result.add("message", String.format("Successfully stopped appBundle: %s (location: %s)",ra.name, ra.location));
            info("Successfully stopped appBundle: %s (location: %s)",ra.name, ra.location);
	    }
	    else
	    {
	        theApp.unregisterComponent(ra.name);
    		result.add("message", String.format("Successfully stopped application: %s (location: %s)",ra.name, ra.location));
            info("Successfully stopped application: %s (location: %s)",ra.name, ra.location);
	    }
	    ra.status = RAStatus.STOPPED;
	    registeredApplicationNames.remove(ra.name);
	    return true;
	}

	/**
	 * Returns null after adding an error message for a missing, non-integer or unknown id; callers
	 * simply return false.
	 */
	private RegisteredApplication getRAByID(String id, AspireObject result) throws AspireException{
	    if( isEmpty(id)) {
            addErrorMessageToResult(result, "The \"id\" parameter is missing. It should be a a previosuly assigned ID of the application to remove");
            return null;
        }

	    int nid;
	    try {
	        nid = Integer.parseInt(id);
	    } catch (NumberFormatException nfe ) {
	        addErrorMessageToResult(result, "The \"id\" parameter is invalid. Expected an integer - got: %s,", id);
	        return null;
	    }

	    RegisteredApplication ra = registeredApplications.get(nid);
        if( ra == null ) {
            addErrorMessageToResult(result, "The application with ID %s was not found", id);
            return null;
        }
        return ra;
	}

	/**
	 * Like stopApplication, but also deletes the entry by id and removes its <autoStart> entry
	 * from settings.xml.
	 */
	public boolean removeApplication(ServletParams p, AspireObject result) throws AspireException
	{
	    RegisteredApplication ra = getRAByID(p.get("id"), result);
	    if( ra == null )
            return false;

	    if( ra.isAppBundle )
	    {
	        theApp.unregisterAppBundle(ra.name);

	        result.add("message", String.format("Successfully removed appBundle: %s (location: %s)",ra.name, ra.location));
            info("Successfully removed appBundle: %s (location: %s)",ra.name, ra.location);
	    }
	    else
	    {
            theApp.unregisterComponent(ra.name);
            result.add("message", String.format("Successfully removed application: %s (location: %s)",ra.name, ra.location));
            info("Successfully removed application: %s (location: %s)",ra.name, ra.location);

	    }
	    ra.status = RAStatus.STOPPED;

		// Now, remove it from the registered applications list...
		registeredApplications.remove(Integer.valueOf(ra.id));
		registeredApplicationNames.remove(ra.name);

		// Settings are read fresh from disk so the lookup reflects the current <autoStart> block.
		AXML settings = new AXML(Utilities.getSettingsFile());
		Element app = getAutoStartApplication(settings, ra.id);
		// The settings file is only rewritten when an autostart entry exists; if rewriting fails
		// the method returns false although the application is already removed from memory.
		if( app != null ) {
            try {
                Utilities.removeAutoStart(Utilities.getSettingsFile(), ra.id);
                result.add("message", String.format("Removed \"%s\" (%s) from <autoStart> in settings.xml file", ra.location,StringUtilities.defaultNull(ra.name,"N/A")));
                info("Removed \"%s\" (%s) from <autoStart> in settings.xml file", ra.location,StringUtilities.defaultNull(ra.name,"N/A"));
            } catch (AspireException ae) {
                addErrorMessagePlusExceptionToResult(result, ae, "Unable to update <autoStart> block of settings.xml file");
                error(ae, "Unable to update <autoStart> block of settings.xml file");
                return false;
            }
	    }
		return true;
	}

	/**
	 * Stops and then loads an application again by id with its stored location, name, properties
	 * and autoStart flag. Only a null id is checked; an empty or non-numeric id throws
	 * NumberFormatException from parseInt.
	 */
	public boolean reloadApplication(ServletParams p, AspireObject result) throws AspireException
	{
		String id            = p.get("id");

		if( id == null ) {
		    addErrorMessageToResult(result, "The \"id\" parameter is missing. It should be a a previosuly assigned ID of the application file to reload");
			return false;
		}

		RegisteredApplication ra = registeredApplications.get(Integer.parseInt(id));
		if( ra == null ) {
			addErrorMessageToResult(result, "The application %s was not found", id);
			return false;
		}

		// Explicitly remove the registration here!!!
	    if( ra.isAppBundle )
            theApp.unregisterAppBundle(ra.name);
	    else
	        theApp.unregisterComponent(ra.name);
        // Setting STOPPED and dropping the name is what lets loadApplication pass both its status
        // check and its name uniqueness check.
        ra.status = RAStatus.STOPPED;
        registeredApplicationNames.remove(ra.name);

		// Then load the application again...
		return loadApplication(Integer.valueOf(ra.id), ra.location, ra.name, ra.properties, ra.autoStart, result);
	}

	/**
	 * Adds every registered application, in ascending id order, under an <applications> element.
	 */
	void addApplicationToStatus(AspireObject appStatus) throws AspireException {
	    appStatus.push("applications");
	        // Sorts a snapshot array so the map's insertion order is left untouched.
	        RegisteredApplication ras[] = registeredApplications.values().toArray(new RegisteredApplication[registeredApplications.size()]);
	        Arrays.sort(ras, new RAComparator());
	        for( RegisteredApplication ra : ras )
	            addApplication(appStatus, ra, "application");

        appStatus.pop();
	}

    /**
     * Writes one application as an element; remote callers parse these attributes back in the
     * RegisteredApplication(RemoteNode, AspireObject) constructor, so both must change together.
     */
    public static void addApplication(AspireObject appStatus, RegisteredApplication ra, String tagName) throws AspireException {
        appStatus.push(tagName);
            appStatus.setAttribute("id", String.valueOf(ra.id));
            // server and port are set only on remote entries or after loadSystemRAs, so they are
            // omitted otherwise.
            if( isNotEmpty(ra.server) )
                appStatus.setAttribute("server", ra.server);
            if( ra.port != 0 )
                appStatus.setAttribute("port", String.valueOf(ra.port));
            // A preloaded entry without a name shows its location instead.
            appStatus.setAttribute("name", isEmpty(ra.name) ? ra.location : ra.name);
            appStatus.setAttribute("location", ra.location);
            appStatus.setAttribute("autoStart", String.valueOf(ra.autoStart));
            appStatus.setAttribute("appBundle", String.valueOf(ra.isAppBundle));
            appStatus.setAttribute("providedName", isEmpty(ra.providedName) ? "" : ra.providedName);
            if( ra.status != null )
                appStatus.setAttribute("status", ra.status.toString());
            appStatus.setAttribute("remote", ra.remote ? "true" : "false");

            // Flags are comma-joined, e.g. {"crawler","ui"} becomes "crawler,ui" or "ui,crawler",
            // since a HashSet has no defined order.
            if( ra.typeFlags != null && ra.typeFlags.size() > 0 ) {
                StringBuffer typeFlagsSB = new StringBuffer();
                boolean first = true;
                for( String flag : ra.typeFlags ) {
                    if( !first )
                        typeFlagsSB.append(",");
                    else
                        first = false;
                    typeFlagsSB.append(flag);
                }
                appStatus.setAttribute("typeFlags", typeFlagsSB.toString());
            }
            // Error text and trace are emitted only when present, so a successful load (which
            // clears lastError) shows no message.
            if( !isEmpty(ra.lastError) )
                appStatus.add("errorMsg", ra.lastError);
            if( !isEmpty(ra.lastErrorTrace) )
                appStatus.add("errorTrace", ra.lastErrorTrace);

            if( ra.properties != null )
                PropertyUtilities.addPropertiesToStatus(appStatus, ra.properties);
            // The UI element has the shape read back by RegisteredApplication.setUI(AspireObject).
            if( ra.ui != null )
                appStatus.add( ra.ui.toAO() );
        appStatus.pop();
    }

    /**
     * Lists every OSGi service grouped by the bundle that registered it, with each service
     * property as a <property name="..."> element.
     */
    @SuppressWarnings("unchecked")
    public boolean showServices(ServletParams p, AspireObject result) throws AspireException
    {
        try {
            HashSet<Long> bundlesSet = new HashSet<Long>();
            ServiceReference[] services = bc.getAllServiceReferences(null,null);

            result.push("bundles");

            for( int i=0;i<services.length;i++ ) {
                // The set ensures each bundle gets one <bundle> element however many services it
                // registered.
                bundlesSet.add((Long)services[i].getBundle().getBundleId());
            }

            for( Long bundleId : bundlesSet ) {
                result.push("bundle");
                result.setAttribute("bundleId", String.valueOf(bundleId));
                result.setAttribute("location", bc.getBundle(bundleId).getLocation());

                for( int i=0;i<services.length;i++ ) {
                    // bundleId is a Long compared with a long, so it is unboxed and values, not
                    // references, are compared.
                    if( services[i].getBundle().getBundleId() == bundleId ) {
                        String[] properties = services[i].getPropertyKeys();

                        result.push("service");
                            if( properties != null )
                            {
                                for( String prop : properties )
                                {
                                    Object od = services[i].getProperty(prop);
                                    AspireObject ao = null;

                                    // A property with a null value becomes an empty <property>
                                    // element.
                                    if( od == null )
                                    {
                                        ao = result.add("property");
                                    }
                                    else if( od instanceof String[] )
                                    {
                                        // String arrays are joined with "; ", e.g. {"a","b"}
                                        // becomes "a; b"; other values use toString().
                                        String [] ss = (String[])od;
                                        StringBuffer sb = new StringBuffer();
                                        boolean first = true;
                                        for( String s : ss )
                                        {
                                            if( !first )
                                                sb.append("; ");
                                            else
                                                first = false;
                                            sb.append(s);
                                        }
                                        ao = result.add("property", sb.toString());
                                    }
                                    else
                                    {
                                        ao = result.add("property", od.toString());
                                    }
                                    ao.setAttribute("name", prop);
                                }
                            }
                        result.pop();
                    }
                }
                result.pop();
            }
            result.pop();
        } catch (Exception e) {
            addErrorMessagePlusExceptionToResult(result, e, "Unable to get a list of all services from OSGi");
            return false;
        }
        return true;
    }

    /**
     * Reports free, total and max memory before and after the request; Runtime.gc() is only a
     * request, so the after values may not differ.
     */
    public boolean garbageCollect(ServletParams p, AspireObject result) throws AspireException
    {
        Runtime rt = Runtime.getRuntime();

        result.push("memoryBefore");
            result.setAttribute("free", String.valueOf(rt.freeMemory()));
            result.setAttribute("total", String.valueOf(rt.totalMemory()));
            result.setAttribute("maxAvailable", String.valueOf(rt.maxMemory()));
        result.pop();

        rt.gc();

        result.push("memoryAfter");
            result.setAttribute("free", String.valueOf(rt.freeMemory()));
            result.setAttribute("total", String.valueOf(rt.totalMemory()));
            result.setAttribute("maxAvailable", String.valueOf(rt.maxMemory()));
        result.pop();
        return true;
    }

    /**
     * Delegates to theApp.shutdown() and reports success at once; the shutdown itself is not
     * awaited here.
     */
    public boolean shutdownSystem(ServletParams p, AspireObject result) throws AspireException
    {
        theApp.shutdown();
        result.add("message", "Aspire should shut down in about 1000 ms");
        return true;
    }

    /**
     * Polls once a second until theApp.servletRegistered is true, calling httpListener(1) to try
     * registration; exceptions are logged and the loop keeps going.
     */
    private void spawnServletCheckThread() throws AspireException
    {
    	if( theApp.servletRegistered ) return;

		Thread t = new Thread("HttpServletRegistrationCheck") {

			public void run() {
				while( !theApp.servletRegistered ) {
                    debug("Servlet check thread:  Waiting");
					try {
						// First, sleep for a second...
					    Thread.sleep(1000);

						// Check to see if the servlet has been registered yet...
                        debug("Servlet check thread:  Checking for serlvet availability");
						// Checked again after the sleep because the HttpService listener may have
						// registered the servlet meanwhile.
						if( !theApp.servletRegistered ) {
						    debug("Servlet check thread:  Registering servlet");
							httpListener(1); // service added
						} else {
                            debug("Servlet check thread:  Servlet already registered, exiting");
						}
					} catch (Exception e) {
						error(e, "Exception in servlet check thread");
					}
				}
			}
		};
		t.start();
	}

	/**
     * Called when the HTTP service changes: 1 registers the Aspire servlet, 2 marks it as no longer registered.
     */
	public synchronized void httpListener(int event) throws AspireException
	{
	    // synchronized because both the check thread and the OSGi service listener call this, and
	    // initializeServlet must not run twice at once.
	    debug("HTTP LISTENER EVENT: %d",event);
	    switch( event ) {
	    case LISTEN_AVAILABLE: // service added
	        initializeServlet();
	        break;
	    case LISTEN_UNAVAILABLE: // service removed
	        // Clearing the flag only records the loss; the check thread has already exited, so
	        // registration happens again on the next LISTEN_AVAILABLE event.
	        theApp.servletRegistered = false;
	        break;
	    }
	}

	/**
	 * Registers "/aspire" with up to five attempts, 250 ms apart, and tries the root servlet "/"
	 * in the same iterations until it succeeds; root servlet failures are only logged.
	 */
	void initializeServlet() throws AspireException {
	    if( theApp.servletRegistered ) return;

		Hashtable<String, String> initparams = new Hashtable<String, String>();
		initparams.put("name", "value");

		debug("Initialize Aspire servlet()");

		HttpService httpService = null;
		try {
			// A missing HttpService returns quietly with the flag unchanged, so the check thread
			// keeps retrying.
			httpService = (HttpService)getService(HttpService.class.getName(),  new String[]{});
			if( httpService == null ) return;
		} catch (Exception e) {
			throw new AspireException("aspire.framework.AspireApplication.get-servlet-failed", e, "Unable to get HttpService for the Aspire Application (aspireName=\"%s\"). This occurs after the listener has says it's registered, so it probably indicates some other type of error", getName());
		}

		boolean rootServletRegistered = false;

		// Reset so the loop condition reflects only attempts made in this call.
		theApp.servletRegistered = false;
		Exception saveException = null;
		// Worst case five iterations of two 250 ms sleeps, about 2.5 s plus registration time,
		// before giving up.
		for( int i=0;i<5&& !theApp.servletRegistered;i++) {
			try {
				Thread.sleep(250);
				httpService.registerServlet("/aspire", new AspireServlet(theApp), initparams, null);
				theApp.servletRegistered = true;
                debug("Aspire Application Servlet (%s) Registered", "/aspire");
            } catch (NamespaceException ne) {
            	// NamespaceException means "/aspire" is already in use, so it is treated as
            	// registered.
            	theApp.servletRegistered = true;  // The alias is already in use, so treat it as registered
			} catch (InterruptedException ie) {
				// do nothing...
			} catch (Exception e) {
				error(e, "Servlet registration failed, try again");
				saveException = e;
			}
			// Tried after each aspire attempt, including the one that succeeded, until the root
			// servlet registers once.
			if( !rootServletRegistered) {
				try {
					Thread.sleep(250);
					httpService.registerServlet("/", new RootServlet(), initparams, null);
					rootServletRegistered = true;
					debug("Root Servlet (/) Registered");
				} catch (Exception e) {
					error(e, "Couldn't register Root servlet");
				}
			}

		}

		// The cause is the last exception other than NamespaceException or InterruptedException,
		// and may be null.
		if(!theApp.servletRegistered)
			throw new AspireException("aspire.framework.AspireApplication.register-aspire-application-servlet-failed", saveException, "Unable to register a servlet for the Aspire Application (aspireName\"%s\"), while waiting for servlet to become available. Has the HTTPService bundle been loaded?", getName());
	}

	/**
	 * startBundle, stopBundle and updateBundle share the same shape: resolve the id, look up the
	 * bundle in the repository manager, and report any exception in the result.
	 */
	public boolean startBundle(ServletParams p, AspireObject result) throws AspireException {
	    int id = getBundleId(p, result);
	    if( id < 0 )
	        return false;

	    try {
	        BaseBundleInfo bi = theApp.repMgr.getBundle(id);
	        bi.start(bc);
	    } catch (Exception e) {
	        addExceptionToResult(result, e);
	        return false;
	    }
	    return true;
	}

	public boolean stopBundle(ServletParams p, AspireObject result) throws AspireException {
	    int id = getBundleId(p, result);
	    if( id < 0 )
	        return false;

        try {
            BaseBundleInfo bi = theApp.repMgr.getBundle(id);
            bi.stop(bc);

	    } catch (Exception e) {
	        addExceptionToResult(result, e);
	        return false;
	    }
	    return true;
	}

	public boolean updateBundle(ServletParams p, AspireObject result) throws AspireException {
	    int id = getBundleId(p, result);
	    if( id < 0 )
	        return false;

        try {
            BaseBundleInfo bi = theApp.repMgr.getBundle(id);
            bi.update(this, bc);

	    } catch (Exception e) {
	        addExceptionToResult(result, e);
	        return false;
	    }
	    return true;
	}

	/**
	 * Asks the repository manager to check for newer bundle versions; any exception is reported
	 * and returns false.
	 */
	public boolean scanForBundleUpdates(ServletParams p, AspireObject result) throws AspireException {
        try {
            theApp.repMgr.checkForUpdates();

        } catch (Exception e) {
            addExceptionToResult(result, e);
            return false;
        }
        return true;
    }

    /**
     * Returns -1 after adding an error for a missing or non-integer id; a negative id typed by the
     * caller also makes callers return false, with no message added.
     */
    private int getBundleId(ServletParams p, AspireObject result) throws AspireException {
        String idS = p.get("id");
        if( idS == null ) {
            addErrorMessageToResult(result, "The \"id\" parameter is missing. This must be a valid and current bundle ID");
            return -1;
        }

        try {
            int id = Integer.valueOf( p.get("id") );
            return id;
        } catch (Exception e) {
            addErrorMessagePlusExceptionToResult(result, e, "The \"id\" parameter is not an integer number. This must be a valid and current bundle ID");
            return -1;
        }
    }

    /**
     * Needs a component that serves "/dxf.xml" through its servlet resources; the template is
     * combined with the component's current configuration into JSON and returned as CDATA.
     */
    public boolean editConfig(ServletParams p, AspireObject result) throws AspireException {
        String componentName = p.get("component");

        // First, return an error if the component is missing...
        if( componentName == null ) {
            addErrorMessageToResult(result, "The \"editConfig\" command is missing the name of the component, i.e. the \"component\" parameter");
            return false;
        }

        Component cmpnt = getComponentDirect(componentName);
        if( cmpnt == null ) {
            addErrorMessageToResult(result, "The component %s is not currently available from OSGi. Possibly the name is wrong", componentName);
            return false;
        }

        // Subtype and factory name are returned so the client can send them back to updateConfig.
        result.add("subType",cmpnt.getSubType());
        String factoryName = cmpnt.getComponentFactory().getName();
        result.add("factory",factoryName);

        InputStream is = null;
        try {
            is = cmpnt.getServletInputStream("/dxf.xml");
            if( is == null ) {
                addErrorMessageToResult(result, "The component %s can not be edited. It does not have the appropriate edit form template (/dxf.xml)", componentName);
                return false;
            }
            AXML templateXml = null;
            try {
                templateXml = new AXML(new InputStreamReader(is, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                addErrorMessagePlusExceptionToResult(result, e, "Unable to load the XML for the component's DXF form-editing template (dxf.xml) into memory. Component = %s", componentName);
                return false;
            }
            DXFMain dxf = new DXFMain();
            StringWriter sw = new StringWriter(1000);
            dxf.writeJson(templateXml.getMyElement(), cmpnt.getConfig(), sw);
            result.add("jsonTables",sw.toString()).setCData();

        } finally {
            // Closed in finally so the early returns above do not leak the stream.
            if( is != null ) try { is.close(); } catch (IOException e){}
        }
        return true;
    }

    /**
     * Replaces a component's configuration by unregistering it and registering it again under the
     * same parent and local name, restoring the old configuration if the new one fails.
     */
    public boolean updateConfig(ServletParams p, AspireObject result) throws AspireException{
        String componentName = p.get("component");
        if( componentName == null || componentName.trim().length() == 0 ) {
            addErrorMessageToResult(result, "The \"updateConfig\" command is missing the name of the component, i.e. the \"component\" parameter");
            return false;
        }

        // Split at the last slash: "/app/Main/Fetch" gives parent "/app/Main" and local "Fetch";
        // "Fetch" (no slash) and "/app/" (empty local name) are rejected.
        int lastIndex = componentName.lastIndexOf('/');
        if( lastIndex < 0 ) {
            addErrorMessageToResult(result, "The \"updateConfig\" command component name is poorly formed. It has no slash (\"/\") characters. Name = %s", componentName);
            return false;
        }


        String parentName = componentName.substring(0, lastIndex);
        String localName  = componentName.substring(lastIndex + 1);
        if( localName.trim().length() == 0 ) {
            addErrorMessageToResult(result, "The \"updateConfig\" command component name is poorly formed. It has no local name (it ends with a slash). Name = %s", componentName);
            return false;
        }

        String newConfig = p.get("config");
        if( newConfig == null || newConfig.trim().length() == 0 ) {
            addErrorMessageToResult(result, "The \"updateConfig\" command is missing updated configuration data. The \"config\" parameter is missing or empty");
            return false;
        }

        String subType   = p.get("subType");

        // Now, get the new configuration...
        Element config = null;
        // Carriage returns are removed before parsing, so CRLF text from a browser form gives the
        // same DOM as LF text.
        try {
            // Strip out the \r's
            config = AXML.stringToDom(newConfig.replace("\r",""));
        } catch (Exception e) {
            addErrorMessagePlusExceptionToResult(result, e, "The configuration XML specified for the \"updateConfig\" commmand for component %s is invalid",componentName);
            return false;
        }

        // Get the existing component..
        Component cmpnt = getComponentDirect(componentName);
        Element oldConfig = null;
        // A missing component is reported but not fatal: the code goes on and registers a new one,
        // so the result holds an error message even when the call succeeds.
        if( cmpnt == null ) {
            addErrorMessageToResult(result, "The component %s is not currently available from OSGi. Will attempt to create a new one", componentName);
        } else {
            oldConfig = cmpnt.getConfig();
        }
        // The home directory and properties are captured before the reference is dropped, because
        // the component is about to be unregistered.
        String appBundleHomeDir   = cmpnt == null ? null : cmpnt.getAppBundleHome();
        Map<String,String> props  = cmpnt == null ? null : cmpnt.getProperties();
        cmpnt = null; // scorch it...

        // Get the factory
        String factoryName = p.get("factory");
        ComponentFactory factory = getComponentFactory(factoryName);

        // Unregister it and register it with the new configuration.
        // If that fails, try to register the old configuration again.

        factory.unregisterComponent(componentName);
        // On failure any partial registration is removed and the old configuration, if there was
        // one, is registered again; false is returned either way.
        try {
            factory.registerComponent(parentName, localName, subType, config, props, appBundleHomeDir);
        } catch (Exception e) {
            addErrorMessagePlusExceptionToResult(result, e, "Unable to update the configuration for component %s", componentName);
            factory.unregisterComponent(componentName);
            if( oldConfig != null ) {
                try {
                    factory.registerComponent(parentName, localName, subType, oldConfig, props, appBundleHomeDir);
                    addErrorMessageToResult(result, "Successfully restored prior configuration", componentName);
                } catch (Exception e2) {
                    addErrorMessagePlusExceptionToResult(result, e2, "Unable to restore prior configuration");
                }
            }
            return false;
        }
        return true;
    }

    // ====
    // Various listeners
    // ===

    /**
     * Called when the configuration admin service becomes available or changes (events 0 and 1);
     * pushes the configAdmin properties from the settings to it.
     */
    public void configListener(int event) throws AspireException
    {
        // Only the initialize and available events do anything; other events are ignored.
        switch( event ) {
        case LISTEN_INITIALIZE:
        case LISTEN_AVAILABLE:
            debug("configListener:  Calling getService");
            Object obj = getService(ConfigurationAdmin.class.getName(), new String[]{});
            debug("configListener:  Casting Object");
            ConfigurationAdmin configAdmin = (ConfigurationAdmin)obj;

            debug("ConfigAdmin -> " + configAdmin);
            // Nothing to configure until the service exists; a later available event calls this
            // again.
            if( configAdmin == null ) return;

            debug("ConfigAdmin - Settings Processor");

            // Set the "Settings" values on the configuration admin object
            // Use the custom "AspireSettingsProcessor.processConfigParams" for each config param...
                AspireSettingsProcessor ps = new AspireSettingsProcessor(this);
                ps.setConfigAdmin(configAdmin);

                // Digester rules: for each /settings/configAdmin/properties element, its pid goes
                // to ps.setPid, a new Hashtable collects put(name, text) for each <property>, and
                // at the end of the element the table goes to ps.processConfigParams. E.g.
                // <properties pid="p1"><property name="a">1</property></properties> leads to
                // setPid("p1") and then processConfigParams({a=1}).
                SimpleDigester dig = new SimpleDigester();
                dig.setLogging(false);
                dig.push(ps);
                dig.addFetchStringContent("/settings/configAdmin/properties/@pid", "setPid");
                dig.addObjectCreateAfterAttributes("/settings/configAdmin/properties", Hashtable.class);
                dig.addFetchArg("/settings/configAdmin/properties/property/@name", 0);
                dig.addFetchArg("/settings/configAdmin/properties/property", 1);
                dig.addMethodAtEnd("/settings/configAdmin/properties/property", "put", new Class[]{Object.class, Object.class});
                dig.addSetNext("/settings/configAdmin/properties", "processConfigParams");
                dig.parse(theApp.settings.getMyElement());

                info("Settings successfully set on OSGi Configuration Admin service");
                debug("ConfigAdmin - settings successfully set");
                // Set only after the whole settings tree has been parsed without an exception.
                theApp.osgiConfigLoaded = true;

            break;
        }
    }


	@Override
	public AspireObject getStatus() throws AspireException
	{
		// The whole node's status is built by the application, not by this component.
		return theApp.getStatus();
	}

	@Override
	public void close() {
		// Do nothing
	}

	@Override
	public void initialize(Element config) throws AspireException {
		// Do nothing
	}

	// =======================================================================================================
	// Health
	// =======================================================================================================

	public boolean health(ServletParams p, AspireObject result) throws AspireException {
		// Anything already in the result is removed so the reply carries only the health
		// attribute.
		if( result.hasChildren() )
			result.removeChildrenAndAttributes();

		result.setAttribute("health", HealthCheckManager.healthCodeToString(HealthCheckManager.getHealth()));
		return true;
	}

	public boolean healthDetail(ServletParams p, AspireObject result) throws AspireException {
		result.push("healthChecks");
			HealthCheckManager.writeStatus(result);
		result.pop();
		return true;
	}

	/**
	 * Clears one health check by numeric id; a non-numeric id and an unknown id both return false,
	 * with different messages.
	 */
	public boolean healthClear(ServletParams p, AspireObject result) throws AspireException {
		String id = p.get("id");
		if( id == null || id.trim().length() == 0) {
			addErrorMessageToResult(result, "The \"healthClear\" command requires a health check id (i.e. an id=\"\" parameter) to specify which health check to clear");
			return false;
		}

		try {
			boolean found = HealthCheckManager.clear(Integer.parseInt(id));
			if( found ) return true;

			addErrorMessageToResult(result, "The \"healthClear\" command could not find a health check with the specified id (id=%s)",id);
			return false;
		} catch (Exception e) {
			addErrorMessagePlusExceptionToResult(result, e, "Unable to parse id. It must be an integer which equals a Health Check ID number. Value was \"%s\"",id);
			return false;
		}
	}

	public boolean healthClearAll(ServletParams p, AspireObject result) throws AspireException {
		HealthCheckManager.clear();
		return true;
	}


	// ============================================================================================================
    // Various server status calls for UI Support
    // ============================================================================================================

	public boolean serverInfo(ServletParams p, AspireObject result) throws AspireException
	{
		// This is the command getRAsFromServer calls on other nodes, so its <application> elements
		// must stay readable by RegisteredApplication(RemoteNode, AspireObject).
		result.push("serverInfo");
		    result.add("scheme", p.get("servlet_scheme"));
	        RegisteredApplication ras[] = registeredApplications.values().toArray(new RegisteredApplication[registeredApplications.size()]);
	        Arrays.sort(ras, new RAComparator());
	        for( RegisteredApplication ra : ras )
	            addApplication(result, ra, "application");
        result.pop();
		return true;
	}

	/**
	 * Cache for loadSystemRAs: the time of the last load, a one-hour lifetime, and the combined
	 * local and remote application list.
	 */
	private long systemInfoCacheTime = 0;
	private long systemInfoCacheExpiry = HOURS(1);
	private List<RegisteredApplication> systemRAs = null;

	/**
	 * Rebuilds the cache when it is empty, forced, or expired: loaded at T, a call at T+59 min
	 * reuses it and one at T+61 min rebuilds. Local entries are the same objects as in
	 * registeredApplications, so their server and port are overwritten. Returns whether DCM is
	 * enabled, whether or not a rebuild happened.
	 */
	private boolean loadSystemRAs(boolean force, boolean secure) {
	    DCMService dcm = null;
        if( systemRAs == null || force || System.currentTimeMillis() > systemInfoCacheTime + systemInfoCacheExpiry ) {
            List<RegisteredApplication> newSystemRAs = new ArrayList<AspireApplicationComponent.RegisteredApplication>();
            RemoteNode local = theApp.getMyServer();
            for( RegisteredApplication ra : registeredApplications.values() ) {
                ra.server = local.getIpAddress();
                // With DCM enabled the local port is shifted by +1000 to match remote entries,
                // which carry DCM ports; consumers subtract 1000 to reach the servlet.
                ra.port = !theApp.isDCMEnabled() ? local.getPortNumber() : local.getPortNumber() + 1000;
                newSystemRAs.add(ra);
            }
            dcm = theApp.getDCMService();
            if( dcm.isEnabled() ) {
                // As in processGetServerListOperation, the first and third arguments select active
                // nodes and whether blacklisted nodes are included.
                List<RemoteNode> serverList = dcm.getRemoteNodeList(true, false, false);
                for( RemoteNode server : serverList ) {
                    try {
                        ArrayList<RegisteredApplication> ras = getRAsFromServer(server, secure);
                        newSystemRAs.addAll(ras);
                    } catch (AspireException e) {
                        error(e, "Failed getting system info from %s", server.getIpAddress());
                    }
                }
            }
            // The new list replaces the old one only after it is fully built.
            systemRAs =  newSystemRAs;
            systemInfoCacheTime = System.currentTimeMillis();
        }

        return theApp.isDCMEnabled();
    }

	/**
	 * Filters the cached list with this precedence: a name substring first (e.g. "craw" matches
	 * "/crawler"), then ui=true for entries with a user interface, then a type flag matched
	 * without regard to case; with none given, every entry is listed.
	 */
	public boolean systemInfo(ServletParams p, AspireObject result) throws AspireException {
	    boolean force = p.get("force",false);
	    boolean ui    = p.get("ui", false);
	    String  flag  = p.get("flag", null);
	    String  name  = p.get("name", null);

	    // The remote calls use https unless this request's scheme was http; a missing scheme
	    // counts as http.
	    boolean distributed = loadSystemRAs(force, !p.get("servlet_scheme", "http").equalsIgnoreCase("http"));


	    result.push("systemInfo");
	        result.setAttribute("distributed", String.valueOf(distributed));
	        for( RegisteredApplication ra : systemRAs ) {
	            if( isNotEmpty(name) ) {
	                if( ra.name.contains(name) )
	                    addApplication(result, ra, "application");
	            } else if( ui ) {
	                if( ra.ui != null )
	                    addApplication(result, ra, "application");
	            } else if( flag == null ) {
	                addApplication(result, ra, "application");
	            } else if( ra.hasTypeFlag(flag) ) {
                    addApplication(result, ra, "application");
	            }
	        }
	    result.pop();

	    return true;
	}

	/**
	 * Remote nodes are listed with DCM ports, so the servlet port is DCM port minus 1000 (51505
	 * gives 50505); the JSON serverInfo reply becomes remote RegisteredApplication entries.
	 */
	private ArrayList<RegisteredApplication> getRAsFromServer(RemoteNode server, boolean secure) throws AspireException {
	    String command = String.format("%s://%s:%d/aspire?cmd=serverInfo&json=1", secure ? "https" : "http", server.getIpAddress(), server.getPortNumber()-1000);
	    debug("getRAFromServer: %s", command);
	    AspireObject response = executeRemoteCommand(command);

	    ArrayList<RegisteredApplication> ras = new ArrayList<RegisteredApplication>();
	    AspireObject si = response.get("serverInfo");
	    List<AspireObject> cms = si.getAll("application");

	    for( AspireObject cm : cms )
	    {
	        RegisteredApplication ra = new RegisteredApplication(server, cm);
	        ras.add(ra);
	    }
        return ras;
    }

    /**
     * Opens the URL, parses the whole reply as JSON and closes the reader in finally; malformed
     * URLs and IO errors are wrapped in AspireExceptions with distinct codes.
     */
    private AspireObject executeRemoteCommand(String command) throws AspireException
    {
        URL remoteCommand;
        InputStreamReader isr;
        AspireObject response;

        try
        {
            remoteCommand = new URL(command);
            isr = null;
            response = null;
        }
        catch (MalformedURLException e)
        {
            throw new AspireException("aspire.AspireApplication.bad-url", e, "Bad url: %s", command);
        }

        try
        {
            // InputStreamReader without a charset decodes with the platform default.
            isr = new InputStreamReader(remoteCommand.openStream());
            JSONReader jr = new JSONReader(isr);
            response = jr.readJson();
        }
        catch (IOException e)
        {
            throw new AspireException("aspire.AspireApplication.command-failed", e,"Exception while executing remote command: %s", command);
        }
        finally
        {
            if (isr != null)
                try
                {
                    isr.close();
                }
                catch (IOException e)
                {
                } //Do nothing
        }
        return response;
    }

    /**
     * Lists servers under one <servers> element: the local node first (unless showLocal=false,
     * marked current="true"), then remote nodes and pending installations. Without DCM an error
     * element is added but true is still returned.
     */
    public boolean processGetServerListOperation(ServletParams p, AspireObject result) throws AspireException
    {
        //Add local server
       if (p.get("showLocal",true))
       {
           RemoteNode local = theApp.getMyServer();
           result.push("servers");
               addServer(local, result, false, p.get("hostname",true)).setAttribute("current", "true");
           result.pop();
       }

        //Add remote servers
        if (!theApp.isDCMEnabled())
        {
            addErrorToResult(result, null, "dcmNotEnabled", "Distributed communications are not enabled on this Aspire Server Node");
        }
        else
        {
            DCMService dcm = theApp.getDCMService();
            List<RemoteNode> serverList = dcm.getRemoteNodeList(p.get("showActive",true), false, p.get("showBlackListed",false));
            // The element created for the local server is reused so local and remote servers end
            // up siblings.
            AspireObject serversAo = result.get("servers");
            if (serversAo == null)
                result.push("servers");
            else
                result.push(serversAo);
                for (RemoteNode node : serverList)
                {
                    addServer(node,result,true, p.get("hostname",true));
                }
            
                //Check for pending installations
                Collection<RemoteLaunchStatus> installations = inProgressInstallations.values();
                Iterator<RemoteLaunchStatus> iterator = installations.iterator();
                while (iterator.hasNext())
                {
                    RemoteLaunchStatus next = iterator.next();
                    // A finished installation is removed through the iterator, which avoids
                    // ConcurrentModificationException, yet it is still written out this last time.
                    if (next.getProgress() == 100)
                        iterator.remove();
                
                    result.push("server");
                    result.setAttribute("ip", next.getServerIP());
                    result.setAttribute("port",next.getServerPort());
                    result.push("installationStatus");
                        result.setAttribute("message", next.getMessage());
                        result.setAttribute("progress",String.format("%d",next.getProgress()));
                        result.setAttribute("status", next.getStatus().toString());

                    result.pop();
                    result.pop();
                }

            result.pop();
        }
        return true;
    }

    /**
     * Writes one <server> element and returns it. The local port gets +1000 when DCM is enabled so
     * every listed port is a DCM port; the local node is always shown online; start and update
     * times equal to the minimum date are omitted.
     */
    private AspireObject addServer(RemoteNode node, AspireObject result, boolean remote, boolean hostname) throws AspireException
    {
        result.push("server");
            result.setAttribute("ip", node.getIpAddress());
            int port = node.getPortNumber();
            if( !remote && theApp.isDCMEnabled() )
                port += 1000;
            result.setAttribute("port", String.valueOf(port));
            if (!node.getStartupTime().equals(DateTimeUtilities.getMinimunISO8601Date()))
                result.setAttribute("startTime", node.getStartupTime());
            if (!node.getLastConfigurationTime().equals(DateTimeUtilities.getMinimunISO8601Date()))
                result.setAttribute("updateTime", node.getLastConfigurationTime());
            result.setAttribute("isOnline",  String.valueOf(node.isOnline() || !remote));
            if (hostname)
                result.setAttribute("hostName", String.valueOf(node.getHostName()));
            result.setAttribute("blacklisted", String.valueOf(node.isBlackListed()));
            result.setAttribute("remote", String.valueOf(remote));
        return result.pop();
    }

    


    /**
     * Dispatches on the "action" parameter; an unknown or missing action is an error, and any
     * failed operation logs the whole result as XML.
     */
    public boolean performServerOperation(ServletParams p,AspireObject result) throws AspireException
    {
        String operationToPerform = p.get("action");
        if (operationToPerform == null)
        {
            addErrorToResult(result, null, "operationNotSpecified", "Cannot process this command. Expected 'action' parameter specifing the operation to perform");
            return false;
        }

        boolean resultOk = true;
        if (operationToPerform.equals("getServerList"))
        {
            resultOk = processGetServerListOperation( p, result);
        }
        else if( operationToPerform.equals("installServer")) {
            resultOk = processInstallRemoteNodeOperation(p, result);
        }
        else if( operationToPerform.equals("registerServer")) {
            resultOk = processRegisterServerOperation(p, result);
        }
        else if( operationToPerform.equals("getAppBundleProperties")) {
            resultOk = processGetAppBundleProperties(p, result);
        }
        else if( operationToPerform.equals("enableServerDetection")) {
            resultOk = processEnableServerDetection(p, result);
        }
        else if( operationToPerform.equals("getAvailableApps")) {
            resultOk = processGetAvailableApplications(p, result);
        }
        else if( operationToPerform.equals("getErrorFromApp"))
        {
            resultOk = processGetErrorFromApp( p, result);
        }
        else if( operationToPerform.equals("startApp"))
        {
            resultOk = processStartApp( p, result);
        }
        else
        {
            addErrorToResult(result, null, "unknownOperation", "Cannot process this command. Specified operation type is unknown");
            return false;
        }
        if (!resultOk){
            error("A problem occurred running a remote server operation. Detail %s", result.toXmlString());
        }

        return resultOk;
    }

    private boolean processStartApp( ServletParams p, AspireObject result) throws AspireException
    {
        String server = p.get("server");
        String port = p.get("port");
        boolean autoStart = p.get("autoStart",false);
        String xmlStr = p.get("xml", "");
        if (server == null || port == null)
        {
            return loadApplication(p, result);
        }
        else
        {
            try
            {
                String protocol = p.get("servlet_scheme");
                // The xml text is URL-encoded as UTF-8 so it survives as a single query parameter;
                // the scheme is copied from this request.
                String command = String.format("%s://%s:%s/aspire?autoStart=%s&xml=%s&cmd=start&json=1", protocol, server,port, autoStart, URLEncoder.encode(xmlStr,"UTF-8"));
                result.add(executeRemoteCommand(command));
                return true;
            }
            catch (UnsupportedEncodingException e)
            {
                addErrorMessagePlusExceptionToResult(result, e, "A problem occurred while sending the start command to a remote server. XML parameter cannot be encoded to UTF-8. " +
                                "Check  that the XML has a valid encoding");
                return false;
            }
        }
    }


    /**
     * Starts installing a node at ipAddress using the operatingSystem parameter. The port must be
     * in 1023..65535 (0xFFFF) inclusive and the node is created with DCM port = port + 1000, e.g.
     * 50505 gives 51505. A missing port also fails parsing, since Integer.valueOf(null) throws
     * NumberFormatException.
     */
    public boolean processInstallRemoteNodeOperation(ServletParams p, AspireObject result) throws AspireException
    {
        DCMService dcm = theApp.getDCMService();
        if (!theApp.isDCMEnabled(dcm))
        {
            Utilities.addErrorToResult(result, null, "dcmNotnabled", "Distributed communications are not enabled on this Aspire Server Node");
            return false;
        }

        String operatingSystem = p.get("operatingSystem");
        String ipAddress = p.get("ipAddress");
        String port      = p.get("port");
        
        //Validate port
        int portNumber = 0;
        try
        {
            portNumber = Integer.valueOf(port);
            if (portNumber < 1023 || portNumber > 0xFFFF)
            {
                Utilities.addErrorToResult(result, null, "incorrectMessageSyntax", "Incorrect message syntax. DCM port must be a number on the range 1023 to 65535");
                return false;
            }
        }
        catch (NumberFormatException e)
        {
            Utilities.addErrorToResult(result, e, "incorrectMessageSyntax", "Incorrect message syntax. DCM port must be a number");
            return false;
        }
        
        if (inProgressInstallations.containsKey(ipAddress+":"+port))
        {
            Utilities.addErrorToResult(result, null, "serverAlreadyBeingStalled", "There is another installation in progress to the server %s on the port %s", ipAddress, port);
            return false;
        }

        //Prepare properties
        Map<String,String[]> properties = p.getMap();
        // Adds an uploads directory to the properties handed to the launch.
        properties.put("uploadsDirectory", new String[]{"data/aspire/uploads"});


        //Start installation
        RemoteNode remoteNode = RemoteNodeImpl.createFromValues(ipAddress, portNumber +1000, DateTimeUtilities.getMinimunISO8601Date(), DateTimeUtilities.getMinimunISO8601Date(), dcm);
        RemoteLaunchStatus installationStatus = dcm.launchRemoteNode(remoteNode, operatingSystem,result, properties);

        // A null status means no launch was started; launchRemoteNode receives the result and can
        // report there.
        if (installationStatus != null)
        {
            inProgressInstallations.put(remoteNode.getId(), installationStatus);
            return true;
        }
        else
        {
            return false;
        }
        

    }


    /**
     * Registers a node by address and port; the port is used as given (no +1000), and a
     * non-numeric port throws NumberFormatException uncaught.
     */
    public boolean processRegisterServerOperation(ServletParams p, AspireObject result) throws AspireException
    {
        String ipAddress  = p.get("ipAddress");

        if( ipAddress == null || ipAddress.isEmpty() || p.get("port") == null || p.get("port").isEmpty() )
        {
            addErrorToResult(result, null, "incorrectMessageSyntax", "There are missing required parameters");
            return false;
        }
        int  port      = Integer.valueOf(p.get("port"));

        // registerServer checks that DCM is enabled before creating and registering the node.
        return registerServer(ipAddress, port, result);
    }

    public boolean registerServer(String ipAddress, int port, AspireObject result) throws AspireException {

        if( !theApp.isDCMEnabled() ) {
            addErrorToResult(result, null, "dcmNotnabled","Distributed communications are not enabled on this Aspire Server Node");
            return false;
        }

        DCMService dcm = theApp.getDCMService();

        RemoteNode remoteNode = RemoteNodeImpl.createFromValues(ipAddress, port , DateTimeUtilities.getMinimunISO8601Date(), DateTimeUtilities.getMinimunISO8601Date(), dcm);
        dcm.registerNode(remoteNode);

        return true;
    }


    /**
     * Renders the connector properties form for a bundle, filled with the properties of an already
     * registered application with the same location and name, or with empty "config" data when
     * none matches.
     */
    public boolean processGetAppBundleProperties(ServletParams p, AspireObject result) throws AspireException {
        String location = p.get("location");
        String formId   = p.get("formId");
        String name     = p.get("name");

        return loadAppBundleConnectorProperties(location, formId, result, null, getAppBundleProperties(location, name));
    }

    /**
     * The location is Maven coordinates or a path to an existing regular file. For a bundle the
     * template is config/application-dxf.xml inside it; for a file it is a sibling whose dots are
     * all replaced by "-dxf.": "/opt/apps/app.xml" gives "/opt/apps/app-dxf.xml", "a.b.xml" gives
     * "a-dxf.b-dxf.xml", "app" gives "app-dxf".
     */
    private boolean loadAppBundleConnectorProperties(String location, String formId, AspireObject result, String evalReturnParam, AXML inputData) throws AspireException
    {
        boolean locationIsAbsolutOrRelativePath = false;

        if( isEmpty(location) || isEmpty(formId) )
        {
            result = addErrorToResult(result, null, "incorrectMessageSyntax", "Missing parameters. Received location=%s and formId=%s", emptyNull(location), emptyNull(formId));
            return false;
        }
        else if (!isAppBundleLocation(location) )
        {
            if (!fileExistsOnLocation(location))
            {
                result = addErrorToResult(result, null, "noPropertiesToDisplay", "The location (%s) doesn't correspond to an application. There are no properties to display", location);
                return false;
            }
            locationIsAbsolutOrRelativePath = true;
        }

        AppBundleInfo bi;
        try
        {
            // Built for both kinds of location; a failure here is reported as invalid Maven
            // coordinates.
            bi = new AppBundleInfo(location);
        }
        catch (AspireException e)
        {
            result = addErrorToResult(result, e, "invalidMavenCoordinates", "The supplied maven coordinates are incorrect");
            return false;
        }

        String dxfTemplatePath = "config/application-dxf.xml";
        if (locationIsAbsolutOrRelativePath)
        {
            File tmpFile = new File(location);
            String dxfFileName = tmpFile.getName();
            
            if (dxfFileName.indexOf('.') != -1)
                dxfFileName = dxfFileName.replace(".", "-dxf.");
            else
                dxfFileName = dxfFileName + "-dxf";

            // The file name is replaced wherever it appears in the absolute path, not only in the
            // last segment.
            dxfTemplatePath = tmpFile.getAbsolutePath().replace(tmpFile.getName(), dxfFileName);
        }
        
        try
        {
            // Short-circuit: the repository is fetched only for bundle locations.
            if (locationIsAbsolutOrRelativePath || theApp.repMgr.fetch(bi))
            {
                AXML templateXml = null;
                if (locationIsAbsolutOrRelativePath)
                {
                    FileInputStream fis = new FileInputStream(new File(dxfTemplatePath)); 
                    templateXml = loadDXFTemplate(fis, result);
                }
                else
                {
                    InputStream is = theApp.repMgr.loadResourceFromBundle(dxfTemplatePath, bi);
                    templateXml = loadDXFTemplate(is, result);
                }

                if (templateXml == null)
                {
                    result = addErrorToResult(result, null, "dxfTemplateNotFound", "Cannot find a matching properties DXF template for %s", location);
                    return false;
                }

                // Defaults: an empty "config" data element and "eval" as the result key, so
                // callers can pass nulls.
                if (inputData == null)
                    inputData = new AXML("config");

                if (evalReturnParam == null)
                    evalReturnParam = "eval";

                // The result gets a JavaScript string that sets up form formId with the template
                // and data.
                result.add(evalReturnParam, DXFMain.setTemplateAndDataJavaScript(formId, templateXml.getMyElement(), inputData.getMyElement()));
            }
            else
            {
                result = addErrorToResult(result, null, "bundleNotFound", "The application bundle identified by %s was not found on any configured repository", location);
                return false;
            }
        } catch (Exception e)
        {
            result = addErrorToResult(result, e, "cannotReadDXFTemplate", "Cannot read DXF template for Application Bundle with location %s", location);
            return false;
        }
        
        return true;
    }
    
    /**
     * Content-source variant of the form loader: reads application.xml (the file itself, or
     * config/application.xml inside the bundle) to get the application name, then loads
     * web/components/<name>/Main/dxf.xml; e.g. name "crawler" gives
     * "web/components/crawler/Main/dxf.xml". File locations resolve that path under Aspire Home.
     */
    private boolean loadAppBundleContentSourceProperties(String location, String formId, AspireObject result, String evalReturnParam, AXML inputData) throws AspireException
    {
        boolean locationIsAbsolutOrRelativePath = false;

        InputStream is = null;
        
        if( isEmpty(location) || isEmpty(formId) )
        {
            result = addErrorToResult(result, null, "incorrectMessageSyntax", "Missing parameters. Received location=%s and formId=%s", emptyNull(location), emptyNull(formId));
            return false;
        }
        else if (!isAppBundleLocation(location) )
        {
            if (!fileExistsOnLocation(location))
            {
                result = addErrorToResult(result, null, "noPropertiesToDisplay", "The location (%s) doesn't correspond to an application. There are no properties to display", location);
                return false;
            }
            locationIsAbsolutOrRelativePath = true;
        }

        AppBundleInfo bi;
        try
        {
            bi = new AppBundleInfo(location);
        }
        catch (AspireException e)
        {
            result = addErrorToResult(result, e, "invalidMavenCoordinates", "The supplied maven coordinates are incorrect");
            return false;
        }

        try
        {
            // First read application.xml to map to web bundle.
            if (locationIsAbsolutOrRelativePath)
            {
                is = new FileInputStream(location);
            } else if (theApp.repMgr.fetch(bi)) {
                String applicationXmlPath = "config/application.xml";
                is = theApp.repMgr.loadResourceFromBundle(applicationXmlPath, bi);
            }

            // The application configuration is decoded as UTF-8.
            AspireObject appConfig = AspireObject.createFromXML(new InputStreamReader(is,"UTF-8"));
            String appName = appConfig.getAttribute("name");

            String dxfTemplatePath = String.format("web/components/%s/Main/dxf.xml",appName);

            if (locationIsAbsolutOrRelativePath)
            {
                dxfTemplatePath = getFilePathFromAspireHome(dxfTemplatePath);
            }
            
            if (locationIsAbsolutOrRelativePath || theApp.repMgr.fetch(bi))
            {
                AXML templateXml = null;
                if (locationIsAbsolutOrRelativePath)
                {
                    FileInputStream fis = new FileInputStream(new File(dxfTemplatePath)); 
                    templateXml = loadDXFTemplate(fis, result);
                }
                else
                {
                    InputStream dxfis = theApp.repMgr.loadResourceFromBundle(dxfTemplatePath, bi);
                    templateXml = loadDXFTemplate(dxfis, result);
                }
                

                if (templateXml == null)
                {
                    result = addErrorToResult(result, null, "dxfTemplateNotFound", "Cannot find a matching properties DXF template for %s", location);
                    return false;
                }

                if (inputData == null)
                    inputData = new AXML("config");

                if (evalReturnParam == null)
                    evalReturnParam = "eval";

                result.add(evalReturnParam, DXFMain.setTemplateAndDataJavaScript(formId, templateXml.getMyElement(), inputData.getMyElement()));
            }
            else
            {
                result = addErrorToResult(result, null, "bundleNotFound", "The application bundle identified by %s was not found on any configured repository", location);
                return false;
            }
        } catch (Exception e)
        {
            result = addErrorToResult(result, e, "cannotReadDXFTemplate", "Cannot read DXF template for Application Bundle with location %s", location);
            return false;
        } finally {
            // Only the application.xml stream is closed here.
            if (is != null ) try { is.close(); } catch (IOException e) {}
        }
        
        return true;
    }
    
    /**
     * Scans in ascending id order and returns the DXF properties of the first entry whose location
     * and name both match, or null.
     */
    private AXML getAppBundleProperties(String mavenCoordinates, String name)  throws AspireException {
        RegisteredApplication ras[] = registeredApplications.values().toArray(new RegisteredApplication[registeredApplications.size()]);
        Arrays.sort(ras, new RAComparator());
        
        for( RegisteredApplication ra : ras )
        {
            if (ra.location.equals(mavenCoordinates) && ra.name.equals(name))
                return PropertyUtilities.dxfProperties(ra.properties);
        }
        
            
        return null;
    }

    /**
     * Turns automatic server detection on or off; only the exact strings "true" and "false" are
     * accepted, and errors are written as <error> elements with type and message children.
     */
    public boolean processEnableServerDetection(ServletParams p, AspireObject result) throws AspireException
    {
        String enable  = p.get("enable");

        if( enable == null )
        {
            result.push("error");
            result.add("type", "incorrectMessageSyntax");
            result.add("message", "Missing parameters. Received enable=" + enable);
            result.pop();
            return false;
        }

        if( !theApp.isDCMEnabled() )
        {
            result.push("error");
            result.add("type", "dcmNotnabled");
            result.add("message", "Distributed communications are not enabled on this Aspire Server Node");
            result.pop();
            return false;
        }
        DCMService dcm = theApp.getDCMService();

        boolean hasDefaultDiscovery = true;
        if (enable.equals("true")){
            hasDefaultDiscovery = dcm.enableAutoDetection(true);
        } else if (enable.equals("false")) {
            hasDefaultDiscovery = dcm.enableAutoDetection(false);
        } else {
            result.push("error");
            result.add("type", "incorrectMessageSyntax");
            result.add("message", "Not valid parameter value. Recieved enable=" + enable + ". Expected 'true' or 'false'");
            result.pop();
            return false;
        }

        // enableAutoDetection returns false when detection is not configured, which is reported as
        // an error.
        if( !hasDefaultDiscovery )
        {
            result.push("error");
            result.add("type", "cannotEnableAutomaticServerDetecion");
            result.add("message", "Automatic server detection failed because it is not configured properly");
            result.pop();
            return false;
        }

        return true;
    }

    /**
     * Returns the available-applications list, preferring the local config file and otherwise
     * fetching it from the repositories. Only file: URLs are supported; a malformed URL both adds
     * an error and throws.
     */
    public boolean processGetAvailableApplications(ServletParams p,AspireObject result) throws AspireException
    {

        File listFile = new File(AVAILABLE_APPS_FILE);
        if( !listFile.exists() )
        {
            // ok, it's not locally available.
            // Download it from the repository!
            BaseBundleInfo bundleInfo = new BaseBundleInfo();
            bundleInfo.setPackaging("xml");
            bundleInfo.setMavenCoordinates(AVAILABLE_APPS_BUNDLE);

            if( !theApp.repMgr.fetchFile(bundleInfo) ) {
                addErrorToResult(result, null, "aspire.AspireApplication.cannotReadConfigList",
                        "The available applications lists was not found on any configured repositories." +
                                " Add your own file to ASPIRE_HOME/config folder or check your repository configuration");
                return false;
            }

            String pathToFile = bundleInfo.getLocation();
            URL url;
            try {
                url = new URL(pathToFile);
            } catch (MalformedURLException e) {
                addErrorToResult(result, e, "aspire.AspireApplication.nonSupportedURL",
                        "The available applications lists file cannot be read because it has an unsupported protocol." +
                                " Add your own file to ASPIRE_HOME/config folder or check your repository configuration");
                throw new AspireException("aspire.AspireApplication.nonSupportedURL", e, "The available applications lists file cannot be read because it has an unsupported protocol."
                        + " Add your own file to ASPIRE_HOME/config folder or check your repository configuration");
            }

            if( !pathToFile.startsWith("file:") )
            {
                addErrorToResult(result, null, "aspire.AspireApplication.nonSupportedProtocol",
                        "The available applications lists file cannot be read because it has an unsupported protocol." +
                                " Add your own file to ASPIRE_HOME/config folder or check your repository configuration");
                return false;
            }
            try {
                // Converting through URI decodes escapes such as "%20" into spaces; if that fails
                // the raw URL path is used.
                pathToFile = url.toURI().getPath().toString();
            } catch (URISyntaxException e) {
                pathToFile = url.getPath();
            }


            listFile = new File(pathToFile);
        }

        try
        {
            // The reader is closed in finally even when parsing throws.
            FileReader fr = new FileReader(listFile);
            AspireObject configList;
            try {
                configList = AspireObject.createFromXML(fr);
            } finally {
                try { fr.close(); } catch (IOException ioe) {}
            }
            
            result.add(configList);
        }
        catch (Exception e)
        {
            addErrorToResult(result, e, "aspire.AspireApplication.cannotReadAppList", "An error ocurred while reading the available applications list."
                                                                                         + " Please try again");
            return false;
        }
        
        
        return true;
    }

    /**
     * Returns the stored error message and trace for an application id, in an element named after
     * the appId text; a non-numeric appId throws NumberFormatException.
     */
    public boolean processGetErrorFromApp(ServletParams p,AspireObject result) throws AspireException
    {
        String appId = p.get("appId");
        if (appId == null )
        {
            addErrorToResult(result, null, "incorrectMessageSyntax", "Internal error, parameter 'appId' is missing");
            return false;
        }

        RegisteredApplication ra = registeredApplications.get(Integer.parseInt(appId));

        if( ra != null )
        {
            result.push(appId);
                result.add("errorMsg",ra.lastError);
                result.add("errorTrace", ra.lastErrorTrace);
            result.pop();
            return true;
        }

        addErrorToResult(result, null, "appNotFound", "There is no error to display, application %s was not found", appId);
        return false;
    }

    // Renders the "dxf" template with the "properties" data as DXF JavaScript
    public boolean testDxf(ServletParams p, AspireObject result) throws AspireException
    {
        // An empty dxf parameter renders an empty <dxf> template, and missing properties pass null
        // data.
        String dxf        = p.get("dxf");
        String properties = p.get("properties");
        
        try {
            AXML dxfTemplate = new AXML("dxf");
            if( isNotEmpty(dxf) )
                dxfTemplate = new AXML(new StringReader(dxf));
            AXML dxfProperties = null;

            if( isNotEmpty(properties) )
                dxfProperties = new AXML(new StringReader(properties));

            result.add("dxfJS", DXFMain.setTemplateAndDataJavaScript("testDxfForm", dxfTemplate.getMyElement(), dxfProperties == null ? null : dxfProperties.getMyElement()));
        } catch (AspireException ae) {
            addErrorMessagePlusExceptionToResult(result, ae, "Failed to render dxf: %s (%s)", NANull(dxf), NANull(properties));
            return false;
        }

        return true;
    }

	/**
	 * Appends an <error> element with type, formatted message and, given an exception, its code
	 * (AspireException only), message and stack trace; returns the same result so callers can
	 * reassign it.
	 */
	public static AspireObject addErrorToResult(AspireObject result, Exception e, String type, String formatMsg, Object... args) throws AspireException {
		result.push("error");
			result.add("type", type);
			if( e != null ) {
				if( e instanceof AspireException)
					result.setAttribute("code", ((AspireException)e).getCode());
				
				if( e.getMessage() != null )
					result.add("detail", e.getMessage());
			
				StringWriter swTrace= new StringWriter();
				PrintWriter pw = new PrintWriter(swTrace);
				e.printStackTrace(pw);
				result.add("trace",swTrace.toString());
			}
			result.add("message", String.format(formatMsg, args));
		result.pop();
		return result;
	}

    /**
     * Orders by ascending id, e.g. ids 2 and 5 compare as -3.
     */
    class RAComparator implements Comparator<RegisteredApplication> {
        public int compare(RegisteredApplication r1, RegisteredApplication r2) { return r1.id - r2.id; }
    }

    /**
     * Needs a name entry and a status other than LOADING, so an application still inside
     * loadApplication counts as not loaded.
     */
    boolean isRALoaded(String localName) {
        String name = localName.startsWith("/") ? localName : "/" + localName;
        RegisteredApplication ra = registeredApplicationNames.get(name);
        return ra != null && ra.status != null && ra.status != RAStatus.LOADING;
    }

    public boolean isAppBundle(String localName) {
        String name = localName.startsWith("/") ? localName : "/" + localName;
        RegisteredApplication ra = registeredApplicationNames.get(name);
        return ra != null && ra.isAppBundle;
    }

    /**
     * Returns the slash-prefixed name from the configuration's name attribute, falling back to the
     * registered name; null when the name is unknown.
     */
    public String getDefaultName(String localName) {
        String name = localName.startsWith("/") ? localName : "/" + localName;
        RegisteredApplication ra = registeredApplicationNames.get(name);
        return ra == null ? null : isNotEmpty(ra.defaultName) ? ra.defaultName : ra.name;
    }

    private boolean isAppBundleLocation(String location){
        return !location.startsWith("file:")
                && location.contains(":")
                && !location.contains(":/")
                && !location.contains(":\\");
    }

    /**
     * Directories count as missing.
     */
    private boolean fileExistsOnLocation(String location){
        File configFile = new File(location);
        return configFile.exists() && configFile.isFile();
    }

    /**
     * Returns the password encrypted by theApp and drops the local reference to the plain text.
     */
    public boolean encryptPassword(ServletParams p, AspireObject result) throws AspireException
    {
        String password = p.get("password");
        if( password == null ) {
            addErrorToResult(result, null, "incorrectMessageSyntax", "Missing required 'password' parameter");
            return false;
        }
        String encrypted = theApp.encryptString(password);
        password = null;
        result.add("encrypted", encrypted);

        // Clears the result's params element so the submitted values are not sent back with the
        // encrypted form.
        result.get("params").removeChildrenAndAttributes();
        return true;
    }

    /**
     * Reports whether settings.xml holds an <autoStart> entry for the id; a missing or non-numeric
     * id throws NumberFormatException before the try.
     */
    public boolean checkAutoStart(ServletParams p, AspireObject result) throws AspireException
    {
        String stringId = p.get("id");
        int id = Integer.parseInt(stringId);
        try {
            AXML settings = new AXML(Utilities.getSettingsFile());
            Element app = getAutoStartApplication(settings, id);
            if( app == null )
                result.add("autoStart", Boolean.valueOf(false));
            else
                result.add("autoStart", Boolean.valueOf(true));

            result.add("message", String.format("checking id \"%s\" from autoStart in settings.xml file", p.get("id")));
            info(String.format("checking id \"%s\" from autoStart in settings.xml file", p.get("id")));
            return true;
        } catch (AspireException ae) {
            addErrorMessagePlusExceptionToResult(result, ae, "Unable to check for autoStart block of settings.xml file");
            error(ae, "Unable to check for <autoStart> block of settings.xml file");
            return false;
        }
    }

    /**
     * Lists component services matching an OSGi filter on aspireType=component and the factory,
     * plus the subtype when given.
     */
    public boolean processComponentInfo(ServletParams p, AspireObject result) throws AspireException
    {
        String factory = p.get("factory");
        if( isEmpty(factory) ) {
            addErrorToResult(result, null, "incorrectMessageSyntax", "Missing required 'factory' parameter");
            return false;
        }
        String subType = p.get("subType");

        String filter = isEmpty(subType)
                ? ServiceUtils.createFilterString(null, new String[]{"aspireType=component", "aspireFactory=" + factory})
                : ServiceUtils.createFilterString(null, new String[]{"aspireType=component", "aspireFactory=" + factory, "aspireSubType=" + subType});

        ServiceReference[] sr;
        try {
            sr = bc.getServiceReferences(null, filter);
        } catch (InvalidSyntaxException e) {
            addErrorMessagePlusExceptionToResult(result, e, "Exception getting components (factory: %s, subType: %s, filter: %s)", factory, subType, filter);
            return false;
        }

        result.push("componentInfo");
            // getServiceReferences returns null when nothing matches, so the count attribute is
            // "components" when some are found and "count" = "0" otherwise.
            if( sr != null && sr.length != 0 ) {
                result.setAttribute("components", String.valueOf(sr.length));
                for( ServiceReference r : sr ) {
                    result.push("component");
                        result.setAttribute("name", (String)r.getProperty("aspireName"));
                        result.setAttribute("factory", (String)r.getProperty("aspireFactory"));
                        result.setAttribute("subType", (String)r.getProperty("aspireSubType"));
                    result.pop();
                }
            } else {
                result.setAttribute("count", "0");
            }
        result.pop();
        return true;
    }

	 /**
	  * Lifecycle: WAITING (preloaded autostart) or new, then LOADING, then RUNNING or FAILED;
	  * stop, remove and reload set STOPPED.
	  */
	 enum RAStatus { WAITING, LOADING, RUNNING, STOPPED, FAILED };

	 /**
	  * Restarts id numbering at 0; an entry created afterwards can take an id already in
	  * registeredApplications and replace it on put.
	  */
	 public static void reset(){
	     raSequence = 0;
	 }
	 /**
	  * Static counter shared by every instance, incremented in the RegisteredApplication
	  * constructor.
	  */
	 static int raSequence = 0;
	/**
	 * One application, either local (from loadApplication or preloadRegisteredApplication) or
	 * remote (parsed from another node's serverInfo reply). Its id is the registeredApplications
	 * key and its name, once loaded, the slash-prefixed registeredApplicationNames key; status,
	 * error text and trace record the outcome of the last load. server and port are DCM values
	 * filled in by loadSystemRAs or the remote constructor, and type flags and UI are read from
	 * the component configuration.
	 */
	public class RegisteredApplication {
	    /**
	     * Set for local entries by loadSystemRAs and for remote ones from the RemoteNode; the port
	     * is a DCM port.
	     */
	    String          server = null;
	    int             port   = 0;
	    boolean         remote = false;
	    boolean         autoStart = false;
	    /**
	     * For preloaded entries without a name attribute this is "" (DOM getAttribute) until a
	     * load sets it.
	     */
	    String          name;
	    String          defaultName = null;
	    /**
	     * The name exactly as the caller supplied it, reused by runApplication.
	     */
	    String          providedName = null;
		String          location;
		int         	id;
		boolean         isAppBundle = false;
		RAStatus        status = null;
		String          lastError = null;
		String          lastErrorTrace = null;

		Map<String, String> properties = null;

		HashSet<String> typeFlags = null;	// Lower-cased flags from the comma-separated "typeFlags" attribute

		RAUserInterface ui = null;

		/**
		 * The id is taken under a lock on the enclosing component, so concurrent creations on one
		 * component get distinct ids.
		 */
		RegisteredApplication(String name, String location, boolean isAppBundle, String providedName, boolean autoStart) {
		    this.autoStart = autoStart;
			this.name = name;
			this.location = location;
			this.isAppBundle = isAppBundle;
			this.providedName = providedName;
			synchronized(AspireApplicationComponent.this) {
				this.id = raSequence++;
			}
		}

		/**
		 * Note the order: providedName comes before isAppBundle here, after it in the main
		 * constructor.
		 */
		RegisteredApplication(String name, String location, String providedName, boolean isAppBundle) {
		    this(name, location, isAppBundle, providedName, false);
		}

		/**
		 * Rebuilds a remote entry from an <application> element written by addApplication; a
		 * missing or unknown status makes RAStatus.valueOf throw. The id is the remote node's own
		 * id, so it is not unique across servers.
		 */
		public RegisteredApplication (RemoteNode server, AspireObject cm) throws AspireException {
		    if( !cm.getName().equals("application") )
                throw new AspireException("aspire.AspireApplication.invalid-object", "The object should have the name 'application' (%s)", cm.getName());
		    this.server = server.getIpAddress();
		    port = server.getPortNumber();

		    id = Integer.parseInt(cm.getAttribute("id"));
		    autoStart = Boolean.parseBoolean(cm.getAttribute("autoStart"));
		    isAppBundle = Boolean.parseBoolean(cm.getAttribute("appBundle"));
		    location = cm.getAttribute("location");
			name = cm.getAttribute("name");
			providedName = cm.getAttribute("providedName");
			properties = PropertyUtilities.loadProperties(cm.get("properties"));
			status = RAStatus.valueOf(cm.getAttribute("status"));
			setTypeFlags(cm.getAttribute("typeFlags"));
			setUI(cm.get("ui"));
			remote = true;
		}

		/**
		 * Stores the formatted message and, only when a throwable is given, its stack trace;
		 * without one, any earlier trace is kept.
		 */
		String setLastError(Throwable t, String format, Object... args) {
			String s = String.format(format, args);
			lastError = s;
			if( t != null ) {
				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				t.printStackTrace(printWriter);
				lastErrorTrace = result.toString();
			}
			return s;
		}

		String setLastError(String format, Object... args) { return setLastError(null, format, args); }


		/**
		 * A missing name attribute reads as "" and becomes "/"; "crawler" becomes "/crawler".
		 */
		void setDefaultName(Element config) {
		    if( config == null ) return;
			String name = config.getAttribute("name");
			defaultName = name.startsWith("/") ? name : "/" + name;
		}

		void setTypeFlags(Element config) {
		    if( config == null ) return;
		    String typeFlagsS = config.getAttribute("typeFlags");
		    setTypeFlags(typeFlagsS);
		}

        /**
         * " Crawler, UI ,x" becomes {"crawler","ui","x"}; split always returns at least one
         * element, so non-empty input always replaces the set.
         */
        private void setTypeFlags(String typeFlagsS) {
            if( !isEmpty(typeFlagsS) ) {
                String[] flags = typeFlagsS.trim().split(",");

                if( flags != null && flags.length > 0 ) {
                    typeFlags = new HashSet<String>();

                    for( String flag : flags )
                        typeFlags.add(flag.trim().toLowerCase());
                }
            }
        }

        /**
         * Matching ignores case because stored flags are lower-cased.
         */
        public boolean hasTypeFlag(String flag) {
            if( isEmpty(flag) )
                return false;
            if( typeFlags != null )
                return typeFlags.contains(flag.toLowerCase());
            return false;
        }

		/**
		 * Uses the first userInterface element anywhere in the configuration; no url means no UI,
		 * while label and description are optional.
		 */
		void setUI(Element config) {
		    if( config == null ) return;
		    NodeList nl = config.getElementsByTagName("userInterface");
		    if( nl.getLength() == 0 )
		        return;
		    Element uiElement = (Element)nl.item(0);

		    String url = ComponentImpl.getStringFromXMLPath(uiElement, "/userInterface/@url", null);
		    if( isEmpty(url) )
		        return;
		    String label = ComponentImpl.getStringFromXMLPath(uiElement, "/userInterface/@label", null);
		    String desc  = ComponentImpl.getStringFromXMLPath(uiElement, "/userInterface/description", null);
		    // The name at this point is already the registered name, which becomes the default
		    // label.
		    ui = new RAUserInterface(url, label, desc, name);
		}

		/**
		 * Reads the <ui> element written by RAUserInterface.toAO on a remote node.
		 */
		private void setUI(AspireObject uiElement) throws AspireException {
            if( uiElement == null ) return;

            String url = uiElement.getAttribute("url");
            if( isEmpty(url) )
                return;
            String label = uiElement.getAttribute("label");
            String desc  = uiElement.getText("description");
            ui = new RAUserInterface(url, label, desc, name);
        }


	}

	/**
	 * Link shown for an application; without a label, the application name minus its leading slash
	 * is used ("/crawler" gives "crawler"), or "No label" when there is no name.
	 */
	class RAUserInterface {
	    String url = null;
	    String label = null;
	    String description = null;

	    public RAUserInterface(String url, String label, String description, String appName) {
	        this.url = url;
	        if( isNotEmpty(label) )
	            this.label = label;
	        else {
	            if( isEmpty(appName))
	                appName = "No label";
	            if( appName.startsWith("/"))
	                appName = appName.substring(1);
	            this.label = appName;
	        }
	        this.description = description;
	    }

	    /**
	     * Produces the <ui url label> element with an optional description, the shape
	     * setUI(AspireObject) reads back.
	     */
	    AspireObject toAO() throws AspireException {
	        AspireObject ui = new AspireObject("ui");
	        ui.setAttribute("url", url);
	        ui.setAttribute("label", label);
	        if( isNotEmpty(description) )
	            ui.add("description", description);
	        return ui;
	    }
	}

	/**
	 * Collects entries whose last load failed, in map insertion order.
	 */
	public List<RegisteredApplication> getFailedRAs() {
        List<RegisteredApplication> failed = new ArrayList<AspireApplicationComponent.RegisteredApplication>();
        for( RegisteredApplication ra : registeredApplications.values() ) {
            if( ra.status == RAStatus.FAILED )
                failed.add(ra);
        }
        return failed;
    }

	/**
	 * The slash is always prepended, so appName must be given without one ("crawler" looks up
	 * "/crawler"); an unknown name throws NullPointerException.
	 */
	public Integer getApplicationId(String appName) {
	    return registeredApplicationNames.get("/" + appName).id;
	}

	/**
	 * Writes logging state: the debug flag, the system severity set per writer type, every
	 * selectable filter value for both filter kinds, and each active logger's own status.
	 */
	@SuppressWarnings("unchecked")
    public void addLogToStatus(AspireObject status) throws AspireException {
	    status.push("logging");
	        status.setAttribute("debug", String.valueOf(debugging()));

	        status.push("system");
	        for( WriterType wt : WriterType.values() ) {
	            status.push("filter");
	                status.setAttribute("type", wt.toString());
	                // A writer with no system filter set gets no severity attribute.
	                SystemSeverityFilter ssf = (theApp.systemSeverityFilters() == null) ? null : theApp.systemSeverityFilters().get(wt);

	                if( ssf != null )
	                    status.setAttribute("severity", ssf.toString());
	            status.pop();
	        }
	        status.pop();

	        status.push("systemSeverityFilter");
	        for( SystemSeverityFilter ssf : SystemSeverityFilter.values() )
	            status.add("filter").setAttribute("severity", ssf.toString());
	        status.pop();

	        status.push("severityFilter");
            for( SeverityFilter sf : SeverityFilter.values() )
                status.add("filter").setAttribute("severity", sf.toString());
            status.pop();

           for( WriterType wt : WriterType.values() ) {
               ALogWriter lw = getLoggers().get(wt);
               if( lw != null )
                   status.add(lw.toAO(false));
           }
	    status.pop();
	}

	/**
	 * Sets the system severity filter of each "filter" parameter, given in the form WRITER:SEVERITY.
	 */
    public boolean filterLogs(ServletParams p, AspireObject result) throws AspireException {
        // Each "filter" value is applied on its own; one bad value makes the result false but the
        // valid ones still take effect.
        String[] filters = p.getAll("filter");

        if( filters == null || filters.length == 0 ) {
            addErrorMessageToResult(result, "The \"filter\" parameter (in the form WRITER:SEVERITY) is missing or blank");
            return false;
        }

        boolean ret = true;
        for( String filter : filters ) {
            if( !setSystemServerityFilter(result, filter) )
                ret = false;
        }

        return ret;
    }

    private boolean setSystemServerityFilter(AspireObject result, String filter) throws AspireException {
        if( isEmpty(filter) ) {
            result.add("message", "Empty filter specification");
            addErrorMessageToResult(result, "Empty filter specification");
            return false;
        }

        // Exactly two parts are required: "a:b:c" is rejected, and so is "a:" because split drops
        // the trailing empty string.
        String[] split = filter.split(":");
        if( split.length != 2 ) {
            addErrorMessageToResult(result, "Invalid filter specification: " + filter + " (expected WRITER:SERVERITY)");
            return false;
        }

        WriterType type = getWriterType(split[0]);
        if( type == null ) {
            addErrorMessageToResult(result, "Un-recognised log writer type: " + split[0]);
            return false;
        }

        SystemSeverityFilter severity = getSystemSeverityFilter(split[1]);
        if( severity == null ) {
            addErrorMessageToResult(result, "Un-recognised system severity filter: " + split[1]);
            return false;
        }

        // The map on theApp is created on first use; a later setting for the same writer type
        // overwrites the earlier one.
        if( theApp.systemSeverityFilters == null )
            theApp.systemSeverityFilters = new HashMap<WriterType, SystemSeverityFilter>();
        theApp.systemSeverityFilters.put(type, severity);
        result.add("message", type + " log writer system severity filter set to " + severity);
        return true;
    }

    private SystemSeverityFilter getSystemSeverityFilter(String param) {
        try {
            // Matching ignores case by upper-casing; an unknown name gives null.
            return SystemSeverityFilter.valueOf(param.toUpperCase());
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

    /**
     * Creates a content source through the configuration manager, using the
     * "contentSource" (the name), "general", "connector", "content-source" and "workflow" parameters.
     *
     * @return true if success, otherwise return false
     */
    public boolean addContentSource(ServletParams p, AspireObject result) throws AspireException {
        String contentSourceName = p.get("contentSource");

        if (isEmpty(contentSourceName)) {
            addErrorMessageToResult(result, "Content Source name cannot be empty.");
            return false;
        }
        else{
            // The name is normalized by the configuration manager before saving, and the success
            // message shows the normalized form.
            contentSourceName = configManager.getNormalizedSourceName(contentSourceName);
        }

        String generalProperties = p.get("general");
        String connectorProperties = p.get("connector");
        String contentSourceProperties = p.get("content-source");
        String workflowProperties = p.get("workflow");
        
        // updateContentSource is used to create as well as to update.
        configManager.updateContentSource(contentSourceName, generalProperties, connectorProperties,
                    contentSourceProperties, workflowProperties);
        result.add("message", String.format("Content Source '%s' created successfully", contentSourceName));

        return true;
    }

    /**
     * Same as addContentSource but without normalizing the name, so the given name must match the
     * stored one.
     */
    public boolean updateContentSource(ServletParams p, AspireObject result) throws AspireException {
        String contentSourceName = p.get("contentSource");

        if (isEmpty(contentSourceName)) {
            addErrorMessageToResult(result, "Content Source name doesn't exist.");
            return false;
        }

        String generalProperties = p.get("general");
        String connectorProperties = p.get("connector");
        String contentSourceProperties = p.get("content-source");
        String workflowProperties = p.get("workflow");
        
        configManager.updateContentSource(contentSourceName, generalProperties, connectorProperties,
                    contentSourceProperties, workflowProperties);
        result.add("message", String.format("Content Source '%s' created successfully", contentSourceName));

        
        return true;
    }

    /**
     * Only an empty name is rejected here; deletion is left to the configuration manager.
     */
    public boolean deleteContentSource(ServletParams p, AspireObject result) throws AspireException {
        String contentSourceName = p.get("contentSource");

        if (isEmpty(contentSourceName)) {
            addErrorMessageToResult(result, "Content Source name doesn't exist.");
            return false;
        }
        
        configManager.deleteContentSource(contentSourceName);
        
        return true;
    }
    
    /**
     * Renders the connector and content-source forms for a bundle location, filled from the stored
     * content source when it exists. Errors from the two loaders are written into the result but
     * do not change the return value, which is always true.
     */
    public boolean getContentSourceConfiguration(ServletParams p, AspireObject result) throws AspireException {
        String contentSourceName = p.get("contentSource");

        String location = p.get("location");
        
        ContentSource contentSource = configManager.getContentSource(contentSourceName);

        AXML connectorInputData = null;
        AXML contentSourceInputData = null;
        AspireObject generalProperties = null;
        AspireObject workflowProperties = null;
        
        if (contentSource != null)
        {
            // Connector properties go through the config-property parser and DXF conversion;
            // content-source properties are used as parsed XML.
            connectorInputData       =  PropertyUtilities.dxfProperties(PropertyUtilities.loadConfigProperties(new AXML(new StringReader(contentSource.getConnectorProperties())).getMyElement()));
            generalProperties        =  AspireObject.createFromXML(new StringReader(contentSource.getGeneralProperties()));
            contentSourceInputData   =  new AXML(new StringReader(contentSource.getContentSourceProperties()));
            
            workflowProperties       =  AspireObject.createFromXML(new StringReader(contentSource.getWorkflowProperties()));
            
        }
        
        loadAppBundleConnectorProperties(location, "connectorForm", result, "evalConnector", connectorInputData);
        loadAppBundleContentSourceProperties(location, "contentSourceForm", result, "evalContentSource", contentSourceInputData);
        
        result.add("generalProperties", generalProperties);
        result.add("workflowProperties", workflowProperties);
        
        return true;
    }

    public boolean getContentSourcesStatistics(ServletParams p, AspireObject results) throws AspireException
    {
        // Returns true without adding anything to the result.
        return true;
    }

    public void setConfigurationManager(ConfigurationManager configManager) {
        this.configManager = configManager;
    }

    public ConfigurationManager getConfigurationManager() {
        return configManager;
    }

    private static Element getAutoStartApplication(AXML settings, int id) throws AspireException {
        String xP = String.format("/settings/autoStart/application[@id='%d']", id);
        AXPath appXP = AXPathFactory.newInstance(xP);
        return appXP.getElement(settings.getMyElement());
    }
}
