/*
 * Writes a failed job, with its document and pipeline position, to a temporary folder and reads
 * the file back, checking that every recorded field, the document and the source file survive the
 * round trip.
 */
package com.tallanix.aspire.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallanix.aspire.services.AspireObject;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FailedJobTest {
	@Test
	public void writtenFailedJobReadsBack(@TempDir File dir) throws Exception {
		AspireObject doc = new AspireObject("doc");
		doc.add("url", "http://example.com/a");
		FailedJob job = new FailedJob("crawler", "J1", doc, 2, "/app/Main", "process", "fetch");
		job.setRestartPipeline(true);
		File file = job.write(dir);
		assertTrue(file.getName().startsWith("job") && file.getName().endsWith(".xml"), file.getName());

		FailedJob read = FailedJob.read(file);
		assertEquals("crawler", read.getSource());
		assertEquals("J1", read.getJobId());
		// The creation time must come back exactly as written, not be set anew on reading.
		assertEquals(job.getCreatedTime(), read.getCreatedTime());
		assertEquals(2, read.getRetryCount());
		assertEquals("/app/Main", read.getPipelineMgr());
		assertEquals("process", read.getPipeline());
		assertEquals("fetch", read.getStage());
		assertTrue(read.restartPipeline());
		// The read document is a new object, so the two are compared through their XML text at
		// indent 0.
		assertEquals(doc.toXmlString(0), read.getObject().toXmlString(0));
		assertEquals(file, read.getFile());
	}
}
