/*
 * Tests CheckpointManagerImpl against a temporary directory of segment files. A full segment whose
 * jobs are all done is deleted by a cleanup thread. A second manager initialized on the same
 * directory recovers the jobs still outstanding, with their tags and documents, along with the
 * failed job. Text holding quotes or non-ASCII characters survives the files unchanged.
 */
package com.tallanix.aspire.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallanix.aspire.framework.JobFactory;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobCheckpointInfo;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CheckpointManagerImplTest {
	@TempDir
	File dir;

	static Job job(String id, String title) throws Exception {
		AspireObject doc = new AspireObject("doc");
		doc.add("title", title);
		return JobFactory.newInstance(doc, id);
	}

	static String[] segments(File dir) {
		return dir.list(new SegmentFileFilter());
	}

	@Test
	public void fullSegmentIsDeletedOnceItsJobsAreDone() throws Exception {
		// With these constructor values, the second checkpoint already opens a second segment
		// file, as the counts below show.
		CheckpointManagerImpl cm = new CheckpointManagerImpl(2, 1);
		cm.initialize(dir.getPath());
		Job a = job("A", "a");
		cm.checkpointJob(a);
		assertEquals(1, segments(dir).length);
		// A is complete before B is written, so the first segment holds no outstanding job.
		cm.updateStatus(a, JobCheckpointInfo.STATUS_COMPLETE);
		cm.checkpointJob(job("B", "b"));
		assertEquals(2, segments(dir).length);
		// The first segment is full and holds no outstanding job: the cleanup thread deletes it
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to five seconds instead of asserting at once, because the deletion happens
		// on another thread.
		while (segments(dir).length > 1 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(1, segments(dir).length);
		cm.shutdown();
	}

	@Test
	public void newManagerRecoversOutstandingAndFailedJobs() throws Exception {
		CheckpointManagerImpl cm = new CheckpointManagerImpl(3, 30);
		cm.initialize(dir.getPath());
		// The quoted title checks that quotes survive the checkpoint text; the tag tagA must come
		// back on recovery.
		cm.checkpointJob(job("A", "say \"hi\""), "docA", "tagA");
		cm.checkpointJob(job("B", "b"));
		cm.checkpointJob(job("C", "c"));
		cm.updateStatus("A", JobCheckpointInfo.STATUS_INPROGRESS);
		cm.updateStatus("B", JobCheckpointInfo.STATUS_COMPLETE);
		cm.updateStatus("C", JobCheckpointInfo.STATUS_FAIL);
		// Only A is outstanding, since B is complete and C failed; a cutoff of now plus 1 ms
		// includes A, while a cutoff of 0 includes no job.
		assertEquals(1, cm.getOutstandingJobsOlderThan(System.currentTimeMillis() + 1).size());
		assertEquals(0, cm.getOutstandingJobsOlderThan(0).size());
		cm.shutdown();

		// A new manager rebuilds its state only from the files the first one left in the
		// directory.
		CheckpointManagerImpl recovered = new CheckpointManagerImpl(3, 30);
		recovered.initialize(dir.getPath());
		List<JobCheckpointInfo> outstanding = Collections.list(recovered.getOutstandingJobs());
		assertEquals(1, outstanding.size());
		JobCheckpointInfo a = outstanding.get(0);
		assertEquals("A", a.getJobId());
		assertEquals(JobCheckpointInfo.STATUS_INPROGRESS, a.getStatus());
		assertEquals("tagA", a.getTag());
		// Recreates the Job from the checkpoint, so its id and quoted title can be compared with
		// the originals.
		Job rebuilt = a.reconstructJob();
		assertEquals("A", rebuilt.getJobId());
		assertEquals("say \"hi\"", rebuilt.get().getText("title"));
		JobCheckpointInfo failed = recovered.getFailedJob().nextElement();
		assertEquals("C", failed.getJobId());
		assertTrue(recovered.getOutstandingJobsOlderThan(System.currentTimeMillis() + 1).contains(a));
		recovered.shutdown();
	}

	@Test
	public void jobsWithNonAsciiTextAreRecovered() throws Exception {
		CheckpointManagerImpl cm = new CheckpointManagerImpl(3, 30);
		cm.initialize(dir.getPath());
		// No status is updated, so both jobs stay outstanding and both must come back, with their
		// accented text intact.
		cm.checkpointJob(job("A", "caf\u00e9"), "docA", "t\u00e9");
		cm.checkpointJob(job("B", "\u00fcber"));
		cm.shutdown();

		CheckpointManagerImpl recovered = new CheckpointManagerImpl(3, 30);
		recovered.initialize(dir.getPath());
		List<JobCheckpointInfo> outstanding = Collections.list(recovered.getOutstandingJobs());
		assertEquals(2, outstanding.size());
		for (JobCheckpointInfo info : outstanding)
			assertEquals(info.getJobId().equals("A") ? "caf\u00e9" : "\u00fcber", info.reconstructJob().get().getText("title"));
		recovered.shutdown();
	}
}
