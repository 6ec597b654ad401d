/*
 * One shared server, started once for the class, is set up so that its settings push a configAdmin
 * property and run an embedded ZooKeeper on a free port, with DXF form files and a demo
 * application bundle added to its home before it starts. The tests drive it through admin commands
 * built by the connector, addContentSource and enc helpers. They then poll with await and running
 * until serverInfo shows a content source RUNNING with the expected property p. The ZooKeeper test
 * closes and starts the shared server again before it ends, so the server is running for whichever
 * test follows.
 */
package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The configuration jobs on one server: settings pushed into ConfigurationAdmin, content sources
 * synchronised through the embedded ZooKeeper (a second server joins it as its external server),
 * the content source commands and the DXF forms.
 */
public class ConfigurationIT {
	/**
	 * Success marker of a command response; every check uses contains on the raw response instead
	 * of parsing it.
	 */
	static final String OK = "outcome=\"ok\"";
	/**
	 * The %s receives field declarations; their display and type attributes reappear in the JSON
	 * forms the commands return, such as "display" : "Sheet" in the editConfig test.
	 */
	static final String DXF = "<dxf:template xmlns:dxf=\"http://www.tallanix.com/DXF/2011\">%s</dxf:template>";
	/**
	 * Path relative to the server home, used as the connector config, as the application config
	 * and as the location parameter of the form commands.
	 */
	static final String EXAMPLE = "config/example-application.xml";
	/**
	 * The general and workflow parameters that add and update commands both send, already
	 * URL-encoded and starting with & so they can be appended directly.
	 */
	static final String FILES = "&general=" + enc("<general/>") + "&workflow=" + enc("<workflow/>");
	static AspireServer server;
	/**
	 * Kept after startup so the second server in the ZooKeeper test can point its externalServer
	 * at this port.
	 */
	static int zkPort;

	@BeforeAll
	public static void start() throws Exception {
		server = new AspireServer();
		Path home = server.home;
		zkPort = AspireServer.freePort();
		// The replacement text repeats <autoStart/>, so that element stays in the settings while
		// the configAdmin and configAdministration sections are inserted ahead of it.
		server.settings("<autoStart/>", "<configAdmin><properties pid=\"aspire.it\"><property name=\"k\">v</property></properties></configAdmin>"
				+ "<configAdministration><zookeeper><clientPort>" + zkPort + "</clientPort><dataDir>data</dataDir>"
				+ "<tickTime>500</tickTime><maxConnections>20</maxConnections></zookeeper></configAdministration><autoStart/>");
		// Form for the Excel reader factory, which editConfig reads to build the SheetNumber form.
		write(home, "resources/com.tallanix.ExcelFileReader/dxf.xml", String.format(DXF, "<SheetNumber display=\"Sheet\" type=\"integer\"/>"));
		// Sits beside the example application, so getAppBundleProperties with location EXAMPLE
		// finds the form for property p.
		write(home, "config/example-application-dxf.xml", String.format(DXF, "<p display=\"P\" type=\"string\"/>"));
		write(home, "web/components/ExampleApp/Main/dxf.xml", String.format(DXF, "<a display=\"A\" type=\"integer\"/>"));
		// The demo bundle holds the example application renamed to DemoApp plus its own
		// application-dxf.xml declaring q; a later test starts it by its bundle coordinate.
		server.demoAppBundle(Files.readString(home.resolve(EXAMPLE)).replace("ExampleApp", "DemoApp"),
				"config/application-dxf.xml", String.format(DXF, "<q display=\"Q\" type=\"string\"/>"));
		// Started only after every file is written, so the server sees them all from its first
		// start.
		server.start();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	/**
	 * running() checks the value of property p, so each test can tell which version of a content
	 * source is loaded.
	 */
	static String connector(String p) {
		return "<connector config=\"" + EXAMPLE + "\"><properties><property name=\"p\">" + p + "</property></properties></connector>";
	}

	static String addContentSource(String name, String connector) throws Exception {
		return server.cmd("cmd=addContentSource&contentSource=" + enc(name) + FILES + "&connector=" + enc(connector) + "&content-source=" + enc("<contentSource><a>1</a></contentSource>"));
	}

	/**
	 * Missing parent folders are created first, so the nested paths above can be written into a
	 * fresh home.
	 */
	static void write(Path home, String file, String text) throws Exception {
		Files.createDirectories(home.resolve(file).getParent());
		Files.writeString(home.resolve(file), text);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Waits until the condition holds (the file system listener polls every 2 s). */
	static boolean await(Callable<Boolean> condition) throws Exception {
		// Polls every 250 ms for up to 20 s; the final call gives the real result even after the
		// time runs out, and exceptions thrown by the condition propagate.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end)
			Thread.sleep(250);
		return condition.call();
	}

	static boolean running(AspireServer s, String name, String p) throws Exception {
		String info = s.cmd("cmd=serverInfo");
		// Status and property are searched only from the content source's own entry onward, so an
		// entry listed earlier with a different p cannot satisfy the check.
		int at = info.indexOf("name=\"/" + name + "\"");
		return at >= 0 && info.indexOf("status=\"RUNNING\"", at) > 0 && info.indexOf("<property name=\"p\">" + p + "<", at) > 0;
	}

	@Test
	public void settingsPropertiesReachConfigurationAdmin() throws Exception {
		// Felix configadmin keeps each configuration in a file of its bundle's data area
		assertTrue(await(() -> {
			try (Stream<Path> files = Files.walk(server.home.resolve("felix-cache"))) {
				return files.filter(f -> f.toString().endsWith(".config")).anyMatch(f -> {
					try {
						String c = Files.readString(f);
						return c.contains("service.pid=\"aspire.it\"") && c.contains("k=\"v\"");
					} catch (Exception gone) {
						return false;
					}
				});
			}
		}));
	}

	@Test
	public void contentSourcesLoadAndSynchroniseThroughZooKeeper() throws Exception {
		// the home as built holds an empty config/content-sources/: the server starts and the commands fill it
		assertTrue(addContentSource("cs1", connector("v")).contains(OK) && addContentSource("bad", "<connector><properties/></connector>").contains(OK));
		assertTrue(await(() -> running(server, "cs1", "v")), server.cmd("cmd=serverInfo"));
		assertFalse(server.cmd("cmd=serverInfo").contains("/bad"));
		assertTrue(await(() -> server.console().contains("Content source bad: connector.xml has no \"config\" attribute, not loaded")));

		// A second server takes the first one's ZooKeeper as its external server and loads from it
		try (AspireServer second = new AspireServer()) {
			// This server runs no ZooKeeper of its own and joins the first server's ZooKeeper on
			// zkPort.
			second.settings("<autoStart/>", "<configAdministration><zookeeper><externalServer>127.0.0.1:" + zkPort
					+ "</externalServer></zookeeper></configAdministration><autoStart/>");
			second.start();
			assertTrue(await(() -> running(second, "cs1", "v")), second.cmd("cmd=serverInfo"));

			// A file changed on the first server's disk is pushed again: both reload the content source
			write(server.home, "config/content-sources/cs1/general.xml", "<general><g>1</g></general>");
			write(server.home, "config/content-sources/cs1/connector.xml", connector("changed"));
			assertTrue(await(() -> running(server, "cs1", "changed")), server.cmd("cmd=serverInfo"));
			assertTrue(await(() -> running(second, "cs1", "changed")), second.cmd("cmd=serverInfo"));
			// The second server holds its own copy on its own disk, which could only have arrived
			// through ZooKeeper.
			assertTrue(Files.readString(second.home.resolve("config/content-sources/cs1/general.xml")).contains("<g>1</g>"));
		}
		// a restart loads the content source again
		server.close();
		server.start();
		assertTrue(await(() -> running(server, "cs1", "changed")), server.cmd("cmd=serverInfo"));
	}

	@Test
	public void contentSourceCommands() throws Exception {
		String r = addContentSource("New Source", connector("added"));
		// The space in the name becomes an underscore, so every later command addresses
		// New_Source.
		assertTrue(r.contains(OK) && r.contains("'New_Source' created"), r);
		assertTrue(await(() -> running(server, "New_Source", "added")), server.cmd("cmd=serverInfo"));

		r = server.cmd("cmd=updateContentSource&contentSource=New_Source" + FILES
				+ "&connector=" + enc(connector("updated")) + "&content-source=" + enc("<contentSource><a>2</a></contentSource>"));
		assertTrue(r.contains(OK), r);
		assertTrue(await(() -> running(server, "New_Source", "updated")), server.cmd("cmd=serverInfo"));

		// The response holds JavaScript that fills two forms, with the values keyed by indexed
		// paths such as /properties[0]/p[0].
		r = server.cmd("cmd=getContentSourceConfig&contentSource=New_Source&location=" + EXAMPLE);
		assertTrue(r.contains(OK) && r.contains("setTemplateAndData('connectorForm'") && r.contains("\"/properties[0]/p[0]\" : \"updated\""), r);
		assertTrue(r.contains("setTemplateAndData('contentSourceForm'") && r.contains("\"/contentSource[0]/a[0]\" : \"2\""), r);
		assertTrue(server.cmd("cmd=getContentSourcesStatistics").contains(OK));

		// A nested folder under the source's data directory proves that the delete removes the
		// whole tree.
		Files.createDirectories(server.home.resolve("data/New_Source/x"));
		assertTrue(server.cmd("cmd=deleteContentSource&contentSource=New_Source").contains(OK));
		assertFalse(Files.exists(server.home.resolve("config/content-sources/New_Source")));
		assertFalse(Files.exists(server.home.resolve("data/New_Source")));
		assertTrue(await(() -> !server.cmd("cmd=serverInfo").contains("/New_Source")));
	}

	@Test
	public void editConfigGivesTheFormAndUpdateConfigAppliesOrRestores() throws Exception {
		assertTrue(server.cmd("cmd=start&config=" + EXAMPLE + "&name=Edited").contains(OK));
		// Component path, factory and subType shared by the editConfig and updateConfig calls.
		String stage = "&component=/Edited/Main/ExcelFileReader&factory=aspire-excel-reader&subType=default";
		String r = server.cmd("cmd=editConfig" + stage);
		assertTrue(r.contains(OK) && r.contains("<jsonTables><![CDATA[var dxfTemplate = {") && r.contains("\"display\" : \"Sheet\""), r);
		assertTrue(r.contains("\"/component[0]/SheetNumber[0]\" : \"0\""), r);

		r = server.cmd("cmd=updateConfig" + stage + "&config=" + enc("<config><SheetNumber>3</SheetNumber></config>"));
		assertTrue(r.contains(OK), r);
		assertTrue(server.get("/aspire/Edited/Main/ExcelFileReader").contains("<config><SheetNumber>3</SheetNumber></config>"));

		// The component refuses 500, so the command reports an error and puts back the earlier
		// value 3, which the GET then confirms.
		r = server.cmd("cmd=updateConfig" + stage + "&config=" + enc("<config><SheetNumber>500</SheetNumber></config>"));
		assertTrue(r.contains("outcome=\"error\"") && r.contains("Successfully restored prior configuration"), r);
		assertTrue(server.get("/aspire/Edited/Main/ExcelFileReader").contains("<config><SheetNumber>3</SheetNumber></config>"));
	}

	@Test
	public void testDxfAndApplicationPropertyForms() throws Exception {
		// testDxf renders a template with properties passed in the request, without any component.
		String r = server.cmd("cmd=testDxf&dxf=" + enc(String.format(DXF, "<n type=\"integer\"/>")) + "&properties=" + enc("<config><n>7</n></config>"));
		assertTrue(r.contains(OK) && r.contains("setTemplateAndData('testDxfForm',{") && r.contains("\"/config[0]/n[0]\" : \"7\""), r);

		// The placeholders are the config location, the application name, the property name and
		// its value.
		String app = "<application config=\"%s\" name=\"%s\"><properties><property name=\"%s\">%s</property></properties></application>";
		// Started by bundle coordinate, so its form comes from the bundle's
		// config/application-dxf.xml with field Q.
		assertTrue(server.cmd("cmd=start&xml=" + enc(String.format(app, "com.example:demo-app:1.0", "Demo", "q", "qv"))).contains(OK));
		r = server.cmd("cmd=serverOperation&action=getAppBundleProperties&location=com.example:demo-app:1.0&formId=f&name=/Demo");
		assertTrue(r.contains(OK) && r.contains("\"display\" : \"Q\"") && r.contains("\"/properties[0]/q[0]\" : \"qv\""), r);

		// Started from a local file, so its form comes from example-application-dxf.xml beside it
		// with field P.
		assertTrue(server.cmd("cmd=start&xml=" + enc(String.format(app, EXAMPLE, "Local", "p", "pv"))).contains(OK));
		r = server.cmd("cmd=serverOperation&action=getAppBundleProperties&location=" + EXAMPLE + "&formId=f&name=/Local");
		assertTrue(r.contains(OK) && r.contains("\"display\" : \"P\"") && r.contains("\"/properties[0]/p[0]\" : \"pv\""), r);
	}
}
