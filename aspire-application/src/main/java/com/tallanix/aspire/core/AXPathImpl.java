package com.tallanix.aspire.core;

import com.tallanix.aspire.services.AXPath;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.jxpath.CompiledExpression;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathIntrospector;
import org.apache.commons.jxpath.JXPathInvalidSyntaxException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class will provide a thin wrapper implementation on top of XPathExpression in the JDK.  The purpose of this class is:
 * 1.  To provide a consistent interface for all of Aspire which also allows detection of un-compiled XPaths
 * 2.  To allow the developer to pre-compile the XPath so that it will be cleaner when called multiple times rather than compiling on the fly
 *
 */
public class AXPathImpl implements AXPath {
  // Hard coded prefixes to ignore in XPath expressions
  public final static String ATTRIBUTE_INDICATOR_PREFIX = "__attr__";		// ==> this will be used to indicate that an attribute is being requested
  /**
   * AOXPathHandler tests these with startsWith in this order: __dot__, __obj__, __attr__. Keep the
   * strings distinct so that no prefix begins another.
   */
  public final static String NODE_INDICATOR_PREFIX = "__dot__";						// ==> this will be used to indicate that the content value is being requested
  public final static String OBJECT_INDICATOR_PREFIX = "__obj__";					// ==> this will be used to indicate that the contents of all matching children are requested

	/**
	 * The DOM expression is compiled on the first call of a Node method. The JXPath expression
	 * is compiled on the first AspireObject call. Each is compiled at most once per instance.
	 */
	XPathExpression	xpathExpression = null;
	String xPath = null;
	
	CompiledExpression jxpathExpression = null;	
	/**
	 * Once set, this is never cleared, so every later Node method throws.
	 */
	String compileError = null;
	boolean lenient = true;
	
	/**
	 * This flag is shared by all instances. It is only read and written inside the synchronized
	 * registerHandler.
	 */
	static boolean handlerRegistered = false;
	/**
	 * This constructor will create a new instance of AXPath.
	 * @param xPath			The XPath that's to be used
	 */
	public AXPathImpl( String xPath ){
		this.xPath = xPath;
		xpathExpression = null;
		jxpathExpression = null;
	}
	
	/**
	 * compileXPath() will compile the given XPath.  Any exceptions during this compilation will be trapped and stored, but it
	 * won't throw an error if this XPath won't compile.
	 * 
	 * @param xPath	The XPath that will be compiled
	 * @return	The compiled XPathExpression, or NULL if the XPath would not compile.
	 */
	private XPathExpression compileXPath( String xPath ){
		XPathExpression xpe = null;
		
		try {
			// Compile errors are caught and recorded rather than thrown. Callers check
			// compileError right after compiling.
			XPath xpath = XPathFactory.newInstance().newXPath();
			xpe = xpath.compile(xPath);
		} catch (Exception e) {
			compileError = String.format("Unable to compile XPath Expression %s (error=%s)", xPath, e.getMessage());
			xpathExpression = null;
		}
		
		return xpe;
	}
	
	@Override
	public String getString( Node n ) throws AspireException {
		String retval = null;
		if( xpathExpression == null ){ xpathExpression = compileXPath(xPath); }
		if( compileError != null ) {
			throw throwCompileError(n, "String");
		}
		try {
			retval = (String) xpathExpression.evaluate(n, XPathConstants.STRING);
		} catch (Exception e) {
			throw new AspireException( "aspire.application.AXPath.cant-evaluate", e, "Unable to evaluate XPath Expression %s for node %s to return a String.", xPath, n.getNodeName() );
		}
		
		return retval;
	}
	
	@Override
	public Element getElement( Node n ) throws AspireException {
		Element retval = null;
		if( xpathExpression == null ){ xpathExpression = compileXPath(xPath); }
		if( compileError != null ) {
			throw throwCompileError(n, "Element");
		}
		try {
			retval = (Element) xpathExpression.evaluate(n, XPathConstants.NODE);
		} catch (Exception e) {
			throw new AspireException( "aspire.application.AXPath.cant-evaluate", e, "Unable to evaluate XPath Expression %s for node %s to return an Element.", xPath, n.getNodeName() );
		}
		
		return retval;
	}

	@Override
	public boolean exists(Node n) throws AspireException {
		if( xpathExpression == null ){ xpathExpression = compileXPath(xPath); }
		if( compileError != null ) {
			throw throwCompileError(n, "Existance");
		}
		
		try {
			// With NODE, no match evaluates to null, so existence is a null test.
			return xpathExpression.evaluate(n, XPathConstants.NODE) != null;
		} catch (Exception e) {
			throw new AspireException( "aspire.application.AXPath.cant-evaluate", e, "Unable to evaluate XPath Expression %s for node %s to return a Boolean.", xPath, n.getNodeName() );
		}
	}
	
	@Override
	public boolean getBoolean( Node n ) throws AspireException {
		
		String s = getString(n);
		
		// Boolean.valueOf is true only for "true", in any case. "1", "yes", "" or null all give
		// false.
		return Boolean.valueOf(s);
	}
	
	@Override
	public NodeList getNodeList( Node n ) throws AspireException{
		NodeList retval = null;
		
		if( xpathExpression == null ){ xpathExpression = compileXPath(xPath); }
		if( compileError != null ) {
			throw throwCompileError(n, "NodeList");
		}
		
		try {
			retval = (NodeList) xpathExpression.evaluate(n, XPathConstants.NODESET);
		} catch (Exception e) {
			throw new AspireException( "aspire.application.AXPath.cant-evaluate", e, "Unable to evaluate XPath Expression %s for node %s to return a NodeList.", xPath, n!=null?n.getNodeName():"NODE IS NULL" );
		}
		
		return retval;
	}
	
	@Override
	public List<Element> getElementList( Node n ) throws AspireException {
		LinkedList<Element> elements = new LinkedList<Element>();
		// A null node gives an empty list without evaluating anything.
		if( n == null ){ return elements; }
		
		NodeList nl = getNodeList(n);
		
		int i = 0;
		while( i < nl.getLength() ){
			try {
				// A non-element node, such as text or an attribute, fails the cast and is reported
				// with its node type.
				elements.add( (Element) nl.item(i) );
			} catch (Exception e) {
				throw new AspireException( "aspire.application.AXPath.non-elements-in-list", e, "Expected elements to be returned by %s for node %s and got something else (NodeType=%d).", xPath, n.getNodeName(), nl.item(i).getNodeType() );
			}
			i++;
		}
		
		return elements;
	}


	@Override
	public List<String> getStringList( Node n ) throws AspireException {
		LinkedList<String> strings = new LinkedList<String>();
		
		NodeList nl = getNodeList(n);
		
		int i = 0;
		while( i < nl.getLength() ){
			try {
				// getTextContent works on any node type, so text and attribute nodes are accepted
				// here as well as elements.
				strings.add( nl.item(i).getTextContent() );
			} catch (Exception e) {
				throw new AspireException( "aspire.application.AXPath.non-elements-in-list", e, "Expected elements to be returned by %s for node %s and got something else (NodeType=%d).", xPath, n.getNodeName(), nl.item(i).getNodeType() );
			}
			i++;
		}
		
		return strings;
	}
	
	/**
	 * throwCompileError() creates an exception with the node and type information.
	 */
	@Override
	public AspireException throwCompileError( Node n, String type ){

		// After a failed compile xpathExpression is still null, so the message carries the stored
		// compile error.
		if( xpathExpression == null ) {
			return new AspireException( "aspire.application.AXPath.not-compiled", "Attempted to evaluate an XPath Expression %s which has compile errors. Compile errors: %s", xPath, compileError );
		} else {
			return new AspireException( "aspire.application.AXPath.not-compiled", "Attempted to evaluate an un-compiled XPath Expression %s for node %s to return a %s.", xPath, n.getNodeName(), type );
		}
		
	}
	
	/**
	 * Static helper method for JXPath
	 * Registers the ao handler for Aspire Objects. 
	 * This allows XPath expressions to be directly evaluated on AspireObjects.
	 */
	private static synchronized void registerHandler() {
		if (!handlerRegistered) {
			// Registration is global to JXPath. The flag and the synchronized method make sure
			// concurrent first calls register only once.
			JXPathIntrospector.registerDynamicClass(AspireObject.class, AOXPathHandler.class);
			handlerRegistered = true;
		}
	}
	
	/**
	 * Static helper method for JXPath
	 * Forces compilation of JXPath expressions
	 * @param xPath
	 * @return CompileExpression
	 * @throws AspireException
	 */
	public static CompiledExpression compileJXPath(String xPath) throws AspireException {
		CompiledExpression newExp = null;
		try {
			// The translated expression is compiled, but errors report the expression as given.
			newExp = JXPathContext.compile(substituteAttr(xPath));
		} catch(JXPathInvalidSyntaxException e) {
			throw new AspireException("aspire.application.AOXPath.invalid-aoxpath", e, "Unable to process xpath given to AOXPath (%s)", xPath);
		}
		return newExp;
	}
	
	/**
	 * Sets lenient mode during JXPath evaluation
	 */
	@Override
	public void setLenient(boolean lenient) {
		this.lenient = lenient;
	}
	
	/**
	 * Gets lenient mode during JXPath evaluation
	 */
	@Override
	public boolean isLenient() {
		return lenient;
	}
	
	/**
	 * This replaces XPath-style attributes (beginning with '@') with hidden
	 * attribute-style nodes that begin with AXPathImpl.ATTRIBUTE_INDICATOR_PREFIX in order to translate
	 * them into JXPath syntax
	 */
	private static String substituteAttr(String xPath) {
		StringBuffer sb = new StringBuffer();
		// Convert "a[b=" to "a[__dot__b="
		Pattern valuePattern = Pattern.compile("\\[([\\w]+)=");
		Matcher matcher = valuePattern.matcher(xPath);
		while (matcher.find()) {
			matcher.appendReplacement(sb, Matcher.quoteReplacement("[" + AXPathImpl.NODE_INDICATOR_PREFIX+matcher.group(1)+"="));
		}
		matcher.appendTail(sb);
		xPath = sb.toString();
		sb.setLength(0);
		
		// Pass 2 repeats the node's own name after the prefix: "/a[.='x']" becomes
		// "/a[__dot__a='x']".
		Pattern nodePattern = Pattern.compile("/([\\w]+)\\[\\.=");
		matcher = nodePattern.matcher(xPath);
		while (matcher.find()) {
			matcher.appendReplacement(sb, Matcher.quoteReplacement("/" + matcher.group(1) + "[" + AXPathImpl.NODE_INDICATOR_PREFIX +matcher.group(1)+"="));
		}
		matcher.appendTail(sb);
		xPath = sb.toString();
		sb.setLength(0);
		
		// Pass 3 only matches at the end of the expression: "/a/b[.]" becomes "/a/__obj__b".
		Pattern objPattern = Pattern.compile("/([\\w]+)\\[\\.\\]$");
		matcher = objPattern.matcher(xPath);
		while (matcher.find()) {
			matcher.appendReplacement(sb, Matcher.quoteReplacement("/"+OBJECT_INDICATOR_PREFIX+matcher.group(1)));
		}
		matcher.appendTail(sb);
		xPath = sb.toString();
		sb.setLength(0);
		
		// Pass 4 handles an attribute as the last step: "a/@id" becomes "a/__attr__id". The slash
		// is kept.
		Pattern attrPattern = Pattern.compile("@([\\w]+)$");
		matcher = attrPattern.matcher(xPath);
		while (matcher.find()) {
			matcher.appendReplacement(sb, Matcher.quoteReplacement(AXPathImpl.ATTRIBUTE_INDICATOR_PREFIX+matcher.group(1)));
		}
		matcher.appendTail(sb);
		xPath = sb.toString();
		sb.setLength(0);
		
		
		// Pass 5 handles an attribute inside a comparison: "a[@id='1']" becomes
		// "a[__attr__id='1']".
		Pattern attrValuePattern = Pattern.compile("@([\\w]+)=");
		matcher = attrValuePattern.matcher(xPath);
		while (matcher.find()) {
			matcher.appendReplacement(sb, Matcher.quoteReplacement(AXPathImpl.ATTRIBUTE_INDICATOR_PREFIX+matcher.group(1)+"="));
		}
		matcher.appendTail(sb);
		xPath = sb.toString();
		
		return xPath;
	}
	
	/**
	 * Helper method for JXPath  
	 * Evaluates the JXPath expression on the given Aspire Object and returns the result.
	 *
	 * @param ao
	 * @return the result of the evaluation
	 */
	private Object evaluate(AspireObject ao) {
		registerHandler();
		
		// ao is wrapped under a new "root" object so the first step of the path matches ao's own
		// name. For example, "/doc/title" works on an object named doc.
		AspireObject root = new AspireObject("root");
		root.add(ao);
		JXPathContext context = JXPathContext.newContext(root);
		// In lenient mode JXPath returns null for a path that does not resolve, instead of
		// throwing.
		context.setLenient(lenient);
		return jxpathExpression.getValue(context);
	}
	
	/**
	 * This method gets the selected String from the given Aspire Object,
	 * using the defined JXPath expression
	 *
	 * @param ao
	 * @return String
	 * @throws AspireException
	 */
	@Override
	public String getString(AspireObject ao) throws AspireException {
		registerHandler();
		
		if (jxpathExpression == null) jxpathExpression = compileJXPath(xPath);
		Object result = evaluate(ao);
		if (result instanceof AspireObject)
			return ((AspireObject)result).getText();
		// A list comes from the handler's plain child lookup. Only the first element's text is
		// returned.
		if (result instanceof List) {
			List<AspireObject> aoList = (List)result;
			if (aoList.isEmpty()) return "";
			return aoList.get(0).getText();
		}

		// No match gives an empty string, not null.
		if (result == null) return "";
		return (String)result;
	}

	/**
	 * This method gets the selected Aspire Object from the given
	 * Aspire Object,using the defined JXPath expression
	 *
	 * @param ao
	 * @return AspireObject
	 * @throws AspireException
	 */
	@Override
	public AspireObject getElement(AspireObject ao) throws AspireException {
		registerHandler();
		
		if (jxpathExpression == null) jxpathExpression = compileJXPath(xPath);
		Object result = evaluate(ao);
		// An empty list is treated like no match and gives null.
		if (result instanceof List) {
			List<AspireObject> list = (List)result;
			if (list.size() > 0) 
				return list.get(0);
			else return null;
		}
		
		return (AspireObject)result;
	}
	
	/**
	 * Tests to see if the pre-defined XPath exists in the given object,
	 * using the defined JXPath expression
	 *
	 * @param ao
	 * @return boolean
	 * @throws AspireException
	 */
	@Override
	public boolean exists(AspireObject ao) throws AspireException {
		registerHandler();
		
		if (jxpathExpression == null) jxpathExpression = compileJXPath(xPath);
		Object result = evaluate(ao);
		// Any non-null result counts, whatever its type.
		return result != null;
	}

	/**
	 * Returns the String interpretation of the result
	 *
	 * @param ao
	 * @return boolean
	 * @throws AspireException
	 */
	@Override
	public boolean getBoolean(AspireObject ao) throws AspireException {
		String s = getString(ao);
		return Boolean.valueOf(s);
	}
	
	/**
	 * This method gets a list of AspireObjects from the given
	 * AspireObject and transformations dictated in the included
	 * XPath.  This is the most basic of make-do functions to get any
	 * requested AspireObject from the given AspireObject.  The assumption
	 * on the part of this function is that, if the XPath indicates any
	 * required sub-objects, the requester wants a list of matching
	 * sub-objects nested in the given AspireObject.   This does not
	 * accept any transformation XPaths, so it is only for use on the
	 * trivial XPaths such recognizable by other implementations of XPath
	 * such as "something/other[type=8]" which will get all "other"
	 * objects in the root object where the AspireObject child of
	 * "other" has a "type" key and a value of 8.  For this reason,
	 * the xpath property should be interpreted as
	 * "Give me all objects in this one which match the following".
	 *
	 * @param ao
	 * @return List<AspireObject>
	 * @throws AspireException
	 */
	@SuppressWarnings("unchecked")
  @Override
	public List<AspireObject> getElementList(AspireObject ao) throws AspireException {
		registerHandler();
		
		AspireObject root = new AspireObject("root");
		root.add(ao);
		JXPathContext context = JXPathContext.newContext(root);
		context.setLenient(lenient);
		// Unlike getElement, this translates and evaluates the raw path on every call; the cached
		// compiled expression is not used.
		return (List)context.selectNodes(substituteAttr(xPath));
	}
	
	/**
	 * This method gets a list of objects from the given
	 * AspireObject using the defined JXPath expression
	 *
	 * @param ao
	 * @return List<Object>
	 * @throws AspireException
	 */
	@SuppressWarnings("unchecked")
  @Override
	public List<Object> getObjectList(AspireObject ao) throws AspireException {
		registerHandler();
		
		AspireObject root = new AspireObject("root");
		root.add(ao);
		JXPathContext context = JXPathContext.newContext(root);
		context.setLenient(lenient);
		return (List)context.selectNodes(substituteAttr(xPath));
	}

	/**
	 * This method gets a list of strings (contents of the selected
	 * AspireObjects) from the given AspireObject using the defined
	 * JXPath expression
	 *
	 * @param ao
	 * @return List<String>
	 * @throws AspireException
	 */
	@Override
	public List<String> getStringList(AspireObject ao) throws AspireException {
		registerHandler();
		
		AspireObject root = new AspireObject("root");
		root.add(ao);
		JXPathContext context = JXPathContext.newContext(root);
		context.setLenient(lenient);
		List<Object> list = (List)context.selectNodes(substituteAttr(xPath));
		List<String> result = new ArrayList<String>();
		if (list != null) {
			for (Object obj : list) {
				// Results that are neither AspireObject nor String are dropped.
				if (obj instanceof AspireObject)
					result.add(((AspireObject)obj).getText());
				if (obj instanceof String)
					result.add((String)obj);
			}
		}
		
		return result;
	}
}
