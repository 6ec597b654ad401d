/*
 * Serves bundles from a local directory of jar files named in the settings. initialize resolves
 * that directory against the home path and calls reScan, which reads each jar's POM and caches
 * component or application bundle info, with the file's modification time, in availableBundles.
 * fetch, fetchFile and update pick the highest matching version from that cache and copy its
 * details into the caller's bundle info. checkForUpdate compares the cached modification times,
 * and addStatusForBundle formats them. After close empties the cache, fetch returns false.
 */
package com.tallanix.aspire.repository;

import com.tallanix.aspire.bundle.AppBundleInfo;
import com.tallanix.aspire.bundle.BaseBundleInfo;
import com.tallanix.aspire.bundle.ComponentBundleInfo;
import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogger;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import org.w3c.dom.Element;

public class DistributionRepository extends RepositoryImpl
	implements Repository, FileFilter
{
	/**
	 * dirS keeps the setting as written for status and toString, while dirFile is the resolved
	 * location that is scanned.
	 */
	String dirS;
	File dirFile;

	// Information about what is available:
	LinkedList<BaseBundleInfo> availableBundles = null;
	
	@Override
	public void initialize(int id, Element settingsConfig, String aspireHome, ALogger logger, RepositoryManager repMgr)
		throws AspireException
	{
		super.initialize(id, settingsConfig, aspireHome, logger, repMgr);
		dirS = AXML.getText(settingsConfig, "directory");
		dirFile = new File(dirS);
		// A relative setting such as "bundles" becomes aspireHome + "/bundles", and the existence
		// check below applies to this resolved path.
		if (dirFile.isAbsolute() == false)
			dirFile = new File(aspireHome + "/" + dirS);
		
		// Make sure there's a directory!
		if (dirFile.exists() == false)
			throw new AspireException("DistributionRepository.distribution-directory-does-not-exist", "The directory %s specified for a distribution repository in the settings.xml file does not exist. If it is a relative file, remember that it will be relative to ASPIRE_HOME.", dirFile.getAbsolutePath());
		
		// Scanning during initialization lets fetch answer as soon as initialize returns.
		reScan();
	}
	
	
	public void close()
	{
		if (availableBundles != null)
			availableBundles.clear();
		availableBundles = null;
	}

	@Override
	public void addStatus(AspireObject status)
		throws AspireException
	{
		AspireObject ao = status.add("directory", dirS);
		ao.setAttribute("absolutePath", dirFile.getAbsolutePath());
		
		if (availableBundles != null && availableBundles.size() > 0)
		{
			status.push("availableBundles");
			for (BaseBundleInfo bi : availableBundles)
				bi.addStatus(status);
			status.pop();
		}
	}

	@Override
	public String getType() {
		return "distribution";
	}


	@Override
	public void reScan()
		throws AspireException 
	{
		// The list is replaced rather than cleared, so jars removed from disk drop out of the
		// cache on each rescan.
		availableBundles = null;
    	availableBundles = new LinkedList<BaseBundleInfo>();
		
		// Passing this as the filter keeps only names ending in ".jar", and listFiles gives null
		// when the directory cannot be listed, which is treated like an empty directory.
		File[] bundleFiles = dirFile.listFiles(this);
		if (bundleFiles == null || bundleFiles.length == 0)
		{
			if (logger != null)
				logger.warn("Distribution Repository directory %s has no jar files.", dirFile.getAbsolutePath());
		}
		else
		{
			for (File bundleFile : bundleFiles)
			{
				// Check it it's a component first:
				ComponentBundleInfo cbi = new ComponentBundleInfo();
				// A MalformedURLException is swallowed here, leaving the location unset before the
				// POM is read.
				try {
					cbi.setLocation(bundleFile.toURI().toURL().toString());
				} catch (MalformedURLException e) {
				}
				if (cbi.readPOMFromJar() == true)
				{
					// The modification time stored as repository data is what checkForUpdate later
					// compares against.
					cbi.setRepositoryData(new Long(bundleFile.lastModified()));
					availableBundles.add(cbi);
				}
				else
				{
					// Maybe it's an app bundle?
					AppBundleInfo abi = new AppBundleInfo();
					try {
						abi.setLocation(bundleFile.toURI().toURL().toString());
					} catch (MalformedURLException e) {
					}
					if (abi.readPOMFromJar() == true)
					{
						abi.setRepositoryData(new Long(bundleFile.lastModified()));
						availableBundles.add(abi);
					}
					else
					{
						// Just ignore...
						if (!bundleFile.getAbsolutePath().contains("aspire-application-")){
							if (logger != null)
								logger.warn("Skipped File:  File (%s) in the bundles distribution repository directory (%s) could not be loaded as a Component Factory or appBundle", 
									bundleFile.getAbsolutePath(), dirFile.getAbsolutePath());
						}
					}
				}
			}//End of for
		}
	}

	public boolean accept(File pathname) {
		return ( pathname.getName().endsWith(".jar") );
	}
	
	public String toString(){
		return 	String.format( "DistributionRepository[%s]", dirS );
	}

	@Override
	public boolean fetch(BaseBundleInfo bundleInfo) throws AspireException 
	{
		if (availableBundles == null)
			return false;
		// A request with no group id defaults to "com.tallanix" before matching, and the default
		// is written into the caller's object.
		if (bundleInfo.getGroupId() == null)
			bundleInfo.setGroupId("com.tallanix");
		
		//Find the best match...
		BaseBundleInfo bestMatch = null;
		// Only a strictly larger version integer replaces the current best, so among equal
		// versions the earliest in scan order wins; for example, matches mapping to 5, 7 and 7
		// select the first 7.
		int bestVersionInt = -1;
		for (BaseBundleInfo bi : availableBundles)
		{
			if (bi.isMatchFor(bundleInfo) == true)
			{
				int versionInt = bi.getMavenInfo().versionToInteger();
				if (versionInt > bestVersionInt)
				{
					bestMatch = bi;
					bestVersionInt = versionInt;
				}
			}
		}
		
		if (bestMatch == null)
			return false; // Couldn't find it.
		
		// Now copy all the information from this bundleInfo to the other one...
		bundleInfo.copyFromRepositoryInfo(bestMatch, this);
		return true;
	}

	@Override
	public boolean fetchFile(BaseBundleInfo bundleInfo)
			throws AspireException {
		return fetch(bundleInfo);
	}
	
	
	@Override
	public boolean checkForUpdate(BaseBundleInfo bundleInfo) 
	{
		// Matching here is by location, not by coordinates, and the check is true when the cached
		// timestamp is newer than the one the caller holds.
		for (BaseBundleInfo bi : availableBundles)
		{
			if (bi.getLocation().equals(bundleInfo.getLocation()))
			{
				// We found the bundle.  Now check the repository data...
				return ( (Long)bi.getRepositoryData() ) > ( (Long)bundleInfo.getRepositoryData() );
			}
		}
		// A location no longer in the cache also reports an update.
		return true; // Can't find it in this repository any more.
	}



	@Override
	public boolean update(BaseBundleInfo bundleInfo) throws AspireException 
	{
		// Same as fetch...
		return fetch(bundleInfo);
	}
	
	
	@Override
	public void addStatusForBundle(AspireObject ao, BaseBundleInfo bundleInfo) throws AspireException
	{
		Long lastModified = (Long)bundleInfo.getRepositoryData();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// The zone is set to GMT so that the literal Z suffix in the pattern is accurate.
		sdf.setTimeZone( TimeZone.getTimeZone("GMT") );
    	ao.add("lastModified", sdf.format(new Date( lastModified )) );
	}


	@Override
	public BaseBundleInfo getDownloadBundle() {
		// This repository has no download bundle to offer, so it returns null.
		return null;
	}

}
