/*
 * Keeps content-source configuration folders on local disk in step with a ZooKeeper tree, served
 * either by an external ensemble or by a standalone server that initialize starts in-process. The
 * expected call order is constructor, initialize, start, then close. start connects and creates
 * the root znodes, then registers this server. If this server is the first to register, it pushes
 * its local folders up to ZooKeeper; otherwise it pulls them down. Either way each content source
 * is then loaded as an application. After that, the FileSystemListener thread polls the disk and
 * pushes local edits up, while ConfigWatcher reacts to ZooKeeper events and writes remote edits
 * down; both share zk and configFilesMap, and use ephemeral "-blocked" sibling znodes so only one
 * server edits a content source at a time.
 */
package com.tallanix.aspire.configuration;

import com.tallanix.aspire.application.AspireApplicationComponent;
import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.AXPathFactory;
import com.tallanix.aspire.framework.ServletParams;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.FileUtilities;
import com.tallanix.aspire.framework.utilities.ServerUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AXPath;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.w3c.dom.Element;

public class ConfigurationManager {

	// file paths
	static final String contentSourcesConfigFolderPath = "config/content-sources/";
	/**
	 * Data folder relative to Aspire home; only deleteContentSource uses it, to remove a source's
	 * data alongside its configuration.
	 */
	static final String contentSourcesDataFolderPath = "data/";
	/**
	 * The file names start with a slash so they can be concatenated onto a folder path string, as
	 * updateContentSource does, and still work as the child argument of new File(dir, name).
	 */
	static final String generalConfigFileName = "/general.xml";
	static final String connectorConfigFileName = "/connector.xml";
	static final String contentSourceFileName = "/content-source.xml";
	static final String workflowFileName = "/workflow.xml";
	
	/**
	 * Non-null only when initialize started a standalone server; close uses that to decide whether
	 * to shut it down.
	 */
	private ServerCnxnFactory standaloneServerFactory;
	AspireApplicationComponent theAppComp;
	/**
	 * FileSystemListener replaces this handle when it reconnects, so code reads the field on every
	 * use rather than caching it.
	 */
	ZooKeeper zk;
	/**
	 * Stays null when the settings have no zookeeper section; start then skips all ZooKeeper work
	 * and only sets started.
	 */
	private String zkConnectionString = null;
	/**
	 * Session timeout in milliseconds passed to each ZooKeeper constructor; registerMySelf also
	 * waits twice this long for a stale server znode to expire.
	 */
	private int zktimeout = 3000;
	/**
	 * Every znode lives under this path, e.g. "/aspire/content-sources/web/general" for
	 * general.xml of the folder "web".
	 */
	String root = "/aspire";
	private FileSystemListener fileSystemListener;
	/**
	 * Maps absolute paths of config files, and of content-source folders, to the znode version
	 * last written or read. A folder key marks a source this server already knows, which
	 * ConfigWatcher uses to skip sources and the listener uses to tell where a deletion came from.
	 */
	ConcurrentHashMap<String, Integer> configFilesMap;
	/**
	 * ConfigWatcher handles content events only while this is true, so events arriving during
	 * start's initial sync are not acted on.
	 */
	private boolean started;
	/**
	 * One watcher instance serves the first session and any session the listener opens on
	 * reconnect.
	 */
	private ConfigWatcher watcher;

	public ConfigurationManager(AspireApplicationComponent theAppComp) {
		configFilesMap = new ConcurrentHashMap<String, Integer>();
		this.theAppComp = theAppComp;
	}

	/**
	 * Reads /settings/configAdministration/zookeeper; if absent, nothing is configured and start
	 * becomes a no-op. The presence of an externalServer element selects an external connection
	 * string; otherwise an embedded server is started. Non-numeric timeout or port values make
	 * Integer.parseInt throw.
	 */
	public void initialize(Element config) throws AspireException {
		AXPath axPath = AXPathFactory
				.newInstance("/settings/configAdministration/zookeeper");
		if (axPath.exists(config)) {
			AXML axml = new AXML(axPath.getElement(config));
			if (axml.getMyElement().hasAttribute("root")) {
				root = axml.getAttribute("root");
			}
			String timeout = axml.getText("connectionTimeout");
			if (timeout != null) {
				zktimeout = Integer.parseInt(timeout);
			}
			if (axml.get("externalServer") != null) {
				zkConnectionString = axml.getText("externalServer");
			} else {
				// Defaults used whenever the matching child element is missing.
				int clientPort = 2181;
				int maxConnections = 60;
				int tickTime = 2000;
				String configClientPort = axml.getText("clientPort");
				if (configClientPort != null) {
					clientPort = Integer.parseInt(configClientPort);
				}
				String configMaxConnections = axml.getText("maxConnections");
				if (configMaxConnections != null) {
					maxConnections = Integer.parseInt(configMaxConnections);
				}
				String configTickTime = axml.getText("tickTime");
				if (configTickTime != null) {
					tickTime = Integer.parseInt(configTickTime);
				}
				// The embedded server keeps snapshots under <dataDir>/zooKeeper and its
				// transaction log in a "log" subfolder there, with dataDir resolved against Aspire
				// home.
				String dataDir = theAppComp.getFilePathFromAspireHome(axml
						.getText("dataDir"));
				File dir = new File(dataDir, "zooKeeper").getAbsoluteFile();
				File log = new File(dir, "log").getAbsoluteFile();
				try {
					ZooKeeperServer server = new ZooKeeperServer(dir, log,
							tickTime);
					standaloneServerFactory = new NIOServerCnxnFactory();
					standaloneServerFactory.configure(new InetSocketAddress(
							"localhost", clientPort), maxConnections);
					theAppComp.info(
							"Starting embedded ZooKeeper server at port %s",
							clientPort);
					standaloneServerFactory.startup(server);
					zkConnectionString = standaloneServerFactory
							.getLocalAddress().toString();
					zkConnectionString = zkConnectionString.replaceFirst("/",
							"");
					// Polls every 10 ms until the server reports running, so start can connect
					// right after initialize returns.
					while (!server.isRunning()) {
						Thread.sleep(10);
					}
					theAppComp.info(
							"Embedded ZooKeeper server started at port %s",
							clientPort);
				} catch (Exception e) {
					throw new AspireException(
							theAppComp,
							"com.tallanix.aspire.application.configuration.ConfigurationManager",
							e,
							"Error trying to start embedded ZooKeeper server");
				}
			}
		}
	}

	public void start() throws AspireException {
		if (zkConnectionString != null) {
			watcher = new ConfigWatcher();
			try {
				theAppComp.debug("Connecting to zooKeeper server(s): %s",
						zkConnectionString);
				// The constructor returns before the session is established, so the state checked
				// next may still be CONNECTING.
				zk = new ZooKeeper(zkConnectionString, zktimeout, watcher);
			} catch (IOException e) {
				throw new AspireException(
						"com.tallanix.aspire.application.configuration.ConfigurationManager",
						"Cannot create connection to ZooKeeper server(s): "
								+ zkConnectionString);
			}

			if (zk.getState() == ZooKeeper.States.CONNECTED
					|| zk.getState() == ZooKeeper.States.CONNECTING) {
				// createRoot waits for the session to finish connecting before creating any
				// znodes.
				createRoot();
				theAppComp.debug("ZooKeeper %s connection state: %s",
						zkConnectionString, zk.getState().toString());
				// True only for the server that created the firstServer znode; that server's disk
				// is taken as the source of truth.
				boolean first = registerMySelf();
				if (first) {
					// Clear all the information from zooKeeper
					clearZooKeeper();
					File contentSourcesDir = new File(
							theAppComp
									.getFilePathFromAspireHome(ConfigurationManager.contentSourcesConfigFolderPath));
					// Only folders holding all four files are uploaded, but loadContentSource is
					// called for every folder; it loads only when all four files exist. listFiles
					// returns null if the folder is missing, which this loop does not check.
					for (File directory : contentSourcesDir.listFiles()) {
						if (directory.isDirectory()) {
							File connectorFile = new File(directory,
									ConfigurationManager.connectorConfigFileName);
							File contentSourceFile = new File(directory,
									ConfigurationManager.contentSourceFileName);
							File generalFile = new File(directory,
									ConfigurationManager.generalConfigFileName);
							File workflowFile = new File(directory,
									ConfigurationManager.workflowFileName);
							if (connectorFile.exists()
									&& contentSourceFile.exists()
									&& generalFile.exists()
									&& workflowFile.exists()) {
								// saveToZooKeeper(File) locks the source while writing and returns
								// -1 when another server holds the lock, so -1 is what gets
								// recorded then.
								configFilesMap.put(
										connectorFile.getAbsolutePath(),
										saveToZooKeeper(connectorFile));
								configFilesMap
										.put(contentSourceFile
												.getAbsolutePath(),
												saveToZooKeeper(contentSourceFile));
								configFilesMap.put(
										generalFile.getAbsolutePath(),
										saveToZooKeeper(generalFile));
								configFilesMap.put(
										workflowFile.getAbsolutePath(),
										saveToZooKeeper(workflowFile));
							}
							// load
							loadContentSource(directory);
						}
					}
				} else {
					try {
						List<String> contentSources;
						// Passing true sets a watch, so later additions or removals of content
						// sources reach ConfigWatcher.
						contentSources = zk.getChildren(getContentSourcesZKPath(),
								true);
						for (String contentSource : contentSources) {
							// A null file name writes every child znode to disk and then loads the
							// source.
							loadFromZookeeper(contentSource, null);
						}
					} catch (Exception e) {
						throw new AspireException(
								"com.tallanix.aspire.configuration.ConfigurationManager",
								e,
								"Error trying to fetch Content Sources from ZooKeeper");
					}
				}
				// The poller runs whether this server uploaded or downloaded the configuration.
				fileSystemListener = new FileSystemListener();
				fileSystemListener.start();
			} else {
				// Any state other than CONNECTED or CONNECTING, for example a failed
				// authentication, ends startup here.
				throw new AspireException(
						"com.tallanix.aspire.application.configuration.ConfigurationManager",
						"Cannot connect to ZooKeeper server(s): "
								+ zkConnectionString
								+ ". Please check server availability.");
			}
		}
		started = true;
	}
	
	private String getContentSourcesZKPath() {
		return root + "/content-sources";
	}

	/**
	 * Deletes two levels, the children and then each content-source znode; version -1 deletes
	 * regardless of the znode's current version. Any failure, such as a node removed concurrently,
	 * aborts the rest and is rethrown.
	 */
	private void clearZooKeeper() throws AspireException {
		try {
			List<String> contentSources;
			List<String> childList;
			contentSources = zk.getChildren(
					getContentSourcesZKPath(),
					false);

			for (String contentSource : contentSources) {
				childList = zk.getChildren(getContentSourcesZKPath() + "/"
						+ contentSource, false);
				for (String child : childList) {
					zk.delete(getContentSourcesZKPath() + "/" + contentSource + "/"
							+ child, -1);
				}
				zk.delete(getContentSourcesZKPath() + "/" + contentSource, -1);

			}
		} catch (Exception e) {
			throw new AspireException(
					"com.tallanix.aspire.configuration.ConfigurationManager",
					e,
					"Error trying to delete all content sources from ZooKeeper");
		}
	}

	/**
	 * Save comfiguration from ZooKeeper to the local files system and load the
	 * content source.
	 * 
	 * @param contentSource
	 * @param specificZnode
	 * @throws AspireException
	 * @throws KeeperException
	 * @throws InterruptedException
	 * @throws IOException
	 */
	void loadFromZookeeper(String contentSource, String specificZnode)
			throws AspireException, KeeperException, InterruptedException,
			IOException {
		// Writes the files into config/content-sources/<contentSource> under Aspire home, creating
		// the folder when needed. The folder key is recorded at the end, so ConfigWatcher treats
		// the source as known from then on.
		theAppComp.debug(
				"Saving Content Source from ZooKeeper: " + contentSource);
		File contentSourceDir = new File(getContentSourceConfigFolderPath(contentSource));
		if (!contentSourceDir.exists()) {
			contentSourceDir.mkdirs();
		}
		String path = getContentSourcesZKPath() + "/" + contentSource;
		List<String> files;
		boolean load = false;
		// if znode != null then load the specific znode
		// this code is executed when the event only specify one znode change but not others
		if (specificZnode != null) {
			// load is true only if the file's content differed from disk and was rewritten.
			load = writeFileFromZooKeeper(path, specificZnode, contentSourceDir);
		} else {
			files = zk.getChildren(path, true);
			// Save the files from ZooKeeper
			for (String file : files) {
				writeFileFromZooKeeper(path, file, contentSourceDir);
			}
		}
		// Update the aspire application and start crawling content source
		if (specificZnode == null || ("connector".equals(specificZnode) && load)) {
			loadContentSource(contentSourceDir);
		}
		// Update the crawlers map;
		configFilesMap.put(contentSourceDir.getAbsolutePath(),
				zk.exists(path, true).getVersion());
	}

	/**
	 * Writes the znode at path/file to contentSourceDir/file.xml, e.g. znode "general" becomes
	 * general.xml. Returns false and skips the write when the disk copy already matches, but
	 * records the znode version either way, so the listener sees the local version as current.
	 */
	private boolean writeFileFromZooKeeper(String path, String file,
			File contentSourceDir) throws KeeperException, InterruptedException, IOException {
		// verify data to avoid duplicated
		Stat stat = new Stat();
		// Both this and readFile use the platform default charset, so the equality check compares
		// text decoded the same way.
		String data = new String(zk.getData(path + "/" + file, true, stat));
		File configFile = new File(contentSourceDir, file + ".xml");
		if (configFile.exists()) {
			String configFileData = readFile(configFile);
			if (configFileData.equals(data)) {
				configFilesMap.put(configFile.getAbsolutePath(),
						stat.getVersion());
				return false;
			}
		}
		// Overwrites the file rather than appending.
		PrintWriter pw = new PrintWriter(new FileWriter(configFile, false));
		pw.write(data);
		pw.close();
		configFilesMap
				.put(configFile.getAbsolutePath(), stat.getVersion());
		return true;
	}

	/**
	 * Deletes the lock sibling path + "-blocked" with version -1; ZooKeeper throws NoNodeException
	 * if no lock exists.
	 */
	void unblock(String path) throws KeeperException, InterruptedException {
		Stat stat;
		if ((stat = zk.exists(path + "-blocked", false)) != null) {
		}
		zk.delete(path + "-blocked", -1);
	}

	/*
	 * It may no continue with the crawl process
	 */
	public boolean blockCSWithCrawl(String normalizedName) {
		// Returns true only when this call created the lock, recording a crawl in progress.
		// Because the lock is ephemeral, it disappears with this session unless it is released
		// earlier through unblock.
		try {
			block(getContentSourcesZKPath() + "/" + normalizedName, true);
			return true;
		} catch (AspireException e) {
			// already started
		} catch (KeeperException e) {
			theAppComp.error(e,
					"Error trying to block the content source: %s",
					normalizedName);
		} catch (InterruptedException e) {
			theAppComp.error(e,
					"Error trying to block the content source: %s",
					normalizedName);
		}
		return false;
	}

	public boolean isContentSourceBlocked(String normalizedName) {
		// Any failure to read the lock reports the source as blocked, so callers treat an unknown
		// state as locked.
		try {
			return isBlocked(getContentSourcesZKPath() + "/"
					+ normalizedName);
		} catch (Exception e) {
			theAppComp.error(e,
					"Error trying to check the state of the content source: %s",
					normalizedName);
			return true;
		}
	}

	/*
	 * If true is passed as crawl value then it means it will continue with the
	 * crawl process
	 */
	protected void block(String path, boolean crawl) throws AspireException,
			KeeperException, InterruptedException {
		// The lock is an ephemeral sibling "<path>-blocked" whose data says which server holds it
		// and why. If another client creates it between this check and create, ZooKeeper throws
		// NodeExistsException, which surfaces as a KeeperException rather than the AspireException
		// below.
		if (zk.exists(path + "-blocked", true) == null) {
			if (crawl) {
				zk.create(path + "-blocked",
						("Crawl in progress, started by " + ServerUtilities
								.getMyServerId()).getBytes(),
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			} else {
				zk.create(path + "-blocked",
						("Update is being executing by " + ServerUtilities
								.getMyServerId()).getBytes(),
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			}
		} else {
			throw new AspireException(
					"com.tallanix.aspire.configuration.ConfigurationManager",
					"Is blocked already");
		}
	}

	/**
	 * The folder name becomes the application name. Only connector.xml is read; the other three
	 * files are only checked for existence.
	 */
	private void loadContentSource(File contentSourceDir)
			throws AspireException {
		File connectorFile = new File(contentSourceDir,
				ConfigurationManager.connectorConfigFileName);
		File contentSourceFile = new File(contentSourceDir,
				ConfigurationManager.contentSourceFileName);
		File generalFile = new File(contentSourceDir,
				ConfigurationManager.generalConfigFileName);
		File workflowFile = new File(contentSourceDir,
				ConfigurationManager.workflowFileName);
		try {
			if (connectorFile.exists() && contentSourceFile.exists()
					&& generalFile.exists() && workflowFile.exists()) {
				// Reads one char at a time through FileReader, using the platform default charset.
				FileReader fr = new FileReader(connectorFile);
				StringBuffer sb = new StringBuffer("");
				int b;
				while ((b = fr.read()) != -1) {
					sb.append((char) b);
				}
				fr.close();
				reloadApplication(contentSourceDir.getName(), sb.toString());
			}
		} catch (IOException e) {
			throw new AspireException(
					"com.tallanix.aspire.configuration.ConfigurationManager",
					e, "Error trying to load content source");
		}
	}

	/**
	 * Collects each properties/property element into a name-to-text map, with a later duplicate
	 * name overwriting an earlier one. The root's config attribute names the application bundle;
	 * when it is empty the method warns and returns without touching any loaded application.
	 * Otherwise the old application of that name is removed before the new one loads.
	 */
	void reloadApplication(String name, String connectorData)
			throws AspireException {
		AspireObject ao = AspireObject.createFromXML(new StringReader(
				connectorData));
		AspireObject result = new AspireObject("result");
		// get all properties as Map;
		HashMap<String, String> properties = new HashMap<String, String>();
		for (AspireObject prop : ao.get("properties").getAll("property")) {
			properties.put(prop.getAttribute("name"), prop.getText());
		}
		String appBundle = ao.getAttribute("config");
		if (StringUtilities.isEmpty(appBundle)) {
			theAppComp.warn("Content source %s: connector.xml has no \"config\" attribute, not loaded", name);
			return;
		}
		removeApplication(name);
		theAppComp.loadApplication(null, appBundle, name, properties, false,
				result);
	}

	public void removeApplication(String name) throws AspireException {

		// Does nothing when no application by this name is loaded. Otherwise it passes the numeric
		// id as the servlet parameter "id", the form removeApplication on the component reads.
		AspireObject result = new AspireObject("result");
		// look id of crawler
		if (theAppComp.isApplicationLoaded(name)) {
			HashMap<String, String[]> param = new HashMap<String, String[]>();
			param.put("id", new String[] { ""
					+ theAppComp.getApplicationId(name) });
			ServletParams p = new ServletParams(param);
			theAppComp.removeApplication(p, result);
		}
	}

	/**
	 * Reads the whole file and saves it with locking on; read and write failures both come back as
	 * one AspireException.
	 */
	int saveToZooKeeper(File configFile) throws AspireException {
		try {
			String data = readFile(configFile);
			int res = saveToZooKeeper(configFile, data, true);
			return res;
		} catch (Exception e) {
			throw new AspireException(
					"com.tallanix.aspire.application.ConfigurationManager",
					e,
					"Error ocurred while updating configuration file to ZooKeeper");
		}
	}

	/**
	 * Maps <folder>/<name>.xml to <contentSources>/<folder>/<name>, e.g. web/general.xml becomes
	 * /aspire/content-sources/web/general. path and blockPath are the same string, so the lock is
	 * the sibling /aspire/content-sources/web-blocked.
	 */
	int saveToZooKeeper(File configFile, String data, boolean block)
			throws AspireException {
		try {
			String path = getContentSourcesZKPath() + "/" + configFile
					.getParentFile().getName();
			String blockPath = getContentSourcesZKPath() + "/" + configFile
					.getParentFile().getName();
			String filename = configFile.getName().replace(".xml",
					"");
			// When locking is requested and the lock is already held, returns -1 without writing.
			// Other failures while locking are ignored and the write goes ahead.
			if (block) {
				try {
					block(blockPath, false);
				} catch (Exception ke) {
					if (ke instanceof AspireException) {
						return -1;
					}
				}
			}
			Stat stat;
			// The content-source znode is created empty when missing, since its children hold the
			// file data.
			if (zk.exists(path, true) == null) {
				// Dir
				zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
			}
			// Records the folder's version so the folder counts as known to this server.
			configFilesMap.put(configFile.getParentFile().getAbsolutePath(), zk
					.exists(path, true).getVersion());
			path += "/" + filename;
			// Creates the file znode, or updates it only if it is still at the version just read;
			// a change in between makes setData throw BadVersionException, which is rethrown
			// wrapped.
			if ((stat = zk.exists(path, true)) == null) {
				zk.create(path, data.getBytes(),
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			} else {
				zk.setData(path, data.getBytes(), stat.getVersion());
			}
			if (block) {
				unblock(blockPath);
			}
			// For a new znode, the version is read back after creation. Otherwise the version from
			// the stat fetched before setData is returned.
			return stat == null ? zk.exists(path, true).getVersion() : stat
					.getVersion();
		} catch (Exception e) {
			throw new AspireException(
					"com.tallanix.aspire.application.ConfigurationManager",
					e,
					"Error ocurred while updating configuration file to ZooKeeper");
		}
	}

	/**
	 * Returns the whole file as a string, decoded with FileReader's default charset.
	 */
	String readFile(File configFile) throws IOException {
		FileReader fr = new FileReader(configFile);
		StringBuffer sb = new StringBuffer();
		int tmp;
		while ((tmp = fr.read()) != -1) {
			sb.append((char) tmp);
		}
		fr.close();
		return sb.toString();
	}

	/**
	 * firstServer is ephemeral, so it disappears when its creator's session ends, and a later
	 * server can then become first. Reading the data back and comparing it confirms this server is
	 * the one that wrote it.
	 */
	private boolean registerMySelf() throws AspireException {
		try {
			boolean first = false;
			Stat exist = zk.exists(root + "/firstServer", true);
			String date = DateTimeUtilities
					.getDateAsISO8601DateTime(new Date());
			if (exist == null) {
				String data = "Im the first: " + ServerUtilities
						.getMyServerId() + " at " + date;
				zk.create(root + "/firstServer", data.getBytes(),
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
				String otherData = new String(zk.getData(root
						+ "/firstServer", true, null));
				first = data.equals(otherData);
			}
			String nodeData = "Registered at: " + date;
			// A znode left by an earlier session for the same server id remains until that session
			// expires. The method waits twice the timeout once, and the create below throws
			// NodeExistsException if the znode is still there.
			if (zk.exists(root + "/servers/" + ServerUtilities
					.getMyServerId(), true) != null) {
				// There is another znode for this server. Waiting until the other
				// one is deleted
				theAppComp.debug(
						"There is another znode for this server %s. Waiting for it to be deleted",
						root + "/servers/" + ServerUtilities.getMyServerId());
				Thread.sleep(zktimeout * 2);
			}
			zk.create(root + "/servers/" + ServerUtilities
					.getMyServerId(), nodeData.getBytes(),
					ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			return first;
		} catch (KeeperException ke) {
			throw new AspireException(
					"com.tallanix.aspire.application.ConfigurationManager",
					ke,
					"Error occurred while registering server at ZooKeeper server.");
		} catch (InterruptedException e) {
			throw new AspireException(
					"com.tallanix.aspire.application.ConfigurationManager",
					e,
					"Error occurred while registering server at ZooKeeper server.");
		}

	}

	private void createRoot() throws AspireException {
		try {
			// start may call this while the session is still CONNECTING, so it spins until
			// connected.
			while (!zk.getState().isConnected()) {
			}
			Stat zz;
			// Creates each prefix of root in turn, e.g. "/aspire/x" splits into "", "aspire", "x"
			// and creates "/aspire" then "/aspire/x". The loop starts at 1 to skip the empty first
			// element.
			String[] znodes = root.split("/");
			String znode = "/";

			for (int i = 1; i < znodes.length; i++) {
				znode += znodes[i];
				theAppComp.debug("Creating ZooKeeper znode: %s",
						znode);
				if ((zz = zk.exists(znode, true)) == null) {
					theAppComp.debug("Creating ZooKeeper znode: %s",
							znode);
					zk.create(znode, new byte[0],
							ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				}
				znode += "/";
			}

			if (zk.exists(root + "/servers", true) == null) {
				theAppComp
						.debug("Creating ZooKeeper znode: %s", root + "/servers");
				zk.create(root + "/servers", new byte[0],
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
			if (zk.exists(getContentSourcesZKPath(), true) == null) {
				theAppComp
						.debug("Creating ZooKeeper znode: %s", getContentSourcesZKPath());
				zk.create(getContentSourcesZKPath(), new byte[0],
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
			// Sets a watch on the content-sources znode itself.
			zk.exists(getContentSourcesZKPath(), true);
		} catch (Exception e) {
			throw new AspireException(
					theAppComp,
					"com.tallanix.aspire.application.ConfigurationManager",
					e, "Error creating ZooKeeper root path %s", root);
		}
	}

	/**
	 * Stops the embedded server and tells the poller to stop; the poller exits only after its
	 * current pass and sleep.
	 */
	public void close() {
		if (standaloneServerFactory != null) {
			theAppComp.info("Shutting down embedded ZooKeeper server");
			standaloneServerFactory.shutdown();
		}
		if (fileSystemListener != null) {
			fileSystemListener.stop();
		}
		started = false;
	}

	/**
	 * Writes only to local disk; the FileSystemListener later notices the files and pushes them to
	 * ZooKeeper. Each XML string is parsed before writing, so malformed input throws, leaving any
	 * files already written in order (general, connector, content-source, workflow) in place.
	 */
	public void updateContentSource(String normalizedSourceName,
			String generalProperties, String connectorProperties,
			String contentSourceProperties, String workflowProperties)
			throws AspireException {
		String normalizedAbsolutePath = getContentSourceConfigFolderPath(normalizedSourceName);
		if (!FileUtilities.exists(normalizedAbsolutePath)) {
			FileUtilities.mkdirs(normalizedAbsolutePath);
		}
		AXML.write(
				AspireObject.createFromXML(
						new StringReader(generalProperties)).toDom(),
				new File(normalizedAbsolutePath
						+ ConfigurationManager.generalConfigFileName), true);
		AXML.write(
				AspireObject.createFromXML(
						new StringReader(connectorProperties)).toDom(),
				new File(normalizedAbsolutePath
						+ ConfigurationManager.connectorConfigFileName), true);
		AXML.write(
				AspireObject.createFromXML(
						new StringReader(contentSourceProperties)).toDom(),
				new File(normalizedAbsolutePath
						+ ConfigurationManager.contentSourceFileName), true);
		AXML.write(
				AspireObject.createFromXML(new StringReader(workflowProperties))
						.toDom(),new File(normalizedAbsolutePath
								+ ConfigurationManager.workflowFileName), true);
	}

	/**
	 * Deleting the config folder lets the listener detect the missing folder, remove the source's
	 * znodes and unload its application. Failures here are only logged as warnings.
	 */
	public void deleteContentSource(String normalizedSourceName) throws AspireException {
		String normalizedAbsolutePath = getContentSourceConfigFolderPath(normalizedSourceName);
		if (FileUtilities.exists(normalizedAbsolutePath)) {
			if (!FileUtilities.deleteDirectory(normalizedAbsolutePath)) {
				theAppComp.warn(
						"Content source config: '%s' could not be deleted",
						normalizedSourceName);
			}
		} 
		String dataAbsolutePath = getContentSourceDataFolderPath(normalizedSourceName);
		if (FileUtilities.exists(dataAbsolutePath)) {
			if (!FileUtilities.deleteDirectory(dataAbsolutePath)) {
				theAppComp.warn(
						"Content source data: '%s' could not be deleted",
						normalizedSourceName);
			}
		} 
	}

	/**
	 * Lists the names in the content-sources config folder, or returns null when that folder does
	 * not exist.
	 */
	public List<String> getContentSourcesName() throws AspireException {
		String contentSourcesPath = theAppComp
				.getFilePathFromAspireHome(ConfigurationManager.contentSourcesConfigFolderPath);
		if (FileUtilities.exists(contentSourcesPath)) {
			return FileUtilities.getFileList(contentSourcesPath);
		} else {
			if (theAppComp.debugging()) {
				theAppComp.debug("No content sources available.");
			}
			return null;
		}
	}

	/**
	 * Returns null, not an empty list, when the config folder is missing.
	 */
	public List<ContentSource> getContentSourcesConfiguration()
			throws AspireException {
		List<ContentSource> sourcesConfiguration = new ArrayList<ContentSource>();
		List<String> sources = getContentSourcesName();

		if (sources != null) {
			for (String sourceName : sources) {
				sourcesConfiguration.add(getContentSource(sourceName));
			}
		} else {
			return null;
		}
		return sourcesConfiguration;
	}

	public ContentSource getContentSource(String normalizedSourceName)
			throws AspireException {
		// Each file that exists is parsed and serialised back to XML. A missing file leaves its
		// property unset, and the method returns null when the folder itself is missing.
		String normalizedAbsolutePath = getContentSourceConfigFolderPath(normalizedSourceName);
		if (FileUtilities.exists(normalizedAbsolutePath)) {
			ContentSource source = new ContentSource();
			source.setName(normalizedSourceName);
			try {
				if (FileUtilities.exists(normalizedAbsolutePath
						+ ConfigurationManager.generalConfigFileName)) {
					source.setGeneralProperties(AspireObject.createFromXML(
							new FileReader(normalizedAbsolutePath
									+ ConfigurationManager.generalConfigFileName))
							.toXmlString());
				}
				if (FileUtilities.exists(normalizedAbsolutePath
						+ ConfigurationManager.connectorConfigFileName)) {
					source.setConnectorProperties(AspireObject.createFromXML(
							new FileReader(normalizedAbsolutePath
									+ ConfigurationManager.connectorConfigFileName))
							.toXmlString());
				}
				if (FileUtilities.exists(normalizedAbsolutePath
						+ ConfigurationManager.contentSourceFileName)) {
					source.setContentSourceProperties(AspireObject
							.createFromXML(
									new FileReader(normalizedAbsolutePath
											+ ConfigurationManager.contentSourceFileName))
							.toXmlString());
				}
				if (FileUtilities.exists(normalizedAbsolutePath
						+ ConfigurationManager.workflowFileName)) {
					source.setWorkflowProperties(AspireObject.createFromXML(
							new FileReader(normalizedAbsolutePath
									+ ConfigurationManager.workflowFileName))
							.toXmlString());
				}

			} catch (FileNotFoundException e) {
			}
			return source;
		} else {
			return null;
		}
	}

	public String getNormalizedSourceName(String sourceName) {
		// Every non-word character becomes an underscore, e.g. "My Site!" becomes "My_Site_". If a
		// folder with exactly that name exists and no numbered ones do, max is 1 and the result is
		// "My_Site_1". Any other name starting with it must end in digits, or parseInt throws.
		String normalizedName = sourceName.replaceAll("\\W", "_");
		String absolutePathName = theAppComp
				.getFilePathFromAspireHome(ConfigurationManager.contentSourcesConfigFolderPath);

		if (FileUtilities.exists(absolutePathName)) {
			List<String> availableSources = FileUtilities
					.getFileList(absolutePathName);
			if (availableSources == null)
				return normalizedName;
			int max = 0;
			for (String availableSourceName : availableSources) {
				if (availableSourceName.startsWith(normalizedName)) {
					if (StringUtilities.equals(availableSourceName,
							normalizedName)) {
						max = 1;
						continue;
					} else {
						max = Math.max(
								max,
								Integer.parseInt(availableSourceName.replace(
										normalizedName, "")));
					}
				}
			}
			if (max > 0) {
				normalizedName = normalizedName + Integer.toString(max++);
			}
		}
		return normalizedName;
	}

	boolean isBlocked(String path) throws KeeperException, InterruptedException {
		// Checks for the lock sibling without setting a watch.
		return zk.exists(path + "-blocked", false) != null;
	}

	private String getContentSourceConfigFolderPath(String normalizedSourceName) {
		// Resolves config/content-sources/<name> against Aspire home, e.g. "web" gives
		// <home>/config/content-sources/web.
		return theAppComp
				.getFilePathFromAspireHome(ConfigurationManager.contentSourcesConfigFolderPath
						+ normalizedSourceName);
	}

	private String getContentSourceDataFolderPath(String normalizedSourceName) {
		return theAppComp
				.getFilePathFromAspireHome(ConfigurationManager.contentSourcesDataFolderPath
						+ normalizedSourceName);
	}
	
	/**
	 * Polls every two seconds, pushing local edits to ZooKeeper and removing znodes for folders
	 * deleted on disk.
	 */
	class FileSystemListener implements Runnable {

		private boolean running;

		public FileSystemListener() {
		}

		public void start() {
			// Each call starts a new thread running this same instance.
			Thread thread = new Thread(this);
			this.running = true;
			thread.start();
		}

		public void stop() {
			this.running = false;
		}

		@Override
		public void run() {
			int version;
			List<String> znodes;
			while (running) {
				// Holds the outer instance's monitor for the whole pass, including the two-second
				// sleep at its end.
				synchronized (ConfigurationManager.this) {
					try {
						// Any state other than CONNECTED opens a new session with the same
						// watcher. Ephemeral locks and registrations from an expired session are
						// gone by then.
						if (zk.getState() != ZooKeeper.States.CONNECTED) {
							theAppComp.debug(
									"State of connection: %s. Reconnecting to ZooKeeper.",
									zk.getState());
							// It has to restart the connection
							zk = new ZooKeeper(zkConnectionString, zktimeout,
									watcher);
							while (zk.getState() != ZooKeeper.States.CONNECTED) {
								Thread.sleep(10);
							}
							theAppComp.debug("Connected to ZooKeeper. State: %s",
									zk.getState());
						}
						File contentSourcesDir = new File(
								theAppComp
										.getFilePathFromAspireHome(ConfigurationManager.contentSourcesConfigFolderPath));
						boolean blockedByme;
						// Visits every entry in the config folder; plain files fail the existence
						// checks below and are skipped.
						for (File contentSource : contentSourcesDir
								.listFiles()) {
							File connectorFile = new File(contentSource,
									ConfigurationManager.connectorConfigFileName);
							File generalFile = new File(contentSource,
									ConfigurationManager.generalConfigFileName);
							File contentSourceFile = new File(contentSource,
									ConfigurationManager.contentSourceFileName);
							File workflowFile = new File(contentSource,
									ConfigurationManager.workflowFileName);
							blockedByme = false;
							if (connectorFile.exists() && generalFile.exists()
									&& contentSourceFile.exists()
									&& workflowFile.exists()) {
								String connectorData = readFile(connectorFile);
								String generalData = readFile(generalFile);
								String contentSourceData = readFile(contentSourceFile);
								String workflowData = readFile(workflowFile);
								String path = getContentSourcesZKPath()
										+ "/" + contentSource.getName();
								// The source exists on disk but not in ZooKeeper. A map entry for
								// its connector.xml means this server synced it before, so the
								// missing znode is taken as a removal made elsewhere and is not
								// re-created.
								if (zk.exists(path, true) == null) {
									File connector = new File(
											getContentSourceConfigFolderPath(contentSource
													.getName()),
											"connector.xml");
									if (configFilesMap.containsKey(connector
											.getAbsolutePath())) {
										// may be delete or changes from zookeeper to the file system
										continue;
									}
									if (isBlocked(path)) {
										// Avoid changes by file system
										continue;
									}
									// Block in order to avoid changes from files
									// system
									block(path, false);
									blockedByme = true;
									zk.create(path, new byte[0],
											ZooDefs.Ids.OPEN_ACL_UNSAFE,
											CreateMode.PERSISTENT);
								}
								// Another server's lock means it is editing this source, so the
								// pass leaves it alone.
								if (!blockedByme && isBlocked(path)) {
									continue;
								}

								String zkConnectorData = null;
								Stat connectorStat;
								if ((connectorStat = zk.exists(path + "/connector",
										true)) != null) {
									zkConnectorData = new String(zk.getData(path
											+ "/connector", true, null));
								}
								String zkGeneralData = null;
								Stat generalStat;
								if ((generalStat = zk.exists(path + "/general", true)) != null) {
									zkGeneralData = new String(zk.getData(path
											+ "/general", true, null));
								}
								String zkContentSourceData = null;
								Stat contentSourceStat;
								if ((contentSourceStat = zk.exists(path
										+ "/content-source", true)) != null) {
									zkContentSourceData = new String(zk.getData(
											path + "/content-source", true, null));
								}
								String zkWorkflowData = null;
								Stat workflowStat;
								if ((workflowStat = zk.exists(
										path + "/workflow", true)) != null) {
									zkWorkflowData = new String(zk.getData(
											path + "/workflow", true, null));
								}

								// Verify if there are changes in the file system
								// that have to be replicated in ZooKeeper.
								// A file is pushed to ZooKeeper when it is missing
								// there, has no tracked local version, or differs
								// from the ZooKeeper copy while the tracked local
								// version is not newer than the ZooKeeper one.
								Integer localVersion = configFilesMap
										.get(generalFile.getAbsolutePath());
								if (zkGeneralData == null || localVersion == null
										|| (!zkGeneralData.equals(generalData) &&
												localVersion <= generalStat.getVersion())) {
									// Apply changes first in the
									// file system then
									// to ZooKeeper
									// it needs change the state to blocked
									if (!blockedByme && !isBlocked(path)) {
										// Takes the lock on the first file that needs pushing. If
										// another server holds it, continue skips this source's
										// remaining files for this pass.
										block(path, false);
									} else if (!blockedByme) {
										// it is already blocked by other and has
										// updated file system
										// has to continue
										continue;
									}
									blockedByme = true;
									// Passes false because the lock is already held by this pass.
									version = saveToZooKeeper(generalFile,
											generalData, false);
									configFilesMap.put(
											generalFile.getAbsolutePath(),
											version);
								}
								localVersion = configFilesMap
										.get(contentSourceFile.getAbsolutePath());
								if (zkContentSourceData == null
										|| localVersion == null
										|| (!zkContentSourceData
												.equals(contentSourceData) &&
										localVersion <= contentSourceStat
												.getVersion())) {
									if (!blockedByme && !isBlocked(path)) {
										block(path, false);
									} else if (!blockedByme) {
										// it is already blocked by other and has
										// updated file system
										// has to continue
										continue;
									}
									// Apply changes first in the
									// file system then
									// to ZooKeeper
									// it needs change the state to blocked
									blockedByme = true;
									version = saveToZooKeeper(contentSourceFile,
											contentSourceData, false);
									configFilesMap.put(
											contentSourceFile.getAbsolutePath(),
											version);
								}
								localVersion = configFilesMap
										.get(workflowFile.getAbsolutePath());
								if (zkWorkflowData == null
										|| localVersion == null
										|| (!zkWorkflowData
												.equals(workflowData) &&
										localVersion <= workflowStat.getVersion())) {
									if (!blockedByme && !isBlocked(path)) {
										block(path, false);
									} else if (!blockedByme) {
										// it is already blocked by other and has
										// updated file system
										// has to continue
										continue;
									}
									// Apply changes first in the
									// file system then
									// to ZooKeeper
									// it needs change the state to blocked
									blockedByme = true;
									version = saveToZooKeeper(workflowFile,
											workflowData, false);
									configFilesMap.put(
											workflowFile.getAbsolutePath(),
											version);
								}
								// Connector is handled last and is the only file whose push also
								// reloads the application.
								localVersion = configFilesMap
										.get(connectorFile.getAbsolutePath());
								if (zkConnectorData == null
										|| localVersion == null
										|| (!zkConnectorData
												.equals(connectorData) &&
										localVersion <= connectorStat.getVersion())) {
									if (!blockedByme && !isBlocked(path)) {
										block(path, false);
									} else if (!blockedByme) {
										// it is already blocked by other and has
										// updated file system
										// has to continue
										continue;
									}
									// Apply changes first in the
									// file system then
									// to ZooKeeper
									// it needs change the state to blocked
									blockedByme = true;
									version = saveToZooKeeper(connectorFile,
											connectorData, false);
									configFilesMap.put(
											connectorFile.getAbsolutePath(),
											version);
									// reload
									reloadApplication(contentSource.getName(),
											connectorData);
								}

								// Removes a content-source znode that ended up with no children.
								if (zk.getChildren(path, true).size() == 0) {
									zk.delete(path, -1);
								}

								// Releases only a lock this pass created.
								if (blockedByme) {
									unblock(path);
								}
							}
						}
						// Controlling when contentSource was deleted
						// if the content source exists in zookeeper and does not
						// exist as directory in the local file system
						// then delete from zookeeper
						znodes = zk.getChildren(getContentSourcesZKPath(), true);

						for (String znode : znodes) {
							// Lock znodes and locked sources are skipped so a source being edited
							// is not mistaken for a deletion.
							if (znode.endsWith("-blocked")
									|| isBlocked(getContentSourcesZKPath() + "/" + znode)) {
								continue;
							}
							File csDir = new File(contentSourcesDir, znode);
							if (!csDir.exists()) {
								try {
									// If locking fails, for example because another server holds
									// the lock, this znode is skipped.
									block(getContentSourcesZKPath() + "/" + znode,
											false);
								} catch (Exception ke) {
									continue;
								}
								if (!configFilesMap.containsKey(csDir
										.getAbsolutePath())) {
									// This delete was initiated from zookeeper
									// Binding again to handle multiple changes
									// will replace the previous one. Only in the
									// effect of delete.
									// No needed to unblock and its blocked only
									// has a
									// little period
									zk.getChildren(
											getContentSourcesZKPath()
													+ "/"
													+ csDir.getName(), true);
									continue;
								}
								theAppComp.debug("Delete detected: %s", znode);
								// Delete the information from zookeeper
								List<String> zkFiles = zk.getChildren(
										getContentSourcesZKPath()
												+ "/" + csDir.getName(),
										true);
								// Children are deleted before the parent because ZooKeeper refuses
								// to delete a znode that still has children.
								for (String file : zkFiles) {
									zk.delete(getContentSourcesZKPath()
											+ "/" + csDir.getName()
											+ "/" + file, -1);
								}
								zk.delete(getContentSourcesZKPath()
										+ "/" + csDir.getName(), -1);

								// Delete the crawl(s)
								removeApplication(csDir.getName());

								// Delete the map entries of all files inside this
								// content source
								File file;
								// ConcurrentHashMap allows removal while iterating its key set.
								// Keys are matched by the name of their parent folder.
								for (String filePath : configFilesMap.keySet()) {
									file = new File(filePath);
									if (file.getParentFile()
											.getName()
											.equals(csDir.getName())) {
										configFilesMap.remove(filePath);
									}
								}
								unblock(getContentSourcesZKPath() + "/" + znode);
							}
						}
						Thread.sleep(2000);
					} catch (Exception e) {
						// Any failure is logged and the loop moves on to its next pass.
						theAppComp.warn(e, "Something happened checking filesystem");
					}
				}
			}
		}
	}

	/**
	 * ZooKeeper calls process on its event thread, and each watch fires only once, which is why
	 * every branch reads with watch=true and the end re-arms a watch on the event's path.
	 */
	class ConfigWatcher implements Watcher {

		public ConfigWatcher() {
		}

		@Override
		public void process(WatchedEvent event) {
			if (started) {
				// A change in the list of content sources loads each source whose folder key is
				// absent, one file at a time. Each loadFromZookeeper call records the folder key
				// afterwards.
				if (event.getPath().equals(getContentSourcesZKPath()) &&
						event.getType() ==
								Event.EventType.NodeChildrenChanged) {
					try {
						List<String> contentSources = zk.getChildren(
								event.getPath(), true);
						File contentSourceConfig;
						for (String cs : contentSources) {
							contentSourceConfig = new File(
									getContentSourceConfigFolderPath(cs));
							if (!configFilesMap.containsKey(contentSourceConfig
									.getAbsolutePath())) {
								// Load data from zooKeeper
								if (zk.exists(event.getPath() + "/" + cs
										+ "/connector", true) != null) {
									loadFromZookeeper(cs, "connector");
								}
								if (zk.exists(event.getPath() + "/" + cs
										+ "/workflow", true) != null) {
									loadFromZookeeper(cs, "workflow");
								}
								if (zk.exists(event.getPath() + "/" + cs
										+ "/general", true) != null) {
									loadFromZookeeper(cs, "general");
								}
								if (zk.exists(event.getPath() + "/" + cs
										+ "/content-source", true) != null) {
									loadFromZookeeper(cs, "content-source");
								}
							}
						}
					} catch (Exception e) {
						theAppComp.error(e,
								"Error updating a content source from zookeeper");
					}
				} else if (event.getPath()
						.startsWith(getContentSourcesZKPath() + "/")) {
					// The path relative to the content-sources znode, e.g. "web/general" for a
					// file or "web" for a source.
					String child = event.getPath().substring(
							(getContentSourcesZKPath() + "/").length());

					// Is adding files
					if ((event.getType() ==
							Watcher.Event.EventType.NodeCreated || event
							.getType() ==
							Event.EventType.NodeDataChanged) && child
							.contains("/")) {
						theAppComp.debug("Adding content source file: %s",
								child);
						String[] znodes = child.split("/");
						String name = znodes[1];
						String csname = znodes[0];
						try {
							loadFromZookeeper(csname, name);
						} catch (Exception e) {
							theAppComp.error(
									e,
									"Error updating a content source from zookeeper. Content source: %s File: %s",
									csname, name);
						}

						// is deleting content sources or making the blocked file
					} else if (!child.contains("/")) {
						// Lock creation and removal need no local action.
						if (child.endsWith("-blocked")) {
							// Nothing to do
							return;
						}
						String name = event.getPath().substring(event
								.getPath().lastIndexOf("/") + 1);
						File cs = new File(getContentSourceConfigFolderPath(name));
						// remove the content source
						if (event.getType() ==
								Watcher.Event.EventType.NodeDeleted && cs.exists()) {
							theAppComp.debug("Deleting content source: %s",
									event.getPath());
							File file = new File(cs,
									"/connector.xml");
							configFilesMap.remove(file.getAbsolutePath());
							file.delete();
							file = new File(cs, "/general.xml");
							configFilesMap.remove(file.getAbsolutePath());
							file.delete();
							file = new File(cs,
									"/content-source.xml");
							configFilesMap.remove(file.getAbsolutePath());
							file.delete();
							file = new File(cs, "/workflow.xml");
							configFilesMap.remove(file.getAbsolutePath());
							file.delete();
							cs.delete();
							try {
								removeApplication(name);
							} catch (AspireException e) {
								theAppComp.error(e,
										"Error removing applicaiton %s.", name);
							}
						}
					}
				}
			}
			try {
				// Session state events carry a null path and need no new watch.
				if (event.getPath() != null) {
					zk.exists(event.getPath(), true);
				}
			} catch (Exception e) {
				theAppComp.error(e,
						"Error setting watcher at root: %s",
						root);
			}
		}
	}
}
