/*
 * Describes a bundle jar by its Maven coordinates, its packaging and the provided-scope
 * dependencies it needs. readPOMFromJar opens the jar, allows at most one pom.xml under
 * META-INF/maven/, and has SimpleDigester call this object's setters from the POM. For component
 * bundles it also turns each dependency into a MavenInfo offered to addMavenDependency, which
 * filters it. All coordinate getters and setters go through one MavenInfo, and addStatus writes it
 * and the dependency list into a status tree.
 */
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

public class BundleInfo {
	
	public enum BundleType {
		AppBundle,
		ComponentBundle
	}
		
	/**
	 * The type field changes only through setType; readPOMFromJar uses its own type argument and
	 * leaves this field as it is.
	 */
	MavenInfo mavenInfo = new MavenInfo();
	LinkedList<MavenInfo> dependencies = new LinkedList<MavenInfo>();
	BundleType type = null;

	public BundleInfo() {
		
	}
	
	public BundleInfo(String mavenCoordinates) throws AspireException {
		setMavenCoordinates(mavenCoordinates);			
	}
	
	public BundleInfo(MavenInfo mavenInfo) throws AspireException {
		setMavenInfo(mavenInfo);			
	}
	

	/**
	 * Sets the type of bundle: App or Component 
	 */
	public void setType(BundleType type) {
		this.type = type;
	}

	/**
	 * @return The type of bundle: App or Component 
	 */
	public BundleType getType() {
		return type;
	}

	public void setMavenCoordinates(String mavenCoordinates) throws AspireException {
		mavenInfo.setMavenCoordinates(mavenCoordinates);
	}

	public String getMavenCoordinates() {
		
		// Each part is added only if non-null, with colons attached to group and version, so g, a,
		// 1 gives "g:a:1" and a missing version gives "g:a".
		return String.format("%s%s%s",
				getGroupId() == null ? "" : getGroupId() + ":",
				getArtifactId() == null ? "" : getArtifactId(),
				getVersion() == null ? "" : ":" + getVersion());
				
	}
		

	public void addMavenDependency(MavenInfo mavenDependency) {
        
		if ( mavenDependency.groupId == null ) return;
		if ( mavenDependency.artifactId == null ) return;
        
        // Only dependencies declared with scope "provided" are kept; those with no scope or any
        // other scope are ignored.
        if ( mavenDependency.scope == null || !mavenDependency.scope.equals("provided") ) return;

        // Four of this group's own artifacts are dropped, as are Felix, OSGi, junit and
        // java-prefixed groups; the "java" prefix test also matches javax.
        if ( mavenDependency.groupId.equals("com.tallanix") ) {
        	if ( mavenDependency.artifactId.equals("aspire-test") ) return;
        	if ( mavenDependency.artifactId.equals("aspire-framework") ) return;
        	if ( mavenDependency.artifactId.equals("aspire-application") ) return;
        	if ( mavenDependency.artifactId.equals("aspire-services") ) return;
        }
        
        if ( mavenDependency.groupId.startsWith("org.apache.felix") ) return;
        if ( mavenDependency.groupId.startsWith("org.osgi") ) return;           
        if ( mavenDependency.groupId.contains("junit") ) return;
        if ( mavenDependency.groupId.startsWith("javax") ) return;
        if ( mavenDependency.groupId.startsWith("java") ) return;
        
        dependencies.add(mavenDependency);
	}
	
	public boolean readPOMFromJar(String location) throws AspireException {
		
		return readPOMFromJar(location, BundleType.ComponentBundle);
	}
	
	public boolean readPOMFromJar(String location, BundleType type) throws AspireException {
		
		if ( location == null ) return false;
		
		JarFile jarFile = null;
		InputStream is = null;
		
		try {
									
			File f = null;
			
			// A "file:/" URL goes through URI conversion so the File gets a decoded absolute path;
			// a bare "file:" prefix is just stripped, so "file:lib/x.jar" becomes the relative
			// path lib/x.jar.
			if ( location.startsWith( "file:/" ) ) {
				
				f = new File(new URL(location).toURI());
		
			} else if ( location.startsWith("file:") ) {
				
				f = new File(location.substring("file:".length()));
				
			} else {
			
                f = new File( location );
				
				// Only plain paths are checked here; this exception, like any other in the try, is
				// rewrapped by the catch below.
				if ( !f.exists() ) {
					
					throw new AspireException("BundleInfo.readPOMFromJar-file-doesn't-exist",
							"The jar file %s is either an unsupported URL protocol (the only one allowed currently is \"file:\") or simply missing.",
							location);
				}
			}
		
			jarFile = new JarFile(f);
            
			boolean foundComponentFactoryXML = false;
			
            JarEntry jarEntry;        
            Enumeration <JarEntry> jarEnum = jarFile.entries();
            JarEntry pomJarEntry = null;
			
            while ( jarEnum != null && jarEnum.hasMoreElements()) {

               	jarEntry = jarEnum.nextElement();
    			String name = jarEntry.getName();

    			// ComponentFactory.xml counts only at the jar root, since entry names are compared
    			// whole.
    			if ( name.equals("ComponentFactory.xml") ) {    				
    				foundComponentFactoryXML = true;
    			
    			} else if ( name.startsWith("META-INF/maven/") && name.endsWith("pom.xml")) {

					// A second pom.xml under META-INF/maven/ is rejected rather than letting one
					// of them win.
					if ( pomJarEntry != null ) {
						throw new AspireException("BundleInfo.readPOMFromJar-multiple-poms",
								"The jar file %s has multiple pom.xml files within it. This is not currently an allowed configuration for Aspire.",
								location);
					}
					
					pomJarEntry = jarEntry;
				}
            }
			
			// A jar with no POM is not a bundle; finally still closes the jar.
			if ( pomJarEntry == null ) return false;
         
			SimpleDigester dig = new SimpleDigester();				
			
			// The project-level rules call their setters on this object, which sits on the
			// digester's stack.
			dig.push(this);
		
            dig.addFetchStringContent("/project/groupId", "setGroupId");
            dig.addFetchStringContent("/project/artifactId", "setArtifactId");
            dig.addFetchStringContent("/project/version", "setVersion");
            dig.addFetchStringContent("/project/packaging", "setPackaging");
    
			// Dependencies are read only for component bundles, so for app bundles the list is
			// left as it was.
			if ( type == BundleType.ComponentBundle ) {
				
				dig.addObjectCreate("/project/dependencies/dependency", MavenInfo.class);
            
				dig.addFetchStringContent("/project/dependencies/dependency/groupId",     "setGroupId");
				dig.addFetchStringContent("/project/dependencies/dependency/artifactId",  "setArtifactId");
				dig.addFetchStringContent("/project/dependencies/dependency/version",     "setVersion");
				dig.addFetchStringContent("/project/dependencies/dependency/packaging",   "setPackaging");
				dig.addFetchStringContent("/project/dependencies/dependency/scope",       "setScope");
			
				dig.addSetNext("/project/dependencies/dependency", "addMavenDependency");
			}
			
    		            
			is = jarFile.getInputStream(pomJarEntry);
			
			Source src = new StreamSource(is);				
			                
			dig.parse(src);
	    
			// Nulling the stream keeps finally from closing it a second time.
			is.close();
			is = null;
			
			if ( type == BundleType.ComponentBundle) {				
				if ( !foundComponentFactoryXML ) {
					// A component bundle needs ComponentFactory.xml, except for the
					// aspire-application artifact, which is accepted without one.
					if ( !getArtifactId().equals("aspire-application") ) {
						return false;
					}
				}
			}	
			
		    // Mirrors Maven, where a POM without packaging builds a jar.
		    if ( getPackaging() == null ) setPackaging("jar"); // assume a packaging was not supplied
		    
		    // App bundles must be packaged "jar" and component bundles "bundle"; for example a POM
		    // with no packaging qualifies as an app bundle, but as a component bundle it returns
		    // false.
		    return type == BundleType.AppBundle ? getPackaging().equals("jar") : getPackaging().equals("bundle");

		} catch (Exception e) {
			
			throw new AspireException("BundleInfo.readPOMFromJar", e, 
					"Unable to read POM file information from JAR file (%s) to get Maven group ID, artifact ID, version, and dependencies from the POM file.",
					location);
			
		} finally {
			
			try {
				if ( jarFile != null ) jarFile.close();
				if ( is != null ) is.close();
			} catch (IOException e) {
			}
		}
	}
	
	
	public String getGroupId() {
		return mavenInfo.groupId;
	}

	public void setGroupId(String groupId) {
		// POM text content is trimmed of surrounding whitespace; a null argument throws
		// NullPointerException.
		mavenInfo.groupId = groupId.trim();
	}

	public String getArtifactId() {
		return mavenInfo.artifactId;
	}

	public void setArtifactId(String artifactId) {
		mavenInfo.artifactId = artifactId.trim();
	}

	public String getVersion() {
		return mavenInfo.version;
	}

	public void setVersion(String version) {
		mavenInfo.version = version.trim();
	}


	public String getPackaging() {
		return mavenInfo.packaging;
	}

	public void setPackaging(String packaging) {
		mavenInfo.packaging = packaging.trim();
	}

	public MavenInfo getMavenInfo() {
		return mavenInfo;
	}

	public void setMavenInfo(MavenInfo mavenInfo) {
		this.mavenInfo = mavenInfo;
	}


	/**
	 * Matching is wholly delegated to the two MavenInfo objects.
	 */
	public boolean isMatchFor(BundleInfo targetBundle) throws AspireException {
		
		return mavenInfo.isMatchFor(targetBundle.mavenInfo);		
	}

	public LinkedList<MavenInfo> getDependencies() {
		return dependencies;
	}

	public void setDependencies(LinkedList<MavenInfo> dependencies) {
		this.dependencies = dependencies;
	}
	
	
	public String toString() {
		return mavenInfo.toString();
	}

	/**
	 * Pushes a bundleInfo level, writes the coordinates and each dependency under a dependencies
	 * level, then pops both so status ends at its starting depth; returns what the first push
	 * returned.
	 */
	public AspireObject addStatus(AspireObject status) throws AspireException {
		
		AspireObject ao = status.push("bundleInfo");
		
		if ( mavenInfo != null ) {
			mavenInfo.addStatus(status);			
		}
		
		if ( dependencies != null ) {
			
			status.push("dependencies");
			
			for ( MavenInfo dependency : dependencies ) {
				dependency.addStatus(status);
			}
			                       
			status.pop();
		}
		
		status.pop();
		
		return ao;
	}
}
