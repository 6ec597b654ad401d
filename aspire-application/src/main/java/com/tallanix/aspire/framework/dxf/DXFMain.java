package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts a DXF template and a matching data document into JavaScript object literals. The
 * template becomes one flat object keyed by unique node name. The data becomes one flat object
 * keyed by indexed path, e.g. "/config[0]/field[1]".
 */
public class DXFMain 
{
   static public String NAMESPACE_URI = "http://www.tallanix.com/DXF/2011";
   /**
    * Shared by all instances and touched only inside the synchronized static methods. Lookups use
    * lower-cased names, so a type registered with upper-case letters is never found.
    */
   static HashMap<String, DXFType> typeMap = new HashMap<String, DXFType>();

   /**
    * Every unique template name this instance has handed out. getUniqueNodeName adds #n suffixes
    * against it, and it is never cleared.
    */
   HashSet<String> templateNameSet = new HashSet<String>();

   /**
    * This static method will register a new DXF type.  Example:
    * 
    * registerType("agent", new DXFAgentType());
    * 
    * If no type instance is given, then this method
    * will attempt to look up the class by assuming that the class follows the
    * naming format com.tallanix.aspire.framework.dxf.DXF{type}Type.
    * 
    * Example:  If a dxf element is encountered in a template with type="agent",
    * then it is assumed that the agent type can be accessed using the class
    * com.tallanix.aspire.framework.dxf.DXFAgentType.
    */
   public synchronized static void registerType(String typeName, DXFType newType) throws AspireException
   {
	  // With no instance given, the class name is derived from the type name. For example,
	  // "longduration" gives DXFLongdurationType and "h1" gives DXFH1Type. The class needs a
	  // public no-argument constructor.
	  if(newType == null)
      {
         String className = "com.tallanix.aspire.framework.dxf.DXF"+ Character.toUpperCase(typeName.charAt(0)) + typeName.substring(1) + "Type";
         
         try
         {
            // get the class
            Class<?> clazz = Class.forName(className);
            
            // make sure the class is a DXFType
            if(!DXFType.class.isAssignableFrom(clazz))
            {
               // This is thrown inside the try, so the catch below rewraps it as
               // DXFMain.no-class-for-type with this exception as the cause.
               throw new AspireException("DXFMain.type-class-not-DXFType", "Found a class for type %s (class=%s) but we are unable to cast the class to the interface com.tallanix.aspire.framework.dxf.DXFType.",typeName, clazz.getName());
            }
            
            // instantiate an instance of the class we found
            newType = (DXFType)clazz.newInstance();
         }
         catch(Exception e)
         {
            throw new AspireException("DXFMain.no-class-for-type", e, "Unable to locate the class for type %s. Type instance was not specified when the type was registered, and no class of the format com.tallanix.aspire.framework.dxf.DXF{type}Type was found.", typeName);
         }
      }
      
      // Replaces any earlier registration under the same name.
      typeMap.put(typeName, newType);
   }

   /**
    * This method is called to find the class which implements the given type.  The method
    * DXFMain.registerType will be called to register that class type.
    * */
   private synchronized static void registerType(String name) throws AspireException
   {
      registerType(name, null);
   }
   
   /**
    * This utility method is used to get the instance of the DXFType class that corresponds
    * to the given node name.  If a DXFType for the node name cannot be found, then the
    * class types for that name will be searched for (see registerType for example of how
    * class is determined).
    * 
    * @return the DXFType instance for the given name
    * @throws AspireException if the class type cannot be found.
    */
   private synchronized static DXFType getOrRegisterType(String name) throws AspireException
   {
      // Attempt to get the type
      DXFType dxfType = typeMap.get(name);
      
      // if the type could not be found, then register it
      if(dxfType == null)
      {
         // Reflection runs only on the first lookup of a name. A failed lookup throws and stores
         // nothing, so the next lookup tries again.
         registerType(name);
      }
      
      // return the DXFType for the given node
      return typeMap.get(name);
   }
   
   /**
    * Comma state shared by every writer of this instance. Each top-level writer resets both flags,
    * so interleaving two outputs on one instance would mix their commas.
    */
   boolean firstNode = true;
   boolean firstPair = true;
   
   /**
    * This public method is used to write the json code for both the dxf template
    * and the dxf data.
    * 
    * @param template the template xml element
    * @param inputData the data xml element
    * @param wOut A java.io.Writer
    * 
    * @throws AspireException
    */
   public void writeJson(Element template, Element inputData, Writer wOut) throws AspireException
   {
      // Create a printwriter from the given writer
      PrintWriter pwOut = new PrintWriter(wOut);
      
      // Write the json template
      writeJsonTemplate("", template, pwOut);
      
      // Write the json data
      writeJsonData(inputData, pwOut);
   }   
   
   /**
    * This utility function will write the template as an unnamed javascript object
    * and close the writer.
    * 
    * @param template the root of the template
    * @param wOut the java.io.Writer where the output will be written
    * @throws AspireException
    */
   public void writeJsonTemplateObject(Element template, Writer wOut) throws AspireException
   {
      PrintWriter pwOut = new PrintWriter(wOut);
      
      // No "var" assignment here, unlike writeJsonTemplate, so the result can be passed as a
      // function argument.
      pwOut.printf("{\n\n");
      
      NodeList nl = template.getChildNodes();
      
      firstNode = true;
      firstPair = true;
      
      for(int i = 0; i < nl.getLength(); ++i) {
         if(nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            writeJsonTemplateNode("", (Element)nl.item(i), pwOut);
      }
      
      pwOut.printf("\n}\n");
      
      // Closing a StringWriter has no effect, so setTemplateAndDataJavaScript can still read its
      // contents.
      pwOut.close();
   }
   
   /**
    * This utility function can be used to write the data xml element as
    * an unnamed javascript object to the given java.io.Writer, which is
    * closed afterwards.
    * 
    * @param inputData the root of the data xml element, may be null
    * @param wOut  the java.io.Writer where the output should be written
    * @throws AspireException
    */
   public void writeJsonDataObject(Element inputData, Writer wOut) throws AspireException
   {
      PrintWriter pwOut = new PrintWriter(wOut);
      
      pwOut.print("{\n");
      
      firstNode = true;
      firstPair = true;
      
      // A null data element yields an empty object.
      if(inputData != null) {
         String nodeName = getSimpleNodeName(inputData);
         // The root always gets index 0, e.g. "/config[0]".
         writeJsonDataRecursive("/"+nodeName + "[0]", inputData, pwOut);
      }
      
      // Finish out the json data
      pwOut.print("\n}\n");
      
      pwOut.close();
   }
   
   /**
    * This method writes the json template xml to the printwriter
    * @param parentPath the parent path of the node being written
    * @param node the node to be written
    * @param out the PrintWriter that the json output is written to
    * @throws AspireException
    */
   private void writeJsonTemplate(String parentPath, Element node, PrintWriter out) throws AspireException
   {
      out.printf("var dxfTemplate = {\n\n");
      
      NodeList nl = node.getChildNodes();
      
      firstNode = true;
      firstPair = true;
      
      for(int i = 0; i < nl.getLength(); ++i) {
         if(nl.item(i).getNodeType() == Node.ELEMENT_NODE)
            writeJsonTemplateNode("", (Element)nl.item(i), out);
      }
      
      out.printf("\n}\n\n\n");
   }
   
   /**
    * Template names with a leading "/" whose data text is to be parsed as XML. This set is filled
    * while the template is written, so on one instance the template must be written before the
    * data.
    */
   HashSet<String> escapedValueNodes = new HashSet<String>();
   
   /**
    * This method outputs the json template xml elements as a javascript object
    * @param node the node to be written
    * @param out the PrintWriter that the json output is written to
    * @throws AspireException
    */
   protected void writeJsonTemplateNode(String parentPath, Element node, PrintWriter out) throws AspireException
   {
      // When the parent listed its children it already fixed this name, so the cached name is
      // returned here.
      String fullNodeName = getUniqueNodeName(parentPath, node) ;
      String type;
      
      // Entries are siblings in one flat object. Children are written after their parent's closing
      // brace, not nested inside it.
      if(!firstNode)
         out.printf(",\n\n");
      
      firstNode = false;
      out.printf("\"%s\" : {\n", jsonEncode(fullNodeName));
      
      String simpleNodeName = getSimpleNodeName(node);
      
      // Pair commas restart for this entry, and "type" is always its first pair.
      firstPair = true;
      
      // Get type specified by user
      type = node.getAttribute("type");
      if(type != null && type.trim().length() == 0)
         type = null;
      
      // If type was not specified by user and this is a DXF node then 
      // if this is not a content node then use the node name as the type.
      if(type == null && simpleNodeName.startsWith("dxf:") && !simpleNodeName.equalsIgnoreCase("dxf:content"))
      {
         // Strips the four-character "dxf:" prefix, so "dxf:boolean" becomes "boolean".
         // dxf:content and non-DXF elements fall through to "parent".
         type = simpleNodeName.substring(4);
      }
      
      // If this is still null then set the type to parent.
      if(type == null)
         type = "parent";
      
      // Lower-cased before lookup, so type="Boolean" and type="boolean" resolve to the same class.
      type = type.toLowerCase();
      
      // add name value pair for the node type
      writeNameValuePair("type", type, out);
      
      // Fetch the DXF Type
      DXFType dxfType = getOrRegisterType(type);
      
      // Determine whether the content of this field should be escaped
      String escapeValue = node.getAttribute("escapeValue");
      
      if(escapeValue != null && escapeValue.trim().length() == 0)
         escapeValue = null;
      
      // Only "true", in any case, enables escaping. The attribute text is written as given, e.g.
      // "TRUE".
      if(StringUtilities.equalsIgnoreCase(escapeValue, "true"))
      {
         writeNameValuePair("escapeValue", escapeValue, out);
         
         // Stored with a leading "/" to compare against data paths once their [n] indices are
         // removed.
         escapedValueNodes.add("/"+fullNodeName);
      }
      
      // let the type write it's properties
      boolean allowsChildren = dxfType.writeTemplate(this, node, out, fullNodeName);
      
      // if this field cannot have children then write it's final } and return
      if(!allowsChildren)
      {
         // Closes the entry without a children list. Nested elements of this node are never
         // written as entries.
         out.printf("\n}");
         return;
      }
      
      NodeList nl = node.getChildNodes();
      
      boolean hasChildren = false;
      
      // Child names extend this node's unique name, e.g. "dxf:category" becomes the prefix of
      // "dxf:category/field".
      String myPath = fullNodeName + "/";
      
      for(int i = 0; i < nl.getLength(); ++i)
      {
         Node child = nl.item(i);
         
         // Help elements are left out because writeHelpNode already emitted their text as the
         // "help" pair.
         if(child.getNodeType() == Node.ELEMENT_NODE && !isHelpNode((Element)child))
         {
            // Naming children here, before recursion, fixes the sibling order of suffixes: the
            // second child named "field" becomes "…/field#1".
            String childName = getUniqueNodeName(myPath, (Element)child);
            
            if(!hasChildren)
            {
               if(!firstPair)
                  out.printf(",\n");
               
               firstPair = false;
               
               // The array opens only at the first real child, so a node whose only children are
               // help elements gets no "children" pair.
               out.printf("  \"children\" : [\"%s\"", jsonEncode(childName));
               
               hasChildren = true;
            }
            else
               out.printf(", \"%s\"", jsonEncode(childName));
         }
      }
      
      if(hasChildren)
         out.printf("]");
      
      out.printf("\n}");
      
      // This second pass writes each child as its own entry, after this entry is closed.
      for(int i = 0; i < nl.getLength(); ++i)
      {
         if(nl.item(i).getNodeType() == Node.ELEMENT_NODE && !isHelpNode((Element)nl.item(i)))
            writeJsonTemplateNode(myPath, (Element)nl.item(i), out);
      }
   }
   
   protected String getUniqueNodeName(String parentPath, Element node)
   {
      // The name is cached on the DOM node so the listing pass and the recursive pass agree.
      // Without the cache, the second call would find the name taken and add a suffix. The cache
      // stays on the element after this instance is gone.
      if(node.getUserData("name") != null)
         return (String)node.getUserData("name");
      
      String resultName = parentPath + getSimpleNodeName(node);
      String tmpName = resultName;
      
      // For example, a third "field" tries "field" and "field#1", then takes "field#2".
      int cnt = 0;
      
      // Duplicate names get a "#1", "#2", ... suffix
      while(templateNameSet.contains(tmpName))
         tmpName = resultName + "#" + (++cnt);
      
      templateNameSet.add(tmpName);
      node.setUserData("name", tmpName, null);
      
      return tmpName;
   }
   
   /**
    * Construct a json object from the data element brought in by the user
    * @param node the data element
    * @param out Printwriter instance
    */
   private void writeJsonData(Node node, PrintWriter out)
   {
      String nodeName;
      
      // Casts to Element, so unlike writeJsonDataObject this needs a non-null element.
      nodeName = getSimpleNodeName((Element)node);
      
      out.print("var dxfData = {\n");
      
      firstNode = true;
      firstPair = true;
      
      writeJsonDataRecursive("/"+nodeName + "[0]", node, out);
      
      // Finish out the json data
      out.print("\n}\n\n");
   }
   
   /**
    * This recursive method is used to write out the sub-nodes and name-value
    * pairs of a DXF node in the json data.  Children are named using the
    * following format:
    * 
    *   "/dxf:template[0]/dxf:category[n]/my-custom-node[m]"
    *   
    * where 'n' is a 0-relative index that ranges from 0 to the <node-name>#count
    * property (see count below), and 'm' is a similarly defined index for 
    * subnodes nested under a category.
    * 
    * The count property is also written for each distinct child node name.  It
    * holds the total number of child nodes with that name.
    * 
    * @param parentPath the json path up to the parent node
    * @param node the node to output in json format
    * @param out the PrintWriter where json output is written (as sent in from user)
    * */
   private void writeJsonDataRecursive(String parentPath, Node node, PrintWriter out)
   {
      // Go through the children
      NodeList children = node.getChildNodes();
      
      // A node is a value node only if it has no element children. Text lying beside element
      // children is never written.
      boolean hasElements = false;
      
      for(int i = 0; i < children.getLength(); ++i) 
      {
         if(children.item(i).getNodeType() == Node.ELEMENT_NODE) 
         {
            hasElements = true;
            break;
         }
      }
      
      if(hasElements)
      {
         HashMap<String, Integer> childrenMap = new HashMap<String, Integer>();
         
         // Determine how many of each child there are
         for(int i = 0; i < children.getLength(); ++i)
         {
            if(children.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
               Element child = (Element)children.item(i);
               
               String childName = getSimpleNodeName(child);
               
               // index holds the last index used for this name: 0 for the first, then 1, 2, and so
               // on. The count written below is index + 1.
               Integer index = childrenMap.get(childName);
               
               if(index == null)
                  index = 0;
               else
                  index = index + 1;
                     
               childrenMap.put(childName, index);
               
               // Other names do not affect numbering: siblings a, b, a become a[0], b[0], a[1].
               writeJsonDataRecursive(String.format("%s/%s[%d]", parentPath, childName, index), child, out);
            }
         }
         
         // Write out the number of each child
         for(Map.Entry<String, Integer> entry : childrenMap.entrySet())
         {
            // Counts are written after all child pairs, in HashMap order. For example, three
            // <item> children give "…/item#count" : 3 as a number.
            writeNameValuePair(String.format("%s/%s#count", parentPath, entry.getKey()), entry.getValue() + 1, out);
         }
      }
      else
      {
         // Value node
         String content = node.getTextContent();
         
         // Whitespace-only text writes nothing, so an empty element appears only through its
         // attributes.
         if(content != null && content.trim().length() > 0)
         {
            // Remove any leading or trailing white space
            content = content.trim();
            
            // The lookup strips indices, so every repetition of an escaped template node is
            // parsed.
            if(hasEscapedValue(parentPath))
            {
               try
               {
                  // Create a new XML to parse the content
                  AXML xml = new AXML("parent");
                  // The parsed root is added under a "parent" element and so becomes a child of
                  // path P. For example, "<a>1</a>" writes "P/a[0]" : "1" and "P/a#count" : 1.
                  xml.add(new AXML(new StringReader(content)).getMyElement());
                  
                  writeJsonDataRecursive(parentPath, xml.getMyElement(), out);
               }
               catch (AspireException e)
               {
                  // If parsing throws AspireException, the trimmed text is written as a plain
                  // value.
                  writeNameValuePair(parentPath, content, out);
               }
            }
            else
            {
               writeNameValuePair(parentPath, content, out);
            }
         }
      }
      
      // Write out attributes
      if(!node.hasAttributes())
         return;
      
      // Attributes are written for every node, including nodes with element children, as
      // "path/@name".
      NamedNodeMap nnMap = node.getAttributes();
      
      for(int i = 0; i < nnMap.getLength(); ++i)
      {
         Attr attr = (Attr)nnMap.item(i);
         
         writeNameValuePair(String.format("%s/@%s", parentPath, attr.getName()), attr.getValue(), out);
      }
   }
   
   /**
    * This utility function determines whether or not a JSON path is an escaped value node.
    */
   private boolean hasEscapedValue(String parentPath)
   {
      // Remove indices:  "/node[1]/content[0]/sub-node" => "/node/content/sub-node"
      return escapedValueNodes.contains(parentPath.replaceAll("\\[[0-9]*\\]", ""));
   }
   
   /**
    * Writes a name-value pair in the json structure
    * 
    * @param name the name in the name-value pair
    * @param value  the value of the corresponding name
    * @param out the PrintWriter to write to
    */
   public void writeNameValuePair(String name, Object value, PrintWriter out) 
   {  
      // Null and empty strings write nothing, not even a comma, so callers can attempt optional
      // pairs unconditionally.
      if(value == null)
         return;
      
      if(value instanceof String && ((String)value).length() == 0)
         return;
      
      // A comma goes before each pair except the first in the current object, which firstPair
      // tracks.
      if(!firstPair)
         out.printf(",\n");
      
      firstPair = false;
      
      out.printf("  \"%s\" : ", jsonEncode(name));
      
      String valueMarker = "";
      
      // Only strings are quoted and encoded. Boolean, Integer and Long values print via toString
      // as bare JSON literals, e.g. true or 42.
      if(value instanceof String)
      {
         valueMarker = "\"";
         value = jsonEncode((String)value);
      }
      out.printf("%s%s%s", valueMarker, value.toString(), valueMarker);   
   }
   
   /**
    * This utility method can be used to write either a required or optional
    * string attribute with the given name.
    * @param elem the element to check for the attribute
    * @param attributeName the name of the attribute to check for
    * @param out the PrintWriter where the name-value pair is to be written
    * @param isOptional when this is true, nothing is written if the attribute is
    *                 not found.  When this value is false, an empty string is
    *                 written if the attribute is not found
    */
   public void writeStringAttribute(Element elem, String attributeName, PrintWriter out, boolean isOptional)
   {
      String value = elem.getAttribute(attributeName);
      
      if(value != null && value.length() > 0)
         writeNameValuePair(attributeName, value, out);
      else if(!isOptional)
      {
         // writeNameValuePair skips empty strings, so the empty pair is written here
         if(!firstPair)
            out.printf(",\n");
         
         firstPair = false;
         out.printf("  \"%s\" : \"\"", jsonEncode(attributeName));
      }
   }
   
   /**
    * This utility method can be used to write either a required or optional
    * boolean attribute with the given name.  The boolean value in the
    * template is checked to make sure that it is valid, and if not an
    * AspireException is thrown.
    * 
    * @param elem the element to check for the attribute
    * @param attributeName the name of the attribute to check for
    * @param out the PrintWriter where the name-value pair is to be written
    * @param isOptional when this is true, nothing is written if the attribute is
    *                 not found.  When this value is false, an false value is
    *                 written if the attribute is not found
    * @throws AspireException 
    */
   public void writeBooleanAttribute(Element elem, String attributeName, PrintWriter out, boolean isOptional) throws AspireException
   {
      String value = elem.getAttribute(attributeName);
      
      // The value is trimmed and lower-cased first, so " TRUE " is accepted.
      if(value != null && value.trim().length() > 0)
      {
         value = value.trim().toLowerCase();
         
         if(!value.equals("true") && !value.equals("false"))
            throw new AspireException("DXFMain.boolean-attribute-not-boolean", "Value specified to the @%s attribute was \"%s\", which is neither \"true\" or \"false\".", attributeName, value);
         
         // Written as a Boolean, so the JSON value is unquoted.
         writeNameValuePair(attributeName, value.equals("true"), out);
      }
      else if(!isOptional)
         writeNameValuePair(attributeName, false, out);
   }
   
   /**
    * This utility method can be used to write either a required or optional
    * integer attribute with the given name.  The integer value in the
    * template is checked to make sure that it is a valid integer, and if not an
    * AspireException is thrown.
    * 
    * @param elem the element to check for the attribute
    * @param attributeName the name of the attribute to check for
    * @param out the PrintWriter where the name-value pair is to be written
    * @param isOptional when this is true, nothing is written if the attribute is
    *                 not found.  When this value is false, a 0 value is
    *                 written if the attribute is not found
    * @throws AspireException 
    */
   public void writeIntegerAttribute(Element elem, String attributeName, PrintWriter out, boolean isOptional) throws AspireException
   {
      String value = elem.getAttribute(attributeName);
      
      if(StringUtilities.isEmpty(value))
      {
         if(!isOptional)
            writeNameValuePair(attributeName, 0, out);
         return;
      }
      
      // Accept all digits, optionally preceded by a minus sign
      if(!(StringUtilities.isAllDigits(value) || (value.length() > 1 && value.charAt(0) == '-' && StringUtilities.isAllDigits(value.substring(1)))))
         throw new AspireException("DXFMain.integer-attribute-not-integer", "Value specified to the @%s attribute was \"%s\", which is not an integer.", attributeName, value);

      // For example, "-12" is written as the number -12. A lone "-" fails the length check above.
      writeNameValuePair(attributeName, Integer.parseInt(value), out);
   }
   
   /**
    * This utility method can be used to write either a required or optional
    * long attribute with the given name.  The long value in the
    * template is checked to make sure that it is a valid long, and if not an
    * AspireException is thrown.
    * 
    * @param elem the element to check for the attribute
    * @param attributeName the name of the attribute to check for
    * @param out the PrintWriter where the name-value pair is to be written
    * @param isOptional when this is true, nothing is written if the attribute is
    *                 not found.  When this value is false, a 0 value is
    *                 written if the attribute is not found
    * @throws AspireException 
    */
   public void writeLongAttribute(Element elem, String attributeName, PrintWriter out, boolean isOptional) throws AspireException
   {
      String value = elem.getAttribute(attributeName);
      
      if(StringUtilities.isEmpty(value))
      {
         if(!isOptional)
            writeNameValuePair(attributeName, 0, out);
         return;
      }
      
      // Accept all digits, optionally preceded by a minus sign
      if(!(StringUtilities.isAllDigits(value) || (value.length() > 1 && value.charAt(0) == '-' && StringUtilities.isAllDigits(value.substring(1)))))
         throw new AspireException("DXFMain.long-attribute-not-long", "Value specified to the @%s attribute was \"%s\", which is not a long.", attributeName, value);

      // This uses the same check as the integer case, but parsing as a long accepts values beyond
      // the int range.
      writeNameValuePair(attributeName, Long.parseLong(value), out);
   }
   
   /**
    * This method writes out a name-value pair for the default value attribute in the json template
    * 
    * @param elem the element to check for the default attribute 
    * @param out the printwriter where to write out the default
    */
   public void writeDefault(Element elem,  PrintWriter out)
   {
      String dflt = elem.getAttribute("default");
      
      // Blank defaults write nothing. Non-blank defaults are written as strings, without trimming.
      if(dflt != null && dflt.trim().length() > 0)
         writeNameValuePair("default", dflt, out);
   }
   
   /**
    * This method escapes value strings so the json data is correctly formatted.
    * Backslashes, quotes, control characters, line separators and the HTML
    * characters &lt;, &gt; and &amp; are escaped.
    * 
    * @param value  the value to escape
    */
   public static String jsonEncode(String value)
   {
      // value must not be null. The extra 16 characters of capacity leave room for escapes.
      StringBuilder sb = new StringBuilder(value.length() + 16);
      
      for(int i = 0; i < value.length(); ++i)
      {
         char c = value.charAt(i);
         
         switch(c)
         {
            case '\\': sb.append("\\\\"); break;
            case '"':  sb.append("\\\""); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '\b': sb.append("\\b"); break;
            case '\f': sb.append("\\f"); break;
            default:
               if(c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == '\u2028' || c == '\u2029')
                  sb.append(String.format("\\u%04x", (int)c));
               else
                  sb.append(c);
         }
      }
      
      return sb.toString();
   }
   
   /**
    * This utility method is used throughout the code so we have a single
    * place to modify the naming of json data and template node structure.
    */
   private String getSimpleNodeName(Element node)
   {
      String nameSpaceURI = node.getNamespaceURI();
      String resultName = null;
      
      // Any prefix bound to the DXF namespace becomes "dxf:", so names match whatever prefix a
      // document uses.
      if(nameSpaceURI != null && nameSpaceURI.equals(NAMESPACE_URI))
      {
         // dxf:attribute nodes take the "@name" form that data attribute paths also use.
         if(node.getLocalName().equals("attribute"))
            resultName = "@" + node.getAttribute("name");
         else
            resultName = "dxf:" + node.getLocalName();
      }
      else
      {
         // Non-DXF elements keep their qualified tag name, prefix included.
         resultName = node.getTagName();
      }
      
      return resultName;
   }
   
   /**
    * This utility method returns true if the given element is a DXF style help node.
    */
   private boolean isHelpNode(Element node)
   {
      String nameSpaceURI = node.getNamespaceURI();
      
      return nameSpaceURI != null && nameSpaceURI.equals(NAMESPACE_URI) && node.getLocalName().equals("help");
   }
   
   /**
    * This utility method checks for a help descendant node and if it is found the help text is written.
    */
   protected void writeHelpNode(Element elem, PrintWriter out)
   {
      // Searches all descendants, not only direct children, and takes the first dxf:help in
      // document order.
      NodeList nl = elem.getElementsByTagNameNS(DXFMain.NAMESPACE_URI, "help");
      
      String help = null;
      
      if(nl.getLength() > 0)
         help = nl.item(0).getTextContent();
      
      // Help text is written untrimmed, and a blank help element writes nothing.
      if(help != null && help.trim().length() > 0)
         writeNameValuePair("help", help, out);
   }
   
   /**
    * This method reads a template file and a data file and writes the
    * json template and data to the output file.
    */
   public static void main(String[] args) throws Exception
   {
      DXFMain dxfMain = new DXFMain();
      
      // Expects the template, data and output file paths, in that order.
      if(args.length < 3)
      {
         System.out.println("usage:  java DXFMain <template-file> <data-file> <output-file>");
         return;
      }
      
      AXML templateXml = new AXML(new File(args[0]));
      AXML dataXml = new AXML(new File(args[1]));
      
      // The output file is written as UTF-8.
      Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(args[2]), "UTF-8"));
      
      dxfMain.writeJson(templateXml.getMyElement(), dataXml.getMyElement(), out);
      
      out.close();
   }
   

   /**
    * This utility method can be used to get a string which
    * will make a call to the dxf javascript function called
    * setTemplateAndData, which will set the data and template
    * in the dxf editor.
    * 
    * @param form form name on page
    * @param template template Element
    * @param data data Element
    * @return call to the dxf javascript function setTemplateAndData
    * @throws AspireException 
    */
   public static String setTemplateAndDataJavaScript(String form, Element template, Element data) throws AspireException
   {
      // A fresh instance starts with an empty templateNameSet and escapedValueNodes. The template
      // is written first so that escapedValueNodes is filled before the data.
      DXFMain dxf = new DXFMain();
      StringWriter swTemplate = new StringWriter(1000);
      StringWriter swData = new StringWriter(1000);
      
      dxf.writeJsonTemplateObject(template, swTemplate);
      dxf.writeJsonDataObject(data, swData);
      
      // The form name is encoded, and since jsonEncode escapes ', it cannot close the quoted
      // argument.
      return String.format("setTemplateAndData('%s',%s,%s)", jsonEncode(form), swTemplate, swData);
   }
}
