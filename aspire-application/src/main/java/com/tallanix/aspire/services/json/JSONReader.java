package com.tallanix.aspire.services.json;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.io.Reader;
import java.util.ArrayList;

/**
 * This is a JSON reader.
 * 
 * The method readJson will always return a root AspireObject that represents
 * the entire JSON input.
 * 
 * 
 */
public class JSONReader {

	JSONTokenizer token = null;

	/**
	 * All four number events collapse to NUMBER; the boxed type of the content tells them apart.
	 */
	public enum JSONValue {
		STRING, NUMBER, OBJECT, ARRAY, TRUE, FALSE, NULL
	};

	/**
	 * 
	 * @param reader
	 * @throws AspireException
	 */
	public JSONReader(Reader reader) throws AspireException {
		this.token = new JSONTokenizer(reader);
	}

	/**
	 * This method will create the root enter document AspireObject. If the
	 * underlying JSON document only starts with one AspireObject (normal case)
	 * then that document will be returned as the "root" level. For example,
	 * look at the following test cases: '{"handler" : {}}' results in returned
	 * AspireObject simple with "handler". However this test case
	 * '{"handler": {}, "job": {}}' will return a root object named "doc" with
	 * the two children of "handler" and "job".
	 * 
	 * @return
	 * @throws AspireException
	 */
	public AspireObject readJson() throws AspireException {
		// parseObject reads the current token without advancing first, so the first token must be
		// fetched here. Input that does not open with an object is rejected there.
		token.next();
		AspireObject parsedJson = new AspireObject("doc");
		parseObject(parsedJson);
		// A lone top-level pair is unwrapped: '{"handler": {}}' returns handler, while two pairs
		// stay under doc. '{}' leaves doc empty and returns it.
		if (parsedJson.getChildren().size() == 1) {
			parsedJson = parsedJson.getChildren().get(0);
		}
		return parsedJson;
	}

	/**
	 * This method will parse out the JSONObject. It is assumed that the
	 * tokenizer is on the START_OBJECT of a JSON Object
	 * 
	 * @param parentAo
	 * @throws AspireException
	 */
	private void parseObject(AspireObject parentAo) throws AspireException {
		if (token.getEvent() != JSONTokenizer.JSONEvent.START_OBJECT) {
			throw new AspireException("aspire.services.json.JSONReader.no-start-object-token", "No start token: %s",
					token.getToken());
		}
		nextToken();
		
		// Every parse step leaves the tokenizer on the last token of its value, so one nextToken
		// reaches the comma or the closing brace. An empty object never enters the loop.
		while (token.getEvent() != JSONTokenizer.JSONEvent.END_OBJECT) {
			parsePair(parentAo);
			nextToken();

			if (token.getEvent() == JSONTokenizer.JSONEvent.COMMA) {
				nextToken();
			} else if (token.getEvent() != JSONTokenizer.JSONEvent.END_OBJECT) {
				throw new AspireException("aspire.services.json.JSONReader.unexpected-token",
						"Expected colon received: %s", token.getToken());
			}
		}
	}

	/**
	 * This method is used for parsing a name value pair
	 * 
	 * @param parentAo
	 * @throws AspireException
	 */
	private void parsePair(AspireObject parentAo) throws AspireException {
		String string = token.getToken();
		nextToken();

		if (token.getEvent() != JSONTokenizer.JSONEvent.COLON) {
			throw new AspireException("aspire.services.json.JSONReader.unexpected-token", "Expected colon received: %s",
					token.getToken());
		}
		nextToken();

		// Get the value of the token being parsed
		ParsedJSONValue parsedValue = parseValue(string);
		
		// Keys are routed by name before type. An "@" key becomes an attribute, passed with its
		// "@" still on the name and the value's string form. A "$" key becomes content, whatever
		// the value type.
		if (string.startsWith("@")) {
			parentAo.setAttribute(string, parsedValue.getContent() == null ? null : parsedValue.getContent().toString());
		} else if (string.equals("$")) {
			parentAo.addContent(parsedValue.getContent());
		} else if (parsedValue.getValueType() == JSONValue.OBJECT) {
			parentAo.add((AspireObject) parsedValue.getContent());
		} else if (parsedValue.getValueType() == JSONValue.ARRAY) {
			parentAo.setPrepared(string, parsedValue.getContent());
		} else {
			parentAo.set(new AspireObject(string, parsedValue.getContent()));
		}
	}

	/**
	 * This method is used for parsing a value type of the pair
	 * 
	 * @param pairName
	 * @return
	 * @throws AspireException
	 */
	private ParsedJSONValue parseValue(String pairName) throws AspireException {
		AspireObject aoForObject;

		switch (token.getEvent()) {
		case START_OBJECT:
			aoForObject = new AspireObject(pairName);
			parseObject(aoForObject);

			// For a "$" key holding an object, the wrapper named "$" is dropped and its first
			// child is returned instead. An empty object gives no content, as null does.
			if (pairName.equals("$")) {
				aoForObject = aoForObject.getChildren().size() > 0 ? aoForObject.getChildren().get(0) : null;
			}
			return new ParsedJSONValue(JSONReader.JSONValue.OBJECT, aoForObject);
		case START_ARRAY:
			return new ParsedJSONValue(JSONReader.JSONValue.ARRAY, parseArray(pairName));
		case VALUE_TRUE:
			return new ParsedJSONValue(JSONReader.JSONValue.TRUE, new Boolean(true));
		case VALUE_FALSE:
			return new ParsedJSONValue(JSONReader.JSONValue.FALSE, new Boolean(false));
		case VALUE_NULL:
			return new ParsedJSONValue(JSONReader.JSONValue.NULL, null);
		case VALUE_NUMBER_INT:
			return new ParsedJSONValue(JSONReader.JSONValue.NUMBER, Integer.parseInt(token.getToken()));
		case VALUE_NUMBER_LONG:
			return new ParsedJSONValue(JSONReader.JSONValue.NUMBER, Long.parseLong(token.getToken()));
		case VALUE_NUMBER_FLOAT:
			// A small integer part says nothing of the fraction's digits, so these are read as double too
		case VALUE_NUMBER_DOUBLE:
			return new ParsedJSONValue(JSONReader.JSONValue.NUMBER, Double.parseDouble(token.getToken()));
		case VALUE_STRING:
			return new ParsedJSONValue(JSONReader.JSONValue.STRING, token.getToken());
		default:
			throw new AspireException("aspire.services.json.JSONReader.invalid-token", "Invaid token: %s",
					token.getToken());
		}
	}

	/**
	 * This method is used for parsing arrays for JSON. It is assumed that the
	 * tokenizer has reached start array.
	 * 
	 * @param parentName
	 * @return
	 * @throws AspireException
	 */
	private ArrayList<Object> parseArray(String parentName) throws AspireException {
		nextToken();
		ParsedJSONValue parsedValue;

		ArrayList<Object> list = new ArrayList<Object>();
		while (token.getEvent() != JSONTokenizer.JSONEvent.END_ARRAY) {
			parsedValue = parseValue(parentName);

			// Objects and nested arrays are added as parsed, objects already named after the array
			// key. Scalars are wrapped, so "tags": ["a", "b"] yields two tags objects. Under "$"
			// nothing is wrapped.
			if (parentName.equals("$") || token.getEvent() == JSONTokenizer.JSONEvent.END_OBJECT
					|| token.getEvent() == JSONTokenizer.JSONEvent.END_ARRAY) {
				list.add(parsedValue.getContent());
			} else {
				list.add(new AspireObject(parentName, parsedValue.getContent()));
			}

			nextToken();

			if (token.getEvent() == JSONTokenizer.JSONEvent.COMMA) {
				nextToken();
			} else if (token.getEvent() != JSONTokenizer.JSONEvent.END_ARRAY) {
				throw new AspireException("aspire.services.json.JSONReader.unexpected-token",
						"Expected colon received: %s", token.getToken());
			}
		}
		return list;
	}

	/**
	 * Method that tokenizes the text stream and throws an exception if the next
	 * token is not valid.
	 * 
	 * @throws AspireException
	 */
	private void nextToken() throws AspireException {
		// A false result means the input ran out before the structure closed.
		if (token.next() == false) {
			throw new AspireException("aspire.services.json.JSONReader.unterminated-token", "Unterminated token: %s",
					token.getToken());
		}
	}

	class ParsedJSONValue {

		JSONValue valueType;
		Object content;

		public ParsedJSONValue(JSONValue value, Object content) {
			this.valueType = value;
			this.content = content;
		}

		public Object getContent() {
			return this.content;
		}

		public JSONValue getValueType() {
			return this.valueType;
		}
	}
}
