/*
 * Base state for a bundle description: the OSGi id, the jar location, the owning repository with
 * its repository data, and an update flag. The lifecycle methods here (update, load, start, stop,
 * close, setReady) do nothing and are overridden by subclasses. checkForUpdate asks the repository
 * and caches its answer in the flag. copyFromRepositoryInfo pulls location, data, dependencies and
 * version from a bundle description the repository produced. addStatus serialises this state,
 * writing each optional part only when it is set.
 */
package com.tallanix.aspire.bundle;

import com.tallanix.aspire.framework.BundleInfo;
import com.tallanix.aspire.framework.MavenInfo;
import com.tallanix.aspire.repository.Repository;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogger;

import org.osgi.framework.BundleContext;

/**
 * The BundleInfo class contains a description of a Bundle - essentially details
 * required to download and install the bundle and to load it properly.
 */
public class BaseBundleInfo extends BundleInfo{
  /**
   * Marks a bundle that has not been loaded. Subclasses replace it through the package-scope
   * setId, for example AppBundleInfo.load, which takes values from a counter starting at 1000001.
   */
  static final int BUNDLE_NOT_LOADED_ID = -1;
  long id = BUNDLE_NOT_LOADED_ID;
  String location = null;

  Object repositoryData = null;
  Repository repository;
  boolean updateAvailable;

  public BaseBundleInfo(){
  }
  
  public BaseBundleInfo(String mavenCoordinates) throws AspireException{
    super( mavenCoordinates );
  }
  
  public BaseBundleInfo(MavenInfo mavenInfo) throws AspireException{
    super( mavenInfo );
  }

  /**
   * The base version reports no update and never contacts the repository.
   */
  public boolean update(ALogger logger, BundleContext bc) throws AspireException{
    return false;
  }

  public boolean checkForUpdate() throws AspireException{
	  // Needs repository to be set first, through setRepository or copyFromRepositoryInfo, because
	  // it is dereferenced here directly.
	  setUpdateAvailable( repository.checkForUpdate(this) );
	  return isUpdateAvailable();
  }

  public void load( BundleContext bc) throws AspireException{
	  // Subclasses should override this if anything is required
  }
  
  public void start(BundleContext bc) throws AspireException{
	  // Subclasses should override this if anything is required
  }

  public void stop(BundleContext bc) throws AspireException{
	  // Subclasses should override this if anything is required
	  }

  // Copy the repository details from the given bundle
  public void copyFromRepositoryInfo(BaseBundleInfo repositoryBundle, Repository rep){
    setRepository( rep );
    setLocation( repositoryBundle.getLocation() );
    setRepositoryData( repositoryBundle.getRepositoryData() );
    setDependencies( repositoryBundle.getDependencies() );
    // The repository's version replaces whatever version this object held.
    setVersion(repositoryBundle.getVersion());
  }

  @Override
  public void setMavenCoordinates(String mavenCoordinates) throws AspireException{
    super.setMavenCoordinates( mavenCoordinates );
  }

  public long getId(){ return id; }
  // Package scope
  void setId(long id){ this.id = id; }

  public String getLocation(){ return location; }
  public void setLocation(String location){
    this.location = location;
  }

  @Override
  public void setArtifactId(String artifactId){
    super.setArtifactId(artifactId);
  }

  @Override
  public void setMavenInfo(MavenInfo mavenInfo){
    super.setMavenInfo(mavenInfo);
  }

  public Object getRepositoryData(){ return repositoryData; }
  public void setRepositoryData(Object repositoryData){ this.repositoryData = repositoryData; }

  public Repository getRepository(){ return repository; }
  public void setRepository(Repository repository){ this.repository = repository; }

  public boolean isUpdateAvailable(){ return updateAvailable; }
  public void setUpdateAvailable(boolean updateAvailable){
    this.updateAvailable = updateAvailable;
  }


  public void setReady(){ }
  public void close(){ }

  public boolean needDependencies(){ return false; }

  ////////////////////////////////////////////////////////////////
  // Serialization routines
  @Override
  public AspireObject addStatus( AspireObject status) throws AspireException{
    AspireObject ao = super.addStatus( status );

    //osgi specific data - id
    if (id != BUNDLE_NOT_LOADED_ID ){
      // Written only after a load has set the id, e.g. id 1000001 gives attribute id="1000001".
      ao.setAttribute( "id", String.valueOf(id) );
    }
    
    //update-specific information
    if ( updateAvailable ){
    	ao.setAttribute("updateAvailable", "true");
    }

    // repository id and type
    if ( repository != null ){
      // Both values go through String.valueOf, so the repository's id and type are written as
      // text.
      ao.setAttribute( "repositoryId", String.valueOf(repository.getId()) );
      ao.setAttribute( "repositoryType", String.valueOf(repository.getType()) );
    }

    // repository specific data - location
    if ( location != null ){
      // Location is added with add rather than setAttribute, unlike the other fields.
      ao.add( "location", location );
    }

    return ao;
  }


}
