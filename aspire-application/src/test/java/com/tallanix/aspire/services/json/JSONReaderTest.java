/*
 * Tests reading JSON into an AspireObject. Keys starting with @ become attributes, "$" holds the
 * content, numbers and booleans keep their types, arrays become repeated children, and malformed
 * input gives an AspireException. JSON written from an object must read back the same under a new
 * root name.
 */
package com.tallanix.aspire.services.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

public class JSONReaderTest {
	@Test
	public void attributesContentAndArraysBecomeAnAspireObject() throws Exception {
		String json = "{\"doc\": {\"@id\": \"7\", \"title\": {\"@lang\": \"en\", \"$\": \"Say \\\"hi\\\" \\u00e9\"},"
				+ " \"size\": 5, \"tags\": [\"a\", \"b\"], \"ok\": true}}";
		AspireObject doc = new JSONReader(new StringReader(json)).readJson();
		assertEquals("doc", doc.getName());
		assertEquals("7", doc.getAttribute("id"));
		assertEquals("en", doc.get("title").getAttribute("lang"));
		assertEquals("Say \"hi\" \u00e9", doc.getText("title"));
		// Content keeps its number type, so the value must equal the boxed Integer 5.
		assertEquals(5, doc.get("size").getContent());
		// The two array elements become two tags children.
		assertEquals(2, doc.getAll("tags").size());
		assertEquals(Boolean.TRUE, doc.get("ok").getContent());

		// createFromJson renames the root, and the JSON written back reads the same
		AspireObject again = AspireObject.createFromJson("job", new StringReader(doc.toJsonString()));
		assertEquals("job", again.getName());
		assertEquals("7", again.getAttribute("id"));
		assertEquals("Say \"hi\" \u00e9", again.getText("title"));
	}

	@Test
	public void exponentsLongNegativesNullAttributesAndEmptyContentObjectsAreRead() throws Exception {
		String json = "{\"doc\": {\"low\": -3000000000, \"e\": 1e5, \"d\": 1.23456789, \"a\": {\"@x\": null, \"$\": {}, \"b\": \"1\"}}}";
		AspireObject doc = new JSONReader(new StringReader(json)).readJson();
		// -3000000000 is outside int range, so it must come back as a Long.
		assertEquals(-3000000000L, doc.get("low").getContent());
		// An exponent makes a Double even without a decimal point: 1e5 reads as 100000.0.
		assertEquals(100000.0, doc.get("e").getContent());
		assertEquals(1.23456789, doc.get("d").getContent());
		// The null attribute and the empty "$" object add nothing, which leaves child b alone in
		// the XML.
		assertEquals("<a><b>1</b></a>", doc.get("a").toXmlString());
	}

	@Test
	public void malformedJsonGivesAspireException() {
		// Input that ends early, a missing colon, a top-level array, a misspelt literal and an
		// unterminated string.
		for (String bad : new String[] { "{\"a\": ", "{\"a\" 1}", "[1]", "{\"a\": tru}", "{\"a\": \"x}" })
			assertThrows(AspireException.class, () -> AspireObject.createFromJson(null, new StringReader(bad)), bad);
	}
}
