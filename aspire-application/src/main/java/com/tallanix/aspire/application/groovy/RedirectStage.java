/*
 * A Stage that appends one XML record per job, made of the job id, a timestamp and the document,
 * to a named file. Writers are shared: all RedirectStages built from one pipeline look up a single
 * PrintWriter per filename in that pipeline's files map, opening it on first use.
 * GroovyJob.rightShift creates one of these for each `>>` in a script. Writers stay open in the
 * map after each record so later jobs append to the same file.
 */
package com.tallanix.aspire.application.groovy;

import com.tallanix.aspire.application.Pipeline;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.BranchCallback;
import com.tallanix.aspire.services.ComponentFactory;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.Stage;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class RedirectStage implements Stage
{
	/**
	 * The pipeline's map, held by reference. Keys are filename strings exactly as given, so
	 * "out.xml" and "./out.xml" get separate writers to the same file.
	 */
	ConcurrentHashMap<String, PrintWriter> files;
	String filename;

	public RedirectStage(String filename, Pipeline pipeline)
	{
		this.filename = filename;
		files = pipeline.files;
	}

	@Override
	public void initialize(Element config) throws AspireException {}

	@Override
	public void close() {}

	@Override
	public void finalClose() {}

	/**
	 * Includes the filename, so two redirects to different files report different names.
	 */
	@Override
	public String getName() { return "Redirect stage, file: "+filename; }

	@Override
	public void setName(String instanceName) {}

	@Override
	public String getSubType() { return null; }

	@Override
	public ComponentFactory getComponentFactory() { return null; }

	@Override
	public Element getConfig() { return null; }

	@Override
	public String getAppBundleHome() { return null; }

	@Override
	public Map<String, String> getProperties() { return null; }

	@Override
	public String getSupportedInterface() { return null; }

	@Override
	public InputStream getServletInputStream(String servletFilePath) throws AspireException { return null; }

	@Override
	public boolean servletFileExists(String servletFilePath) throws AspireException { return false; }

	@Override
	public boolean isServletDirectory(String servletFilePath) throws AspireException { return false; }

	@Override
	public String getServletFileLocalName(String servletFilePath) { return null; }

	@Override
	public AspireObject getStatus() throws AspireException { return null; }

	@Override
	public AspireObject executeServletCommand(Map<String, String[]> params) throws AspireException { return null; }

	@Override
	public void setBranchCallback(BranchCallback bc) {}

	@Override
	public BranchCallback getBranchCallback() { return null; }

	@Override
	public void process(Job j) throws AspireException
	{
		// With no map on the pipeline, process writes nothing and returns without error.
		if(files!=null)
		{
			PrintWriter out;
			try {
				// A lock-free lookup first, so jobs that find an existing writer never take the
				// map lock.
				out = files.get(filename);
				if (out == null) {
					// The lock keeps two threads that both missed on the lookup from each opening
					// a writer for the same name.
					synchronized(files) {
						// Append mode keeps whatever the file already holds, so each run adds
						// records after earlier ones.
						PrintWriter pw = new PrintWriter(new FileWriter(filename, true));
						// Trace: if putIfAbsent returns null, pw was stored. The following put
						// then replaces pw with itself and returns pw, so out is pw. Otherwise out
						// is the existing writer and the extra pw is closed.
						out = files.putIfAbsent(filename, pw);
						if (out == null)
							out = files.put(filename, pw);
						else
							pw.close();
					}
				}
			} catch (IOException e) {
				// A failure to open the file is rethrown as an AspireException that carries the
				// filename and the IOException.
				throw new AspireException("com.tallanix.aspire.groovy.GroovyJob", e, "Error while accessing "+filename);
			}

			// Locking on the writer keeps records from concurrent jobs for the same file from
			// interleaving line by line.
			synchronized(out) {
				// Each record is `<job id="..." time="...">`, with the time in ISO 8601, then the
				// document's XML, then `</job>` followed by blank lines.
				out.println("<job id=\""+j.getJobId()+"\" time=\""
						   +DateTimeUtilities.getDateAsISO8601DateTime(new Date())+"\">");
				AspireObject ao = j.get();
				ao.writeXml(out, 17);
				out.println("</job>\n\n");
				// Flushing after every record puts it in the file at once, even though the writer
				// stays open in the shared map.
				out.flush();
			}
		}
	}
}
