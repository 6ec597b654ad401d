package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import org.junit.jupiter.api.Test;

/**
 * Component code in the server: a bundle built here gets checkpoint managers from the application
 * (segment size and cleanup interval from settings.xml) and rebuilds a checkpointed job, which goes
 * through JobFactory inside the server.
 */
public class CheckpointIT {
	static final String ACTIVATOR = String.join("\n",
			"package t;",
			"import com.tallanix.aspire.services.*;",
			"import org.osgi.framework.*;",
			"public class A implements BundleActivator {",
			"  public void start(BundleContext bc) throws Exception {",
			"    ServiceReference[] r = bc.getServiceReferences((String) null, \"(|(aspireFactory=aspire-application)(aspireArtifactId=aspire-application))\");",
			"    AspireApplication app = (AspireApplication) bc.getService(r[0]);",
			"    String dir = app.getAspireHome() + \"/data/checkpoints\";",
			"    CheckpointManager cm = app.getNewCheckpointManager();",
			"    cm.initialize(dir);",
			"    AspireObject doc = new AspireObject(\"doc\");",
			"    doc.add(\"title\", \"kept\");",
			"    Job a = app.getNewJob(doc, \"jobA\");",
			"    cm.checkpointJob(a);",
			"    cm.updateStatus(a, JobCheckpointInfo.STATUS_COMPLETE);",
			"    cm.checkpointJob(app.getNewJob(doc, \"jobB\"));",
			"    CheckpointManager recovered = app.getNewCheckpointManager();",
			"    recovered.initialize(dir);",
			"    Job b = recovered.getOutstandingJobs().nextElement().reconstructJob();",
			"    System.out.println(\"REBUILT \" + b.getJobId() + \" \" + b.get().getText(\"title\"));",
			"  }",
			"  public void stop(BundleContext bc) { }",
			"}");

	@Test
	public void checkpointManagersOfTheApplicationFollowTheSettings() throws Exception {
		try (AspireServer server = new AspireServer()) {
			server.settings("</settings>",
					"<checkpointManager><segmentMaxSize>2</segmentMaxSize><cleanupTimeInterval>1</cleanupTimeInterval></checkpointManager></settings>").start();

			// Build the component bundle against the application bundle and the OSGi API of Felix
			server.startBundle(server.compile("A", ACTIVATOR), "checkpoint.it", "Bundle-Activator: t.A",
					"Import-Package: com.tallanix.aspire.services,org.osgi.framework");
			String console = server.awaitConsole("REBUILT", 30000);
			assertTrue(console.contains("REBUILT jobB kept"), console);

			// Two records fill a segment; the one of the completed job is deleted within a cleanup interval
			File dir = server.file("data/checkpoints");
			long end = System.currentTimeMillis() + 10000;
			while (holdsJobA(dir) && System.currentTimeMillis() < end)
				Thread.sleep(200);
			assertTrue(!holdsJobA(dir) && dir.list().length > 0, String.join(",", dir.list()));
		}
	}

	static boolean holdsJobA(File dir) throws Exception {
		for (File f : dir.listFiles()) {
			try {
				if (Files.readString(f.toPath()).contains("jobA"))
					return true;
			} catch (NoSuchFileException deletedMeanwhile) {
			}
		}
		return false;
	}
}
