package com.tallanix.aspire.repository;

import com.tallanix.aspire.bundle.BaseBundleInfo;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogger;

import org.w3c.dom.Element;

/**
 * Contract for a bundle source. RepositoryManager creates each implementation by reflection
 * through its public no-argument constructor, then calls initialize with the repository's 1-based
 * position among the configured repositories. Repositories are tried in configured order. A false
 * result from fetch or fetchFile means "try the next repository", while an exception stops the
 * whole search. close is called once when the manager shuts down, and no other call is made after
 * it.
 */
public interface Repository
{
    /** 
     * Method called to initialize the repository
     * 
     * @param id
     * @param settingsConfig
     * @param aspireHome
     * @param logger
     * @param repMgr
     * 
     * @throws AspireException
     */
    public abstract void initialize(int id, Element settingsConfig, String aspireHome, ALogger logger, RepositoryManager repMgr) throws AspireException;
    
    /** 
     * Signals to close the repository
     */
    public abstract void close();
    
    /** 
     * Signals to re-scan the repository to allow for dynamic files to be found
     * 
     * @throws AspireException
     */
    public abstract void reScan() throws AspireException;

    /** 
     * Appends the status of this particular repository
     * 
     * @param appStatus The status to append to
     * 
     * @throws AspireException
     */
    public abstract void addStatus(AspireObject appStatus) throws AspireException;


    /** 
     * Returns a unique id for this particular repository
     * 
     * @return
     */
    public abstract int getId();


    /** 
     * Gets the type of repository (config alias)
     * 
     * @return
     */
    public abstract String getType();

    
    /** 
     * Searches the repository for a factory with the exact version id.
     * 
     * @param bundle
     * 
     * @return true if found and downloaded, false otherwise, non-exception error
     * 
     * @throws AspireException
     */
    public abstract boolean fetch(BaseBundleInfo bundle) throws AspireException;
    
    /** 
     * Searches the repository for a file with the exact version id.
     * 
     * @param bundle
     * 
     * @return true if found and downloaded, false otherwise, non-exception error
     * 
     * @throws AspireException
     */
    public abstract boolean fetchFile(BaseBundleInfo bundle) throws AspireException;
    
    /** 
     * Updates the given bundle from the repository.
     * 
     * @param bundle
     * 
     * @return true if updated, false otherwise, non-exception error
     * 
     * @throws AspireException
     */
    public abstract boolean update(BaseBundleInfo bundle) throws AspireException;
    
    
    /** 
     * Checks for an update, can call the update interface as required
     * 
     * @param bundle
     * @return true if updated
     * 
     * @throws AspireException
     */
    public abstract boolean checkForUpdate(BaseBundleInfo bundle) throws AspireException;

    /** 
     * Appends the status of this particular bundle
     * 
     * @param appStatus The status to append to
     * @param bundle
     * 
     * @throws AspireException
     */
    public abstract void addStatusForBundle(AspireObject appStatus, BaseBundleInfo bundle) throws AspireException;

    
    /** 
     * If check for update downloaded a bundle info, this method
     * will get that bundle object
     * 
     * @return
     */
    public abstract BaseBundleInfo getDownloadBundle();

    
    /** 
     * Return a string to display as the repository description
     * 
     * @return
     */
    public abstract String toString();

}
