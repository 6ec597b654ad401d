/*
 * Pins down hasProtocol. A scheme before a colon counts as a protocol, a bundle scheme included,
 * while relative paths, absolute paths and Windows drive letters with either slash do not.
 */
package com.tallanix.aspire.framework.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilitiesTest {

	@Test
	void hasProtocolIsTrueForUrlSchemes() {
		assertTrue(StringUtilities.hasProtocol("file:/opt/aspire/config/app.xml"));
		assertTrue(StringUtilities.hasProtocol("http://host:8080/app.xml"));
		assertTrue(StringUtilities.hasProtocol("bundle://12.0:1/app.xml"));
	}

	@Test
	void hasProtocolIsFalseForRelativePaths() {
		assertFalse(StringUtilities.hasProtocol("config/app.xml"));
		assertFalse(StringUtilities.hasProtocol("/config/app.xml"));
	}

	@Test
	void hasProtocolIsFalseForWindowsDriveLetters() {
		// A single letter before the colon is taken as a drive, not a scheme.
		assertFalse(StringUtilities.hasProtocol("C:\\aspire\\config\\app.xml"));
		assertFalse(StringUtilities.hasProtocol("c:/aspire/config/app.xml"));
	}
}
