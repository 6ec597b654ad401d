/*
 * Builds one shared server whose bundles/aspire directory holds three extra component bundles
 * copied from the built excel reader jar, with Maven coordinates and manifest headers rewritten.
 * It then starts the Readers application, whose components X and C use two of those factories. The
 * tests with @Order share that server and run in sequence: the first checks load order, the second
 * stops and restarts a bundle, and the third changes a jar's time and updates bundles. The
 * unordered error tests take JUnit's default order, so they run after those.
 */
package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The distribution repository and the bundle commands on one server: component bundles made at run
 * time from the built excel reader (a higher version, a bundle and the one that names it as a
 * provided dependency), persisted components, scans and updates; bad repository settings.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RepositoriesIT {
	/**
	 * Marker of a successful command in an answer.
	 */
	static final String OK = "outcome=\"ok\"";
	/**
	 * Shared by every test and closed once in stop().
	 */
	static AspireServer server;
	static Path dir;

	@BeforeAll
	public static void start() throws Exception {
		server = new AspireServer();
		// The distribution repository directory inside the server home.
		dir = server.home.resolve("bundles/aspire");
		// Must run before makeBundle writes aspire-excel-reader-9.0.jar: Files.list gives no
		// order, so findFirst could otherwise return the copy instead of the built jar.
		Path reader = excelReader(dir);
		// 9.0 is the version test 1 expects to be loaded for aspire-excel-reader.
		makeBundle(reader, dir.resolve("aspire-excel-reader-9.0.jar"), "aspire-excel-reader", "9.0", null);
		makeBundle(reader, dir.resolve("aspire-base-reader-1.0.jar"), "aspire-base-reader", "1.0", null);
		// The child names the base reader as a provided dependency, so the base bundle must be
		// installed first.
		makeBundle(reader, dir.resolve("aspire-child-reader-1.0.jar"), "aspire-child-reader", "1.0", "aspire-base-reader");
		// The shared tail of both component elements: it closes the opening tag and gives each
		// component the same input file and sheet.
		String reading = "subType=\"default\"><InputFile>in.xlsx</InputFile><SheetNumber>0</SheetNumber></component>";
		Files.writeString(server.home.resolve("config/readers.xml"), "<application name=\"Readers\"><components>"
				+ "<component name=\"X\" factoryName=\"aspire-excel-reader\" " + reading
				+ "<component name=\"C\" factoryName=\"aspire-child-reader\" " + reading + "</components></application>");
		// The server starts only after the jars and the configuration are in place.
		server.start();
		assertTrue(server.cmd("cmd=start&config=config/readers.xml").contains(OK));
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	static Path excelReader(Path dir) throws Exception {
		// try-with-resources closes the directory stream; get() throws if no built excel reader
		// jar is present.
		try (var jars = Files.list(dir)) {
			return jars.filter(p -> p.getFileName().toString().startsWith("aspire-excel-reader-")).findFirst().get();
		}
	}

	/** A copy of a component bundle jar under other Maven coordinates (and bundle name), with one provided dependency or none. */
	static void makeBundle(Path from, Path to, String artifactId, String version, String dependency) throws Exception {
		// JarInputStream reads a leading manifest through getManifest and does not return it again
		// from getNextEntry. The JarOutputStream below writes the changed manifest once.
		try (JarInputStream in = new JarInputStream(Files.newInputStream(from))) {
			Manifest manifest = in.getManifest();
			// The "test." prefix keeps the symbolic name apart from the original bundle's.
			manifest.getMainAttributes().putValue("Bundle-SymbolicName", "test." + artifactId);
			manifest.getMainAttributes().putValue("Bundle-Version", version);
			try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(to), manifest)) {
				for (ZipEntry e; (e = in.getNextEntry()) != null;) {
					// The original pom.properties and pom.xml are dropped so that only the new
					// coordinates remain.
					if (e.getName().startsWith("META-INF/maven/"))
						continue;
					// A new entry carrying only the name is used, so sizes and compression are
					// computed for the copy rather than taken from the source entry.
					out.putNextEntry(new ZipEntry(e.getName()));
					// transferTo copies only the current entry's bytes, up to its end.
					in.transferTo(out);
				}
				out.putNextEntry(new ZipEntry("META-INF/maven/com.tallanix/" + artifactId + "/pom.xml"));
				// The dependency is always version 1.0 with provided scope, matching the base
				// bundle made in start().
				out.write(("<project><groupId>com.tallanix</groupId><artifactId>" + artifactId + "</artifactId><version>" + version
						+ "</version><packaging>bundle</packaging><dependencies>" + (dependency == null ? "" : "<dependency><groupId>com.tallanix</groupId><artifactId>"
						+ dependency + "</artifactId><version>1.0</version><scope>provided</scope></dependency>") + "</dependencies></project>").getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** An app bundle demo-app 1.0 whose application has the pipeline of that name. */
	static void appBundle(String pipeline) throws Exception {
		// The example application is renamed DemoApp, and its pipeline named "process" takes the
		// given name.
		server.demoAppBundle(Files.readString(server.home.resolve("config/example-application.xml")).replace("ExampleApp", "DemoApp")
				.replace("\"process\"", "\"" + pipeline + "\""));
	}

	/** The loaded bundle of that artifact in the status (its bundleInfo attributes and children), or "". */
	static String bundle(AspireServer server, String artifactId) throws Exception {
		String status = server.get("/aspire");
		// The status is split from <bundles> on "<bundleInfo ", so each piece starts with one
		// bundle's attributes; the piece before the first bundle has no artifact tag for its own
		// bundle and is skipped.
		for (String b : status.substring(status.indexOf("<bundles>")).split("<bundleInfo ")) {
			int a = b.indexOf("<artifact ");
			// Only each piece's first <artifact tag, up to its '>', is matched against the
			// artifactId.
			if (a >= 0 && b.substring(a, b.indexOf('>', a)).contains("artifactId=\"" + artifactId + "\""))
				return b.substring(0, b.indexOf("</bundleInfo>"));
		}
		// An empty result makes contains checks fail instead of throwing.
		return "";
	}

	static String id(AspireServer server, String artifactId) throws Exception {
		// The greedy [^>]* stays inside the bundleInfo tag, so the id comes from its attributes;
		// for example, status="RUNNING" id="12"> gives "12". Without a match the text comes back
		// unchanged, and the caller's parseInt fails.
		return bundle(server, artifactId).replaceAll("(?s)^[^>]* id=\"(\\d+)\".*", "$1");
	}

	static String state(String component) throws Exception {
		// The part of the Readers application status that belongs to the component
		// /Readers/<component>.
		return ApplicationsIT.tag(server.get("/aspire/Readers"), "/Readers/" + component);
	}

	@Test
	@Order(1)
	public void factoriesLoadOnDemandInTheHighestVersionAfterTheirDependencies() throws Exception {
		String status = server.get("/aspire");
		assertTrue(status.contains("<repositoryType implementation=\"com.tallanix.aspire.repository.MavenRepository\" type=\"maven\"/>"), status);
		assertTrue(status.contains("<repository type=\"distribution\" id=\"1\"><availableBundles>"), status);
		// The absolute path is the one held in dir, which is the repository's configured relative
		// directory.
		assertTrue(status.contains("<directory absolutePath=\"" + dir + "\">bundles/aspire</directory>"), status);

		String excel = bundle(server, "aspire-excel-reader");
		// The jar location shows that the 9.0 copy was loaded, not the built version.
		assertTrue(excel.contains("version=\"9.0\"") && excel.contains("aspire-excel-reader-9.0.jar</location>")
				&& excel.contains("status=\"RUNNING\""), excel);
		String child = bundle(server, "aspire-child-reader");
		assertTrue(child.contains("<dependencies><artifact groupId=\"com.tallanix\" version=\"1.0\" artifactId=\"aspire-base-reader\"/>"), child);
		// OSGi gives bundle ids in install order, so a lower id means the dependency was installed
		// before the bundle that needs it.
		assertTrue(Integer.parseInt(id(server, "aspire-base-reader")) < Integer.parseInt(id(server, "aspire-child-reader")), child);
		assertTrue(state("X").contains("state=\"AVAILABLE\"") && state("C").contains("state=\"AVAILABLE\""), state("C"));
	}

	@Test
	@Order(2)
	public void componentsOfAFactoryComeBackWhenItsBundleStartsAgain() throws Exception {
		String id = id(server, "aspire-excel-reader");
		assertTrue(server.cmd("cmd=stopBundle&id=" + id).contains(OK));
		// Stopping the factory's bundle leaves its component registered but MISSING, while the
		// bundle itself goes back to READY.
		assertTrue(state("X").contains("state=\"MISSING\""), state("X"));
		assertTrue(bundle(server, "aspire-excel-reader").contains("status=\"READY\""));
		// The components of the stopped factory are written into that bundle's data area in the
		// Felix cache, under bundle<id>.
		String persisted = Files.readString(server.home.resolve("felix-cache/bundle" + id + "/data/aspire-persisted-components.xml"));
		assertTrue(persisted.contains("name=\"X\" path=\"/Readers\""), persisted);

		assertTrue(server.cmd("cmd=startBundle&id=" + id).contains(OK));
		assertTrue(state("X").contains("state=\"AVAILABLE\""), state("X"));
		assertTrue(bundle(server, "aspire-excel-reader").contains("status=\"RUNNING\""));
	}

	@Test
	@Order(3)
	public void scanForBundleUpdatesFindsChangedAndNewJarsAndUpdateBundleLoadsThem() throws Exception {
		// The jar's modification time is set 60 seconds ahead, so the scan sees it as changed
		// without any change to its contents.
		Files.setLastModifiedTime(dir.resolve("aspire-excel-reader-9.0.jar"), FileTime.fromMillis(System.currentTimeMillis() + 60000));
		appBundle("process");
		// demo-app is not yet known to the repository, so the start must fail before the scan.
		assertFalse(server.cmd("cmd=start&config=com.example:demo-app:1.0").contains(OK));
		assertFalse(bundle(server, "aspire-excel-reader").contains("updateAvailable"));

		assertTrue(server.cmd("cmd=scanForBundleUpdates").contains(OK));
		assertTrue(bundle(server, "aspire-excel-reader").contains("updateAvailable=\"true\""), bundle(server, "aspire-excel-reader"));
		// The child jar was not touched, so it gets no updateAvailable attribute.
		assertFalse(bundle(server, "aspire-child-reader").contains("updateAvailable"));
		// The same scan also picks up the new demo-app jar.
		assertTrue(server.cmd("cmd=start&config=com.example:demo-app:1.0").contains(OK));

		// A component bundle is stopped, updated and started: its components come back
		assertTrue(server.cmd("cmd=updateBundle&id=" + id(server, "aspire-excel-reader")).contains(OK));
		// After the update, the flag is cleared and component X is available again.
		assertFalse(bundle(server, "aspire-excel-reader").contains("updateAvailable"));
		assertTrue(state("X").contains("state=\"AVAILABLE\""), state("X"));

		// An app bundle is fetched and unpacked again, and its components registered with the new configuration
		appBundle("changed");
		// The bundle is updated after its jar was rewritten with pipeline "changed", so the new
		// configuration can only come from the update.
		assertTrue(server.cmd("cmd=updateBundle&id=" + id(server, "demo-app")).contains(OK));
		String main = server.get("/aspire/DemoApp/Main");
		assertTrue(main.contains("<pipeline name=\"changed\">"), main);
	}

	@Test
	public void anUnknownOrMissingBundleIdGivesAnError() throws Exception {
		String r = server.cmd("cmd=startBundle&id=999");
		assertTrue(r.contains("outcome=\"error\"") && r.contains("Unable to locate bundle 999"), r);
		r = server.cmd("cmd=updateBundle");
		assertTrue(r.contains("outcome=\"error\"") && r.contains("The \"id\" parameter is missing"), r);
	}

	@Test
	public void aRepositoryWithoutOrWithAnUnknownTypeStopsTheStart() throws Exception {
		// Each pair holds a repository element and a fragment of the console message it should
		// cause; the loop steps by two.
		String[] cases = { "<repository><directory>bundles/aspire</directory></repository>", "missing an @type attribute",
				"<repository type=\"svn\"/>", "Repository type svn is not one of the known repository types" };
		for (int i = 0; i < cases.length; i += 2) {
			// Each case gets its own home and server, closed after its check.
			try (AspireServer bad = new AspireServer()) {
				bad.settings("</repositories>", cases[i] + "</repositories>");
				// The exception message is read as the console output of the failed start.
				String console = assertThrows(IllegalStateException.class, bad::start).getMessage();
				assertTrue(console.contains(cases[i + 1]) && console.contains("ERROR: Failed to load Aspire application"), console);
			}
		}
	}
}
