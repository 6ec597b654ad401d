/*
 * Runs Groovy source through AspireGroovyShell with a binding that holds a pipeline under a
 * PipelineManagerImpl. The tests check the base-class helpers: createJob piped into a stage
 * closure that edits the job's document, stage looked up by name, a non-string stage argument
 * refused, and dir listing a directory's files in name order.
 */
package com.tallanix.aspire.application.groovy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tallanix.aspire.application.Pipeline;
import com.tallanix.aspire.application.PipelineManagerImpl;
import com.tallanix.aspire.framework.JobFactory;
import com.tallanix.aspire.services.AspireException;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scripts of AspireGroovyShell compile on its default base class AspireGroovyCore and use its helpers.
 */
public class AspireGroovyCoreTest {

	/**
	 * Each call builds a fresh Pipeline, binding and script, so no state carries over between
	 * runs.
	 */
	static Object run(String source) throws Exception {
		Pipeline pipeline = new Pipeline();
		pipeline.setPipelineManager(new PipelineManagerImpl());
		Script script = new AspireGroovyShell().parse(source);
		Binding binding = new Binding();
		binding.setVariable("pipeline", pipeline);
		script.setBinding(binding);
		return script.run();
	}

	@Test
	public void scriptsUseTheHelpersOfTheBaseClass(@TempDir Path dir) throws Exception {
		// Called before the first script, which creates a job through createJob.
		JobFactory.initializeForStandAloneUsage();
		assertEquals("<doc><a>1</a><seen>yes</seen></doc>",
				run("(createJob('<doc><a>1</a></doc>') | stage { j -> doc.add('seen', 'yes') }).get().toXmlString()"));
		assertEquals(true, run("stage('Reader').isStandardStage()"));
		assertThrows(AspireException.class, () -> run("stage(3)"));

		// The empty files are written in reverse order, so the expected list shows that the names
		// come back sorted rather than in creation order.
		Files.writeString(dir.resolve("b.xlsx"), "");
		Files.writeString(dir.resolve("a.xls"), "");
		assertEquals("[a.xls, b.xlsx]", run("dir('" + dir + "')*.name.toString()"));
	}
}
