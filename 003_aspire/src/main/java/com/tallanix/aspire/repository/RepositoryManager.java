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
 * The repository manager maintains a list of repositories and provides access
 * to the repositories and the bundles loaded from them.
 * 
 */
public class RepositoryManager {
	private HashMap<String, RepositoryType> repositoryTypes = new HashMap<String, RepositoryType>();
	/**
	 * Kept in settings order. load, fetch and fetchFile search in this order, and the first
	 * repository that has a bundle wins.
	 */
	protected LinkedList<Repository> repositories = new LinkedList<Repository>();
	/**
	 * Only bundles that went through load() are kept here. This list drives the duplicate check,
	 * update checks, status and getBundle.
	 */
	protected LinkedList<BaseBundleInfo> loadedBundles = new LinkedList<BaseBundleInfo>();
	private ALogger logger = null;
	/**
	 * Volatile so a thread spinning in load() sees the flag written at the end of initialize().
	 */
	private volatile boolean initialized = false;

	/**
	 * Initializes the manager - figures out which repositories are configured and
	 * instantiates instances to manage the repositories.
	 * 
	 * @param settings
	 *            - XML from the settings file with configuration parameters
	 * @param logger
	 *            - Logger to be used for logging
	 * @throws AspireException
	 */
	public void initialize(AXML settings, String aspireHome, ALogger logger)
			throws AspireException {

		this.logger = logger;

		// Pick up defaults from settings file
		Element elem = settings.get("repositories");

		// Add a listing for the different repository types
		addRepositoryType("distribution",
				"com.tallanix.aspire.repository.DistributionRepository");
		// The built-in types must be registered before the loop below looks them up by the type
		// attribute.
		addRepositoryType("maven",
				"com.tallanix.aspire.repository.MavenRepository");

		List<Element> repositoryElems = null;
		if (elem != null)
			repositoryElems = AXML.getAll(elem, "repository");
		// With no <repositories> element or no <repository> children, a single distribution
		// repository over bundles/aspire is used.
		if (repositoryElems == null || repositoryElems.size() == 0) {
			repositoryElems = new LinkedList<Element>();
			Element defaultRep = AXML
					.stringToDom("<repository type=\"distribution\"><directory>bundles/aspire</directory></repository>");
			repositoryElems.add(defaultRep);
		}

		// 1-based position of the element. It appears in error messages and is passed to each
		// repository's initialize().
		int count = 1;
		for (Element repositoryElem : repositoryElems) {
			String type = repositoryElem.getAttribute("type");
			// DOM getAttribute returns an empty string for a missing attribute, so the length
			// check is what catches an absent type.
			if (type == null || type.trim().length() == 0)
				throw new AspireException(
						"RepositoryManager.missing-type-attribute",
						"A <repository> configured in the settings.xml file (<repository> tag #%d in the file) within <bundleRepositories> is missing an @type attribute to specify the type of repository.",
						count);

			RepositoryType repType = repositoryTypes.get(type);
			if (repType == null)
				throw new AspireException("RepositoryManager.unknown-repository-type",
						"Repository type %s is not one of the known repository types.", type);

			Repository repository = null;
			try {
				// The implementation class needs a public no-argument constructor. Any failure
				// here aborts the whole initialization.
				repository = (Repository) repType.clazz.newInstance();
			} catch (Exception e) {
				throw new AspireException("RepositoryManager.cant-create-repository-instance", e,
						"Unable to create an instance of the repository type %s associated with class %s",
						type, repType.clazzS);
			}
			repository.initialize(count, repositoryElem, aspireHome, logger, this);

			repositories.add(repository);

			count++;
		}
		// Set only after every repository is created. An exception above leaves it false.
		synchronized (this) {
			initialized = true;
			notifyAll();
		}
	}

	/**
	 * Bundles are closed before their repositories. A failing bundle close is ignored so the rest
	 * still close. The lists are nulled, so the manager cannot be used after this.
	 */
	public void close(BundleContext bc) {

		for (BaseBundleInfo bi : loadedBundles) {

			try {
				bi.close();
			} catch (Exception e) {
				// Just keep trying
			}
		}
		loadedBundles.clear();
		loadedBundles = null;
		for (Repository rep : repositories)
			rep.close();
		repositories.clear();
		repositories = null;
	}

	/**
	 * Search repositories in order for the bundle and load if found.
	 * 
	 * @param bundleInfo
	 *            - Bundle to be loaded
	 * @return true if bundle was installed successfully, false if not found,
	 *         else throw exception (if directory exists but not manageable, for
	 *         example).
	 * @throws AspireException
	 */
	public boolean load(BaseBundleInfo bundleInfo, BundleContext bc)
			throws AspireException {
		
		// Wait for initialization to complete before loading
		synchronized (this) {
			while (initialized == false) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new AspireException("RepositoryManager.interrupted", e,
							"Interrupted while waiting for the repositories to be known.");
				}
			}
		}

		// If no group id - just add the default
		if (bundleInfo.getGroupId() == null)
			bundleInfo.setGroupId("com.tallanix");

		// Special case - the core aspire container is always loaded, so it
		// doesn't need a factory
		if (bundleInfo.getGroupId().equals("com.tallanix")
				&& bundleInfo.getArtifactId().equals("aspire-application"))
			return true;

		// Check if we've loaded this already...
		for (BaseBundleInfo bi : loadedBundles) {
			// A bundle already loaded is reported as success without loading it again.
			if (bi.isMatchFor(bundleInfo))
				return true; // Already loaded
		}
		for (Repository rep : repositories) {
			if (rep.fetch(bundleInfo) == true) {
				
				// Make sure that any components this component depends on are also loaded (not just download, but actually load into the framework)
				for (MavenInfo dependentMI : bundleInfo.getDependencies()) {
					// Each dependency is loaded recursively before this bundle. A dependency no
					// repository has throws rather than returning false.
					ComponentBundleInfo dependentBundle = new ComponentBundleInfo(dependentMI);
					if (load(dependentBundle, bc) == false) {
						throw new AspireException("RepositoryManager.cant-find-dependent-factory", "Unable to locate bundle for component factory %s which is a required dependency for factory %s using any configured repository.", dependentBundle.toString(), bundleInfo.toString());	
					}
				}
				// The bundle is recorded only after its own load succeeds, so a failed load is not
				// treated as loaded next time.
				bundleInfo.load(bc);
				loadedBundles.add(bundleInfo);
				if (logger != null)
					logger.info("Loaded factory %s (jar file %s) using repository %s.",
							bundleInfo, bundleInfo.getLocation(),
							rep.toString());
				return true;
			}
		}

		// False only when no configured repository has the bundle.
		return false;
	}

	/**
	 * Just fetch the bundle from the first repository that has it - don't
	 * actually load it.
	 * 
	 * @param bundleInfo
	 * @return true if a repository fetched the bundle
	 * @throws AspireException
	 */
	public boolean fetch(BaseBundleInfo bundleInfo) throws AspireException {
		// Same search order as load(), but dependencies are not loaded and nothing is added to
		// loadedBundles.
		for (Repository rep : repositories) {
			if (rep.fetch(bundleInfo) == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Just fetch the file for the bundle without loading, installing, so on.
	 * 
	 * @param bundleInfo
	 * @return true if a repository fetched the file
	 * @throws AspireException
	 */
	public boolean fetchFile(BaseBundleInfo bundleInfo) throws AspireException {
		for (Repository rep : repositories) {
			if (rep.fetchFile(bundleInfo) == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copy a file from the JAR file in the bundle to a target location.
	 * 
	 * @param resourcePath
	 *            - location within the JAR file
	 * @param targetPath
	 *            - target location on the file system
	 * @param bundleInfo
	 *            - bundle info describing the bundle containing the file
	 * @throws AspireException
	 */
	public void copyResourceFromBundle(String resourcePath, String targetPath,
			BaseBundleInfo bundleInfo) throws AspireException {
		String jarLocation = bundleInfo.getLocation();

		// Bundle locations are typically URIs - we need to convert to URL which
		// is an extension of URIs.
		// If the URI is not a URL, it means it isn't on the file system.
		try {
			// A location that is not a URL at all ends in the MalformedURLException handler below.
			URL url = new URL(jarLocation);

			// Only code for local files on the file system.
			String protocol = url.getProtocol();
			if (protocol.equals("file") == false)
				throw new AspireException(
						"RepositoryManager.cant-get-resource-from-bundle",
						"Cannot open the specified bundle since it is not on a accessible file system. Location is %s.",
						jarLocation);
			try {
				// toURI().getPath() decodes escapes such as %20, so JarFile gets the real file
				// system path.
				jarLocation = url.toURI().getPath().toString();
			} catch (URISyntaxException e) {
				// Fall back to the raw (not decoded) URL path
				jarLocation = url.getPath();
			}
		} catch (MalformedURLException e) {
			throw new AspireException(
					"RepositoryManager.cant-get-resource-from-bundle",
					e,
					"Cannot open the specified bundle since its location is unknown. Location is %s.",
					jarLocation);
		}

		// Open the bundle's JAR file and look up the resource
		try {
			JarFile jarFile = new JarFile(jarLocation);
			try {
				ZipEntry jarEntry = jarFile.getEntry(resourcePath); // gets jar
																	// entry by
																	// name
				if (jarEntry == null)
					throw new AspireException(
							"RepositoryManager.cant-get-resource-from-bundle",
							"Cannot find the specified resource in the bundle's JAR file. Resource is %s. Bundle Location is %s.",
							resourcePath, jarLocation);

				InputStream in = jarFile.getInputStream(jarEntry);
				// An existing file at targetPath is truncated and overwritten.
				OutputStream out = new FileOutputStream(new File(targetPath));
				try {
					byte[] buf = new byte[1024];
					int len;
					// read() returns -1 at end of stream, which ends the loop.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				// Closing the jar also closes any stream opened from it
				jarFile.close();
			}
		} catch (IOException e) {
			throw new AspireException(
					"RepositoryManager.cant-get-resource-from-bundle",
					e,
					"Unable to copy resource %s from  %s JAR file from the file system.",
					resourcePath, bundleInfo.toString());
		}
	}

	/**
	 * Open an input stream on a file in the JAR file of the bundle.
	 * 
	 * @param resourcePath
	 *            - location within the JAR file
	 * @param bundleInfo
	 *            - bundle info describing the bundle containing the file
	 * @return stream reading the resource
	 * @throws AspireException
	 */
	public InputStream loadResourceFromBundle(String resourcePath,
			BaseBundleInfo bundleInfo) throws AspireException {
		String jarLocation = bundleInfo.getLocation();

		// Bundle locations are typically URIs - we need to convert to URL which
		// is an extension of URIs.
		// If the URI is not a URL, it means it isn't on the file system.
		try {
			URL url = new URL(jarLocation);

			// Only code for local files on the file system.
			String protocol = url.getProtocol();
			if (protocol.equals("file") == false)
				throw new AspireException(
						"RepositoryManager.cant-get-resource-from-bundle",
						"Cannot open the specified bundle since it is not on a accessible file system. Location is %s.",
						jarLocation);
			try {
				jarLocation = url.toURI().getPath().toString();
			} catch (URISyntaxException e) {
				// Fall back to the raw (not decoded) URL path
				jarLocation = url.getPath();
			}
		} catch (MalformedURLException e) {
			throw new AspireException(
					"RepositoryManager.cant-get-resource-from-bundle",
					e,
					"Cannot open the specified bundle since its location is unknown. Location is %s.",
					jarLocation);
		}

		// Open the bundle's JAR file and look up the resource
		try {
			final JarFile jarFile = new JarFile(jarLocation);
			ZipEntry jarEntry = jarFile.getEntry(resourcePath); // gets jar
																// entry by
																// name
			if (jarEntry == null) {
				jarFile.close();
				throw new AspireException(
						"RepositoryManager.cant-get-resource-from-bundle",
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
		} catch (IOException e) {
			throw new AspireException(
					"RepositoryManager.cant-get-resource-from-bundle",
					e,
					"Unable to copy resource %s from  %s JAR file from the file system.",
					resourcePath, bundleInfo.toString());
		}
	}

	/**
	 * Force all repositories to rescan and check all loaded bundles for
	 * updated files.
	 * 
	 * @return true if updates were found
	 * @throws AspireException
	 */
	public boolean checkForUpdates() throws AspireException {
		// Repositories are rescanned before any bundle is checked.
		for (Repository rep : repositories) {
			rep.reScan();
		}
		boolean foundUpdate = false;
		for (BaseBundleInfo bi : loadedBundles) {
			// |= rather than || so every bundle is checked even after one update is found.
			foundUpdate |= bi.checkForUpdate();
		}
		if (logger != null)
			logger.info("Rescanned all repositories and checked all files for updates. %s.",
				(foundUpdate) ? "Updates Found." : "No bundles to update.");
		return foundUpdate;
	}

	/**
	 * Get a bundle info by ID.
	 * 
	 * @param id
	 * @return the loaded bundle with that ID
	 * @throws AspireException if no loaded bundle has that ID
	 */
	public BaseBundleInfo getBundle(int id) throws AspireException {

		for (BaseBundleInfo bi : loadedBundles) {
			if (bi.getId() == id)
				return bi;
		}
		// Unlike the coordinate lookup, a missing ID throws instead of returning null.
		throw new AspireException("RepositoryManager.cant-find-bundle",
				"Unable to locate bundle %d from the list of currently loaded bundles", id);
	}

	/**
	 * Get a bundle info by maven coordinates
	 * 
	 * @param mavenCoordinates
	 * @return the loaded bundle, or null if none matches
	 */
	public BaseBundleInfo getBundle(String mavenCoordinates) {

		for (BaseBundleInfo bi : loadedBundles) {
			// Exact string match on the coordinates.
			if (bi.getMavenCoordinates().equals(mavenCoordinates))
				return bi;
		}
		return null;
	}

	/**
	 *  Add a repository type to the manager
	 * @param type - Type name
	 * @param clazzS - Class to use for repository
	 * @throws AspireException 
	 */
	void addRepositoryType(String type, String clazzS) throws AspireException {
		// A repeated type name replaces the earlier entry. The class is loaded now, so a bad class
		// name fails at registration.
		repositoryTypes.put(type, new RepositoryType(type, clazzS));
	}

	/**
	 * Add status on repository types, repositories and all loaded bundles to
	 * the status object.
	 * 
	 * @param bc
	 * @param appStatus
	 * @throws AspireException 
	 */
	public void addStatus(BundleContext bc, AspireObject appStatus) throws AspireException {

		// Every push must be matched by a pop, or later sections nest inside the wrong element.
		appStatus.push("repositoryTypes");
		for (RepositoryType repositoryType : repositoryTypes.values()) {
			AspireObject ao = appStatus.add("repositoryType");
			ao.setAttribute("type", repositoryType.type);
			ao.setAttribute("implementation", repositoryType.clazzS);
		}
		appStatus.pop();
		
		appStatus.push("repositories");
		for (Repository repository : repositories) {
			// Each repository writes its own status inside the element pushed here.
			AspireObject ao = appStatus.push("repository");
			ao.setAttribute("type", repository.getType());
			ao.setAttribute("id", String.valueOf(repository.getId()));
			repository.addStatus(appStatus);
			appStatus.pop();
		}
		appStatus.pop();

		appStatus.push("bundles");
		BaseBundleInfo[] bundles = (BaseBundleInfo[]) loadedBundles.toArray(new BaseBundleInfo[loadedBundles.size()]);
		// The sort works on a copy, so status lists bundles by ID while loadedBundles keeps its
		// load order.
		Arrays.sort(bundles, new BBIComparator());
		for (BaseBundleInfo bbi : bundles) {
			bbi.addStatus(appStatus);
		}
		// Repository download bundles are added after the sorted bundles and are not part of the
		// sort.
		for (Repository repository : repositories) {
			if (repository.getDownloadBundle() != null)
				repository.getDownloadBundle().addStatus(appStatus);
		}
		
		appStatus.pop();
	}
	
	/**
	 * Simple class to order bundles based on their ID.
	 *
	 */
	class BBIComparator implements Comparator<BaseBundleInfo> {
		@Override
		public int compare(BaseBundleInfo b1, BaseBundleInfo b2) {
			// Ascending by bundle ID.
			return (int)(b1.getId() - b2.getId());
		}
	}
	
	public LinkedList<Repository> getRepositories() {
		return repositories;
	}
}
