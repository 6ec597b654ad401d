package com.tallanix.aspire.bundle;

import com.tallanix.aspire.framework.BundleInfo;
import com.tallanix.aspire.framework.MavenInfo;
import com.tallanix.aspire.framework.utilities.FileUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.repository.Repository;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.osgi.framework.BundleContext;

/**
 * App bundles are never installed into the OSGi runtime. Their jar is unpacked into a local cache
 * directory, and the application reads component resources from there.
 */
public class AppBundleInfo extends BaseBundleInfo
{
  private final static String APP_BUNDLE_HOME_DIR = "cache/appbundles";
  /**
   * id.incrementAndGet() is used, so the first app bundle gets id 1000001. After reset() it gets
   * 1000001 again.
   */
  private final static long ID_BASE = 1000000L;
  
  private static AtomicLong id = new AtomicLong(ID_BASE);
  
  LinkedList<AppBundleInstanceInfo> instances;
  
  private String homeDir = null;
  
  public AppBundleInfo()
  {
    super();
  }

  public AppBundleInfo(String mavenCoordinates)
    throws AspireException
  {
    super(mavenCoordinates);
    setType(BundleInfo.BundleType.AppBundle);
  }
  
  public AppBundleInfo(MavenInfo mavenInfo)
    throws AspireException
  {
    super(mavenInfo);
    setType(BundleInfo.BundleType.AppBundle);
  }
  
  public AppBundleInfo(String mavenCoordinates, String aspireHome)
    throws AspireException
  {
    super(mavenCoordinates);
    setType(BundleInfo.BundleType.AppBundle);
    setHomeDir(aspireHome);
  }
  
  public AppBundleInfo(MavenInfo mavenInfo, String aspireHome)
    throws AspireException
  {
    super(mavenInfo);
    setType(BundleInfo.BundleType.AppBundle);
    setHomeDir(aspireHome);
  }
  
  // Construct home directory
  private void setHomeDir(String home)
  {
    // With no home given, the cache is relative to the working directory.
    if(home == null) {
      home = ".";
    }
    // Example: home "/opt/a" with group g, artifact x and version 1.0 gives
    // "/opt/a/cache/appbundles/g/x/1.0". Without Maven info, the path stops at cache/appbundles.
    homeDir = home + "/" + APP_BUNDLE_HOME_DIR;
    MavenInfo mi = getMavenInfo();
    if (mi != null)
    {
      homeDir += "/" + mi.getGroupId() + "/" + 
                 mi.getArtifactId() + "/" + mi.getVersion();
    }
  }

  public void copyFromRepositoryInfo(AppBundleInfo repositoryBundle, Repository rep)
  {
    // Run the base first
    super.copyFromRepositoryInfo(repositoryBundle, rep);
  }

  public boolean readPOMFromJar() throws AspireException
  {
    return super.readPOMFromJar(getLocation(), BundleInfo.BundleType.AppBundle);
  }
  
  @Override
  public void setReady() { }
  
  @Override
  public boolean needDependencies()
  {
    // App Bundles are not loaded into the OSGi runtime and dependencies should 
    // not be processed (handled in application code)
    return false;
  }

  /**
   * The order matters. Components are unregistered, the old cache is deleted, the new version is
   * fetched and unpacked, and then the same components are registered again. Deleting first means
   * files removed from the new jar do not survive. A failed delete throws before anything is
   * fetched.
   */
  @Override
  public boolean update(ALogger logger, BundleContext bc) throws AspireException {
    if (bc == null)
    {
      throw new AspireException("appBundleInfo.load", "Null bundle context"); //$NON-NLS-1$
    }
    
    // Unregister any components
    LinkedList<AppBundleInstanceInfo> snapshot = null;
    synchronized(this) {
      if(instances != null) {
        snapshot = new LinkedList<AppBundleInstanceInfo>(instances);
      }
    }
    if(snapshot != null) {
      for(AppBundleInstanceInfo abi : snapshot) {
        String cPath = abi.getName();
        String coord = abi.getAppBundleInfo().getMavenCoordinates();
        logger.debug("Updating appBundle %s - unregistering component: %s", coord, cPath);
        Utilities.getApplicationFromClass().unregisterComponent(cPath);
      }
    }
    
    // Clear the cache directory
    String appBundleDir = getHomeDir();
    if(!FileUtilities.deleteDirectory(new File(appBundleDir))) {
      throw new AspireException("appBundleInfo.load-clear-cache", "Unable to clear appBundle cache directory %s", appBundleDir);
    }
    
    // Fetch the bundle from the repository that detected the new version
    boolean updateStatus = repository.update(this);
    
    // Re-unpack the bundle in the cache
    unpackToCache();
    
    // Re-register the components
    if(snapshot != null) {
      for(AppBundleInstanceInfo abi : snapshot) {
        String cPath = abi.getName();
        String coord = abi.getAppBundleInfo().getMavenCoordinates();
        logger.debug("Updating appBundle %s - re-registering component: %s", coord, cPath);
        String sysName=null;
        String parent = null;
        // Splits a component path into parent and name. "/a/b/c" gives parent "/a/b" and name "c".
        // Both "/c" and "c" give a null parent and name "c".
        int slashPos = cPath.lastIndexOf("/");
        if(slashPos < 0) { // no slash
          sysName = cPath;
        } else { 
          sysName = cPath.substring(slashPos+1);
          if(slashPos != 0) { // first char is not a slash (leading slash)
            parent = cPath.substring(0, slashPos);
          }
        }
        Utilities.getApplicationFromClass().registerAppBundleComponents(
            parent, sysName, abi.getSubType(), 
            null, abi.getProperties(), abi.getAppBundleInfo().getHomeDir(), true);
      }
    }
    
    // Reached only when every step above succeeded. Any exception leaves the update flag set.
    setUpdateAvailable(false);
    
    return updateStatus;
  }
  
  @Override
  public void load(BundleContext bc) throws AspireException
  {
    if (bc == null)
    {
      throw new AspireException("appBundleInfo.load", "Null bundle context"); //$NON-NLS-1$
    }
    
    // App bundles do not get actually installed into the OSGi runtime, they are 
    // just simply used by the application itself.  To do this, the bundle needs
    // to be extracted from the jar file and put into a local cache. Then the 
    // component properties can be loaded by the application and passed to the 
    // components so they can load their resources. Component bundles need to 
    // have a unique id, so the app bundle needs one too. 
    unpackToCache();
    
    // Generate a unique id
    setId(id.incrementAndGet());
  }

  @Override
  public void start(BundleContext bc) throws AspireException
  {
    // App bundles can't be started
  }

  @Override
  public void stop(BundleContext bc) throws AspireException 
  {
    // App bundles can't be started or stopped
  }

  public void close(BundleContext bc) throws AspireException {
    // Just like stop, this method is not used for appBundles
  }

  /**
   * @return the full path of the cache directory that the jar was unpacked in. 
   * @throws AspireException  
   */
  public String getHomeDir() throws AspireException
  {
    // Without a home directory from the constructor, the path is built lazily relative to ".".
    if (homeDir == null)
    {
      setHomeDir(null);
    }
    return homeDir;
  }
  
  private void unpackToCache() throws AspireException {
    JarFile jarFile = null;
    InputStream is = null;
    FileOutputStream fos = null;
    String appBundleDir = getHomeDir();
    try {
      // Get the jar file as a File
      File f = null;
      // A "file:/" location is parsed as a URL so that escapes are decoded. A bare "file:" prefix
      // (5 characters) is stripped. Only plain paths are checked for existence here; other
      // failures surface when the JarFile is opened.
      if(location.startsWith("file:/")) {
        f = new File(new URL(location).toURI());
      } else if(location.startsWith("file:")) {
        f = new File(location.substring(5));
      } else {
        f = new File(location);
        if(!f.exists()) {
          throw new AspireException("AppBundleInfo.unpackToCache-file-doesn't-exist", "The jar file %s is either an unsupported URL protocol (the only one allowed currently is \"file:\") or simply missing (%s).", location, f.getAbsolutePath());
        }
      }
      
      // Open the jar file
      jarFile = new JarFile(f);
      
      // Entries must stay inside the appBundle cache directory
      String basePath = new File(appBundleDir).getCanonicalPath() + File.separator;
      
      // Process all the files in the jar
      Enumeration<JarEntry> jarEnum = jarFile.entries();
      while(jarEnum.hasMoreElements()) {
        // OK: we've got a file for the appBundles, let's write it out to the cache directory
        JarEntry jarEntry = jarEnum.nextElement();
        
        // Construct the full path of the jar entry relative to the appBundle cache directory
        File outFile = new File(appBundleDir + File.separator + jarEntry.getName());
        if(!outFile.getCanonicalPath().startsWith(basePath)) {
          throw new AspireException("AppBundleInfo.unpackToCache", "Jar entry %s points outside of the AppBundle directory (%s).", jarEntry.getName(), appBundleDir);
        }

        // If the jar entry is a directory, we just create the directory and continue
        if(jarEntry.isDirectory()) {
          // Create directory
          if (!outFile.exists())
          {
            outFile.mkdirs();
            if (!outFile.exists() && !outFile.isDirectory())
            {
              throw new AspireException("AppBundleInfo.unpackToCache", "Failed to create directory (%s).", outFile.getAbsolutePath());
            }
          }
        } else {
          // Make sure that the directories leading up to the file exist
          File outDir = outFile.getParentFile();
          if(outDir != null && !outDir.exists()) {
            outDir.mkdirs();
            if(!outDir.exists() && !outDir.isDirectory()) {
              throw new AspireException("AppBundleInfo.unpackToCache", "Failed to create directory (%s).", outFile.getAbsolutePath());              
            }
          }
          
          // Copy the content of the file to the appBundle cache directory
          try {
            is = jarFile.getInputStream(jarEntry);
            fos = new FileOutputStream(outFile);
            while (is.available() > 0) {
              fos.write(is.read());
            }
            is.close();
            fos.close();
            fos = null;
            is = null;
          } catch(Exception e) {
            throw new AspireException("AppBundleInfo.unpack", e, "Exception while extracting %s from %s (writing to %s)", jarEntry.getName(), jarFile.getName(), outFile.getAbsolutePath());
          }
        }
      }
            
    } catch(Exception e) {
      // Every failure, including AspireExceptions thrown above, is wrapped again with the jar and
      // target directory.
      throw new AspireException("AppBundleInfo.unpackToCache", e, "Unable to unpack jarFile (%s) to AppBundle directory (%s).", location, appBundleDir);
      
    } finally {
      // make sure everything is closed and tidy
      try {
        if(jarFile != null) jarFile.close();
        if(fos != null) fos.close();
        if(is != null) is.close();
      } catch (IOException e) {}
    }
  }
 
  /**
   * Synchronized together with removeAppBundleInstance. The list is created on the first add.
   */
  public synchronized void addAppBundleInstance(AppBundleInstanceInfo abi) {
    if(instances == null) {
      instances = new LinkedList<AppBundleInstanceInfo>();
    }
    instances.add(abi);
  }
  
  public synchronized void removeAppBundleInstance(AppBundleInstanceInfo abi) {
    if(instances != null) {
      instances.remove(abi);
    }
  }

  @Override
  public void close()
  {
    // Forget the tracked app bundle instances
    if(instances != null) {
      instances.clear();
    }
  }

  @Override
  public AspireObject addStatus(AspireObject status) throws AspireException
  {
    // Run the base first
    AspireObject ao = super.addStatus(status);
    ao.setAttribute("isAppBundle", "true");
    
    // Get the aggregated component status
    if (getRepository() != null)
    {
      getRepository().addStatusForBundle(ao, this);
    }

    return ao;
  }
  
  public static void reset() {
    id = new AtomicLong(ID_BASE);
  }
}
