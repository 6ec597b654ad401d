package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;

import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

public class SimpleDigester implements ContentHandler
{
    public static final int MAX_PARAMS = 15;

    boolean doLogging = false;
    public void setLogging(boolean doLogging)
    {
        this.doLogging = doLogging;
    }

    /**
     * External entities and external DTD loading are turned off on the shared factory. It is only
     * used inside the synchronized fetchSAXParser.
     */
    static SAXParserFactory spf = newSAXParserFactory();

    private static SAXParserFactory newSAXParserFactory()
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
        disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        return factory;
    }

    /**
     * A parser lacking a feature keeps working, just without that setting.
     */
    private static void disableFeature(SAXParserFactory factory, String feature)
    {
        try
        {
            factory.setFeature(feature, false);
        }
        catch (Exception ignore)
        {
            // Feature not supported by this parser implementation
        }
    }
    /**
     * beginRules fire at element start before attributes. endOfBeginRules fire after all
     * attributes. endRules fire at element end with its text. Within one list, rules fire in
     * registration order, and duplicates fire twice.
     */
    HashMap<String, LinkedList<Rule>> beginRules = new HashMap<String, LinkedList<Rule>>();
    HashMap<String, LinkedList<Rule>> endRules = new HashMap<String, LinkedList<Rule>>();
    HashMap<String, LinkedList<Rule>> endOfBeginRules = new HashMap<String, LinkedList<Rule>>();

    LinkedList<Object> stack = new LinkedList<Object>();

    /**
     * Argument slots for the *Arg rules; an index of MAX_PARAMS or more throws
     * ArrayIndexOutOfBoundsException.
     */
    Object[] params = new Object[MAX_PARAMS];

    StringBuffer currentContent = new StringBuffer();
    StringBuffer currentPattern = new StringBuffer();
    /**
     * Holds one entry per open element plus the attribute being handled; more than 100 throws
     * ArrayIndexOutOfBoundsException.
     */
    int[] patternLengthsStack = new int[100];
    int currentPatternStackIndex = 0;

    // Used by capture node-related rules
    boolean captureNodes = false;
    AXML theNode = null;





    /* **********************
     * The XML rule interface
     */
    private void addRule(HashMap<String, LinkedList<Rule>> rulesHash, String pattern, Rule r)
    {
        LinkedList<Rule> ruleList = rulesHash.get(pattern);
        if (ruleList == null)
        {
            ruleList = new LinkedList<Rule>();
            rulesHash.put(pattern, ruleList);
        }
        ruleList.add(r);
    }

    /** Adds a rule to create a new object from the given class */
    public void addObjectCreate(String pattern, Class<?> clazz)
    {
        addRule(beginRules, pattern, new ObjectCreateRule(clazz));
    }

    /** Adds a rule to create a new object from the given class */
    public void addObjectCreateAfterAttributes(String pattern, Class<?> clazz)
    {
        addRule(endOfBeginRules, pattern, new ObjectCreateRule(clazz));
    }

    /** Adds a rule to create a new object from the given class */
    public void addObjectCreateAfterAttributes(String pattern, Class<?> clazz, Class<?>[] argTypes)
    {
        addRule(endOfBeginRules, pattern, new ObjectCreateRule(clazz, argTypes));
    }

    /** Adds a rule to create a new object from the given class */
    public void addObjectCreateAtEnd(String pattern, Class<?> clazz, Class<?>[] argTypes)
    {
        addRule(endRules, pattern, new ObjectCreateRule(clazz, argTypes));
    }

    /** Adds a rule that passes the last object created to a method of the object beneath it on the stack.  The rule means:
     *
     *   PoppedArg = (Object) Stack.pop();
     *   NewTop = Stack.peek();
     *   fetch method NewTop.<methodName>( PoppedArg )
     *   invoke with PoppedArg as argument
     */
    public void addSetNext(String pattern, String methodS)
    {
        addRule(endRules, pattern, new SetNextRule(methodS));
    }

    /** Adds a rule to set PARAMETERS[argNum] to the content of the pattern. */
    public void addFetchArg(String pattern, int argNum)
    {
        addRule(endRules, pattern, new ParamRule(argNum));
    }

    /** Adds a rule to set PARAMETERS[argNum] to obj */
    public void addObjectArg(String pattern, int argNum, Object obj)
    {
        addRule(endOfBeginRules, pattern, new ObjectParamRule(argNum, obj));
    }

    /** Adds a rule to set PARAMETERS[argNum] to obj */
    public void addObjectArgAtBegin(String pattern, int argNum, Object obj)
    {
        addRule(beginRules, pattern, new ObjectParamRule(argNum, obj));
    }

    /** Adds a rule to set PARAMETERS[argNum] to an object from the stack */
    public void addStackArg(String pattern, int argNum)
    {
        addRule(endOfBeginRules, pattern, new StackParamRule(argNum));
    }

    /** Adds a rule to execute a method at the begin of the pattern. */
    public void addMethodAtBegin(String pattern, String methodS, Class<?>[] argTypes)
    {
        addRule(endOfBeginRules, pattern, new MethodRule(methodS, argTypes));
    }

    /** Adds a rule to execute a method at the end of the pattern. */
    public void addMethodAtEnd(String pattern, String methodS, Class<?>[] argTypes)
    {
        addRule(endRules, pattern, new MethodRule(methodS, argTypes));
    }

    /** Adds the necessary rules to fetch the string content of this Xml pattern and pass it as the first argument to the method. */
    public void addFetchStringContent(String pattern, String methodS)
    {
        // Both rules go to endRules in this order, so slot 0 is filled before the method runs.
        addFetchArg(pattern, 0);
        addMethodAtEnd(pattern, methodS, new Class[]{String.class});
    }

    /** Adds the necessary rules to fetch the string content of this Xml pattern and pass it as the first argument to the method. */
    public void addFetchBooleanContent(String pattern, String methodS)
    {
        addFetchArg(pattern, 0);
        addMethodAtEnd(pattern, methodS, new Class<?>[]{Boolean.TYPE});
    }

    /** Adds the necessary rules to fetch the string content of this Xml pattern and pass it as the first argument to the method. */
    public void addFetchIntegerContent(String pattern, String methodS)
    {
        addFetchArg(pattern, 0);
        addMethodAtEnd(pattern, methodS, new Class<?>[]{Integer.TYPE});
    }

    /** Add capture node rules */
    public void addCaptureNode(String pattern, String methodS)
    {
        addRule(beginRules, pattern, new CaptureNodeOnRule());
        addRule(endRules, pattern, new CaptureNodeOffRule(methodS));
    }

    /** Add capture node rules with an arg*/
    public void addCaptureNodeArg(String pattern, int argNum)
    {
        addRule(beginRules, pattern, new CaptureNodeOnRule());
        addRule(endRules, pattern, new CaptureNodeOffParamRule(argNum));
    }




    
    
    
    
    
    
    /* ************************************
     * Factory stuff for doing SAX operations.
     */
    static TransformerFactory tFactory = null;

    static synchronized TransformerHandler getSAXTransformerHandler()
        throws AspireException
    {
        if (tFactory == null)
            tFactory = TransformerFactory.newInstance();
        // The factory is checked for SAX support before the cast.
        if (tFactory.getFeature(javax.xml.transform.sax.SAXTransformerFactory.FEATURE))
        {
            SAXTransformerFactory sFactory = (SAXTransformerFactory)tFactory;
            try
            {
                return sFactory.newTransformerHandler();
            }
            catch (Exception e)
            {
                throw new AspireException("aspire.framework.Utilities.sax-transformer-create-error",
                    "Error attempting to get a new SAXTransformerFactory.");
            }
        }
        throw new AspireException("aspire.framework.Utilities.sax-transformer-unsupported",
            "The installed Java Transformer Factory doesn't appear to support SAX transformations.");
    }

    /** To push parameters like holders and what not, you can just push things directly here, instead of going through the message  */
    public void push(Object obj)
    {
        // The end of the list is the top used by rules, and the first object pushed is what parse
        // returns. Pushing a holder before parsing makes it the result.
        stack.add(obj);
    }

    public Object parse(Element elem)
        throws AspireException
    {
        if (elem == null)
            return null;

        return parse(new DOMSource(elem));
    }

    public Object parse(String uri)
        throws AspireException
    {
        SAXParser parser = fetchSAXParser();
        XMLReader reader;
        try
        {
            reader = parser.getXMLReader();
            // Namespaces are turned on so SAX fills localName, which is what the patterns are
            // built from.
            reader.setFeature("http://xml.org/sax/features/namespaces", true);
        }
        catch (SAXException e)
        {
            throw new AspireException("aspire.framework.SimpleDigester-fetch-SAX parser-error", 
                "Unable to fetch SAX Parser due to SAX Exception raised.");
        }
        return parse(new SAXSource(reader, new InputSource(uri)));
    }

    public Object parse(String uri, XMLFilter filter)
        throws AspireException
    {
        SAXParser parser = fetchSAXParser();
        try
        {
            // As in parse(String), namespaces are turned on so SAX fills localName.
            XMLReader reader = parser.getXMLReader();
            reader.setFeature("http://xml.org/sax/features/namespaces", true);
            filter.setParent(reader);
        }
        catch (SAXException e)
        {
            throw new AspireException("aspire.framework.SimpleDigester-fetch-SAX parser-error", 
                "Unable to fetch SAX Parser due to SAX Exception raised.");
        }
        return parse(new SAXSource(filter, new InputSource(uri)));
    }

    public Object parse(Source source)
        throws AspireException
    {
        SAXResult result = new SAXResult(this); // The "this" is the handler interface
        TransformerHandler unityTransformHandler = getSAXTransformerHandler();
        Transformer unityTransformer = unityTransformHandler.getTransformer();
        try
        {
            // The identity transformer replays any Source, DOM or SAX, as SAX events into this
            // handler.
            unityTransformer.transform(source, result);
        }
        catch (TransformerException e)
        {
            throw new AspireException("aspire.framework.Utilities.digester-transformer-error", e,
                "Simple Digester received an exception error. Look through the stack trace for more details.");
        }

        // The stack is not cleared here, so on a reused instance objects from an earlier parse
        // stay beneath new ones.
        return (stack.size() > 0) ? stack.getFirst() : null;
    }

    /**
     * Synchronized because the shared SAXParserFactory is not guaranteed to be thread-safe.
     */
    public static synchronized SAXParser fetchSAXParser()
        throws AspireException
    {
        try
        {
            return spf.newSAXParser();
        }
        catch (ParserConfigurationException e)
        {
            throw new AspireException("aspire.framework.SimpleDigester-fetch-SAX parser-error", 
                "Unable to fetch SAX Parser due to Parser configuration exception raised.");
        }
        catch (SAXException e)
        {
            throw new AspireException("aspire.framework.SimpleDigester-.fetch-SAX parser-error", 
                "Unable to fetch SAX Parser due to SAX Exception raised.");
        }
    }

    // ------------------------------------------------------------------



    /* ********************************
     * Digester stuff
     */

    void pushXMLNameToPattern(String name)
    {
        // The name length is remembered so the pop can strip it exactly.
        patternLengthsStack[currentPatternStackIndex++] = name.length();
        currentPattern.append("/" + name);
        if (doLogging)
            System.out.println("Pattern: " + currentPattern.toString());
    }

    /** Puts one element off the pattern list */
    void popXMLNameFromPattern()
    {
        int oldLength = patternLengthsStack[--currentPatternStackIndex];
        // Removes the name plus its "/": "/a/bc" with a stored length of 2 becomes "/a".
        currentPattern.setLength(currentPattern.length() - (oldLength + 1));
    }

    /** Executes the rules in the rule hash for the currently set pattern of elements */
    void executeRules(HashMap<String, LinkedList<Rule>> ruleHash)
        throws SAXException
    {
        LinkedList<Rule> rulesList = ruleHash.get(currentPattern.toString());
        if (rulesList != null)
        {
            for (Rule r : rulesList)
            {
                try
                {
                    if (doLogging)
                        System.out.printf("Fire rule:  rule=%s; data=%s\n", r.toString(), currentContent.toString());
                    r.fire(this);
                }
                catch (Exception e)
                {
                    // Wrapping in SAXException unwinds the transform, and parse then rethrows it
                    // as an AspireException.
                    throw new SAXException(
                        String.format("Rule %s returned exception for element %s.",
                        r.toString(),
                        currentPattern.toString()), e);
                }
            }
        }
    }


    /* ************************************
        SAX content handler interface
     *************************************/
    public void characters(char[] ch, int start, int len)
        throws SAXException
    {
        // A parser may split one text run over several calls, so text is appended.
        currentContent.append(ch, start, len);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        // Text is reset at each start and end tag. For <a>x<b/>y</a>, the content seen at the end
        // of "/a" is "y".
        currentContent.setLength(0); // Reset content for this node

        // The pattern is pushed first so begin rules see this element's own path.
        pushXMLNameToPattern(localName);
        executeRules(beginRules);

        if (captureNodes)
        {
            try
            {
                // The first captured element becomes the root node; later ones are pushed beneath
                // the current node.
                if (theNode == null)
                    theNode = new AXML(localName);
                else
                    theNode.push(localName);
            }
            catch (AspireException e)
            {
                throw new SAXException("Error creating AXML for capture node rules.", e);
            }
        }

        if (atts != null)
        {
            for (int i=0; i<atts.getLength(); i++)
            {
                // We need to add, execute, and detach each attribute.  
                // Well do both begin rules and end rules for the attribute
                pushXMLNameToPattern("@" + atts.getLocalName(i));

                executeRules(beginRules);
                executeRules(endOfBeginRules);

                // Append the content
                currentContent.append(atts.getValue(i));
                executeRules(endRules);
                currentContent.setLength(0); // Reset content for this node

                popXMLNameFromPattern();

                // Copy the attribute onto the captured node
                if (captureNodes)
                    theNode.setAttribute(atts.getLocalName(i), atts.getValue(i));
            }
        }
        // Runs after every attribute rule, so it can use arguments those rules set.
        executeRules(endOfBeginRules);
    }

    public void endDocument()
        throws SAXException
    {
        // No-op, necessary for interface
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        // Add the text content to the captured node
        if (captureNodes)
        {
            // Whitespace-only text such as indentation adds no text node.
            if (currentContent.length() > 0 && !StringUtilities.isAllWhiteSpace(currentContent))
                theNode.addTextNode(currentContent.toString());
        }

        // End rules run before the captured node is popped and before content is cleared, so they
        // see this element's text.
        executeRules(endRules);
        
        if (captureNodes)
            theNode.pop();

        currentContent.setLength(0); // Reset content for this node
        popXMLNameFromPattern();
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
        // No-op, necessary for interface
    }

    /**
     * Ignorable whitespace is dropped and never reaches the content.
     */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        // No-op, necessary for interface
    }


    public void processingInstruction(String target, String data) throws SAXException
    {
        // No-op, necessary for interface
    }


    public void setDocumentLocator(Locator locator)
    {
        // No-op, necessary for interface
    }


    public void skippedEntity(String name) throws SAXException {
        // No-op, necessary for interface
    }


    public void startDocument() throws SAXException
    {
        // No-op, necessary for interface
    }


    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        // No-op, necessary for interface
    }
}
