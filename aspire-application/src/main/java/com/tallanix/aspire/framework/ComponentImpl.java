package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.logging.ConsoleWriterImpl;
import com.tallanix.aspire.framework.logging.FileWriterImpl;
import com.tallanix.aspire.framework.logging.OSGIWriterImpl;
import com.tallanix.aspire.framework.logging.UIWriterImpl;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.FileUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.framework.utilities.XMLUtilities;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.BranchCallback;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.ComponentFactory;
import com.tallanix.aspire.services.ComponentManager;
import com.tallanix.aspire.services.ServiceUtils;
import com.tallanix.aspire.services.logging.ALogWriter;
import com.tallanix.aspire.services.logging.ALogWriter.SeverityFilter;
import com.tallanix.aspire.services.logging.ALogWriter.SystemSeverityFilter;
import com.tallanix.aspire.services.logging.ALogWriter.WriterType;
import com.tallanix.aspire.services.logging.ALogger;
import com.tallanix.aspire.services.logging.ConsoleWriter;
import com.tallanix.aspire.services.logging.FileWriter;
import com.tallanix.aspire.services.logging.OSGIWriter;
import com.tallanix.aspire.services.logging.UIWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceListener;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Element;

/**
 * <p>This class provides the foundation for implementing an
 * Aspire component (Components, Connectors, Managers, etc). It provides
 * the following features:</p>
 *
 * <ul>
 * <li>Storage of name, bundle context, config</li>
 *
 * <li>Methods to get Components, Services, ComponentFactories.
 * These methods allow you to get a component or a component factory by name, or 
 * to get a component, factory or service ServiceTracker which can be used to get the objects later.</li>
 *
 * <li>Methods to listen for service events (component ready, factory ready, etc).
 * Available activities include methods to register listeners, and to get or 
 * wait for components or services. The methods to listen for components or 
 * services allow either registration of a listener, so the component does
 * not have to poll for the component, and also the alternate "wait" mode. 
 * By default, getting a component waits up to 60 seconds for the requested
 * Component, so if the requested one is not immediately available it is
 * compensated for.</li>
 * 
 * <li>Facilities for logging. Log writers (UI, console, file, OSGI) are set up
 * by initializeLogging, either from the "log" element of the component
 * configuration, from the application's writers, or with defaults. Each
 * writer has its own severity filter. You can then call logging methods on
 * the component directly (debug, info, warn, error, log), either specifying
 * the severity in the method call, or using the actual method. All the
 * logging methods accept a format string plus optional format-args, for
 * example info("Processing document %s", doc).</li>
 *
 * <li>Optional facilities for component initialization. You can optionally
 * initialize the component in a background thread, report its progress and
 * messages, and make jobs wait until the initialization is complete.</li>
 *
 * <li>Servlet method registration. You can register a specific method against a string 
 * servlet param value, so that when an incoming servlet request contains 
 * "cmd=param", the invoked method will receive a populated ServletParams instance,
 * as well as an AspireObject to store the response data in.</li>
 *
 * <li>Status method. The standard method lets components return the standard component
 * status, and allows a component to add its own specific component status data.</li>
 *
 * <li>Configuration utilities. Utilities to allow a component to read values
 * from its config (DOM element or AspireObject) by element name or path.</li>
 *
 * </ul>
 */
public abstract class ComponentImpl implements Component, ALogger {

 	/**
 	 * Servlet response string to indicate that the operation failed
 	 */
	public static final String SERVLET_RESPONSE_ERROR 	= "error";

	/**
 	 * Servlet response string to indicate successful operation
 	 */
	public static final String SERVLET_RESPONSE_OK 		= "ok";

	/** Return code passed to listeners to indicate that the service is being initialized */
	public static final int LISTEN_INITIALIZE	= 0;
	/** Return code passed to listeners to indicate that the service is available */
	public static final int LISTEN_AVAILABLE	= 1;
	/** Return code passed to listeners to indicate that the service is going away */
	public static final int LISTEN_UNAVAILABLE	= 2;

	/** a list of the open loggers and their type */
	protected Map<WriterType, ALogWriter> 	loggers = new HashMap<WriterType, ALogWriter>();

	/* Note: when you add something here which needs to be cleaned up, modify
	 * method finalClose below. */

	/** OSGI bundle context */
	protected BundleContext bc;
	/** the name of the component in the tree */
	String name;
	/** the initial xml configuration */
	Element config;
	/** the subtype of this component */
	ComponentSubType subType;
	/** the component factory for this component */
	ComponentFactory cmpntFactory;
	/** a list of component implementation listeners */
	LinkedList<ComponentImplListener> componentImplListeners = null;

	/** commands to execute for servlet requests */
	HashMap<String,Method> registeredServletCommands = null;

	/** the home directory of the bundle */
	private String homeDir = null;

	/** properties associated with this component **/
	private Map<String,String> properties = null;

	/**********************************************************************
	 * Shutdown operations
	 **********************************************************************/

	/** Stores all the cached service trackers needed by this Component. */
	private ConcurrentHashMap<String,ServiceTracker> stCache = new ConcurrentHashMap<String,ServiceTracker>();

	/**
	 * Closes all the open areas of this Component. You must call this
	 * method; don't overload it.
	 */
	@Override
	public final void finalClose() {
		// Listeners are dropped before the trackers are closed. releaseListeners sets its list to
		// null, so a second call to finalClose finds nothing to release.
		releaseListeners();
		
		// ConcurrentHashMap iterators tolerate removal of the current entry, so each tracker can
		// be closed and removed inside the loop without a ConcurrentModificationException.
		for (Entry<String,ServiceTracker> e : stCache.entrySet()) {
			e.getValue().close();
			stCache.remove(e.getKey());
		}
	}

	/**********************************************************************
	 * Logging
	 **********************************************************************/

	/**
	 * This method will do the initialization necessary depending on whether
	 * log writers were configured for the component, inherited from the
	 * application, or neither (in which case defaults are used).
	 */
	protected void initializeLogging(BundleContext ctxt, Element fromConfig, Map<WriterType, ALogWriter> fromAppLoggers) throws AspireException {
		// When "debug" is true, every writer created below gets the DEBUG filter in all three
		// branches, overriding any severity from the config or from the application.
		boolean debug = getBooleanFromConfig(fromConfig, "debug", false);

		// Writers come from one of three sources, in this order: the writer elements under this
		// component's "log" element, else copies of the application's writers, else a fixed
		// default set.
		Element logEl = AXML.get(fromConfig, "log");
		List<Element> writers = logEl == null ? null : AXML.getAll(logEl, "writer");
		// A "log" element with no writer children is handled the same as no "log" element at all.
		if (writers == null || writers.size() == 0) {
			if (fromAppLoggers != null) {
				// New writer objects are built here rather than sharing the application's
				// instances. Only the filter and the size or item limits are carried over; the
				// name and file come from this component.
				for (Entry<WriterType, ALogWriter> e : fromAppLoggers.entrySet()) {
					switch (e.getKey()) {
						case CONSOLE: {
							ConsoleWriter ocw = (ConsoleWriter)e.getValue();
							ConsoleWriter cw = new ConsoleWriterImpl(debug ? SeverityFilter.DEBUG : ocw.getFilter(), getName());
							loggers.put(WriterType.CONSOLE, cw);
							break;
						}
						
						case FILE: {
							FileWriter ofw = (FileWriter)e.getValue();
							// The file name is derived from this component's name, so each
							// component writes its own file even when it inherits the
							// application's settings.
							FileWriter fw = new FileWriterImpl(debug ? SeverityFilter.DEBUG : ofw.getFilter(), constructLogFilename());
							fw.setMaxSize(ofw.getMaxSize());
							loggers.put(WriterType.FILE, fw);
							break;
						}

						case UI: {
							UIWriter ouw = (UIWriter)e.getValue();
							UIWriter uw = new UIWriterImpl(debug ? SeverityFilter.DEBUG : ouw.getFilter());
							uw.setMaxItems(ouw.getMaxItems());
							loggers.put(WriterType.UI, uw);
							break;
						}
						
						case OSGI: {
							OSGIWriter oow = (OSGIWriter)e.getValue();
							OSGIWriter ow = new OSGIWriterImpl(debug ? SeverityFilter.DEBUG : oow.getFilter(), getName(), bc);
							loggers.put(WriterType.OSGI, ow);
							break;
						}
					}
				}
			}
			else {
				// With neither configured nor inherited writers, UI, console and file writers are
				// always all created. A null filter is passed unless debug is on.
				ALogWriter lw = new UIWriterImpl(debug ? SeverityFilter.DEBUG : null);
				loggers.put(WriterType.UI, lw);
				
				lw = new ConsoleWriterImpl(debug ? SeverityFilter.DEBUG : null, getName());
				loggers.put(WriterType.CONSOLE, lw);
				
				lw = new FileWriterImpl(debug ? SeverityFilter.DEBUG : null, constructLogFilename());
				loggers.put(WriterType.FILE, lw);
			}
		}
		else {
			for (Element writer : writers) {
				// The DOM returns an empty string for a missing attribute, so an absent "type" is
				// caught by the isEmpty check below.
				String type = writer.getAttribute("type");
				
				if (StringUtilities.isEmpty(type)) {
					initializeLoggingError(null, "Missing type in log writer (<writer type=\"\"/>) - ignoring writer");
					continue;
				}
				
				WriterType wType;
				try {
					// Type names are matched case-insensitively, so "file", "File" and "FILE" all
					// select WriterType.FILE. Any other name skips this writer but not the rest.
					wType = WriterType.valueOf(type.toUpperCase());
				}
				catch (IllegalArgumentException iae) {
					initializeLoggingError(iae, "Unrecognised type in log writer (<writer type=\"%s\"/>) - ignoring writer", type);
					continue;
				}

				// A missing or unrecognised severity leaves this null, which is the same filter
				// the default writers receive.
				SeverityFilter wSeverity = null;
				String severity = writer.getAttribute("severity");
				if (StringUtilities.isNotEmpty(severity)) {
					try {
						wSeverity = SeverityFilter.valueOf(severity.toUpperCase());
					}
					catch (IllegalArgumentException iae) {
						initializeLoggingError(iae, "Unrecognised severity in log writer (<writer type=\"%s\" severity=\"%s\"/>) - using default", type, severity);
					}
				}

				ALogWriter lw = null;
				switch (wType) {
					case FILE: {
						// An empty filename gives the per-component default. A relative name is
						// placed under the Aspire log directory, and an absolute one is used as
						// given.
						String filename = writer.getAttribute("filename"); // case sensitive match
						filename = StringUtilities.isEmpty(filename) ? constructLogFilename() : getFilePathFromAspireLogDir(filename);
						FileWriter fw = new FileWriterImpl(debug ? SeverityFilter.DEBUG : wSeverity, filename);
						// put returns any writer already stored for this type, and it is closed
						// here. If the config lists the same type twice, only the last one stays
						// open.
						lw = loggers.put(WriterType.FILE, fw);
						if (lw != null) lw.close();

						String size = writer.getAttribute("maxSize");
						if (StringUtilities.isNotEmpty(size)) {
							try {
								// The minimum of 1 byte rejects "0". The writer is already in the
								// map at this point, so a bad maxSize keeps the writer with its
								// default size instead of dropping it.
								long bytes = bytesFromString(size, "maxSize", 1L, null);
								fw.setMaxSize(bytes);
							}
							catch (AspireException ae) {
								error(ae, "Invalid value for attribute 'maxSize' in log writer (<writer type=\"%s\" maxSize=\"%s\"/> - using default", type, size);
							}
						}

						break;
					}

					case UI: {
						UIWriter uw = new UIWriterImpl(debug ? SeverityFilter.DEBUG : wSeverity);
						lw = loggers.put(WriterType.UI, uw);
						if (lw != null) lw.close();

						String keep = writer.getAttribute("keep");
						if (StringUtilities.isNotEmpty(keep)) {
							try {
								// "keep" must be a plain integer. A suffixed value such as "1k"
								// fails to parse, and the writer keeps its default item count.
								uw.setMaxItems(Integer.parseInt(keep));
							}
							catch (NumberFormatException nfe) {
								error(nfe, "Invalid value for attribute 'keep' in log writer (<writer type=\"%s\" keep=\"%s\"/>) - using default", type, keep);
							}
						}
						break;
					}

					case CONSOLE: {
						ConsoleWriter cw = new ConsoleWriterImpl(debug ? SeverityFilter.DEBUG : wSeverity, getName());
						lw = loggers.put(WriterType.CONSOLE, cw);
						if (lw != null) lw.close();
						break;
					}

					case OSGI: {
						OSGIWriter ow = new OSGIWriterImpl(debug ? SeverityFilter.DEBUG : wSeverity, getName(), getBundleContext());
						lw = loggers.put(WriterType.OSGI, ow);
						if (lw != null) lw.close();
						break;
					}
				}
			}
			
			// UI logging is the default (if not specified above)
			if (!loggers.containsKey(WriterType.UI)) {
				loggers.put(WriterType.UI, new UIWriterImpl(debug ? SeverityFilter.DEBUG : null));
			}
			
			// A UI writer is always ensured. A console writer is added only in console mode. A
			// file writer exists in this branch only if the config lists one.
			if (Utilities.consoleMode() && !loggers.containsKey(WriterType.CONSOLE)) {
				loggers.put(WriterType.CONSOLE, new ConsoleWriterImpl(debug ? SeverityFilter.DEBUG : null, getName()));
			}
		}
	}
	
	private void initializeLoggingError(Throwable cause, String fmt, Object... args) {
		// Before any writer exists, error() would go nowhere because log() returns on an empty
		// map. A temporary console writer at INFO reports early config errors instead.
		if (loggers.size() == 0) {
			ALogWriter c = new ConsoleWriterImpl(SeverityFilter.INFO, getName());
			c.log(System.currentTimeMillis(), null, Severity.ERROR, cause, fmt, args);
			return;
		}

		error(cause, fmt, args);
	}
	
	/**
	 * This method will construct a log filename that is valid for the
	 * specified component name.
	 */
	private String constructLogFilename() {
		// The component named exactly "aspire" logs to <logdir>/aspire.log. Every other component
		// gets a directory of its own.
		if (getName().equals("aspire")) {
			return Utilities.getAspireLogDir() + "/aspire.log";
		}
		else {
			// This may also be a fully qualified name for the component, with /facility/appName/etc
			// Net result, need to get last bit of filename
			String cmpntName = getName();
			// Adds a leading slash if missing, so the join below has exactly one separator. "comp"
			// and "/comp" both yield <logdir>/comp/comp.log.
			if (!cmpntName.startsWith("/")) cmpntName = "/" + cmpntName;
			// Only the last path segment names the file. "/app/comp" gives
			// <logdir>/app/comp/comp.log.
			String componentBaseName = new File(getName()).getName();
			return Utilities.getAspireLogDir() + cmpntName + "/" + componentBaseName + ".log";
		}
	}

	/**
	 * Return true if troubleshooting is turned on
	 */
	public boolean debugging() {
		// Returns true as soon as any single writer has debugging on, even if the others do not.
		for (ALogWriter lw : loggers.values()) {
			if (lw.debugging()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Expose debug logging
	 */
  	public void debug(String fmt, Object... args) {
  		log(Severity.DEBUG, null, fmt, args);
  	}

	/**
	 * Expose info logging
	 */
  	public void info(String fmt, Object... args) {
  		log(Severity.INFO, null, fmt, args);
  	}

	/**
	 * Expose warning logging
	 */
  	public void warn(String fmt, Object... args) {
  		warn(null, fmt, args);
  	}

	/**
	 * Expose warning logging
	 */
  	public void warn(Throwable cause, String fmt, Object... args) {
  		log(Severity.WARN, cause, fmt, args);
  	}

	/**
	 * Expose error logging
	 */
  	public void error(String fmt, Object... args) {
  		error(null, fmt, args);
  	}

	/**
	 * Expose error logging
	 */
  	public void error(Throwable cause, String fmt, Object... args) {
  		log(Severity.ERROR, cause, fmt, args);
  	}

	/**
	 * Expose generic logging
	 */
  	public void log(Severity severity, String fmt, Object... args) {
  		log(severity, null, fmt, args);
  	}

	/**
	 * Expose generic logging
	 */
	@Override
	public void log(Severity severity, Throwable cause, String fmt, Object... args) {
		// Log calls made before initializeLogging has added writers are discarded silently.
		if (loggers.size() == 0) return;
		
		Map<WriterType, SystemSeverityFilter> globalFilters = null;

		// The application may define global severity filters that we should take into
		// consideration when logging
		try {
			// The application is looked up on every log call. If the lookup fails, the message is
			// still written, just without global filters.
			AspireApplication app = Utilities.getApplication(bc);
			if (app != null) {
				globalFilters = app.systemSeverityFilters();
			}
		} catch (AspireException e) {
			// ignore, log without global filters
		}

		// Log to all of the configured loggers
		for (ALogWriter lw : loggers.values()) {
			// The global filter is matched by writer type. A type missing from the application's
			// map gets null, which means no global filter for that writer.
			SystemSeverityFilter glf = globalFilters == null ? null : globalFilters.get(lw.getType());
			lw.log(System.currentTimeMillis(), glf, severity, cause, fmt, args);
		}
	}

	/**********************************************************************
	 * Basic get/set operations
	 **********************************************************************/

	/**
	 * <p>Set the OSGI bundle context</p>
	 *
	 * @param bc OSGI bundle context for this component
	 */
	public void setBundleContext(BundleContext bc) {
		this.bc = bc;
	}

	/**
	 * <p>Get the OSGI bundle context</p>
	 *
	 * @return OSGI bundle context for this component
	 */
	public BundleContext getBundleContext() {
		return bc;
	}

	/**
	 * <p>Get the name of the component in the tree</p>
	 *
	 * @return the name of the component in the tree
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * <p>Set the name of the component in the tree</p>
	 *
	 * @param name the name of the component in the tree
	 */
	public void setName(String name)  {
		this.name = name;
	}

	/**
	 * <p>Get the subtype string</p>
	 *
	 * @return the subtype string
	 */
	@Override
	public String getSubType() {
		// Returns "unknown" instead of null when no subtype has been set, so status attributes
		// always have a value.
		return subType == null ? "unknown" : subType.getName();
	}

	/**
	 * <p>Get the description string</p>
	 *
	 * @return the description string
	 */
	public String getDescription() {
		return subType == null ? "unknown" : subType.getDescription();
	}

	/**
	 * <p>Set the home directory of the bundle code repository</p>
	 *
	 * @param homeDir the home directory of the bundle code repository
	 */
	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
	}

	/**
	 * <p>Set the properties associated with this component</p>
	 *
	 * @param props the properties associated with this component
	 */
	public void setProperties(Map<String,String> props) {
		properties = props;
	}

	/**
	 * <p>Set the subtype of the component for the component tree</p>
	 *
	 * @param subType subType of the component for the component tree
	 */
	protected void setSubType(ComponentSubType subType) {
	  this.subType = subType;
	}

	/**
	 * <p>Get the component factory (of this component) in the tree</p>
	 *
	 * @return the component factory (of this component) in the tree
	 */
	public ComponentFactory getComponentFactory() {
		return cmpntFactory;
	}

	/**
	 * <p>Get the name of the component factory (of this component) in the tree</p>
	 *
	 * @return the name of the component factory (of this component) in the tree
	 */
	public String getComponentFactoryName() {
		return cmpntFactory == null ? "unknown" : cmpntFactory.getName();
	}

	/**
	 * <p>Set the component factory (of this component) in the tree</p>
	 *
	 * @param cmpntFactory the component factory (of this component) in the tree
	 */
	protected void setComponentFactory(ComponentFactory cmpntFactory) {
		this.cmpntFactory = cmpntFactory;
	}

	/**
	 * <p>Set the initial xml configuration</p>
	 *
	 * @param config the initial xml configuration
	 */
	void setConfig(Element config) {
		this.config = config;
	}

	/**
	 * <p>Get the initial xml configuration</p>
	 *
	 * @return the xml configuration parsed to a DOM tree
	 */
	public Element getConfig() {
		return this.config;
	}

	/**********************************************************************
	 * Methods using the OSGI service trackers
	 **********************************************************************/

	/**
	 * <p>Get the interface supported by this object</p>
	 *
	 * @return the interface supported by this object
	 */
    public String  getSupportedInterface() {
    	return Component.class.getName();
    }

	/**
	 * <p>Get an actual ComponentFactory object instance from OSGI.</p>
	 *
	 * @param name the name of the component factory
	 *
	 * @return the actual factory object from OSGI
	 *
	 * @throws AspireException thrown if any errors occur
	 */
	public ComponentFactory getComponentFactory(String name)
	throws AspireException {
		return ServiceUtils.getComponentFactory(bc, name);
	}

	/**
	 * <p>Get the component directly, in a simpler way. It only requires
	 * you name the component relative to your component container,
	 * it fetches it directly and quickly.</p>
	 *
	 * Note: This doesn't wait. If the component is not immediately available,
	 * it will throw an exception.
	 *
	 * @param name the name of the component relative to your component container
	 *
	 * @return If component found, returns the actual component object
	 *
	 * @throws AspireException thrown if required component cannot be obtained
	 */
	public Component getComponentDirect(String name)
	throws AspireException {
		// The name is resolved against the parent of this component's name (getName() + "/.."), so
		// siblings are addressed by their bare name.
		return ServiceUtils.getComponent(bc, FileUtilities.makePathCanonical(getName() + "/..", name));
	}

	/**
	 * <p>Get an actual Component object instance from OSGI. The name
	 * of the component is an aspire name relative to the name of
	 * your component container.</p>
	 *
	 * <p>Note: This routine will wait up to 60 seconds for the component to
	 * show up in OSGI, if it is not immediately available.</p>
	 *
	 * @param name  the name of the component, relative to your component container
	 *
	 * @return the actual component object from OSGI
	 *
	 * @throws AspireException if the object is not found  in 60 seconds
	 */
	public Component getComponent(String name)
	throws AspireException {
		// 60000 ms is the 60 second default wait.
		return getComponent(name, 60000L);
	}

	/**
	 * <p>Get an actual Component object instance from OSGI. The name
	 * of the component is an aspire name relative to the name of
	 * your component container.  This also lets you specify a timeout
	 * in milliseconds after which it will give up waiting for the 
	 * component. If you specify a timeout of 0 or less, and the 
	 * component is not immedately available, then it throws an exception.</p>
	 *
	 * @param name  the name of the component, relative to your component container
	 * @param timeout the max number of milliseconds to wait for the component
	 * 					before giving up
	 *
	 * @return the actual component object from OSGI
	 *
	 * @throws AspireException if the object is not found in the given timeout period
	 */
	public Component getComponent(String name, long timeout)
	throws AspireException {
		// See if component is a manager, or a regular component
		String cmpntName = null;
		// A ComponentManager resolves names below itself, so it can reach its own children. Any
		// other component resolves names against its parent container.
		if (this instanceof ComponentManager) {
			cmpntName = FileUtilities.makePathCanonical(getName(), name);
		}
		else {
			cmpntName = FileUtilities.makePathCanonical(getName() + "/..", name);
		}

		// Try service tracker cache first
		ServiceTracker st = stCache.get(cmpntName);
		// Trackers are cached by resolved name and reused on later calls. They stay open until
		// finalClose closes and removes them.
		if (st == null) {
			st = getComponentServiceTracker(cmpntName);
			ServiceTracker prev = stCache.putIfAbsent(cmpntName, st);
			if (prev != null) { st.close(); st = prev; }
		}

	  	// Try fetch the component
		Component cmpt = (Component)st.getService();
		// A timeout of zero or less means a single non-blocking look. If the component is absent,
		// the exception below is thrown.
		if (cmpt == null && timeout > 0L) {
			try {
				cmpt = (Component)st.waitForService(timeout);
			}
	  		catch (InterruptedException e) {
	  			throw new AspireException("ComponentImpl.wait-for-component-interrupted", e,
	  								"Wating for component (aspireName=%s) was interrupted by another thread.",
	  								name);
	  		}
		}

	  	// We should have found the component, but if not then throw exception	  			
	  	if (cmpt == null) {
	  		throw new AspireException("ComponentImpl.cannot-get-component",
	  								"Cannot get the requested component: %s",
	  								cmpntName);
	  	}

		// Finally return the component to the caller
		return cmpt;
	}

	/**
	 * <p>Get an actual Service object instance from OSGI.</p>
	 *
	 * @param intf name of the java interface the object instance should implement
	 * @param propertyEqualsOrFilter pairs of (key, value) parameters to be used as an OSGI filter.
	 *  	  						 Or, a single string can be specified which is taken as the
	 *  	  						 OSGI filter directly.
	 *
	 * @return the actual service object from OSGI
	 *
	 * @throws AspireException thrown if any errors occur
	 */
	public Object getService(String intf, String ... propertyEqualsOrFilter)
	throws AspireException {
		return ServiceUtils.getService(bc, intf, propertyEqualsOrFilter);
	}

	/**
	 * <p>Get the ServiceTracker object associated with this ComponentFactory.
	 * You can then call other methods to actually get the ComponentFactory from
	 * it, or to wait for it.</p>
	 *
	 * @param name the name of the component factory
	 *
	 * @return the ServiceTracker object for this factory
	 *
	 * @throws AspireException thrown if any errors occur
	 */
	public ServiceTracker getComponentFactoryServiceTracker(String name)
	throws AspireException {
		return ServiceUtils.getComponentFactoryServiceTracker(bc, name);
	}

	/**
	 * <p>Gets the Component ServiceTracker associated with the
	 * name provided. This allows the user of this component to wait and
	 * query for this component in the OSGI service tree.</p>
	 *
	 * @param name the name of the component relative to your component container
	 *
	 * @return the ServiceTracker object for this component
	 */
	public ServiceTracker getComponentServiceTracker(String name) throws AspireException {
		return ServiceUtils.getComponentServiceTracker(bc, FileUtilities.makePathCanonical(getName() + "/..", name));
	}

	/**
	 * <p>Obtain the ServiceTracker object which can be used to either get
	 * or wait for a specified Service from OSGI.</p>
	 *
	 * @param intf name of the java interface the object instance should implement
	 * @param propertyEqualsOrFilter pairs of (key, value) parameters to be used as an OSGI filter.
	 *  	  						 Or, a single string can be specified which is taken as the
	 *  	  						 OSGI filter directly.
	 *
	 * @return the ServiceTracker from OSGI for the requested Service
	 *
	 * @throws AspireException thrown if any errors occur
	 */
	public ServiceTracker getServiceTracker(String intf, String ... propertyEqualsOrFilter)
	throws AspireException {
		return ServiceUtils.getServiceTracker(bc, intf, propertyEqualsOrFilter);
	}

	/**
	 * Gets the component from the given service tracker. If it is not
	 * immediately available, it waits up to 60 seconds in the service
	 * tracker for the component to appear. If it is still not available
	 * it throws an exception.
	 *
	 * @param tracker	ServiceTracker for the component
	 * @param name 		the name of the component
	 *
	 * @return the requested object
	 *
	 * @throws AspireException if the component cannot be obtained in the requested time
	 */
	public Component getComponentFromTracker(ServiceTracker tracker, String name)
	throws AspireException {
		Component comp  = (Component)tracker.getService();
		// Waits a fixed 60 seconds. An interrupt during the wait keeps the thread's interrupt flag
		// and throws at once.
		if (comp == null) {
			try {
				comp = (Component)tracker.waitForService(60000L);
			}
	  		catch (InterruptedException e) {
	  			Thread.currentThread().interrupt();
	  			throw new AspireException("ComponentImpl.wait-for-component-interrupted", e,
	  								"Wating for component (aspireName=%s) was interrupted by another thread.",
	  								name);
	  		}

	  		if (comp == null) {
				throw new AspireException(this, "ComponentImpl.component-unavailable-from-service-tracker",
										  "Waited for %f seconds but component %s was not available in OSGi. "
										 +"Perhaps the component name is incorrect in the configuration files?",
										 60.0, name);
			}
		}

		return comp;
	}

	/**
	 * Waits for the ComponentFactory indicated to appear in OSGI, implying that
	 * it was loaded, initialized and started by the boot loader. It waits
	 * until the component factory appears or the timeout period was reached.
	 *
	 * @param timeout the max number of milliseconds to wait for the object result to show up
	 * @param name 	  the name of the component factory
	 *
	 * @return the requested object
	 *
	 * @throws AspireException if the component cannot be obtained in the requested time
	 */
	public ComponentFactory waitForComponentFactory(long timeout, String name)
	throws AspireException {
		return ServiceUtils.waitForComponentFactory(bc, timeout, name);
	}

	/**
	 * Waits for the Component indicated to appear in OSGI, implying that
	 * it was loaded, initialized and started by the boot loader. It waits
	 * until the component appears or the timeout period was reached. The
	 * name is relative to your component container.
	 *
	 * @param timeout the max number of milliseconds to wait for the object result to show up
	 * @param name 	  the name of the component
	 *
	 * @return the requested object
	 *
	 * @throws AspireException if the component cannot be obtained in the requested time
	 */
	public Component waitForComponent(long timeout, String name)
	throws AspireException {
		return ServiceUtils.waitForComponent(bc, timeout, FileUtilities.makePathCanonical(getName() + "/..", name));
	}

	/**
	 * Waits for the service indicated to appear in OSGI, implying that
	 * it was loaded, initialized and started by the boot loader.
	 * It waits until the service appears or the timeout period was reached.
	 *
	 * @param timeout the max number of mseconds to wait for the object result to show up
	 * @param intf 		name of the java interface the object instance should implement
	 * @param propertyEquals pairs of (key, value) parameters to be used as an OSGI filter
	 *
	 * @return the requested object
	 *
	 * @throws AspireException if the component cannot be obtained in the requested time
	 */
	public Object waitForService(long timeout, String intf, String ... propertyEquals)
	throws AspireException {
		return ServiceUtils.waitForService(bc, timeout, intf, propertyEquals);
	}

	/**
	 * <p>Creates an OSGI filter.</p>
	 *
	 * @param intf name of the java interface which objects should implement
	 * @param propertyEquals pairs of (key, value) parameters to be used as an OSGI filter
	 *
	 * @return A representation of the OSGI filter
	 *
	 * @throws AspireException If creation of the filter fails
	 */
	public Filter createFilter(String intf, String ... propertyEquals)
	throws AspireException {
		return ServiceUtils.createFilter(bc, intf, propertyEquals);
	}

	/**
	 * Listens for a Component Factory to come into existence. The passed in
	 * method is the method to be executed when a service event occurs for the
	 * component factory.  Whenever a service event occurs for the requested
	 * component factory, the method will be called with the event type (int)
	 * associated with the event of interest for the component factory.
	 *
	 * @param method the name of the callback method to be called notifying when the component id available.
	 * @param name 	 the name of the component factory
	 *
	 * @throws AspireException if the listener cannot be registered
	 */
	public void listenForComponentFactory(String method, String name)
	throws AspireException {
		// See comments of function registerListener for how this works.
		registerListener(method, ServiceUtils.createFilterString(null, "aspireFactory=" + name, "aspireType=factory"));
	}

	/**
	 * Listens for a Component to come into existence. The passed in
	 * method is the method to be executed when a service event occurs for the
	 * component. Whenever a service event occurs for the requested
	 * component, the method will be called with the event type (int)
	 * associated with the event of interest for the component.
	 *
	 * @param method the name of the callback method to be called notifying when the component id available.
	 * @param name 	 the name of the component, relative to your component container
	 *
	 * @throws AspireException if the listener cannot be registered
	 */
	public void listenForComponent(String method, String name)
	throws AspireException {
		// See comments of function registerListener for how this works.
		registerListener(method, ServiceUtils.createFilterString(null, "aspireName=" + FileUtilities.makePathCanonical(getName() + "/..", name)));
	}

	/**
	 * This routine registers a listener for services implementing the given
	 * interface and matching the given properties. When such a service
	 * changes in the service tree, OSGI will then call the method
	 * you specify. The method's declaration should have
	 * the following type signature: void mylistener(int). The int parameter
	 * will indicate either LISTEN_INITIALIZE, LISTEN_AVAILABLE or
	 * LISTEN_UNAVAILABLE, indicating the state of the object being listened for.
	 *
	 * @param method the name of the callback method to be called notifying when the component is available.
	 * @param intf 	 name of the java interface which objects should implement
	 * @param propertyEquals pairs of (key, value) parameters to be used as an OSGI filter
	 *
	 * @throws AspireException if the listener cannot be registered
	 */
	public void listenForService(String method, String intf, String ... propertyEquals)
	throws AspireException {
		// The filter combines the interface name with the property pairs, or uses a single string
		// as the filter directly. The callback rules are those of registerListener.
		registerListener(method, ServiceUtils.createFilterString(intf, propertyEquals));
	}

	/**
	 * This routine is the workhorse used by listenForX routines. It first
	 * locates the requested method via java introspection and registers a
	 * listener on the object of choice. When the object you specify
	 * changes in the service tree, OSGI will then call the method
	 * you specify. The method's declaration should have
	 * the following type signature: void mylistener(int). The int parameter
	 * will indicate either LISTEN_INITIALIZE, LISTEN_AVAILABLE or
	 * LISTEN_UNAVAILABLE, indicating the state of the object being listened for.
	 *
	 * @param method the name of the callback method to be called notifying when the component is available.
	 * @param filter the OSGI filter to register with
	 *
	 * @throws AspireException if the listener cannot be registered
	 */
	public void registerListener(String method, String filter)
	throws AspireException {
		debug("REGISTER LISTENER(%s):  %s\n",method,filter);
		// This just uses introspection to find the proper method to call
		// when the object becomes available.
		Method m = null;
		try {
			// getMethod finds only public methods, including inherited ones. The callback must be
			// public and take exactly a primitive int, not Integer.
			m = getClass().getMethod(method, int.class);
		}
		catch(Exception e) {
			throw new AspireException("aspire.framework.ComponentImpl.listen-component-cant-locate-method", e,
									  "Unable to locate the method %s for class %s. Perhaps the component "
									 +"has specified the wrong arguments to the method? They should be "
									 +"\"void mylistener(int)\".", method, getClass().getName());
		}

		// The listener keeps its method and filter so that addListenersToStatus can report them.
		ComponentImplListener cl = new ComponentImplListener(m, this, filter);
		// The list is created lazily. Null means nothing is registered, or everything has already
		// been released.
		if (componentImplListeners == null) componentImplListeners = new LinkedList<ComponentImplListener>();
		componentImplListeners.add(cl);
	  	try {
	  		// bc must be set before any listener is registered.
	  		bc.addServiceListener(cl, filter);
	  	}
	  	catch (InvalidSyntaxException e) {
			throw new AspireException("aspire.framework.ComponentImpl.listen-component-cant-register-listener", e,
									  "Unable to register the listener using method %s for class %s, "
									 +"filter \"%s\". It appears that the filter is incorrectly formed.",
									  method, getClass().getName(), filter);
	  	}
	}

	/**
	 * This routine removes all the listeners previously register
	 * with OSGI, if they were registered.
	 */
	public void releaseListeners() {
  	// Returns immediately if nothing was ever registered, or if the listeners were already
  	// released.
  	if (componentImplListeners == null)
  		return;

	  Iterator<ComponentImplListener> iterator = componentImplListeners.iterator();
 	  while (iterator.hasNext()) {
	  	ServiceListener sl = iterator.next();
	  	bc.removeServiceListener(sl);
 	  }
 	  
 	  // Setting the list to null makes a repeated call a no-op and removes the "listeners" element
 	  // from status.
 	  componentImplListeners = null;
	}

	/**********************************************************************
	 * Methods for handling servlet calls
	 **********************************************************************/

	/**
	 * <p>This routine is called when a HTTP Servlet request comes in
	 * for this component and contains data which will be fetched.
	 * It will return an input stream to the file if it is found,
	 * or null if it does not exist.</p>
	 *
	 * <p>The file is looked for at the local name given by
	 * getServletFileLocalName ("resources/" followed by the name of the
	 * component implementation class, followed by fetchPath), first
	 * below ASPIRE_HOME and then as an entry of the bundle.</p>
	 *
	 * @param fetchPath the path name of the actual file to be fetched,
	 * 					relative to your components Resources subdirectory
	 *
	 * @return the input stream, or null if the file does not exist
	 *
	 * @throws AspireException if any error occurs opening the resource
	 */
	public InputStream getServletInputStream(String fetchPath) throws AspireException {
		URL url = null;

		// Paths with a ".." segment are rejected before any path is built, so a request cannot
		// reach files outside this component's resources directory. Such a path is reported as not
		// found (null).
		if (hasParentSegment(fetchPath)) return null;

		String servletFileLocalName = getServletFileLocalName(fetchPath);
		// A file below ASPIRE_HOME takes precedence over a bundle entry with the same local name.
		File f = new File(getFilePathFromAspireHome(servletFileLocalName));
		if (f.exists()) {
			try {
				// The caller owns the returned stream and must close it.
				return new BufferedInputStream(new FileInputStream(f));
			}
			catch (FileNotFoundException e) {
				throw new AspireException(this, "aspire.framework.ComponentImpl.bundle-file-fetch-error", e,
					   					  "The requested bundle file \"%s\" appears to exist, but we are unable to open a stream to it. Bundle=\"%s\". Original File=\"%s\".",
										  f.getAbsoluteFile(), bc.getBundle().getLocation(), fetchPath);
			}
		}
		else {
			// Bundle entry names are relative to the bundle root, which matches the
			// "resources/..." local name.
			url = bc.getBundle().getEntry(servletFileLocalName);
			if (url != null) {
				try {
					InputStream is = url.openStream();
					return is;
				}
				catch(IOException e) {
					throw new AspireException("aspire.framework.ComponentImpl.bundle-file-fetch-error", e,
											  "The requested bundle file \"%s\" appears to exist, but we are unable to open a stream to it. (bundle=%s)",
										  	  url.toString(), bc.getBundle().getLocation());
				}
			}
			else {
				return null;
			}
		}
	}

	/**
	 * <p>Returns true if the servlet file or directory given is a directory.
	 * @param fetchPath 	the path relative to the resources directory
	 *
	 * @return true if file/directory fetchPath is a directory, false otherwise
	 */
	public boolean isServletDirectory(String fetchPath) {
		if (hasParentSegment(fetchPath)) return false;
		String servletFileLocalName = getServletFileLocalName(fetchPath);
		File f = new File(getFilePathFromAspireHome(servletFileLocalName));
		// A file below ASPIRE_HOME decides alone. Otherwise a bundle entry counts as a directory
		// when getEntryPaths finds child entries; it returns null when there are none.
		if (f.exists())
			return f.isDirectory();
		else
			return bc.getBundle().getEntryPaths(servletFileLocalName) != null;
	}

	/**
	 * <p>This routine is a convenience routine which determines whether
	 * a servlet file specified by the input parm (the servlet filename)
	 * exists below ASPIRE_HOME or within the bundle.</p>
	 *
	 * <p>See getServletInputStream for the exact definition of the
	 * name of the servlet file.</p>
	 *
	 * @param fetchPath 	the path relative to the resources directory
	 *
	 * @return true if servlet file fetchPath exists, false otherwise
	 */
	public boolean servletFileExists(String fetchPath) throws AspireException {
		// Same ".." rule as getServletInputStream, so all three servlet file checks agree on which
		// paths are valid.
		if (hasParentSegment(fetchPath)) {
			return false;
		}
		else if (FileUtilities.exists(getFilePathFromAspireHome(getServletFileLocalName(fetchPath)))) {
			return true;
		}
		else if (bc == null || bc.getBundle() == null) {
			// No bundle to look in
			return false;
		}
		else {
			return bc.getBundle().getEntry(getServletFileLocalName(fetchPath)) != null;
		}
	}

	/**
	 * <p>Get the local name of a servlet file. This is used by
	 * getServletInputStream to call the standard java getEntry
	 * method. This is the name of the file path, relative to the
	 * root of the container.</p>
	 *
	 * @param fetchPath the path relative to the resources directory
	 * 
	 * @return the local name of the filename indicated
	 */
	public String getServletFileLocalName(String fetchPath) {
		// fetchPath is appended with no separator, so it is expected to start with "/". For class
		// com.x.Foo and "/dxf.xml" the result is "resources/com.x.Foo/dxf.xml".
		return "resources/" + this.getClass().getName() + fetchPath;
	}

	/*
	 * Returns true if the path contains a ".." segment
	 */
	private static boolean hasParentSegment(String fetchPath) {
		if (fetchPath == null) return false;
		// Splits on both "/" and "\". "/a/../b" and "a\..\b" are caught, but "/a..b" is not a
		// parent segment.
		for (String seg : fetchPath.split("[/\\\\]")) {
			if (seg.equals("..")) return true;
		}
		return false;
	}

	/**
	 * <p>Register a specific method against a specific servlet command.
	 * For example, the input data of "cmd=dxf" for a servlet url="/aspire/MyApp/MyComponent" will
	 * invoke the method registered here against the command "dxf".</p>
	 * 
	 * <p>The signature of the method to be called: <pre>public boolean myMethod(ServletParams params, AspireObject responseData)</pre>
	 * It should return true on command success and false otherwise (such as file not found, access
	 * denied, etc). The request's ServletParams instance is passed in, as well as a new AspireObject
	 * to store response data in. </p>
	 * 
	 * @param command Command to be executed (the value of the incoming cmd= parm)
	 * @param method The method to be executed when the servlet command is invoked
	 *
	 * @throws AspireException if some error occurs registering the servlet command
	 */
	public void registerServletCommand(String command, String method) throws AspireException {
		try {
			// The method must be public and take exactly (ServletParams, AspireObject). Any other
			// signature fails the lookup.
			Class[] parmTypes =  { ServletParams.class, AspireObject.class };
			Method m = getClass().getMethod(method, parmTypes);
			if (registeredServletCommands == null) registeredServletCommands = new HashMap<String,Method>();
			// Registering the same command again replaces the earlier method. The map is created
			// on first use.
			registeredServletCommands.put(command, m);
		}
		catch (Exception e) {
			throw new AspireException("aspire.framework.ComponentImpl.servlet-command-no-such-method", e,
										"Could not locate method %s for servlet command %s in class.",
										method, command, getClass().getName());
		}
	}

	/**
	 * <p>Execute a servlet command. Do not override this method. Instead, call 
	 * registerServletCommand to register your commands to their methods, and
	 * this method will be invoked to fetch the params and invoke the command.</p>
	 * 
	 * <p>Registered commands take precedence. This method also contains the
	 * default servlet input commands processed by all components:</p>
	 * 
	 * <ul>
	 * <li>status: Return component status</li>
	 * <li>log: Control the log writers (debug, filter, rotate, display)</li>
	 * </ul>
	 */
	public final AspireObject executeServletCommand(Map inputParams) throws AspireException {
		ServletParams params = new ServletParams(inputParams);
		// A request may carry several cmd values, but only the first one is acted on.
		String[] commands = params.getAll("cmd");
		if (commands == null) {
			AspireObject xml = new AspireObject("result");
			xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
			addStandardResultInfo(xml, params);
			xml.add("message", "The specified URL contains no command. All Aspire commands must start with \"cmd=command\", for example \"http://myserver:50505/aspire/MyApp/MyComponent?cmd=status\" .");
			return xml;
		}

		// Registered commands are checked before the built-in ones, so registering "status" or
		// "log" replaces the standard handling.
		if (registeredServletCommands != null) {
			Method servletCmdMethod = registeredServletCommands.get(commands[0]);
			if (servletCmdMethod != null) {
				AspireObject xml = new AspireObject("result");
				addStandardResultInfo(xml, params);
				try {
					// The registered method must return boolean. true gives outcome "ok", and
					// false gives "error" with whatever response data the method added.
					boolean outcome = ((Boolean)servletCmdMethod.invoke(this, params, xml)).booleanValue();
					xml.setAttribute("outcome", outcome ? SERVLET_RESPONSE_OK : SERVLET_RESPONSE_ERROR);
					return xml;
				} catch (IllegalArgumentException e) {
					throw new AspireException("aspire.framework.ComponentImpl.servlet-command-invoke-argument-error", e, "Exception attempting to invoke the servlet command %s (class=%s, method=%s).", commands[0], servletCmdMethod.getName(), this.getClass().getName());
				} catch (IllegalAccessException e) {
					throw new AspireException("aspire.framework.ComponentImpl.servlet-command-invoke-access-error", e, "Exception attempting to invoke the servlet command %s (class=%s, method=%s).", commands[0], servletCmdMethod.getName(), this.getClass().getName());
				} catch (InvocationTargetException e) {
					// An AspireException thrown by the command is rethrown unwrapped, so its own
					// code reaches the caller. Other causes are wrapped.
					if (e.getCause() instanceof AspireException)
						throw ((AspireException)e.getCause());
					else
						throw new AspireException("aspire.framework.ComponentImpl.servlet-command-invoke-target-error", e, "Received error attempting to execute command %s on method %s for class %s.", commands[0], servletCmdMethod.getName(), this.getClass().getName());
				}
			}
		}

		// Built-in commands, reached only when no registered command matched. Anything else gets
		// an "Unknown command" error result.
		if (commands[0].equals("status"))
			return getStatus();
		else if (commands[0].equals("log")) return controlLog(params);
		
		AspireObject xml = new AspireObject("result");
		xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
		addStandardResultInfo(xml, params);
		xml.add("message", "Unknown command. The command specified by this url is not understood by the specified component.");
		return xml;
	}

	/**
	 * <p>The returned status message should contain the original params given in the HTTP servlet request
	 * URL. This helps the user understand what they were trying to do when troubleshooting. All servlet
	 * parameters commands should call this routine to add all the standard information for the status
	 * to the result.</p>
	 *
	 * @param xml the AspireObject under construction for the return result.
	 * @param params the input parameters that were passed in.
	 * 
	 * @throws AspireException on error
	 */
	void addStandardResultInfo(AspireObject xml, ServletParams params) throws AspireException {
		// Echoes every request parameter into the result so the response shows what was asked for.
		xml.push("params");
		for (String key : params.getMap().keySet()) {
			String[] values = params.getAll(key);
			// Zero values give a bare named param element, one value gives text content, and
			// several values give nested "val" elements.
			if (values.length == 0)
				xml.add("param").setAttribute("name", key);
			else if (values.length == 1)
				xml.add("param", values[0]).setAttribute("name", key);
			else {
				xml.push("param");
				xml.setAttribute("name", key);
				for (String val : values)
					xml.add("val", val);
				xml.pop();
			}
		}
		xml.pop();
	}

	/**
	 * <p>This utility function adds an exception that occurred during a servlet
	 * call, to the provided result object. The exception specifics are
	 * added under a <error> element, with the trace in a <trace> element,
	 * and the message in a <message> element. The aspire code in the
	 * <error> element is in the "code" attribute iff this is an
	 * AspireException exception.</p>
	 *
	 * <p>This is intended for simple cases where you just want to add an
	 * exception to the result. For more advanced things, such as displaying
	 * a message, use one of the other routines in this class.</p>
	 *
	 * @param result the result object to be added to
	 * @param e the exception that occurred
	 *
	 * @return the modified data structure
	 * 
	 * @throws AspireException on error
	 */
	static public AspireObject addExceptionToResult(AspireObject result, Throwable e) throws AspireException {
		// push makes the error element current, so the code, message and trace below land inside
		// it. That element is what is returned.
		AspireObject ao = result.push("error");
		if (e instanceof AspireException) {
			// A "code" attribute is present only for AspireException.
			result.setAttribute("code", ((AspireException)e).getCode());
		}
		result.add("message", e.getMessage());
		StringWriter swTrace = new StringWriter();
		PrintWriter pw = new PrintWriter(swTrace);
		e.printStackTrace(pw);
		result.add("trace", swTrace.toString());
		pw.close();
		// pop puts result back at its previous level, so the caller can keep adding siblings.
		result.pop();
		return ao;
	}

	/**
	 * <p>Use this routine to add an error message to a servlet result in
	 * the correct format to be displayed by the UI. The formatting is
	 * called with the usual formatting params. The message is put
	 * in a <message> element under an <error> element.</p>
	 *
	 * @param result the result object to be added to
	 * @param formatMsg the format string
	 * @param args the arguments passed to those in the format string
	 *
	 * @return the added AO
	 * 
	 * @throws AspireException on error
	 */
	static public AspireObject addErrorMessageToResult(AspireObject result, String formatMsg, Object... args) throws AspireException {
		AspireObject ao = result.push("error");
		// formatMsg goes through String.format, so a literal percent sign must be written as "%%".
		result.add("message", String.format(formatMsg, args));
		result.pop();
		return ao;
	}

	/**
	 * <p>This utility routine adds an exception to the servlet response
	 * data structure (see addExceptionToResult), plus a further <message>
	 * element in the error element, formatted from the "formatMsg" string
	 * and the list of variable params.</p>
	 *
	 * @param result the result object to be added to
	 * @param e the exception that occurred
	 * @param formatMsg a format string giving further details
	 * @param args the arguments passed to those in the format string
	 *
	 * @return the added AO
	 * 
	 * @throws AspireException on error
	 */
	static public AspireObject addErrorMessagePlusExceptionToResult(AspireObject result, Exception e, String formatMsg, Object... args) throws AspireException {
		AspireObject ao = addExceptionToResult(result, e);
		// The extra message is appended inside the same error element, after the exception's
		// message and trace.
		ao.add("message", String.format(formatMsg, args));
		return ao;
	}

	/** 
	 * <p>Returns a components status</p>
	 * <ul>
	 * <li>name: name of the component</li>
	 * <li>subType: subtype of the component (ex: xml)</li>
	 * <li>implementation: components class name</li>
	 * <li>factoryName: aspire factory name used to load the component</li>
	 * <li>description: component description</li>
	 *
	 * <ul>
	 * <li>listeners </li>
	 * <li>commands </li>
	 *
	 * <li>logging (severityFilter)
	 * <li>config
	 *
	 * @return AspireObject, status message
	 */
	public AspireObject getStatus() throws AspireException {
		AspireObject status = new AspireObject("status");

		// Add basic status, independent the kind of component
		status.mark(status.push("component"));
		status.setAttribute("name", getName());
		status.setAttribute("subType", getSubType());
		status.setAttribute("implementation", getClass().getName());
		status.setAttribute("factoryName", getComponentFactoryName());
		status.setAttribute("description", getDescription());
		// Having a "/dxf.xml" resource is what marks the component as editable.
		if (servletFileExists("/dxf.xml")) status.setAttribute("editable", "true");

		// Add initialization data
		if (getInitializationException() != null) {
			Exception e = getInitializationException();
 			// Stack traces and messages can contain characters that XML cannot carry, so they are
 			// stripped first.
 			AspireObject ao = status.add("initializationException", XMLUtilities.removeIllegalXMLChars(StringUtilities.exceptionTraceToString(e)));
  	 		ao.setAttribute("message", XMLUtilities.removeIllegalXMLChars(e.getMessage()));
 		}

		if (isInitializing()) {
 			AspireObject ao = status.add("initializing");
 			// A zero maximum means no progress is reported, which also avoids a division by zero.
 			// With 25 of 200 the percentage is 12.5, and "%.0f" rounds half up to "13".
 			if (getMaxInitializationProgress() != 0L) {
 				ao.setAttribute("curProgress", String.valueOf(getCurrentInitializationProgress()));
 				ao.setAttribute("maxProgress", String.valueOf(getMaxInitializationProgress()));
 				ao.setAttribute("percentComplete", String.format("%.0f", 100. * Double.valueOf(getCurrentInitializationProgress()) / Double.valueOf(getMaxInitializationProgress())));
 			}
 			if (getInitializationMessage() != null) {
 				ao.setAttribute("message", getInitializationMessage());
 			}
 		}

		// Output config as AO
		if (config != null) {
			// The DOM config is serialised and reparsed so it can be added as an AspireObject.
			AspireObject cfg = AspireObject.createFromXML(new StringReader(AXML.toString(config)));
			// If the root is not named "config", its children are moved under a new "config"
			// element, so status always shows a <config> element.
			if (cfg.getName().equals("config"))
				status.add(cfg);
			else {
				AspireObject finalCfg = new AspireObject("config");
				finalCfg.add(cfg.getChildren());
				status.add(finalCfg);
			}
		}

		// Add listeners, servlet commands and logging
		addListenersToStatus(status);
		addServletsToStatus(status);
		addLogToStatus(status);

		// Return the status
		status.popAll();
		return status;
	}

	/**
	 * <p>This optional routine can be called by a derived class to add
	 * to "status", a list of the currently registered service listeners
	 * (method and filter names, see registerListener for details).</p>
	 *
	 * <p>In the "status" data structure, the returned service listener element
	 * is a <listener method="mymethod" filter="myfilter"> under
	 * a <listeners> element immediately after the current level.
	 * <pre>
	 * <listeners>
	 *     <listener method="..." filter="..."/>
	 *     <listener method="..." filter="..."/>
	 * </listeners>
	 * </pre></p>
	 *
	 * @param status AspireObject, status message
	 *
	 * @throws AspireException on error
	 */
	public void addListenersToStatus(AspireObject status) throws AspireException {
		if (componentImplListeners != null) {
		  // The "listeners" element appears only while listeners are registered; it is absent
		  // before any registration and after release.
		  status.push("listeners");
		  for (ComponentImplListener cl : componentImplListeners) {
				AspireObject ao = status.add("listener");
				ao.setAttribute("method", cl.myMethod.getName());
				ao.setAttribute("filter", cl.filter);
		  }
		  status.pop();
		}
	}

	/**
	 * <p>This optional routine can be called by a derived class to add
	 * to "status", an optional list of the registered servlet command
	 * and their associated methods.</p>
	 *
	 * <p>In the "status" data structure, the returned servlet command
	 * is a <command command="cmd" method="method"> under a <commands>
	 * element immediately after the current level.
	 * <pre>
	 *  <commands>
	 *    <command command="cmd" method="execute-cmd-method"/>
	 *    <command command="cmd" method="execute-cmd-method"/>
	 *    <command command="cmd" method="execute-cmd-method"/>
	 *  </commands>
	 * </pre></p>
	 *
	 * @param status AspireObject, status message
	 *
	 * @throws AspireException on error
	 */
	public void addServletsToStatus(AspireObject status) throws AspireException {
		if (registeredServletCommands != null) {
		  status.push("commands");
		  for (String key : registeredServletCommands.keySet()) {
				status.push("command");
				status.setAttribute("command", key);
				status.setAttribute("method", registeredServletCommands.get(key).getName());
				status.pop();
		  }
		  status.pop();
		}
	}

	/**
	 * <p>This optional routine can be called by a derived class to add
	 * to "status", an optional list of the registered writers and their
	 * severity filters, plus overall log debug indicator (which cover
	 * all the writers so it doesn't make sense to have it in all the writers).</p>
	 *
	 * <p>In the "status" data structure, the returned log data is this:
	 * <pre>
	 *  <logging debug="true|false">
	 *    <severityFilter>
	 *      <filter severity="..."/>
	 *      ...
	 *    </severityFilter>
	 *    ... one element per configured writer ...
	 *  </logging>
	 * </pre></p>
	 *
	 * @param status AspireObject, status message
	 *
	 * @throws AspireException on error
	 */
	public void addLogToStatus(AspireObject status) throws AspireException {
		// Write the "logging" element
		status.push("logging");
		status.setAttribute("debug", String.valueOf(debugging()));

		// Write the "severityFilter" element
		status.push("severityFilter");
		// Every possible severity is listed, not only those in use, so a client can offer all
		// choices.
		for (SeverityFilter sf : SeverityFilter.values()) {
			status.add("filter").setAttribute("severity", sf.toString());
		}
		status.pop();

		// Write the "writer" elements, in writer type order
		for (WriterType wt : WriterType.values()) {
			ALogWriter lw = loggers.get(wt);
			if (lw != null) status.add(lw.toAO(false));
		}

		status.pop();
	}

	/**
	 * <p>This optional routine can be called by a derived class to add
	 * its own status element. It pushes to the current mark (if any),
	 * adds an element with the name you specify, and then pushes and
	 * marks it, so that callers can call "status.getMark()" to get to
	 * this level.</p>
	 *
	 * <p>Original:<pre> status </pre></p>
	 *
	 * <p>Return: <pre><myname> status </myname></pre>
	 *
	 * @param myStatusName the name to add to the status message
	 * @param superStatus the old status message
	 *
	 * @return new AspireObject, with the name added
	 *
	 * @throws AspireException on error
	 */
	public AspireObject addDerivedStatus(String myStatusName, AspireObject superStatus) throws AspireException {
		// Pushing to the existing mark first means each subclass nests under the previous one. The
		// result is component, then A, then B, with the newest element marked.
		if (superStatus.getMark() != null) superStatus.push(superStatus.getMark());
		superStatus.mark(superStatus.push(myStatusName));
		return superStatus;
	}

	/**
	 * <p>This is the function that handles the "log" servlet commands for the debug, filter, rotate and display
	 * requests. Each one is best thought of as a seperate function, each described as follows:
	 *
	 * <ul>
	 * <li>"debug" - turns debugging on for all logs</li>
	 * <pre>
	 *    <result outcome=ok/error>
	 *      <message/>+
	 *      <error/>|<stacktrace/>+
	 *      <params>
	 *        <param/>+
	 *      </params>
	 *    </result>
	 * </pre>
	 *
	 * <li>"filter=WRITER:SEVERITY" - sets writer log severity
	 * <pre>
	 *    <result outcome=ok/error>
	 *      <message/>+
	 *      <error/>|<stacktrace/>+
	 *      <params>
	 *        <param/>+
	 *      </params>
	 *    </result>
	 * </pre>
	 *
	 * <li>"rotate=[writer]" - rotates either all or a specific log writer
	 * <pre>
	 *    <result outcome=ok/error>
	 *      <message/>+
	 *      <error/>|<stacktrace/>+
	 *      <params>
	 *        <param/>+
	 *      </params>
	 *    </result>
	 * </pre>
	 *
	 * <li>"display" - displays the recent activity of the UI log writer
	 * <pre>
	 *    <result outcome=ok/error>
	 *      <message/>+
	 *      <error/>|<stacktrace/>+
	 *      <params>
	 *        <param/>+
	 *      </params>
	 *    </result>
	 * </pre>
	 * </ul>
	 */
	AspireObject controlLog(ServletParams params) throws AspireException {
		AspireObject xml = new AspireObject("result");
		xml.setAttribute("outcome", SERVLET_RESPONSE_OK);
		addStandardResultInfo(xml, params);

		// debug - turns debugging on for all writers
		String param = params.get("debug");
		if (param != null) {
			for (ALogWriter lw : loggers.values()) {
				lw.setFilter(SeverityFilter.DEBUG);
				xml.add("message", "Debuging turned on for " + lw.getType() + " log writer");			
			}
			return xml;
		}

		// filter=WRITER:SEVERITY - sets writer log severity
		String[] filters = params.getAll("filter");
		// Each filter is applied on its own. A bad one sets the outcome to error, but the others
		// are still applied, and rotate or display may follow.
		if (filters != null && filters.length != 0) {
			for (String filter : filters) {
				setServerityFilter(xml, filter);
			}
		}

		// rotate=WRITER - rotates writer
		param = params.get("rotate");
		// "rotate" with an empty value rotates every writer. A writer name rotates only that type.
		// Either way the response is returned here, so "display" is not processed.
		if (param != null) {
			WriterType type = null;
			
			if (StringUtilities.isNotEmpty(param)) {
				type = getWriterType(param);
				if (type == null) {
					xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
					xml.push(xml.add("error"));
					xml.add("message", "Un-recognised writer type: " + param);
					xml.pop();
					return xml;
				}
			}
			
			if (type != null) {
				ALogWriter lw = loggers.get(type);
				if (lw == null) {
					xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
					xml.push(xml.add("error"));
					xml.add("message", "No " + type + " writer has been configured");
					xml.pop();
					warn("UI requested " + type + " writer rotation, but this writer has not been configured");
					return xml;
				}

				// Warnings are logged before and after, so the boundary shows in both the old and
				// the new output.
				warn("%s writer rotated from UI (before rotation)", type);
				rotateWriter(xml, type, lw);
				warn("%s writer rotated from UI (after rotation)", type);
				return xml;
			}
			else {
				warn("Log writers rotated from UI (before rotation)");
				for (Entry<WriterType, ALogWriter> e : loggers.entrySet()) {
					// A failed rotation is recorded in the result, and the loop goes on to the
					// remaining writers.
					rotateWriter(xml, e.getKey(), e.getValue());
				}
				warn("Log writers rotated from UI (after rotation)");
				return xml;
			}
		}

		// display - displays UI log
		param = params.get("display");
		// "display" is reached only when neither "debug" nor "rotate" was given.
		if (param != null) {
			ALogWriter ui = loggers.get(WriterType.UI);
			if (ui == null) {
				xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
				xml.push(xml.add("error"));
				xml.add("message", "Cannot get UI log writer");
				xml.pop();
				error("UI requested log display but could not get UI log writer");
				return xml;
			}

			xml.add("message", "Recent log activity");
			xml.add(ui.toAO(true));
			return xml;
		}

		// Finally, return result
		return xml;
	}

	/*
	 * Sets a severity filter to a log writer
	 */
	private void setServerityFilter(AspireObject xml, String filter) throws AspireException {

		if (StringUtilities.isEmpty(filter)) {
			xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
			xml.push(xml.add("error"));
			xml.add("message", "Empty filter specification");
			xml.pop();
			return;
		}
		
		// Exactly one colon is required. "file:debug" gives FILE and DEBUG; "file" and "a:b:c" are
		// rejected. Both parts are case-insensitive.
		String[] split = filter.split(":");
		if (split.length != 2) {
			xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
			xml.push(xml.add("error"));
			xml.add("message", "Invalid filter specification: " + filter + " (expected WRITER:SERVERITY)");
			xml.pop();
			return;
		}

		WriterType type = getWriterType(split[0]);
		if (type == null) {
			xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
			xml.push(xml.add("error"));
			xml.add("message", "Un-recognised log writer type: " + split[0]);
			xml.pop();
			return;
		}

		SeverityFilter severity = getSeverityFilter(split[1]);
		if (severity == null) {
			xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
			xml.push(xml.add("error"));
			xml.add("message", "Un-recognised log writer severity filter: " + split[1]);
			xml.pop();
			return;
		}

		ALogWriter lw = loggers.get(type);
		if (lw == null) {
			xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
			xml.push(xml.add("error"));
			xml.add("message", "No " + type + " log writer has been configured");
			xml.pop();
			return;
		}

		lw.setFilter(severity);
		xml.add("message", type + " log writer severity filter set to " + severity);
	}

	/*
	 * Convert a writer type name to its enum value, or null if not recognised
	 */
	protected WriterType getWriterType(String param) {
		try {
			// Case-insensitive. An unknown name returns null instead of throwing, so callers can
			// report it in the result.
			return WriterType.valueOf(param.toUpperCase());
		}
		catch (IllegalArgumentException iae) {
			return null;
		}
	}

	/*
	 * Validate 'severity' filter name
	 */
	private SeverityFilter getSeverityFilter(String param) {
		try {
			return ALogWriter.SeverityFilter.valueOf(param.toUpperCase());
		}
		catch (IllegalArgumentException iae) {
			return null;
		}
	}

	/*
	 * Rotate a log writer
	 */
	private void rotateWriter(AspireObject xml, WriterType type, ALogWriter writer) throws AspireException {
		try {
			writer.rotate();
			xml.add("message", type + " log writer rotated");
		}
		catch (AspireException ae) {
			xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
			xml.push(xml.add("error"));
			xml.add("message", "Exception rotating " + type + " writer: " + ae.getDescription());
			xml.pop();
			error(ae, "%s writer rotation from UI failed", type);
		}
	}

	/**********************************************************************
	 * Miscellaneous utility routines
	 **********************************************************************/

	/**
	 * Gets the AspireApplication object for this application. This may be
	 * very useful for some because it allows walking the component tree,
	 * retrieving objects, etc.
	 *
	 * @return the application for the component
	 *
	 * @throws AspireException thrown if the application is not available within 30 seconds, or any other error occurs
	 */
	public AspireApplication getAspireApplication()
	throws AspireException {
		// 30000 ms is 30 seconds. The application is registered as the "aspire-application"
		// component factory.
		AspireApplication app = (AspireApplication)waitForComponentFactory(30000L, "aspire-application");
		if (app == null) {
			throw new AspireException("aspire.framework.ComponentImpl.application-not-available",
									  "Waited for %d milliseconds but Aspire Application was not available. It "
									 +"should be the first component loaded and started and should never go down, "
									 +"so this implies some larger system issue.", 30000);
		}

		return app;
	}

	/**
	 * Returns the properties associated with this component
	 * 
	 * @return map of properties
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Get a platform independent filepath. This uses the Utilities getAspireHome method
	 * to get the ASPIRE_HOME directory to create the new path for the filename.
	 * 
	 * @param path 	the path which may or may not be absolute
	 * 
	 * @return the absolute path
	 */
	public String getFilePathFromAspireHome(String path) {
		File f = new File(path);
		// An absolute path is returned unchanged, and a relative one goes under ASPIRE_HOME:
		// "conf/a.xml" becomes <home>/conf/a.xml. The leading-slash check avoids a doubled slash
		// for "/x" where that path is not absolute.
		if (f.isAbsolute())
			return path;
		else
			return Utilities.getAspireHome() + (path.startsWith("/") ? "" : "/") + path;
	}

	/**
	 * Get a platform independent filepath. This uses the Utilities getAspireLogDir method
	 * to get the Aspire log directory.
	 * 
	 * @param path 	the path which may or may not be absolute
	 * 
	 * @return the absolute path
	 */
	public String getFilePathFromAspireLogDir(String path) {
		File f = new File(path);
		// Same rule as getFilePathFromAspireHome, but under the Aspire log directory.
		if (f.isAbsolute())
			return path;
		else
			return Utilities.getAspireLogDir() + (path.startsWith("/") ? "" : "/") + path;
	}

	/**
	 * Get the home directory of the bundle. This is used so that we can get file paths relative to
	 * the bundle. First, we check to see if it was set; then, we try the
	 * "com.tallanix.aspire.home" system property, then the Aspire home of the application;
	 * if even that doesn't work, it is set to ".".
	 *
	 * @return the bundle home directory
	 */
	public String getAppBundleHome() {
		if (homeDir == null) {
			// Resolution order is setHomeDir, then the system property, then the application's
			// home, then ".". The first value found is kept, including the "." fallback.
			homeDir = System.getProperty("com.tallanix.aspire.home");
			try {
				// Any failure getting the application is ignored. This lookup can wait up to 30
				// seconds.
				if (homeDir == null) homeDir = getAspireApplication().getAspireHome();
			} catch (Exception e) {}
			if (homeDir == null) homeDir = ".";
		}

		return homeDir;
	}

	/**
	 * Get a platform independent filepath. If the path specified is absolute, then use it. Otherwise,
	 * it is appended to the bundle home directory.
	 *
	 * @param path 	the path which may or may not be absolute
	 *
	 * @return the absolute path
	 */
	public String getFilePathFromAppBundleHome(String path) {
		File f = new File(path);
		if (f.isAbsolute())
			return path;
		else
			return getAppBundleHome() + "/" + path;
	}

	/**
	 * Generates a URL based on the ASPIRE_HOME directory. The URL is created using the inputPath,
	 * which may be either relative or absolute. If it is relative, then we assume that it is
	 * relative to the ASPIRE_HOME directory. inputPath must be non-null.
	 *
	 * @param inputPath the input path, which may be either relative or absolute
	 *
	 * @return the URL that was generated
	 *
	 * @throws AspireException thrown if any error occurs
	 */
	public URL getUrlFromAspireHome(String inputPath)
	throws AspireException {
		try {
			// An absolute path is converted directly. A relative one is taken below ASPIRE_HOME.
			if (new File(inputPath).isAbsolute())
				return new File(inputPath).toURI().toURL();
			else
				return new File(Utilities.getAspireHome() + "/" + inputPath).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new AspireException(this, "aspire.framework.ComponentImpl.malformed-aspire-home-url", e,
									  "Unable to construct a URL for a relative path based on ASPIRE_HOME. Path "
									 +"which we tried to convert was \"%s\".", homeDir + inputPath);
		}
	}

	/**
	 * Appends the application data directory in the data directory of ASPIRE home. This will return
	 * a relative path.
	 *
	 * @param dir 	seed string appended with application directory (should not start with /)
	 *
	 * @return dir with application directory prepended to it and data directory, returns relative pathname
	 */
	public String appDataDir(String dir) {

		// For component "/app/comp" and dir "idx", the result is "data/app/idx". With no
		// application name, it is "data/idx".
		String topLevelName = getAppName();
		if (topLevelName == null)
			return "data/" + dir;
		else
			return "data/" + topLevelName + "/" + dir;
	}
	
	/**
	 * Returns the application name of this component
	 *
	 * @return appName or null if the component name is not valid
	 */
	public String getAppName() {
		// Expects a name starting with "/". "/app/comp" and "/app" both give "app"; a null name or
		// one of length 0 or 1 gives null.
		if (getName() != null && getName().length() > 1) {
			int endIndex = getName().indexOf('/', 1);
			if (endIndex < 0) endIndex = getName().length();
			return getName().substring(1, endIndex);
		}
		else
			return null;
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, such as the following example. In this example,
	 * the "elementName" parameter passed in is the element string
	 * "dummy-element", and the config is given an "elementName"
	 * subelement with the string as content, as shown in the following
	 * comment:</p>
	 *
	 * <pre>
	 * <dummy-element>
	 * 		<elementName> ... here ... </elementName>
	 * </dummy-element>
	 * </pre>
	 *
	 * <p>When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for required input parms (you might get a value of another
	 * parameter if names are not unique).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementName the name of the element of interest (elementName in the above example)
	 * @param defaultVal the default value to return if element is not found
	 *
	 * @return returns the element value
	 */
	static public String getStringFromConfig(Element config, String elementName, String defaultVal) {
		// With a null config, the default is returned. This applies to every config getter below.
		if (config == null) return defaultVal;
		return AXML.getText(config, elementName, defaultVal);
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, such as the following example. In this example,
	 * the "elementName" parameter passed in is the element string
	 * "dummy-element", and the config is given an "elementName"
	 * subelement with the string as content, as shown in the following
	 * comment:</p>
	 *
	 * <pre>
	 * <dummy-element>
	 * 		<elementName> ... here ... </elementName>
	 * </dummy-element>
	 * </pre>
	 *
	 * <p>When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for required input parms (you might get a value of another
	 * parameter if names are not unique).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementName the name of the element of interest (elementName in the above example)
	 * @param defaultVal the default value to return if element is not found
	 *
	 * @return returns the element value if non-empty, else the default value
	 */
	static public String getNonEmptyStringFromConfig(Element config, String elementName, String defaultVal) {
		if (config == null) return defaultVal;

		String value = AXML.getText(config, elementName);
		// Empty text is treated the same as a missing element.
		return StringUtilities.isEmpty(value) ? defaultVal : value;
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, such as the following example. In this example,
	 * the "elementName" parameter passed in is the element string
	 * "dummy-element", and the config is given an "elementName"
	 * subelement with the integer numeric value as content, as shown in the following
	 * comment:</p>
	 *
	 * <pre>
	 * <dummy-element>
	 * 		<elementName> 123 </elementName>
	 * </dummy-element>
	 * </pre>
	 *
	 * <p>When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementName the name of the element of interest (elementName in the above example)
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the integer element value
	 *
	 * @throws AspireException thrown if any errors occur
	 */
	static public int getIntegerFromConfig(Element config, String elementName, int defaultVal, Integer min, Integer max) throws AspireException {
		if (config == null) return defaultVal;
		String sVal = AXML.getText(config, elementName);
		boolean failed = false;
		int iVal = defaultVal;
		if (sVal != null) {
			// A missing element gives the default. Non-numeric text and an out-of-range value
			// throw the same exception. min and max are inclusive.
			try { iVal = Integer.valueOf(sVal); } catch (Exception e) { failed = true; }
			if (failed ||
				(min != null && iVal < min) ||
				(max != null && iVal > max)) {
				throw new AspireException("aspire.framework.improper-config-" + elementName, "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
			}
		}
		return iVal;
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, such as the following example. In this example,
	 * the "elementName" parameter passed in is the element string
	 * "dummy-element", and the config is given an "elementName"
	 * subelement with the integer numeric value as content, as shown in the following
	 * comment:</p>
	 *
	 * <pre>
	 * <dummy-element>
	 * 		<elementName> 123 </elementName>
	 * </dummy-element>
	 * </pre>
	 *
	 * <p>When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementName the name of the element of interest (elementName in the above example)
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the long element value
	 * 
	 * @throws AspireException when the value is improperly formatted or out of range
	 */
	static public long getLongFromConfig(Element config, String elementName, long defaultVal, Long min, Long max) throws AspireException {
		if (config == null) return defaultVal;
		String sVal = AXML.getText(config, elementName);
		boolean failed = false;
		long lVal = defaultVal;
		if (sVal != null) {
			try { lVal = Long.valueOf(sVal); } catch (Exception e) { failed = true; }
			if (failed ||
				(min != null && lVal < min) ||
				(max != null && lVal > max)) {
				throw new AspireException("aspire.framework.improper-config-" + elementName, "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
			}
		}
		return lVal;
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, such as the following example. In this example,
	 * the "elementName" parameter passed in is the element string
	 * "dummy-element", and the config is given an "elementName"
	 * subelement with a time value (number with optional suffix ms, s, m, h or d)
	 * as content, as shown in the following comment:</p>
	 *
	 * <pre>
	 * <dummy-element>
	 * 		<elementName> 123 </elementName>
	 * </dummy-element>
	 * </pre>
	 *
	 * <p>The value returned is the number of milliseconds
	 * corresponding to the time value in elementName.
	 * When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementName the name of the element of interest (elementName in the above example)
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the number of milliseconds in the element
	 *
	 * @throws AspireException thrown if any errors occur
	 */
	static public long getMilliSecondsFromConfig(Element config, String elementName, long defaultVal, Long min, Long max) throws AspireException {
		if (config == null) return defaultVal;
		String sVal = AXML.getText(config, elementName);
		// A missing element gives the default without being checked against min and max.
		if (sVal == null) return defaultVal;
		return msFromString(sVal, elementName, min, max);
	}

	/*
	 * Parse milliseconds from string
	 */
	static private long msFromString(String sVal, String elementName, Long min, Long max) throws AspireException {
		StringBuffer num = new StringBuffer();
		int i = 0;
		String val = sVal.trim();
		// Only a leading run of digits and dots is taken as the number, so a sign is not accepted.
		// "-5s" leaves an empty number and is reported as badly formatted.
		while (i < val.length() && (Character.isDigit(val.charAt(i)) || val.charAt(i) == '.')) {
			num.append(val.charAt(i++));
		}

		float n;
		try {
			// Parsed as a float, so fractions such as "1.5h" are allowed.
			n = Float.parseFloat(num.toString());
		}
		catch (NumberFormatException nfe) {
			throw new AspireException("aspire.framework.improper-config-" + elementName, "The value of element \"%s\" (%s) is improperly formatted", elementName, sVal);
		}

		String sfx = null;
		if (i < val.length()) {
			sfx = val.substring(i).trim();
		}

		long lVal;
		// No suffix, or "ms", means milliseconds, with any fraction truncated: "2.9" gives 2. The
		// suffix is trimmed, so "5 s" is accepted.
		if (sfx == null || sfx.length() == 0 || sfx.equals("ms")) {
			lVal = (long)n;
		}
		else if (sfx.equals("s")) {
			lVal = DateTimeUtilities.SECONDS(n);
		}
		else if (sfx.equals("m")) {
			lVal = DateTimeUtilities.MINUTES(n);
		}
		else if (sfx.equals("h")) {
			lVal = DateTimeUtilities.HOURS(n);
		}
		else if (sfx.equals("d")) {
			lVal = DateTimeUtilities.DAYS(n);
		}
		else {
			throw new AspireException("aspire.framework.improper-config-" + elementName, "The suffix of the value of element \"%s\" (%s) should be one of ms,s,m,h,d", elementName, sfx);
		}

		// The range is checked against the converted millisecond value, not against the number as
		// written.
		if ((min != null && lVal < min) ||
			(max != null && lVal > max)) {
			throw new AspireException("aspire.framework.improper-config-" + elementName, "The value of element \"%s\" (%s), when converted to ms (%d) is outside the range %s - %s", elementName, sVal, lVal, min, max);
		}

		return lVal;
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, such as the following example. In this example,
	 * the "elementName" parameter passed in is the element string
	 * "dummy-element", and the config is given an "elementName"
	 * subelement with a size value (number with optional suffix b, k, kb,
	 * m, mb, g or gb) as content, as shown in the following comment:</p>
	 *
	 * <pre>
	 * <dummy-element>
	 * 		<elementName> 1g </elementName>
	 * </dummy-element>
	 * </pre>
	 *
	 * <p>The value returned is the number of bytes corresponding to the
	 * memory value in elementName. When calling more than one of these
	 * routines using the same config, this implies that there are more
	 * than one instance of "elementName" elements in the namespace,
	 * one for each routine called. This might be a problem if you
	 * are using this routine for re--composed input parms (you might
	 * get a value of another parameter).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementName the name of the element of interest (elementName in the above example)
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the memory size in bytes
	 *
	 * @throws AspireException thrown if any errors occur
	 */
	static public long getBytesFromConfig(Element config, String elementName, long defaultVal, Long min, Long max) throws AspireException {
		if (config == null) return defaultVal;
		String sVal = AXML.getText(config, elementName);
		if (sVal == null) return defaultVal;
		return bytesFromString(sVal, elementName, min, max);
	}

	/*
	 * Parse a size in bytes from string
	 */
	static private long bytesFromString(String sVal, String elementName, Long min, Long max) throws AspireException {
		StringBuffer num = new StringBuffer();
		int i = 0;
		String val = sVal.trim();
		// Same number scanning as msFromString: digits and dots only, with no sign.
		while (i < val.length() && (Character.isDigit(val.charAt(i)) || val.charAt(i) == '.')) {
			num.append(val.charAt(i++));
		}

		float n;
		try {
			n = Float.parseFloat(num.toString());
		}
		catch (NumberFormatException nfe) {
			throw new AspireException("aspire.framework.improper-config-" + elementName, "The value of element \"%s\" (%s) is improperly formatted", elementName, sVal);
		}

		String sfx = null;
		if (i < val.length()) {
			sfx = val.substring(i).trim();
		}

		long lVal;
		// Here "m" means megabytes, not minutes as in msFromString. No suffix, or "b", means
		// bytes, with any fraction truncated.
		if (sfx == null || sfx.length() == 0 || sfx.equals("b")) {
			lVal = (long)n;
		}
		else if (sfx.equals("kb") || sfx.equals("k")) {
			lVal = FileUtilities.KILOBYTES(n);
		}
		else if (sfx.equals("mb") || sfx.equals("m")) {
			lVal = FileUtilities.MEGABYTES(n);
		}
		else if (sfx.equals("gb") || sfx.equals("g")) {
			lVal = FileUtilities.GIGABYTES(n);
		}
		else {
			throw new AspireException("aspire.framework.improper-config-" + elementName, "The suffix of the value of element \"%s\" (%s) should be one of b,kb,mb,gb", elementName, sfx);
		}

		// The range is checked on the converted byte count.
		if ((min != null && lVal < min) ||
			(max != null && lVal > max )) {
			throw new AspireException("aspire.framework.improper-config-" + elementName, "The value of element \"%s\" (%s), when converted to bytes (%d) is outside the range %s - %s", elementName, sVal, lVal, min, max);
		}

		return lVal;
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, such as the following example. In this example,
	 * the "elementName" parameter passed in is the element string
	 * "dummy-element", and the config is given an "elementName"
	 * subelement with the string as content, as shown in the following
	 * comment:</p>
	 *
	 * <pre>
	 * <dummy-element>
	 *		<elementName>true</elementName>
	 * </dummy-element>
	 * </pre>
	 *
	 * <p>When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for required input parms (you might get a value of another
	 * parameter if names are not unique).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementName the name of the element of interest (elementName in the above example)
	 * @param defaultVal the default value to return if element is not found
	 *
	 * @return returns the true or false element value
	 *
	 * @throws AspireException thrown if any errors occur
	 */
	static public boolean getBooleanFromConfig(Element config, String elementName, boolean defaultVal) throws AspireException {
		if (config == null) return defaultVal;
		String sVal = AXML.getText(config, elementName);
		if (sVal != null) {
			// Only exactly "true" or "false" is accepted. "True" or "yes" throws instead of
			// falling back to the default.
			if (sVal.equals("true"))
				return true;
			else if (sVal.equals("false"))
				return false;
			else {
				throw new AspireException("aspire.framework.improper-config-" + elementName, "The value of element \"%s\" is improperly formatted for a boolean. Must be either \"true\" or \"false\".", sVal);
			}
		}
		return defaultVal;
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, such as the following example. In this example,
	 * the "elementName" parameter passed in is the element string
	 * "dummy-element", and the config is given an "elementName"
	 * subelement with the numeric value as content, as shown in the following
	 * comment:</p>
	 *
	 * <pre>
	 * <dummy-element>
	 *		<elementName>1.234</elementName>
	 * </dummy-element>
	 * </pre>
	 *
	 * <p>When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for required input parms (you might get a value of another
	 * parameter if names are not unique).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementName the name of the element of interest (elementName in the above example)
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the double element value
	 * 
	 * @throws AspireException when the value is improperly formatted or out of range
	 */
	static public double getDoubleFromConfig(Element config, String elementName, double defaultVal, Double min, Double max) throws AspireException {
		if (config == null) return defaultVal;
		String sVal = AXML.getText(config, elementName);
		boolean failed = false;
		double dVal = defaultVal;
		if (sVal != null) {
			try { dVal = Double.valueOf(sVal); } catch (Exception e) { failed = true; }
			if (failed ||
				(min != null && dVal < min) ||
				(max != null && dVal > max)) {
				throw new AspireException("aspire.framework.improper-config-" + elementName, "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
			}
		}
		return dVal;
	}

 	/*
 	 * Make the path start with the name of the config element, replacing its first step if needed
 	 */
	static private String adjustElementPathForConfig(Element config, String elementPath) {
		if (config == null) return elementPath;

		// The first step is replaced by the config element's own name, so callers may use any
		// root. For a config element named "config", "/options/userAgent" becomes
		// "/config/userAgent".
		String nodePrefix = "/" + config.getNodeName();
		if (!elementPath.startsWith(nodePrefix)) {
			int slash = elementPath.indexOf('/',1);
			return slash < 0 ? elementPath : nodePrefix + elementPath.substring(slash);
		}
		else {
			return elementPath;
		}
	}

	/**
	 * <p>Return the String from the DOM config element at the XML path specified.
	 * The syntax of the xml path is limited, and uses #PCDATA body text
	 * for the leaf of the XPath:</p>
	 *
	 * /options/userAgent
	 *
	 * <p>In the example above, if "config.dxf" contained the following:</p>
	 *
	 * <pre>
	 * <options>
	 *		<userAgent>Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19</userAgent>
	 * </options>
	 * </pre>
	 *
	 * <p>Then getScriptFromXMLPath with "/options/userAgent" would return "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19".
	 * Unlike getStringFromXMLPath, the whitespace of the content is not normalized.</p>
	 *
	 * <p>If the path cannot be read, then the default value is returned.</p>
	 *
	 * @param element the config element (dummy-element in the above example)
	 * @param elementPath the fully qualified xpath for the element
	 * @param def the default value to return
	 *
	 * @return val the string value
	 */
	static public String getScriptFromXMLPath(Element element, String elementPath, String def) {
		StringBuffer sb = null;

		elementPath = adjustElementPathForConfig(element, elementPath);

		try {
			// Any failure while parsing gives the default.
			SimpleDigester sd = new SimpleDigester();
			sd.addObjectCreate(elementPath, StringBuffer.class);
			sd.addFetchStringContent(elementPath, "append");
			sb = (StringBuffer)sd.parse(element);
		}
		catch (Exception e) { }

		// The text is returned as found, with no whitespace normalisation.
		return sb != null ? sb.toString() : def;
	}

	/**
	 * <p>Return the String from the DOM config element at the XML path specified.
	 * The syntax of the xml path is limited, and uses #PCDATA body text
	 * for the leaf of the XPath:</p>
	 *
	 * /options/userAgent
	 *
	 * <p>In the example above, if "config.dxf" contained the following:</p>
	 *
	 * <pre>
	 * <options>
	 *		<userAgent>Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19</userAgent>
	 * </options>
	 * </pre>
	 *
	 * <p>Then getStringFromXMLPath with "/options/userAgent" would return "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19".</p>
	 *
	 * <p>If the path cannot be read, then the default value is returned.</p>
	 *
	 * @param element the config element (dummy-element in the above example)
	 * @param elementPath the fully qualified xpath for the element
	 * @param def the default value to return
	 *
	 * @return val is the whitespace-normalized string value
	 */
	static public String getStringFromXMLPath(Element element, String elementPath, String def) {
		StringBuffer sb = null;

		elementPath = adjustElementPathForConfig(element, elementPath);

		try {
			SimpleDigester sd = new SimpleDigester();
			sd.addObjectCreate(elementPath, StringBuffer.class);
			sd.addFetchStringContent(elementPath, "append");
			sb = (StringBuffer)sd.parse(element);
		}
		catch (Exception e) { }

		// Whitespace is normalised, unlike getScriptFromXMLPath.
		return sb != null ? XMLUtilities.normalizeWhitespace(sb.toString()) : def;
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, and the elementPath parameter uses a limited
	 * subset of the full XPath notation. See the getStringFromXMLPath
	 * method for details on what is supported.</p>
	 *
	 * <p>The tag for the number usually has a numeric value as content.
	 * When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param element the config element (dummy-element in the above example)
	 * @param elementPath the fully qualified xpath for the element
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the integer path value
	 * 
	 * @throws AspireException when the value is improperly formatted or out of range
	 */
	public static int getIntegerFromXMLPath(Element element, String elementPath, int defaultVal, Integer min, Integer max) throws AspireException {
		if (element == null) return defaultVal;
		// Reads the whitespace-normalised text, then applies the same default, parse and inclusive
		// range rules as getIntegerFromConfig.
		String sVal = getStringFromXMLPath(element, elementPath, null);
		boolean failed = false;
		int iVal = defaultVal;
		if (sVal != null) {
			try { iVal = Integer.valueOf(sVal); } catch (Exception e) { failed = true; }
			if (failed ||
				(min != null && iVal < min) ||
				(max != null && iVal > max)) {
				throw new AspireException("aspire.framework.improper-config-" + elementPath, "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
			}
		}
		return iVal;
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, and the elementPath parameter uses a limited
	 * subset of the full XPath notation. See the getStringFromXMLPath
	 * method for details on what is supported.</p>
	 *
	 * <p>The tag for the number usually has a numeric value as content.
	 * When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementPath the fully qualified xpath for the element
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the long path value
	 * 
	 * @throws AspireException on error
	 */
	static public long getLongFromXMLPath(Element config, String elementPath, long defaultVal, Long min, Long max) throws AspireException {
		if (config == null) return defaultVal;
		String sVal = getStringFromXMLPath(config, elementPath, null);
		boolean failed = false;
		long lVal = defaultVal;
		if (sVal != null) {
			try { lVal = Long.valueOf(sVal); } catch (Exception e) { failed = true; }
			if (failed ||
				(min != null && lVal < min) ||
				(max != null && lVal > max)) {
				throw new AspireException("aspire.framework.improper-config-" + elementPath, "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
			}
		}
		return lVal;
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, and the elementPath parameter uses a limited
	 * subset of the full XPath notation. See the getStringFromXMLPath
	 * method for details on what is supported. The tag being searched
	 * for should have a time in suffixed time format as contents.</p>
	 *
	 * <p>The value returned is the number of milliseconds
	 * corresponding to the time value in elementName.
	 * When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementPath the fully qualified xpath for the element
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the number of milliseconds in the element
	 *
	 * @throws AspireException thrown if any errors occur
	 */
	static public long getMilliSecondsFromXMLPath(Element config, String elementPath, long defaultVal, Long min, Long max) throws AspireException {
		if (config == null) return defaultVal;
		String sVal = getStringFromXMLPath(config, elementPath, null);
		if (sVal == null) return defaultVal;
		return msFromString(sVal, elementPath, min, max);
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, and the elementPath parameter uses a limited
	 * subset of the full XPath notation. See the getStringFromXMLPath
	 * method for details on what is supported. The tag being searched
	 * for should have memory size as contents.</p>
	 *
	 * <p>The value returned is the number of bytes corresponding to the
	 * memory value in elementName.
	 * When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementPath the fully qualified xpath for the element
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the memory size in bytes
	 *
	 * @throws AspireException thrown if any errors occur
	 */
	static public long getBytesFromXMLPath(Element config, String elementPath, long defaultVal, Long min, Long max) throws AspireException {
		if (config == null) return defaultVal;
		String sVal = getStringFromXMLPath(config, elementPath, null);
		if (sVal == null) return defaultVal;
		return bytesFromString(sVal, elementPath, min, max);
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, and the elementPath parameter uses a limited
	 * subset of the full XPath notation. See the getStringFromXMLPath
	 * method for details on what is supported. The tag
	 * must have a string value "true" or "false" as content.
	 * When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementPath the fully qualified xpath for the element
	 * @param defaultVal the default value to return if element is not found
	 *
	 * @return the boolean value of the path, or defaultVal if none
	 * 
	 * @throws AspireException on error
	 */
	static public boolean getBooleanFromXMLPath(Element config, String elementPath, boolean defaultVal) throws AspireException {
		if (config == null) return defaultVal;
		String sVal = getStringFromXMLPath(config, elementPath, null);
		if (sVal != null) {
			if (sVal.equals("true"))
				return true;
			else if (sVal.equals("false"))
				return false;
			else {
				throw new AspireException("aspire.framework.improper-config-" + elementPath, "The value of element \"%s\" is improperly formatted for a boolean. Must be either \"true\" or \"false\".", sVal);
			}
		}
		return defaultVal;
	}

	/**
	 * <p>This kind of constructor uses the XML configuration to come
	 * up with the initialization data. The input config should
	 * be a DOM element, and the elementPath parameter uses a limited
	 * subset of the full XPath notation. See the getStringFromXMLPath
	 * method for details on what is supported. When calling more than one
	 * of these routines using the same config, this implies that there are more
	 * than one instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param config the config element (dummy-element in the above example)
	 * @param elementPath the fully qualified xpath for the element
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the double path value
	 * 
	 * @throws AspireException on error
	 */
	public static double getDoubleFromXMLPath(Element config, String elementPath, double defaultVal, Double min, Double max) throws AspireException {
		if (config == null) return defaultVal;
		String sVal = getStringFromXMLPath(config, elementPath, null);
		boolean failed = false;
		double dVal = defaultVal;
		if (sVal != null) {
			try { dVal = Double.valueOf(sVal); } catch (Exception e) { failed = true; }
			if (failed ||
				(min != null && dVal < min) ||
				(max != null && dVal > max)) {
				throw new AspireException("aspire.framework.improper-config-" + elementPath, "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
			}
		}
		return dVal;
	}

	/**
	 * <p>This kind of constructor uses the AspireObject configuration to come
	 * up with the initialization data. The path is a "/" separated list of
	 * element names; the last step is read as the element text, unless a
	 * step starts with "@", in which case that attribute is returned.
	 * When calling more than one of these routines using
	 * the same config, this implies that there are more than one
	 * element matching the search parms in the element, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param ao the ao element
	 * @param path the name of the element
	 * @param def the default value to return if element is not found
	 *
	 * @return returns the string element value
	 */
	static public String getStringFromAOPath(AspireObject ao, String path, String def) {
		// A null or empty path, or a null ao, gives the default.
		if (StringUtilities.isEmpty(path) || ao == null) return def;
		String[] toks = path.split("/");
		if (toks == null || toks.length == 0) return def;

		// Fake object as a container, so the path may start with the top element
		AspireObject container = new AspireObject("container");
		// Wrapping ao in a container lets the path's first step name ao itself. For ao named
		// "config", "/config/a/b" reads the text of b under a.
		container.add(ao);

		// Start at container, drill deep until find last element
		String retString = null;
		AspireObject loopObject = container;
		for (int i = 0; i < toks.length && loopObject != null; i++) {
			String pathElement = toks[i];
			// The empty token produced by a leading "/" is skipped.
			if (StringUtilities.isNotEmpty(pathElement)) {
				// If path element starts with a @, then pull the request
				// attribute value and return that
				if (pathElement.startsWith("@")) {
					// An "@" step ends the walk and returns that attribute. Any steps after it are
					// ignored.
					retString = loopObject.getAttribute(pathElement);
					break;
				}

				// If we are at the end and the return string is not
				// yet determined, then pull the element's string value
				if (i == toks.length-1) {
					try {
						// The last step is read as element text. If the lookup fails, the result
						// stays null and the default is returned.
						retString = loopObject.getText(pathElement);
						break;
					}
					catch (AspireException e) {
						break;
					}
				}

				// Else we stil have elements to iterate through,
				// so keep pulling those objects, or fail while
				// attempting if we can't
				else {
					try {
						// If an intermediate step cannot be found, the walk stops and the default
						// is returned.
						loopObject = loopObject.get(pathElement);
					}
					catch (AspireException e) {
						break;
					}
				}
			}
		}
		
		if (retString == null) return def;
		
		return XMLUtilities.normalizeWhitespace(retString.toString());
	}

	/**
	 * <p>This kind of constructor uses the AspireObject configuration to come
	 * up with the initialization data. See the getStringFromAOPath method
	 * for details on what paths are supported.
	 * The tag for the number usually has a numeric value as content.
	 * When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param ao the ao element
	 * @param path the path of the desired value
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the integer element value
	 * 
	 * @throws AspireException on error
	 */
	public static int getIntegerFromAOPath(AspireObject ao, String path, int defaultVal, Integer min, Integer max) throws AspireException {
		// A null path gives the default. A null ao is handled in getStringFromAOPath, which also
		// returns null.
		if (path == null) return defaultVal;
		String sVal = getStringFromAOPath(ao, path, null);
		boolean failed = false;
		int iVal = defaultVal;
		if (sVal != null) {
			try { iVal = Integer.valueOf(sVal); } catch (Exception e) { failed = true; }
			if (failed ||
				(min != null && iVal < min) ||
				(max != null && iVal > max)) {
				throw new AspireException("aspire.framework.improper-config-" + path, "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
			}
		}
		return iVal;
	}

	/**
	 * <p>This kind of constructor uses the AspireObject configuration to come
	 * up with the initialization data. See the getStringFromAOPath method
	 * for details on what paths are supported.
	 * The tag for the number usually has a numeric value as content.
	 * When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param ao the ao element
	 * @param path the path of the desired value
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the long element value
	 * 
	 * @throws AspireException on error
	 */
	static public long getLongFromAOPath(AspireObject ao, String path, long defaultVal, Long min, Long max) throws AspireException {
		if (path == null) return defaultVal;
		String sVal = getStringFromAOPath(ao, path, null);
		boolean failed = false;
		long lVal = defaultVal;
		if (sVal != null) {
			try { lVal = Long.valueOf(sVal); } catch (Exception e) { failed = true; }
			if (failed ||
				(min != null && lVal < min) ||
				(max != null && lVal > max)) {
				throw new AspireException("aspire.framework.improper-config-" + path, "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
			}
		}
		return lVal;
	}

	/**
	 * <p>This kind of constructor uses the AspireObject configuration to come
	 * up with the initialization data. See the getStringFromAOPath method
	 * for details on what paths are supported. The tag must have the string value
	 * "true" or "false" as content. When calling more than one of these
	 * routines using the same config, this implies that there are more
	 * than one instance of "elementName" elements in the namespace,
	 * one for each routine called. This might be a problem if you are
	 * using this routine for re-composed input parms (you might get a
	 * value of another parameter).</p>
	 *
	 * @param ao the ao element
	 * @param path the name of the desired value
	 * @param defaultVal the default value to return if element is not found
	 *
	 * @return the boolean value from the AO, or defaultVal if none
	 * 
	 * @throws AspireException on error
	 */
	static public boolean getBooleanFromAOPath(AspireObject ao, String path, boolean defaultVal) throws AspireException {
		if (path == null) return defaultVal;
		String sVal = getStringFromAOPath(ao, path, null);
		if (sVal != null) {
			if (sVal.equals("true"))
				return true;
			else if (sVal.equals("false"))
				return false;
			else {
				throw new AspireException("aspire.framework.improper-config-" + path, "The value of element \"%s\" is improperly formatted for a boolean. Must be either \"true\" or \"false\".", sVal);
			}
		}
		return defaultVal;
	}

	/**
	 * <p>This kind of constructor uses the AspireObject configuration to come
	 * up with the initialization data. See the getStringFromAOPath method
	 * for details on what paths are supported.
	 * The tag for the number usually has a numeric value as content.
	 * When calling more than one of these routines using the
	 * same config, this implies that there are more than one
	 * instance of "elementName" elements in the namespace, one for
	 * each routine called. This might be a problem if you are using this
	 * routine for re--composed input parms (you might get a value of another
	 * parameter).</p>
	 *
	 * @param ao the ao element
	 * @param path the name of the element
	 * @param defaultVal the default value to return if element is not found
	 * @param min the minimum value (inclusive), or null if no check required
	 * @param max the maximum value (inclusive), or null if no check required
	 *
	 * @return returns the double element value
	 * 
	 * @throws AspireException on error
	 */
	static public double getDoubleFromAOPath(AspireObject ao, String path, double defaultVal, Double min, Double max) throws AspireException {
		if (path == null) return defaultVal;
		String sVal = getStringFromAOPath(ao, path, null);
		boolean failed = false;
		double dVal = defaultVal;
		if (sVal != null) {
			try { dVal = Double.valueOf(sVal); } catch (Exception e) { failed = true; }
			if (failed ||
				(min != null && dVal < min) ||
				(max != null && dVal > max)) {
				throw new AspireException("aspire.framework.improper-config-" + path, "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
			}
		}
		return dVal;
	}

	/**********************************************************************
	 * Background Initialization
	 * These methods will start up a background initialization thread
	 * and let jobs wait for it to finish. It uses a simple java thread.
	 **********************************************************************/
	/** Lock to protect the background thread */
	Lock initLock = null;
	/** Condition waiting for background thread to finish */
	Condition initCondition = null;
	/** Initialization error */
	Exception initException = null;
	/** the background thread itself */
	Thread backgroundInitThread = null;

	/**
	 * <p>This starts your background initialization thread. The
	 * parameter should be a java class that implements the Runnable
	 * interface. It's run method will be called by the thread as
	 * the actual thread code.</p>
	 *
	 * @param runnableObj the object containing the run method
	 */
	protected void startBackgroundInitialization(Runnable runnableObj) {
		// The lock exists before the thread starts, so isInitializing is true and checkInitialized
		// blocks from the moment this returns. Each call creates a new lock.
		initLock = new ReentrantLock();
		initCondition = initLock.newCondition();
		backgroundInitThread = new Thread(runnableObj);
		backgroundInitThread.start();
	}

	/**
	 * <p>This is called on the background thread to make the
	 * component fully initialized, and is done right before the
	 * thread terminates.</p>
	 */
	public synchronized void endBackgroundInitialization() {
		// A local copy is needed because the field is set to null while the lock is held, and the
		// unlock must target the same lock. This must only follow startBackgroundInitialization.
		Lock tmpLock = initLock;
		try
		{
			tmpLock.lock();
			// The field is cleared before signalAll. Waiters loop on initLock != null, so they
			// leave as soon as they wake.
			initLock = null;
			initCondition.signalAll();
			// Clearing the thread means closeBackgroundInitialization no longer interrupts
			// anything.
			backgroundInitThread = null;
		}
		finally
		{
			tmpLock.unlock();
		}
	}

	/**
	 * <p>This will make an attempt to interrupt the background initialization
	 * thread. This is a soft attempted interrupt, meaning the thread may not
	 * actually get interrupted. This is why it might be useful to call
	 * setCurInitializationProgress and/or setInitializationMessage in a loop in your
	 * background thread to make sure that you put in some interruption points.</p>
	 */
	public synchronized void closeBackgroundInitialization() {
		// This only sets the interrupt flag. The thread notices it at
		// setCurInitializationProgress, setInitializationMessage or a blocking call.
		if (backgroundInitThread != null) {
			backgroundInitThread.interrupt();
		}
	}

  	/**
  	 * <p>Make sure that any kind of asynch initialization is complete.
  	 * If it is not completed, then the job cannot complete for now.
  	 * Call this routine from this job run/exec routine to "hold" the job
  	 * for now.</p>
  	 *
	 * @throws AspireException on error
  	 */
  	public void checkInitialized() throws AspireException {
  		// If we are initializing, wait until we are done
  		Lock tmpLock = initLock;
  		// The field is copied to a local because it can become null at any time. Null means no
  		// background initialization, or that it has already finished.
  		if (tmpLock != null) {
  			try {
  				tmpLock.lock();
  				// The loop guards against spurious wakeups and exits once
  				// endBackgroundInitialization has cleared the field.
  				while (initLock != null) { initCondition.await(); }
  			}
  			catch (InterruptedException e) {
  				throw new AspireException(this, "ComponentImpl.interrupted-while-waiting-for-initialize", e,
  										  "Job was interrupted while waiting for initialization.");
  			}
  			finally {
  				tmpLock.unlock();
  			}
		}

		// If there was an initialization error in the background,
		// the job should not try to run
		if (initException != null) {
			throw new AspireException(this, "ComponentImpl.component-init-error", initException,
									  "Component had initialization error. Jobs cannot be run through it.");
		}
	}
 	
 	/**
 	 * <p>Stores the initialization exception of the component
 	 * and logs it as an error.</p>
 	 *
	 * @param e the actual exception that occurred
	 */
 	public void setInitializationException(Exception e) {
 		// The exception stays set. Status shows it, and checkInitialized throws for every job from
 		// then on.
 		initException = e;
 		error(e, "Error received while initializing component with background thread");
 	}
 	
 	/**
 	 * <p>Get the exception that occurred during component
 	 * initialization</p>
 	 *
	 * @return the exception that happened
	 */
 	public Exception getInitializationException() {
 		return initException;
 	}

 	/**
 	 * <p>Returns true if this component is initializing:</p>
 	 *
	 * <ul>
	 * <li> = true --> still initializing</li>
	 * <li> = false --> initialization complete</li>
	 * </ul>
 	 *
	 * @return true if the component is still initializing
	 */
 	public boolean isInitializing() {
 		// True from startBackgroundInitialization until endBackgroundInitialization.
 		return initLock != null;
 	}

 	/** the maximum inialization "progress" value of initialization */
 	long maxValue = 0;
 	/**
 	 * <p>Indicates the maximum "progress" amount in user-readable
 	 * units that the current progress value will be compared to.
 	 * The status displays the current and maximum values and
 	 * the percentage complete, plus the message text
 	 * set through setInitializationMessage. This should be called
 	 * once up front before the work loop starts.</p>
 	 *
 	 * @param v the maximum progress value
 	 */
 	public void setMaxInitializationProgress(long v) {
 		// Left at 0, status shows no progress numbers, only the message.
 		maxValue = v;
 	}

 	/**
 	 * Return the max initialization progress value (see above setter)
 	 *
 	 * @return max initialization value
 	 */
 	public long getMaxInitializationProgress() {
 		return maxValue;
 	}

 	/** the current initialization "progress" value of initialization */
 	long curValue = 0;
 	/**
 	 * <p>This is called as your component does the work,
 	 * which allows the progress completed to be shown in the
 	 * component status.</p>
 	 *
 	 * @param v the current progress value
 	 *
 	 * @throws AspireException if the initialization thread has been interrupted
 	 */
 	public void setCurInitializationProgress(long v) throws AspireException {
 	 	// isInterrupted leaves the flag set, so later checks and blocking calls still see it.
 	 	if (Thread.currentThread().isInterrupted()) {
			setInitializationMessage("Initialization Thread Interrupted");
			throw new AspireException(this, "ComponentImpl.initialization-thread-interrupted", "The initialization thread has been interrupted, so it is shutting down.");
		}

 		curValue = v;
 	}

 	/**
 	 * Get the current initialization progress
 	 *
 	 * @return the progress value
 	 */
 	public long getCurrentInitializationProgress() {
 		return curValue;
 	}

 	/** we can record the initialization message **/
 	String initMsg = null;
 	/**
 	 * Records the message shown in status, formatted with String.format. Thread.interrupted clears
 	 * the flag, so after this throws the thread is no longer marked interrupted.
 	 */
 	public void setInitializationMessage(String fmt, Object ... args) throws AspireException {
 	 	if (Thread.interrupted()) {
			initMsg = "Initialization Thread Interrupted";
			throw new AspireException(this, "ComponentImpl.initialization-thread-interrupted", "The initialization thread has been interrupted, so it is shutting down.");
		}

 		initMsg = String.format(fmt, args);
 	}
 	
 	public String getInitializationMessage() {
 		return initMsg;
 	}
 	
 	BranchCallback branchCallback = null;
 	@Override
 	public BranchCallback getBranchCallback() {
 		return branchCallback;
 	}
 	
 	public void setBranchCallback(BranchCallback branchCallback) {
 		this.branchCallback = branchCallback;
 	}

  /**
   * Returns the live map, not a copy, so changes to it change where this component logs.
   */
  public Map<WriterType, ALogWriter> getLoggers() {
    return loggers;
  }
}
