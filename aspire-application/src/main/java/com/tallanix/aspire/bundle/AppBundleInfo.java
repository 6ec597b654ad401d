package com.tallanix.aspire.bundle;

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
 * The AppBundleInfo class contains a description of an app bundle - essentially details
 * required to fetch the bundle and unpack it into the local app bundle cache.
 */
public class AppBundleInfo extends BaseBundleInfo{
  private static final String APP_BUNDLE_HOME_DIR = "cache/appbundles";
  /**
   * Ids handed out by load() are shared across all app bundles and start above ID_BASE. The first
   * load gets 1000001, the next 1000002.
   */
  private static final long ID_BASE = 1000000;
  private static AtomicLong id = new AtomicLong(ID_BASE);
  /**
   * Component instances created from this bundle. update() unregisters and re-registers every
   * entry, so instances must be added and removed through the synchronized methods below.
   */
  LinkedList<AppBundleInstanceInfo> instances;
  private String homeDir = null;

  /**
   * Create an AppBundleInfo - this must be followed by calls to initialize it.
   */
  public AppBundleInfo(){
  }

  /**
   * Create a AppBundleInfo based on the MavenCoordinates of the app bundle
   * @param mavenCoordinates to use for this bundle
   * @throws AspireException 
   */
  public AppBundleInfo(String mavenCoordinates) throws AspireException{
    super(mavenCoordinates);
    setType(BundleType.AppBundle);
  }

  public AppBundleInfo(MavenInfo mavenInfo) throws AspireException{
	    super(mavenInfo);
	    setType(BundleType.AppBundle);
	  }
  /**
   * Create an App BundleInfo based on the MavenCoordinates and a root file location
   * @param mavenCoordinates
   * @param aspireHome
   * @throws AspireException 
   */
  public AppBundleInfo(String mavenCoordinates, String aspireHome) throws AspireException{
    super(mavenCoordinates);
    setType(BundleType.AppBundle);
    setHomeDir(aspireHome);
  }

  public AppBundleInfo(MavenInfo mavenInfo, String aspireHome) throws AspireException{
	    super(mavenInfo);
	    setType(BundleType.AppBundle);
	    setHomeDir(aspireHome);
	  }
  /**
   * A null home means the current directory. For example, home "/opt/aspire" and coordinates
   * g:a:1.0 give "/opt/aspire/cache/appbundles/g/a/1.0". Without Maven info the path stops at
   * cache/appbundles.
   */
  private void setHomeDir(String home){
    if ( home == null ){
      home = ".";
    }
    homeDir = home + "/" + APP_BUNDLE_HOME_DIR;
    MavenInfo mi = getMavenInfo();
    if ( mi != null ){
      homeDir += "/" + mi.getGroupId()+"/"+mi.getArtifactId()+"/"+mi.getVersion();
    }
  }

  // Copy the repository details from the given bundle
  public void copyFromRepositoryInfo(AppBundleInfo repositoryBundle, Repository rep){
    super.copyFromRepositoryInfo(repositoryBundle, rep);
  }

  /**
   * Read in the POM file for this bundle -
   * the AppBundleInfo object MUST have the location value set BEFORE calling this function. 
   * @return true if pom file can be found and read
   * @throws AspireException 
   */
  public boolean readPOMFromJar() throws AspireException{
    return super.readPOMFromJar(getLocation(),BundleType.AppBundle);
  }

  @Override
  public void setReady(){ }
  @Override
  public boolean needDependencies(){ return false; }

  /**
   * Order matters: unregister all instances, wipe the cache directory, fetch from the repository,
   * unpack, then re-register. Wiping first keeps files that are no longer in the new jar from
   * lingering. If the wipe fails, the exception leaves every instance unregistered.
   */
  @Override
  public boolean update(ALogger logger, BundleContext bc) throws AspireException{
    // Make sure we have an actual bundle context before continuing
    if ( bc == null ){
      throw new AspireException("appBundleInfo.load", "Null bundle context" );
    }

    // cleanup & re-register
    LinkedList<AppBundleInstanceInfo> snapshot = null;
    synchronized ( this ){
      if ( instances != null ){
        snapshot = new LinkedList<AppBundleInstanceInfo>(instances);
      }
    }
    if ( snapshot != null ){
      for ( AppBundleInstanceInfo abi : snapshot ){
        String cPath = abi.getName();
        String coord = abi.getAppBundleInfo().getMavenCoordinates();
        // Unregister it temporarily
        logger.debug("Updating appBundle %s - unregistering component: %s", coord, cPath);
        Utilities.getApplicationFromClass().unregisterComponent( cPath );
      }
    }
    
    String appBundleDir = getHomeDir();
    if ( !FileUtilities.deleteDirectory( new File(appBundleDir) ) ){
    	throw new AspireException( "appBundleInfo.load-clear-cache", "Unable to clear appBundle cache directory %s", appBundleDir );
    }
    // The cache is unpacked whatever the repository reports. That status is returned only after
    // all instances are re-registered.
    boolean updateStatus = repository.update(this);
    unpackToCache();

    if ( snapshot != null ){
	    for ( AppBundleInstanceInfo abi : snapshot ){
	      String cPath = abi.getName();
	      String coord = abi.getAppBundleInfo().getMavenCoordinates();

		  // Re-register it
		  logger.debug("Updating appBundle %s - re-registering component: %s", coord, cPath);
	      // Split the component path at its last slash: "/a/b/c" gives parent "/a/b" and name "c";
	      // "/c" and "c" both give a null parent and name "c".
	      String sysName = null;
	      String parent = null;
	      int slashPos = cPath.lastIndexOf("/");
		  if ( slashPos < 0 ){
		    sysName = cPath;
		  } else{
		    sysName = cPath.substring(slashPos + 1);
		    if ( slashPos != 0 ){
		      parent = cPath.substring(0, slashPos);
		    }
		  }
		  
		  // Re-registration reuses the subtype and properties stored on the instance, and the home
		  // directory of the bundle the instance points at.
		  Utilities.getApplicationFromClass().registerAppBundleComponents( parent, sysName, abi.getSubType(), null, abi.getProperties(), abi.getAppBundleInfo().getHomeDir(), true );
    	}
    }
    setUpdateAvailable(false);
    return updateStatus;
  }

  @Override
  public void load(BundleContext bc) throws AspireException{
    // Make sure we have an actual connection to OSGi before continuing
    if ( bc == null ){
      throw new AspireException("appBundleInfo.load", "Null bundle context" );
    }
    unpackToCache();
    // The id is assigned only after a successful unpack, so a failed load leaves the id at -1.
    setId( id.incrementAndGet() );
  }

  @Override
  public void start(BundleContext bc) throws AspireException{
    // App Bundles don't have start actions
  }

  @Override
  public void stop(BundleContext bc) throws AspireException{
    // App Bundles don't have stop actions
  }


  public void close(BundleContext bc) throws AspireException{
    // App Bundles don't have close actions
  }

  /**
   * Get the root folder of the app bundle - replace this with the OSGi home
   * @return the app bundle home directory
   * @throws AspireException 
   */
  public String getHomeDir() throws AspireException {
    // If no home was given to a constructor, the directory falls back to one under the current
    // working directory.
    if ( homeDir == null ) setHomeDir(null);
    return homeDir;
  }
  
  
  /**
   * Accepted locations are "file:/..." (parsed as a URL, so percent escapes are decoded), "file:"
   * followed by a path (prefix stripped), or a plain path. Only the plain path is checked for
   * existence here. Any other missing file fails when the jar is opened.
   */
  private void unpackToCache() throws AspireException{
    JarFile jarFile = null;
    InputStream is = null;
    FileOutputStream fos = null;
    String appBundleDir = getHomeDir();

    try{
      File f = null;
      if ( location.startsWith("file:/") ){
        f = new File(new URL(location).toURI());
      } else if ( location.startsWith("file:") ){
        f = new File(location.substring(5));
      } else{
        f = new File(location);
        if ( !f.exists() ){
          throw new AspireException("AppBundleInfo.unpackToCache-file-doesn't-exist",
              "The jar file %s is either an unsupported URL protocol (the only one allowed currently is \"file:\") or simply missing (%s).",
              location, f.getAbsolutePath());
        }
      }
      jarFile = new JarFile(f);
      // Both sides are canonicalized, so entries containing ".." or reaching through symlinks are
      // compared by their resolved location.
      String basePath = new File(appBundleDir).getCanonicalPath();
      Enumeration<JarEntry> jarEnum = jarFile.entries();
      while ( jarEnum.hasMoreElements() ){
        JarEntry jarEntry = jarEnum.nextElement();
        File outFile = new File(appBundleDir+File.separator+jarEntry.getName());
        String outPath = outFile.getCanonicalPath();
        // The base directory itself is allowed, as is anything beneath it. A sibling such as
        // "appbundles2" does not pass, because the separator is required after the base.
        if ( !outPath.equals(basePath) && !outPath.startsWith(basePath + File.separator) ){
          throw new AspireException("AppBundleInfo.unpackToCache",
              "Jar entry %s resolves outside of the AppBundle directory (%s).", jarEntry.getName(), appBundleDir);
        }
        if ( jarEntry.isDirectory() ){
          if ( !outFile.exists() ){
            outFile.mkdirs();
            // The result of mkdirs is not used. Success is judged by checking the directory
            // afterwards.
            if ( !outFile.exists() && !outFile.isDirectory() ){
              throw new AspireException("AppBundleInfo.unpackToCache", "Failed to create directory (%s).", outFile.getAbsolutePath());
            }
          }
          continue;
        } else{
          File outDir = outFile.getParentFile();
          if ( outDir != null ){
            if ( !outDir.exists() ){
              outDir.mkdirs();
              if ( !outDir.exists() && !outDir.isDirectory() ){
                throw new AspireException("AppBundleInfo.unpackToCache", "Failed to create directory (%s).", outFile.getAbsolutePath());
              }
            }
          }
        }
        // Streams are nulled after closing so the finally block does not close them a second time.
        try{
          is = jarFile.getInputStream(jarEntry);
          fos = new FileOutputStream(outFile);
          while ( is.available() > 0 ){
            fos.write(is.read());
          }
          is.close();
          fos.close();
          is = null;
          fos = null;
        } catch ( Exception e ){
          throw new AspireException("AppBundleInfo.unpack", e,
              "Exception while extracting %s from %s (writing to %s)", jarEntry.getName(), jarFile.getName(), outFile.getAbsolutePath());
        }
      }
    } catch ( Exception e ){
      // Every failure, including the AspireExceptions thrown above, is wrapped once more here, so
      // callers always see this outer message.
      throw new AspireException("AppBundleInfo.unpackToCache", e,
          "Unable to unpack jarFile (%s) to AppBundle directory (%s).",location, appBundleDir
          );
    } finally{
      // Leftover handles are closed on failure. Errors while closing are ignored so they cannot
      // hide the original exception.
      try{
        if ( jarFile != null ){
          jarFile.close();
        }
        if ( fos != null ){
          fos.close();
        }
        if ( is != null ){
          is.close();
        }
      } catch ( IOException e ){}
    }
  }
  
  public synchronized void addAppBundleInstance( AppBundleInstanceInfo abi ){
    if ( instances == null ){
      instances = new LinkedList<AppBundleInstanceInfo>();
    }
    instances.add(abi);
  }

  public synchronized void removeAppBundleInstance( AppBundleInstanceInfo abi ){
    if ( instances != null ){
      instances.remove(abi);
    }
  }

  /**
   * This only forgets the instances. The unpacked cache directory stays on disk.
   */
  @Override
  public void close(){
    if ( instances != null ){
      instances.clear();
    }
  }

  @Override
  public AspireObject addStatus( AspireObject status) throws AspireException{
    AspireObject ao = super.addStatus(status);

    ao.setAttribute("isAppBundle", "true");
    
    // status via (optional) repository specific data
    if ( this.getRepository() != null ){
      this.getRepository().addStatusForBundle(ao, this);
    }
    return ao;
  }

  // Reset the id counter to its initial value
  public static void reset(){
    // Replaces the counter, so the next load() hands out ID_BASE + 1 again.
    id = new AtomicLong(ID_BASE);
  }

}
