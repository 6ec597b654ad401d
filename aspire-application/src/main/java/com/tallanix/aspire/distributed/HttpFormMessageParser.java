/*
 * Parses a form-encoded character stream one name/value pair per next() call, always holding one
 * character read ahead from the Reader. next() collects raw characters into the two buffers, and
 * the getters URL-decode them as UTF-8. readAllParameters loops over next() into a map and drops
 * pairs whose value is empty.
 */
package com.tallanix.aspire.distributed;

import com.tallanix.aspire.services.AspireException;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class HttpFormMessageParser {

	Reader source = null;
	int currentInt = 0;
	char currentChar = 0;
	StringBuffer parameter = new StringBuffer();
	StringBuffer value = new StringBuffer();
	
	
	public HttpFormMessageParser(Reader reader) throws Exception{
		
		source = reader;
		currentInt = source.read();
		currentChar = (char)currentInt;
	}
	
	public String getParameter() throws UnsupportedEncodingException{
		return URLDecoder.decode(parameter.toString(),"UTF-8");
	}
	
	public String getValue() throws UnsupportedEncodingException{
		return URLDecoder.decode(value.toString(),"UTF-8");
	}
	
	public boolean next() throws Exception, AspireException{
		
		parameter.setLength(0);
		value.setLength(0);
		
		if (currentInt == -1)
			return false;
		
		// Trace of a=1&b=2: the first call stops at '=' with name a and collects 1 up to '&'; the
		// second skips that '&', takes b and 2 and reaches end of input; the third returns false.
		while (currentInt>=0 && currentChar != '='){
			if (currentChar != '&')
				parameter.append(currentChar);
			currentInt = source.read();
			currentChar = (char)currentInt;
		}
		
		if (currentInt == -1 && parameter.length() == 0)
			return false;
		
		if (currentInt == -1)
			throw new AspireException("com.tallanix.aspire.distributed.HttpFormMessageParser.InvalidContent", "The content of the reader is not correctly formatted, there is a parameter with no value associated.");
		
		while(currentInt >= 0 && currentChar != '&'){
			if (currentChar != '=')
				value.append(currentChar);
			currentInt = source.read();
			currentChar = (char)currentInt;
		}
		
		return true;
		
	}
	
	public HashMap<String, String> readAllParameters() throws Exception{
	
		HashMap<String, String> parameterList = new HashMap<String,String>();
		
		while(next()){
			String val = getValue();
			if (!val.equals("")){
				// A repeated name keeps its last non-empty value.
				parameterList.put(getParameter(), getValue());
			}
		}
		return parameterList;
		
	}
}
