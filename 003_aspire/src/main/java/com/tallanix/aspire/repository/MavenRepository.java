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
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.w3c.dom.Element;

/**
 * MavenRepository - Use the Maven libraries remote resolver to communicate with a Maven repository.
 */
public class MavenRepository extends RepositoryImpl implements Repository {
   String defaultVersion = "LATEST";   // default version on Maven repository
   String localRepository = null;
   String updatePolicy = "always";   // from the config file, default to always
   /**
    * Maps "groupId:artifactId" to a version, and is null when none are configured.
    */
   Map<String,String> bundleVersions = null;
   
   MavenRepositorySystemSession session = null;
   RepositorySystem repoSystem = null;
   MavenTransferListener tLsnr = null;

   /**
    * The bundle whose resolve is in progress, and null at all other times.
    */
   BaseBundleInfo download = null;
   
   /****************************************************/
   /************ Inner Classes *************************/
   /****************************************************/
   
   class RemoteRepoInfo {
      String id, url, user, password;
      RemoteRepository repo;
      String proxyHost = null;
      int proxyPort = 0;
      String proxyUser = null;
      String proxyPassword = null;
   }
   
   /****************************************************/
   /************ Instance Variables *********************/
   /****************************************************/

   LinkedList<RemoteRepoInfo> remoteRepoInfos = new LinkedList<RemoteRepoInfo>();
   LinkedList<RemoteRepository> remoteRepositories = new LinkedList<RemoteRepository>();
   ClassWorld cw;
   
   
   /**
    * Initialize the Maven services getting most of the data from the XML
    * file.
    * 
    * @param id  spot in overall catalog where this fits
    * @param settingsConfig the XML containing the configuration information
    * @param aspireHome the home path for Aspire - will be used as default for rel dirs
    * 
    * @throws AspireException if there's an error
    */
   @Override
   public void initialize(int id, Element settingsConfig, String aspireHome, ALogger logger, RepositoryManager repMgr) throws AspireException {
      String userHome;
      super.initialize(id, settingsConfig, aspireHome, logger, repMgr);

      AXML axml = new AXML(settingsConfig);
      
      defaultVersion = axml.getText("defaultVersion", defaultVersion);
      updatePolicy = axml.getText("updatePolicy", updatePolicy);
      
      bundleVersions = getBundleVersions(axml);
      
      localRepository = axml.getText("localRepository", null);
      if (StringUtilities.isEmpty(localRepository)) {
         userHome = System.getProperty("user.home");
         // Without <localRepository>, user.home must be an existing directory. The default is
         // user.home + "/.m2/repository", created here if needed.
         if (StringUtilities.isEmpty(userHome) || !FileUtilities.isDirectory(userHome)) {
            throw new AspireException("MavenRepository.user-home-doesnt-exist",
               "user.home (%s) does not exist or is not a directory. If the <localRepository> tag is not " + 
               "specified, then it will default to \".m2/repository\" inside the user's home directory.",
               StringUtilities.noNull(userHome));
         }
         localRepository = userHome + "/.m2/repository";
         FileUtilities.mkdirs(localRepository);
      }

      if (logger != null) logger.info("Creating Maven Repository System");
      // Also catches a default directory that mkdirs failed to create.
      if (!FileUtilities.isDirectory(localRepository)) {
         throw new AspireException("MavenRepository.local-repo-doesnt-exist",
               "The local Maven repository specified in the Aspire settings.xml file (%s) does not exist or " + 
               "is not a directory. If the <localRepository> tag is not specified, then it will default to " + 
               "\".m2/repository\" inside the user's home directory.",
            localRepository);
      }
      
      // Get the Maven repository system from a Plexus container
      try {
         repoSystem = new DefaultPlexusContainer().lookup(RepositorySystem.class);
         if (logger != null) logger.info("Found Maven repository system class: %s", repoSystem.getClass().getName());
      } catch (Exception e) {
         throw new AspireException("MavenRepository.cant-create-rep-system", e,
               "Unable to create the Maven Repository System. This is likely an Aspire compile or build error.",
               localRepository);
      }
      
      if (logger != null) logger.info("Creating Maven Repository Session");
      session = new MavenRepositorySystemSession();
      // This session-wide policy comes from settings.xml. When set, Aether applies it in place of
      // the per-repository policies.
      session.setUpdatePolicy(updatePolicy);

      tLsnr = new MavenTransferListener(logger);
      session.setTransferListener(tLsnr);
      if (logger != null) logger.info("Maven update policy: %s", updatePolicy);

      // Only exact lowercase "true" or "false" is accepted. A missing or blank tag leaves the
      // session online.
      String offlineS = axml.getText("offline");
      if (offlineS != null && offlineS.trim().length() > 0) {
         if (offlineS.equals("true")) {
            session.setOffline(true);
         } else if (!offlineS.equals("false")) {
            throw new AspireException("MavenRepository.offline-tag-not-true-or-false",
                  "The <offline> tag for a maven repository as specified in the settings.xml file is neither \"true\" or \"false\". It must be one or the other.");
         }
      }

      if (logger != null) logger.info("Set Maven local repository to %s", localRepository);
      LocalRepository localRepo = new LocalRepository(localRepository);
      // The local repository manager has to be on the session before any resolve call.
      session.setLocalRepositoryManager(repoSystem.newLocalRepositoryManager(localRepo));
      
      // Get a list of the remote repositories we will connect to
      loadRemoteRepositories(axml.get("remoteRepositories"));      
   }

   /**
    * Load the bundle versions that should be used even if no specific version is listed.
    * This can be used to specify a specific version along with a set so all resolve
    * to the same version.
    * 
    * @param axml the settings XML file.
    */
   private Map<String,String> getBundleVersions(AXML axml) {
      Map<String,String> versionMap = null;

      Element versionsEl = axml.get("bundleVersions");
      // Returns null, not an empty map, when no <bundleVersions> is configured. The map also stays
      // null if no <bundle> child has both an artifactId and a version. Callers test for null.
      if (versionsEl == null) return null;

      for (Element versionEl : AXML.getChildren(versionsEl)) {
         if (versionEl.getNodeName().equals("bundle")) {
            String groupId = versionEl.getAttribute("groupId");
            String artifactId = versionEl.getAttribute("artifactId");
            String version = versionEl.getAttribute("version");
            if (!StringUtilities.isEmpty(artifactId) && !StringUtilities.isEmpty(version)) {
               // Keys are always "groupId:artifactId", and a fixed default groupId is used when
               // the attribute is empty. getDefaultVersion builds its lookup key the same way.
               artifactId = (StringUtilities.isEmpty(groupId)?"com.tallanix":groupId) + ":" + artifactId;
               if (versionMap == null) {
                  versionMap = new HashMap<String,String>();
               }
               versionMap.put(artifactId, version);
               if (logger != null) logger.info("Using bundle version: %s -> %s", artifactId, version);
            } else {
               if (logger != null) logger.warn("Ignoring bundle version with no artifactId or version");
            }
         }
      }
      return versionMap;
   }

   /**
    * Load the remote repositories so we can connect to them if needed.
    * 
    * @param remoteRepos
    * @throws AspireException
    */
   void loadRemoteRepositories(Element remoteRepos) throws AspireException {
      List<Element> remoteElems;
      String proxyPortString;
      
      // With no <remoteRepositories> element both lists stay empty and requests carry no remote
      // repositories.
      if (remoteRepos == null) {
         if (logger != null) logger.warn("No remote repositories specified for Maven repository in settings.xml file.");
         return;
      }
      remoteElems =  AXML.getChildren(remoteRepos);   
      // Every child element is taken as a repository, whatever its tag name.
      for (Element remoteElem: remoteElems) {
         RemoteRepoInfo rri = new RemoteRepoInfo();
         rri.url = AXML.getText(remoteElem,"url", null);
         rri.id  = AXML.getText(remoteElem,"id", null);
         // url and id are both required and are trimmed only after the emptiness check.
         if (StringUtilities.isEmpty(rri.url)) {
            throw new AspireException("MavenRepository.remote-repository-missing-url",
                                      "The remote repository (id=%s) specified in the Aspire settings.xml file is missing a @url attribute. All " +
                            		        "remote repositories must contain a url attribute - the URL of the remote repository.",
                                      (rri.id==null?"null":rri.id));
         }
         rri.url = rri.url.trim();
         if (StringUtilities.isEmpty(rri.id)) {
            throw new AspireException("MavenRepository.remote-repository-missing-id",
                                      "The remote repository (%s) is missing an <id> tag for the remote repository identifier. " + 
                            		        "Typically identifiers are \"stPublic\" for the Search Technologies standard component repository " + 
            		                    "or \"central\" for the Maven central repository.",
                                      (rri.url==null?"null":rri.url));
         }
         rri.id = rri.id.trim();
         
         rri.user = AXML.getText(remoteElem, "user", null);
         rri.password = AXML.getText(remoteElem, "password", null);
         rri.repo = new RemoteRepository(rri.id, "default", rri.url);
         // Replaces the repository's snapshot policy: enabled, update check "always", and a
         // checksum mismatch only warns.
         rri.repo = rri.repo.setPolicy(true, new RepositoryPolicy(true, "always", "warn"));
         
         // Check for a proxy
         Element proxyElement = AXML.get(remoteElem, "proxy");
         if (proxyElement != null) {
            // This proxy information could be specific to this remote repository
            rri.proxyHost = AXML.getText(proxyElement, "host", null);
            // A missing port defaults to "0". A non-numeric port stops initialization instead of
            // being ignored.
            proxyPortString = AXML.getText(proxyElement, "port", "0");
            try {
               rri.proxyPort = Integer.valueOf(proxyPortString);
            } catch (NumberFormatException e) {
               throw new AspireException("MavenRepository.remote-repository-invalid-proxy-port",
                     "The remote repository proxy port \"%s\" is not a valid number. Please enter a valid proxy port if you need one.",
                     proxyPortString);
            }
            rri.proxyUser = AXML.getText(proxyElement, "user", null);
            rri.proxyPassword = AXML.getText(proxyElement, "password", null);
            Authentication auth = null;
            // Proxy credentials are used only when both user and password are given. Otherwise the
            // proxy is used without authentication.
            if (rri.proxyUser!=null && rri.proxyPassword!=null) {
               auth = new Authentication(rri.proxyUser, SecurityUtilities.decryptString(rri.proxyPassword));
            }
            // A null proxy type is passed; only host, port and credentials come from the
            // configuration.
            Proxy proxy = new Proxy(null, rri.proxyHost, rri.proxyPort, auth);
            rri.repo.setProxy(proxy);
         } 
         
         // Repository authentication needs only a user. The password is passed to decryptString as
         // read, even if absent.
         if (rri.user != null) {
            // Create authentication information
            rri.user = rri.user.trim();
            Authentication auth = new Authentication(rri.user, SecurityUtilities.decryptString(rri.password));
            rri.repo.setAuthentication(auth);
         }
         // remoteRepositories and remoteRepoInfos are appended together. The first list is handed
         // to every resolution request, and the second feeds addStatus.
         remoteRepositories.add(rri.repo);
         remoteRepoInfos.add(rri);
      }
   }
   
   /**
    * A missing or whitespace-only attribute yields deflt. Any other value is returned trimmed.
    */
   String getAttribute(Element elem, String name, String deflt) {
      String val;
      val = elem.getAttribute(name);
      if (val == null) return deflt;
      if (val.trim().length() ==0) return deflt;
      return val.trim();
   }
   
   /**
    * @return the Maven type so we know this repository serves Maven artifacts
    */
   @Override
   public String getType() {
      return "maven";   }

   /**
    * Convert a BundleInfo into a Maven artifact string. If it has the default packaging (jar)
    * then the packaging will not be used in the artifact string. It will be if the packaging is
    * anything other than jar.
    * 
    * @param bundleInfo the BundleInfo we want to convert
    * 
    * @return the Maven artifact string.
    */
   public String buildMavenArtifactString(BundleInfo bundleInfo) {
      StringBuffer artifactBuf = new StringBuffer();
      String version;
      
      artifactBuf.append(bundleInfo.getGroupId());
      artifactBuf.append(":");
      artifactBuf.append(bundleInfo.getArtifactId());
      
      // Dealing with a non-standard package type
      if (bundleInfo.getPackaging() != null && !bundleInfo.getPackaging().equalsIgnoreCase("jar") && !bundleInfo.getPackaging().equalsIgnoreCase("bundle")) {
         artifactBuf.append(":");
         artifactBuf.append(bundleInfo.getPackaging());
      }
      artifactBuf.append(":");
      // A null version resolves through the per-bundle table first, then through defaultVersion
      // (which starts as "LATEST").
      if (bundleInfo.getVersion() == null) {
         version = getDefaultVersion(bundleInfo.getGroupId(), bundleInfo.getArtifactId());
      } else {
         version = bundleInfo.getVersion();
      }
      artifactBuf.append(version);
      return artifactBuf.toString();
   }
   
   /**
    * Find the default version of a bundle by looking into the bundle versions list
    * for the specific bundle version. If it is not found, then return the global
    * default version.
    * 
    * @param groupId groupId for the bundle
    * @param artifactId artifactId for the bundle
    * @return the specific version (if given) or the global version (if not)  
    */
   private String getDefaultVersion(String groupId, String artifactId) {
      if (bundleVersions == null) {
         return defaultVersion;
      } else {
         artifactId = (StringUtilities.isEmpty(groupId)?"com.tallanix":groupId) + ":" + artifactId;
         String version = bundleVersions.get(artifactId);
         return StringUtilities.isEmpty(version)? defaultVersion:version;
      }
   }

   /**
    * Fetch the actual file pointed to by a BundleInfo object in this repository. Describe
    * how the data got to the aspire services directory and update the BundleInfo so we know
    * where to find it. 
    * 
    * @param bundleInfo bundle information describing which bundle we want
    * @return true if we fetched it
    *         false if we found the bundle - no error situation but we won't try to get it
    * @throws AspireException if something bad and unrecoverable happened
    */
   @Override
   public synchronized boolean fetch(BaseBundleInfo bundleInfo) throws AspireException {
      String artifactS = buildMavenArtifactString(bundleInfo);
      ArtifactRequest artRequest = null;
      ArtifactResult artResult;
      Artifact artifact=null, artNew;
      File artFile;

      if (logger != null && !Utilities.consoleMode()) logger.info("Fetching: %s", artifactS);

      try {
         artifact = new DefaultArtifact(artifactS);
         artRequest = new ArtifactRequest(artifact, remoteRepositories, null);
      } catch (Exception e) {
         throw new AspireException("MavenRepository.artifact-request-error", e,
               "Unable to request artifact %s against Maven repository (%s).",
               artifactS, this.toString());
      }
      
      try {
         // Record so we can track progress on downloads
         download = bundleInfo;
         download.setRepository(this);
         artResult = repoSystem.resolveArtifact(session, artRequest);
      } catch (ArtifactResolutionException e) {
         throw new AspireException("MavenRepository.artifact-resolution-error", e,
               "Unable to resolve artifact %s against Maven repository (%s).",
               artifactS, this.toString());
      } finally {
         download = null;
      }
      // A missing or unresolved artifact is reported as false, not as an exception.
      if (artResult.isMissing() || !artResult.isResolved()) {
         return false;
      }
      
      // See what file got downloaded so we can ALSO make sure there is a Component Factory
      // and POM file inside that jar file. Some weird files get put in the repository
      // and we can't use them.
      artNew = artResult.getArtifact();
      artFile = artNew.getFile();
      // The artifact is treated as not found when its resolved file is absent on disk.
      if (!artFile.exists()) {
         // The resolved file is not on disk
         return false;
      }
      
      // Read the POM file and determine if there is a valid manifest in this file.
      // And while we're at it read the dependencies so we don't do it again.
      BaseBundleInfo bi = new BaseBundleInfo();
      try {
         bi.setLocation(artFile.toURI().toURL().toString());
      } catch (MalformedURLException e) {
      }
      // The jar must contain a readable POM for the requested type. Its dependencies are copied
      // onto the bundle below so they are not read again.
      if (!bi.readPOMFromJar(bi.getLocation(), bundleInfo.getType())) {
         if (logger != null) logger.warn("Skipped File:  File (%s) downloaded from the maven repository (%s) " +
                                         "either is not a JAR file, does not have a ComponentFactory.xml file, " +
                                         "or does not have a maven POM file.",
                                         artFile.getAbsolutePath(), this.toString());
         return false;
      }
      bi.setRepositoryData(artNew.getVersion());
      
      // Now update this BundleInfo so we know where to find the file
      try {
         bundleInfo.setLocation(artFile.toURI().toURL().toString());
      } catch (MalformedURLException e) {
         throw new AspireException("MavenRepository.malformed-artifact-file-url", e,
               "Unable to convert artifact file %s to a proper URL (probably a software error) in maven repository (%s).",
               artFile.getAbsolutePath(), this.toString());
      }

      // Save off the fact we found this
      Map<String,String> props = new HashMap<String,String>();
      // The "aspire-last-modified" property is the file time at fetch. checkForUpdate and
      // addStatusForBundle parse it back with Long.valueOf, so they expect repository data that
      // was set by fetch.
      props.put("aspire-last-modified", String.valueOf(artFile.lastModified()));
      // setProperties hands back a new Artifact rather than changing artNew, so the result must be
      // reassigned before it is stored.
      artNew = artNew.setProperties(props);
      bundleInfo.setRepository(this);
      bundleInfo.setRepositoryData(artNew);

      bundleInfo.setDependencies(bi.getDependencies());
      bundleInfo.setReady();
      // The base version is stored, so a snapshot keeps its "-SNAPSHOT" form instead of the
      // timestamped concrete version. The concrete version stays available through the stored
      // Artifact.
      bundleInfo.setVersion(artNew.getBaseVersion());
      return true;
   }
   
   /**
    * Fetch the latest actual JAR file pointed to by a BundleInfo object in this repository. 
    * Describe how the data got to the aspire services directory and update the BundleInfo so we
    * know where to find it. 
    * 
    * @param bundleInfo bundle information describing which bundle we want
    * @return true if we fetched it
    *         false if we found the bundle - no error situation but we won't try to get it
    * @throws AspireException if something bad and unrecoverable happened
    */
   @Override
   public synchronized boolean fetchFile(BaseBundleInfo bundleInfo) throws AspireException {
      // Unlike fetch, this only resolves the file and sets its location. No POM check is made, no
      // repository data or dependencies are set, and the bundle is not marked ready.
      String artifactS = buildMavenArtifactString(bundleInfo);
      ArtifactRequest artRequest = null;
      ArtifactResult artResult;
      Artifact artifact=null, artNew;
      File artFile;

      if (logger != null && !Utilities.consoleMode()) logger.info("Fetching: %s", artifactS);

      try {
         artifact = new DefaultArtifact(artifactS);
         artRequest = new ArtifactRequest(artifact, remoteRepositories, null);
      } catch (Exception e) {
         throw new AspireException("MavenRepository.artifact-request-error", e,
               "Unable to request artifact %s against Maven repository (%s).",
               artifactS, this.toString());
      }
      
      try {
         // Record so we can track progress on downloads
         download = bundleInfo;
         download.setRepository(this);
         artResult = repoSystem.resolveArtifact(session, artRequest);
      } catch (ArtifactResolutionException e) {
         throw new AspireException("MavenRepository.artifact-resolution-error", e,
               "Unable to resolve artifact %s against Maven repository (%s).",
               artifactS, this.toString());
      } finally {
         download = null;
      }
      if (artResult.isMissing() || !artResult.isResolved()) {
         return false;
      }
      
      // See what file got downloaded
      artNew = artResult.getArtifact();
      artFile = artNew.getFile();
      if (!artFile.exists()) {
         // The resolved file is not on disk
         return false;
      }
      
      // Now update this BundleInfo so we know where to find the file
      try {
         bundleInfo.setLocation(artFile.toURI().toURL().toString());
         return true;
      } catch (MalformedURLException e) {
         throw new AspireException("MavenRepository.malformed-artifact-file-url", e,
               "Unable to convert artifact file %s to a proper URL (probably a software error) in maven repository (%s).",
               artFile.getAbsolutePath(), this.toString());
      }
   }
   
   /**
    * See if there is an update newer than the one presented in bundleInfo. This
    * is often used to check Maven for updates to the 1.0-SNAPSHOT version (more
    * frequently than others.
    * 
    * @param bundleInfo the current bundle we want to see if there is an update for
    * 
    * @throws AspireException if there was an error like bundleInfo not being previously fetched
    *         or connect to the Maven repository
    * 
    * @return true if there is an update, false if not. A true answer here should be
    *         followed up with an "update" call
    */
   @Override
   public boolean checkForUpdate(BaseBundleInfo bundleInfo) throws AspireException {
      // Precondition: the bundle must have been through fetch, so its repository data is the
      // Artifact stored there. Bundles set up only by fetchFile have no such data.
      Artifact art = (Artifact) bundleInfo.getRepositoryData();
      String versionToFetch=null;
      
      // Only mess with SNAPSHOTs - ignore static builds (a concrete version)
      // If the only thing changing is that the file time-stamp has changed
      // we count this as an update.
      // This check could definitely use some improvements 
      if (!art.getFile().exists()) {
         return true;
      }
      // Only snapshots with an explicit version, or bundles with no version at all, are checked
      // remotely. A concrete release version returns false without contacting any repository.
      if (bundleInfo.getVersion() != null) {
         if (art.isSnapshot()) versionToFetch = art.getBaseVersion();
      } else {
         versionToFetch = "LATEST";
      }
      if (versionToFetch == null) return false;
      
      try {
         Artifact artifactRDB = new DefaultArtifact(buildMavenArtifactString(bundleInfo));
         VersionRequest vrReq = new VersionRequest(artifactRDB, remoteRepositories, null);
         
         VersionResult vrRes = repoSystem.resolveVersion(session, vrReq);
         
         // With equal concrete versions, an update is reported only if the file on disk is newer
         // than the time recorded at fetch. The bundle location must be a file URL for this to
         // work.
         if (art.getVersion().equals(vrRes.getVersion())) {
            // Allow fully versioned files to be updated as long as their last modified
            // date has changed.
            Artifact oldArt = (Artifact) bundleInfo.getRepositoryData();
            long lastModified = Long.valueOf(oldArt.getProperties().get("aspire-last-modified"));
            boolean fileWasTouched = lastModified < new File(new URL(bundleInfo.getLocation()).toURI()).lastModified();
            if (fileWasTouched) {
               if (logger != null) logger.info("Checked for new version of %s (UPDATE AVAILABLE). Versions were the same (%s) but the last modified date of the file has changed.",
                  artifactRDB, art.getVersion());
               return fileWasTouched;
            }
            if (logger != null) logger.info("Checked for new version of %s (NO UPDATE AVAILABLE). Versions were the same (%s) and the last modified date of the file has not changed.",
                  artifactRDB, art.getVersion());
            return fileWasTouched;
         } else {
            if (logger != null) logger.info("Checked for new version of %s (UPDATE AVAILABLE). Version has changed. Old version was %s. New version is %s.",
                  artifactRDB, art.getVersion(), vrRes.getVersion());
            return true;
         }
      } catch (Exception e) {
         throw new AspireException("MavenRepository.maven-version-request-error", e,
               "Error encountered while fetching the latest version of %s or parsing the version strings. Old version was %s.",
               art, art.getVersion());
      }
   }
   
   /**
    * Update this bundle using this repository. This is the same as a fetch:
    * since the bundleInfo knows what version is installed, getting it again
    * should be the same as getting the newly downloaded version.
    * 
    * @param bundleInfo the current bundle we want to update
    * 
    * @throws AspireException if there was an error fetching the bundle
    * 
    * @return true if the bundle was fetched, false if not
    */
   @Override
   public boolean update(BaseBundleInfo bundleInfo) throws AspireException {
      // Re-resolving goes through the session update policy, which picks up any newer snapshot.
      return fetch(bundleInfo);
   }
   
   /**
    * Close this repository - do nothing in this case
    */
   @Override
   public void close() {
   }
   
   /**
    * Rescan this repository - do nothing in this case
    * 
    * @throws AspireException
    */
   @Override
   public void reScan() throws AspireException {   
   }

   /**
    * Add some basic status information to the aspire object coming in.
    * 
    * @param status the AspireObject to be filled with status info
    * 
    * @throws AspireException if there was an error
    */
   @Override
   public void addStatus(AspireObject status) throws AspireException {
      status.add("defaultVersion", defaultVersion);
      if (this.bundleVersions != null) {
         status.push("bundleVersions");
         for (Map.Entry<String,String> e : this.bundleVersions.entrySet()) {
            status.push("bundle");
            // Keys always contain a colon because getBundleVersions builds them, so ids has at
            // least two parts here.
            String[] ids = e.getKey().split(":");
            status.setAttribute("groupId", ids[0]);
            status.setAttribute("artifactId", ids[1]);
            status.setAttribute("version", e.getValue());
            status.pop();
         }
         status.pop();
      }
      AspireObject ao = status.add("localRepository", localRepository);
      ao.setAttribute("absolutePath", new File(localRepository).getAbsolutePath());
      
      status.push("remoteRepositories");
      for (RemoteRepoInfo rri : remoteRepoInfos) {
         status.push("remoteRepository");
         status.add("id", rri.id);
         status.add("url", rri.url);
         if (rri.user != null) status.add("user", rri.user);
         if (rri.password != null) status.add("password", rri.password);
         status.pop();
      }
      status.pop();

   }

   /**
    * Add basic repository formatted status information if the version that is presently installed
    * came from here.
    * 
    * @param status the AspireObject to be filled with status info
    * 
    * @throws AspireException if there was an error
    */
   @Override
   public void addStatusForBundle(AspireObject status, BaseBundleInfo bundleInfo) throws AspireException {
      if (bundleInfo.getRepositoryData() != null) {
         Artifact art = (Artifact) bundleInfo.getRepositoryData();
         Long lastModified = Long.valueOf(art.getProperties().get("aspire-last-modified"));
         // A new formatter per call, fixed to GMT so that the literal 'Z' suffix is accurate.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
         sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
         // concreteVersion appears only when it differs from the base version, which is the case
         // for a timestamped snapshot.
         if (!art.getVersion().equals(art.getBaseVersion())) status.add("concreteVersion", art.getVersion());
         status.add("baseVersion", art.getBaseVersion());
         status.add("isSnapshot", (art.isSnapshot()?"true":"false"));
         status.add("lastModified", sdf.format(new Date(lastModified)));
      }
      // Identity comparison: progress is shown only for the bundle object currently being
      // resolved.
      if (download == bundleInfo) {
         if (tLsnr != null && tLsnr.getProgress() != null) {
            status.setAttribute("download", tLsnr.getProgress());
         }
      }
      
   }
   
   /**
    * Get a description of the repository (the Maven settings)
    * 
    * @return a string describing this repository to a human
    */
   @Override
   public String toString() {
      return String.format("MavenRepository[%s]", localRepository);
   }
   
   @Override
   public BaseBundleInfo getDownloadBundle() {
      return download;
   }
}
