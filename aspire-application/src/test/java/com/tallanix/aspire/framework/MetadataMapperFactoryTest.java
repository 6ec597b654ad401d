/*
 * Tests the mapper built from a metadataMap configuration: mapped fields are renamed, date fields
 * are reformatted, defaults match whatever the case, and unmapped fields are kept under an
 * extension element. A map entry without a from attribute is refused.
 */
package com.tallanix.aspire.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

public class MetadataMapperFactoryTest {
	/**
	 * A stage that does nothing, needed as the owner whose class name the factory puts in each
	 * field's source attribute; DBUtilitiesTest reuses it.
	 */
	public static class TestStage extends StageImpl {
		@Override public void initialize(Element config) { }
		@Override public void process(Job job) { }
		@Override public void close() { }
	}

	@Test
	public void mapsNamedFieldsAndDatesAndKeepsTheRestAsExtension() throws Exception {
		MetadataMapperFactory factory = new MetadataMapperFactory(new TestStage());
		factory.initialize(AXML.stringToDom("<config><metadataMap><map from='Title' to='title'/>"
				+ "<map from='Created' to='created' dateFormat='dd/MM/yyyy'/>"
				+ "<map from='Modified' to='modified' dateTimeFormat=\"yyyy-MM-dd HH:mm:ss'Z'\"/></metadataMap></config>"));
		factory.addDefault("author");
		MetadataMapper mapper = factory.getNewMapper();
		// The key is lower case while the map says Title, yet it still lands in title, with source
		// set to the stage name and the target field.
		mapper.map("title", "Hello");
		// The dd/MM/yyyy input 17/12/2026 is written out as 2026-12-17.
		mapper.map("Created", "17/12/2026");
		// The quoted 'Z' in the pattern matches a literal Z; the output joins date and time with a
		// T.
		mapper.map("Modified", "2026-12-17 10:11:12Z");
		// AUTHOR matches the default author added above despite its case.
		mapper.map("AUTHOR", "me");
		// other matches no map entry or default, so it ends up as an extension field carrying
		// name="other".
		mapper.map("other", "x");
		AspireObject doc = new AspireObject("doc");
		mapper.writeMappingsToDocument(doc);
		assertEquals("Hello", doc.getText("title"));
		assertEquals("TestStage/title", doc.get("title").getAttribute("source"));
		assertEquals("2026-12-17", doc.getText("created"));
		assertEquals("2026-12-17T10:11:12Z", doc.getText("modified"));
		assertEquals("me", doc.getText("author"));
		assertEquals("other", doc.get("extension").get("field").getAttribute("name"));
	}

	@Test
	public void mapWithoutFromIsRefused() {
		MetadataMapperFactory factory = new MetadataMapperFactory(new TestStage());
		assertThrows(AspireException.class, () -> factory.initialize(AXML.stringToDom("<config><metadataMap><map to='x'/></metadataMap></config>")));
	}
}
