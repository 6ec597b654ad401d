/*
 * Tests ATransformer's pooling by xslt path. A transformer from getInstance applies its parameters
 * when writing to an element, writer, stream or file. Once returned to the pool, it is handed out
 * again without those parameters. A file URL gets a pool separate from the file path. A compile
 * error yields an AspireException naming the bad expression, and a missing file yields one naming
 * the file.
 */
package com.tallanix.aspire.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallanix.aspire.services.AspireException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

public class ATransformerTest {
	/**
	 * Parameter p defaults to 'none', so the p attribute of the output shows whether setParam took
	 * effect.
	 */
	static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:param name='p' select=\"'none'\"/><xsl:output omit-xml-declaration='yes'/>"
			+ "<xsl:template match='/doc'><out p='{$p}'><xsl:value-of select='title'/></out></xsl:template></xsl:stylesheet>";

	@TempDir
	File dir;

	File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void pooledTransformerWritesEveryKindOfResult() throws Exception {
		String xsl = write("t.xsl", XSL).getPath();
		String in = write("in.xml", "<doc><title>T</title></doc>").getPath();
		ATransformer t = ATransformer.getInstance(xsl);
		t.setParam("p", "v");
		Element out = t.transformToElement(AXML.stringToDom("<doc><title>E</title></doc>"));
		assertEquals("v", out.getAttribute("p"));
		assertEquals("E", out.getTextContent());
		StringWriter w = new StringWriter();
		t.transformToWriter(in, w);
		assertEquals("<out p=\"v\">T</out>", w.toString());
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		t.transformToStream(in, s);
		// The stream output, decoded as UTF-8, must equal the writer output.
		assertEquals(w.toString(), s.toString("UTF-8"));
		t.transformToFile(in, new File(dir, "out.xml").getPath());
		assertEquals(w.toString(), Files.readString(dir.toPath().resolve("out.xml")));
		t.returnToPool();

		// The returned transformer is handed out again, without the parameter
		ATransformer again = ATransformer.getInstance(xsl);
		// t is the only idle transformer for this path, so it is handed out again; the next call,
		// with none idle, gets a new one.
		assertSame(t, again);
		assertNotSame(again, ATransformer.getInstance(xsl));
		assertEquals("none", again.transformToElement(in).getAttribute("p"));
		// A URL has a pool of its own
		ATransformer byUrl = ATransformer.getInstance(new File(xsl).toURI().toURL());
		// Same file, but keyed by its URL, so it comes from a distinct pool.
		assertNotSame(again, byUrl);
		assertEquals("T", byUrl.transformToElement(in).getTextContent());
	}

	@Test
	public void compileErrorsAndMissingFilesGiveAspireException() throws Exception {
		// The unbalanced expression title(( makes compilation fail; the collected compile messages
		// carry it into the exception message.
		File bad = write("bad.xsl", XSL.replace("select='title'", "select='title(('"));
		AspireException e = assertThrows(AspireException.class, () -> ATransformer.getInstance(bad.toURI().toURL()));
		assertTrue(e.getMessage().contains("title(("), e.getMessage());
		e = assertThrows(AspireException.class, () -> ATransformer.getInstance(new File(dir, "none.xsl").getPath()));
		assertTrue(e.getMessage().contains("none.xsl"), e.getMessage());
		// The missing-file error must not carry text left over from the earlier failed compile.
		assertFalse(e.getMessage().contains("title(("), e.getMessage());
	}
}
