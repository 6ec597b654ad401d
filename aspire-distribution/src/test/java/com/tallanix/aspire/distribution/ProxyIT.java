/*
 * Starts two local nodes and sends every request to the first one with proxyhost and proxyport
 * naming the second, then checks that the answers come from the second. GET, form POST and mixed
 * query and body parameters are tried, and a proxied shutdown must stop only the remote process.
 */
package com.tallanix.aspire.distribution;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A request with proxyhost and proxyport is answered by that node; cmd=shutdown stops a node.
 */
public class ProxyIT {
	@Test
	public void requestsArePassedToTheOtherNode() throws Exception {
		// Both nodes are closed by try-with-resources, even when an assertion fails.
		try (AspireServer local = new AspireServer().start(); AspireServer remote = new AspireServer().start()) {
			String proxy = "proxyhost=127.0.0.1&proxyport=" + remote.port;
			String status = local.get("/aspire?cmd=status&" + proxy);
			// The server attribute and the remote home path show that the status was built by the
			// remote node, not the local one.
			assertTrue(status.contains("server=\"http://127.0.0.1:" + remote.port + "\"") && status.contains(remote.home.toString()), status);
			// In a form-encoded POST, the proxy parameters travel in the body instead of the
			// query.
			String gc = AspireServer.body(local.post("/aspire", "application/x-www-form-urlencoded", ("cmd=gc&" + proxy).getBytes(StandardCharsets.UTF_8), null));
			assertTrue(gc.contains("server=\"http://127.0.0.1:" + remote.port + "\"") && gc.contains("<memoryAfter"), gc);
			// parameters reach the other node as they were sent: encoded, every value, and once
			String start = local.get("/aspire?cmd=start&config=config%2Fa+b%26c%3Dd.xml&config=x&" + proxy);
			// %2F, +, %26 and %3D decode to "/", space, "&" and "="; the "&" comes back escaped as
			// &amp; in the XML, and the two values keep their order.
			assertTrue(start.contains("<param name=\"config\"><val>config/a b&amp;c=d.xml</val><val>x</val></param>"), start);
			start = AspireServer.body(local.post("/aspire?cmd=start&" + proxy, "application/x-www-form-urlencoded", "config=x".getBytes(StandardCharsets.UTF_8), null));
			// A single value is echoed as plain text, without <val> wrappers.
			assertTrue(start.contains("<param name=\"config\">x</param>"), start);

			String shutdown = local.get("/aspire?cmd=shutdown&" + proxy);
			assertTrue(shutdown.contains("outcome=\"ok\""), shutdown);
			assertTrue(remote.process.waitFor(30, TimeUnit.SECONDS), "the remote node stops");
			// The local node staying alive shows that the shutdown was not also run locally.
			assertTrue(local.process.isAlive());
		}
	}
}
