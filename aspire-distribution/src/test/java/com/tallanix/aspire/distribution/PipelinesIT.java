/*
 * Runs jobs through the pipelines of one application, Jobs, on one server, and checks the console
 * lines that its stages print. Setup writes the application and two small workbooks, starts the
 * server, compiles the driver source once and starts the application; a first driver bundle then
 * registers every test stage. Each test installs another copy of the driver, whose Jobs header
 * lists the jobs to feed, then waits for its END line and searches the console. The tests
 * therefore share the stages and one console, and job ids such as a1 or b3 keep their lines apart.
 * Only the health test has a fixed place: it runs first.
 */
package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs through the pipelines of one application on one server. A bundle built here registers test
 * stages (OSGi services found by aspireName) and feeds jobs to the PipelineManager services with
 * process and enqueue; the stages print what they see on the console.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PipelinesIT {
	/** Stages print "SEEN path jobId doc" and add their name; by name they throw, branch, terminate, sleep, hibernate or split. */
	static final String DRIVER = """
		package t;
		import com.tallanix.aspire.services.*;
		import java.io.StringReader;
		import java.lang.reflect.Proxy;
		import java.util.Hashtable;
		import org.osgi.framework.*;
		public class D implements BundleActivator {
		  AspireApplication app;
		  BundleContext bc;
		  public void start(BundleContext bc) throws Exception {
		    this.bc = bc;
		    app = (AspireApplication) service("(&(aspireType=factory)(aspireArtifactId=aspire-application))");
		    for (String s : header("Stages")) stage(s);
		    new Thread(() -> {
		      for (String j : header("Jobs")) job(j.split(" "));
		      System.out.println("END " + bc.getBundle().getSymbolicName());
		    }).start();
		  }
		  public void stop(BundleContext bc) { }
		  String[] header(String name) { Object v = bc.getBundle().getHeaders().get(name); return v == null ? new String[0] : v.toString().split(";"); }
		  Object service(String filter) throws Exception { return bc.getService(bc.getServiceReferences((String) null, filter)[0]); }
		  AspireObject xml(String s) throws Exception { return AspireObject.createFromXML(new StringReader(s)); }
		  // process|enqueue|branch PM PIPELINE|- ID [ROUTE]; branch sends the job down a branch to the pipeline manager PIPELINE
		  void job(String[] c) {
		    long t = System.currentTimeMillis();
		    try {
		      Job job = app.getNewJob(xml("<doc><id>" + c[3] + "</id></doc>"), c[3]);
		      PipelineManager pm = (PipelineManager) service("(aspireName=" + c[1] + ")");
		      String p = c[2].equals("-") ? null : c[2];
		      if (c.length > 4) job.setRouting(xml("<routes><route component='" + c[4] + "'/></routes>"), false);
		      if (c[0].equals("process")) pm.process(job, p, null);
		      else if (c[0].equals("enqueue")) pm.enqueue(job, p, null);
		      else app.getNewBranchHandler(xml("<c><branches><branch event='go' pipelineManager='" + p + "'/></branches></c>").toDom(), (Component) pm).enqueue(job, "go");
		      System.out.println("DONE " + c[3]);
		    } catch (Throwable e) {
		      System.out.println("FAIL " + c[3] + " " + (System.currentTimeMillis() - t) + " " + e);
		    }
		  }
		  void stage(String path) {
		    String name = path.substring(path.lastIndexOf('/') + 1);
		    Object[] callback = new Object[1];
		    Object stage = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Stage.class }, (proxy, m, a) -> {
		      switch (m.getName()) {
		      case "getName": return path;
		      case "setBranchCallback": callback[0] = a[0]; return null;
		      case "getBranchCallback": return callback[0];
		      case "process": break;
		      default: return m.getReturnType() == boolean.class ? false : null;
		      }
		      Job job = (Job) a[0];
		      System.out.println("SEEN " + path + " " + job.getJobId() + " " + job.get().toXmlString());
		      job.get().add("seen", name);
		      if (name.equals("Throw")) throw new RuntimeException("thrown by " + path);
		      if (name.equals("Label")) job.setBranch("special");
		      if (name.equals("End")) job.terminate();
		      if (name.equals("Slow")) Thread.sleep(3000);
		      if (name.equals("Nap")) {
		        job.hibernate();
		        new Thread(() -> { try { Thread.sleep(300); } catch (InterruptedException e) { } job.wake(); }).start();
		      }
		      if (name.equals("Split")) for (int i = 0; i < 2; i++)
		        app.getNewBranchHandler(xml("<c><branches><branch event='sub'/></branches></c>").toDom(), (Component) proxy)
		          .enqueue(job.createSubJob(xml("<doc><id>" + job.getJobId() + "-" + i + "</id></doc>"), job.getJobId() + "-" + i), "sub");
		      return null;
		    });
		    Hashtable<String, Object> props = new Hashtable<>();
		    props.put("aspireName", path);
		    bc.registerService(Stage.class.getName(), stage, props);
		  }
		}
		""";

	/**
	 * The stage names that are not declared as components, such as Mark or Throw, match the
	 * services that setup registers: Mark in Main is /Jobs/Main/Mark and Mark in Second is
	 * /Jobs/Second/Mark. Main carries the health checks and two excel readers, and each of its
	 * pipelines exercises one feature; branches to ../Second reach the sibling manager. Narrow has
	 * one thread, a queue of one and a one-second queue timeout, which the rejection test relies
	 * on.
	 */
	static final String APP = """
		<application name="Jobs">
		  <components>
		    <component name="Main" subType="pipeline" factoryName="aspire-application">
		      <healthChecks>
		        <timestamp redThreshold="60000" yellowThreshold="30000"/><jobCount/><latency redThreshold="60000" yellowThreshold="30000"/>
		        <initialization><check componentRef="/Jobs/Main/Xlsx"/></initialization>
		      </healthChecks>
		      <components>
		        <component name="Xlsx" subType="default" factoryName="aspire-excel-reader"><InputFile>data/in.xlsx</InputFile></component>
		        <component name="Xls" subType="default" factoryName="aspire-excel-reader"><InputFile>data/in.xls</InputFile></component>
		      </components>
		      <pipelines>
		        <pipeline name="main" default="true"><stages><stage component="Mark"/><stage component="Throw"/><stage component="After"/></stages>
		          <branches><branch event="onError" pipeline="errors"/></branches></pipeline>
		        <pipeline name="errors"><stages><stage component="ErrMark"/></stages></pipeline>
		        <pipeline name="throws"><stages><stage component="Throw"/></stages></pipeline>
		        <pipeline name="read"><stages><stage component="Xlsx"/><stage component="Xls"/><stage component="Mark"/></stages></pipeline>
		        <pipeline name="labels"><stages><stage component="Label"/><stage component="After"/></stages>
		          <branches><branch event="special" pipelineManager="../Second" pipeline="p2"/></branches></pipeline>
		        <pipeline name="ends"><stages><stage component="End"/><stage component="After"/></stages>
		          <branches><branch event="onTerminate" fileName="data/terminated.xml"/></branches></pipeline>
		        <pipeline name="batch"><stages><stage component="Mark"/></stages>
		          <branches><branch event="onComplete" pipelineManager="../Second" batching="true" batchSize="2" simultaneousBatches="1"
		            batchTimeout="1000" batchPipelineManager="../Second" batchPipeline="batches" batchMethod="process"/></branches></pipeline>
		        <pipeline name="naps"><stages><stage component="Nap"/><stage component="Mark"/></stages></pipeline>
		        <pipeline name="chain"><script><![CDATA[
		          job | Xlsx | stage("Mark") | stage { j -> doc.add('closure', 'yes') } >> "data/stage.xml"
		          job >> "data/job.xml" ]]></script></pipeline>
		        <pipeline name="subJobs"><script maxThreadPools="1" maxThreadsPerPool="2" maxQueueSizePerPool="5">
		          job | stage("Split").subJobs([sub: { j -> println "SUBJOB " + doc.getText('id') }])</script></pipeline>
		        <pipeline name="handled"><script>
		          job | stage("Throw").exceptions([onError: stage("ErrMark")]) | stage("End").exceptions([onTerminate: { j -> doc.add('ended', 'yes') }]) | stage("After")</script></pipeline>
		        <pipeline name="scriptThrows"><script>job | stage("Throw") | stage("After")</script>
		          <branches><branch event="onError" pipelineManager="." pipeline="errors"/></branches></pipeline>
		        <pipeline name="scriptEnds"><script>job | stage("End") | stage("After")</script>
		          <branches><branch event="onTerminate" pipelineManager="." pipeline="errors"/></branches></pipeline>
		        <pipeline name="blank"><script> </script></pipeline>
		        <pipeline name="scriptLabels"><script>job | stage("Label") | stage("After")</script>
		          <branches><branch event="special" pipelineManager="." pipeline="errors"/></branches></pipeline>
		      </pipelines>
		    </component>
		    <component name="Second" subType="pipeline" factoryName="aspire-application">
		      <components><component name="Idle" subType="default" factoryName="aspire-excel-reader"/></components>
		      <pipelines>
		        <pipeline name="p2" default="true"><stages><stage component="Mark"/></stages></pipeline>
		        <pipeline name="batches"><stages><stage component="BatchMark"/></stages></pipeline>
		      </pipelines>
		    </component>
		    <component name="Narrow" subType="pipeline" factoryName="aspire-application">
		      <maxThreads>1</maxThreads><queueSize>1</queueSize><queueTimeout>1000</queueTimeout>
		      <components><component name="Idle" subType="default" factoryName="aspire-excel-reader"/></components>
		      <pipelines><pipeline name="slow" default="true"><stages><stage component="Slow"/></stages></pipeline></pipelines>
		    </component>
		  </components>
		</application>
		""";

	static AspireServer server;
	static Path driver;
	/**
	 * Counts driver installs so that each gets its own bundle name, driver1, driver2 and so on,
	 * which its END line carries.
	 */
	static int bundles = 0;

	@BeforeAll
	public static void start() throws Exception {
		server = new AspireServer();
		Path home = server.home;
		Files.writeString(home.resolve("config/jobs.xml"), APP);
		Files.createDirectories(home.resolve("data"));
		for (Workbook wb : new Workbook[] { new XSSFWorkbook(), new HSSFWorkbook() }) {
			// HSSFWorkbook writes the older .xls format and XSSFWorkbook writes .xlsx; the kind
			// also fills the first data row, giving xls row or xlsx row.
			String kind = wb instanceof HSSFWorkbook ? "xls" : "xlsx";
			// Each sheet gets a header row (name, qty), one full row with qty 3, and a row with
			// only qty 7.
			Row head = wb.createSheet("first").createRow(0);
			head.createCell(0).setCellValue("name");
			head.createCell(1).setCellValue("qty");
			Row row = wb.getSheetAt(0).createRow(1);
			row.createCell(0).setCellValue(kind + " row");
			row.createCell(1).setCellValue(3);
			// a row whose first cell is missing: its value belongs to the second column
			wb.getSheetAt(0).createRow(2).createCell(1).setCellValue(7);
			// The paths data/in.xls and data/in.xlsx are the InputFile values of the Xls and Xlsx
			// components.
			try (OutputStream out = new FileOutputStream(home.resolve("data/in." + kind).toFile())) {
				wb.write(out);
			}
		}
		server.start();

		// Compiled once; run installs this same jar under a new name each time.
		driver = server.compile("D", DRIVER);

		// The application must be up before any driver starts, because the activator looks up the
		// aspire-application factory service and the stages use paths under /Jobs.
		assertTrue(server.cmd("cmd=start&config=config/jobs.xml").contains("outcome=\"ok\""));
		// Registers every stage and feeds no jobs; later runs pass null stages and rely on these
		// registrations.
		run("/Jobs/Main/Mark;/Jobs/Main/Throw;/Jobs/Main/After;/Jobs/Main/ErrMark;/Jobs/Main/Label;/Jobs/Main/End;/Jobs/Main/Nap;"
				+ "/Jobs/Main/Split;/Jobs/Second/Mark;/Jobs/Second/BatchMark;/Jobs/Narrow/Slow", null);
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	/** Installs a driver bundle registering the stages and running the jobs (";"-separated); returns the console once it ran them. */
	static String run(String stages, String jobs) throws Exception {
		String name = "driver" + (++bundles);
		server.startBundle(driver, name, "Bundle-Activator: t.D", "Import-Package: com.tallanix.aspire.services,org.osgi.framework",
				stages == null ? null : "Stages: " + stages, jobs == null ? null : "Jobs: " + jobs);
		// The driver prints END only after its last job call returns, so processed jobs have
		// finished by now; enqueued jobs may still be running, which is why tests follow them with
		// await.
		String console = server.awaitConsole("END " + name, 30000);
		assertTrue(console.contains("END " + name), console);
		return console;
	}

	/** The console once it holds the text. */
	static String await(String text) throws Exception {
		String console = server.awaitConsole(text, 20000);
		assertTrue(console.contains(text), console);
		return console;
	}

	static String jobCountTag() throws Exception {
		// Returns the opening jobCount tag from healthDetail, attributes included and without its
		// closing bracket, or an empty string when no such tag appears.
		Matcher m = Pattern.compile("<jobCount [^>]*").matcher(server.cmd("cmd=healthDetail"));
		return m.find() ? m.group() : "";
	}

	@Test
	@Order(1)
	public void healthChecksFollowTheJobsAndTheLoadedApplications() throws Exception {
		// Order 1 puts this before the unannotated tests, so none of their failing jobs has turned
		// the health RED yet.
		assertTrue(server.cmd("cmd=health").contains("health=\"GREEN\""), server.cmd("cmd=healthDetail"));
		run(null, "enqueue /Jobs/Main throws h1");
		// Enqueue returns before the job fails, so health is polled every 200 ms for up to 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!server.cmd("cmd=health").contains("health=\"RED\"") && System.currentTimeMillis() < end)
			Thread.sleep(200);
		String detail = server.cmd("cmd=healthDetail");
		String jobCount = jobCountTag();
		assertTrue(jobCount.contains("failed=\"1\"") && jobCount.contains("health=\"RED\""), detail);
		assertTrue(detail.contains("<timestamps ") && detail.contains("<latency ") && detail.contains("componentRef=\"/Jobs/Main/Xlsx\""), detail);
		// Keeps only the digits of the id attribute; for a tag holding id="3" this gives 3.
		String id = jobCount.replaceAll(".* id=\"(\\d+)\".*", "$1");
		assertTrue(server.cmd("cmd=healthClear&id=" + id).contains("outcome=\"ok\""));
		jobCount = jobCountTag();
		assertTrue(jobCount.contains("failed=\"0\"") && jobCount.contains("health=\"GREEN\""), jobCount);
		// An id that names no check is answered with a message rather than ok.
		assertTrue(server.cmd("cmd=healthClear&id=999").contains("could not find a health check"));
		// The timestamp check still holds the failed job until all checks are cleared
		assertTrue(server.cmd("cmd=health").contains("health=\"RED\""));
		assertTrue(server.cmd("cmd=healthClearAll").contains("outcome=\"ok\""));
		assertTrue(server.cmd("cmd=health").contains("health=\"GREEN\""), server.cmd("cmd=healthDetail"));

		// An application that fails to load turns the application load check RED
		assertTrue(server.cmd("cmd=start&config=config/missing.xml").contains("outcome=\"error\""));
		assertTrue(server.cmd("cmd=health").contains("health=\"RED\""));
		detail = server.cmd("cmd=healthDetail");
		assertTrue(detail.contains("<applicationLoad ") && detail.contains("<failedApplication ") && detail.contains("location=\"config/missing.xml\""), detail);
	}

	@Test
	public void processAndEnqueueRunTheStagesAndAStageThatThrowsSendsTheJobDownOnError() throws Exception {
		// The pipeline is given as -, so both jobs take the default main pipeline: a1 through
		// process and a2 through enqueue.
		run(null, "process /Jobs/Main - a1;enqueue /Jobs/Main - a2");
		for (String id : new String[] { "a1", "a2" }) {
			// Throw records its entry before throwing, so ErrMark, reached through the onError
			// branch, sees Mark and Throw; After is skipped, and DONE shows that no exception
			// reached the driver.
			String console = await("SEEN /Jobs/Main/ErrMark " + id + " <doc><id>" + id + "</id><seen>Mark</seen><seen>Throw</seen></doc>");
			assertTrue(console.contains("DONE " + id) && !console.contains("SEEN /Jobs/Main/After " + id), console);
		}
	}

	@Test
	public void aFullQueueMakesEnqueueWaitAndThenReject() throws Exception {
		// With one thread and a queue of one, q1 holds Slow for 3 s, q2 waits in the queue and q3
		// finds the queue full.
		String console = run(null, "enqueue /Jobs/Narrow - q1;enqueue /Jobs/Narrow - q2;enqueue /Jobs/Narrow - q3");
		assertTrue(console.contains("DONE q1") && console.contains("DONE q2"), console);
		Matcher m = Pattern.compile("FAIL q3 (\\d+) java.util.concurrent.RejectedExecutionException").matcher(console);
		// The FAIL line carries the elapsed milliseconds, and at least 1000 shows that q3 waited
		// out the queueTimeout before the rejection.
		assertTrue(m.find() && Long.parseLong(m.group(1)) >= 1000, console);
		// q2 reaches Slow only after q1 frees the thread.
		await("SEEN /Jobs/Narrow/Slow q2");
	}

	@Test
	public void pipelineManagersTakeTuningCommandsAndGatherStatistics() throws Exception {
		// A hibernated job wakes up on the wakeup thread pool of its stage (slot 0)
		run(null, "enqueue /Jobs/Main naps n1");
		// Nap hibernates the job, and a thread wakes it 300 ms later; Mark then sees only the Nap
		// entry.
		await("SEEN /Jobs/Main/Mark n1 <doc><id>n1</id><seen>Nap</seen></doc>");
		String pm = "/aspire/Jobs/Main?cmd=";
		assertTrue(server.get(pm + "statistics&enable=true").contains("Statistics gathering is now ON."));
		// t1 passes through the errors pipeline while statistics are on, which gives ErrMark the
		// okCount of 1 checked below.
		run(null, "process /Jobs/Main errors t1");
		// Each increment is checked against the total it yields: 10+2 threads, a queue of 30+5,
		// and for key 1, 10+1 wakeup threads and a wakeup queue of 30+1.
		assertTrue(server.get(pm + "threads&increment=2").contains("increased by 2 to 12."));
		assertTrue(server.get(pm + "queueSize&increment=5").contains("increased by 5 to 35."));
		assertTrue(server.get(pm + "wakeupThreads&key=1&increment=1").contains("increased by 1 to 11."));
		// Key 2 has no wakeup executor, so the command reports it null and changes nothing.
		assertTrue(server.get(pm + "wakeupThreads&key=2&increment=1").contains("thread executor is null"));
		assertTrue(server.get(pm + "wakeupQueueSize&key=1&increment=1").contains("increased by 1 to 31."));
		String status = server.get(pm + "status");
		assertTrue(status.contains("<threads maxConfigured=\"12\"") && status.contains("maxSize=\"35\"")
				&& status.contains("<wakeupThread maxConfigured=\"11\"") && status.contains("<wakeupQueue maxConfigured=\"31\""), status);
		assertTrue(status.contains("<stage errorCount=\"0\" name=\"ErrMark\" okCount=\"1\">"), status);
		assertTrue(server.get(pm + "statistics&enable=reset").contains("Statistics RESET."));
		// Reset zeroes the counts while gathering stays on; switching it off drops the counts from
		// the status.
		assertTrue(server.get(pm + "status").contains("<stage errorCount=\"0\" name=\"ErrMark\" okCount=\"0\">"));
		assertTrue(server.get(pm + "statistics&enable=false").contains("OFF"));
		assertFalse(server.get(pm + "status").contains("okCount"));
	}

	@Test
	public void branchesGoToOtherPipelineManagersFilesAndBatches() throws Exception {
		// b1 and b2 are processed, b3 and b4 enqueued into the batch pipeline, and b5 goes down a
		// branch to ../Second straight from the driver.
		run(null, "process /Jobs/Main labels b1;process /Jobs/Main ends b2;enqueue /Jobs/Main batch b3;enqueue /Jobs/Main batch b4;branch /Jobs/Main ../Second b5");
		// BatchMark runs only once the batch of b3 and b4 has closed, so waiting for it also
		// covers the lines of b1 to b4.
		String console = await("SEEN /Jobs/Second/BatchMark");
		// Label sets the branch special, which moves b1 to p2 of Second, so After in Main never
		// sees it.
		assertTrue(console.contains("SEEN /Jobs/Second/Mark b1 <doc><id>b1</id><seen>Label</seen></doc>") && !console.contains("SEEN /Jobs/Main/After b1"), console);
		assertTrue(console.contains("DONE b2") && !console.contains("SEEN /Jobs/Main/After b2"), console);
		String file = Files.readString(server.home.resolve("data/terminated.xml"));
		assertTrue(file.contains("Job b2:") && file.contains("<seen>End</seen>"), file);
		// The batch job goes to the batch pipeline once both jobs of the batch are closed
		assertTrue(console.contains("SEEN /Jobs/Second/Mark b3") && console.contains("SEEN /Jobs/Second/Mark b4"), console);
		assertTrue(console.matches("(?s).*SEEN /Jobs/Second/BatchMark \\S+ <batch jobCount=\"2\"/>.*"), console);
		// A branch handler of a component, from AspireApplication.getNewBranchHandler
		await("SEEN /Jobs/Second/Mark b5");

		// A branch to a pipeline or a stage that does not exist is refused when the application loads
		Files.writeString(server.home.resolve("config/bad.xml"), APP.replace("Jobs", "Bad").replace("pipeline=\"errors\"", "pipeline=\"none\""));
		String r = server.cmd("cmd=start&config=config/bad.xml");
		assertTrue(r.contains("outcome=\"error\"") && r.contains("Pipeline \"none\" referred to by branch event \"onError\""), r);
		// The same rewrite naming a stage instead of a pipeline must be refused too.
		Files.writeString(server.home.resolve("config/bad.xml"), APP.replace("Jobs", "Bad").replace("pipeline=\"errors\"", "stage=\"None\""));
		r = server.cmd("cmd=start&config=config/bad.xml");
		assertTrue(r.contains("outcome=\"error\"") && r.contains("Stage \"None\" referred to by branch event \"onError\""), r);
	}

	@Test
	public void routesSendAFinishedJobToTheNextPipelineManager() throws Exception {
		// r1 finishes errors in Main and is routed to Second; r2 finishes the default pipeline of
		// Second and is routed to /Jobs.
		run(null, "process /Jobs/Main errors r1 /Jobs/Second;process /Jobs/Second - r2 /Jobs");
		// r1 reaches Mark in Second carrying only the ErrMark entry.
		await("SEEN /Jobs/Second/Mark r1 <doc><id>r1</id><seen>ErrMark</seen></doc>");
		// An application name routes to its pipeline manager Main
		await("SEEN /Jobs/Main/Mark r2 <doc><id>r2</id><seen>Mark</seen></doc>");
	}

	@Test
	public void scriptPipelinesRunStagesClosuresRedirectsSubJobsAndBranches() throws Exception {
		String console = run(null, "process /Jobs/Main chain s1;enqueue /Jobs/Main subJobs s2;enqueue /Jobs/Main subJobs s8;process /Jobs/Main handled s3;"
				+ "process /Jobs/Main scriptThrows s4;process /Jobs/Main scriptEnds s5;process /Jobs/Main scriptLabels s6;process /Jobs/Main blank s7");
		// The chain script writes twice: stage.xml after the closure stage, then the whole job to
		// job.xml; both must hold the Xlsx row, the Mark entry and the closure's addition.
		for (String file : new String[] { "data/stage.xml", "data/job.xml" }) {
			String xml = Files.readString(server.home.resolve(file));
			assertTrue(xml.contains("<id>s1</id>") && xml.contains("<closure>yes</closure>") && xml.contains("<seen>Mark</seen>")
					&& xml.contains("<name>xlsx row</name>"), xml);
		}
		Matcher s3 = Pattern.compile("SEEN /Jobs/Main/After s3 (.*)").matcher(console);
		// In handled, the error from Throw goes to ErrMark and the termination from End goes to
		// the closure that adds ended, so the job still reaches After with all three entries in
		// order.
		assertTrue(s3.find() && s3.group(1).contains("<ended>yes</ended>") && s3.group(1).contains("<seen>Throw</seen><seen>ErrMark</seen><seen>End</seen>"), console);
		// s4, s5 and s6 leave their scripts through onError, onTerminate and special branches that
		// all lead to errors in the same manager, so ErrMark sees each of them and After sees
		// none.
		for (String id : new String[] { "s4", "s5", "s6" })
			assertTrue(console.contains("SEEN /Jobs/Main/ErrMark " + id) && console.contains("DONE " + id) && !console.contains("SEEN /Jobs/Main/After " + id), console);
		// a blank script runs no stage
		assertTrue(console.contains("DONE s7"), console);
		// Split enqueues two sub-jobs on the sub event, with the parent id suffixed -0 and -1, and
		// the script's sub closure prints each id.
		await("SUBJOB s2-0");
		await("SUBJOB s2-1");
		// with its one thread pool in use, the other job waits until the pool comes back
		await("SUBJOB s8-0");
		await("SUBJOB s8-1");
	}

	@Test
	public void theExcelReaderReadsTheRowsOfXlsxAndXlsSheets() throws Exception {
		// The read pipeline runs Xlsx and then Xls, so Mark sees the rows and fetch URLs of both
		// files on one document.
		String console = run(null, "process /Jobs/Main read x1");
		Matcher m = Pattern.compile("SEEN /Jobs/Main/Mark x1 (.*)").matcher(console);
		assertTrue(m.find(), console);
		String doc = m.group(1);
		assertTrue(doc.contains("/data/in.xlsx</fetchUrl>") && doc.contains("/data/in.xls</fetchUrl>"), doc);
		// Numeric cells come out as decimals, so qty 3 reads 3.0.
		assertTrue(doc.contains("<name>xlsx row</name>") && doc.contains("<name>xls row</name>") && doc.contains("<qty>3.0</qty>"), doc);
		// The row without a first cell yields only a qty element rather than a name of 7.0.
		assertTrue(doc.contains("<row><qty>7.0</qty></row>") && !doc.contains("<name>7.0</name>"), doc);
	}
}
