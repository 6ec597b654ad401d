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
 * Base class for components that are added to the Aspire Framework.
 * 
 * General Aspire component utilities: 
 *   getSubType, 
 *   setComponentFactory,
 *   getComponentFactory, 
 *   registerServletCommand, 
 *   registerListener
 *   
 *   Implementation variables:
 *      setConfig, getConfig
 *   Configuration Utilities:
 *      getNonEmptyStringFromConfig, 
 *      getStringFromConfig, 
 *      getIntegerFromConfig, 
 *      getMilliSecondsFromConfig, 
 *      getBytesFromConfig, 
 *      getBooleanFromConfig, 
 *      getDoubleFromConfig
 *   Aspire Object Path Utilities: for complex configurations
 *      getStringFromAOPath, 
 *      getIntegerFromAOPath, 
 *      getLongFromAOPath,
 *      getBooleanFromAOPath, 
 *      getDoubleFromAOPath
 *   Servlet Utilities:  
 *      getServletInputStream 
 *      isServletDirectory, 
 *      servletFileExists, 
 *      getServletFileLocalName, 
 *      executeServletCommand 
 *   Initialization Utilities:
 *      startBackgroundInitialization, 
 *      endBackgroundInitialization, 
 *      closeBackgroundInitialization, 
 *      checkInitialized 
 *      setInitializationException, 
 *      getInitializationException, 
 *      setMaxInitializationProgress, 
 *      getMaxInitializationProgress, 
 *      setCurInitializationProgress, 
 *      getCurrentInitializationProgress, 
 *      setInitializationMessage, 
 *      getInitializationMessage
 */
public abstract class ComponentImpl implements Component, ALogger {
   /**
    * This holds at most one writer per type. getLoggers returns this live map, not a copy.
    */
   protected Map<WriterType, ALogWriter> loggers = new HashMap<WriterType, ALogWriter>();

   /** The Bundle Context being run under. */
   protected BundleContext bc;

   /** The name of the component. */
   String name;

   /** The XML Configuration used to initialize this component. This may be used by subclasses. */
   Element config;

   /** The facet of the component. */
   ComponentSubType subType;
   
   /** The factory that was used to create this component. */
   ComponentFactory cmpntFactory;
   
   /** Listeners for this component. */
   LinkedList<ComponentImplListener> componentImplListeners = null;

   /** Commands that can be processed by a servlet. */
   HashMap<String, Method> registeredServletCommands = null;
   
   
   /** The home directory for the component */
   private String homeDir = null;
   
   /** The properties for the component. */
   private Map<String, String> properties = null;
   
   
   /** Cached service trackers. */
   private ConcurrentHashMap<String, ServiceTracker> stCache = new ConcurrentHashMap<String, ServiceTracker>();
   
   BranchCallback branchCallback = null;

   /**
    * Close the component, including closing any service trackers that might have been opened to find other components.
    */
   @Override
   public final void finalClose() {
      // Listeners are removed before the trackers are closed.
      releaseListeners();
      
      //Close service trackers
      for(Entry<String,ServiceTracker> e: stCache.entrySet()) {
         // The map is a ConcurrentHashMap, whose iterator is weakly consistent. Removing entries
         // while iterating does not throw ConcurrentModificationException.
         e.getValue().close();
         stCache.remove(e.getKey());
      }
   }

   /**
    * Initialize loggers from the configuration XML. The configuration XML may be null.
    * 
    * @param context Application Context.
    * @param config Component configuration XML. Not required.
    * @param appLoggers The set of preconfigured appLoggers. May be null, in which case if there is no configuration all 
    *                   the components appLoggers will be configured as defaults (UI, Console, File). Used when
    *                   there is no writer list for the component being configured.
    * @throws AspireException
    */
   protected void initializeLogging(BundleContext context, Element config, Map<WriterType, ALogWriter> appLoggers) throws AspireException {
      ALogWriter lw = null;
      // This can throw when "debug" is present but is neither "true" nor "false". In that case no
      // writers are set up.
      boolean debug = getBooleanFromConfig(config, "debug", false);
      Element logEl = AXML.get(config, "log");
      // A configuration with no <log> element, or one without <writer> children, falls through to
      // the inherited or default writers below.
      List<Element> writers = logEl == null? null: AXML.getAll(logEl, "writer");
      if(writers != null && writers.size() != 0) {
         for(Element writer: writers) {
            String type = writer.getAttribute("type");
            if(StringUtilities.isEmpty(type)) {
               initializeLoggingError(null, "Missing type in log writer (<writer type=\"\"/>) - ignoring writer");
               continue;
            }
            WriterType wType;
            try {
               wType = WriterType.valueOf(type.toUpperCase());
            } 
            catch(IllegalArgumentException iae) {
               initializeLoggingError(iae, "Unrecognised type in log writer (<writer type=\"%s\"/>) - ignoring writer", type);
               continue;
            }
            // An unrecognised or empty severity leaves the filter null, and the writer's own
            // default applies. When debug is on, DEBUG always overrides the configured severity.
            SeverityFilter wSeverity = null;
            String severity = writer.getAttribute("severity");
            if(StringUtilities.isNotEmpty(severity)) {
               try {
                  wSeverity = SeverityFilter.valueOf(severity.toUpperCase());
               }
               catch(IllegalArgumentException iae) {
                  initializeLoggingError(iae, "Unrecognised severity in log writer (<writer type=\"%s\" severity=\"%s\"/>) - using default", type, severity);
               }
            }
            switch(wType) {
               case UI: {
                     UIWriter uw = new UIWriterImpl(debug? SeverityFilter.DEBUG: wSeverity);
                     // Only one writer per type is kept. A repeated <writer> of the same type
                     // replaces the earlier one, and the replaced writer is closed.
                     lw = loggers.put(WriterType.UI, uw);
                     if(lw != null)
                        lw.close();
                     String keep = writer.getAttribute("keep");
                     if(StringUtilities.isNotEmpty(keep)) {
                        try {
                           uw.setMaxItems(Integer.parseInt(keep));
                        }
                        catch(NumberFormatException nfe) {
                           // The UI writer has already been added to loggers at this point, so
                           // error() reaches it. That is why this uses error() rather than
                           // initializeLoggingError.
                           error(nfe, "Invalid value for attribute 'keep' in log writer (<writer type=\"%s\" keep=\"%s\"/>) - using default", type, keep);
                        }
                     }
                  }
                  break;
               case CONSOLE: {
                     ConsoleWriter cw = new ConsoleWriterImpl(debug? SeverityFilter.DEBUG: wSeverity, getName());
                     lw = loggers.put(WriterType.CONSOLE, cw);
                     if(lw != null)
                        lw.close();
                  }
                  break;
               case FILE: {
                     String filename = writer.getAttribute("filename");
                     // An empty filename gives the default per-component log path. A relative
                     // filename is resolved against the Aspire log directory, and an absolute one
                     // is kept.
                     filename = StringUtilities.isEmpty(filename)? constructLogFilename(): getFilePathFromAspireLogDir(filename);
                     FileWriter fw = new FileWriterImpl(debug? SeverityFilter.DEBUG: wSeverity, filename);
                     lw = loggers.put(WriterType.FILE, fw);
                     if(lw != null)
                        lw.close();
                     String size = writer.getAttribute("maxSize");
                     if(StringUtilities.isNotEmpty(size)) {
                        try {
                           // The minimum is 1 byte and there is no maximum. Suffixes as in
                           // bytesFromString, for example "10mb".
                           long bytes = bytesFromString(size, "maxSize", 1L, null);
                           fw.setMaxSize(bytes);
                        }
                        catch(AspireException ae) {
                           error(ae, "Invalid value for attribute 'maxSize' in log writer (<writer type=\"%s\" maxSize=\"%s\"/> - using default", type, size);
                        }
                     }
                  }
                  break;
               case OSGI: {
                     OSGIWriter ow = new OSGIWriterImpl(debug? SeverityFilter.DEBUG: wSeverity, this.getName(), getBundleContext());
                     lw = loggers.put(WriterType.OSGI, ow);
                     if(lw != null)
                        lw.close();                     
                  }
                  break;
            }
         }
         // Whatever writers were listed, a UI writer is always present. A console writer is added
         // only in console mode.
         if(!loggers.containsKey(WriterType.UI))
            loggers.put(WriterType.UI, new UIWriterImpl(debug? SeverityFilter.DEBUG: null));
         if(Utilities.consoleMode() && !loggers.containsKey(WriterType.CONSOLE)) 
            loggers.put(WriterType.CONSOLE, new ConsoleWriterImpl(debug? SeverityFilter.DEBUG: null, this.getName()));
      }
      else {
         // Each application writer is recreated for this component, keeping its filter and limits
         // but using this component's name and log file. A non-null but empty map leaves the
         // component with no writers at all.
         if(appLoggers != null) {
            for(Entry<WriterType, ALogWriter> e: appLoggers.entrySet()) {
               switch(e.getKey()) {
                  case CONSOLE: {
                        ConsoleWriter ocw = (ConsoleWriter)e.getValue();
                        ConsoleWriter cw = new ConsoleWriterImpl(debug? SeverityFilter.DEBUG: ocw.getFilter(), this.getName());
                        loggers.put(WriterType.CONSOLE, cw);
                     }
                     break;
                  case FILE: {
                        FileWriter ofw = (FileWriter)e.getValue();
                        FileWriter fw = new FileWriterImpl(debug? SeverityFilter.DEBUG: ofw.getFilter(), constructLogFilename());
                        fw.setMaxSize(ofw.getMaxSize());
                        loggers.put(WriterType.FILE, fw);
                     }
                     break;
                  case OSGI: {
                        OSGIWriter oow = (OSGIWriter)e.getValue();
                        OSGIWriter ow = new OSGIWriterImpl(debug? SeverityFilter.DEBUG: oow.getFilter(), this.getName(), bc);
                        loggers.put(WriterType.OSGI, ow);
                     }
                     break;
                  case UI: {
                        UIWriter ouw = (UIWriter)e.getValue();
                        UIWriter uw = new UIWriterImpl(debug? SeverityFilter.DEBUG: ouw.getFilter());
                        uw.setMaxItems(ouw.getMaxItems());
                        loggers.put(WriterType.UI, uw);
                     }
                     break;
               }
            }
         }
         else {
            // With neither configuration nor application writers, the defaults are UI, Console and
            // File.
            lw = new UIWriterImpl(debug? SeverityFilter.DEBUG: null);
            loggers.put(WriterType.UI, lw);
            lw = new ConsoleWriterImpl(debug? SeverityFilter.DEBUG: null, this.getName());
            loggers.put(WriterType.CONSOLE, lw);
            lw = new FileWriterImpl(debug? SeverityFilter.DEBUG: null, constructLogFilename());
            loggers.put(WriterType.FILE, lw);
         }
      }
   }
   
   private void initializeLoggingError(Throwable cause, String fmt, Object ... args) {
      // Before any writer exists, log() would discard the message. A temporary console writer at
      // INFO reports it instead.
      if(loggers.size() == 0) {
         ALogWriter c = new ConsoleWriterImpl(SeverityFilter.INFO, this.getName()); //Assume info severity
         c.log(System.currentTimeMillis(), null, Severity.ERROR, cause, fmt, args);
      }
      else
         error(cause, fmt, args);
   }
   
   /**
    * Construct the default log filename based on the log directory and component name of this component.
    * @return
    */
   private String constructLogFilename() {
      // The top-level "aspire" component logs directly into the log directory.
      if(this.getName().equals("aspire")) //special case for the top level log
         return Utilities.getAspireLogDir() + "/aspire.log";
      String cmpntName = this.getName();
      // For example, name "/MyApp/Crawler" gives "<logdir>/MyApp/Crawler/Crawler.log", and name
      // "x" gives "<logdir>/x/x.log".
      if(!cmpntName.startsWith("/"))
         cmpntName = "/" + cmpntName;
      String componentBaseName = new File(this.getName()).getName();
      return Utilities.getAspireLogDir() + cmpntName + "/" + componentBaseName + ".log";
   }
   
   @Override
   public boolean debugging() {
      // This is true as soon as any single writer is at debug level.
      for(ALogWriter lw: loggers.values()) {
         if(lw.debugging())
            return true;
      }
      return false;
   }
      
   @Override
   public void debug(String fmt, Object ... args) {
      log(Severity.DEBUG, null, fmt, args);
   }
   
   @Override
   public void info(String fmt, Object ... args) {
      log(Severity.INFO, null, fmt, args);
   }
   
   @Override
   public void warn(String fmt, Object ... args) {
      warn(null, fmt, args);
   }
   
   @Override
   public void warn(Throwable cause, String fmt, Object ... args) {
      log(Severity.WARN, cause, fmt, args);
   }

   @Override
   public void error(String fmt, Object ... args) {
      error(null, fmt, args);
   }
   
   @Override
   public void error(Throwable cause, String fmt, Object ... args) {
      log(Severity.ERROR, cause, fmt, args);
   }

   @Override
   public void log(Severity severity, String fmt, Object ... args) {
      log(severity, null, fmt, args);
   }
   
   @Override
   public void log(Severity severity, Throwable cause, String fmt, Object ... args) {
      // With no writers configured, every message is dropped.
      if(loggers.size() == 0)
         return;
      Map<WriterType, ALogWriter.SystemSeverityFilter> globalFilters = null;
      // The application's system-wide filters are looked up on every call. If the application
      // cannot be reached, each writer applies only its own filter.
      try {
         AspireApplication app = Utilities.getApplication(bc);
         if(app != null)
            globalFilters = app.systemSeverityFilters();
      }
      catch(AspireException ae){
         ;
      }
      for(ALogWriter lw: loggers.values()) {
         // A type missing from the global map passes null, and only the writer's own filter
         // applies.
         ALogWriter.SystemSeverityFilter glf = globalFilters == null? null: globalFilters.get(lw.getType());
         lw.log(System.currentTimeMillis(), glf, severity, cause, fmt, args);
      }
   }

   public void setBundleContext(BundleContext bc) {
      this.bc = bc;
   }
   
   public BundleContext getBundleContext() {
      return this.bc;
   }
   
   @Override
   public String getName() {
      return name;
   }

   @Override
   public void setName(String name) {
      this.name = name;
   }


   @Override
   public String getSubType() {
      // This is "unknown" until a subtype has been set.
      return subType == null ? "unknown" : subType.getName();
   }
   
   public String getDescription() {
      return subType == null ? "unknown" : subType.getDescription();
   }
   
   /**
    * Sets the home directory.
    * @param homeDir
    */
   public void setHomeDir(String homeDir) {
      this.homeDir = homeDir;
   }
   
   public void setProperties(Map<String, String> props){
      this.properties=props;
   }
   
   /**
    * Set the component subtype in an intermediate class.
    * 
    * @param subType
    */
   protected void setSubType(ComponentSubType subType) {
      this.subType = subType;
   }
   
   @Override
   public ComponentFactory getComponentFactory() {
      return cmpntFactory;
   }
   
   public String getComponentFactoryName() {
      return cmpntFactory == null? "unknown": cmpntFactory.getName();
   }
   
   /**
    * Set the component factory in an intermediate class.
    * 
    * @param cmpntFactory
    */
   protected void setComponentFactory(ComponentFactory cmpntFactory) {
      this.cmpntFactory = cmpntFactory;
   }   

   void setConfig(Element config) {
      this.config = config;
   }
   
   @Override
   public Element getConfig() {
      return this.config;
   }
   
   /**
    * Get the component name of the supported interface
    * @return
    */
   @Override
   public String getSupportedInterface() {
      return Component.class.getName();
   }
   
   /**
    * Wrapper to simplify calling {@link ServiceUtils#getComponentFactory}.
    */
   public ComponentFactory getComponentFactory(String name) throws AspireException {
      return ServiceUtils.getComponentFactory(bc, name);
   }
   
   /**
    * Simplify calling {@link ServiceUtils#getComponent}
    * 
    * If the name is relative, it's relative to the compnonent's name minus it
    * immediately parent.
    * 
    * @param name
    * @return
    * @throws AspireException
    */

   public Component getComponentDirect(String name) throws AspireException {
      return ServiceUtils.getComponent(bc, 
            FileUtilities.makePathCanonical(getName() + "/..", name));
   }
   
   /**
    * Get a reference to a component, waiting up to 60 seconds for it.
    * 
    * A service tracker is maintained for every component that is retrieved. These are closed when the component is shut down. 
    * 
    * If the name is relative, it's relative to the compnonent's name minus it
    * immediately parent.
    * 
    * @param name
    * @return
    * @throws AspireException
    */
   public Component getComponent(String name) throws AspireException {
      return getComponent(name, 60000L);
   }
   
   /**
    * Get a reference to a component. 
    * - get a service-tracker on component. 
    * - waits for timeout. 
    * - if found, returned. 
    * - if not found, an exception is thrown.
    *           
    * @param name : can be relative - relative to the component's parent.
    * @param timeout
    * @return
    * @throws AspireException
    */
   public Component getComponent(String name, long timeout) throws AspireException {
      // A ComponentManager resolves relative names against its own name, so it reaches its
      // children. Every other component resolves them against its parent, so it reaches siblings.
      String cmpntName = null;
      if(this instanceof ComponentManager)
        cmpntName = FileUtilities.makePathCanonical(getName(), name);
      else
         cmpntName = FileUtilities.makePathCanonical(getName() + "/..", name);

      //Retrieve existing or make new service tracker
      ServiceTracker st= stCache.get(cmpntName);
      // Trackers are cached by canonical name and stay open until finalClose. The same component
      // is not tracked twice by a given caller.
      if(st == null) {
         st = getComponentServiceTracker(cmpntName);
         ServiceTracker existing = stCache.putIfAbsent(cmpntName, st);
         if(existing != null) {
            st.close();
            st = existing;
         }
      }
      
      //Get the component itself from service tracker
      Component cmpt = (Component) st.getService();
      // A timeout of zero or less means no waiting. An unavailable component then fails at once.
      if(cmpt == null && timeout>0){
         try {
            cmpt = (Component) st.waitForService(timeout);
         } catch (InterruptedException e) {
            throw new AspireException("ComponentImpl.wait-for-component-interrupted", e,
                  "Wating for component (aspireName=%s) was interrupted by another thread.", name);
         }  
      }

      if(cmpt==null)
         throw new AspireException("ComponentImpl.cannot-get-component", 
               "Cannot get the requested component: %s", cmpntName);

      return cmpt;
   }
   
   /**
    * Wrapper to simplify calling {@link ServiceUtils#getService}.
    *
    * @param intf
    * @param propertyEqualsOrFilter
    * @throws AspireException
    */
   public Object getService(String intf, String ... propertyEqualsOrFilter) throws AspireException {
      return ServiceUtils.getService(bc, intf, propertyEqualsOrFilter);
   }

   /**
    * Wrapper to simplify calling {@link ServiceUtils#getComponentFactoryServiceTracker}.
    * @param name
    * @return
    * @throws AspireException
    */
   public ServiceTracker getComponentFactoryServiceTracker(String name) throws AspireException {
      return ServiceUtils.getComponentFactoryServiceTracker(bc, name);
   }

   /**
    * Wrapper to simplify calling {@link ServiceUtils#getComponentServiceTracker}.
    * 
    * If the name is relative, it's relative to the compnonent's OSGI name minus it
    * immediately parent.
    * 
    * It is caller's responsibility to close the service tracker.
    * 
    * @param name relative name
    * @return
    * @throws AspireException
    */
   public ServiceTracker getComponentServiceTracker(String name) throws AspireException {
      name = FileUtilities.makePathCanonical(getName() + "/..", name);
      return ServiceUtils.getComponentServiceTracker(bc, name);
   }
   
   /**
    * Wrapper to simplify calling {@link ServiceUtils#getServiceTracker}.
    *
    * It is caller's responsibility to close the service tracker.
    * 
    * @param intf
    * @param propertyEqualsOrFilter
    * @return
    * @throws AspireException
    */
   public ServiceTracker getServiceTracker(String intf, String ... propertyEqualsOrFilter) throws AspireException {
      return ServiceUtils.getServiceTracker(bc, intf, propertyEqualsOrFilter);
   }

   
   /**
    * Retrieve an Aspire Component using a service tracker. Return the first one found. If none is available,
    * waits up to 60 seconds for one.
    * 
    * @param tracker
    * @param name
    * @return
    * @throws AspireException
    */
   public Component getComponentFromTracker(ServiceTracker tracker, String name) throws AspireException {
      // This is a double, so the message prints it with %f, as "60.000000".
      final double WAIT = 60;

      //Get the component
      Component comp = (Component) tracker.getService();
      if(comp == null) {
         try {
            comp = (Component) tracker.waitForService((long)(WAIT*1000));
         }
         catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AspireException("ComponentImpl.wait-for-component-interrupted", e,
                  "Wating for component (aspireName=%s) was interrupted by another thread.", name);
         }
         if(comp == null)
            throw new AspireException(this, "ComponentImpl.component-unavailable-from-service-tracker",
                  "Waited for %f seconds but component %s was not available in OSGi. Perhaps the component name is incorrect in the configuration files?", WAIT, name);
      }

      return comp;
   }

   /**
    * Wrapper to simplify calling {@link ServiceUtils#waitForComponentFactory}.
    */
   public ComponentFactory waitForComponentFactory(long timeout, String name) throws AspireException {
      return ServiceUtils.waitForComponentFactory(bc, timeout, name);
   }
   
   /**
    * If the name is relative, it's relative to the compnonent's OSGI name minus it
    * immediately parent.
    *
    * @param timeout
    * @param name
    * @return
    * @throws AspireException
    */
   public Component waitForComponent(long timeout, String name) throws AspireException {
      return ServiceUtils.waitForComponent(bc, timeout, FileUtilities.makePathCanonical(getName() + "/..", name));
   }   

   /**
    * Wrapper to simplify calling {@link ServiceUtils#waitForService}.
    *
    */
   public Object waitForService(long timeout, String intf, String ... propertyEquals) throws AspireException {
      return ServiceUtils.waitForService(bc, timeout, intf, propertyEquals);
   }

   /**
    * Wrapper to simplify calling {@link ServiceUtils#createFilter}.
    *
    */
   public Filter createFilter(String intf, String ... propertyEquals) throws AspireException {
      return ServiceUtils.createFilter(bc, intf, propertyEquals);
   }

   /**
    * Create a listener that listens for a component factory to appear in OSGi and calls the specified method. 
    * 
    * @param method a method to call of form "public void <method>(int)" .
    * @param name name of the component factory
    * @throws AspireException
    */
   public void listenForComponentFactory(String method, String name) throws AspireException {
      this.registerListener(method, ServiceUtils.createFilterString(null, "aspireFactory="+name, "aspireType=factory"));
   }

   /**
    * Create a listener that listens for an Aspire component to appear in OSGi and calls the specified method. 
    * 
    * @param method a method to call.  of form "public void <method>(int)" .
    * @param name name of the component to listen for.
    * @throws AspireException
    */

   public void listenForComponent(String method, String name) throws AspireException {
      this.registerListener(method,
            ServiceUtils.createFilterString(null, "aspireName="+
                  FileUtilities.makePathCanonical(getName() + "/..", name)));
   }

   /**
    * Create a listener that listens for an OSGi service to appear in OSGi and calls the specified method. 
    * 
    * @param method a method to call of form "public void <method>(int)" .
    * @param intf interface the service implements
    * @param propertyEquals generic equals
    * @throws AspireException
    */
   public void listenForService(String method, String intf, String ... propertyEquals) throws AspireException {
      this.registerListener(method, ServiceUtils.createFilterString(intf, propertyEquals));
   }

   /**
    * Register a listener to fire a specific method.
    * @param method
    * @param filter
    * @throws AspireException
    */
   public void registerListener(String method, String filter) throws AspireException {
      this.debug("REGISTER LISTENER(%s):  %s\n", method, filter);
      Method m = null;
      try {
         // The listener method must be public and take a single int. getMethod does not find
         // non-public methods.
         m = this.getClass().getMethod(method, new Class[]{int.class});
      }
      catch(Exception e) {
         throw new AspireException("aspire.framework.ComponentImpl.listen-component-cant-locate-method", e,
               "Unable to locate the method %s for class %s. Perhaps the component has specified the wrong "+
               "arguments to the method? They should be \"void mylistener(int)\".", method, this.getClass().getName());
      }
      ComponentImplListener cl = new ComponentImplListener(m, this, filter);
      // The list is created lazily, and releaseListeners sets it back to null. After a release,
      // the next registration starts a fresh list.
      if(componentImplListeners == null)
         componentImplListeners = new LinkedList<ComponentImplListener>();
      componentImplListeners.add(cl);
      try {
         this.bc.addServiceListener(cl, filter);
      }
      catch (InvalidSyntaxException e) {
         throw new AspireException("aspire.framework.ComponentImpl.listen-component-cant-register-listener", e,
               "Unable to register the listener using method %s for class %s, filter \"%s\". It appears that "+
               "the filter is incorrectly formed.", method, this.getClass().getName(), filter);
      }
   }
   
   public void releaseListeners() {
      if(componentImplListeners == null)
         return;
      for(Iterator iterator = componentImplListeners.iterator(); iterator.hasNext();) {
         ServiceListener sl = (ComponentImplListener)iterator.next();
         this.bc.removeServiceListener(sl);
      }
      // Setting the list to null makes a second call a no-op and drops the listeners from the
      // status output.
      componentImplListeners = null;
   }

   /**
    * Returns an input stream for a file requested by a servlet.
    *        
    * @param fetchPath Relative path to the servlet file (servlet URL less the cmd=
    *             portion.
    * @return An input stream, or null if the file does not exist.
    */
   @Override
   public InputStream getServletInputStream(String fetchPath) throws AspireException {
      // The bundle-entry fallback below is also gated by this file-system check. The same local
      // name is used for both lookups.
      if(!isWithinServletResources(fetchPath))
         return null;
      URL url = null;
      String servletFileLocalName= getServletFileLocalName(fetchPath);
      File f = new File(getFilePathFromAspireHome(servletFileLocalName));
      // A file under the Aspire home takes precedence over a bundle entry with the same local
      // name. The caller owns and must close the returned stream.
      if(f.exists()) {
         try {
            return new BufferedInputStream(new FileInputStream(f));
         }
         catch (FileNotFoundException e) {
            throw new AspireException(this, "aspire.framework.ComponentImpl.bundle-file-fetch-error", e,
                  "The requested bundle file \"%s\" appears to exist, but we are unable to open a stream to it. Bundle=\"%s\". Original File=\"%s\".",
                  f.getAbsoluteFile(), bc.getBundle().getLocation(), fetchPath);
         }
      }
      else { 
         url = bc.getBundle().getEntry(servletFileLocalName); //filePath is relative to bundle directory.
         if(url != null) { 
            try {
               return url.openStream();
            }
            catch(IOException e) {
               throw new AspireException("aspire.framework.ComponentImpl.bundle-file-fetch-error", e, 
                     "The requested bundle file \"%s\" appears to exist, but we are unable to open a stream to it. (bundle=%s)",
                     url.toString(), bc.getBundle().getLocation());
            }
         }
      }
      return null;
   }
   
   /**
    * Test to see whether the servlet file specified by the fetch path is a directory.
    * @param fetchPath
    * @return
    */
   @Override
   public boolean isServletDirectory(String fetchPath) {
      if(!isWithinServletResources(fetchPath))
         return false;
      String servletFileLocalName = getServletFileLocalName(fetchPath);
      File f = new File(getFilePathFromAspireHome(servletFileLocalName));
      if(f.exists())
         return f.isDirectory();
      // Bundle.getEntryPaths returns null for a plain file or a missing path, and returns a list
      // for a directory.
      return bc.getBundle().getEntryPaths(servletFileLocalName) != null; //If directory, the Bundle.getEntryPaths() will return a list of paths.
   }
   
   /**
    * Test to see if the specified fetch path corresponds to a servlet file that has been
    * made available for display via a servlet. The servlet file can be somewhere on the file system or from the
    * bundle file. (i.e. a resource).
    * 
    * @param fetchPath
    * @return
    * @throws AspireException 
    */
   @Override
   public boolean servletFileExists(String fetchPath) throws AspireException {
      if(!isWithinServletResources(fetchPath))
         return false;
      if(FileUtilities.exists(getFilePathFromAspireHome(getServletFileLocalName(fetchPath))))
         return true;
      // Without a bundle context only the file system is consulted.
      if(bc!=null && bc.getBundle()!=null)
         return bc.getBundle().getEntry(getServletFileLocalName(fetchPath))!=null;
      return false;
   }
   
   /**
    * Return the fetch path name "wrapped" in a path prefix so it can be stored in the resources. 
    * 
    * @param fetchPath
    * @return
    */
   @Override
   public String getServletFileLocalName(String fetchPath) {
      // fetchPath is appended directly to the class name, so it is expected to start with "/". For
      // example, class com.x.Foo with "/dxf.xml" gives "resources/com.x.Foo/dxf.xml".
      return "resources/"+getClass().getName()+fetchPath;
   }
   
   /**
    * Check that the servlet file named by the fetch path stays inside the component's resources folder.
    */
   private boolean isWithinServletResources(String fetchPath) {
      if(fetchPath == null)
         return false;
      try {
         String basePath = new File(getFilePathFromAspireHome(getServletFileLocalName(""))).getCanonicalPath();
         String targetPath = new File(getFilePathFromAspireHome(getServletFileLocalName(fetchPath))).getCanonicalPath();
         // The canonical paths resolve ".." and symbolic links, so a fetchPath such as
         // "/../Other/x" resolves outside the component's resources folder and is refused. The
         // separator is appended so that a sibling folder whose name merely begins with the same
         // text does not pass the prefix test. An example is "resources/com.x.FooBar" compared
         // with base "resources/com.x.Foo". A null fetchPath or any I/O failure counts as outside.
         return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
      }
      catch(IOException e) {
         return false;
      }
   }
   
   /**
    * Programmatically register a class method to work as a servlet command
    * @param command the command that should be prefixed with "cmd="
    * @param method the method (of the class) to call
    * @throws AspireException 
    */
   public void registerServletCommand(String command, String method) throws AspireException {
      try {
         // getMethod finds public methods only, including inherited ones. Registering the same
         // command again replaces the earlier method.
         Method m = this.getClass().getMethod(method, new Class[]{ServletParams.class, AspireObject.class});
         if(registeredServletCommands == null)
            registeredServletCommands = new HashMap<String, Method>();
         registeredServletCommands.put(command, m);
      }
      catch(Exception e) {
         throw new AspireException("aspire.framework.ComponentImpl.servlet-command-no-such-method", e,                  
               "Could not locate method %s for servlet command %s in class %s.", method, command, getClass().getName());
      }
   }
   
   @Override
   public final AspireObject executeServletCommand(Map inputParams) throws AspireException {
      ServletParams params = new ServletParams(inputParams);
      String[] commands = params.getAll("cmd");
      if(commands == null) {
         AspireObject xml = new AspireObject("result");
         xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
         addStandardResultInfo(xml, params);
         xml.add("message", "The specified URL contains no command. All Aspire commands must start with \"cmd=command\", for example \"http://myserver:50505/aspire/MyApp/MyComponent?cmd=status\" .");
         return xml;
      }
      
      // Registered commands are looked up before the built-in "status" and "log" commands, so
      // registering either name overrides the built-in one. Only the first "cmd" value is used.
      if(registeredServletCommands != null) {
         Method servletCmdMethod = registeredServletCommands.get(commands[0]);
         if(servletCmdMethod != null) {
            AspireObject xml = new AspireObject("result");
            addStandardResultInfo(xml, params);
            try {
               // The registered method must be public, must take (ServletParams, AspireObject),
               // and must return a boolean. true maps to "ok" and false to "error".
               boolean  outcome = (Boolean)servletCmdMethod.invoke(this, new Object[]{params, xml});
               xml.setAttribute("outcome", outcome? SERVLET_RESPONSE_OK: SERVLET_RESPONSE_ERROR);
               return xml;
            }
            catch(IllegalArgumentException e) {
               throw new AspireException("aspire.framework.ComponentImpl.servlet-command-invoke-argument-error", e,
                     "Exception attempting to invoke the servlet command %s (class=%s, method=%s).", commands[0], this.getClass().getName(), servletCmdMethod.getName());
            }
            catch(IllegalAccessException e) {
               throw new AspireException("aspire.framework.ComponentImpl.servlet-command-invoke-access-error", e,
                     "Exception attempting to invoke the servlet command %s (class=%s, method=%s).", commands[0], this.getClass().getName(), servletCmdMethod.getName());
            }
            catch(InvocationTargetException e) {
               // An AspireException thrown by the command is rethrown unchanged, so callers see
               // its own code rather than a wrapper.
               if(e.getCause() instanceof AspireException)
                  throw (AspireException)e.getCause();
               throw new AspireException("aspire.framework.ComponentImpl.servlet-command-invoke-target-error", e,
                     "Received error attempting to execute command %s on method %s for class %s.", commands[0], servletCmdMethod.getName(), this.getClass().getName());
            }
         }
      }

      if(commands[0].equals("status")) {
         return getStatus();
      }
      else if(commands[0].equals("log")) {
         return controlLog(params);
      }
      else {
         AspireObject xml = new AspireObject("result");
         xml.setAttribute("outcome", SERVLET_RESPONSE_ERROR);
         addStandardResultInfo(xml, params);
         xml.add("message","Unknown command. The command specified by this url is not understood by the specified component.");
         return xml;
      }
   }


   /** Outcome returned when a servlet command fails. */
   public final static String SERVLET_RESPONSE_ERROR = "error";
   
   /** Outcome returned when a servlet command succeeds. */  
   public final static String SERVLET_RESPONSE_OK = "ok";

   /**
    * Add standard result information to an outgoing servlet message, including
    * the parameters received in the servlet command.
    * 
    * @param xml the result object
    * @param params the parameters received in the servlet command
    */
   void addStandardResultInfo(AspireObject xml, ServletParams params) throws AspireException {
      // Parameters with no value become an empty <param name=...>. A single value becomes its
      // text. Several values become <val> children under one <param>.
      xml.push("params");
      for(String key: params.getMap().keySet()) {
         String[] values = params.getAll(key);
         if(values.length == 0)
            xml.add("param").setAttribute("name", key);
         else if(values.length == 1)
            xml.add("param", values[0]).setAttribute("name", key);
         else {
            xml.push("param");
            xml.setAttribute("name", key);
            for(String val: values)
               xml.add("val", val);
            xml.pop();
         }
      }
      xml.pop(); //params
   }
   
   /**
    * Add an exception to an AspireObject result. Adds an error object and place the exception there.
    * 
    * @param result
    * @param e
    * @return the error object
    * @throws AspireException
    */
   public static AspireObject addExceptionToResult(AspireObject result, Throwable e) throws AspireException {
      // The code, message and trace are added between push and pop, so they belong to the new
      // "error" element that is returned.
      AspireObject ao = result.push("error");
      if(e instanceof AspireException)
         result.setAttribute("code", ((AspireException)e).getCode());
      result.add("message", e.getMessage());
      StringWriter swTrace = new StringWriter();
      PrintWriter pw = new PrintWriter(swTrace);
      e.printStackTrace(pw);
      result.add("trace", swTrace.toString());
      pw.close();
      result.pop(); //error
      return ao;
   }
   
   public static AspireObject addErrorMessageToResult(AspireObject result, String formatMsg, Object ... args) throws AspireException {
      AspireObject ao = result.push("error");
      result.add("message", String.format(formatMsg, args));
      result.pop(); //error
      return ao;
   }
   
   public static AspireObject addErrorMessagePlusExceptionToResult(AspireObject result, Exception e, String formatMsg, Object ... args) throws AspireException {
      // The formatted message is added after the exception's own message, so the error element
      // ends up with two "message" children.
      AspireObject ao = addExceptionToResult(result, e);
      ao.add("message", String.format(formatMsg,args));
      return ao;
   }
   
   public static final int LISTEN_INITIALIZE   = 0;
   public static final int LISTEN_AVAILABLE    = 1;
   public static final int LISTEN_UNAVAILABLE  = 2;
   

   /**
    * Retrieve the status of the current component.
    * 
    * Subclasses can override this to add more information.
    * 
    * @throws AspireException 
    */
   @Override
   public AspireObject getStatus() throws AspireException {
      AspireObject status = new AspireObject("status");
      // Marking "component" here is what addDerivedStatus pushes back to.
      status.mark(status.push("component"));
      status.setAttribute("name", getName());
      status.setAttribute("subType", getSubType());
      status.setAttribute("implementation", this.getClass().getName());
      status.setAttribute("factoryName", getComponentFactoryName());
      status.setAttribute("description", getDescription());
      
      
      // The "editable" flag depends only on whether this servlet file can be found.
      if(servletFileExists("/dxf.xml"))
         status.setAttribute("editable", "true");
      
      if(getInitializationException() != null) {
         Exception e = getInitializationException();
         AspireObject ao = status.add("initializationException", XMLUtilities.removeIllegalXMLChars(StringUtilities.exceptionTraceToString(e)));
         ao.setAttribute("message", XMLUtilities.removeIllegalXMLChars(e.getMessage()));  
      }
      
      if(isInitializing()) {
         AspireObject ao = status.add("initializing");
         // The zero check avoids dividing by zero when no maximum has been set. For example,
         // cur=25 and max=200 gives percentComplete "13", because %.0f rounds 12.5 half-up.
         if(getMaxInitializationProgress() != 0) {
            ao.setAttribute("curProgress", String.valueOf(getCurrentInitializationProgress()));
            ao.setAttribute("maxProgress", String.valueOf(getMaxInitializationProgress()));
            ao.setAttribute("percentComplete", String.format("%.0f", 100.0 * Double.valueOf(getCurrentInitializationProgress()) / Double.valueOf(getMaxInitializationProgress()) ));
         }
         if(getInitializationMessage() != null)
            ao.setAttribute("message", getInitializationMessage());
      }
   
      if(config != null) {
         // The configuration is round-tripped through its XML text. If its root element is not
         // named "config", its children are rewrapped so the status always shows a "config"
         // element.
         AspireObject cfg = AspireObject.createFromXML(new StringReader(AXML.toString(config)));
         if(cfg.getName().equals("config"))
            status.add(cfg);
         else {
            AspireObject finalCfg = new AspireObject("config");
            finalCfg.add(cfg.getChildren());
            status.add(finalCfg);
         }
      }
      
      addListenersToStatus(status);
      addServletsToStatus(status);
      addLogToStatus(status);
      
      // The cursor is reset to the root so callers receive the status positioned at "status",
      // whatever marks or pushes were left behind.
      status.popAll();
      return status;
   }

   /**
    * Add listener information to an AspireObject status.
    *
    * @param status
    * @throws AspireException 
    */
   public void addListenersToStatus(AspireObject status) throws AspireException {
      if(componentImplListeners != null) {
         status.push("listeners");
         for(ComponentImplListener cl: componentImplListeners) {
            AspireObject ao = status.add("listener");
            ao.setAttribute("method", cl.myMethod.getName());
            ao.setAttribute("filter", cl.filter);
         }
         status.pop(); //listeners
      }
   }

   /**
    * Add servlet commands information to an AspireObject status.
    *
    * @param status
    * @throws AspireException 
    */
   public void addServletsToStatus(AspireObject status) throws AspireException {
      if(registeredServletCommands != null) {
         status.push("commands");
         for(String key: registeredServletCommands.keySet()) {
            status.push("command");
            status.setAttribute("command", key);
            status.setAttribute("method", registeredServletCommands.get(key).getName());
            status.pop();
         }
         status.pop();
      }
   }
   
   /**
    * Add log information to a status object.
    * 
    * @param status
    */
   public void addLogToStatus(AspireObject status) throws AspireException {
      status.push("logging");
      
      status.setAttribute("debug", String.valueOf(debugging()));
      
      status.push("severityFilter");
      // This lists every available filter as an option, not the filters currently in force.
      for(SeverityFilter sf: SeverityFilter.values())
         status.add("filter").setAttribute("severity", sf.toString());
      status.pop(); //severityFilters
      
      for(WriterType wt: WriterType.values()) {
         ALogWriter lw = loggers.get(wt);
         if(lw != null)
            status.add(lw.toAO(false));
      }
      status.pop(); //logging
   }
   
   /**
    * Add status of a derived class. 
    * 
    * @param myStatusName The name to give to your part of the status.
    * @param superStatus The AO built up from calling components.
    * @return
    */
   public AspireObject addDerivedStatus(String myStatusName, AspireObject superStatus) throws AspireException {
      // Each derived class nests its section under the section marked by the previous one. The
      // first call nests under the "component" element marked in getStatus. The object is returned
      // with the new section current and marked.
      if(superStatus.getMark() != null)
         superStatus.push(superStatus.getMark());
      superStatus.mark(superStatus.push(myStatusName));
      return superStatus;
   }
   
   AspireObject controlLog(ServletParams params) throws AspireException {
      AspireObject xml = new AspireObject("result");
      xml.setAttribute("outcome", "ok");
      addStandardResultInfo(xml, params);
      // Any "debug" parameter, even an empty one, sets every writer to DEBUG and returns at once.
      // Filters, rotate and display are then ignored.
      String param = params.get("debug");
      if(param != null) {      
         for(ALogWriter lw: loggers.values()) { //Debug applies to ALL writers
            lw.setFilter(SeverityFilter.DEBUG);
            xml.add("message", "Debuging turned on for " + lw.getType() + " log writer");
         }
         return xml;
      }
      String[] filters = params.getAll("filter");
      // Each filter is applied independently. One bad entry sets the outcome to "error" but does
      // not stop the rest.
      if(filters != null && filters.length != 0) {
         for(String filter: filters) 
            setServerityFilter(xml, filter);
      }
      param = params.get("rotate");
      if(param != null) {
         WriterType type = null;
         // An empty "rotate" value rotates every configured writer. A named type rotates only that
         // writer.
         if(StringUtilities.isNotEmpty(param)) {
            type = getWriterType(param);
            if(type == null) {
               xml.setAttribute("outcome", "error");
               xml.push(xml.add("error"));
               xml.add("message", "Un-recognised writer type: " + param);
               xml.pop(); //error
               return xml;
            }
         }
         if(type != null) {
            ALogWriter lw = loggers.get(type);
            if(lw == null) {
               xml.setAttribute("outcome", "error");
               xml.push(xml.add("error"));
               xml.add("message", "No " + type + " writer has been configured");
               xml.pop(); //error
               warn("UI requested " + type + " writer rotation, but this writer has not been configured");
            }
            else {
               warn("%s writer rotated from UI (before rotation)", type);
               rotateWriter(xml, type, lw);
               warn("%s writer rotated from UI (after rotation)", type);
            }
            return xml;
         }
         else {
            warn("Log writers rotated from UI (before rotation)");
            for(Entry<WriterType, ALogWriter> e: loggers.entrySet()) 
               rotateWriter(xml, e.getKey(), e.getValue());
            warn("Log writers rotated from UI (after rotation)");
            return xml;
         }
      }
      // "display" is reached only when no "rotate" parameter was given, because rotate always
      // returns.
      param = params.get("display");
      if(param != null) {
         ALogWriter ui = loggers.get(WriterType.UI);
         if(ui == null) {
            xml.setAttribute("outcome", "error");
            xml.push(xml.add("error"));
            xml.add("message", "Cannot get UI log writer");
            xml.pop(); //error
            error("UI requested log display but could not get UI log writer");
            return xml;
         }
         xml.add("message", "Recent log activity");
         xml.add(ui.toAO(true));
         return xml;
      }
      return xml;
   }

   private void setServerityFilter(AspireObject xml, String filter) throws AspireException {
      if(StringUtilities.isEmpty(filter)) {
         xml.setAttribute("outcome", "error");
         xml.push(xml.add("error"));
         xml.add("message", "Empty filter specification");
         xml.pop(); //error
         return;
      }
      // The expected form is WRITER:SEVERITY, for example "file:debug". Both parts are
      // case-insensitive because they are upper-cased before the enum lookup.
      String[] split = filter.split(":");
      if(split.length != 2) {
         xml.setAttribute("outcome", "error");
         xml.push(xml.add("error"));
         xml.add("message", "Invalid filter specification: " + filter + " (expected WRITER:SERVERITY)");
         xml.pop(); //error
         return;
      }
      WriterType type = getWriterType(split[0]);
      if(type == null) {
         xml.setAttribute("outcome", "error");
         xml.push(xml.add("error"));
         xml.add("message", "Un-recognised log writer type: " + split[0]);
         xml.pop(); //error
         return;
      }
      SeverityFilter severity = getSeverityFilter(split[1]);
      if(severity == null) {
         xml.setAttribute("outcome", "error");
         xml.push(xml.add("error"));
         xml.add("message", "Un-recognised log writer severity filter: " + split[1]);
         xml.pop(); //error
         return;
      }
      ALogWriter lw = loggers.get(type);
      if(lw == null) {
         xml.setAttribute("outcome", "error");
         xml.push(xml.add("error"));
         xml.add("message", "No " + type + " log writer has been configured");
         xml.pop(); //error
         return;
      }
      lw.setFilter(severity);
      xml.add("message", type + " log writer severity filter set to " + severity);      
   }
   
   protected WriterType getWriterType(String param) {
      try { 
         return WriterType.valueOf(param.toUpperCase());
      }
      catch(IllegalArgumentException iae) {
         return null;
      }
   }

   private SeverityFilter getSeverityFilter(String param) {
      try { 
         return SeverityFilter.valueOf(param.toUpperCase());
      }
      catch(IllegalArgumentException iae) {
         return null;
      }
   }

   private void rotateWriter(AspireObject xml, WriterType type, ALogWriter writer) throws AspireException {
      try {
         // A failing rotation is recorded in the result and logged. The remaining writers are
         // still rotated.
         writer.rotate();
         xml.add("message", type + " log writer rotated");
      }
      catch(AspireException ae) {
         xml.setAttribute("outcome", "error");
         xml.push(xml.add("error"));
         xml.add("message", "Exception rotating " + type + " writer: " + ae.getDescription());
         xml.pop(); //error
         error(ae,"%s writer rotation from UI failed", type);
      }
   }


   
   public AspireApplication getAspireApplication() throws AspireException {
      // This waits up to 30 seconds, and the factory registered as "aspire-application" must
      // itself be the AspireApplication.
      AspireApplication app = (AspireApplication) this.waitForComponentFactory(30000L, "aspire-application");
      if(app == null)
         throw new AspireException("aspire.framework.ComponentImpl.application-not-available",
               "Waited for %d milliseconds but Aspire Application was not available. It should be the first "+
               "component loaded and started and should never go down, so this implies some larger system "+
               "issue.", 30000);
      return app;
   }
   
   @Override
   public Map<String, String> getProperties(){
      return properties;
   }
   
   public String getFilePathFromAspireHome(String path) {
      File f = new File(path);
      if(f.isAbsolute())
         return path;
      // An absolute path is returned unchanged. A relative path is joined with exactly one "/", so
      // "conf/x" and "/conf/x" give the same result only when "/conf/x" is not treated as absolute
      // by File.
      return Utilities.getAspireHome() + (path.startsWith("/")? "": "/") + path;
   }
   
   public String getFilePathFromAspireLogDir(String path) {
      File f = new File(path);
      if(f.isAbsolute())
         return path;
      return Utilities.getAspireLogDir() + (path.startsWith("/")? "": "/") + path;
   }
   
   /**
    * Get the home directory: the one set explicitly, else the Aspire home system property, else the
    * application's Aspire home, else the current directory.
    * @return
    */
   @Override
   public String getAppBundleHome() {
      // The first result is cached in homeDir, including the "." fallback. Later calls do not
      // retry the system property or the application.
      if(homeDir == null){
         homeDir = System.getProperty("com.tallanix.aspire.home");
         try{
            if(homeDir == null)
               homeDir = this.getAspireApplication().getAspireHome();
         }
         catch(Exception e){
            //fall back to the current directory below
         }
         if(homeDir == null)
            homeDir = ".";
      }
      return homeDir;
   }
   
   public String getFilePathFromAppBundleHome(String path) {
      File f = new File(path);
      if(f.isAbsolute())
         return path;
      // Unlike getFilePathFromAspireHome, a "/" is always inserted here.
      return getAppBundleHome() + "/" + path;
   }
   
   public URL getUrlFromAspireHome(String inputPath) throws AspireException {
      try {
         if(new File(inputPath).isAbsolute())
            return new File(inputPath).toURI().toURL();
         return (new File(Utilities.getAspireHome() + "/" + inputPath)).toURI().toURL();
      }
      catch(MalformedURLException e) {
         throw new AspireException(this, "aspire.framework.ComponentImpl.malformed-aspire-home-url", e,
               "Unable to construct a URL for a relative path based on ASPIRE_HOME. Path which we tried to convert "+
               "was \"%s\".", homeDir + inputPath);
      }
   }
   

   /**
    * This method generates a directory name that can be used for the application's data. The name
    * is used and relative to the parent's data directory (usually data/appName/.)
    * @return
    */
   public String appDataDir(String dir) {
      String topLevelName = this.getAppName();
      // Without an application name the directory is "data/<dir>". Otherwise it is
      // "data/<app>/<dir>".
      if(topLevelName == null)
         return "data/" + dir;
      return "data/" + topLevelName + "/" + dir;
   }
   
   /**
    * Get the name of the application, which is the base of the component name.
    * @return
    */
   public String getAppName() {
      // This assumes the name starts with "/". For example, "/MyApp/Comp/Sub" gives "MyApp" and
      // "/MyApp" gives "MyApp". Names of length 0 or 1, or null, give null.
      if(this.getName() != null && this.getName().length() > 1) {
         int endIndex = this.getName().indexOf('/', 1);
         if(endIndex < 0)
            endIndex = this.getName().length();
         return this.getName().substring(1, endIndex);
      }
      return null;
   }
   
   public static String getStringFromConfig(Element config, String elementName, String defaultVal) {
      if(config == null)
         return defaultVal;
      return AXML.getText(config, elementName, defaultVal);
   }
   
   /**
    * Get an non-empty string from the config, or the indicated default.
    * 
    * @param config
    * @param elementName
    * @param defaultVal
    * @return
    */
   public static String getNonEmptyStringFromConfig(Element config, String elementName, String defaultVal) {
      if(config == null)
         return defaultVal;
      String value = AXML.getText(config, elementName);
      // Unlike getStringFromConfig, an element that is present but empty also yields the default.
      return StringUtilities.isEmpty(value)? defaultVal: value;  
   }

   public static int getIntegerFromConfig(Element config, String elementName, int defaultVal, Integer min, Integer max) throws AspireException {
      if(config == null)
         return defaultVal;
      String sVal = AXML.getText(config, elementName);
      boolean failed = false;
      int iVal = defaultVal;
      // A missing element gives the default. An element that is present but empty or non-numeric
      // throws instead. Bounds are inclusive, and a null bound means unbounded.
      if(sVal != null) {
         try { iVal = Integer.valueOf(sVal); } catch(Exception e) { failed = true; }
         if(failed || (min != null && iVal < min) || (max != null && iVal > max))
            throw new AspireException("aspire.framework.improper-config-" + elementName, 
                  "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
         return iVal;
      }
      return defaultVal;
   }
   
   public static long getLongFromConfig(Element config, String elementName, long defaultVal, Long min, Long max) throws AspireException {
      if(config == null)
         return defaultVal;
      String sVal = AXML.getText(config, elementName);
      boolean failed = false;
      long lVal = defaultVal;
      if(sVal != null) {
         try { lVal = Long.valueOf(sVal); } catch(Exception e) { failed = true; }
         if(failed || (min != null && lVal < min) || (max != null && lVal > max))
            throw new AspireException("aspire.framework.improper-config-" + elementName, 
                  "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
         return lVal;
      }
      return defaultVal;
   }
   
   /**
    * Process milliseconds from a configuration. The number may be followed by one of the suffixes
    * ms, s, m, h or d; without a suffix the number is taken as milliseconds. For example 3.5s => 3500.
    * 
    * @param config
    * @param elementName
    * @param defaultVal
    * @param min
    * @param max
    * @return
    * @throws AspireException
    */
   public static long getMilliSecondsFromConfig(Element config, String elementName, long defaultVal, Long min, Long max) throws AspireException {
      if(config == null)
         return defaultVal;
      String sVal = AXML.getText(config, elementName);
      if(sVal == null)
         return defaultVal;
      return msFromString(sVal, elementName, min, max);
   }
   
   private static long msFromString(String sVal, String elementName, Long min, Long max) throws AspireException {
      StringBuffer num = new StringBuffer();
      int i = 0;
      String val = sVal.trim();
      // Only leading digits and dots are taken as the number, so a sign is not accepted. "-5s"
      // leaves the number empty and is rejected as improperly formatted.
      while((i < val.length()) && (Character.isDigit(val.charAt(i)) || val.charAt(i)=='.')) {
         num.append(val.charAt(i++));
      }
      float n;
      try {
         n = Float.parseFloat(num.toString());
      }
      catch(NumberFormatException nfe) {
         throw new AspireException("aspire.framework.improper-config-" + elementName, 
               "The value of element \"%s\" (%s) is improperly formatted", elementName, sVal);
      }
      String sfx = null;
      // Whitespace between the number and the suffix is allowed, so "5 s" is read as 5 seconds.
      // Suffixes are case-sensitive, so "5S" is rejected.
      if(i < val.length())
         sfx = val.substring(i).trim();
      long lVal;
      // With no suffix, or with "ms", the number is milliseconds and any fraction is truncated.
      // For example, "250" and "250ms" both give 250.
      if(sfx == null || sfx.length()==0 || sfx.equals("ms"))
         lVal =(long)n;
      else if(sfx.equals("s"))
         lVal = DateTimeUtilities.SECONDS(n);
      else if(sfx.equals("m"))
         lVal = DateTimeUtilities.MINUTES(n);
      else if(sfx.equals("h"))
         lVal = DateTimeUtilities.HOURS(n);
      else if(sfx.equals("d"))
         lVal = DateTimeUtilities.DAYS(n);
      else
         throw new AspireException("aspire.framework.improper-config-" + elementName, "The suffix of the value of element \"%s\" (%s) should be one of ms,s,m,h,d", elementName, sfx);
      // The bounds are inclusive and are checked after conversion to milliseconds, not against the
      // number as written.
      if( (min != null && lVal < min) || (max != null && lVal > max))
         throw new AspireException("aspire.framework.improper-config-" + elementName, 
               "The value of element \"%s\" (%s), when converted to ms (%d) is outside the range %s - %s", elementName, sVal, lVal, min, max);
      return lVal;
   }

   /**
    * Process number of bytes from a configuration. The number may be followed by one of the suffixes
    * b, kb (or k), mb (or m), gb (or g); without a suffix the number is taken as bytes.
    * 
    * @param config
    * @param elementName
    * @param defaultVal
    * @param min
    * @param max
    * @return
    * @throws AspireException
    */
   public static long getBytesFromConfig(Element config, String elementName, long defaultVal, Long min, Long max) throws AspireException {
      if(config == null)
         return defaultVal;
      String sVal = AXML.getText(config, elementName);
      if(sVal == null)
         return defaultVal;
      return bytesFromString(sVal, elementName, min, max);
   }
   
   private static long bytesFromString(String sVal, String elementName, Long min, Long max) throws AspireException {
      StringBuffer num = new StringBuffer();
      int i = 0;
      String val = sVal.trim();
      while((i < val.length()) && (Character.isDigit(val.charAt(i)) || val.charAt(i)=='.')) {
         num.append(val.charAt(i++));
      }
      float n;
      try {
         n = Float.parseFloat(num.toString());
      }
      catch(NumberFormatException nfe) {
         throw new AspireException("aspire.framework.improper-config-" + elementName, 
               "The value of element \"%s\" (%s) is improperly formatted", elementName, sVal);
      }
      String sfx = null;
      if(i < val.length())
         sfx = val.substring(i).trim();
      long lVal;
      // Here "m" means megabytes, whereas in msFromString it means minutes. With no suffix the
      // value is bytes and any fraction is truncated.
      if(sfx == null || sfx.length()==0 || sfx.equals("b"))
        lVal =(long)n;
      else if(sfx.equals("kb") || sfx.equals("k"))
        lVal = FileUtilities.KILOBYTES(n);
      else if(sfx.equals("mb") || sfx.equals("m"))
        lVal = FileUtilities.MEGABYTES(n);
      else if(sfx.equals("gb") || sfx.equals("g"))
        lVal = FileUtilities.GIGABYTES(n);
      else
         throw new AspireException("aspire.framework.improper-config-" + elementName, "The suffix of the value of element \"%s\" (%s) should be one of b,kb,mb,gb", elementName, sfx);
      // The bounds are inclusive and are checked on the converted byte count.
      if( (min != null && lVal < min) || (max != null && lVal > max))
         throw new AspireException("aspire.framework.improper-config-" + elementName, 
               "The value of element \"%s\" (%s), when converted to bytes (%d) is outside the range %s - %s", elementName, sVal, lVal, min, max);
      return lVal;
   }
   
   public static boolean getBooleanFromConfig(Element config, String elementName, boolean defaultVal) throws AspireException {
      if(config == null)
         return defaultVal;
      String sVal = AXML.getText(config, elementName);
      if(sVal != null) {
         // Only the exact lower-case strings "true" and "false" are accepted. "TRUE" throws.
         if(sVal.equals("true"))
            return true;
         else if(sVal.equals("false"))
            return false;
         throw new AspireException("aspire.framework.improper-config-" + elementName, 
               "The value of element \"%s\" is improperly formatted for a boolean. Must be either \"true\" or \"false\".", sVal);
      }
      return defaultVal;
   }

   public static double getDoubleFromConfig(Element config, String elementName, double defaultVal, Double min, Double max) throws AspireException {
      if(config == null)
         return defaultVal;
      String sVal = AXML.getText(config, elementName);
      boolean failed = false;
      double dVal = defaultVal;
      if(sVal != null) {
         try { dVal = Double.valueOf(sVal); } catch(Exception e) { failed = true; }
         if(failed || (min != null && dVal < min) || (max != null && dVal > max))
            throw new AspireException("aspire.framework.improper-config-" + elementName, 
                  "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
         return dVal;
      }
      return defaultVal;
   }
   
   private static String adjustElementPathForConfig(Element config, String elementPath) {
      if(config == null)
         return elementPath;
      String nodePrefix = "/" + config.getNodeName();
      // The first path segment is replaced with the element's own node name, so the same path
      // works whatever the root is called. For example, with root "config", the path
      // "/component/maxThreads" becomes "/config/maxThreads".
      if(!elementPath.startsWith(nodePrefix)) {
         int slash = elementPath.indexOf('/', 1);
         return slash < 0 ? elementPath : nodePrefix + elementPath.substring(slash);
      }
      return elementPath;
   }

   public static String getScriptFromXMLPath(Element element, String elementPath, String def)
   {
      StringBuffer sb = null;
      elementPath = adjustElementPathForConfig(element, elementPath);
      try
      {
         SimpleDigester sd = new SimpleDigester();
         sd.addObjectCreate(elementPath, StringBuffer.class);
         sd.addFetchStringContent(elementPath, "append");
         sb = (StringBuffer) sd.parse(element);
      }
      catch (Exception e)
      {
      }

      // Script text keeps its whitespace. getStringFromXMLPath normalizes it. Any parse failure
      // yields the default.
      return sb != null ? sb.toString() : def;
   }
   
   public static String getStringFromXMLPath(Element element, String elementPath, String def) {
      StringBuffer sb = null;
      elementPath = adjustElementPathForConfig(element, elementPath);
      try {
         SimpleDigester sd = new SimpleDigester();
         sd.addObjectCreate(elementPath, StringBuffer.class);
         sd.addFetchStringContent(elementPath, "append");
         sb = (StringBuffer)sd.parse(element);
      }
      catch(Exception e) {}
      return sb != null ? XMLUtilities.normalizeWhitespace(sb.toString()) : def;
   }
   
   public static int getIntegerFromXMLPath(Element element, String elementPath, int defaultVal, Integer min, Integer max) throws AspireException {
      if(element == null)
         return defaultVal;
      String sVal = getStringFromXMLPath(element, elementPath, null);
      boolean failed = false;
      int iVal = defaultVal;
      if(sVal != null) {
         try { iVal = Integer.valueOf(sVal); } catch(Exception e) { failed = true; }
         if(failed || (min != null && iVal < min) || (max != null && iVal > max))
            throw new AspireException("aspire.framework.improper-config-" + elementPath, 
                  "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
         return iVal;
      }
      return defaultVal;
   }
   
   public static long getLongFromXMLPath(Element element, String elementPath, long defaultVal, Long min, Long max) throws AspireException {
      if(element == null)
         return defaultVal;
      String sVal = getStringFromXMLPath(element, elementPath, null);
      boolean failed = false;
      long lVal = defaultVal;
      if(sVal != null) {
         try { lVal = Long.valueOf(sVal); } catch(Exception e) { failed = true; }
         if(failed || (min != null && lVal < min) || (max != null && lVal > max))
            throw new AspireException("aspire.framework.improper-config-" + elementPath, 
                  "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
         return lVal;
      }
      return defaultVal;
   }
   
   public static long getMilliSecondsFromXMLPath(Element element, String elementPath, long defaultVal, Long min, Long max) throws AspireException {
      if(element == null)
         return defaultVal;
      String sVal = getStringFromXMLPath(element, elementPath, null);
      if(sVal == null)
         return defaultVal;
      return msFromString(sVal, elementPath, min, max);
   }
   
   public static long getBytesFromXMLPath(Element element, String elementPath, long defaultVal, Long min, Long max) throws AspireException {
      if(element == null)
         return defaultVal;
      String sVal = getStringFromXMLPath(element, elementPath, null);
      if(sVal == null)
         return defaultVal;
      return bytesFromString(sVal, elementPath, min, max);
   }
   
   public static boolean getBooleanFromXMLPath(Element element, String elementPath, boolean defaultVal) throws AspireException {
      if(element == null)
         return defaultVal;
      String sVal = getStringFromXMLPath(element, elementPath, null);
      if(sVal != null) {
         if(sVal.equals("true"))
            return true;
         else if(sVal.equals("false"))
            return false;
         throw new AspireException("aspire.framework.improper-config-" + elementPath, 
               "The value of element \"%s\" is improperly formatted for a boolean. Must be either \"true\" or \"false\".", sVal);
      }
      return defaultVal;
   }
   
   public static double getDoubleFromXMLPath(Element element, String elementPath, double defaultVal, Double min, Double max) throws AspireException {
      if(element == null)
         return defaultVal;
      String sVal = getStringFromXMLPath(element, elementPath, null);
      boolean failed = false;
      double dVal = defaultVal;
      if(sVal != null) {
         try { dVal = Double.valueOf(sVal); } catch(Exception e) { failed = true; }
         if(failed || (min != null && dVal < min) || (max != null && dVal > max))
            throw new AspireException("aspire.framework.improper-config-" + elementPath, 
                  "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
         return dVal;
      }
      return defaultVal;
   }
   
   public static String getStringFromAOPath(AspireObject ao, String path, String def)
   {
      if(StringUtilities.isEmpty(path))
         return def;
      
      if(ao == null)
         return def;
      
      String[]toks = path.split("/");
      if(toks == null || toks.length == 0)
         return def;
      
      // The object is wrapped so that the first path segment matches the object's own name. For
      // example, "/config/threads/@max" skips the empty first token, steps into "config" and then
      // "threads", and reads the "max" attribute.
      AspireObject container = new AspireObject("container");
      container.add(ao);
      String retString = null;
      
      AspireObject loopObject = container;
      for(int i=0;i<toks.length && loopObject != null;i++)
      {
            String pathElement = toks[i];
            if(StringUtilities.isEmpty(pathElement))
               continue;
            // An attribute segment ends the walk. Any segments after it are ignored.
            if(pathElement.startsWith("@"))
            {
               retString = loopObject.getAttribute(pathElement); //attributes are the last node in the path
               break;
            }
            
            // The last segment is read as element text. A missing intermediate element stops the
            // loop and yields the default.
            if(i==toks.length-1) //last element
            {
               try{
               retString = loopObject.getText(pathElement);
               }catch(AspireException e){;
               }
               break;
            }

            try{
               loopObject = loopObject.get(pathElement);
            }catch(AspireException e){
               break;
            }
      }

      return retString != null ? XMLUtilities.normalizeWhitespace(retString.toString()) : def;
   }
 
   
   public static int getIntegerFromAOPath(AspireObject ao, String path, int defaultVal, Integer min, Integer max) throws AspireException {
      // A null path or object, or a missing value, gives the default. A value that is present but
      // unparsable or out of the inclusive bounds throws.
      if(path == null)
         return defaultVal;
      String sVal = getStringFromAOPath(ao, path, null);
      boolean failed = false;
      int iVal = defaultVal;
      if(sVal != null) {
         try { iVal = Integer.valueOf(sVal); } catch(Exception e) { failed = true; }
         if(failed || (min != null && iVal < min) || (max != null && iVal > max))
            throw new AspireException("aspire.framework.improper-config-" + path, 
                  "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
         return iVal;
      }
      return defaultVal;
   }
   
   public static long getLongFromAOPath(AspireObject ao, String path, long defaultVal, Long min, Long max) throws AspireException {
      if(path == null)
         return defaultVal;
      String sVal = getStringFromAOPath(ao, path, null);
      boolean failed = false;
      long lVal = defaultVal;
      if(sVal != null) {
         try { lVal = Long.valueOf(sVal); } catch(Exception e) { failed = true; }
         if(failed || (min != null && lVal < min) || (max != null && lVal > max))
            throw new AspireException("aspire.framework.improper-config-" + path, 
                  "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
         return lVal;
      }
      return defaultVal;
   }
   
   public static boolean getBooleanFromAOPath(AspireObject ao, String path, boolean defaultVal) throws AspireException {
      if(path == null)
         return defaultVal;
      String sVal = getStringFromAOPath(ao, path, null);
      if(sVal != null) {
         if(sVal.equals("true"))
            return true;
         else if(sVal.equals("false"))
            return false;
         throw new AspireException("aspire.framework.improper-config-" + path, 
               "The value of element \"%s\" is improperly formatted for a boolean. Must be either \"true\" or \"false\".", sVal);
      }
      return defaultVal;
   }
   
   public static double getDoubleFromAOPath(AspireObject ao, String path, double defaultVal, Double min, Double max) throws AspireException {
      if(path == null)
         return defaultVal;
      String sVal = getStringFromAOPath(ao, path, null);
      boolean failed = false;
      double dVal = defaultVal;
      if(sVal != null) {
         try { dVal = Double.valueOf(sVal); } catch(Exception e) { failed = true; }
         if(failed || (min != null && dVal < min) || (max != null && dVal > max))
            throw new AspireException("aspire.framework.improper-config-" + path, 
                  "The value of element \"%s\" is improperly formatted or out of the range (%s,%s).", sVal, min, max);
         return dVal;
      }
      return defaultVal;
   }

   
   //-------------------------------------------
   // API FOR BACKGROUND INITIALIZATION
   //-------------------------------------------
 
   Lock initLock = null;
   Condition initCondition = null;
   Exception initException = null;
   Thread backgroundInitThread = null;
   
   /**
    * Start the background initialization thread.
    * 
    * @param runnableObj
    */
   protected void startBackgroundInitialization(Runnable runnableObj) {
      // The lock and condition are created before the thread starts. That way isInitializing() is
      // already true, and checkInitialized already blocks, by the time the runnable begins.
      initLock = new ReentrantLock();
      initCondition = initLock.newCondition();
      backgroundInitThread = new Thread(runnableObj);
      backgroundInitThread.start();
   }
   
   /**
    * Mark complete the background initialization so jobs can be processed.
    */
   public synchronized void endBackgroundInitialization() {
      // Requires startBackgroundInitialization to have run, so that initLock and initCondition
      // exist. The field is cleared while the lock is held and before signalAll. That order lets
      // waiters in checkInitialized see initLock == null when they wake.
      Lock tmpLock = initLock;
      try {
         tmpLock.lock();
         initLock = null;
         initCondition.signalAll();
         backgroundInitThread = null;
      }
      finally {
         tmpLock.unlock();
      }
   }
   
   /**
    * Try to cleanly close down the background thread. This does NOT gurantee the thread was stopped,
    * but an interrupt to a background initialization thread will cause it to throw an exception and come to a hault.
    */
   public synchronized void closeBackgroundInitialization() {
      // This only sets the interrupt flag. The thread stops when it next calls
      // setCurInitializationProgress or setInitializationMessage, or when it reaches a blocking
      // call that reacts to interrupts.
      if(backgroundInitThread != null)
         backgroundInitThread.interrupt();
   }
   
   /**
    * Wait for any background initialization to finish, and throw if it failed.
    * @throws AspireException
    */
   public void checkInitialized() throws AspireException {
      // The lock is copied into a local first because endBackgroundInitialization sets the field
      // to null. Unlocking through the local still releases the same lock that was taken. If no
      // background initialization was ever started, the lock is null and only the stored exception
      // is checked.
      final Lock tmpLock = initLock;
      if(tmpLock != null) {
         try {
            tmpLock.lock();
            // This loops rather than waiting once, so a wakeup before endBackgroundInitialization
            // has cleared initLock goes back to waiting. The loop ends only after the field is
            // null.
            while(initLock != null)
               initCondition.await();
         } catch (InterruptedException e) {
            throw new AspireException(this, "ComponentImpl.interrupted-while-waiting-for-initialize", e,
                  "Job was interrupted while waiting for initialization.");
         }
         finally{
            tmpLock.unlock();
         }
      }
      
      // This is reached both after waiting and when no background thread exists. Any exception
      // recorded by setInitializationException makes every later call throw, wrapping that
      // exception.
      if(initException != null)
         throw new AspireException(this, "ComponentImpl.component-init-error", initException,
               "Component had initialization error. Jobs cannot be run through it."); 
   }
   
   /**
    * Set an exception received during initialization.
    * @param e
    */
   public void setInitializationException(Exception e) {
      // Storing the exception does not end initialization by itself. isInitializing() stays true
      // until endBackgroundInitialization is called.
      initException = e;
      error(e, "Error received while initializing component with background thread");
   }
   
   public Exception getInitializationException() {
      return initException;
   }
   
   /**
    * Test to see if the background init() is occurring in the background.
    * @return
    */
   public boolean isInitializing() {
      return initLock != null;
   }
   
   
   long maxValue = 0;
   
   public void setMaxInitializationProgress(long maxValue) {
      this.maxValue = maxValue;
   }
   
   public long getMaxInitializationProgress() {
      return maxValue;
   }
   
   long curValue = 0;
   public void setCurInitializationProgress(long curValue) throws AspireException{
      // Run on the initialization thread, this is one of the points where an interrupt from
      // closeBackgroundInitialization is noticed.
      if(Thread.currentThread().isInterrupted()) {
         setInitializationMessage("Initialization Thread Interrupted");
         throw new AspireException(this, "ComponentImpl.initialization-thread-interrupted", 
               "The initialization thread has been interrupted, so it is shutting down.");
      }
      this.curValue = curValue;
   }
   
   public long getCurrentInitializationProgress() {
      return curValue;
   }
   
   String initMsg = null;
   
   /**
    * Used as a status message for what the background thread is doing. 
    * 
    * Also is used to check whether the thread has been interrupted, so we can exit the init()
    * thread quickly.
    * 
    * @param fmt
    * @param args
    * @throws AspireException
    */
   public void setInitializationMessage(String fmt, Object ... args) throws AspireException {
      // Thread.interrupted() clears the interrupt flag as it tests it.
      // setCurInitializationProgress uses isInterrupted(), which leaves the flag set. Both throw
      // so that the init runnable stops at its next progress or message update after
      // closeBackgroundInitialization.
      if(Thread.interrupted()) {
         initMsg = "Initialization Thread Interrupted";
         throw new AspireException(this, "ComponentImpl.initialization-thread-interrupted", 
               "The initialization thread has been interrupted, so it is shutting down.");
      }
      initMsg = String.format(fmt, args);
   }
   
   public String getInitializationMessage() {
      return initMsg;
   }
   
   @Override
   public BranchCallback getBranchCallback(){
      return branchCallback;
   }
   
   @Override
   public void setBranchCallback(BranchCallback branchCallback){ 
      this.branchCallback=branchCallback;
   }
   
   public Map<WriterType, ALogWriter> getLoggers() {
      return loggers;
   }
}
