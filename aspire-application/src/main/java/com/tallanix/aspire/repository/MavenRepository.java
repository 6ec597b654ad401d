/*
 * Resolves Aspire bundles from Maven repositories through an Aether RepositorySystem and session,
 * both built once by initialize; fetch, fetchFile and checkForUpdate need that to have run first.
 * initialize reads the settings: default version, update policy, per-bundle versions, local
 * repository directory, offline flag and remote repositories. A bundle becomes a coordinate string
 * in buildMavenArtifactString, is resolved against every configured remote repository, and fetch
 * stores the resolved Artifact, stamped with the file's modification time, as the bundle's
 * repository data. checkForUpdate and addStatusForBundle later read that data back, and the
 * download field exposes the bundle whose transfer is in progress to status reporting.
 */
package com.tallanix.aspire.repository;

import com.tallanix.aspire.bundle.BaseBundleInfo;
import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.BundleInfo;
import com.tallanix.aspire.framework.utilities.FileUtilities;
import com.tallanix.aspire.framework.utilities.SecurityUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.maven.repository.internal.MavenRepositorySystemSession;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.codehaus.plexus.classworlds.ClassWorld;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.repository.Authentication;
import org.sonatype.aether.repository.LocalRepository;
import org.sonatype.aether.repository.Proxy;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.repository.RepositoryPolicy;
import org.sonatype.aether.resolution.ArtifactRequest;
import org.sonatype.aether.resolution.ArtifactResolutionException;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.resolution.VersionRequest;
import org.sonatype.aether.resolution.VersionResult;
import org.sonatype.aether.util.DefaultSessionData;
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.w3c.dom.Element;

public class MavenRepository extends RepositoryImpl implements Repository {
	/**
	 * Version used when a bundle has no version and no matching bundleVersions entry; the
	 * defaultVersion setting can override it.
	 */
	String defaultVersion = "LATEST";
	String localRepository = null;
	/**
	 * Handed to the session in initialize; the per-repository policy built in
	 * loadRemoteRepositories always uses "always" instead.
	 */
	String updatePolicy = "always";
	/**
	 * Keys are "groupId:artifactId". Stays null when the settings hold no bundleVersions element
	 * or no usable entry, which makes getDefaultVersion fall back to defaultVersion.
	 */
	Map<String, String> bundleVersions = null;
	MavenRepositorySystemSession session = null;
	RepositorySystem repoSystem = null;
	/**
	 * Installed on the session in initialize; addStatusForBundle reads its progress while a
	 * download runs.
	 */
	MavenTransferListener tLsnr = null;
	/**
	 * Bundle being resolved by fetch or fetchFile. It is set just before resolveArtifact and
	 * cleared in a finally block, so it is null outside a resolution whether that resolution
	 * succeeded or threw.
	 */
	BaseBundleInfo download = null;

	/**
	 * Settings for one remote repository, kept next to the built RemoteRepository so addStatus can
	 * report them.
	 */
	class RemoteRepoInfo {
		String id;
		String url;
		String user;
		String password;
		RemoteRepository repo;
		String proxyHost = null;
		int proxyPort = 0;
		String proxyUser = null;
		String proxyPassword = null;
		
	}
	/**
	 * remoteRepoInfos and remoteRepositories are appended together, so they keep the same order.
	 */
	LinkedList<RemoteRepoInfo> remoteRepoInfos = new LinkedList<RemoteRepoInfo>();
	/**
	 * Passed as the repository list to every ArtifactRequest and VersionRequest.
	 */
	LinkedList<RemoteRepository> remoteRepositories = new LinkedList<RemoteRepository>();
	ClassWorld cw;

	/**
	 * Initialize this bundle repository
	 */
	@Override
	public void initialize(int id, Element settingsConfig, String aspireHome, ALogger logger, RepositoryManager repMgr) throws AspireException {
		super.initialize(id, settingsConfig, aspireHome, logger, repMgr);
		AXML axml = new AXML(settingsConfig);
		// Each setting keeps its field's initial value when the element is absent.
		defaultVersion = axml.getText("defaultVersion", defaultVersion);
		updatePolicy = axml.getText("updatePolicy", updatePolicy);
		bundleVersions = getBundleVersions(axml);
		
		// With no <localRepository>, the path defaults to user.home plus ".m2/repository", and
		// that directory is created. A path that is configured is never created; it must already
		// exist or the check below throws.
		localRepository = axml.getText("localRepository", null);
		if (StringUtilities.isEmpty(localRepository)) {
			String userHome = System.getProperty("user.home");
			if (StringUtilities.isEmpty(userHome) || !FileUtilities.isDirectory(userHome)) {
				throw new AspireException("MavenRepository.user-home-doesnt-exist", "user.home (%s) does not exist or is not a directory. If the <localRepository> tag is not specified, then it will default to \".m2/repository\" inside the user's home directory.", new Object[] { StringUtilities.noNull(userHome) });
			}
			localRepository = userHome + "/" + ".m2/repository";
			FileUtilities.mkdirs(localRepository);
		}
		
		if (logger != null) logger.info("Creating Maven Repository System");
 		// This check covers both the configured path and the default one, so a failed mkdirs is
 		// reported here.
 		if (!FileUtilities.isDirectory(localRepository)) {
			throw new AspireException("MavenRepository.local-repo-doesnt-exist", "The local Maven repository specified in the Aspire settings.xml file (%s) does not exist or is not a directory. If the <localRepository> tag is not specified, then it will default to \".m2/repository\" inside the user's home directory.", new Object[] { localRepository });
		}

 		try {
            // The repository system comes from a Plexus container lookup. Any failure is wrapped,
            // so later methods can assume repoSystem is set.
            repoSystem = new DefaultPlexusContainer().lookup( RepositorySystem.class );
            if (logger!=null) logger.info("Found Maven repository system class: %s", repoSystem.getClass().getName());
        } catch (Exception e) {
        	throw new AspireException("MavenRepository.cant-create-rep-system", e, "Unable to create the Maven Repository System. This is likely an Aspire compile or build error.", new Object[] { localRepository });
        }
		
		//Then obtain a session to keep in the instance variable
		if (logger != null) logger.info("Creating Maven Repository Session");
        // The session holds the update policy, transfer listener, offline flag and local
        // repository manager used by every later resolution.
        session = new MavenRepositorySystemSession();
        session.setUpdatePolicy(updatePolicy);
		tLsnr = new MavenTransferListener(logger);
        session.setTransferListener(tLsnr);
        if (logger!=null) logger.info("Maven update policy: %s", updatePolicy);
        
        //Check if offline
        String offlineS = axml.getText("offline");
        // Blank or missing means online. The value is trimmed only for the emptiness test, so "
        // true " is not blank yet matches neither "true" nor "false", and it throws.
        if (offlineS != null && offlineS.trim().length()>0) {
        	if (offlineS.equals("true")) {
        		session.setOffline(true);
        	} else if (!offlineS.equals("false")) {
				throw new AspireException("MavenRepository.offline-tag-not-true-or-false", "The <offline> tag for a maven repository as specified in the settings.xml file is neither \"true\" or \"false\". It must be one or the other.");
        	}
        }
                
        if (logger!=null) logger.info("Set Maven local repository to %s", localRepository);
        LocalRepository localRepo = new LocalRepository( localRepository );
        // The local repository manager needs repoSystem, so this step must come after the lookup
        // above.
        session.setLocalRepositoryManager( repoSystem.newLocalRepositoryManager( localRepo ) );
		
		//Create the repositories
        loadRemoteRepositories(axml.get("remoteRepositories"));
        
	}
	
	/**
	 * Method that obtains the maven bundle versions from the configuration (if provided).
	 * Will return null if there are no default versions set (thus treating the default version
	 * as the default version of the repository)
	 * @param settings The settings xml
	 * @return The versions map with the key being $groupid:$artifactId and the value the version to use
	 */
	private Map<String, String> getBundleVersions(AXML settings) {
		Map<String, String> versionMap = null;
		
		// Check that there is a bundle versions element within config
		Element versionsEl = settings.get("bundleVersions");
		if(versionsEl == null)
			return null;
		
		// Only <bundle> children count; any other element under <bundleVersions> is ignored.
		for(Element versionEl : AXML.getChildren(versionsEl)) {
			
			if(versionEl.getNodeName().equals("bundle")) {
				String groupId = versionEl.getAttribute("groupId");
				String artifactId = versionEl.getAttribute("artifactId");
				String version = versionEl.getAttribute("version");
				
				// An entry missing artifactId or version is skipped with a warning and does not
				// stop the loop.
				if(StringUtilities.isEmpty(artifactId) || StringUtilities.isEmpty(version)) {
					if (logger!=null) logger.warn("Ignoring bundle version with no artifactId or version");
					continue;
				}
				
				if(StringUtilities.isEmpty(groupId)) {
					groupId = "com.tallanix";
				}
				
				// The key is "groupId:artifactId". For example, groupId="g", artifactId="a",
				// version="2.1" stores "g:a" -> "2.1". A missing groupId is replaced by
				// "com.tallanix".
				groupId += ":" + artifactId;
				// The map is created lazily, so a section with no valid entries still returns
				// null. A repeated key keeps the last version read.
				if(versionMap == null)
					versionMap = new HashMap<String, String>();
				versionMap.put(groupId, version);
				if (logger!=null) logger.info("Using bundle version: %s -> %s", groupId, version);
			}
		}
		
		return versionMap;
	}
	/**
	 * Process the remote repositories and cache them in this object (so that we can use them more quickly later)
	 * @param remoteRepos The element holding the remote repository definitions
	 * @throws AspireException
	 */
	void loadRemoteRepositories(Element remoteRepos) throws AspireException {
		if (remoteRepos == null) {
			if (logger!=null) logger.warn("No remote repositories specified for Maven repository in settings.xml file.");
			return;
		}
		// Every child element becomes a remote repository, whatever its tag name. The url and id
		// are required and trimmed; a missing one throws before anything is added.
		List<Element> remoteElems = AXML.getChildren(remoteRepos);
		for (Element remoteElem : remoteElems) {
			RemoteRepoInfo rri = new RemoteRepoInfo();
			rri.url = AXML.getText(remoteElem, "url", null);
			rri.id = AXML.getText(remoteElem, "id", null);
			if (StringUtilities.isEmpty(rri.url)) {
				throw new AspireException("MavenRepository.remote-repository-missing-url", "The remote repository (id=%s) specified in the Aspire settings.xml file is missing a @url attribute. All remote repositories must contain a url attribute - the URL of the remote repository.", new Object[] { rri.id == null ? "null" : rri.id });
			}
			rri.url = rri.url.trim();
			if (StringUtilities.isEmpty(rri.id)) {
				throw new AspireException("MavenRepository.remote-repository-missing-id", "The remote repository (%s) is missing an <id> tag for the remote repository identifier. Typically identifiers are \"stPublic\" for the Search Technologies standard component repository or \"central\" for the Maven central repository.", new Object[] { rri.url == null ? "null" : rri.url });
			}
			rri.id = rri.id.trim();
			rri.user = AXML.getText(remoteElem, "user", null);
			rri.password = AXML.getText(remoteElem, "password", null);

			// The repository uses the "default" layout. setPolicy returns the repository that is
			// stored back in rri.repo.
			rri.repo = new RemoteRepository(rri.id, "default", rri.url);
			// The policy is enabled, with update policy "always" and checksum policy "warn",
			// independent of the updatePolicy setting.
			rri.repo = rri.repo.setPolicy(true, new RepositoryPolicy (true, "always", "warn"));
			
			Element proxyElement = AXML.get(remoteElem,"proxy");
			if(proxyElement != null) {
				rri.proxyHost = AXML.getText(proxyElement, "host", null);
				// A missing port becomes 0; a non-numeric port throws.
				String proxyPortString = AXML.getText(proxyElement, "port", "0");
				try {
					rri.proxyPort = Integer.valueOf(proxyPortString);
				} catch( NumberFormatException e ) {
					throw new AspireException("MavenRepository.remote-repository-invalid-proxy-port", "The remote repository proxy port \"%s\" is not a valid number. Please enter a valid proxy port if you need one.", new Object[] { proxyPortString });
				}
				rri.proxyUser = AXML.getText(proxyElement, "user", null);
				rri.proxyPassword = AXML.getText(proxyElement, "password", null);
				Authentication auth= null;
				// Proxy authentication is attached only when both user and password are given, and
				// the password is passed through SecurityUtilities.decryptString first.
				if ( (rri.proxyUser != null) && (rri.proxyPassword != null) )
					auth = new Authentication( rri.proxyUser, SecurityUtilities.decryptString(rri.proxyPassword));
				
				Proxy proxy = new Proxy( null,rri.proxyHost, rri.proxyPort, auth );
				rri.repo.setProxy(proxy);
			}
			
			// Repository authentication is created whenever a user is present, even if no password
			// element exists.
			if (rri.user != null) {
				rri.user = rri.user.trim();
				Authentication auth = new Authentication( rri.user, SecurityUtilities.decryptString(rri.password));
				rri.repo.setAuthentication(auth);
			}
			// Only repositories that passed every check above reach the lists.
			remoteRepositories.add(rri.repo);
			remoteRepoInfos.add(rri);
		}
	}

	/**
	 * Return the attribute value for the specified attribute
	 * @param elem The element to get the attribute from
	 * @param name Name of the attribute to get
	 * @param deflt Default value
	 * @return The default value if the attribute is not found
	 */
	String getAttribute(Element elem, String name, String deflt) {
		// Returns the trimmed attribute, or deflt when it is null or only whitespace.
		String val = elem.getAttribute(name);
		if (val == null) return deflt;
		if (val.trim().length() == 0) return deflt;
		return val.trim();
	}

	/**
	 * Get the RepositoryManager implementation type for this implementation
	 */
	@Override
	public String getType() {
		return "maven";
	}

	/**
	 * Build the Maven artifact string from the provided bundle info object
	 * @param bundleInfo The bundle to get
	 * @return The Maven artifact string
	 */
	public String buildMavenArtifactString(BundleInfo bundleInfo) {
		// Builds a coordinate in the form groupId:artifactId[:packaging]:version, which
		// DefaultArtifact parses with the packaging as the extension. For example, group "g",
		// artifact "a", packaging "zip" and no version give "g:a:zip:LATEST".
		StringBuffer artifactBuf = new StringBuffer();
		artifactBuf.append(bundleInfo.getGroupId());
		artifactBuf.append(":");
		artifactBuf.append(bundleInfo.getArtifactId());
		if (bundleInfo.getPackaging() != null) {
			// "jar" and "bundle" packaging are left out, so the coordinate takes DefaultArtifact's
			// default jar extension; "g:a:1.0" then stands for a jar.
			if (!bundleInfo.getPackaging().equalsIgnoreCase("jar") && !bundleInfo.getPackaging().equalsIgnoreCase("bundle")) {
				artifactBuf.append(":");
				artifactBuf.append(bundleInfo.getPackaging());
			}
		}
		artifactBuf.append(":");
		String version;
		// A null version goes through getDefaultVersion, which picks a per-bundle version or
		// defaultVersion.
		if (bundleInfo.getVersion() == null) {
			version = getDefaultVersion(bundleInfo.getGroupId(), bundleInfo.getArtifactId());
		} else {
			version = bundleInfo.getVersion();
		}
		artifactBuf.append(version);
		return artifactBuf.toString();
	}
	
	/*
	 * Method that obtains the default version for the given groupId and/or artifactId.
	 * If there is a specific set version for the artifact, returns that version, 
	 * otherwise returns the default version
	 * @param groupId Groupid of the artifact
	 * @param artifactId artifactId of the artifact
	 * @return The desired default version of the artifact
	 */
	private String getDefaultVersion(String groupId, String artifactId) {
		
		// With no per-bundle map, every unversioned bundle gets defaultVersion.
		if(bundleVersions == null)
			return defaultVersion;
		
		// The lookup key mirrors getBundleVersions, including the "com.tallanix" group for an
		// empty groupId. For example, with {"com.tallanix:x" -> "2.0"}, an empty group and
		// artifact "x" give "2.0"; any other artifact gets defaultVersion.
		artifactId = (StringUtilities.isEmpty(groupId) ? "com.tallanix" : groupId) + ":" + artifactId;
		
		String version = bundleVersions.get(artifactId);
		
		return (StringUtilities.isEmpty(version))? defaultVersion : version;
	}


	@Override
	public synchronized boolean fetch(BaseBundleInfo bundleInfo) throws AspireException {
		// Building the DefaultArtifact can fail on a malformed coordinate, so it is wrapped as a
		// request error.
		String artifactS = buildMavenArtifactString(bundleInfo);
		ArtifactRequest artRequest = null;
		Artifact artifact = null;
		if (logger != null && Utilities.consoleMode() == false) logger.info("Fetching: %s", artifactS);
		try {
			artifact = new DefaultArtifact( artifactS );
			artRequest = new ArtifactRequest( artifact, remoteRepositories, null);
		} catch (Exception e) {
			throw new AspireException("MavenRepository.artifact-request-error", e, "Unable to request artifact %s against Maven repository (%s).", new Object[] { artifactS, this.toString() });
		}
		ArtifactResult artResult;
		try {
			// The bundle is published as the current download, and its repository is set, before
			// resolving, so addStatusForBundle can attach transfer progress while resolveArtifact
			// blocks.
			download = bundleInfo;
			download.setRepository(this);
			artResult = repoSystem.resolveArtifact(session, artRequest );
		} catch (ArtifactResolutionException e) {
			throw new AspireException("MavenRepository.artifact-resolution-error", e, "Unable to resolve artifact %s against Maven repository (%s).", new Object[] { artifactS, this.toString() });
		} finally {
			download = null;
		}
		// A result counts only when it is resolved and not missing; otherwise, or when the file
		// has vanished, false is returned and bundleInfo is left untouched.
		if (!artResult.isMissing() && artResult.isResolved()) {
			Artifact artNew = artResult.getArtifact();
			File artFile = artNew.getFile();
			if (!artFile.exists()) return false;
			// A scratch BaseBundleInfo reads the POM from the downloaded jar. Only its dependency
			// list is copied onto bundleInfo.
			BaseBundleInfo bi = new BaseBundleInfo();
			try { bi.setLocation(artFile.toURI().toURL().toString()); } catch (MalformedURLException e) { }
			if (bi.readPOMFromJar(bi.getLocation(),bundleInfo.getType()) == false) {
				if (logger!=null) logger.warn("Skipped File:  File (%s) downloaded from the maven repository (%s) either is not a JAR file, does not have a ComponentFactory.xml file, or does not have a maven POM file.",
									artFile.getAbsolutePath(), this.toString());
				return false;
			}
			bi.setRepositoryData(artNew.getVersion());
			try {
				bundleInfo.setLocation(artFile.toURI().toURL().toString());
			} catch (MalformedURLException e) {
				throw new AspireException("MavenRepository.malformed-artifact-file-url", e, "Unable to convert artifact file %s to a proper URL (probably a software error) in maven repository (%s).", new Object[] { artFile.getAbsolutePath(), this.toString() });
			}
			// The file's modification time in milliseconds is stored as an artifact property.
			// setProperties returns a new Artifact, hence the reassignment; checkForUpdate and
			// addStatusForBundle read "aspire-last-modified" back.
			HashMap<String,String> props = new HashMap<String,String>();
			props.put("aspire-last-modified", String.valueOf(artFile.lastModified()));
			artNew = artNew.setProperties(props);
			
			bundleInfo.setRepository(this);
			bundleInfo.setRepositoryData(artNew);
			bundleInfo.setDependencies(bi.getDependencies());
			bundleInfo.setReady();
			// The version becomes the base version, so a snapshot resolved to a timestamped
			// version is recorded as its "-SNAPSHOT" form.
			bundleInfo.setVersion(artNew.getBaseVersion());
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean fetchFile(BaseBundleInfo bundleInfo) throws AspireException {
		// Resolves like fetch but only records the file location: no POM check, dependencies or
		// repository data are set.
		String artifactS = buildMavenArtifactString(bundleInfo);
		ArtifactRequest artRequest = null;
		Artifact artifact = null;
		if (logger != null && Utilities.consoleMode() == false) logger.info("Fetching: %s", artifactS);
		try {
			artifact = new DefaultArtifact( artifactS );
			artRequest = new ArtifactRequest( artifact, remoteRepositories, null);
		} catch (Exception e) {
			throw new AspireException("MavenRepository.artifact-request-error", e, "Unable to request artifact %s against Maven repository (%s).", new Object[] { artifactS, this.toString() });
		}
		ArtifactResult artResult;
		try {
			download = bundleInfo;
			download.setRepository(this);
			artResult = repoSystem.resolveArtifact(session, artRequest );
		} catch (ArtifactResolutionException e) {
			throw new AspireException("MavenRepository.artifact-resolution-error", e, "Unable to resolve artifact %s against Maven repository (%s).", new Object[] { artifactS, this.toString() });
		} finally {
			download = null;
		}
		if (!artResult.isMissing() && artResult.isResolved()) {
			Artifact artNew = artResult.getArtifact();
			File artFile = artNew.getFile();
			if (!artFile.exists()) return false;
			try {
				bundleInfo.setLocation(artFile.toURI().toURL().toString());
			} catch (MalformedURLException e) {
				throw new AspireException("MavenRepository.malformed-artifact-file-url", e, "Unable to convert artifact file %s to a proper URL (probably a software error) in maven repository (%s).", new Object[] { artFile.getAbsolutePath(), this.toString() });
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean checkForUpdate(BaseBundleInfo bundleInfo) throws AspireException {
		// Relies on the Artifact that fetch stored as repository data.
		Artifact art = (Artifact)bundleInfo.getRepositoryData();
		String versionToFetch = null;
		
		//If we don't have the file, then we need to fetch it
		if (!art.getFile().exists()) {
			return true;
		}
		
		// versionToFetch only decides whether to ask the remote repositories; the version actually
		// queried comes from buildMavenArtifactString. A fixed release version returns false
		// without contacting any repository.
		if (bundleInfo.getVersion() == null) { //specific version was not set,
			versionToFetch = "LATEST";
		} else if (art.isSnapshot()){ //snapshot
			versionToFetch = art.getBaseVersion();
		} 
		
		if (versionToFetch == null) return false;
		
		try {
			Artifact artifactRDB = new DefaultArtifact(buildMavenArtifactString(bundleInfo));
			VersionRequest vrReq = new VersionRequest(artifactRDB, remoteRepositories, null);
			// A version range or "LATEST" resolves to a concrete version, and a snapshot resolves
			// to its newest timestamped form; a different result from the stored version means an
			// update.
			VersionResult vrRes = repoSystem.resolveVersion(session, vrReq);
			if (art.getVersion().equals(vrRes.getVersion())) {
				//Check to see if we have a new file (the version may be the same while the file has changed)
				Artifact oldArt = (Artifact)bundleInfo.getRepositoryData();
				// With equal versions, the file counts as changed when its current modification
				// time is later than the one saved by fetch. For example, stored 1000 and current
				// 2000 give true.
				long lastModified = Long.valueOf(oldArt.getProperties().get("aspire-last-modified"));
				boolean fileWasTouched = lastModified < new File(new URL(bundleInfo.getLocation()).toURI()).lastModified();
				if (fileWasTouched) {
					if (logger != null) logger.info("Checked for new version of %s (UPDATE AVAILABLE). Versions were the same (%s) but the last modified date of the file has changed.", artifactRDB, art.getVersion());
				} else {
					if (logger != null) logger.info("Checked for new version of %s (NO UPDATE AVAILABLE). Versions were the same (%s) and the last modified date of the file has not changed.", artifactRDB, art.getVersion());
				}				
				
				return fileWasTouched; //Let calling function know if we need to update based on whether the file has changed
			}
			if (logger != null) logger.info("Checked for new version of %s (UPDATE AVAILABLE). Version has changed. Old version was %s. New version is %s.", artifactRDB, art.getVersion(), vrRes.getVersion());
			return true;
		} catch (Exception e) {
			// Any failure here, including a missing "aspire-last-modified" property that makes
			// Long.valueOf throw, is reported as a version request error.
			throw new AspireException("MavenRepository.maven-version-request-error", e, "Error encountered while fetching the latest version of %s or parsing the version strings. Old version was %s.", new Object[] { art, art.getVersion() });
		}
	}

	@Override
	public boolean update(BaseBundleInfo bundleInfo) throws AspireException {
		// An update is a full re-fetch, which also refreshes the stored Artifact and its
		// modification time.
		return fetch(bundleInfo);
	}

	@Override
	public void close() {
		
	}

	@Override
	public void reScan() throws AspireException {
		// Aether checks each remote file once per session data: fresh data lets the checks that follow see remote changes
		session.setData(new DefaultSessionData());
	}

	/**
	 * Add the current status of this bundle repository
	 * @param status The node to add the bundle repository status for this bundle
	 * @throws AspireException
	 */
	@Override
	public void addStatus(AspireObject status) throws AspireException {
		status.add("defaultVersion", defaultVersion);
		
		if (bundleVersions != null) {
			status.push("bundleVersions");
			for (Map.Entry<String, String> e : bundleVersions.entrySet()){
				status.push("bundle");
				// Splits the "groupId:artifactId" key built in getBundleVersions back into its two
				// parts. Each push is matched by a pop, so the tree returns to its starting level.
				String[] ids = e.getKey().split(":");
				status.setAttribute("groupId", ids[0]);
				status.setAttribute("artifactId", ids[1]);
				status.setAttribute("version", e.getValue());
				status.pop();
			}
			status.pop();
		}
		AspireObject ao = status.add("localRepository", localRepository);
		// A relative localRepository is resolved against the process working directory.
		ao.setAttribute("absolutePath", new File(localRepository).getAbsolutePath());
		status.push("remoteRepositories");
		for (RemoteRepoInfo rri : remoteRepoInfos) {
			status.push("remoteRepository");
			status.add("id", rri.id);
			status.add("url", rri.url);
			if (rri.user != null)
				status.add("user", rri.user);
			if (rri.password != null)
				status.add("password", rri.password);
				
			status.pop();
		}
		status.pop();
	}

	/**
	 * Add the current status of this bundle repository
	 * @param status The node to add the bundle repository status for this bundle
	 * @throws AspireException
	 */
	@Override
	public void addStatusForBundle(AspireObject status, BaseBundleInfo bundleInfo) throws AspireException {
		if (bundleInfo.getRepositoryData() != null) {
			Artifact art = (Artifact)bundleInfo.getRepositoryData();
			// Reads the modification time saved by fetch and prints it in UTC in the
			// yyyy-MM-dd'T'HH:mm:ss'Z' pattern.
			Long lastModified = Long.valueOf(art.getProperties().get("aspire-last-modified"));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			// concreteVersion appears only when it differs from the base version, as with a
			// timestamped snapshot.
			if (!art.getVersion().equals(art.getBaseVersion())) {
				status.add("concreteVersion", art.getVersion());
			}
			status.add("baseVersion", art.getBaseVersion());
			
			status.add("isSnapshot", art.isSnapshot() ? "true" : "false");
			status.add("lastModified", sdf.format(new Date(lastModified)));
		}
		// Progress is attached only to the very bundle object being downloaded, compared by
		// identity.
		if (download == bundleInfo && tLsnr!= null && tLsnr.getProgress() != null) {
			status.setAttribute("download", tLsnr.getProgress());
		}
	}

	@Override
	public String toString() {
		// Identifies the repository by its local path in log and error messages.
		return String.format("MavenRepository[%s]", localRepository);
	}

	@Override
	public BaseBundleInfo getDownloadBundle() {
		// Null unless fetch or fetchFile is resolving an artifact at this moment.
		return download;
	}
	
}
