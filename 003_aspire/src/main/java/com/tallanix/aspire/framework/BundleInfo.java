package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * The BundleInfo class contains the information
 * needed for a bundle. It also can read the jar file and parse
 * out information from the POM file in order to resolve
 * dependencies and bundle content
 */
public class BundleInfo {
	MavenInfo			mavenInfo = new MavenInfo();
	LinkedList<MavenInfo>	dependencies = new LinkedList<MavenInfo>();
	
	public static enum BundleType {AppBundle, ComponentBundle};
	BundleType			type = null;
	
	
	public BundleInfo() {}
	public BundleInfo(String mavenCoordinates) throws AspireException { setMavenCoordinates(mavenCoordinates);}
	public BundleInfo(MavenInfo mavenInfo) throws AspireException { setMavenInfo(mavenInfo); }
	
	public void setType(BundleType type) {
		this.type = type;
	}	
	
	public BundleType getType() {
		return type;
	}
	
	public void setMavenCoordinates(String mavenCoordinates) throws AspireException
	{
		mavenInfo.setMavenCoordinates(mavenCoordinates);		
	}
			
	public String getMavenCoordinates()
	{
		// Parts that are null are left out along with their colon, e.g. group "g", artifact "a",
		// version "1.0" gives "g:a:1.0", and with no group gives "a:1.0".
		return String.format("%s%s%s",
				(getGroupId() == null) ? "" : getGroupId() + ":",
				(getArtifactId() == null) ? "" : getArtifactId(),
				(getVersion() == null) ? "" : ":" + getVersion());
	}
	
	public void addMavenDependency(MavenInfo mavenDependency)
	{
		
		//The dependency needs both a group ID and an artifact ID
		if(mavenDependency.groupId == null) return;
		if(mavenDependency.artifactId == null) return;
		
		//Check if we should skip this dependency (e.g., if it's something in the Aspire bundle)
		if(mavenDependency.scope == null || !mavenDependency.scope.equals("provided")) return;
		// Aspire's own framework artifacts are skipped even when provided.
		if(mavenDependency.groupId.equals("com.tallanix")) {
			if(mavenDependency.artifactId.equals("aspire-test")) return;
			if(mavenDependency.artifactId.equals("aspire-framework")) return;
			if(mavenDependency.artifactId.equals("aspire-application")) return;
			if(mavenDependency.artifactId.equals("aspire-services")) return;
		}
		if(mavenDependency.groupId.startsWith("org.apache.felix")) return;
		if(mavenDependency.groupId.startsWith("org.osgi")) return;
		if(mavenDependency.groupId.contains("junit")) return;
		if(mavenDependency.groupId.startsWith("javax")) return;
		// This also matches any group starting with "java", not just "java." packages.
		if(mavenDependency.groupId.startsWith("java")) return;
		
		//Add it if it's good
		dependencies.add(mavenDependency);		
	}
	
	public boolean readPOMFromJar(String location) throws AspireException
	{
		return readPOMFromJar(location, BundleType.ComponentBundle);
	}
	
	/**
	 * Read the POM (and possibly ComponentFactory.xml) from the bundle location so we can get the Maven
	 * core parameters (GROUPID, ARTIFACTID,  and VERSION) as well as the dependencies and the type of packaging
	 * The resulting POM properties in memory (along with the ComponentFactory) will be used to get the JAR 
	 * dependencies and possibly verify the bundle 
	 * @param location
	 * @param bundleType
	 * @return true if the jar holds a POM with the packaging expected for the bundle type
	 * @throws AspireException
	 */
	public boolean readPOMFromJar(String location, BundleType bundleType) throws AspireException
	{
		// A null location is reported as "not a bundle" rather than as an error.
		if(location == null) return false;
				
		JarFile jarFile = null;
		InputStream is = null;
		try {
			//Resolve the jar file location
			File f = null;
			// A "file:/" URL goes through URI so escapes such as %20 are decoded; a bare "file:"
			// prefix is stripped as text, e.g. "file:lib/x.jar" becomes "lib/x.jar".
			if(location.startsWith("file:/")) {
				f = new File(new URL(location).toURI());
			}else if(location.startsWith("file:")) {
				f = new File(location.substring(5));
			}else {
				//Try to open the location as a File before declaring "failure"
				f = new File(location);
				if(!f.exists())
					throw new AspireException("BundleInfo.readPOMFromJar-file-doesn't-exist", "The jar file %s is either an unsupported URL protocol (the only one allowed currently is \"file:\") or simply missing.", location);
			}
			jarFile = new JarFile(f);
			
			//Find the POM file entry
			boolean foundComponentFactoryXML = false;
			Enumeration<JarEntry> jarEnum = jarFile.entries();
			JarEntry pomJarEntry = null;
			// ComponentFactory.xml counts only at the jar root (exact name match); a second
			// pom.xml under META-INF/maven/ throws.
			while((jarEnum != null) && jarEnum.hasMoreElements())
			{
				JarEntry jarEntry = jarEnum.nextElement();
				String name = jarEntry.getName();
				
				//Is this the ComponentFactory.xml file (actually used to indicate it's a bundle)
				if(name.equals("ComponentFactory.xml"))
					foundComponentFactoryXML = true;
				//Is this a POM file?
				else if(name.startsWith("META-INF/maven/") && name.endsWith("pom.xml"))
				{
					//Only one POM is allowed in the jar
					if(pomJarEntry != null)
						throw new AspireException("BundleInfo.readPOMFromJar-multiple-poms", "The jar file %s has multiple pom.xml files within it. This is not currently an allowed configuration for Aspire.", location);					
					else					
						pomJarEntry = jarEntry;
				}
			}
			
			//Make sure we found the POM
			if(pomJarEntry == null)
				return false;
			
			//Read information from the POM
			SimpleDigester dig = new SimpleDigester();
			// Pushing this object makes the top-level setters land on this BundleInfo; each
			// dependency element builds a MavenInfo that addMavenDependency then filters.
			dig.push(this);			
			dig.addFetchStringContent("/project/groupId", "setGroupId");
			dig.addFetchStringContent("/project/artifactId", "setArtifactId");
			dig.addFetchStringContent("/project/version", "setVersion");
			dig.addFetchStringContent("/project/packaging", "setPackaging");
			
			//Include the POM dependencies only for Component bundles
			if(bundleType == BundleType.ComponentBundle)
			{
				dig.addObjectCreate("/project/dependencies/dependency", MavenInfo.class);
				dig.addFetchStringContent("/project/dependencies/dependency/groupId", "setGroupId");
				dig.addFetchStringContent("/project/dependencies/dependency/artifactId", "setArtifactId");
				dig.addFetchStringContent("/project/dependencies/dependency/version", "setVersion");
				dig.addFetchStringContent("/project/dependencies/dependency/packaging", "setPackaging");
				dig.addFetchStringContent("/project/dependencies/dependency/scope", "setScope");
				dig.addSetNext("/project/dependencies/dependency", "addMavenDependency");			
			}
			
			is = jarFile.getInputStream(pomJarEntry);
			Source src = new StreamSource(is);
			dig.parse(src);
			// Clearing the stream after closing keeps the finally block from closing it a second
			// time.
			is.close();
			is = null;
			
			//Make sure we have the details we need
			if(bundleType == BundleType.ComponentBundle && !foundComponentFactoryXML)
			{
				//Without a ComponentFactory.xml, only the aspire-application artifact is accepted
				if(!getArtifactId().equals("aspire-application"))
					return false;
			}			
			// A POM with no packaging element is treated as "jar".
			if(getPackaging() == null)
				setPackaging("jar");
						
			// App bundles must be packaged as "jar"; component bundles must be "bundle".
			if(bundleType == BundleType.AppBundle)
				return getPackaging().equals("jar");	
			
			//Component bundles must be packaged as bundles
			return getPackaging().equals("bundle");
			
		}catch(Exception e){
			// AspireExceptions thrown above, such as a missing file or multiple POMs, are also
			// wrapped in this one.
			throw new AspireException("BundleInfo.readPOMFromJar", e, "Unable to read POM file information from JAR file (%s) to get Maven group ID, artifact ID, version, and dependencies from the POM file.", location);
		}finally {
			// Close failures are ignored so they cannot hide the result or the original exception.
			try {
				if(jarFile != null)
					jarFile.close();
				if(is != null)
					is.close();
			}catch(IOException io){}
		}		
		
	}
	
	public String getGroupId() {
		return mavenInfo.groupId;
	}
	public void setGroupId(String groupId) {
		// The value must not be null, since it is trimmed.
		this.mavenInfo.groupId = groupId.trim();
	}
	public String getArtifactId() {
		return mavenInfo.artifactId;
	}
	public void setArtifactId(String artifactId) {
		this.mavenInfo.artifactId = artifactId.trim();
	}
	public String getVersion() {
		return mavenInfo.version;
	}
	public void setVersion(String version) {
		this.mavenInfo.version = version.trim();
	}
	
	public String getPackaging() {
		return mavenInfo.packaging;
	}
	public void setPackaging(String packaging) {
		this.mavenInfo.packaging = packaging.trim();
	}	
	
	public MavenInfo getMavenInfo() {
		return mavenInfo;
	}
	/**
	 * All the Maven getters and setters read and write through this object, so replacing it
	 * changes what they return.
	 */
	public void setMavenInfo(MavenInfo mavenInfo) {
		this.mavenInfo = mavenInfo;
	}
	
	
	/**
	 * See if we're a match for the target bundle
	 * @param targetBundle
	 * @return true if this bundle matches targetBundle
	 * @throws AspireException
	 */
	public boolean isMatchFor(BundleInfo targetBundle) throws AspireException
	{
		return mavenInfo.isMatchFor(targetBundle.mavenInfo);
	}
	
	public LinkedList<MavenInfo> getDependencies()
	{
		return dependencies;
	}
	
	public void setDependencies(LinkedList<MavenInfo> dependencies)
	{
		this.dependencies = dependencies;
	}
	

	@Override
	public String toString()
	{
		return mavenInfo.toString();
	}

	public AspireObject addStatus(AspireObject status) throws AspireException
	{
		AspireObject ao = status.push("bundleInfo");
		if(mavenInfo != null)
			mavenInfo.addStatus(status);
		if(dependencies != null)
		{
			// Dependencies are nested under "dependencies" inside "bundleInfo"; each push is
			// matched by a pop.
			status.push("dependencies");
			for (MavenInfo dependency : dependencies)
			{
				dependency.addStatus(status);
			}
			status.pop();
		}
		status.pop();	
		return ao;
	}	

}
