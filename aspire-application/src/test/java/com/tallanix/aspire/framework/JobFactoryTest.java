/*
 * Covers both ways JobFactory makes jobs: through the application class when no application
 * service is present, and through the class set by stand-alone initialization, which the test
 * clears again afterwards.
 */
package com.tallanix.aspire.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;

import org.junit.jupiter.api.Test;

public class JobFactoryTest {
	@Test
	public void jobsComeFromTheApplicationOrStandAlone() throws Exception {
		AspireObject doc = new AspireObject("doc");
		// No application service: the application class is instantiated to make the job
		Job fromApp = JobFactory.newInstance(doc, "J1");
		assertEquals("J1", fromApp.getJobId());
		assertSame(doc, fromApp.get());

		JobFactory.initializeForStandAloneUsage();
		try {
			Job first = JobFactory.newInstance(doc);
			assertSame(doc, first.get());
			// Jobs made without an explicit id must not share an id.
			assertNotEquals(first.getJobId(), JobFactory.newInstance().getJobId());
			assertEquals("J2", JobFactory.newInstance(doc, "J2").getJobId());
		} finally {
			// Clearing the job class undoes the stand-alone setup, so later tests in the same JVM
			// get the default path.
			JobFactory.jobImplClass = null;
		}
	}
}
