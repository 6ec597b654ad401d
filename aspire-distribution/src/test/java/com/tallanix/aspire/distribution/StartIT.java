package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The built home starts: the bootloader loads the application bundle and goes away.
 */
public class StartIT {
	@Test
	public void startsFromTheBuiltHome() throws Exception {
		try (AspireServer server = new AspireServer().start()) {
			String status = server.get("/aspire");
			assertTrue(status.contains("aspire-application"), status);
			assertTrue(server.get("/aspire?cmd=health").contains("health"));

			// The Felix> prompt passes commands to the Felix shell
			server.type("ps");
			String console = server.awaitConsole("Aspire application", 20000);
			assertTrue(console.contains("ASPIRE BOOTLOADER"), console);
			String ps = console.substring(console.lastIndexOf("START LEVEL"));
			assertTrue(ps.contains("com.tallanix.aspire-application") || ps.contains("Aspire application"), ps);
			assertFalse(ps.contains("bootloader"), ps);
			assertFalse(console.contains("ERROR"), console);
		}
	}
}
