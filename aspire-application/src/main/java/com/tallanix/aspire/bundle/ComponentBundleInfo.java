package com.tallanix.aspire.bundle;

import com.tallanix.aspire.framework.MavenInfo;
import com.tallanix.aspire.repository.Repository;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * The BundleInfo class contains a description of a Bundle - essentially details
 * required to download and install the bundle and to load it properly.
 */
public class ComponentBundleInfo extends BaseBundleInfo{
  /**
   * Lifecycle: constructors and changes to the Maven identity give INITIALIZED, copying repository
   * info or setReady gives READY, a successful load or start gives RUNNING, and any recorded error
   * gives ERROR.
   */
  public enum Status{
    UNKNOWN,        // not initialized
    INITIALIZED,    // Initialized but has no jar file yet
    READY,          // Has jar file and is ready for OSGi (may or may not be loaded)
    RUNNING,        // Loaded and running
    ERROR           // Some error has occurred
  };
  
  Status status = Status.UNKNOWN;
  AspireException errorInfo = null;
  
  public ComponentBundleInfo(){
  }
  
  public ComponentBundleInfo(String mavenCoordinates) throws AspireException{
    super( mavenCoordinates );
    setStatus(Status.INITIALIZED);
    setType( BundleType.ComponentBundle);
  }
  public ComponentBundleInfo(MavenInfo mavenInfo) throws AspireException{
	    super( mavenInfo );
	    setStatus(Status.INITIALIZED);
	    setType( BundleType.ComponentBundle);
	  }

  /**
   * Update this bundle from its repository and restart it in OSGi
   * @param logger - for logging
   * @param bc - the OSGi bundle context for loading the bundle
   * @return the update status reported by the repository
   * @throws AspireException
   */
  @Override
  public boolean update(ALogger logger, BundleContext bc) throws AspireException{
	// The repository update runs before OSGi is touched, so a repository failure leaves the
	// running bundle as it was.
	boolean updateStatus = repository.update(this);

    // Relies on the id recorded by load(). If the bundle was never loaded, the id is -1, OSGi
    // finds no bundle, and the not-installed error is raised.
    long bundleId = getId();
    try{
      // Stop, update and restart the installed bundle
      Bundle b = bc.getBundle(bundleId);
      if ( b == null ){
        AspireException ae = new AspireException("aspire.application.ComponentBundleInfo.bundle-not-installed", "Unable to reload the bundle %d. OSGi returned null for the bundle pointer.", bundleId);
        setErrorInfo(ae);
        throw ae;
      }
      b.stop();
      // READY is set only after a successful stop. If update or start then throws, setErrorInfo
      // moves the status to ERROR.
      setStatus(Status.READY);
      b.update();
      b.start();
      setStatus(Status.RUNNING);
      setUpdateAvailable(false);
      return updateStatus;
    } catch (BundleException e){
      AspireException ae = new AspireException("aspire.application.ComponentBundleInfo.bundle-update-error", e, "Unable to update the bundle %d.", bundleId);
      setErrorInfo(ae);
      throw ae;
    }
  }
  
  /**
   * Install and start the bundle and set its status to "RUNNING"
   * @throws AspireException
   */
  @Override
  public void load( BundleContext bc) throws AspireException{
    try{
      // Install the bundle from its location
      Bundle b = bc.installBundle(this.getLocation());
      // The id is stored before start, so a bundle that installs but fails to start can still be
      // started or stopped later by id.
      setId(b.getBundleId());
      b.start();
      setStatus(Status.RUNNING);
    } catch ( Exception e ){
      AspireException ae = new AspireException( "aspire.application.ComponentBundleInfo.install-bundle-error", e, "Unable to install bundle %s from repository %s.", getLocation(), repository.toString() );
      setErrorInfo(ae);
      throw ae;
    }
  }

  /**
   * Start a bundle that's already installed
   */
  @Override
  public void start(BundleContext bc) throws AspireException{
    try{
      Bundle b = bc.getBundle(getId());
      b.start();
      setStatus(Status.RUNNING);
    } catch ( Exception e ){
      AspireException ae = new AspireException( "aspire.application.ComponentBundleInfo.start-bundle-error", e, "Unable to start bundle %s from repository %s.", getLocation(), repository.toString() );
      setErrorInfo(ae);
      throw ae;
    }
  }

  /**
   * Stop a bundle that's already installed and set its status to "READY"
   * @param bc
   * @throws AspireException
   */
  @Override
  public void stop(BundleContext bc) throws AspireException{
    try{
      Bundle b = bc.getBundle(getId());
      b.stop();
      setStatus(Status.READY);
    } catch ( Exception e ){
      AspireException ae = new AspireException( "aspire.application.ComponentBundleInfo.stop-bundle-error", e, "Unable to stop bundle %s from repository %s.", getLocation(), repository.toString() );
      setErrorInfo(ae);
      throw ae;
    }

  }

  // Copy the repository details from the given bundle
  public void copyFromRepositoryInfo(ComponentBundleInfo repositoryBundle, Repository rep){
    // A bundle with repository details has its jar location, so it is marked READY.
    super.copyFromRepositoryInfo( repositoryBundle, rep);
    setStatus(Status.READY);
  }


  @Override
  public void setMavenCoordinates(String mavenCoordinates) throws AspireException{
    // Any change to the Maven identity drops the status back to INITIALIZED until repository info
    // is copied in again.
    super.setMavenCoordinates(mavenCoordinates);
    setStatus(Status.INITIALIZED);
  }
  
  /**
   * Read in the POM file for this bundle -
   * the bundleInfo object MUST have the location value set BEFORE calling this function. 
   * @return true if pom file can be found and read
   * @throws AspireException 
   */
  public boolean readPOMFromJar() throws AspireException{
    return super.readPOMFromJar(getLocation());
  }

  @Override
  public void setArtifactId(String artifactId){
    super.setArtifactId(artifactId);
    setStatus(Status.INITIALIZED);
  }
  
  @Override
  public void setMavenInfo(MavenInfo mavenInfo){
    super.setMavenInfo(mavenInfo);
    setStatus(Status.INITIALIZED);
  }
  
  public Status getStatus(){ return status; }
  public void setStatus(Status status){
    this.status = status;
  }
  public AspireException getErrorInfo(){ return errorInfo; }
  /**
   * Recording an error always forces ERROR status.
   */
  public void setErrorInfo(AspireException errorInfo){
    this.errorInfo = errorInfo;
    setStatus(Status.ERROR);
  }

  @Override
  public void setReady(){ setStatus(Status.READY);}

  @Override
  public boolean needDependencies(){ return true; }

  /**
   * Stops and then uninstalls the bundle returned by bc.getBundle(getId()). If the stop fails, the
   * uninstall is never attempted.
   */
  public void close(BundleContext bc) throws AspireException {
    Bundle b = bc.getBundle(getId());
    if ( b == null ) {
      throw new AspireException("componentBundleInfo.close", "Null bundle");
    }
    
    try{
      b.stop();
    } catch (BundleException e) {
      throw new AspireException("componentBundleInfo.close", e, "Bundle exception while stopping bundle %d", b.getBundleId());
    }
    
    try{
      b.uninstall();
    } catch (BundleException e) {
      throw new AspireException("componentBundleInfo.close", e, "Bundle exception while uninstalling bundle %d", b.getBundleId());
    }
  }
  
  @Override
  public AspireObject addStatus( AspireObject status ) throws AspireException{
    // The status is always written. The error description is added only after a failure has been
    // recorded.
    AspireObject ao = super.addStatus( status );

    //Aspire bundle specific data - status, errorInfo
    ao.setAttribute( "status", this.status.toString());

    if ( errorInfo != null ){
      ao.add( "error", errorInfo.getDescription());
    }
    
    // status via (optional) repository specific data
    if ( this.getRepository() != null ){
      this.getRepository().addStatusForBundle(ao, this);
    }
    return ao;
  }

}
