/*
 * Checks that the suffix list shipped in the distribution's home recognizes multi-part suffixes
 * and plain top-level domains, and rejects a bare name that is neither.
 */
package com.tallanix.aspire.framework;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class DomainSuffixesTest {
	@Test
	public void shippedListKnowsSuffixesAndTopLevelDomains() throws Exception {
		// The home as shipped by aspire-distribution
		DomainSuffixes suffixes = DomainSuffixes.getInstance("../aspire-distribution/src/main/dist");
		for (String known : new String[] { "co.uk", "arpa", "com", "de", "uk" })
			assertTrue(suffixes.isDomainSuffix(known), known);
		assertFalse(suffixes.isDomainSuffix("example"));
	}
}
