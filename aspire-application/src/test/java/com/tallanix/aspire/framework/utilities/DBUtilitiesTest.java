/*
 * Loads a JDBC driver out of a jar named relative to the Aspire home and queries through it, and
 * checks that a jar holding no driver gives an AspireException with or without a class name. The
 * home comes from a system property, so each test resets it afterwards.
 */
package com.tallanix.aspire.framework.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallanix.aspire.framework.MetadataMapperFactoryTest.TestStage;
import com.tallanix.aspire.services.AspireException;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DBUtilitiesTest {
	@AfterEach
	public void resetHome() {
		System.clearProperty("com.tallanix.aspire.home");
		Utilities.reset();
	}

	@Test
	public void driverIsLoadedFromAJarUnderTheHome() throws Exception {
		// target/jdbc/h2.jar is copied there by the build; the path is relative to the home
		System.setProperty("com.tallanix.aspire.home", "target");
		// The reset follows the property so that a home kept from an earlier call is not used.
		Utilities.reset();
		// With a null class name the driver is found in the jar itself, and it must be the H2
		// driver.
		Driver driver = DBUtilities.loadJdbcDriverFromJar(new TestStage(), "jdbc/h2.jar", null);
		assertEquals("org.h2.Driver", driver.getClass().getName());
		try (Connection c = driver.connect("jdbc:h2:mem:dbutilities", new Properties());
				ResultSet rs = c.createStatement().executeQuery("SELECT 6 * 7")) {
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
		}
	}

	@Test
	public void jarWithoutDriverGivesAspireException(@TempDir File dir) throws Exception {
		File jar = new File(dir, "empty.jar");
		// Opening and closing the stream writes a valid jar that has no entries.
		new JarOutputStream(new FileOutputStream(jar)).close();
		assertThrows(AspireException.class, () -> DBUtilities.loadJdbcDriverFromJar(new TestStage(), jar.getPath(), null));
		// Naming the class explicitly still fails when the jar itself does not hold it.
		assertThrows(AspireException.class, () -> DBUtilities.loadJdbcDriverFromJar(new TestStage(), jar.getPath(), "org.h2.Driver"));
	}
}
