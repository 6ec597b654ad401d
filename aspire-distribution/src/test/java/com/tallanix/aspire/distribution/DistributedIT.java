package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Two nodes with distributed communications (the DCM stand-in bundle, DCM port = admin port + 1000 on
 * 127.0.0.1): the DCM admin commands, proxying to an application of the other node, and jobs sent to
 * the other node by a branch with allowRemote and by routes, with their receipts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DistributedIT {
	static final String OK = "outcome=\"ok\"";
	/**
	 * The script throws for titles starting with "fail" and otherwise prints "DIST <title>"; the
	 * route pipeline has no stages, so a routed job moves only by its routing table.
	 */
	static final String APP = "<application name=\"Dist\"><components><component name=\"Main\" subType=\"pipeline\" factoryName=\"aspire-application\">"
			+ "<components><component name=\"Reader\" subType=\"default\" factoryName=\"aspire-excel-reader\"/></components><pipelines>"
			+ "<pipeline name=\"script\" default=\"true\"><script><![CDATA[ job | stage { j -> if (doc.getText('title').startsWith('fail')) throw new Exception('failed here');"
			+ " println('DIST ' + doc.getText('title')) } ]]></script></pipeline>"
			+ "<pipeline name=\"route\"><stages/></pipeline></pipelines></component></components></application>";
	// A bundle that feeds the jobs of its X-Jobs header into /Dist/Main: "branch <id>" through a
	// branch handler, "route <id> <component> <preference>" through the pipeline "route".
	static final String FEEDER = String.join("\n",
			"package t;",
			"import com.tallanix.aspire.services.*;",
			"import org.osgi.framework.*;",
			"import java.io.StringReader;",
			"public class F implements BundleActivator, JobEventHandler {",
			"  public void start(BundleContext bc) throws Exception {",
			"    AspireApplication app = (AspireApplication) bc.getService(bc.getServiceReference(AspireApplication.class.getName()));",
			"    PipelineManager pm = (PipelineManager) bc.getService(bc.getServiceReferences((String) null, \"(aspireName=/Dist/Main)\")[0]);",
			"    for (String spec : ((String) bc.getBundle().getHeaders().get(\"X-Jobs\")).split(\",\")) {",
			"      String[] s = spec.split(\" \");",
			"      AspireObject doc = new AspireObject(\"doc\");",
			"      doc.add(\"title\", s[1]);",
			"      if (s.length == 3 && s[2].equals(\"text\")) doc.add(\"text\", \"caf\\u00e9\");",
			"      Job job = app.getNewJob(doc, s[1]);",
			"      job.registerListener(this, JobEvent.JOB_COMPLETED_FLAGS);",
			"      try {",
			"        if (s[0].equals(\"branch\")) {",
			"          String xml = \"<config><branches><branch event='onRemote' pipelineManager='/Dist/Main' pipeline='script' allowRemote='true' localQueueThreshold='0'/></branches></config>\";",
			"          app.getNewBranchHandler(AspireObject.createFromXML(new StringReader(xml)).toDom(), pm).enqueue(job, \"onRemote\");",
			"        } else {",
			"          job.setRouting(AspireObject.createFromXML(new StringReader(\"<routingTable><route component='\" + s[2] + \"' preference='\" + s[3] + \"'/></routingTable>\")), false);",
			"          pm.enqueue(job, \"route\");",
			"        }",
			"      } catch (AspireException e) {",
			"        System.out.println(\"FAILED \" + s[1] + \": \" + e.getMessage());",
			"      }",
			"    }",
			"  }",
			"  public void processJobEvent(JobEvent e) { System.out.println(\"JOB \" + e.getJobId() + \" \" + e.getEventType()); }",
			"  public void stop(BundleContext bc) { }",
			"}");
	static AspireServer a, b;
	static Path feeder;
	/**
	 * Numbers each feeder bundle, giving it a new symbolic name per call (dcm.feeder1,
	 * dcm.feeder2, ...) so its activator runs again with new jobs.
	 */
	static int feeders;

	@BeforeAll
	public static void start() throws Exception {
		a = node();
		b = node();
		// Only node A starts Dist here; node B gets Dist and Other in the first test.
		assertTrue(a.cmd("cmd=start&config=config/dist.xml").contains(OK));

		feeder = a.compile("F", FEEDER);
	}

	static AspireServer node() throws Exception {
		// Replacing <autoStart/> with itself plus the distributedCommunications section binds the
		// node's DCM to the loopback address.
		AspireServer node = new AspireServer().settings("<autoStart/>",
				"<autoStart/><distributedCommunications><ipAddress>127.0.0.1</ipAddress></distributedCommunications>");
		Files.writeString(node.home.resolve("config/dist.xml"), APP);
		return node.start();
	}

	@AfterAll
	public static void stop() throws Exception {
		a.close();
		b.close();
	}

	static int dcmPort(AspireServer node) {
		// For example, a node with admin port 8080 listens for DCM on 9080.
		return node.port + 1000;
	}

	/** Installs a feeder bundle on node A with these jobs. */
	static void feed(String jobs) throws Exception {
		a.startBundle(feeder, "dcm.feeder" + ++feeders, "Bundle-Activator: t.F",
				"Import-Package: com.tallanix.aspire.services,org.osgi.framework,org.w3c.dom", "X-Jobs: " + jobs);
	}

	@Test
	@Order(1)
	public void nodesAreRegisteredListedAndShowTheApplicationsOfBoth() throws Exception {
		String r = a.cmd("cmd=dcmInfo");
		assertTrue(r.contains("enabled=\"true\"") && r.contains("listening=\"127.0.0.1:" + dcmPort(a) + "\""), r);

		// Registration goes both ways, so each node lists the other as a remote server.
		assertTrue(a.cmd("cmd=serverOperation&action=registerServer&ipAddress=127.0.0.1&port=" + dcmPort(b)).contains(OK));
		assertTrue(b.cmd("cmd=serverOperation&action=registerServer&ipAddress=127.0.0.1&port=" + dcmPort(a)).contains(OK));
		r = a.cmd("cmd=serverList");
		assertTrue(r.contains("port=\"" + dcmPort(a) + "\"") && r.contains("current=\"true\""), r);
		assertTrue(r.matches(".*<server ip=\"127.0.0.1\" port=\"" + dcmPort(b) + "\"[^>]* isOnline=\"true\" remote=\"true\"/>.*"), r);

		for (String name : new String[] { "Dist", "Other" }) {
			String xml = URLEncoder.encode("<application config=\"config/dist.xml\" name=\"" + name + "\"/>", StandardCharsets.UTF_8);
			// The command goes to A but names B's admin port, so the answer carries B's server and
			// the started component.
			r = a.cmd("cmd=serverOperation&action=startApp&server=127.0.0.1&port=" + b.port + "&xml=" + xml);
			assertTrue(r.contains("server=\"http://127.0.0.1:" + b.port + "\"") && r.contains("<Component name=\"/" + name + "\"/>"), r);
		}
		r = a.cmd("cmd=systemInfo&force=true");
		assertTrue(r.contains("distributed=\"true\""), r);
		// A sees its own Dist as local on its own DCM port, and Other as remote on B's DCM port.
		assertTrue(r.matches(".*<application [^>]*name=\"/Dist\"[^>]*port=\"" + dcmPort(a) + "\"[^>]*remote=\"false\".*"), r);
		assertTrue(r.matches(".*<application [^>]*name=\"/Other\"[^>]*port=\"" + dcmPort(b) + "\"[^>]*remote=\"true\".*"), r);

		HttpURLConnection c = a.open("/aspire?cmd=serverOperation&action=installServer&operatingSystem=linux&ipAddress=127.0.0.1&port=" + b.port);
		assertEquals(500, c.getResponseCode());
		// The request names B's admin port, yet the message reports B's DCM port.
		assertTrue(AspireServer.body(c).contains("cannot launch a remote node (127.0.0.1:" + dcmPort(b) + ")"));
	}

	@Test
	@Order(2)
	public void aRequestToAnApplicationOfTheOtherNodeIsProxied() throws Exception {
		// Other runs only on B, so A answers with B's server attribute.
		String r = a.get("/aspire/Other/Main");
		assertTrue(r.contains("server=\"http://127.0.0.1:" + b.port + "\"") && r.contains("/Other/Main"), r);
	}

	@Test
	@Order(3)
	public void aBranchWithAllowRemoteSendsJobsToTheOtherNodeAndTheReceiptsComeBack() throws Exception {
		// b2 carries a non-ASCII text, which the receiving node reads by its byte length
		feed("branch b1,branch fail1,branch b2 text");
		assertTrue(b.awaitConsole("DIST b1", 30000).contains("DIST b1"));
		assertTrue(b.awaitConsole("DIST b2", 30000).contains("DIST b2"));
		// the jobs end on node A when their receipts come back: success (2) and error (1)
		a.awaitConsole("JOB b2", 30000);
		// awaitConsole returns the whole console, so waiting for the last event is enough to check
		// all three JOB lines.
		String console = a.awaitConsole("JOB fail1", 30000);
		assertTrue(console.contains("JOB b1 2") && console.contains("JOB fail1 1") && console.contains("JOB b2 2"), console);
		// No DIST b1 on A shows that, with localQueueThreshold 0, the branch sent b1 only to B.
		assertFalse(a.console().contains("DIST b1"));
	}

	@Test
	@Order(4)
	public void aRouteWithPreferenceRemoteGoesToTheOtherNode() throws Exception {
		// "/Dist" has no pipeline manager of that name, so the route is retried with "/Dist/Main"
		feed("route r1 /Dist REMOTE,route r2 /Nowhere REMOTE");
		assertTrue(b.awaitConsole("DIST r1", 30000).contains("DIST r1"));
		String console = a.awaitConsole("Receipt success for job r1", 30000);
		assertTrue(console.contains("JOB r1 2") && console.contains("Receipt success for job r1"), console);
		// No pipeline manager matches /Nowhere, so r2 ends with an error event and a routing
		// message.
		assertTrue(a.awaitConsole("JOB r2 1", 30000).contains("Cannot route job r2 to /Nowhere (REMOTE)"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	public void aNodeThatDoesNotAnswerIsMarkedAndJobsStayLocalOrFail() throws Exception {
		// Closing B leaves A with a registered node that no longer answers.
		b.close();
		String r = a.cmd("cmd=serverList&showActive=false");
		assertTrue(r.matches(".*<server ip=\"127.0.0.1\" port=\"" + dcmPort(b) + "\"[^>]* isOnline=\"false\" remote=\"true\"/>.*"), r);
		// Offline nodes appear only when showActive=false is passed.
		assertFalse(a.cmd("cmd=serverList").contains("port=\"" + dcmPort(b) + "\""));

		// With B down, PREFER_REMOTE r3 runs on A, REMOTE r4 ends with an error, and the branch
		// enqueue of b2 throws, which the feeder prints as FAILED.
		feed("route r3 /Dist PREFER_REMOTE,route r4 /Dist REMOTE,branch b2");
		String console = a.awaitConsole("JOB r3", 30000);
		assertTrue(console.contains("DIST r3") && console.contains("JOB r3 2"), console);
		console = a.awaitConsole("JOB r4", 30000);
		assertTrue(console.contains("JOB r4 1") && console.contains("FAILED b2: Cannot send job to remote node. There are no available remote nodes"), console);
	}
}
