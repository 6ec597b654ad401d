package com.tallanix.aspire.framework.utilities;

import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.PropertiesList;
import com.tallanix.aspire.framework.SimpleDigester;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Handles the loading and linking of properties from Properties elements into key/value string pairs.
 * Also uploads and downloads key/value properties sets to/from XML.
 *
 */
public final class PropertyUtilities {

	private PropertyUtilities() {}	// private constructor

	
	/**
	 * Load a &lt;properties&gt; element from XML into a Map of name/value pairs, resolving file references if present.
	 * @param el The DOM element to parse.
	 * @return A map of the properties key/value pairs.
	 * @throws AspireException If an error occurs
	 */
	public static Map<String, String> loadProperties(Element el) throws AspireException {
	    //Parse the property elements
	    SimpleDigester dig = new SimpleDigester();
	    // The digester's root object is the PropertiesList, and the methods named below are
	    // invoked on it.
	    PropertiesList pl = new PropertiesList();
	    
	    dig.push(pl);
	    // Index 0 is the name argument and index 1 is the element text. Both are passed when the
	    // property element ends.
	    dig.addFetchArg("/properties/property/@name", 0);
	    dig.addFetchArg("/properties/property", 1);
	    dig.addMethodAtEnd("/properties/property", "addPropertyWithValue", new Class[]{String.class, String.class});
	    
	    // External entries record a name and a file name. The files themselves are read only when
	    // resolveFileReferences runs.
	    dig.addFetchArg("/properties/external/@name", 0);
	    dig.addFetchArg("/properties/external/@filename", 1);
	    dig.addMethodAtEnd("/properties/external", "addPropertyWithFilename", new Class[]{String.class, String.class});
	    
	    // The rule paths start at /properties, so the element passed in must be the properties
	    // element itself.
	    dig.parse(el);

	    //Resolve external files to properties
	    return pl.resolveFileReferences();
	}
	
	
	/**
	 * Load a &lt;properties&gt; element from XML into a Map of name/value pairs, resolving file references if present.
	 * @param properties The XML fragment to parse.
	 * @return A map of the properties key/value pairs, or null if properties is null.
	 * @throws AspireException If a parse error or other error occurs.
	 */
	public static Map<String, String> loadProperties(String properties) throws AspireException
	{
		if(properties==null) {
			return null;
		}
		
		// The string is parsed to a DOM first, so malformed XML raises AspireException.
		return loadProperties(AXML.stringToDom(properties));
	}

	/**
	 * Load a &lt;properties&gt; element within the given &lt;config&gt; element.
	 * @param config The <config> element to look for a <properties> element in.
	 * @return A map of the properties key/value pairs.
	 * @throws AspireException If an error occurs
	 */
	public static Map<String, String> loadConfigProperties(Element config) throws AspireException
	{
		// Looks up the properties child of config and loads it as above.
		return loadProperties(AXML.get(config, "properties"));
	}
	
	/**
	 * Load a &lt;properties&gt; element from XML into a Map of name/value pairs.
	 * @param el The AspireObject to read.
	 * @return A map of the properties key/value pairs.
	 * @throws AspireException If a parse error or other error occurs.
	 */
	public static Map<String, String> loadProperties(AspireObject el) throws AspireException {
		HashMap<String, String> properties = new HashMap<String, String>();

		if(el == null) {
			return properties;
		}
		
		// A later property element with the same name replaces an earlier one.
		for(AspireObject prop : el.getAll("property")) {
	        properties.put(prop.getAttribute("name"), prop.getText());
		}
		
		return properties;
	}
	
	/**
	 * Convert a Map containing key/value string pairs representing configuration properties into
	 * a string in the form &lt;properties&gt;...&lt;/properties&gt;.
	 * @param properties A Map of key/value property pairs.
	 * @return The key/value pairs in &lt;properties&gt; XML form.
	 * @throws AspireException If an XML error occurs
	 */
	public static String toXmlString(Map<String, String> properties) throws AspireException
	{
        AspireObject ao = new AspireObject("properties");
        if(properties != null) {
            for(Map.Entry<String, String> e : properties.entrySet()) {
                // The order of the output follows the map's iteration order, which for a HashMap
                // is unspecified.
                ao.add("property", e.getValue()).setAttribute("name", e.getKey());
            }
        }
		return ao.toXmlString();
	}
	
	/**
	 * Adds a property map as a property xml node to a status update
	 * @param status The AspireObject to add this to.
	 * @param properties A map of properties
	 * @throws AspireException If a serialization error occurs
	 */
    public static void addPropertiesToStatus(AspireObject status, Map<String, String> properties) throws AspireException {
        if(properties == null) return;
        status.add(toAO(properties));
    }
 
    /**
     * Adds a property map as a property xml node to a status update
     * @param status The AspireObject to add this to.
     * @param properties A Properties instances
     * @throws AspireException If a serialization error occurs
     */
    public static void addPropertiesToStatus(AspireObject status, Properties properties) throws AspireException {
        if(properties == null) return;
        status.add(toAO(properties));
    }
    
    /**
	 * Makes an AspireObject properties document
	 * @param properties A map containing key/value pairs
	 * @return An AspireObject that has a properties element converted from the given map. 
	 * @throws AspireException If a serialization error occurs
	 */
    public static AspireObject toAO(Map<String, String> properties) throws AspireException {
        //Create the basic properties element
        AspireObject props = new AspireObject("properties");
        // A null map yields an empty properties element, never null.
        if(properties == null) return props;

        //Add all the properties as property elements
        for(Map.Entry<String, String> e : properties.entrySet()) {
            props.add("property", e.getValue()).setAttribute("name", e.getKey());
        }
        return props;
    }
    /**
     * Makes an AspireObject properties document
     * @param properties An instance of java.util.Properties containing name=value pairs
     * @return An AspireObject object that has a properties element converted from the given properties. 
     * @throws AspireException If a serialization error occurs
     */

    public static AspireObject toAO(Properties properties) throws AspireException {
    	AspireObject props = new AspireObject("properties");
    	if(properties == null) return props;
    	
    	for(Map.Entry<Object, Object> e : properties.entrySet()) {
    		// Keys are cast to String, so a non-String key throws ClassCastException.
    		props.add("property", e.getValue()).setAttribute("name", (String)e.getKey());
    	}
    	return props;
    }
    
	/**
	 * Makes an AXML properties document
	 * @param properties A map containing key/value pairs
	 * @return An AXML object that has a properties element converted from the given map. 
	 * @throws AspireException If a serialization error occurs
	 */
	public static AXML toAXML(Map<String, String> properties) throws AspireException {
		//Create the basic properties element
		AXML props = new AXML("properties"); 
		if(properties == null) return props;
		
		//Add all the properties as property elements
		for(Map.Entry<String, String> e : properties.entrySet()) {
			props.add("property", e.getValue()).setAttribute("name", e.getKey());
		}
		return props;
	}
	
	
	/**
	 * Makes and AXML document suitable for passing into DXFs that have the properties
	 * stored as elements instead of property elements with name, value pairs.
	 * @param properties A map containing key/value pairs
	 * @return An AXML object
	 * @throws AspireException
	 */
	public static AXML dxfProperties(Map<String, String> properties) throws AspireException
	{
		//Create the basic properties element
		AXML props = new AXML("properties");
		if(properties == null) return props;

		//Add all the properties as elements
		for(Map.Entry<String, String> e : properties.entrySet()) {
			// Each key becomes an element name, so every key must be a valid XML name.
			props.add(e.getKey(), e.getValue());
		}
		return props;
	}
	
	
	/**
	 * Add property map that overrides another map. All entries from both maps will occur in the result, but if one key exists in both maps
	 * only the extension map's value will be in the result.
	 * @param primary A map containing key value pairs.
	 * @param extension A map containing key value pairs that should override any key/value pairs in primary with the same key.
	 * @return The combined property maps, or null if both maps are null.
	 */
	public static Map<String, String> combineProperties(Map<String, String> primary, Map<String, String> extension)
	{
		// Both inputs null gives null. Otherwise a new map is returned and neither input is
		// modified.
		if(primary == null && extension == null) return null;
		
		Map<String, String> combined = new HashMap<String, String>();
		if(primary != null) {
			combined.putAll(primary);
		}
		if(extension != null) {
			combined.putAll(extension);
		}
		
		return combined;
	}
	
	/**
	 * Matches ${NAME}, ${xml:NAME} and ${escape:NAME}, with at most one prefix. NAME uses only
	 * letters, digits, '.', '_' and '-'.
	 */
	private static final Pattern propertyP = Pattern.compile("\\$\\{((xml:|escape:)?[a-zA-Z0-9._-]+)\\}");
	
	private static String getProperty(Map<String,String> propsMap, String name){
	    // Lookup order is the given map first, then Java system properties, then environment
	    // variables.
	    String val = (propsMap==null) ? null : propsMap.get(name); //Check config properties passed in
	    if(val==null) val = System.getProperty(name);              //Check the Java System properties
	    if(val==null) val = System.getenv(name);                   //Check Environment variables
	    return val;
	}
	
	private static void doSubstitution(Matcher m, String val, StringBuffer result){
	    //If the matched value contains escapable sequences, we need to escape them for the 
	    //appendReplacement() method to work.  Backslash is really bad to forget!
	    if(val.contains("\\")) {
	        // appendReplacement treats '\' and '$' specially. Backslashes are doubled first so
	        // that the backslashes added before '$' are not doubled again. For example, C:\dir
	        // passes as C:\\dir and is written back as C:\dir.
	        val = val.replace("\\", "\\\\");
	    }
	    if(val.contains("$")) {
	        val = val.replace("$", "\\$");
	    }
	    m.appendReplacement(result, val);
	}
	
	/**
	 * Substitutes ${NAME} sequences within a string.
	 * @param propsMap A collection of key/value pairs that will be checked first 
	 *        when resolving names.  If this object is null, or it does not have
	 *        a name matching a ${NAME} sequence in sourceS, then the method will 
	 *        check the system properties for a matching name, and then the 
	 *        system environmental variables.
	 * @param sourceS A string that might contain one or more ${NAME} sequences.
	 * @return The input string, with ${NAME} sequences replaced by the value
	 *         of the corresponding property.
	 */
	public static String substitutePropertiesInString(Map<String,String> propsMap, String sourceS){
	    if(!sourceS.contains("${")) {
	        return sourceS;
	    }
        StringBuffer resultSB = new StringBuffer();
	    boolean recurse = false;
	    Matcher m = propertyP.matcher(sourceS);
	    while(m.find()){
	        String name = m.group(1);
            boolean escape = name.startsWith("escape:");
            // Removes the 7-character "escape:" prefix.
            if(escape) name = name.substring(7);
	        String val = getProperty(propsMap, name);
	        // Skipping appendReplacement leaves the matched text in place, because the next append
	        // or appendTail copies from the last append position.
	        if(val==null) continue; //Unresolvable references are left in place
	        // Any substituted value that contains "${" causes another full pass. Values must not
	        // refer to themselves, directly or in a cycle, or the passes never end.
	        recurse = recurse || val.contains("${");
	        // The escape prefix leaves backslashes doubled in the final text, so a\b becomes a\\b.
	        if(escape) val = val.replace("\\", "\\\\");
	        doSubstitution(m, val, resultSB);
	    }
	    m.appendTail(resultSB);
	    return (recurse) ? substitutePropertiesInString(propsMap, resultSB.toString()) : resultSB.toString();
	}
	
	public static void substitutePropertiesInTextNode(Map<String,String> propsMap, Element elem, Node n){
	    String text = n.getTextContent();
        if(!text.contains("${")) {
            return;
        }
	    StringBuffer resultSB = new StringBuffer();
        boolean recurse = false;
        Matcher m = propertyP.matcher(text);
        while(m.find()){
            String name = m.group(1);
            boolean expandXml = name.startsWith("xml:");
            // Removes the 4-character "xml:" prefix before checking for escape.
            if(expandXml) name = name.substring(4);
            boolean escape = name.startsWith("escape:");
            if(escape) name = name.substring(7);
            String val = getProperty(propsMap, name);
            if(val==null) continue; //Unresolvable references are left in place
            if(expandXml){
                try {
                    // If the value parses as XML, its own properties are substituted and it is
                    // added as an element. The placeholder's text then becomes empty. If parsing
                    // fails, the raw value is substituted as text.
                    Element newNode = new AXML(new StringReader(val)).getMyElement();
                    substitutePropertiesInElement(propsMap, newNode);
                    // The new element is appended after all existing children of elem, not at the
                    // position of the text node.
                    AXML.add(elem, newNode);
                    val="";
                } catch (AspireException e) {
                    // not valid XML: substitute the raw value as text
                }
            }
            recurse = recurse || val.contains("${");
            if(escape) val = val.replace("\\", "\\\\");
            doSubstitution(m, val, resultSB);
        }
        m.appendTail(resultSB);
        // The result is trimmed, so leading and trailing whitespace in the text node is lost.
        n.setTextContent(resultSB.toString().trim());
	    // The recursive call re-reads the updated text of the same node.
	    if(recurse) {
	        //textNode values can give xml:NAME=>... XmlNodes that may have nested properties themselves. 
	        //These never trigger a more top-level call so we need to recurse for new nodes in the parent.
	        substitutePropertiesInTextNode(propsMap, elem, n);
	    }
	}
	
	/**
     * Converts a DOM Element of the form &lt;element&gt;...${PROP}...&lt;/element&gt;
     * replacing string sequences like "${PROP}" with the values of the named property in propsMap.
     * @param propsMap A collection of key/value pairs that will be checked first 
     *        when resolving names.  If this object is null, the element is 
     *        returned unchanged.  If it does not have a name matching a ${NAME} 
     *        sequence, then the method will check the system properties for a 
     *        matching name, and then the system environmental variables.
	 * @param elem The element to perform substitutions on.
	 * @return The initial DOM Element object, with substitutions applied to any
	 *         text nodes that contains ${PROP} sequences.
	 */
	public static Element substitutePropertiesInElement(Map<String,String> propsMap, Element elem){
	    // With a null map nothing is substituted, so system properties and environment variables
	    // are not consulted here, unlike in substitutePropertiesInString.
	    if(propsMap==null || elem==null) {
	        //No properties, undefined Object, return the original Object
	        return elem;
	    }
	    
	    //Check all the attributes on this node
	    NamedNodeMap nnm = elem.getAttributes();
	    for(int i = 0; i < nnm.getLength(); i++){
	        Attr a = (Attr)nnm.item(i);
	        String val = a.getValue();
	        if(val.contains("${")) {
	            //This value contains a property, substitute and move on
	            a.setValue(substitutePropertiesInString(propsMap, val));
	        }
	    }
	    
	    //Check all child nodes of this element. For each child text node, substitute 
	    //any properties that it contains.  For each child element node, recurse.
	    Node next;
	    for(Node n = elem.getFirstChild(); n != null; n = next){
	        // The next sibling is taken before processing so the walk continues correctly while
	        // text substitution appends new children.
	        next = n.getNextSibling();
	        switch(n.getNodeType()){
	            // Only text and element children are handled. CDATA sections and comments are left
	            // unchanged.
	            case Node.TEXT_NODE:
	                substitutePropertiesInTextNode(propsMap, elem, n);
	            break;
	            case Node.ELEMENT_NODE:
	                //The element name should never contain replacement sequences.
	                substitutePropertiesInElement(propsMap, (Element)n);
	            break;
	        }
	    }
	    return elem;
	}
	
	/** 
     * Parses Property Element node into a JAVA properties object 
     * If The Path is invalid or the property element doesn't exist a null object will be returned
     * 
     * @param ao AspireObject
     * @param path Path that starts with /
     * @return Java properties Object from the property element
     * @throws AspireException If DXF unable to parse property element
     */
    public static Properties getJDBCProperties(AspireObject ao, String path) throws AspireException {
        // The AspireObject is converted to a DOM and handled by the Element form below.
        return getJDBCProperties(ao.toDom(),path);
    }
     
	   /** 
     * Parses Property Element node into a JAVA properties object 
     * If The Path is invalid or the property element does not exist a null object will be returned
     * 
     * @param el Parent Element containing the property element
     * @param path  Path that starts with /
     * @return Java properties Object from the property element
     * @throws AspireException If DXF unable to parse property element
     */
	public static Properties getJDBCProperties(Element el, String path) throws AspireException {
	    
	    SimpleDigester sd = new SimpleDigester();
	    Properties jdbcProperties = new Properties();
	    sd.push(jdbcProperties);
	    // The path must start with "/". Each property's name attribute and text are passed to
	    // Properties.put as key and value.
	    sd.addFetchArg(path+"/property/@name", 0);
	    sd.addFetchArg(path+"/property", 1);
	    sd.addMethodAtEnd(path+"/property", "put", new Class[]{Object.class, Object.class}); 
	    try{
            sd.parse(el);
        }catch(Exception e){
            // Any parse failure is reported as a single AspireException naming the path.
            throw new AspireException("PropertyUtilities.property-error", "Error parsing %s",path);
        }
        // An empty result is returned as null rather than as empty Properties, so callers must
        // check for null.
        return jdbcProperties.size() > 0 ? jdbcProperties : null;
	}

}
