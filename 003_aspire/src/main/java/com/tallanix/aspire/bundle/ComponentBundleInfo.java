/*
 * Tracks one component bundle through its life in the OSGi runtime, keeping a Status value and the
 * last recorded failure. load installs the jar from getLocation, stores the OSGi bundle id with
 * setId and starts it. start, stop, update and close then look the bundle up by that stored id, so
 * load has to run first. Failures in load, start, stop and update go through setErrorInfo, which
 * keeps the exception and sets ERROR. The coordinate setters reset status to INITIALIZED, and
 * addStatus reports the status and any recorded error description.
 */
package com.tallanix.aspire.bundle;

import com.tallanix.aspire.framework.BundleInfo;
import com.tallanix.aspire.framework.MavenInfo;
import com.tallanix.aspire.repository.Repository;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class ComponentBundleInfo extends BaseBundleInfo
{
  /**
   * Within this class, ERROR is reached only through setErrorInfo. setStatus is public, though, so
   * callers can set any value directly.
   */
  public enum Status {
    UNKNOWN,     // Constructed
    INITIALIZED, // Maven coordinates set
    READY,       // Fetched and ready to run
    RUNNING,     // Active in the OSGi runtime
    ERROR        // Unable to install/start the bundle
  };
  
  /**
   * Bundles built with the no-arg constructor stay UNKNOWN. The coordinate constructors and
   * setters move them to INITIALIZED.
   */
  Status status = Status.UNKNOWN;
  /**
   * Nothing in this class clears this field. addStatus therefore keeps reporting the last error
   * even after a later start sets RUNNING.
   */
  AspireException errorInfo = null;
  
  public ComponentBundleInfo()
  {
    super();
  }

  public ComponentBundleInfo(String mavenCoordinates)
    throws AspireException
  {
    super(mavenCoordinates);
    setStatus(Status.INITIALIZED);
    setType(BundleInfo.BundleType.ComponentBundle);
  }
  
  public ComponentBundleInfo(MavenInfo mavenInfo)
    throws AspireException
  {
    super(mavenInfo);
    setStatus(Status.INITIALIZED);
    setType(BundleInfo.BundleType.ComponentBundle);
  }
  
  /**
   * The repository fetch runs outside the try, so its exceptions pass to the caller without
   * setting ERROR. The id read below is the one stored by load.
   */
  @Override
  public boolean update(ALogger logger, BundleContext bc) throws AspireException {
    // Fetch the bundle from the repository that detected the new version
    boolean updateStatus = repository.update(this);
    
    // Stop the bundle, update it, start it again.
    long bundleId = getId();
    try {
      // Update and restart bundle
      Bundle b = bc.getBundle(bundleId);
      // A null bundle means nothing is installed under the stored id, for example because load
      // never succeeded.
      if(b == null) {
        AspireException ae = new AspireException("aspire.application.ComponentBundleInfo.bundle-not-installed", "Unable to reload the bundle %d. OSGi returned null for the bundle pointer.", bundleId);
        setErrorInfo(ae);
        throw ae;
      }
      // The bundle is stopped before OSGi updates it from its location. If update or start then
      // throws, the catch replaces the interim READY with ERROR.
      b.stop();
      setStatus(Status.READY);
      b.update();
      b.start();
      setStatus(Status.RUNNING);
      setUpdateAvailable(false);
      
      // The repository's fetch result is returned. The OSGi steps only decide whether an exception
      // is thrown.
      return updateStatus;
    } catch (BundleException e) {
      AspireException ae = new AspireException("aspire.application.ComponentBundleInfo.bundle-update-error", e, "Unable to update the bundle %d.", bundleId);
      setErrorInfo(ae);
      throw ae;
    }
  }
  
  @Override
  public void load(BundleContext bc) throws AspireException
  {
    // Try to load into the OSGi runtime
    try {
      // The OSGi-assigned id must be stored before starting. Every later lifecycle call finds the
      // bundle only through getId.
      Bundle b = bc.installBundle(getLocation());
      setId(b.getBundleId());
      b.start();
      setStatus(Status.RUNNING);
    } catch (Exception e) {
      AspireException ae = new AspireException("aspire.application.ComponentBundleInfo.install-bundle-error", e, "Unable to install bundle %s from repository %s.", getLocation(), repository.toString());
      setErrorInfo(ae);
      throw ae;
    }
  }

  @Override
  public void start(BundleContext bc) throws AspireException
  {
    // Start the bundle in the OSGi runtime
    try {
      // A null lookup causes a NullPointerException on start. The catch reports it as a start
      // error with status ERROR.
      Bundle b = bc.getBundle(getId());
      b.start();
      setStatus(Status.RUNNING);
    } catch (Exception e) {
      AspireException ae = new AspireException("aspire.application.ComponentBundleInfo.start-bundle-error", e, "Unable to start bundle %s from repository %s.", getLocation(), repository.toString());
      setErrorInfo(ae);
      throw ae;
    }
  }

  @Override
  public void stop(BundleContext bc) throws AspireException 
  {
    // Stop the bundle in the OSGi runtime
    try {
      Bundle b = bc.getBundle(getId());
      b.stop();
      setStatus(Status.READY);
    } catch (Exception e) {
      AspireException ae = new AspireException("aspire.application.ComponentBundleInfo.stop-bundle-error", e, "Unable to stop bundle %s from repository %s.", getLocation(), repository.toString());
      setErrorInfo(ae);
      throw ae;
    }
  }

  /**
   * A bundle copied from the repository's record counts as fetched, so status moves straight to
   * READY.
   */
  public void copyFromRepositoryInfo(ComponentBundleInfo repositoryBundle, Repository rep)
  {
    // Run the base first
    super.copyFromRepositoryInfo(repositoryBundle, rep);
    
    // Track status
    setStatus(Status.READY);
  }
  
  @Override
  public void setMavenCoordinates(String mavenCoordinates) throws AspireException {
    super.setMavenCoordinates(mavenCoordinates);
    setStatus(Status.INITIALIZED);
  }

  public boolean readPOMFromJar() throws AspireException
  {
    return super.readPOMFromJar(getLocation());
  }
  
  @Override
  public void setArtifactId(String artifactId) {
    super.setArtifactId(artifactId);
    setStatus(Status.INITIALIZED);
  }

  @Override
  public void setMavenInfo(MavenInfo mavenInfo) {
    super.setMavenInfo(mavenInfo);
    setStatus(Status.INITIALIZED);
  }

  public Status getStatus()
  {
    return status;
  }

  /**
   * Only the status value changes here. Any recorded errorInfo stays in place.
   */
  public void setStatus(Status status)
  {
    this.status = status;
  }

  public AspireException getErrorInfo()
  {
    return errorInfo;
  }

  public void setErrorInfo(AspireException errorInfo)
  {
    this.errorInfo = errorInfo;
    setStatus(Status.ERROR);
  }

  @Override
  public void setReady() { 
    setStatus(Status.READY);
  }
  
  @Override
  public boolean needDependencies()
  {
    // componentBundles need their dependencies sorted before they can be loaded
    return true;
  }
  
  /**
   * Acts on the bundle with the stored id. Uninstall is attempted only
   * after stop succeeds.
   */
  public void close(BundleContext bc) throws AspireException 
  {
    // Status and errorInfo are not updated here, even when stop or uninstall fails.
    Bundle b = bc.getBundle(getId());
    if(b == null) {
      throw new AspireException("componentBundleInfo.close", "Null bundle");
    }
    try {
      b.stop();
    } catch (BundleException e) {
      throw new AspireException("componentBundleInfo.close", e, "Bundle exception while stopping bundle %d", b.getBundleId());
    }
    try {
      b.uninstall();
    } catch (BundleException e) {
      throw new AspireException("componentBundleInfo.close", e, "Bundle exception while uninstalling bundle %d", b.getBundleId());
    }
  }

  @Override
  public AspireObject addStatus(AspireObject status) throws AspireException
  {
    // Run the base first
    AspireObject ao = super.addStatus(status);    
    
    // Now our status
    ao.setAttribute("status", this.status.toString()); 
    // The error element is added only once a failure has been recorded through setErrorInfo.
    if(errorInfo != null)
    {
      ao.add("error", errorInfo.getDescription()); 
    }
    
    // Get the aggregated component status
    if (getRepository() != null)
    {
      getRepository().addStatusForBundle(ao, this);
    }

    return ao;
  }
}
