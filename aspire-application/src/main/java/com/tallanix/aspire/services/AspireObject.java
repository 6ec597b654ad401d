package com.tallanix.aspire.services;

import com.tallanix.aspire.services.json.JSONReader;
import com.tallanix.aspire.services.xml.AspireObjectToSAXEvents;
import com.tallanix.aspire.services.xml.XMLContentHandler;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * A small, simple data structure for passing information between Java objects.
 * <p>
 * An AspireObject serves as the top level name in a hierarchy.  It can also be used as a child in a hierarchy.  
 * For example, the following are both valid AspireObjects:
 * <table>
 * <tr><th>foo</th><th>bar</th></tr>
 * <tr style="vertical-align:top;">
 * <td>
 *  <pre>
 * AspireObject root = new AspireObject("foo");
 * AspireObject child1 = root.add("child1");
 * AspireObject child2 = root.add("child2");
 *  </pre>
 * </td>
 * <td>
 * <pre>
 * AspireObject root = new AspireObject("bar");
 * root.add("child1");
 * root.add("child2");
 * </pre>
 * </td>
 * </tr>
 * </table>
 * assuming the various child names are unique, the following are completely equivalent (except for java object variable names):
 * <table>
 * <tr><th>foo</th><th>foo-builder</th></tr>
 * <tr style="vertical-align:top;">
 * <td>
 *  <pre>
 * AspireObject root = new AspireObject("foo");
 * AspireObject child1 = root.add("child1");
 * AspireObject child2 = root.add("child2");
 *  </pre>
 * </td>
 * <td>
 * <pre>
 * AspireObject root = new AspireObject("foo");
 * root.add("child1");
 * root.add("child2");
 * </pre>
 * </td>
 * </tr>
 * </table>
 * <p>
 * <b>Usage</b>
 * <p>
 * AspireObjects have the following features:
 * <ul>
 * <li>Name (a String)
 * <li>Children (more AspireObjects)
 * <li>Associate an Object with the name or children (typically a String, a Byte[] or another AspireObject), access with:
 *   <ul>
 *   <li>getContent()
 *   <li>setContent()
 *   <li>addContent()
 *   </ul>
 * <li>Methods to access, append and alter the full tree:
 *   <ul>
 *   <li>set()
 *   <li>add()
 *   <li>get()
 *   <li>getAll()
 *   <li>getChildren()
 *   <li>removeChildren()
 *   </ul>
 * </ul>
 * AspireObjects are intended to be simple, flexible and easy to use.  As a result, various convenience or shortcut methods are available.
 * These methods simplify creating and accessing children.  The utility functions support assigning/retrieving content from children.
 * <p>
 * <b>Creating an AspireObject and adding children/content:</b>
 * <pre>
 * AspireObject root = new AspireObject("parent");
 * AspireObject a = root.add("a");
 * a.set("child-1", "value-1");
 * AspireObject b = root.add("b");
 * b.set("child-1", "value-2");
 * 
 * System.out.println(root.toString());
 * </pre>
 * The code snippet creates and AspireObject, adds children and content.  The final System.out.println() outputs:
 * <pre>
 * {"parent": {
 *   "a": {
 *     "child-1": "value-1"
 *   },
 *   "b": {
 *     "child-1": "value-2"
 *   }
 * }}
 * </pre>
 * <b>Conveniently accessing children/content:</b>
 * <pre>
 * AspireObject root = new AspireObject("test");
 * AspireObject a = root.add("a", "String 1");
 * AspireObject b = root.add("b", "String 2");
 * 
 * System.out.println("AspireObject: \n"+root.toString());
 * 
 * String a_get = root.get("a").content;
 * System.out.println("root.get(\"a\").content: \""+a_get+"\"");
 * 
 * String a_getText = root.getText("a");
 * System.out.println("root.getText(\"a\"): \""+a_getText+"\"");
 * 
 * String get_str = (String)root.get("b").getContent();
 * System.out.println("(String)root.get(\"b\").getContent(): \""+get_str+"\"");
 * </pre>
 * The final 3 System.out.println() commands produce the output:
 * <pre>
 * AspireObject: 
 * {"test": {
 *   "a": "String 1",
 *   "b": "String 2"
 * }}
 * root.get("a").content: "String 1"
 * root.getText("a"): "String 1"
 * (String)root.get("b").getContent(): "String 2"
 * </pre>
 * This example shows 3 different ways to access the content of the children.
 * <ul>
 * <li>direct: root.get("a").content - gets root's child named "a" and accesses it's content variable
 * <li>root.getText("a") - directly extracts a specific text value
 * <li>(String)root.get("b").getContent() - extracts the content object and casts to specific type (String)
 * </ul>
 */
public class AspireObject implements Closeable {
	public static final int INDENT = 2;
	public static final int PLAIN = 0;
    public static final int PRETTY = 1;
    public static final int CONTENT_ONLY = 2;
    public static final int XML_PREFIX = 4;
    public static final int JSON_FRAGMENT = 8;
    public static final int NO_CR = 16;

    public static final String ATTRIBUTE_INDICATOR_PREFIX = "@";
    public static final String CONTENT_INDICATOR_PREFIX = "$";

    String name = null;
    Object content = null;
    HashMap<String, Object> children = null;
    LinkedList<AspireObject> myObjectStack = null;
    AspireObject myObject = this;  //handles push/pop issues

    AspireObject mark = null;
    String stylesheet = null;
    boolean isCData = false;

    static TransformerFactory tFactory = TransformerFactory.newInstance();

    /**
     * Generate a new AspireObject with the given name.
     * @param name The name of the AspireObject.
     */
    public AspireObject( String name ) {
        this.name = name;
    }

    /**
     * Generate a new AspireObject with the given name and content/value.
     * @param name The name of the AspireObject.
     * @param content The object that should be assigned to the AspireObject's "this" (e.g. not a child, the object itself).  Typically a String, Byte[] or another AspireObject
     */
    public AspireObject( String name, Object content ) {
        this.name = name;
        this.content = content;
    }

    /**
     * Generate a new AspireObject based on an existing AspireObject.
     * Intended to be a shallow clone.
     * @param ao - The AspireObject for which a new AspireObject should be built.
     */
    public AspireObject( AspireObject ao ) {
	if (ao != null) {
		this.name = new String(ao.name);
		this.content = ao.content;
		if (ao.children != null)
			this.children = (HashMap<String, Object>)ao.children.clone();
	}
    }

    /**
     * Load XML/DOM into Aspire Object.
     * The DOM is assumed to be XML.
     *
     * @deprecated Use the static method instead:  AspireObject ao = AspireObject.createFromXML(inReader);
     */
    @Deprecated
    public AspireObject( java.io.Reader inReader ) throws AspireException {
        this( inReader, null );
    }

	/**
     * Load XML/DOM into Aspire Object.
     * The DOM is assumed to be XML.
     *
     * @param inReader Reader itself
     * @param resourceDir directory to search for resources
	 *
	 * @deprecated Use the static method instead: AspireObject ao = AspireObject.createFromXML(inReader, Resource directory);
     */
    @Deprecated
    public AspireObject( java.io.Reader inReader, String resourceDir ) throws AspireException {
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            if ( resourceDir == null ) {
                saxParserFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                saxParserFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            }
            XMLContentHandler handler = new XMLContentHandler( resourceDir );
            SAXParser saxParser = saxParserFactory.newSAXParser();
            saxParser.parse( new InputSource(inReader), handler );
            myObject = handler.getObject();
            name = myObject.name;
            content = myObject.content;
            children = myObject.children;
        } catch ( ParserConfigurationException e ) {
            throw new AspireException( "aspire.services.AspireObject.load-xml-error", e, "Error parsing XML to AspireObject" );
        } catch ( SAXException e ) {
            throw new AspireException( "aspire.services.AspireObject.load-xml-error", e, "SAX Exception" );
        } catch ( IOException e ) {
            throw new AspireException( "aspire.services.AspireObject.load-xml-error", e, "IO Exception" );
        } catch ( Exception e ){
            throw new AspireException( "aspire.services.AspireObject.load-xml-error", e, "ContentHandler Exception" );
        }
    }
    /**
     * Get the name of this object
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Loads XML into the AspireObject.
     * Convenience for loadXML(inReader,null)
     *
     * @param inReader Reader itself
     *
     */
    public void loadXML( java.io.Reader inReader ) throws AspireException {
        loadXML( inReader, null );
    }
    /**
     * Loads XML into the AspireObject.
     *
     * @param inReader Reader itself
     * @param resourceDir directory to search for resources
     *
     */
    public void loadXML( java.io.Reader inReader, String resourceDir ) throws AspireException {
        myObject.add( createFromXML( inReader, resourceDir ) );
    }

    /**
     * Loads JSON into the AspireObject.
     *
     * @param name Name of AspireObject - may be null, unless no name is provided in the reader.
     * @param inReader Reader itself
     *
     */
    public void loadJson( String name, java.io.Reader inReader ) throws AspireException {
    	JSONReader reader = new JSONReader(inReader);
    	AspireObject child = reader.readJson();
    	if (name != null)
    		child.name = name;
        myObject.add(child);
    }
    /**
     * For AspireObject hierarchies.
     * 
     * @return returns head of stack, mostly used internally
     *
     */
    public AspireObject getStackHead() {
        return myObject;
    }
    /**
     * For AspireObject hierarchies.
     * Changes the "location" into the given sub object; later calls act on it until pop().
     *
     */
    public AspireObject push( AspireObject subObject ) {
        if ( myObjectStack == null )
            myObjectStack = new LinkedList<AspireObject>();

        myObjectStack.addLast( myObject );
        myObject = subObject;

        return subObject;
    }
    /**
     * For AspireObject hierarchies.
     * Adds a new child with the given name and changes the "location" into it.
     *
     */
    public AspireObject push( String subObjectName ) throws AspireException {
    	return push(subObjectName, false);
    }
    
    /**
     * For AspireObject hierarchies.
     * Changes the "location" into the named child; when useExisting is set, an existing child
     * with that name is reused, otherwise a new child is added.
     *
     */
    public AspireObject push( String subObjectName, boolean useExisting ) throws AspireException {
    	if ( useExisting && myObject != null ){
    		AspireObject existing = myObject.get( subObjectName );
    		if ( existing != null ){
    			return push(existing);
    		}
    	}

    	return push(add(subObjectName));
    }
    /**
     * For AspireObject hierarchies.
     * Returns to the previous "location" and returns the object that was current.
     *
     */
    public AspireObject pop() {
        AspireObject obj = myObject;

        if ( myObjectStack != null && myObjectStack.size() > 0 )
            myObject = myObjectStack.removeLast();

        return obj;
    }

    /**
     * For AspireObject hierarchies.
     * Retores location to the root.
     *
     */
	public void popAll(){
		while ( myObjectStack != null && myObjectStack.size() > 0 )
			myObject = myObjectStack.removeLast();
		myObjectStack = null;
	}

	/**
	 * Prints the object in JSON
	 * Conveviene for toJsonString()
	 */
    @Override
	public String toString(){
    	String result = null;
		try{
			result = toJsonString(PLAIN);
		} catch (AspireException e){
			result = String.format("{\"error\": \"%s\"}", e.getMessage());
		}

    	return result;
    }
	
    /**
     * Prints the object in JSON
     * Conveviene for toJsonString()
     * @return result string
     * @throws AspireException unable to parse AspireObject
     */
    public String toString(boolean pretty)throws AspireException {
    	if(pretty) 
     		return toString(PRETTY);
    	else 
     		return toString(PLAIN);
    }

    /**
     * Prints the object in JSON
     * Conveviene for toJsonString()
     * @return result string
     * @throws AspireException unable to parse AspireObject
     */
  public String toString(int flags) throws AspireException {
    	return toJsonString(flags);
    }

  
    /**
     * Prints the object in XML
     * Convience for toXmlString(false)-unpretty, no "whitespace".
     * @return result string
     * @throws AspireException unable to parse XML
     */
    public String toXmlString()
        throws AspireException
    {
        return this.toXmlString(false);
    }
    
    /**
     * Prints the object in XML
     * Convience for toXmlString(X) - using flags.
     * @param  pretty turns on Line Feed/Carriage Returns when the text string is created
     * @return result string
     * @throws AspireException unable to parse XML
     */
    public String toXmlString( boolean pretty )
        throws AspireException
    {
    	
    	if(pretty) 
     		return this.toXmlString(PRETTY);
    	else 
     		return this.toXmlString(PLAIN);
    		
    }

    /**
     * Prints the object in XML
     * @param  flags - flags for output
     * 			CARRAIGE RETURNS
     * @return result string
     * @throws AspireException unable to parse XML
     */
    public String toXmlString( int flags )
        throws AspireException
    {
        StringWriter s = new StringWriter();

        try{
        	toXmlString(flags, s);
        	s.close();
        	return s.toString();
        } catch (IOException e){
        	throw new AspireException("aspire.services.AspireObject.to-XML-error", e, "Unable to close writer");
        }
    }

    /**
     * Prints the object in XML
     * @param  flags - flags for output
     * 			CARRAIGE RETURNS
     * @return result string
     * @throws AspireException unable to parse XML
     */
    public String toXmlString( int flags, java.io.Writer s )
    	throws AspireException
		{

		myObject.writeXml(s, flags);
		return s.toString();
    }


	class RemoveCRWriter extends Writer {
		Writer input;
		
		RemoveCRWriter (Writer input){
			this.input = input;
		}

		@Override
		public void close() throws IOException {
			input.close();
			
		}

		@Override
		public void flush() throws IOException {
			input.flush();			
		}

		/**
		 * Will write the characters in an array, skipping carriage return.
		 */
		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			int i = off;
			while (i < (len + off)){
				if (cbuf[i] != '\r'){
					input.write(cbuf[i]);
				}
				i++;
			}
		}
		
	}

    static synchronized Transformer getUnityTransformer()throws AspireException{
    	Transformer t = null;
    	try{
    		t = tFactory.newTransformer();					
    	} catch(TransformerConfigurationException e){
    		throw new AspireException("aspire.services.AspireObject.get-unity-transformer-error", e);
    	}
    	return t;
    }

    /**
     * A simple convenience function.  Same as toJsonString(false).
     * @return AspireObject as a String.
     * @throws AspireException Unable to generate JSON.
     * @see AspireObject.toJsonString(int)
     */
    public String toJsonString() throws AspireException{
    	return toJsonString(false);
    }

    /**
     * A simple convenience function for plain or pretty JSON.
     * @return JSON generated as a String from the AspireObject.
     * @throws AspireException Unable to generate JSON.
     * @see AspireObject.toJsonString(int)
     */
    public String toJsonString(boolean pretty) throws AspireException{
    	if(pretty) return toJsonString(PRETTY);
    	return toJsonString(PLAIN);
    }

    /**
     * Generates a String as a JSON string, based on the passed in flags.
     * In general, use:
     * <ul><li>toJsonString()
     * <li>toJsonString(flags)
     * <li>toJsonString(true/false)
     * </ul>
     * @param flags Bitmap of flags to define the type of JSON to generate.
     * <pre>
     * JSON data modifying flags:
     *
     * <code>AspireObject.CONTENT_ONLY</code>
     * The name of the element is omitted, it just prints the children and/or content.
     * If there are no children, the appropriate data type is print (string/number/true/false/null)
     *
     * Default, if no flags set:</code>
     * Produces a JSON string equivalent to a "document".
     * ex: {"object": {
     *       "a":"1",
     *       "b":"2",
     *     }
     * }
     *
     * Same data - with CONTENT_ONLY:</code>
     * Produces a JSON string equivalent to just an object.
     * ex: {
     *       "a":"1",
     *       "b":"2",
     *     }
     *
     * Same data pretty printed:</code>
     * Produces a JSON string equivalent to a "document".
     * {"object": {
     *     "a": "1",
     *     "b": "2"
     * }}
     *
     * Same data pretty printed with CONTENT_ONLY:</code>
     * Produces a JSON string equivalent to just an object.
     * {
     *     "a": "1",
     *     "b": "2"
     * }
     * </pre>
     * @return JSON generated as a String from the AspireObject.
     * @throws AspireException Unable to generate JSON.
     */
    public String toJsonString( int flags ) throws AspireException{
        StringWriter s = new StringWriter();
        try{
        	toJsonString(flags, s);
        	s.close();
        	return s.toString();
        } catch (IOException e){
        	throw new AspireException("aspire.services.AspireObject.to-json-string-error", e, "Unable to close writer");
        }
    }

    /**
     * Generates a JSON representation of the AspireObject and writes it to the passed in Writer.
     */
    public String toJsonString( int flags, java.io.Writer s ) throws AspireException{
    	myObject.writeJson(s, flags);
    	return s.toString();
    }
	private void printIndent(boolean pretty, int indent, java.io.Writer s) throws AspireException {
        try {
			if( pretty ) {
				s.append("\n");
				for( int i = 0; i < indent; ++i ) {
					s.append(" ");
				}
			}
		} catch (IOException e) {
			throw new AspireException("aspire.services.AspireObject.print-indent-error",e, "Unable to write AspireObject to file");
		}
	}
    private void writeJson(boolean fragment, boolean includeName, boolean pretty, int indent, java.io.Writer s) throws AspireException{

		AspireObject currentObj = getStackHead();
		writeJsonPair(s, currentObj, fragment, includeName, pretty, indent);
		if( pretty ) {
			try {
				s.append("\n");
			} catch (IOException e) {
				throw new AspireException("aspire.services.AspireObject.write-error", e,
						"Exception writing JSON");
			}
		} 
    }
	private void writeJsonPair( java.io.Writer s, AspireObject ao, boolean fragment, boolean includeName, boolean pretty, int indent ) throws AspireException {
		  try {
			boolean haveChildren = ( ao.children != null && ao.children.size() > 0 );
			if( includeName ) {
				if( !fragment )	s.append("{");
				indent += INDENT;
				printIndent(pretty, indent, s);
				s.append("\"");
				s.append(ao.name);
				s.append("\":");
			}
			if( haveChildren ) {
				s.append("{");
				indent += INDENT;
				printIndent(pretty, indent, s);
				boolean printedChildren = printJsonChildren(s, ao.children, pretty, indent);
				if( ao.content != null ) {
					if( printedChildren ) {
						s.append(",");
					}
					s.append("\"");
					s.append(CONTENT_INDICATOR_PREFIX);
					s.append("\":");
					printJsonValue(s, ao.content, pretty, indent);
				}
				indent -= INDENT;
				printIndent(pretty, indent, s);
				s.append("}");
			} else { // no children
				printJsonValue(s, ao.content, pretty, indent);
			}
			if( includeName ) {
				indent -= INDENT;
				printIndent(pretty, indent, s);
				if( !fragment )	s.append("}");
			}
		} catch (IOException e) {
			throw new AspireException("aspire.services.AspireObject.to-json-string-error",e,"Unable to write AspireObject to file");
			}
    }
	private void printJsonValue( java.io.Writer s,
			Object obj,
			boolean pretty,
			int indent ) throws AspireException {
		try {
			if( obj == null ) {
				s.append ("null");
			} else if( obj instanceof AspireObject ) {
				AspireObject child = (AspireObject)obj;
				writeJsonPair( s, child, false, false, pretty, indent );
			} else if( obj instanceof List ) {
				s.append("[");
				indent += INDENT;
				printIndent(pretty, indent, s);
				printJsonList(s, (List)obj, true, pretty, indent);
				indent -= INDENT;
				printIndent(pretty, indent, s);
				s.append("]");
			} else if(obj instanceof Boolean || obj instanceof Number) {
				s.append (obj.toString ());
			} else { // has toString() value
				s.append("\"");
				escapeChars (obj.toString(), s);
				s.append("\"");
			}
		}catch (IOException e) {
		throw new AspireException("aspire.services.AspireObject.to-json-string-error",e, "Unable to write AspireObject to file");}
	}
	private boolean printJsonChildren( java.io.Writer s, HashMap<String,Object> children, boolean pretty, int indent ) throws AspireException {
		try{
			boolean printedChildren = false;
			boolean first = true;
			for( Map.Entry<String, Object> obj : children.entrySet() ) {
				boolean printChild = false;
				if(obj != null)
					printChild = (obj.getKey().charAt(0) != ATTRIBUTE_INDICATOR_PREFIX.charAt(0) || obj.getValue() != null);

				if( printChild ) {
					if( !printedChildren ) {
						printedChildren = true;
					}
					if( !first ) {
						s.append(",");
						printIndent(pretty, indent, s);
					}
					first = false;
					s.append ("\"");
					s.append (obj.getKey ());
					s.append ("\":");
					if( obj.getValue() instanceof List) {
						s.append("[");
						indent += INDENT;
						printIndent(pretty, indent, s);
						printJsonList(s, (List)obj.getValue(), false, pretty, indent);
						indent -= INDENT;
						printIndent(pretty, indent, s);
						s.append("]");
					} else {
						printJsonValue(s, obj.getValue(), pretty, indent);
					}
				}
			}
			return printedChildren;
		} catch (IOException e) {
			throw new AspireException("aspire.services.AspireObject.to-json-string-error",e, "Unable to write AspireObject to file");
			}
		
	}
	private void printJsonList( java.io.Writer s,
			List<Object> objList,
			boolean includeName,
			boolean pretty,
			int indent ) throws AspireException {
		try{
			boolean first = true;
			for( int i = 0; i < objList.size(); ++i ) {
				if( !first ) {
					s.append(",");
					printIndent(pretty, indent, s);
				}
				first = false;
				Object item = objList.get(i);
				if(item instanceof AspireObject) {
					writeJsonPair( s, (AspireObject)item, false, includeName, pretty, indent );
				} else {
					printJsonValue( s, objList.get(i), pretty, indent );
				}
			}
		} catch (IOException e) {
			throw new AspireException("aspire.services.AspireObject.to-json-string-error",e, "Unable to write AspireObject to file");
		
		}
	}
	/**
	 * Writes the text to the buffer with the proper escape characters.
	 */
	public void escapeChars (String text, java.io.Writer buffer) throws AspireException{
		try{
		for(int index = 0; index < text.length(); index++){
			char character = text.charAt(index);
			switch(character){
			//Control Characters  
			case '\b':
				buffer.append("\\b");
				break;
			case '\t':
				buffer.append("\\t");
				break;
			case '\n':
				buffer.append("\\n");
				break;
			case '\f':
				buffer.append("\\f");
				break;
			case '\r':
				buffer.append("\\r");
				break;
			//Reserved Characters
			case '"':
				buffer.append("\\\"");
				break;
			case '\\':
				buffer.append("\\\\");
				break;
			case '/':
				buffer.append("\\/");
				break;
			default:
				buffer.append(character);
				break;
			}
		}}
		catch (IOException e){throw new AspireException("aspire.services.AspireObject.to-json-string-error", e, "Unable to write AspireObject to file");
		}
	}
	


    /**
     * Generates a DOM from the AspireObject.
     * Convenience for toDom( null );
     * Equivalent to placing the AspireObject hierarchy in the root of a new document.
     * @return Element (Document.documentElement)
     * @throws AspireException Unable to create DOM.
     * @see AspireObject.toDom(Element)
     */
    public Element toDom() throws AspireException {
    	return toDom(null);
    }
    
    /**
     * Generates a DOM from the AspireObject into the passed in DOM.
     * If null is passed in, creates a new DOM document and returns this object.
     * If an existing document is provided, places the AspireObject's hierarchy beneath the DOM Element passed in.
     * @param intoElement null or an existing Element.
     * @return Element (if one passed in, returns this value)
     * @throws AspireException Unable to create DOM.
     * @see AspireObject.toDom(Element)
     */
   public Element toDom(Element intoElement) throws AspireException {
        DOMResult result = null;
        if ( intoElement == null )
            result = new DOMResult();
        else
            result = new DOMResult(intoElement);

        try {
            // SAX2 to DOM Result
            AspireObjectToSAXEvents aoToSax = new AspireObjectToSAXEvents( getStackHead() );
            Source source = new SAXSource(aoToSax, new InputSource("/".concat(getName())));

            Transformer uTransformer = getUnityTransformer();
            uTransformer.transform(source, result);
        } catch ( TransformerConfigurationException e ) {
            throw new AspireException("aspire.services.AspireObject.to-DOM-error", e, "XML Transformer Configuration not allowed");
        } catch ( TransformerException e ) {
            throw new AspireException("aspire.services.AspireObject.to-DOM-error", e, "XML Transformer Exception");
        }

        if ( result.getNode() instanceof Document ) {
            if ( intoElement == null )
                return ((Document)result.getNode()).getDocumentElement();
            else
                return (Element) (((Document)result.getNode()).getDocumentElement()).getLastChild();
        }
        else if ( result.getNode() instanceof Element ) {
            if ( intoElement == null )
                return (Element)result.getNode();
            else
                return (Element) result.getNode().getLastChild();
        }

        return null;
   }

    /**
     * Writes the AspireObject hierarchy to the given file path.
     * @param filePath Physical name/location of file - will be overwritten.
     * @param flags - PRETTY, XML_PREFIX or NO_CR
     */
    public void writeXml( String filePath, int flags )
        throws AspireException
    {
        writeXml(new File(filePath), flags);
    }
    /**
     * Writes the AspireObject hierarchy to the given file.
     * @param file File to write out.
     * @param flags - PRETTY, XML_PREFIX or NO_CR
     */
    public void writeXml( File file, int flags )
        throws AspireException
    {
        try {
        	Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
        	try {
        		writeXml(fw, flags); 
        	} finally {
        		fw.close();
        	}
        } catch ( IOException e ) {
            throw new AspireException("aspire.services.AspireObject.file-write-error", e, "Unable to write AspireObject to file %s.", file.getPath());
        }
    }
    
    /**
     * Writes the AspireObject hierarchy to the given writer.
     * @param writer Writer to write to.
     * @param flags - PRETTY, XML_PREFIX or NO_CR; CONTENT_ONLY is not allowed for XML.
     */
    public void writeXml( java.io.Writer writer, int flags )
	    throws AspireException
	{
    	AspireObject obj = getStackHead();
    	
    	if ((flags&CONTENT_ONLY) == CONTENT_ONLY)
    		throw new AspireException("aspire.services.AspireObject.to-XML-error", "Invalid flag for XML: %s", obj.getName() );
    	
        try {
            AspireObjectToSAXEvents aoToSax = new AspireObjectToSAXEvents( obj );
            
        	if( (flags&PRETTY) ==  PRETTY ) 
         		tFactory.setAttribute( "indent-number", INDENT );

        	Transformer uTransformer = getUnityTransformer();
         	
         	Source source = new SAXSource(aoToSax, new InputSource("/".concat(obj.getName())));
         	
         	Result result;
         	if( (flags&NO_CR) == NO_CR )	result = new StreamResult(new RemoveCRWriter(writer));
         	else result = new StreamResult(writer);
         	
         	if( (flags&PRETTY) ==  PRETTY ) 
         		uTransformer.setOutputProperty ( OutputKeys.INDENT, "yes" );
     		if( (flags&XML_PREFIX) != XML_PREFIX )
     			uTransformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );

     		uTransformer.transform(source, result);

        } catch ( TransformerConfigurationException e ) {
            throw new AspireException("aspire.services.AspireObject.to-XML-error", e, "XML Transformer Configuration not allowed");
        } catch ( TransformerException e ) {
            throw new AspireException("aspire.services.AspireObject.to-XML-error", e, "XML Transformer Exception");
        }
	}

    /**
     * Writes the AspireObject hierarchy to the given file path.
     * @param filePath Physical name/location of file - will be overwritten.
     * @param flags - CONTENT_ONLY or PRETTY
     * 
     */
    public void writeJson( String filePath, int flags )
        throws AspireException
    {
    	writeJson(new File(filePath), flags);
    }
    /**
     * Writes the AspireObject hierarchy to the given file.
     * @param file File to write out.
     * @param flags - CONTENT_ONLY, PRETTY or JSON_FRAGMENT
     * 
     */
    public void writeJson( File file, int flags )
        throws AspireException
    {
        try {
        	Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
        	try {
        		writeJson(fw, flags); 
        	} finally {
        		fw.close();
        	}
        } catch ( IOException e ) {
            throw new AspireException("aspire.services.AspireObject.file-write-error", e, "Unable to write AspireObject to file %s.", file.getPath());
        }
    }
    /**
     * Writes the AspireObject hierarchy to the given writer.
     * @param writer Writer to write to.
     * @param flags - CONTENT_ONLY, PRETTY or JSON_FRAGMENT
     * @throws AspireException
     * 
     * 
     */
    public void writeJson( java.io.Writer writer, int flags ) throws AspireException { 
    	boolean contentOnly = (flags&CONTENT_ONLY) == CONTENT_ONLY;
 		boolean pretty = (flags&PRETTY) ==  PRETTY;
 		boolean fragment = (flags&JSON_FRAGMENT) == JSON_FRAGMENT;
 		myObject.writeJson( fragment, !contentOnly, pretty, 0, writer );

    }
    /**
     * Adds the named AspireObject to the current AspireObject and returns it.
     * Shortcut method - same as add(name, null).
     *
     * @param name The name for the child.
     * @return AspireObject The newly created child AspireObject.
     */
    public AspireObject add( String name ) throws AspireException {
        return add( name, null );
    }

    /**
     * Adds a named AspireObject to the current AspireObject and returns it.
     * Handles attributes, too - children that start with "@".
     *
     * @param name The name for the child.
     * @param content The content for the child.
     * @return AspireObject The newly created child AspireObject.
     */
    public AspireObject add( String childName, Object content )
        throws AspireException
    {
        if ( childName == null )
            return null;

        if ( isContent(childName) )
           return addContent(content);
        else if ( isAttributeName(childName) ) {
            if ( content instanceof String )
                return setAttribute(childName, (String)content);
            else
                throw new AspireException("aspire.services.AspireObject.add-error", "Cannot \"add\" an attribute (%s)", childName);
        }
        else {
            AspireObject child = new AspireObject(childName,content);
            addChild(childName, child);
            return child;
        }
    }
    
    /**
     * Adds an AspireObject as a child of the current AspireObject.
     * If already a child with the given name, will add to existing elements/list.
     */
    public AspireObject add( AspireObject ao) {
        if ( ao == null )
            return null;

        addChild(ao.getName(), ao);
        return ao;
    }

    /**
     * Adds a List of AspireObjects as a children of the current AspireObject.
     */
    public void add( List<AspireObject> aol ) {
        if ( aol == null )
            return;

        for ( AspireObject ao : aol )
            addChild(ao.getName(), ao);
    }
    private void addChild( String name, AspireObject child ) {
        if ( myObject.children == null ){
            myObject.children = new HashMap<String,Object>();
            myObject.children.put(name,child);
            return;
        }
        Object oldChild = myObject.children.get(name);
        if ( oldChild == null ) {
            myObject.children.put(name,child);
            return;
        }
        if ( oldChild instanceof List ) {
            List<AspireObject> childArray = (List<AspireObject>)oldChild;
            childArray.add(child);
            return;
        }
        // otherwise, need to convert the oldChild to a List
        List<AspireObject> childArray = new ArrayList<AspireObject>();
        childArray.add((AspireObject)oldChild);
        childArray.add(child);
        myObject.children.put(name, childArray);
    }
    
    /**
     * Sets a new AspireObject to the current AspireObject and returns it.
     * Shortcut method - same as set(name, null).
     *
     * @param name The name for the child.
     * @return AspireObject The newly created child AspireObject.
     */
    public AspireObject set( String name ) throws AspireException {
        return set( name, (Object)null );
    }
    
    /**
     * 
     * @deprecated Please use set(AspireObject ao)
     * @see AspireObject.set(AspireObject ao)
     * 
     */
    @Deprecated
    public AspireObject assign ( String name, AspireObject ao ) throws AspireException{
    	if ( ao == null )
    		return null;
    	ao.name = name;
    	return set(ao);
    }

    /**
     * Sets a named AspireObject to the current AspireObject and returns it.
     * Handles attributes, too - children that start with "@".
     *
     * @param name The name for the child.
     * @param content The content for the child.
     * @return AspireObject The newly created child AspireObject.
     */
    public AspireObject set( String childName, Object content )
        throws AspireException
    {
        if ( childName == null )
            return null;

        if ( isContent(childName) )
            return setContent(content);
        else if ( isAttributeName(childName) ) {
            if ( content instanceof String )
                return setAttribute(childName, (String)content);
            else
                throw new AspireException("aspire.services.AspireObject.set-error", "Cannot \"set\" an attribute which is not a String (%s)", childName);
        }
        else {
            AspireObject child = new AspireObject(childName,content);
            setChild( child);
            
            return child;
        }
    }

    /**
     * Sets an AspireObject directly as a child of the current AspireObject.
     */
    public AspireObject set( AspireObject ao ) throws AspireException{
    	if ( ao == null )
            return null;

        setChild( ao);
        
        return ao;
    }
    
    /**
     * Sets an List of AspireObjects directly as a children of the current AspireObject.
     */
    public void set( List<AspireObject> aol )
            throws AspireException
        {
            if ( aol == null )
                return;  

            for (AspireObject child: aol) {
            	setChild(child);
            }
        }
    
    private void setChild( AspireObject child) {
    	if ( myObject.children == null )
    		myObject.children = new HashMap<String,Object>();

    	myObject.children.put(child.name, child);
	}

    /**
     * Like set, but for Java Types.
     * Sets objects of the following types some special way: AspireObject, List<AspireObject>
     * This is mostly to set the type of Java Object that should be placed under the hood of an AspireObject.
     * In general, avoid using unless you know who will be consuming the AspireObject.
     */
    public void setPrepared( String childName, Object obj )
        throws AspireException
    {
      if ( childName == null ) return;
      if ( obj == null ) return;

        if ( isContent(childName) || isAttributeName(childName) )
            throw new AspireException("aspire.services.AspireObject.setPrepared-error", "Cannot \"set\" an attribute or content (%s)", childName);
        if ( obj instanceof AspireObject || obj instanceof List ){
            if ( myObject.children == null )
                myObject.children = new HashMap<String,Object>();

            myObject.children.put(childName,obj);
        }
        else
            throw new AspireException("aspire.services.AspireObject.setPrepared-error", "Can only \"set\" AspireObject or List<AspireObject> (%s)", obj.getClass().getName() );
    }
    /**
     * Adds to the "$" content.  
     * In general, content should be text, not binary data as text can be much easier to work with in the UI.
     * Use cases include debugging, diagnostics, data transfer to other applications, etc.
     * Content should only exist once per AspireObject.
     * When adding to content, see whether you are adding to the wrong AspireObject.  Try add() with a name instead.
     * @param content The data to add.
     * @return Returns the AspireObject for chaining of method calls.
     */
    public AspireObject addContent( Object content ) {
            myObject.addContentToObject(content);

        return this;
    }

    private void addContentToObject( Object newContent ) {
        // set content if none exists yet
        if (myObject.content == null){ 
            this.content = newContent;
            return;
        }
        // append to existing content list
        if ( myObject.content instanceof List) {
           @SuppressWarnings("unchecked")
           List<Object> contentArray = (List<Object>)myObject.content;
            contentArray.add(newContent);
            return;
        }

        // otherwise put the old and new content in a list
        Object oldContent = myObject.content;
        List<Object> contentArray = new ArrayList<Object>();

        contentArray.add(oldContent);
        contentArray.add(newContent);
        myObject.content = contentArray;
    }
    
    /**
     * Sets the "$" content.  
     * In general, content should be text, not binary data as text can be much easier to work with in the UI.
     * Use cases include debugging, diagnostics, data transfer to other applications, etc.
     * Only one content should exist per AspireObject.
     * When setting the content, see whether you are setting content on the wrong AspireObject.  Try set() with a name instead.
     *
     * @see set()
     * @param content The data to set.
     * @return Returns the AspireObject for chaining of method calls.
     */
    public AspireObject setContent( Object content ) {
            myObject.content = content;

        return myObject;
    }

    /**
     * In general, handled on output - but this provides access to that flag.
     * AspireObject supports the preservation of CDATA from XML files.
     *
     * THIS HAS NO AFFECT ON THE DATA STORED!
     * @return AspireObject The current AspireObject for chaining.
     * @param isCData When true, xml output of the content will be surrounded by CDATA (&lt;! [CDATA [ ...content... ] ] &gt;)
     */
    public AspireObject setCData( boolean isCData ) {
		myObject.isCData = isCData;
		return myObject;
	}
    /**
     * Flags content as CDATA.
     * See AspireObject.setCData(boolean).
     */
    public AspireObject setCData(){
    	return setCData(true);
    }
    /**
     * Checks the status of the isCData flag.
     * See AspireObject.setCData(boolean).
     */
    public boolean isCData(){
    	return myObject.isCData;
    }

    /**
     * Returns the named AspireObject, if it is named.
     * The name could match MULTIPLE AspireObject entries, so only returns the first instance.
     *
     * @param name The name for the child.
     * @return AspireObject The first matching child AspireObject, or null.
     */
    public AspireObject get( String name ) throws AspireException {
        if ( isContent(name) || isAttributeName(name) )
            throw new AspireException("aspire.services.AspireObject.get-error", "Cannot \"get\" for content or an attribute (%s)", name);

        if ( myObject.children == null )
            return null;

        Object child = myObject.children.get(name);

        if ( child instanceof AspireObject )
            return (AspireObject) child;
        else if ( child instanceof List )
            return ((List<AspireObject>)child).get(0);
        else
            return null;
    }

    /**
     * Returns a List the named AspireObject Children, if it is named.
     *
     * @param name The name for the child(ren).
     * @return AspireObject The matching child AspireObject.
     */
    public List<AspireObject> getAll( String childName )
        throws AspireException
    {
        if ( isContent(childName) || isAttributeName(childName) )
            throw new AspireException("aspire.services.AspireObject.getAll-error", "Cannot \"getAll\" for content or an attribute (%s)", childName);

        List<AspireObject> childList = new ArrayList<AspireObject>();
        if ( myObject.children == null )
            return childList;

        Object object = myObject.children.get(childName);
        if ( object == null )
            return childList;

        if ( object instanceof AspireObject )
            childList.add( (AspireObject)object );
        else if ( object instanceof List ) {
            List<AspireObject> childArray = (List<AspireObject>)object;
            for(AspireObject ao: childArray)
                childList.add( ao );
        }
        return childList;
    }

    /**
     * Returns the object representing the content of this node in the AspireObjct tree.
     *
     * @return Object - object which is in the content of this AspireObject.  Null if this has no content.
     */
     public Object getContent(){
    	return myObject.content;
    }
    
    /**
     * Get an Object from an AspiretObject.  The Object which is returned
     * is the content of the named child AspireObject, not the AspireObject
     * itself.
     * For example, given the AspireObject:
     * {"test": {
     * 	 "my": "Hello World!"
     *  }}
     * getContent("my") will return as a String "Hello World!"
     *
     * @param name The name for the child.
     * @return Object the content in the child AspireObject.
     */
    public Object getContent( String name )
        throws AspireException
    {
    	if (name == null )
            return null;

        AspireObject child = get(name);
        if ( child == null )
            return null;

        return child.getContent();
    }

    
    /**
     * Shortcut method, same as getText().
     * See getText().
     */
    public String text(){
    	return getText();
    }
    
    /**
     * Returns the contents of this object as a String.
     * This methods is also different than getContent().toString() in that this method returns null if
     * the content is not defined.
     *
     * @return String null if the content is not defined for this Object.
     */
    public String getText(){
    	return objectToText(myObject.content);
    }

    /**
     * Returns the contents of a child's object (or the composite of a child's name collection) as a String.
     * This methods is also different than getContent().toString() in that this method returns null if
     * the AspireObject is not defined.
     *
     * @return String null if the content is not defined.
     */
    public String getText( String name )
        throws AspireException
    {
       	return getText(name, null);
    }
    
    /**
     * Returns the contents of a child's object (or the composite of a child's name collection) as a String.
     * This methods is also different than getContent().toString() in that this method returns defaultVal if
     * the AspireObject is not defined.  If neither exists, will return null.
     *
     * @return String defaultVal if the content is not defined.
     */
    public String getText( String name, String defaultVal )throws AspireException{
    	String s = objectToText(getContent( name ));
    	return (s!=null ? s : defaultVal);
    }
    
    private String objectToText(Object o) {
    	if (o == null)	return null;
    	
    	if (o instanceof ArrayList<?>){
    		StringBuffer s = new StringBuffer();
    		Iterator<?> i = ((ArrayList<?>)o).iterator();
    		while(i.hasNext()){
    			Object obj = i.next();
    			if(obj instanceof ArrayList<?>){
    				s.append(objectToText(obj));
    			}
    			else if(obj instanceof AspireObject){
    				s.append(objectToText(((AspireObject)obj).content));
    			}
    			else
    				s.append(obj.toString());
    		}
    		return s.toString();
    	} else {
    		return o.toString();
    	}
	}
    

    /**
     * Returns the children AspireObjects of this AspireObject.
     * @return List&lt;AspireObject&gt;
     */
    public List<AspireObject> getChildren(){
    	List<AspireObject> childList = new LinkedList<AspireObject>();
        if ( myObject.children == null )
            return childList;

        for(Object o: myObject.children.values()){
            if ( o instanceof AspireObject )
                childList.add( (AspireObject)o );
            else if ( o instanceof List ) {
               List<AspireObject> childArray = (List<AspireObject>)o;
            	for(AspireObject ao: childArray)
            		childList.add( ao );
            }
        }

        return childList;
    }
    
    /**
     * Checks to see whether there any "hasChildren" includes attributes - that are children of this AspireObject 
     */
	public boolean hasChildrenOrAttributes() {
		if (myObject.children == null || myObject.children.size()==0) return false;

		return true;
	}
    

    /**
     * Similar to getChildren - but excludes attributes (a child whose name begins with '@')
     */
	public boolean hasChildren() {
		if (myObject.children == null || myObject.children.size()==0) return false;

		Set<?> keys = myObject.children.keySet();
		for( Object key: keys ){
			if(!isAttributeName( (String)key))
				return true;
		}
		return false;
	}

    
    /**
     * Clears children of this AspireObject - children only - not attributes and not real content.
     */
    public void removeChildren(){
    	removeChildrenAndOrAttributes(true, false);
    }

    /**
     * Clears this AspireObject - metadata and real content
     */
    public void reset(){
    	removeChildrenAndOrAttributes(true, true);
    	setContent(null);
    }
    
    /**
     * Clears all children AND attributes.
     */
    public void removeChildrenAndAttributes(){
    	removeChildrenAndOrAttributes(true, true);
    }
    
    private void removeChildrenAndOrAttributes(boolean children, boolean attr) {
        if ( myObject.children == null )
            return;

        Iterator<Object> it = myObject.children.values().iterator();
        while (it.hasNext()){
        	Object o = it.next();
            if ( children && o instanceof AspireObject )
                it.remove();
            else if ( children && o instanceof List ){
               List<AspireObject> childArray = (List<AspireObject>)o;
                childArray.clear();
                it.remove();
            } else if (attr && o instanceof String){
            	it.remove();
            }
        }
        //if this is deleting both, kill the table
        if(children && attr){
        	myObject.children = null;
        }
    }

    /**
     * Removes all children with that name.
     * If name is an attribute name, removes that attribute. 
     * @param name name of child(ren) to remove
     */
    public void removeChildren( String childName ) {
        if ( myObject.children == null )
            return;

        if ( isAttributeName(childName) ) {
            removeAttribute(childName);
            return;
        }

        // Object.remove also allows you to get the pulled object for "as deleting node"
        Object child = myObject.children.remove(childName);

        if ( child instanceof List ){
           List<AspireObject> childArray = (List<AspireObject>)child;
            childArray.clear();
        }
        //maintain the cleanliness of the children Hash
        if (myObject.children.size() == 0){ myObject.children = null; }
    }

    /**
     * Sets an attribute value for the given name with the given value
     *
     * @param name The name of the attribute
     * @param value the value for the attribute
     * @return AspireObject This AspireObject to allow for chaining.
     */
    public AspireObject setAttribute( String attributeName, String value ) {
        if ( attributeName == null )
            return this;

        if  ( myObject.children == null )
            myObject.children = new HashMap<String,Object>();

     	myObject.children.put( attributeName(attributeName), value );        
        return this;
    }
    
    /**
     * Returns the attribute named.
     * Areturns null if not found.
     * 
     * @param attributeName
     */
    public String getAttribute(String attributeName) {
    	if (myObject.children == null)	return null;    	
        return (String)myObject.children.get(attributeName(attributeName));
    }
    /**
     * Removes the attribute named and returns its value.
     * Returns null if not found.
     * 
     * @param attributeName
     */
    public String removeAttribute(String attributeName) {
    	if (myObject.children == null)	return null;    	
        return (String)myObject.children.remove(attributeName(attributeName));
    }
    
    
    /**
     * Removes all attributes from this AspireObject.
     */
    public void removeAttributes(){
        removeChildrenAndOrAttributes(false, true);
    }
    

	public boolean hasAttributes() {
		if ( myObject.children == null || myObject.children.size()==0 ) return false;
		
		Set<?> keys = myObject.children.keySet();
		for( Object key : keys ){
			if(isAttributeName((String)key))
				return true;
		}
		return false;
	}

	public List<String> getAttributeNames() {
		List<String> childList = new LinkedList<String>();
		if ( myObject.children == null )
		    return childList;

		for(String s: myObject.children.keySet()){
			if(isAttributeName(s))
				childList.add(s.substring(ATTRIBUTE_INDICATOR_PREFIX.length()));
		}

		return childList;
	}

    private boolean isContent( String name )
    {
        return name.equals(CONTENT_INDICATOR_PREFIX);
    }
    private boolean isAttributeName( String name )
    {
        return name.startsWith(ATTRIBUTE_INDICATOR_PREFIX);
    }
    private String attributeName( String name )
    {
        if ( isAttributeName(name) )
            return name;
        return ATTRIBUTE_INDICATOR_PREFIX.concat(name);
    }

    /**
     * Attempts to close any open child streams.
     */
    @Override
    public void close() throws IOException
    {
        if ( children != null ) {
            for(Object o: children.values()) {
                if ( o instanceof Closeable )
                    ((Closeable)o).close();
                else if ( o instanceof List ) {
                    for ( Object item : (List<?>)o )
                        if ( item instanceof Closeable )
                            ((Closeable)item).close();
                }
            }
        }
        if ( content instanceof Closeable )
            ((Closeable)content).close();
    }
    
    /**
     * Marks an AspireObject (adds another AspireObject into this one to record the state of a tree traversal).
     * 
     *Marks are not saved during serialization.
     */
	public AspireObject mark(AspireObject mark) {		
		this.mark = mark;
		return mark;			
	}

	/**
	 * Returns the mark associated with this object.
	 * The user needs to provide the context on need to be used.
	 */
	public AspireObject getMark() {
		return mark;
	}

	public void addStylesheet(String type, String href) {
		stylesheet = String.format(" type=\"%s\" href=\"%s\"", type, href);		
	}
	public String getStyleSheet() {
		return stylesheet ;
	}

	/**
	 * Returns a deep copy of this AspireObject hierarchy.
	 * Clones this AspireObject, including deep copy of children.
	 * Shortcut for clone( name ).
	 * Convenience so you don't have to rename.
	 * @see AspireObject.clone(String)
	 * @return a deep copy of this hierarchy
	 */
	@Override
	public AspireObject clone(){
		return clone( name );
	}

	@SuppressWarnings("unchecked")
	public AspireObject clone( String name ){
		AspireObject clone =  new AspireObject( name );
		clone.isCData = this.isCData;
		clone.stylesheet = this.stylesheet;
		clone.content = this.content;

		if (children != null){
			HashMap<String,Object> newChildren =  new HashMap<String,Object>();
			for (Map.Entry<String, Object> e: children.entrySet()){
				String key = e.getKey();
				Object value = e.getValue();

				if(value instanceof List){
					List<AspireObject> childArray = (List<AspireObject>)value;
					List<AspireObject> childArrayClone = new ArrayList<AspireObject>();
					for(AspireObject child: childArray)
						childArrayClone.add(child.clone());
					newChildren.put(key, childArrayClone);
	        	} else if ( value instanceof AspireObject ){
	        		AspireObject val = (AspireObject)value;
	        		newChildren.put(key, val.clone());
	        	} else{
	        		//String representation of value
	        		newChildren.put(key, value);
	    		}
			}
			clone.children = newChildren;
		}
		return clone;
	}
	
	/**
	 * Static method for parsing a stream of XML into an AspireObject.
	 * @param inReader stream of XML to parse.
	 * @return AspireObject with that XML tree.
	 * @throws AspireException XML Parsing exception.
	 */
	public static AspireObject createFromXML( Reader inReader ) throws AspireException{
		return createFromXML(inReader, null);
	}
	/**
	 * Static method for parsing a stream of XML into an AspireObject.
	 * @param inReader stream of XML to parse.
	 * @param resourceDir directory to search in for external resources 
	 * @return AspireObject with that XML tree.
	 * @throws AspireException XML Parsing exception.
	 */
	public static AspireObject createFromXML( Reader inReader, String resourceDir ) throws AspireException{
		try {
		    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		    saxParserFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		    if ( resourceDir == null ) {
		        saxParserFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		        saxParserFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		    }
			XMLContentHandler handler = new XMLContentHandler( resourceDir );
			SAXParser saxParser = saxParserFactory.newSAXParser();
		    saxParser.parse( new InputSource(inReader), handler );
		    return handler.getObject();
		} catch ( ParserConfigurationException e ) {
		    throw new AspireException( "aspire.services.AspireObject.load-xml-error", e, "Error parsing XML to AspireObject" );
		} catch ( SAXException e ) {
		    throw new AspireException( "aspire.services.AspireObject.load-xml-error", e, "SAX Exception" );
		} catch ( IOException e ) {
		    throw new AspireException( "aspire.services.AspireObject.load-xml-error", e, "IO Exception" );
		} catch ( Exception e ){
		    throw new AspireException( "aspire.services.AspireObject.load-xml-error", e, "ContentHandler Exception" );
		}
	}
	/**
	 * Static method for parsing a stream of JSON into an AspireObject.
	 * @param name Desired name of AspireObject, may be null unless there is no name in the JSON.
	 * @param inReader stream of JSON to parse.
	 * @return AspireObject with that JSON tree.
	 * @throws AspireException JSON Parsing exception.
	 */
	public static AspireObject createFromJson(String name, Reader inReader) throws AspireException{
		JSONReader reader = new JSONReader(inReader);
    	AspireObject ao = reader.readJson();
    	if (name != null)
    		ao.name = name;
    	return ao;
	}

	@Override
	public int hashCode(){
		// currently maps all equal object to the same hashcode
		// null hashcodes to 0
		int result = 17;
		result = 37*result + (this.name == null ? 0 : this.name.hashCode());
		result = 37*result + (this.content == null ? 0 : (this.content instanceof AspireObject ? this.content.hashCode() : this.content.toString().hashCode()));
		result = 37*result + (this.children == null ? 0 : this.children.hashCode());
		result = 37*result + (this.stylesheet == null ? 0 : this.stylesheet.hashCode());
		result = 37*result + (this.isCData ? 0 : 1);
		return result;
	}	

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o){
		return checkEqual(o, false);
   	}
	
	public boolean equalsIgnoreOrder(Object o){
		return checkEqual(o, true);
	}
	
	private boolean checkEqual(Object o, boolean ignoreOrder){
    	if(!(o instanceof AspireObject))
    		return false;

    	AspireObject ao = (AspireObject)o;

		if ( this.name == null ? ao.name != null : !this.name.equals(ao.name) )                return false;
	    if ( !contentEqual(this.content, ao.content) )                
	    	return false;
	    if ( this.stylesheet == null ? ao.stylesheet != null : !this.stylesheet.equals(ao.stylesheet) )    return false;
	    if ( this.isCData != ao.isCData )          return false;
		if ( !childrenEqual(ao, ignoreOrder))      return false;

		return true;
	}

	@SuppressWarnings("rawtypes")
	private boolean contentEqual(Object content1, Object content2) {
		// both null
		if (content1 == null && content2 == null)
		   return true;
		// only content1 null
		if (content1 == null && content2 != null)
		   return false;
		// only content2 null
		if (content1 != null && content2 == null)
		   return false;
		// special handling for strings, may be a class mismatch
		if( ((content1 instanceof String) || (content2 instanceof String))
				&& !(content1.getClass().equals(content2.getClass())) ){
			return content1.toString().equals(content2.toString());
		} else {
			return content1.equals(content2);
		}
	}

	@SuppressWarnings("unchecked")
	private boolean childrenEqual(AspireObject ao, boolean ignoreOrder) {
		if ( this.children == null && ao.children == null ){
	    	return true;
	    }
	    if ( this.children == null && ao.children != null ){
	    	return false;
	    }
	    if ( this.children != null && ao.children == null ){
	    	return false;
	    }
		if ( this.children.size() != ao.children.size() ) 
		       return false;
		
		for (Map.Entry<String, Object> e : this.children.entrySet()) {
			Object o = ao.children.get(e.getKey());
			if( !ignoreOrder ){
	    		if( !e.getValue().equals( o ) )
	    			return false;
    		}
    		else{
    			//for AspireObjects we need to check and see if they
    			//are equal without caring about order
    			if(e.getValue() instanceof AspireObject ){
    				if(!((AspireObject)e.getValue()).checkEqual(o, true))    		
    					return false;    				
    			}    	
    			
    			//for lists we need to check and see if they contain
    			//the same data, possibly in a different order
    			else if( e.getValue() instanceof List &&
    					o instanceof List){
    				List<Object> l1 = (List<Object>)e.getValue();
    				List<Object> l2 = (List<Object>)o;
    				if(l1.size() != l2.size()) 
    					return false;
    				else{
    					for(Object child1: l1){
    						boolean found = false;
    						for(Object child2: l2){
    							if ( child1 instanceof AspireObject && 
    									((AspireObject)child1).checkEqual( child2 , true)){
    								found = true;
    								break;
    							} else if (child1.equals(child2)){
    								found = true;
    								break;
    							}    								
    						}
    						if (!found)
    							return false;
    					}
    				}    				   				    				
    			}
    			else{
    				if( !e.getValue().equals( o ) ) 
	    				return false;
    			}
    		}
    	}

		return true;
	}

}
