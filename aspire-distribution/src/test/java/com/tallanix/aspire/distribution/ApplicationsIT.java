/*
 * Drives the application commands of the admin servlet on one server. Before start, setup writes a
 * demo app bundle, an application nesting it and a script-pipeline copy of the example into the
 * home, and puts two autoStart entries into the settings, one of them naming a missing file. Only
 * the first and last tests are ordered: the first reads the log written at start-up and the last
 * restarts the server. Applications started by one test stay loaded for the others, so each test
 * uses its own name.
 */
package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The application jobs of the admin servlet on one server: start, run, stop, remove, reload,
 * auto-start, app bundles, the status and the list of available applications.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ApplicationsIT {
	/**
	 * Substrings that mark the outcome of a command answer.
	 */
	static final String OK = "outcome=\"ok\"";
	static final String ERROR = "outcome=\"error\"";
	static AspireServer server;

	@BeforeAll
	public static void start() throws Exception {
		server = new AspireServer();
		Path home = server.home;
		// An app bundle in the distribution repository: a jar-packaged pom and config/application.xml
		server.demoAppBundle(Files.readString(home.resolve("config/example-application.xml")).replace("ExampleApp", "DemoApp"));
		// Outer has one component, Inner, loaded from the app bundle named by group, artifact and
		// version.
		Files.writeString(home.resolve("config/outer.xml"),
				"<application name=\"Outer\"><components><component name=\"Inner\" appBundle=\"com.example:demo-app:1.0\"/></components></application>");
		// The script replaces the stages block; the old stages stay inside an XML comment opened
		// after the script and closed where </stages> was.
		Files.writeString(home.resolve("config/script.xml"), Files.readString(home.resolve("config/example-application.xml"))
				.replace("ExampleApp", "ScriptApp")
				.replace("<stages>", "<script><![CDATA[ job | ExcelFileReader | stage { j -> doc.add('seen', 'yes') } ]]></script><!--")
				.replace("</stages>", "-->"));
		// Swaps the empty autoStart element in settings.xml; it has to happen before start, since
		// the entries are read while the server starts.
		server.settings("<autoStart/>",
				"<autoStart><application id=\"0\" config=\"config/example-application.xml\" name=\"Auto\"/>"
				+ "<application id=\"1\" config=\"config/missing.xml\" name=\"Broken\"/></autoStart>");
		server.start();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** The start tag holding the attribute name="path" in the XML. */
	static String tag(String xml, String path) {
		// Goes back from the attribute to the nearest < and forward to the next >; in <b name="/X"
		// s="1"/> the path /X gives the whole tag, and a missing name gives "".
		int at = xml.indexOf("name=\"" + path + "\"");
		return at < 0 ? "" : xml.substring(xml.lastIndexOf('<', at), xml.indexOf('>', at) + 1);
	}

	/** The serverInfo entry of the application of that name. */
	static String app(String name) throws Exception {
		// Application entries are named with a leading slash.
		return tag(server.cmd("cmd=serverInfo"), "/" + name);
	}

	static String id(String name) throws Exception {
		return app(name).replaceAll(".* id=\"(\\d+)\".*", "$1");
	}

	@Test
	@Order(1)
	public void autoStartLoadsTheSettingsApplicationsAtStartUp() throws Exception {
		// Both the success and the missing-file error are logged at start-up, and the error does
		// not stop the server.
		String log = Files.readString(server.home.resolve("log/autoStart.log"));
		assertTrue(log.contains("Successfully started application: /Auto"), log);
		assertTrue(log.contains("config/missing.xml") && log.contains("<result outcome=\"error\">"), log);
		String auto = app("Auto");
		assertTrue(auto.contains("autoStart=\"true\"") && auto.contains("status=\"RUNNING\""), auto);
	}

	@Test
	public void startLoadsFromAPathAFileUrlOrXmlAndRefusesALoadedName() throws Exception {
		// Without a name the application keeps the name in its config, ExampleApp; a second start
		// with that name is refused.
		String r = server.cmd("cmd=start&config=config/example-application.xml");
		assertTrue(r.contains(OK) && r.contains("<Component name=\"/ExampleApp\"/>"), r);
		r = server.cmd("cmd=start&config=config/example-application.xml");
		assertTrue(r.contains(ERROR) && r.contains("already exists"), r);

		// config may also be a file: URL, and name overrides the application name in the config.
		r = server.cmd("cmd=start&name=FromUrl&config=" + enc(server.home.resolve("config/example-application.xml").toUri().toString()));
		assertTrue(r.contains(OK) && r.contains("<Component name=\"/FromUrl\"/>"), r);
		// xml carries one application element holding config, name and properties in place of
		// separate parameters.
		r = server.cmd("cmd=start&xml=" + enc("<application config=\"config/example-application.xml\" name=\"FromXml\"><properties><property name=\"p\">v</property></properties></application>"));
		assertTrue(r.contains(OK) && r.contains("<Component name=\"/FromXml\"/>"), r);

		// The status lists the applications; the stage's factory bundle came from the repository
		String status = server.get("/aspire");
		assertTrue(status.contains("name=\"/FromXml\"") && status.contains("name=\"/FromUrl\""), status);
		assertTrue(status.contains("artifactId=\"aspire-excel-reader\""), status);
		// The stage's tag within the pipeline manager's status; AVAILABLE means it was loaded.
		String stage = tag(server.get("/aspire/FromXml/Main"), "/FromXml/Main/ExcelFileReader");
		assertTrue(stage.contains("state=\"AVAILABLE\""), stage);
	}

	@Test
	public void aMissingFileOrMalformedXmlGivesAnError() throws Exception {
		String r = server.cmd("cmd=start&config=config/nothere.xml");
		assertTrue(r.contains(ERROR) && r.contains("does not exist"), r);
		// The element lacks its closing >, so it is refused as invalid XML.
		r = server.cmd("cmd=start&xml=" + enc("<application config=\"config/example-application.xml\""));
		assertTrue(r.contains(ERROR) && r.contains("Invalid XML"), r);
		// The server still answers health after both failures.
		assertTrue(server.cmd("cmd=health").contains("health"));
	}

	@Test
	public void runStopRemoveReloadAndAutoStartEntries() throws Exception {
		// autoStart=true also writes the application into settings.xml, and the previous file is
		// kept as settings.xml.bak.
		String r = server.cmd("cmd=start&config=config/example-application.xml&name=Managed&autoStart=true");
		assertTrue(r.contains(OK), r);
		String id = id("Managed");
		String settings = Files.readString(server.home.resolve("config/settings.xml"));
		assertTrue(settings.contains("name=\"Managed\""), settings);
		assertFalse(Files.readString(server.home.resolve("config/settings.xml.bak")).contains("Managed"));
		assertTrue(server.cmd("cmd=checkAutoStart&id=" + id).contains("<autoStart>true</autoStart>"));

		// stop keeps the application listed as STOPPED; run starts it again under the same id, and
		// reload reloads it.
		assertTrue(server.cmd("cmd=stop&id=" + id).contains(OK));
		assertTrue(app("Managed").contains("status=\"STOPPED\""));
		r = server.cmd("cmd=run&id=" + id);
		assertTrue(r.contains(OK) && r.contains("<Component name=\"/Managed\"/>"), r);
		r = server.cmd("cmd=reload&id=" + id);
		assertTrue(r.contains(OK) && r.contains("<Component name=\"/Managed\"/>"), r);

		// remove also drops the settings entry, which the answer mentions with the tag escaped;
		// checkAutoStart then reports false and serverInfo no longer lists it.
		r = server.cmd("cmd=remove&id=" + id);
		assertTrue(r.contains(OK) && r.contains("from &lt;autoStart&gt;"), r);
		assertFalse(Files.readString(server.home.resolve("config/settings.xml")).contains("Managed"));
		assertTrue(server.cmd("cmd=checkAutoStart&id=" + id).contains("<autoStart>false</autoStart>"));
		assertFalse(server.cmd("cmd=serverInfo").contains("/Managed"));
	}

	@Test
	public void appBundlesLoadFromTheRepository() throws Exception {
		// Coordinates as config load the app bundle from the repository, and its config is
		// unpacked into cache/appbundles under those coordinates.
		String r = server.cmd("cmd=start&config=com.example:demo-app:1.0");
		assertTrue(r.contains(OK) && r.contains("<Component name=\"/DemoApp\"/>"), r);
		assertTrue(Files.exists(server.home.resolve("cache/appbundles/com.example/demo-app/1.0/config/application.xml")));
		r = server.cmd("cmd=start&config=config/outer.xml");
		assertTrue(r.contains(OK), r);
		// The nested component shows up in Outer's status with its appBundle and an AVAILABLE
		// state.
		String inner = tag(server.get("/aspire/Outer"), "/Outer/Inner");
		assertTrue(inner.contains("appBundle=\"com.example:demo-app:1.0\"") && inner.contains("state=\"AVAILABLE\""), inner);
	}

	@Test
	public void theShippedApplicationIsListedAndAScriptPipelineCompiles() throws Exception {
		String r = server.cmd("cmd=serverOperation&action=getAvailableApps");
		assertTrue(r.contains(OK) && r.contains("config=\"config/example-application.xml\""), r);
		// Starting succeeds only if the script pipeline compiles.
		r = server.cmd("cmd=start&config=config/script.xml");
		assertTrue(r.contains(OK) && r.contains("<Component name=\"/ScriptApp\"/>"), r);
	}

	@Test
	@Order(Integer.MAX_VALUE)
	public void anAutoStartedApplicationIsBackAfterARestart() throws Exception {
		// Ordered last because it restarts the server; the autoStart entry must bring Kept back
		// RUNNING and into autoStart.log.
		assertTrue(server.cmd("cmd=start&config=config/example-application.xml&name=Kept&autoStart=true").contains(OK));
		server.close();
		// start launches a new process on a new free port from the same home.
		server.start();
		assertTrue(app("Kept").contains("status=\"RUNNING\""), app("Kept"));
		assertTrue(Files.readString(server.home.resolve("log/autoStart.log")).contains("/Kept"));
	}
}
