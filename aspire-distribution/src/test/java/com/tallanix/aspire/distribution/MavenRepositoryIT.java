/*
 * Turns the jars that the distribution ships in bundles/aspire into a file-based remote Maven
 * repository. It then removes those jars, so the server can reach them only through that
 * repository, and writes settings that point at it with an encrypted password. The three tests
 * must run in order. The first checks what the initial start fetched, and the second publishes a
 * newer snapshot and updates the bundle. The third restarts offline, so only what the local
 * repository already holds can load.
 */
package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Settings that name only a Maven repository: a file: remote repository on disk holds the built
 * application (found as LATEST) and the excel reader as timestamped snapshots of 2.0-SNAPSHOT
 * (the version bundleVersions names); Aether copies them into a local repository.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MavenRepositoryIT {
	static final String OK = "outcome=\"ok\"";
	static AspireServer server;
	static Path remote, reader;
	static String password;

	@BeforeAll
	public static void start() throws Exception {
		server = new AspireServer();
		Path home = server.home, dir = home.resolve("bundles/aspire");
		remote = home.resolve("maven/remote");
		Files.createDirectories(home.resolve("maven/local"));

		// The repository password, encrypted by the tools (which run from bundles/aspire, so before the jars move)
		ToolsIT.tool(home, "", ToolsIT.SECURITY + "CreateMaster");
		ToolsIT.tool(home, "secret\nrepositoryPassword\n", ToolsIT.SECURITY + "EncryptPassword");
		// Read now because settings() later rewrites the whole file, dropping what EncryptPassword
		// put there; every settings write reuses this value.
		password = ToolsIT.encrypted(home.resolve("config/settings.xml"), "repositoryPassword");

		Path app;
		try (var jars = Files.list(dir)) {
			// findFirst().get() throws if bundles/aspire holds no application jar.
			app = jars.filter(p -> p.getFileName().toString().startsWith("aspire-application-")).findFirst().get();
		}
		// From aspire-application-X.jar this keeps X, which names the version directory.
		String version = app.getFileName().toString().replaceAll("aspire-application-(.*)\\.jar", "$1");
		Path a = Files.createDirectories(remote.resolve("com/tallanix/aspire-application/" + version));
		// Moving rather than copying leaves the application reachable only through the repository.
		Files.move(app, a.resolve(app.getFileName()));
		// This metadata sits at the artifact level, beside the version directory, and names that
		// version as latest, which is what the LATEST default version resolves against.
		Files.writeString(a.resolveSibling("maven-metadata.xml"), "<metadata><versioning><latest>" + version + "</latest></versioning></metadata>");
		reader = RepositoriesIT.excelReader(dir);
		publish(1);
		// 3.0 exists only in the remote; nothing asks for it before the offline test, so it never
		// reaches the local repository.
		Path v3 = Files.createDirectories(remote.resolve("com/tallanix/aspire-excel-reader/3.0"));
		Files.copy(reader, v3.resolve("aspire-excel-reader-3.0.jar"));
		// The reader also leaves bundles/aspire but stays on disk, so publish(2) can copy it
		// again.
		Files.move(reader, home.resolve("maven/reader.jar"));
		reader = home.resolve("maven/reader.jar");

		settings(false);
		server.start();
	}

	/** Deploys the reader as build n of 2.0-SNAPSHOT. */
	static void publish(int n) throws Exception {
		// Each call rewrites the metadata, so build n becomes the current snapshot; n=1 gives the
		// concreteVersion ending in -1 that the first test expects, and n=2 the one ending in -2.
		Path v = Files.createDirectories(remote.resolve("com/tallanix/aspire-excel-reader/2.0-SNAPSHOT"));
		String timestamp = "2026010" + n + ".000000";
		Files.copy(reader, v.resolve("aspire-excel-reader-2.0-" + timestamp + "-" + n + ".jar"));
		Files.writeString(v.resolve("maven-metadata.xml"), "<metadata><versioning><snapshot><timestamp>" + timestamp
				+ "</timestamp><buildNumber>" + n + "</buildNumber></snapshot></versioning></metadata>");
	}

	static void settings(boolean offline) throws Exception {
		// Replaces the whole file: updatePolicy always makes each scan consult the remote,
		// bundleVersions pins the reader to 2.0-SNAPSHOT while everything else follows LATEST, and
		// autoStart loads the Auto application.
		Files.writeString(server.home.resolve("config/settings.xml"), "<settings><repositories><repository type=\"maven\">"
				+ "<defaultVersion>LATEST</defaultVersion><updatePolicy>always</updatePolicy><offline>" + offline + "</offline>"
				+ "<localRepository>" + server.home.resolve("maven/local") + "</localRepository>"
				+ "<bundleVersions><bundle artifactId=\"aspire-excel-reader\" version=\"2.0-SNAPSHOT\"/></bundleVersions>"
				+ "<remoteRepositories><files><id>files</id><url>" + remote.toUri() + "</url><user>reader</user><password>" + password
				+ "</password></files></remoteRepositories></repository></repositories><properties/>"
				+ "<autoStart><application id=\"0\" config=\"config/example-application.xml\" name=\"Auto\"/></autoStart></settings>");
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	static String auto() throws Exception {
		return ApplicationsIT.tag(server.get("/aspire/Auto/Main"), "/Auto/Main/ExcelFileReader");
	}

	@Test
	@Order(1)
	public void theApplicationAndItsFactoriesComeFromTheMavenRepository() throws Exception {
		String status = server.get("/aspire");
		String local = server.home.resolve("maven/local").toUri().toString().replace("file:///", "file:/");
		assertTrue(status.contains("bundleLocation=\"" + local + "com/tallanix/aspire-application/"), status);
		// The status shows the password only in its encrypted form.
		assertTrue(status.contains("<repository type=\"maven\" id=\"1\">") && status.contains("<defaultVersion>LATEST</defaultVersion>")
				&& status.contains("<password>" + password + "</password>") && status.contains("<user>reader</user>"), status);
		assertTrue(status.contains("version=\"2.0-SNAPSHOT\" artifactId=\"aspire-excel-reader\"/></bundleVersions>"), status);

		String bundle = RepositoriesIT.bundle(server, "aspire-excel-reader");
		assertTrue(bundle.contains("repositoryType=\"maven\"") && bundle.contains("<location>" + local + "com/tallanix/aspire-excel-reader/2.0-SNAPSHOT/")
				&& bundle.contains("<concreteVersion>2.0-20260101.000000-1</concreteVersion>"), bundle);
		assertTrue(auto().contains("state=\"AVAILABLE\""), auto());
	}

	@Test
	@Order(2)
	public void aNewSnapshotIsFoundByTheScanAndFetchedByTheUpdate() throws Exception {
		publish(2);
		// The scan only flags the newer build; the reader keeps build 1 until updateBundle fetches
		// build 2, and then the flag disappears.
		assertTrue(server.cmd("cmd=scanForBundleUpdates").contains(OK));
		String bundle = RepositoriesIT.bundle(server, "aspire-excel-reader");
		assertTrue(bundle.contains("updateAvailable=\"true\""), bundle);

		assertTrue(server.cmd("cmd=updateBundle&id=" + RepositoriesIT.id(server, "aspire-excel-reader")).contains(OK));
		bundle = RepositoriesIT.bundle(server, "aspire-excel-reader");
		assertTrue(bundle.contains("<concreteVersion>2.0-20260102.000000-2</concreteVersion>") && !bundle.contains("updateAvailable"), bundle);
		assertTrue(auto().contains("state=\"AVAILABLE\""), auto());
	}

	@Test
	@Order(3)
	public void offlineTheLocalRepositoryAloneServes() throws Exception {
		// Stopped first so that the server starts again with the offline settings; the 2.0
		// snapshot is already local, so Auto loads again.
		server.close();
		settings(true);
		server.start();
		assertTrue(auto().contains("state=\"AVAILABLE\""), auto());
		Files.writeString(server.home.resolve("config/v3.xml"), "<application name=\"V3\"><components><component name=\"R\" subType=\"default\" "
				+ "factoryName=\"com.tallanix:aspire-excel-reader:3.0\"><InputFile>in.xlsx</InputFile></component></components></application>");
		// The 3.0 reader was never fetched, so an application naming it cannot start and the error
		// states that the repository system is offline.
		String r = server.cmd("cmd=start&config=config/v3.xml");
		assertFalse(r.contains(OK), r);
		assertTrue(r.contains("The repository system is offline but the artifact com.tallanix:aspire-excel-reader:jar:3.0"), r);
	}
}
