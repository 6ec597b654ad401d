/*
 * Runs the command-line tools through bash bin/aspire-tool.sh inside a server home, feeding
 * standard input and collecting the merged output. The first test makes a master key file,
 * encrypts the admin password into two settings files and starts the server on the second file. It
 * then checks logins and compares the tool's ciphertext with the one from the encryptPassword
 * command. The second test turns a DXF template and its data into a JavaScript JSON file.
 */
package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The command-line tools, run with bin/aspire-tool.sh of a copy of the built home.
 */
public class ToolsIT {
	/**
	 * Package prefix of the security tool classes.
	 */
	static final String SECURITY = "com.tallanix.aspire.security.";

	/** Runs a tool in the home with the given standard input; returns its output (and error). */
	static String tool(Path home, String input, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("bash", home.resolve("bin/aspire-tool.sh").toString()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
		// Closing the stream gives the tool end of input once the prepared lines are read.
		try (OutputStream in = p.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// All output is read before waitFor, so a full pipe cannot stall the tool; stderr arrives
		// here too, through redirectErrorStream.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
		return out;
	}

	/** The encrypted value of the settings property of that name. */
	static String encrypted(Path settings, String property) throws Exception {
		// The value is "encrypted:" followed by uppercase hex digits up to the closing '<'; on
		// failure the whole file is shown.
		Matcher m = Pattern.compile("name=\"" + property + "\">(encrypted:[0-9A-F]+)<").matcher(Files.readString(settings));
		assertTrue(m.find(), Files.readString(settings));
		return m.group(1);
	}

	@Test
	public void encryptedAdminPasswordLogsIn() throws Exception {
		try (AspireServer server = new AspireServer()) {
			Path home = server.home, master = home.resolve("config/passwords/master.pswd");
			Path settings = home.resolve("config/settings.xml"), other = home.resolve("config/tools-settings.xml");
			// ConfigFile authentication makes logins check the admin password stored in the
			// settings.
			Files.writeString(settings, Files.readString(settings).replace("<autoStart/>",
					"<authentication><type>ConfigFile</type></authentication><autoStart/>"));

			// -help prints the usage and must not create the master file.
			assertTrue(tool(home, "", SECURITY + "CreateMaster", "-help").contains("USAGE"));
			assertFalse(Files.exists(master));
			tool(home, "", SECURITY + "CreateMaster");
			assertTrue(Files.size(master) > 0);

			// An empty password line is asked again
			String out = tool(home, "\nfirst\nadminPassword\n", SECURITY + "EncryptPassword");
			// Two prompts split the output into three pieces; limit -1 keeps a trailing empty
			// piece, so a prompt at the very end is still counted.
			assertEquals(2, out.split("Enter password: ", -1).length - 1, out);
			// Without arguments, the tool writes into config/settings.xml.
			String first = encrypted(settings, "adminPassword");

			// Given master and settings files; the property already there gets the new value
			Files.copy(settings, other);
			// The é in the password checks that UTF-8 input is kept across the tool, the login and
			// the URL.
			tool(home, "Sécret 2\nadminPassword\n", SECURITY + "EncryptPassword", master.toString(), other.toString());
			// settings.xml still holds the first value, so only the given file was changed.
			assertEquals(first, encrypted(settings, "adminPassword"));
			String second = encrypted(other, "adminPassword");

			// The server reads the copied settings through a system property passed in JAVA_OPTS.
			server.start("JAVA_OPTS=-Dcom.tallanix.aspire.settings=" + other);
			// The old password no longer logs in; a null cookie marks a failed login.
			assertNull(LoginIT.login(server, "admin", "first"));
			String cookie = LoginIT.login(server, "admin", "Sécret 2");
			assertNotNull(cookie);

			HttpURLConnection c = server.open("/aspire?cmd=encryptPassword&password="
					+ URLEncoder.encode("Sécret 2", StandardCharsets.UTF_8));
			c.setRequestProperty("Cookie", cookie);
			String result = AspireServer.body(c);
			// The command needs the admin session cookie, and for the same master key and password
			// its result must equal the tool's ciphertext.
			assertTrue(result.contains("<encrypted>" + second + "</encrypted>"), result);
		}
	}

	@Test
	public void dxfMainWritesTemplateAndData() throws Exception {
		try (AspireServer server = new AspireServer()) {
			Path home = server.home;
			String main = "com.tallanix.aspire.framework.dxf.DXFMain";
			Files.writeString(home.resolve("t.xml"), "<dxf:template xmlns:dxf=\"http://www.tallanix.com/DXF/2011\">"
					+ "<port display=\"Port\" type=\"integer\" default=\"80\"><dxf:help>The port</dxf:help></port>"
					+ "<urls multiple=\"true\"><url type=\"string\"/></urls></dxf:template>");
			// The value b" checks that quotes are escaped in the data output.
			Files.writeString(home.resolve("d.xml"), "<config id=\"c\"><port>8080</port><urls><url>a</url><url>b\"</url></urls></config>");

			// With only the template and data files, the tool prints usage instead of writing
			// output.
			assertTrue(tool(home, "", main, "t.xml", "d.xml").contains("usage"));
			tool(home, "", main, "t.xml", "d.xml", "out.json");
			String json = Files.readString(home.resolve("out.json"));
			assertTrue(json.startsWith("var dxfTemplate = {"), json);
			// The default is written as the number 80 rather than a string, and subDisplay
			// defaults to "".
			assertTrue(json.contains("\"port\" : {\n  \"type\" : \"integer\",\n  \"display\" : \"Port\",\n  \"subDisplay\" : \"\",\n  \"default\" : 80,\n  \"help\" : \"The port\"\n}"), json);
			// The multiple element lists its repeated child by the relative path urls/url.
			assertTrue(json.contains("\"children\" : [\"urls/url\"]"), json);
			assertTrue(json.contains("var dxfData = {"), json);
			// Data keys are indexed paths from the root; for example, the first port under the
			// first config is /config[0]/port[0].
			assertTrue(json.contains("\"/config[0]/port[0]\" : \"8080\""), json);
			assertTrue(json.contains("\"/config[0]/urls[0]/url[1]\" : \"b\\\"\""), json);
			// The key suffix #count gives the number of url elements, here 2.
			assertTrue(json.contains("\"/config[0]/urls[0]/url#count\" : 2"), json);
			assertTrue(json.contains("\"/config[0]/@id\" : \"c\""), json);
		}
	}
}
