/*
 * Serves component and application bundles from a local directory of jar files. initialize
 * resolves the directory and calls reScan, which classifies each jar by reading its POM and
 * records its modification time. fetch, fetchFile and update pick the highest matching version
 * from that in-memory list, and checkForUpdate compares stored modification times. After close,
 * fetch finds nothing until reScan runs again.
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

public class DistributionRepository extends RepositoryImpl implements Repository, FileFilter {
	String dirS;
	File dirFile;
	LinkedList<BaseBundleInfo> availableBundles = null;
	
	@Override
	public void initialize(int id, Element settingsConfig, String aspireHome, ALogger logger, RepositoryManager repMgr) throws AspireException {
		super.initialize(id, settingsConfig, aspireHome, logger, repMgr);
		this.dirS = AXML.getText(settingsConfig, "directory");
		this.dirFile = new File(dirS);
		// A relative "directory" setting is resolved against aspireHome, e.g. "bundles" becomes
		// aspireHome + "/bundles".
		if(!this.dirFile.isAbsolute())
			this.dirFile = new File(aspireHome + "/" + this.dirS);
		if(!this.dirFile.exists())
			throw new AspireException("DistributionRepository.distribution-directory-does-not-exist", "The directory %s specified for a distribution repository in the settings.xml file does not exist. If it is a relative file, remember that it will be relative to ASPIRE_HOME.", this.dirFile.getAbsolutePath());
		// The scan runs here so fetch has a list to search; an existing directory with no jars
		// only logs a warning.
		this.reScan();
	}

	@Override
	public void close() {
		if(availableBundles != null)
			availableBundles.clear();
		availableBundles = null;
	}
	
	@Override
	public void addStatus(AspireObject status) throws AspireException {
		
		AspireObject ao = status.add("directory", dirS);
		ao.setAttribute("absolutePath", dirFile.getAbsolutePath());
		if(availableBundles != null && availableBundles.size()>0){
			status.push("availableBundles");
			for(BaseBundleInfo bi:availableBundles)
				bi.addStatus(status);
			status.pop();
		}
	}

	@Override
	public String getType() {
		return "distribution";
	}

	@Override
	public void reScan() throws AspireException {
		availableBundles = null;
		availableBundles = new LinkedList<BaseBundleInfo>();
		File[] bundleFiles = dirFile.listFiles(this);
		if(bundleFiles.length==0){
			if(logger!=null)
				logger.warn("Distribution Repository directory %s has no jar files." ,dirFile.getAbsolutePath());
			return;
		}
		
		//Load all the jar files as component or app bundles
		for(File bundleFile: bundleFiles){
			
			//First see if its a component factory...
			ComponentBundleInfo cbi = new ComponentBundleInfo();
			
			try{
				cbi.setLocation(bundleFile.toURI().toURL().toString());
			} catch(MalformedURLException e){ /* All is OK */ }
			
			// A jar is tried as a component bundle first and falls through to the application
			// check only if that POM read fails, so a jar accepted as a component is never also
			// listed as an application.
			if(cbi.readPOMFromJar()){
				//Save the last modified date for this jar...
				cbi.setRepositoryData(new Long(bundleFile.lastModified()));
				availableBundles.add(cbi);
				continue;
			}
			
			//Isn't a component factory... is it an app bundle?
			AppBundleInfo abi = new AppBundleInfo();
			try{
				abi.setLocation(bundleFile.toURI().toURL().toString());
			} catch(MalformedURLException e){ /* All is OK */ }
			
			if(abi.readPOMFromJar()){
				abi.setRepositoryData(new Long(bundleFile.lastModified()));
				availableBundles.add(abi);
				continue;
			}
			

			//com.tallanix:aspire-application is expected to be in the directory, but is not used
			if(!bundleFile.getAbsolutePath().contains("aspire-application-") && logger!=null) {
				logger.warn("Skipped File:  File (%s) in the bundles distribution repository directory (%s) could not be loaded as a Component Factory or appBundle", bundleFile.getAbsolutePath(), dirFile.getAbsolutePath());
			}
		}
	}
	@Override
	public boolean accept(File pathname) {
		// The match is case-sensitive, so a name ending in ".JAR" is not picked up.
		return pathname.getName().endsWith(".jar");
	}
	
	@Override
	public String toString(){
		return String.format("DistributionRepository[%s]", dirS);
	}

	@Override
	public boolean fetch(BaseBundleInfo bundleInfo) throws AspireException {
		
		if(this.availableBundles == null) return false;
		
		// A request with no group id is set to "com.tallanix" before matching, and the change
		// stays on the caller's object.
		if(bundleInfo.getGroupId()==null)
			bundleInfo.setGroupId("com.tallanix");
		
		BaseBundleInfo bestMatch = null;
		// Only a strictly greater version integer replaces the current pick, so among equal
		// versions the first in scan order wins; matches with 100, 200, 200 select the first 200.
		int bestVersionInt = -1;
		for(BaseBundleInfo bi:this.availableBundles){
			if(bi.isMatchFor(bundleInfo)){
				int versionInt = bi.getMavenInfo().versionToInteger();
				if(versionInt > bestVersionInt){
					bestMatch = bi;
					bestVersionInt = versionInt;
				}
			}
		}
		if(bestMatch==null) return false;
		
		bundleInfo.copyFromRepositoryInfo(bestMatch, this);
		return true;
		
	}

	@Override 
	public boolean fetchFile(BaseBundleInfo bundleInfo) throws AspireException {
		return fetch(bundleInfo); // get the latest component/application bundle's version
	}
	
	@Override
	public boolean checkForUpdate(BaseBundleInfo bundleInfo) {
		for(BaseBundleInfo bi:this.availableBundles){
			if(bi.getLocation().equals(bundleInfo.getLocation())){
				// True only when the scanned jar is newer than the time recorded on the caller's
				// bundle; a bundle whose location is not in the list is reported as needing an
				// update.
				return ((Long)bi.getRepositoryData() > (Long)bundleInfo.getRepositoryData());
			}
		}
		return true;
	}

	@Override
	public boolean update(BaseBundleInfo bundleInfo) throws AspireException {
		return fetch(bundleInfo);
	}

	@Override
	public void addStatusForBundle(AspireObject ao, BaseBundleInfo bundleInfo)
			throws AspireException {
		Long lastModified = (Long)bundleInfo.getRepositoryData();
		// Formats the stored milliseconds as UTC in yyyy-MM-dd'T'HH:mm:ss'Z' form, so the bundle
		// must carry the Long set during reScan.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		ao.add("lastModified", sdf.format(new Date(lastModified)));
	}

	@Override
	public BaseBundleInfo getDownloadBundle(){
		return null;
	}
}
