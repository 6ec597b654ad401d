package com.tallanix.aspire.framework.utilities;

import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.AXPathFactory;
import com.tallanix.aspire.framework.ComponentImpl;
import com.tallanix.aspire.framework.Predicate;
import com.tallanix.aspire.services.AXPath;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.ComponentFactory;
import com.tallanix.aspire.services.ServiceUtils;
import com.tallanix.aspire.services.logging.ALogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Element;

/**
 * This class provides a few general utility functions for use in Aspire
 *
 */
public class Utilities 
{
  /**
   * This is the fallback implementation that getApplicationFromClass loads by name when no
   * application service is tracked.
   */
  private static String APPLICATION_CLASS = "com.tallanix.aspire.application.AspireApplicationImpl";
  private static ServiceTracker aspireApplicationTracker = null;

  private static String aspireHome = null;
  private static String aspireLogDir = null;
  
  /**
   * System property to indicate to the services framework
   * and the logging framework that we running with a console and
   * not with file I/O.
   */
  private static final boolean consoleMode = System.getProperty("com.tallanix.aspire.console", "false").
    toLowerCase().equals("true");

  /**
   * The flag is read once when the class loads. Any letter case of "true" enables it; anything
   * else, or an unset property, leaves it false.
   */
  public static boolean consoleMode() { return consoleMode; }

  /**
   * System property to indicate that we are running on
   * a Windows OS.
   */
  private static final boolean isWindows = 
    System.getProperty("os.name", "unknown").
    toLowerCase().startsWith("windows");

  public static boolean isWindows() { return isWindows; }

  /**
   * System property to indicate that we are running on
   * a 64 bit OS.
   */
  private static final boolean is64bit = 
    System.getProperty("sun.arch.data.model", "unknown").equals("64");
  
  /**
   * JVMs that do not set "sun.arch.data.model" report false.
   */
  public static boolean is64bit() { return is64bit; }

  
  /**
   * Obtain the AspireApplication service
   * 
   * @param bc "this" osgi.BundleContext to be used to track down the service
   * @return the AspireApplication, or null if it can't be found
   * @throws AspireException
   */
  @SuppressWarnings("boxing")
  public static AspireApplication getApplication(BundleContext bc) throws AspireException 
  {
    // The tracker is created once and kept in a static field, so only the first context passed in
    // is ever used. Until some call supplies a non-null context, calls without one (including
    // getApplication()) return null.
    if (aspireApplicationTracker == null) 
    {
      if (bc == null) 
      {
        return null;
      }
      // Matches factory services whose aspireFactory or aspireArtifactId is "aspire-application".
      aspireApplicationTracker = ServiceUtils.getServiceTracker(bc, null, 
                                                                new String[] { String.format(
                                                                  "(&(aspireType=%s)(|(aspireFactory=%s)(aspireArtifactId=%s)))", 
                                                                  "factory", "aspire-application", "aspire-application") });
    }

    ComponentFactory appCF = (ComponentFactory)aspireApplicationTracker.getService();
    // When no service is present, the tracker gives null, which fails the instanceof test, so null
    // is returned rather than thrown.
    if ( appCF instanceof AspireApplication )
    {
    	return (AspireApplication) appCF;
    }
    else
    {
    	return null;
    }
  }

  public static AspireApplication getApplication() throws AspireException 
  {
    return getApplication(null);
  }
  
  /**
   * Obtains the running instance of the AspirApplication
   * @return returns the running instance of the AspirApplication
   * @throws AspireException Thrown if it can't find the application
   */
  public static AspireApplication getApplicationFromClass() throws AspireException
  {
	 // The tracked service is preferred. The fallback below creates a new instance through the
	 // public no-arg constructor on every call rather than reusing one.
	 AspireApplication appFromTracker = getApplication();
	 if ( appFromTracker != null )
	 {
		 return appFromTracker;
	 }
	  
	  try 
	  {
		Class<?> aspireAppClass;
		aspireAppClass = Class.forName(APPLICATION_CLASS);
		return (AspireApplication) aspireAppClass.newInstance(); 
		
	  } catch (ClassNotFoundException e) 
	  {
		  throw new AspireException(
				  "aspire.framework.Utilities.cannot-get-application", 
				  e,
				  "AspireApplication implementation cannot be found");
	  } catch (InstantiationException e) {
		  throw new AspireException(
				  "aspire.framework.Utilities.cannot-get-application", 
				  e,
				  "AspireApplication implementation cannot be instantiated");
	  } catch (IllegalAccessException e) {
		  throw new AspireException(
				  "aspire.framework.Utilities.cannot-get-application", 
				  e,
				  " AspireApplication implementation cannot be instantiated");
	  }
  }
  
  
  /**
   * Obtain an instance of the ALogger service
   * @throws AspireException 
   */
  public static ALogger getApplicationLogger() throws AspireException {
    AspireApplication app = getApplication();
    return app == null ? null : app.getLogger();
  }

  public static void closeApplictionTracker() 
  {
    if (aspireApplicationTracker != null) 
    {
      // An IllegalStateException from close is ignored so the static reference is still cleared,
      // and a later getApplication(bc) builds a new tracker.
      try { aspireApplicationTracker.close(); } catch (java.lang.IllegalStateException ise) { /* nop */ }
      aspireApplicationTracker = null;
    }
  }

  public static void reset() 
  {
  	// Clearing the cached home and log directory makes the next getter call re-read the system
  	// properties.
  	closeApplictionTracker();
    aspireHome = null;
    aspireLogDir = null;
  }

  /**
   * Returns a new list, in the original order, holding only the elements the predicate accepts;
   * the input list is not changed.
   */
  public static <T> List<T> filterList(List<T> list, Predicate<T> predicate) {
    List<T> result = new ArrayList<T>();
    for (T element : list) {
      if (predicate.filter(element)) {
        result.add(element);
      }
    }
    return result;
  }

  /**
   * Write the settings.xml file out to disk, backing up the existing one.
   * @param settingsFile
   * @param settings
   * @throws AspireException 
   */
  public static void writeSettingsFile(File settingsFile, AXML settings) throws AspireException 
  {
    // The backup runs first, so if it throws, the settings file is left untouched.
    backupSettingsFile(settingsFile);
    settings.write(settingsFile, true, false);
  }
  
  /**
   * Remove an autoStart application from the settings.xml file
   * 
   * @param id The id of the application to remove (int).
   * @throws AspireException 
   */
  public static void removeAutoStart(File settingsFile, int id) throws AspireException {
    AXML settings = new AXML(settingsFile);
    Element app = getAutoStartApplication(settings, id);
    if (app == null) {
      // Removing an id that is not present is an error, not a no-op.
      throw new AspireException("aspire.framework.utilities.Utilities.application-not-found",
                                "Couldn't find application with id=%d in settings.xml (%s)", id, settingsFile.getAbsolutePath());
    }
    // Remove it
    app.getParentNode().removeChild(app);
        
    writeSettingsFile(settingsFile, settings);
  }

  private static Element getAutoStartApplication(AXML settings, int id) throws AspireException {
    // Matches only an application element directly under /settings/autoStart whose id attribute
    // equals the decimal id.
    String xP = String.format("/settings/autoStart/application[@id='%d']", id);
    AXPath appXP = AXPathFactory.newInstance(xP);
    return appXP.getElement(settings.getMyElement());
  }

  /**
   * Add an autosstart application.
   * 
   * @param id
   * @param locationS
   * @param applicationName
   * @param properties A hash mapping property names to values to add as properties (null OK)
   * @throws AspireException 
   */
  public static void addAutoStart(File settingsFile, int id, String locationS, String applicationName, Map<String, String> properties) throws AspireException {
    AXML settings = new AXML(settingsFile);
    Element app = getAutoStartApplication(settings, id);
    // Ids must be unique; adding an existing id fails before anything is written.
    if (app != null) {
      throw new AspireException("aspire.framework.utilities.Utilities.duplicate-application-id",
                                "An application with id=%d already exists in settings.xml (%s)", id, settingsFile.getAbsolutePath());
    }
    // Strip a leading "/" from the name
    if (applicationName != null && applicationName.startsWith("/")) {
      applicationName = applicationName.substring(1);
    }
    // The autoStart section is created on first use.
    Element as = settings.get("autoStart");
    if (as == null) {
      as = settings.add("autoStart");
    }
    app = AXML.add(as, "application");
    app.setAttribute("id", String.valueOf(id));
    app.setAttribute("config", locationS);
    // The name attribute is left out when the name is null or empty.
    if (! StringUtilities.isEmpty(applicationName)) {
      app.setAttribute("name", applicationName);
    }
    
    if (properties != null) {
      // A non-null but empty map still writes an empty properties element. Each entry becomes a
      // property element whose name attribute is the key and whose text is the value.
      Element props = AXML.add(app, "properties");
      for (Map.Entry<String, String> e : properties.entrySet()) {
        AXML.add(props, "property", e.getValue()).setAttribute("name", e.getKey());
      }
    }
    
    writeSettingsFile(settingsFile, settings);
  }

  public static void backupSettingsFile(File settingsFile) throws AspireException {
    // The backup sits beside the file with ".bak" appended. It is overwritten on each call, so
    // only the latest previous version is kept.
    File backupFile = new File(settingsFile.getAbsoluteFile() + ".bak");
    FileReader reader = null;
    FileWriter writer = null;
    try {
      reader = new FileReader(settingsFile);
      writer = new FileWriter(backupFile);
      FileUtilities.copyStream(reader, writer);
    } catch (FileNotFoundException e) {
      throw new AspireException("aspire.framework.utilities.Utilities.file-not-found",
                                e,
                                "Couldn't find file while backing up settings.xml (%s)",
                                settingsFile.getAbsoluteFile());
    } catch (IOException e) {
      throw new AspireException("aspire.framework.utilities.Utilities.io-exception",
                                e,
                                "IO Exception while backing up settings.xml");
    } finally {
      // Both streams are closed here whether or not the copy succeeded.
      try {
        if (reader != null) {
          reader.close();
        }
        if (writer != null) {
          writer.close();
        }
      } catch (IOException e) {
        throw new AspireException("aspire.framework.utilities.Utilities.io-exception",
                                  e,
                                  "IO Exception while closing files after backing up settings.xml");
      }
    }
  }
  
  /**
   * Load the XML for the component's DXF form-editing template.
   * 
   * This is typically <appBundle>/dxf/appBundle.xml
   * 
   * @param is the template stream, closed when done
   * @param result receives an error message if loading fails
   * @return the template, or null if the stream is null or can't be read
   * @throws AspireException 
   */
  public static AXML loadDXFTemplate(InputStream is, AspireObject result) throws AspireException {
    // The stream is closed in the finally block on every path, including the returns that give
    // null; errors on close are ignored.
    try {
      if (is == null) {
        return null;
      }

      AXML templateXml = null;
      try {
        templateXml = new AXML(new InputStreamReader(is, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        ComponentImpl.addErrorMessagePlusExceptionToResult(result,
                                                           e,
                                                           "Unable to load the XML for the component's DXF form-editing template /dxf/appBundle.xml) into memory.");
        return null;
      }
      return templateXml;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
  }
  
  /**
   * GEt the settings file by looking at the settings file
   * from the specific setting, then a host specific setting, and 
   * then the default settings.xml location.
   * @return the settings file
   * @throws AspireException 
   */
  public static File getSettingsFile() throws AspireException 
  {
    // Lookup order is: the file named by the settings property, then
    // config/settings.<hostname>.xml under the home property, then config/settings.xml there. A
    // named file that does not exist is skipped rather than reported.
    File settingsF = null;

    // Specific setting file as system property
    String settingsPath = System.getProperty("com.tallanix.aspire.settings");
    if (settingsPath != null) 
    {
      settingsF = new File(settingsPath);
      if (settingsF != null && ! settingsF.exists()) 
      {
        settingsF = null;
      }
    }

    // Relative to home
    String homePath = System.getProperty("com.tallanix.aspire.home");
    String hostName = null;
    if (homePath != null) 
    {
      // Fix the path
      if (homePath.endsWith("/") || homePath.endsWith("\\")) {
        // One trailing separator is dropped so the "/config" suffix does not double it:
        // "/opt/aspire/" becomes "/opt/aspire".
        homePath = homePath.substring(0, homePath.length()-1);
      }

      // With host name
      try 
      {
        // The host name is looked up even when a file was already found. A failed lookup only
        // skips the host-specific candidate.
        hostName = InetAddress.getLocalHost().getHostName();
        if (settingsF == null) 
        {
          settingsF = new File(homePath + "/config/settings." + hostName + ".xml");
          if (settingsF != null && ! settingsF.exists()) 
          {
            settingsF = null;
          }
        }
      } catch (UnknownHostException e) 
      {
        // nop
      }

      // Without host name
      if (settingsF == null) 
      {
        settingsF = new File(homePath + "/config/settings.xml");
        if (settingsF != null && ! settingsF.exists()) {
          settingsF = null;
        }
      }
    }

    if (settingsF == null) 
    {
      // The message lists each source that was tried, or states that its property was unset.
      throw new AspireException("aspire.framework.utilities.Utilities.no-settings", 
                                "Unable to locate the Aspire Settings File. %s%sThe preferred method is to set the java system property (%s) on the JVM for the Aspire home directory.",
                                ((settingsPath != null) ? (
                                                           "Tried the settings path (" + settingsPath
                                                           + ") from the settings property (" + "com.tallanix.aspire.settings" + "). "
                                                           ) : ("Settings property not set. " ) ),
                                ((homePath != null) ? (
                                                       "Tried /config/settings.xml " 
                                                       + ((hostName != null) ? ( "and /config/settings." + hostName + ".xml " ) : "" )  
                                                       + "under the Aspire Home path (" + homePath
                                                       + ") from the Aspire Home property (" + "com.tallanix.aspire.home" + "). "
                                                       ) : ("Aspire Home property not set. ") ), 
                                                       "com.tallanix.aspire.home");
    }

    return settingsF;
  }
  
  /**
   * Get the "properties" section for global settings
   * @return Map <String, String> of property names/values
   * @throws AspireException 
   */
  public static Map<String, String> getSettingsProperties() throws AspireException
  {
  	Map<String, String> properties = null;
  	
  	// Any failure, including a missing settings file, yields null instead of an exception, so
  	// callers must check for null.
  	try
  	{
  		File settingsF = getSettingsFile();  //Find the file
  	
  		AXML xml = new AXML(settingsF); //Read it up 
  		properties = PropertyUtilities.loadConfigProperties(xml.getMyElement());  //And load it
  	}
  	catch(Exception e)
  	{
  		properties = null;
  	}
  	
  	return properties;
  }
  
  /**
   * Adds a property to the properties section of the settings file
   * @param settingsFilePath the path to the settings file on disk
   * @param propertyName the name of the property
   * @param value the value of the property
   * @throws AspireException 
   */
  public static void addPropertyToSettingsFile(String settingsFilePath, String propertyName, String value) throws AspireException {
    
    // Unlike writeSettingsFile, this rewrites the file in place without making a .bak copy. Only
    // IOException is wrapped; other exceptions propagate as thrown.
    try{
      File settingsFile = new File(settingsFilePath);
      FileReader settingsReader = new FileReader(settingsFile);
      AspireObject settings;
      try {
        settings = AspireObject.createFromXML(settingsReader);
      } finally {
        settingsReader.close();
      }
      
      //Now get the properties
      AspireObject properties = settings.get("properties");
      if (properties == null) {
        properties = settings.add("properties");
      }
      
      //Now walk through the properties looking to see if this property already exists
      List<AspireObject> propertyList = properties.getChildren();
      AspireObject propertyToUse = null;
      for(AspireObject property : propertyList)
      {
        // Children without a name attribute are skipped, and only the first child with a matching
        // name is updated.
        if(property.getAttribute("name") != null)
        {
          if(property.getAttribute("name").equals(propertyName))
          {
            propertyToUse = property;
            break;
          }
        }
      }
      
      if(propertyToUse == null)
      {
        //This is a new property, we need to add to the file
        properties.add("property", value).setAttribute("name", propertyName);        
      }
      else
      {
        //This is an existing property, the new value replaces its content
        propertyToUse.setContent(value);
      }
      
      //Lastly we need to write back to disk
      FileWriter fileWriter = new FileWriter(settingsFile);
      try {
        settings.writeXml(fileWriter, AspireObject.PRETTY);
      } finally {
        fileWriter.close();
      }
      
    } catch(IOException e){
      throw new AspireException("com.tallanix.aspire.framework-cannot-add-property-to-settings-file",
      e, "Failed to add property %s with value %s to settings file.", propertyName, value);
    }
  }
  

    
  public static AspireObject addErrorToResult(AspireObject result, Exception e, String type, String formatMsg, Object ... args) throws AspireException
  {
    // Everything added between push and pop, including the code attribute, lands on the new error
    // element inside result. The result itself is returned for chaining.
    result.push("error");
    result.add("type", type);

    if(e != null)
    {
      if ( e instanceof AspireException ) {
        result.setAttribute("code", ((AspireException)e).getCode());
      }
      
      if ( e.getMessage() != null ) {
        result.add("detail", e.getMessage());
      }
      
      StringWriter swTrace = new StringWriter();
      PrintWriter pw = new PrintWriter(swTrace);  
      // The full stack trace is captured as text in a trace child.
      e.printStackTrace(pw);
      result.add("trace", swTrace.toString());
    }
    
    // formatMsg is passed to String.format, so a literal percent sign must be written as "%%".
    result.add("message", String.format(formatMsg, args));
    result.pop();
    
    return result;
  }
  
  public static String getAspireHome() 
  {
    // The home is resolved once and cached until reset(). Order is: the home system property, then
    // the application's home, then ".". A null application makes the call throw; that exception is
    // caught, so resolution falls through to ".".
    if (aspireHome == null) 
    {
      aspireHome = System.getProperty("com.tallanix.aspire.home");
      try 
      {
        if (aspireHome == null) 
        {
          aspireHome = getApplication().getAspireHome();
        }
      } catch (Exception e) {
        // nop
      }
      if (aspireHome == null) 
      {
        aspireHome = "."; 
      } else if (aspireHome.endsWith("/") || aspireHome.endsWith("\\")) 
      {
        // One trailing separator is removed so callers can append "/log" and similar: "C:\aspire\"
        // becomes "C:\aspire".
        aspireHome = aspireHome.substring(0, aspireHome.length()-1);
      }
    }
    return aspireHome;
  }

  public static String getAspireLogDir() 
  {
    if (aspireLogDir == null) 
    {
      aspireLogDir = System.getProperty("com.tallanix.aspire.log.directory");
      if (aspireLogDir == null) 
      {
        // Without the log property, this follows the home resolution; for example, home
        // "/opt/aspire" gives "/opt/aspire/log".
        aspireLogDir = getAspireHome() + "/log"; 
      } else if (aspireLogDir.endsWith("/") || aspireLogDir.endsWith("\\")) 
      {
        aspireLogDir = aspireLogDir.substring(0, aspireLogDir.length()-1);
      }
    }
    return aspireLogDir;
  }


}
