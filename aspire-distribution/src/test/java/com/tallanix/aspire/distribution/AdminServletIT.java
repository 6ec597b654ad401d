/*
 * Starts one server from a copied home for the whole class and drives its admin servlet over HTTP
 * without logging in. The tests cover the root redirect and the 404 page, files from the home and
 * the bundle, status and commands in XML, JSON and JSONP, OSGi and JVM commands, component
 * commands, log control, multipart upload, and the stand-alone answers when distributed
 * communications are off. Every test shares the one server, so started applications, log filters
 * and files written into the home stay visible to the others.
 */
package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin servlets without authentication: root redirect, files, status and commands, logging, upload.
 */
public class AdminServletIT {
	/**
	 * Folder under the home where the root application component's files are looked up before its
	 * bundle's; the file test writes an override there.
	 */
	static final String ROOT_RESOURCES = "resources/com.tallanix.aspire.application.AspireApplicationComponent/";
	static AspireServer server;

	@BeforeAll
	static void start() throws Exception {
		// start returns only once GET /aspire answers below 400, so the tests can query at once.
		server = new AspireServer().start();
	}

	@AfterAll
	static void stop() throws Exception {
		// Stops the process, forcibly if it has not ended after 30 seconds.
		server.close();
	}

	@Test
	public void rootRedirectsToTheAdminPageAndOtherPathsGet404() throws Exception {
		// open does not follow redirects, so the 302 and its Location header are seen as sent.
		HttpURLConnection c = server.open("/");
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/aspire/files/admin/servers.html"));

		c = server.open("/nothing/here");
		assertEquals(404, c.getResponseCode());
		String page = AspireServer.body(c);
		// The 404 page names the missing path and embeds the logo served from /aspire/files.
		assertTrue(page.contains("Page not found: /nothing/here") && page.contains("/aspire/files/AspireLogo300pix.jpg"), page);
	}

	@Test
	public void filesComeFromTheHomeFirstThenTheBundle() throws Exception {
		String servers = server.get("/aspire/files/admin/servers.html");
		// The admin page must link to the status, health, services and serverInfo commands.
		assertTrue(servers.contains("/aspire?cmd=status") && servers.contains("/aspire?cmd=health")
				&& servers.contains("/aspire?cmd=services") && servers.contains("/aspire?cmd=serverInfo"), servers);
		assertTrue(server.get("/aspire/files/admin/login.html").contains("name=\"password\""));
		for (String logo : new String[] { "AspireLogo300pix.jpg", "SearchTechLogo300pix.jpg" }) {
			byte[] jpeg = server.open("/aspire/files/" + logo).getInputStream().readAllBytes();
			// Each logo must be over 100 bytes and begin with the JPEG start marker 0xFF 0xD8, so
			// an error page fails.
			assertTrue(jpeg.length > 100 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8, logo);
		}
		// The folder path without a trailing file redirects to its index page.
		HttpURLConnection c = server.open("/aspire/files");
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/aspire/files/index.html"));
		assertTrue(server.get("/aspire/files/index.html").contains("admin/servers.html"));

		// a file in the home wins over the bundle entry; JSONP wraps it escaped
		Path home = server.home.resolve(ROOT_RESOURCES + "index.html");
		Files.createDirectories(home.getParent());
		Files.writeString(home, "home \"index\"");
		assertEquals("home \"index\"", server.get("/aspire/files/index.html"));
		// With json=1 and jsonp=cb the file text is returned as a JSON string, quotes escaped,
		// inside a cb(...) call.
		assertEquals("cb(\"home \\\"index\\\"\")", server.get("/aspire/files/index.html?json=1&jsonp=cb"));

		assertEquals(404, server.status("/aspire/files/missing.html"));
		// A directory is refused with 403, not listed; a missing file gives 404, and so does an
		// unknown application name.
		assertEquals(403, server.status("/aspire/files/admin"));
		assertEquals(404, server.status("/aspire/noSuchApp?cmd=status"));
	}

	@Test
	public void statusAndCommandsAnswerInXmlJsonAndJsonp() throws Exception {
		// A bare /aspire with no cmd answers with the status XML.
		String status = server.get("/aspire");
		assertTrue(status.startsWith("<?xml") && status.contains("<aspireApplication") && status.contains(" health=\""), status);
		assertTrue(status.contains("<repositoryTypes>") && status.contains("<settings>"), status);
		assertTrue(server.get("/aspire?cmd=status").contains("<aspireApplication"));
		// json=1 gives compact JSON under a status key; json=2 puts a newline right after the
		// opening brace.
		assertTrue(server.get("/aspire?cmd=status&json=1").startsWith("{\"status\":{"));
		assertTrue(server.get("/aspire?json=2").startsWith("{\n"));
		HttpURLConnection c = server.open("/aspire?cmd=health&json=1&jsonp=cb");
		// JSONP answers are served as JavaScript.
		assertTrue(c.getContentType().startsWith("application/javascript"));
		// The health value sits in the @health member of result as one upper-case word.
		assertTrue(AspireServer.body(c).matches("cb\\(\\{\"result\":\\{.*\"@health\":\"[A-Z]+\".*\\}\\}\\)"));
		assertTrue(server.get("/aspire?version=true").matches("\\d+\\.\\d+\\.\\d+.*"));

		String unknown = server.get("/aspire?cmd=noSuchCommand");
		// An unknown command still answers with a body; the XML carries an error outcome and the
		// message.
		assertTrue(unknown.contains("outcome=\"error\"") && unknown.contains("Unknown command"), unknown);
	}

	@Test
	public void osgiAndJvmAdministration() throws Exception {
		// services lists registered OSGi service interfaces, here the HTTP service and the
		// application service.
		String services = server.get("/aspire?cmd=services");
		assertTrue(services.contains("org.osgi.service.http.HttpService") && services.contains("com.tallanix.aspire.services.AspireApplication"), services);
		String info = server.get("/aspire?cmd=componentInfo&factory=aspire-application");
		assertTrue(info.contains("<componentInfo "), info);
		// gc reports the memory in use before and after collecting.
		String gc = server.get("/aspire?cmd=gc");
		assertTrue(gc.contains("<memoryBefore") && gc.contains("<memoryAfter"), gc);
	}

	@Test
	public void componentsOfAnApplicationAnswerTheirCommandsAndFiles() throws Exception {
		// Starts the shipped example application under the name Adm, whose components then answer
		// below /aspire/Adm.
		assertTrue(server.get("/aspire?cmd=start&config=config/example-application.xml&name=Adm").contains("outcome=\"ok\""));
		String status = server.get("/aspire/Adm/Main?cmd=status");
		// The Main pipeline manager reports its full path and its process pipeline.
		assertTrue(status.contains("component=\"/Adm/Main\"") && status.contains("<pipeline name=\"process\">"), status);
		assertTrue(server.get("/aspire/Adm/Main?cmd=log&debug").contains("Debuging turned on for UI log writer"));
		// subType=pipeline narrows componentInfo to pipeline components, and the new manager must
		// be among them.
		String info = server.get("/aspire?cmd=componentInfo&factory=aspire-application&subType=pipeline");
		assertTrue(info.contains("name=\"/Adm/Main\""), info);

		// A file in the pipeline manager's resource folder of the home is served under that
		// component's files path.
		Path file = server.home.resolve("resources/com.tallanix.aspire.application.PipelineManagerImpl/note.txt");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "pipeline manager file");
		assertEquals("pipeline manager file", server.get("/aspire/Adm/Main/files/note.txt"));
	}

	@Test
	public void logCommandsSetDebugFiltersRotateAndDisplay() throws Exception {
		assertTrue(server.get("/aspire?cmd=log&debug").contains("Debuging turned on for UI log writer"));
		// Repeated filter parameters each set one writer; the lower-case level comes back upper
		// case in the answer.
		String filter = server.get("/aspire?cmd=log&filter=ui:warn&filter=console:error");
		assertTrue(filter.contains("UI log writer severity filter set to WARN") && filter.contains("CONSOLE log writer severity filter set to ERROR"), filter);
		assertTrue(server.get("/aspire?cmd=log&rotate=FILE").contains("FILE log writer rotated"));
		// The pattern needs text between aspire. and .log, and exactly one such rotated file must
		// exist in the home's log folder.
		File[] rotated = server.file("log").listFiles((dir, name) -> name.matches("aspire\\..+\\.log"));
		assertEquals(1, rotated.length);
		String display = server.get("/aspire?cmd=log&display");
		// display still shows WARN from the filter set above, together with the rotation done from
		// the UI.
		assertTrue(display.contains("filter=\"WARN\"") && display.contains("FILE writer rotated from UI"), display);
		// filterLogs sets the system severity filter of a writer, apart from the log command's
		// filter.
		assertTrue(server.get("/aspire?cmd=filterLogs&filter=console:debug").contains("CONSOLE log writer system severity filter set to DEBUG"));
	}

	@Test
	public void multipartUploadSavesEachFileUnderUploads() throws Exception {
		// Boundary of the hand-built body; the closing boundary is this with -- added on both
		// sides.
		String b = "XyZ";
		// One plain form field and two file parts, the second named with a parent-folder path.
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"f1\"; filename=\"one.txt\"\r\n\r\nfirst\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"f2\"; filename=\"../two.txt\"\r\n\r\nsecond\r\n"
				+ "--" + b + "--\r\n";
		HttpURLConnection c = server.post("/aspire", "multipart/form-data; boundary=" + b, body.getBytes(StandardCharsets.UTF_8), null);
		assertEquals(200, c.getResponseCode());
		Path uploads = server.home.resolve("data/aspire/uploads");
		assertEquals("first", Files.readString(uploads.resolve("one.txt")));
		// ../two.txt is saved as two.txt inside uploads, so the note field and the path part leave
		// just two files.
		assertEquals("second", Files.readString(uploads.resolve("two.txt")));
		assertEquals(2, uploads.toFile().list().length);
		// a body that ends before its closing boundary is a failed upload
		String cut = body.substring(0, body.indexOf("--" + b + "--"));
		assertEquals(500, server.post("/aspire", "multipart/form-data; boundary=" + b, cut.getBytes(StandardCharsets.UTF_8), null).getResponseCode());
	}

	@Test
	public void withoutDistributedCommunicationsTheNodeStandsAlone() throws Exception {
		String r = server.get("/aspire?cmd=dcmInfo");
		// dcmInfo reports distributed communications as disabled.
		assertTrue(r.contains("<dcm enabled=\"false\"/>"), r);
		r = server.get("/aspire?cmd=serverOperation&action=getServerList");
		// The server list holds this node alone, on the test's port, marked current, with a type
		// saying DCM is not enabled.
		assertTrue(r.contains("port=\"" + server.port + "\"") && r.contains("current=\"true\"") && r.contains("<type>dcmNotEnabled</type>"), r);
		assertTrue(server.get("/aspire?cmd=systemInfo").contains("distributed=\"false\""));
		// Each action that needs other servers answers with an error outcome.
		for (String action : new String[] { "installServer&operatingSystem=linux&ipAddress=127.0.0.1&port=5000",
				"registerServer&ipAddress=127.0.0.1&port=5000", "enableServerDetection&enable=true" }) {
			r = server.get("/aspire?cmd=serverOperation&action=" + action);
			assertTrue(r.contains("outcome=\"error\"") && r.contains("<type>dcmNotnabled</type>"), r);
		}
		// startApp without a server starts the application here; its error is kept for getErrorFromApp
		r = server.get("/aspire?cmd=serverOperation&action=startApp&xml=" + URLEncoder.encode("<application config=\"config/gone.xml\"/>", StandardCharsets.UTF_8));
		assertTrue(r.contains("outcome=\"error\""), r);
		String info = server.get("/aspire?cmd=serverInfo");
		// First keeps the attributes of the application element whose location is config/gone.xml,
		// then the digits of its id attribute.
		String id = info.replaceAll("(?s).*<application ([^>]*location=\"config/gone.xml\"[^>]*)>.*", "$1").replaceAll("(^|.* )id=\"(\\d+)\".*", "$2");
		r = server.get("/aspire?cmd=serverOperation&action=getErrorFromApp&json=1&appId=" + id);
		// The JSON answer is keyed by that id and holds the error, with the path's slash escaped
		// as \/.
		assertTrue(r.contains("{\"result\":{\"" + id + "\":{") && r.contains("config\\/gone.xml") && r.contains("does not exist"), r);
	}
}
