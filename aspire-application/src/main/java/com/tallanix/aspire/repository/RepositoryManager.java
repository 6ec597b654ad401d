package com.tallanix.aspire.repository;

import com.tallanix.aspire.bundle.BaseBundleInfo;
import com.tallanix.aspire.bundle.ComponentBundleInfo;
import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.MavenInfo;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.logging.ALogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;

/**
 * Keeps the registered repository types, the configured repositories in search order, and the
 * bundles loaded so far. Loaded bundles are removed only by close.
 */
public class RepositoryManager
{
    /**
     * Keyed by the type attribute of a repository element. Registering an existing name replaces
     * its class.
     */
    private HashMap<String, RepositoryType> repositoryTypes = new HashMap<String, RepositoryType>();
    protected LinkedList<Repository> repositories = new LinkedList<Repository>();
    protected LinkedList<BaseBundleInfo> loadedBundles = new LinkedList<BaseBundleInfo>();
    private ALogger logger = null;
    private boolean initialized = false;
    
    public RepositoryManager()
    {
        
    }
    
    
    /** 
     * Creates a repository manager based on the repository types and repositories 
     * found in the settings file.  There are the following repositories installed by default:
     * <ul>
     *  <li><b>distribution</b> - The distribution repository allows for factories to be loaded from the Aspire distribution bundles directory.
     *                            The factory bundle JAR files should be located with the same directory structure as a maven repository.
     *  <li><b>maven</b> - The maven repository.
     *</ul>
     * 
     * 
     * @param settings The settings instance, as found in the <code>conf/settings.xml</code> file.
     * @param aspireHome The home directory of the Aspire Distribution
     * @param logger 
     * 
     * @throws AspireException 
     */
    public void initialize(AXML settings, String aspireHome, ALogger logger) throws AspireException
    {
        // Hold on to the logger
        this.logger = logger;
        
        // Get the repositories element
        Element elem = settings.get("repositories");
        
        // Add the built in repository types
        addRepositoryType("distribution", "com.tallanix.aspire.repository.DistributionRepository");
        // Built-in types are registered before the settings are read, so configured repositories
        // can refer to them.
        addRepositoryType("maven", "com.tallanix.aspire.repository.MavenRepository");
        
        // Get the repositories
        List<Element> repositoryElems = null;
        if(elem != null)
            repositoryElems = AXML.getAll(elem, "repository");
        // With no repository elements configured, a single distribution repository on
        // bundles/aspire is used.
        if(repositoryElems == null || repositoryElems.size() == 0)
        {
            repositoryElems = new LinkedList<Element>();
            repositoryElems.add(AXML.stringToDom("<repository type=\"distribution\"><directory>bundles/aspire</directory></repository>"));
        }
        
        // This 1-based position appears in error messages and also becomes the repository's id.
        int count = 1;
        for(Element repositoryElem : repositoryElems)
        {
            // Get the type
            String type = repositoryElem.getAttribute("type");
            if(type == null || type.trim().length() == 0)
                throw new AspireException("RepositoryManager.missing-type-attribute", "A <repository> configured in the settings.xml file (<repository> tag #%d in the file) within <bundleRepositories> is missing an @type attribute to specify the type of repository.", count);
            
            RepositoryType repType = repositoryTypes.get(type);
            if(repType == null)
                throw new AspireException("RepositoryManager.unknown-repository-type", "Repository type %s is not one of the known repository types.", type);
            
            // Create an instance of that repository
            Repository repository = null;
            try {
                // Any failure here, including a class that does not implement Repository, is
                // reported as cant-create-repository-instance.
                repository = repType.clazz.newInstance();
            } catch(Exception e) {
                throw new AspireException("RepositoryManager.cant-create-repository-instance", e, "Unable to create an instance of the repository type %s associated with class %s", type, repType.clazzS);
            }
            
            // Initialize it
            repository.initialize(count, repositoryElem, aspireHome, logger, this);
            
            // Add it to the current list
            repositories.add(repository);
            
            count ++;
        }
        
        // Initialized: the loads that wait for it go on
        synchronized(this)
        {
            initialized = true;
            notifyAll();
        }
    }

    
    /** 
     * This method is used to shutdown all components loaded by the repository manager 
     *
     * @param bc
     */
    public void close(BundleContext bc)
    {
        // Close each bundle
        for(BaseBundleInfo bi : loadedBundles)
        {
            // A failing bundle is skipped so that the remaining bundles still get closed.
            try {
                bi.close();
            } catch (Exception e) {
                // Ignore
            }
        }
        // Both lists become null, so the manager cannot be used again after close.
        loadedBundles.clear();
        loadedBundles = null;
        
        // Close each repository
        for(Repository rep : repositories)
        {
            rep.close();
        }
        repositories.clear();
        repositories = null;
    }
    
    /** 
     * This method loads the component specified by the bundle information by attempting to download it using
     * successively each repository in turn.
     * 
     * @param bundleInfo The information about the bundle to download using all repositories
     * @param bc The bundle context under which to load the factory
     * 
     * @return true on success, false on failure, error on invalid configuration.
     * 
     * @throws AspireException 
     */
    public boolean load(BaseBundleInfo bundleInfo, BundleContext bc) throws AspireException
    {    
        // Wait for the repositories to be known
        synchronized(this)
        {
            while(!initialized)
            {
                try {
                    wait();
                } catch(InterruptedException e) {
                    throw new AspireException("RepositoryManager.interrupted", e, "Interrupted while waiting for the repositories to be known.");
                }
            }
        }

        // A missing group id defaults to com.tallanix, and the caller's object is
        // changed to hold it.
        if(bundleInfo.getGroupId() == null)
            bundleInfo.setGroupId("com.tallanix");
        
        // The aspire-application artifact is reported as loaded and is never fetched.
        if(bundleInfo.getGroupId().equals("com.tallanix") && bundleInfo.getArtifactId().equals("aspire-application"))
            return true;
        
        // See if this factory has ever been loaded
        for(BaseBundleInfo bi : loadedBundles)
        {
            // If this factory is already loaded, skip it
            if(bi.isMatchFor(bundleInfo))
                return true;
        }
        
        
        // Search each repository
        for(Repository rep : repositories)
        {
            // Try to get the factory using this repository
            if(rep.fetch(bundleInfo))
            {
                // Success!  Now find each dependent component bundle
                for(MavenInfo dependentMI : bundleInfo.getDependencies())
                {
                    // Dependencies are loaded recursively before this bundle, so they are present
                    // when it loads. A missing dependency throws an exception rather than
                    // returning false.
                    ComponentBundleInfo dependentBundle = new ComponentBundleInfo(dependentMI);
                    
                    // Load the dependency first
                    if(!load(dependentBundle, bc))
                        throw new AspireException("RepositoryManager.cant-find-dependent-factory",
                                "Unable to locate bundle for component factory %s which is a required dependency for factory %s using any configured repository.",
                                dependentBundle.toString(), bundleInfo.toString());
                }
                
                // Load the bundle for this component
                bundleInfo.load(bc);

                // Remember the component as being loaded
                loadedBundles.add(bundleInfo);
                if(logger != null)
                    logger.info("Loaded factory %s (jar file %s) using repository %s.", bundleInfo, bundleInfo.getLocation(), rep.toString());

                // Success
                return true;
            }
            // Otherwise keep trying repositories until the end of the list is reached
        }
        
        // A non exception error
        return false;
    }


    
    /** 
     * Fetches the requested maven artifact using all repositories. 
     * 
     * @param bundleInfo The information about the artifact to download using all repositories
     * 
     * @return true on success, false on failure, error on invalid configuration.
     * 
     * @throws AspireException 
     */
    public boolean fetch(BaseBundleInfo bundleInfo) throws AspireException
    {
        // Search each repository
        for(Repository rep : repositories)
        {
            // Try to get the factory using this repository
            if(rep.fetch(bundleInfo))
                return true;
            // Otherwise keep trying repositories until the end of the list is reached
        }
        
        // A non exception error
        return false;
    }

    
    /** 
     * Fetches the requested maven artifact file using all repositories. 
     * 
     * @param bundleInfo The information about the artifact to download using all repositories
     * 
     * @return true on success, false on failure, error on invalid configuration.
     * 
     * @throws AspireException 
     */
    public boolean fetchFile(BaseBundleInfo bundleInfo) throws AspireException
    {
        // Search each repository
        for(Repository rep : repositories)
        {
            // Try to get the factory using this repository
            if(rep.fetchFile(bundleInfo))
                return true;
            // Otherwise keep trying repositories until the end of the list is reached
        }
        
        // A non exception error
        return false;
    }

    
    /** 
     * This method copies a resource from the bundle to a target location
     * 
     * @param resourcePath The path to the resource in bundle JAR file
     * @param targetPath The path to the target location for the resource
     * @param bundleInfo The bundle information to load the resource from
     * @throws AspireException 
     */
    public void copyResourceFromBundle(String resourcePath, String targetPath, BaseBundleInfo bundleInfo) throws AspireException
    {
        // Parse out the location of the bundle and get an input stream from the JAR file
        String jarLocation = bundleInfo.getLocation();
        try { 
            URL url = new URL(jarLocation);
            // JarFile needs a local path, so only file: URLs are accepted. This exception is not a
            // MalformedURLException, so it passes through unchanged.
            if(!url.getProtocol().equals("file"))
                throw new AspireException("RepositoryManager.cant-get-resource-from-bundle", 
                        "Cannot open the specified bundle since it is not on a accessible file system. Location is %s.", jarLocation);
            try {
                // Converting through URI decodes escapes such as %20 into spaces. When the URL is
                // not a valid URI, the raw path is used and keeps its escapes.
                jarLocation = url.toURI().getPath().toString();
            } catch(URISyntaxException use) {
                jarLocation = url.getPath();
            }
        } catch(MalformedURLException e) {
            throw new AspireException("RepositoryManager.cant-get-resource-from-bundle", e, 
                    "Cannot open the specified bundle since its location is unknown. Location is %s.", jarLocation);
        }
        // Closing the jar also closes the stream opened from it
        try (JarFile jarFile = new JarFile(jarLocation)) {
            ZipEntry jarEntry = jarFile.getEntry(resourcePath);
            if(jarEntry == null)
                throw new AspireException("RepositoryManager.cant-get-resource-from-bundle", 
                        "Cannot find the specified resource in the bundle's JAR file. Resource is %s. Bundle Location is %s.", 
                        resourcePath, jarLocation);
            
            InputStream in = jarFile.getInputStream(jarEntry);
            // An existing file at targetPath is overwritten.
            OutputStream out = new FileOutputStream(new File(targetPath));

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            try {
                // Copies in 1024-byte chunks until read reports end of stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } catch(IOException e) {
            throw new AspireException("RepositoryManager.cant-get-resource-from-bundle", e, 
                    "Unable to copy resource %s from  %s JAR file from the file system.", 
                    resourcePath, bundleInfo.toString());
        }
    }

    
    /** 
     * This method returns an input stream for a resource in the bundle
     * 
     * @param resourcePath The path to the resource in bundle JAR file
     * @param bundleInfo The bundle information to load the resource from
     * @throws AspireException 
     */
    public InputStream loadResourceFromBundle(String resourcePath, BaseBundleInfo bundleInfo) throws AspireException
    {
        // Parse out the location of the bundle and get an input stream from the JAR file
        String jarLocation = bundleInfo.getLocation();
        try { 
            URL url = new URL(jarLocation);
            if(!url.getProtocol().equals("file"))
                throw new AspireException("RepositoryManager.cant-get-resource-from-bundle", 
                        "Cannot open the specified bundle since it is not on a accessible file system. Location is %s.", jarLocation);
            try {
                jarLocation = url.toURI().getPath().toString();
            } catch(URISyntaxException use) {
                jarLocation = url.getPath();
            }
        } catch(MalformedURLException e) {
            throw new AspireException("RepositoryManager.cant-get-resource-from-bundle", e, 
                    "Cannot open the specified bundle since its location is unknown. Location is %s.", jarLocation);
        }
        try {
            final JarFile jarFile = new JarFile(jarLocation);
            ZipEntry jarEntry = jarFile.getEntry(resourcePath);
            if(jarEntry == null) {
                jarFile.close();
                throw new AspireException("RepositoryManager.cant-get-resource-from-bundle", 
                        "Cannot find the specified resource in the bundle's JAR file. Resource is %s. Bundle Location is %s.", 
                        resourcePath, jarLocation);
            }
            
            // The caller owns the returned stream and must close it; closing it also closes the jar.
            return new FilterInputStream(jarFile.getInputStream(jarEntry)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        jarFile.close();
                    }
                }
            };
        } catch(IOException e) {
            throw new AspireException("RepositoryManager.cant-get-resource-from-bundle", e, 
                    "Unable to copy resource %s from  %s JAR file from the file system.", 
                    resourcePath, bundleInfo.toString());
        }
    }

    /** 
     * Rescans each repository and checks each loaded bundle for possible updates.  
     * 
     * @return True if any bundles were updated, false otherwise
     * 
     * @throws AspireException 
     */
    public boolean checkForUpdates() throws AspireException
    {
        // Update each repository
        for(Repository rep : repositories)
        {
            // All repositories are rescanned first, so the bundle checks below see newly added
            // files.
            rep.reScan();
        }
        
        // Update each bundle
        boolean foundUpdate = false;
        for(BaseBundleInfo bi : loadedBundles)
        {
            // The non-short-circuit OR makes sure every bundle is checked, even after one has
            // found an update.
            foundUpdate |= bi.checkForUpdate();
        }

        if(logger != null)
            logger.info("Rescanned all repositories and checked all files for updates. %s.", foundUpdate ? "Updates Found." : "No bundles to update.");
        
        // Return whether updates were found
        return foundUpdate;
    }
    
    /** 
     * Searches through the loaded bundles for the one with the specified id.
     * 
     * @param id The unique id of the bundle to return
     * @return
     * 
     * @throws AspireException 
     */
    public BaseBundleInfo getBundle(int id) throws AspireException
    {
        for(BaseBundleInfo bi : loadedBundles)
        {
            if(bi.getId() == id)
                return bi;
        }
        // Unlike the coordinate lookup, a missing id throws an exception instead of returning
        // null.
        throw new AspireException("RepositoryManager.cant-find-bundle", "Unable to locate bundle %d from the list of currently loaded bundles", id);
    }
    
    /** 
     * Searches through the loaded bundles for the one with the specified maven coordinates.
     * 
     * @param mavenCoordinates The groupId:artiactId:version to locate
     * @return The loaded baseBundleInfo, or null if none matches 
     */
    public BaseBundleInfo getBundle(String mavenCoordinates)
    {
        for(BaseBundleInfo bi : loadedBundles)
        {
            // Exact string match on group:artifact:version.
            if(bi.getMavenCoordinates().equals(mavenCoordinates))
                return bi;
        }
        return null;
    }
    
    
    /** 
     * Registers a repository type, mapping the type name to its implementing class
     * 
     * @param type
     * @param clazzS
     */
    void addRepositoryType(String type, String clazzS) throws AspireException
    {
        // Add the repository type
        repositoryTypes.put(type, new RepositoryType(type, clazzS));
    }


    public void addStatus(BundleContext bc, AspireObject appStatus) throws AspireException
    {
        // Add the repository types available
        appStatus.push("repositoryTypes");
        for(RepositoryType repositoryType : repositoryTypes.values())
        {
            AspireObject ao = appStatus.add("repositoryType");
            ao.setAttribute("type", repositoryType.type);
            ao.setAttribute("implementation", repositoryType.clazzS);
        }
        appStatus.pop();

        // Display the repositories used
        appStatus.push("repositories");
        for(Repository repository : repositories)
        {
            // push returns the new element and makes it current, so the repository's own status is
            // written inside it until pop.
            AspireObject ao = appStatus.push("repository");
            ao.setAttribute("type", repository.getType());
            ao.setAttribute("id", String.valueOf(repository.getId()));
            repository.addStatus(appStatus);
            appStatus.pop();
        }
        appStatus.pop();
        
        // Add the bundles information
        appStatus.push("bundles");
        // Sorting a copy leaves the load order in loadedBundles unchanged.
        BaseBundleInfo[] bundles = loadedBundles.toArray(new BaseBundleInfo[loadedBundles.size()]);
        Arrays.sort(bundles, new BBIComparator());
        for(BaseBundleInfo bbi : bundles)
            bbi.addStatus(appStatus);
        // Bundles downloaded by an update check but not yet loaded are listed after the loaded
        // ones.
        for(Repository repository : repositories)
        {
            if(repository.getDownloadBundle() != null)
                repository.getDownloadBundle().addStatus(appStatus);
        }
        appStatus.pop();
    }
    
    
    class BBIComparator implements Comparator<BaseBundleInfo>
    {

        @Override
        public int compare(BaseBundleInfo b1, BaseBundleInfo b2)
        {
            // Orders bundles by ascending id.
            return (int)(b1.getId() - b2.getId());
        }
    }


    
    /** 
     * Returns the list of repositories as configured
     * 
     * @return
     */
    public LinkedList<Repository> getRepositories()
    {
        return repositories;
    }

}
