/*
 * One server started in console mode serves the class, and each test types lines through the type
 * helper. The helper notes the console length before typing and polls only the output that
 * follows, so text left by earlier lines never satisfies a later check. The startup-file test
 * launches a separate server with file-based authentication and waits for it to exit on its own.
 */
package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The console shell (ASPIRE_CONSOLE=true) driven through stdin: jobs and Groovy typed at the
 * Aspire> prompt, save and run, errors, and a startup file run after the login.
 */
public class ConsoleIT {
	static AspireServer server;

	@BeforeAll
	public static void start() throws Exception {
		server = new AspireServer().start("ASPIRE_CONSOLE=true");
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	/** Types the line and waits until the console output after it holds the text. */
	static String type(AspireServer s, String line, String expected) throws Exception {
		// Offset taken before typing, so only output caused by this line is searched.
		int from = s.console().length();
		s.type(line);
		long end = System.currentTimeMillis() + 30000;
		String out = "";
		// Polls every 200 ms for up to 30 s; the assertion after the loop reports the collected
		// output when the text never appears.
		while (!out.contains(expected) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			out = s.console().substring(from);
		}
		assertTrue(out.contains(expected), out);
		return out;
	}

	@Test
	public void docBecomesAJobThatRunsThroughClosureStages() throws Exception {
		type(server, "j = <doc><id>41</id></doc>", "<id>41</id>");
		type(server, "j | stage{ doc.add('title', 'hello') } | stage{ println doc.toXmlString() }",
				"<doc><id>41</id><title>hello</title></doc>");
	}

	@Test
	public void savedApplicationRunsAgain() throws Exception {
		// Resets to a fresh shell application, so the saved file holds only this test's component
		// and script.
		type(server, "reset", "Successfully started application");
		type(server, "<component name=\"excel\" subType=\"default\" factoryName=\"aspire-excel-reader\"><SheetNumber>0</SheetNumber></component>",
				"Installed component: /AspireShellApplication/Main/excel");
		type(server, "println 'saved ' + (6 * 7)", "saved 42");
		// Waiting for the next prompt ensures the save has finished before the file is read.
		type(server, "save config/saved.xml", "Aspire> ");
		String saved = Files.readString(server.home.resolve("config/saved.xml"));
		assertTrue(saved.contains("name=\"excel\"") && saved.contains("println 'saved '"), saved);

		type(server, "reset", "Successfully started application");
		type(server, "run config/saved.xml", "saved 42");
		// The component list prints each name followed by a tab.
		type(server, "components", "excel\t");
	}

	@Test
	public void errorsLeaveTheShellRunning() throws Exception {
		type(server, "frobnicate", "Error: No such property: frobnicate");
		type(server, "1 +* 2", "Error: startup failed");
		type(server, "save ?", "** Command usage: 'save <application-xml-file>'");
		// An unfinished block switches to the continuation prompt "Aspire: " and buffers lines
		// until the closing brace runs them all.
		type(server, "if (true) {", "Aspire: ");
		type(server, "println 'still ' + 'here'", "Aspire: ");
		type(server, "}", "still here");
	}

	@Test
	public void startupFileRunsAfterTheLoginThenTheServerStops() throws Exception {
		try (AspireServer other = new AspireServer()) {
			other.settings("<properties/>",
					"<properties><property name=\"adminPassword\">letmein</property></properties>"
					+ "<authentication><type>ConfigFile</type></authentication>");
			Files.writeString(other.home.resolve("config/startup.xml"), "<application name=\"Startup\"><components>"
					+ "<component name=\"Main\" subType=\"pipeline\" factoryName=\"aspire-application\"><pipelines>"
					+ "<pipeline name=\"p\" default=\"true\"><script><![CDATA[ createJob('<doc><id>9</id></doc>')"
					+ " | stage{ println 'started ' + doc.toXmlString() } ]]></script></pipeline></pipelines></component>"
					+ "</components></application>");
			// The system property names the startup file, which runs only after a successful
			// login.
			other.launch("ASPIRE_CONSOLE=true", "JAVA_OPTS=-Dcom.tallanix.aspire.startup=config/startup.xml");
			other.awaitConsole("** Username: ", 90000);
			type(other, "admin", "** Password: ");
			// A wrong password returns to the username prompt rather than ending the session.
			type(other, "wrong", "** Username: ");
			type(other, "admin", "** Password: ");
			type(other, "letmein", "started <doc><id>9</id></doc>");
			// The server exits by itself once the startup file has run; waitFor returns true only
			// if the process ended within 60 s.
			assertTrue(other.process.waitFor(60, TimeUnit.SECONDS), other.console());
		}
	}
}
