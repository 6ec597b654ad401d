/*
 * Wraps a DOM element as a "current element" and provides short helpers to build, query, load and
 * serialize XML around it. Instances come from a new root name, a URI, a file, a reader or an
 * existing element. Instance methods delegate to static counterparts that take the element
 * explicitly, and push and pop keep a stack so callers can descend into a child and later return.
 * Parsing and serializing use class-wide DOM Load-and-Save implementations and a shared
 * TransformerFactory, which initializeDOM sets up once on first use. Loading into an element and
 * writing out both run an identity Transformer, and the write path can route SAX events through a
 * pretty-print filter.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The AXML is a wrapper for Elements in the Document Object Model.  It cuts back on verbosity and stores the current
 * element for a set of functions that process its sub elements.
 *
 */
public class AXML {

	
	/**
	 * Null until initializeDOM succeeds; it is assigned after domImpl and domLsImpl, so callers
	 * test only this volatile field to know the other two are ready.
	 */
	static volatile DOMImplementationRegistry domRegistry = null;
	static DOMImplementation domImpl = null;
	/**
	 * Load-and-Save implementation behind every parser, input, serializer and output created in
	 * this class.
	 */
	static DOMImplementationLS domLsImpl = null;
	/**
	 * Shared by the identity Transformer and the SAX TransformerHandler; the getters that use it
	 * are synchronized on the class.
	 */
	static TransformerFactory tFactory = TransformerFactory.newInstance();
	/**
	 * Created on the first push; holds the elements to return to, with the most recent at the end.
	 */
	LinkedList<Element> myElementStack = null;
	/**
	 * The element that the instance-level add, get, setText, attribute and write methods act on.
	 */
	Element myElement = null;
	/**
	 * Set only by the constructors that create or parse a whole document; the Element constructor
	 * leaves it null.
	 */
	Document myDoc = null;
	/**
	 * Bookmark set by mark and read by getMark; push and pop leave it untouched.
	 */
	Element markElement = null;
	/**
	 * When non-null, the instance loadXML parses through XMLReaderForLocalDTD with this directory
	 * instead of a plain reader.
	 */
	String localResourceDir = null;

	
	/**
	 * Creates an empty document whose root element is named docElementName and makes that root the
	 * current element.
	 */
	public AXML(String docElementName) throws AspireException {
		if (domRegistry==null) {
			initializeDOM();
		}
		Document doc = domImpl.createDocument(null, docElementName, null);
		myDoc = doc;
		myElement = doc.getDocumentElement();
	}
	
	public AXML(URI uri) throws AspireException {
		if (domRegistry==null) {
			initializeDOM();
		}
		// Uses the filtered parser without the external-entity settings that are applied to reader
		// and string input; parse failures propagate as the parser's unchecked DOM exceptions
		// rather than AspireException.
		Document doc = getLSParser().parseURI(uri.toString());
		myDoc = doc;
		myElement = doc.getDocumentElement();
	}

	public AXML(File f) throws AspireException {
		// A directory is rejected before the DOM is initialized or any parse is attempted.
		if (f.isDirectory()==true) {
			throw new AspireException("aspire.framework.AXML.file-is-directory", "The XML file specified (%s) is actually a directory, not a file.", f.getAbsolutePath());
		}
		if (domRegistry==null) {
			initializeDOM();
		}
		try {
			Document doc = getLSParser().parseURI(f.toURI().toString());
			myDoc = doc;
			myElement = doc.getDocumentElement();
		} catch(Exception e) {
			throw new AspireException("aspire.framework.AXML.file-parse-error", e, "Exception whilst initializing AXML from file (%s)", f.getAbsolutePath());
		}
	}

	public AXML(Reader inReader) throws AspireException {
		if (domRegistry==null) {
			initializeDOM();
		}
		LSInput lsi = getLSInput();
		lsi.setCharacterStream(inReader);
		try {
			// Reader input is parsed with external general and parameter entities and external DTD
			// loading turned off, as far as the parser accepts those settings.
			Document doc = getLSParserWithoutExternalEntities().parse(lsi);
			myDoc = doc;
			myElement = doc.getDocumentElement();
		} catch(Exception e) {
			throw new AspireException("aspire.framework.AXML.construct-xml-with-reader-error", e, "Exception whilst initializing AXML from reader.");
		} finally {
    		try {
				inReader.close();
			} catch (IOException e) {
				throw new AspireException("aspire.framework.AXML.construct-xml-with-reader-close-error", e, "Unable to close the reader when initializing an AXML.");				
			}
 		}
	}
	
	/**
	 * Wraps elem in place without copying it, so edits through this instance change elem's own
	 * document.
	 */
	public AXML(Element elem) throws AspireException {
		if (domRegistry==null) {
			initializeDOM();
		}
		myElement = elem;
	}
	
	
	/**
	 * Parses into the current element and uses any directory set earlier by setLocalResourceDir.
	 */
	public void loadXML(Reader inReader) throws AspireException {
		loadXML(getMyElement(), inReader, localResourceDir);
	}
	
	/**
	 * Parses the reader's XML and appends the result under elem by running it through an identity
	 * transform into a DOMResult that targets elem; existing children of elem are kept.
	 */
	public static void loadXML(Element elem, Reader inReader, String localResourceDir) throws AspireException {
		if (domRegistry==null) {
			initializeDOM();
		}
		SAXSource source = null;
		// Without a resource directory, a plain SAX reader is used with external general and
		// parameter entities and external DTD loading turned off where the reader allows it.
		if (localResourceDir==null) {
			XMLReader xmlReader;
			try {
				xmlReader = XMLReaderFactory.createXMLReader();
			} catch (Exception e) {
				throw new AspireException("AXML.create-xml-reader", e, "Unable to create the XML Reader necessary to parse the XML.");
			}
			setReaderFeature(xmlReader, "http://xml.org/sax/features/external-general-entities", false);
			setReaderFeature(xmlReader, "http://xml.org/sax/features/external-parameter-entities", false);
			setReaderFeature(xmlReader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			source = new SAXSource(xmlReader, new InputSource(inReader));
		} else {
			// With a directory, parsing goes through XMLReaderForLocalDTD wrapped around a default
			// reader, and only external general entities are turned off on that parent.
			XMLReaderForLocalDTD xmlReader = new XMLReaderForLocalDTD(localResourceDir);
			try {
				XMLReader parentReader = XMLReaderFactory.createXMLReader();
				setReaderFeature(parentReader, "http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setParent(parentReader);
			} catch (Exception e) {
				throw new AspireException("AXML.create-xml-reader", e, "Unable to create the XML Reader necessary to resolve local resources. The local resource directory = \"%s\"", localResourceDir);
			}
			source = new SAXSource(xmlReader, new InputSource(inReader));
		}
		DOMResult result = new DOMResult(elem);
		try {
			// Each call gets a new identity Transformer, because Transformer instances are not
			// meant to be shared across threads.
			Transformer unityTransformer = getUnityTransformer();
			unityTransformer.transform(source, result);
		} catch (Exception e) {
			throw new AspireException("AXML.load-xml-with-unity-transformer", e, "Unable to read in XML from a reader to an element using the unity transformer. Element node=%s", elem.getNodeName() );
		}
		// The reader is closed only after the transform returns; an exception from the transform
		// leaves the method before this point.
		try {
			inReader.close();
		} catch (IOException e) {
			throw new AspireException("aspire.framework.AXML.construct-xml-with-reader-close-error", e, "Unable to close the reader when initializing an AXML.");				
		}
	}

	public void setLocalResourceDir(String localResourceDir) {
		this.localResourceDir = localResourceDir;
	}
	

	/**
	 * Replaces the current element without touching the push stack or the mark.
	 */
	public void initialize(Element myElement) {
		setMyElement(myElement);
	}

	
	/**
	 * Parses a complete XML string into a new document with the same external-entity settings as
	 * the Reader constructor and returns its root element; on failure the string is included in
	 * the error message.
	 */
	public static Element stringToDom(String xmlString) throws AspireException {
		if (domRegistry==null) {
			initializeDOM();
		}
		LSInput lsi = getLSInput();
		Reader inReader = new StringReader(xmlString);
		lsi.setCharacterStream(inReader);
		Document doc;
		try {
			doc = getLSParserWithoutExternalEntities().parse(lsi);
		} catch (Exception e) {
			throw new AspireException("aspire.framework.AXML.parse-error", e, "Unable to parse xml: %s", xmlString);
		}
		try {
			inReader.close();
		} catch (IOException e) {
			throw new AspireException("aspire.framework.AXML.construct-xml-with-reader-close-error", e, "Unable to close the reader when initializing an AXML.");				
		}
		return doc.getDocumentElement();
	}

	public static AXML newInstanceFrom(AXML xml) throws AspireException {
		return newInstanceFrom(xml.getMyElement());
	}

	/**
	 * Deep-copies elem into a new document where the copy becomes the root, so the returned
	 * instance is independent of the source tree.
	 */
	public static AXML newInstanceFrom(Element elem) throws AspireException {
		if (domRegistry==null) {
			initializeDOM();
		}
		// All-null arguments give a document with no root element, which leaves room to append the
		// imported copy as the root.
		Document doc = domImpl.createDocument(null, null, null);
		Element importedElem = (Element) doc.importNode(elem, true);
		doc.appendChild(importedElem);
		return (new AXML(importedElem));
	}
	
	/**
	 * Synchronized and re-checked inside so that concurrent first callers initialize only once;
	 * the unsynchronized null checks in callers depend on domRegistry being written last.
	 */
	static synchronized void initializeDOM( ) throws AspireException{
		if (domRegistry!=null) {
			// Another thread beat us to it...
			return;	
		}
		try {
			DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
			domImpl = registry.getDOMImplementation( "XML 3.0" );
			if (domImpl==null) {
				throw new AspireException("aspire.framework.AXML.cant-get-dom-implementation", "Unable to get DOM implementation with 'XML 3.0' features");
			}
			domLsImpl = (DOMImplementationLS) registry.getDOMImplementation( "LS" );
			if (domLsImpl==null) {
				throw new AspireException("aspire.framework.AXML.cant-get-lsdom-implementation", "Unable to get DOM implementation with 'LS' features for Load and Store Parsing / Serializing");
			}
			// Published last, because callers treat a non-null domRegistry as proof that both
			// implementations are set.
			domRegistry = registry;
		} catch (Exception e) {
			throw new AspireException("aspire.framework.AXML.cant-initialize-dom-registry", e);
		}
	}
	
	/**
	 * One filter instance is attached to every parser built by getLSParser.
	 */
	static FilterWhiteSpace fwsFilter = new FilterWhiteSpace();
	
	/**
	 * Needs initializeDOM to have run, since it dereferences domLsImpl; the same holds for the
	 * other synchronized factory getters below.
	 */
	static synchronized LSParser getLSParser() {
		LSParser lsp = domLsImpl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
		lsp.setFilter(fwsFilter);
		return lsp;
	}
	
	/**
	 * Starts from the filtered parser and switches off each external-loading parameter that the
	 * configuration accepts; disableParameter skips unsupported names silently.
	 */
	private static LSParser getLSParserWithoutExternalEntities() {
		LSParser lsp = getLSParser();
		DOMConfiguration config = lsp.getDomConfig();
		disableParameter(config, "http://xml.org/sax/features/external-general-entities");
		disableParameter(config, "http://xml.org/sax/features/external-parameter-entities");
		disableParameter(config, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		return lsp;
	}
	
	private static void disableParameter(DOMConfiguration config, String name) {
		if (config.canSetParameter(name, Boolean.FALSE)) {
			config.setParameter(name, Boolean.FALSE);
		}
	}
	
	/**
	 * Unrecognized or unsupported features are ignored, and the reader then keeps its default for
	 * that feature.
	 */
	private static void setReaderFeature(XMLReader reader, String name, boolean value) {
		try {
			reader.setFeature(name, value);
		} catch (SAXException e) {
			// Feature not supported by this reader
		}
	}
	
	static synchronized LSInput getLSInput() {
		return domLsImpl.createLSInput();
	}
	
	static synchronized LSSerializer getLSSerializer() {
		return domLsImpl.createLSSerializer();
	}
	
	static synchronized LSOutput getLSOutput() {
		return domLsImpl.createLSOutput();
	}
	
	static synchronized Transformer getUnityTransformer() throws TransformerConfigurationException {
		return tFactory.newTransformer();
	}
	
	/**
	 * Casts the shared factory, so callers should first check SAXTransformerFactory.FEATURE, as
	 * write does.
	 */
	static synchronized TransformerHandler getSAXTransformHandler() throws TransformerConfigurationException {
		SAXTransformerFactory sFactory = (SAXTransformerFactory) tFactory;
		return sFactory.newTransformerHandler();
	}
	
	public Element getMyElement() {
		return myElement;
	}

	public void setMyElement(Element myElement) {
		this.myElement = myElement;
	}
	
	/**
	 * Saves the current element on the stack, makes newMyElement current and returns it for
	 * chaining.
	 */
	public Element push(Element newMyElement) {
		if (myElementStack==null) {
			myElementStack = new LinkedList<Element>();
		}
		myElementStack.addLast(myElement);
		myElement = newMyElement;
		return newMyElement;
	}
	
	/**
	 * Appends a new child named subElementName to the current element and descends into it.
	 */
	public Element push(String subElementName) {
		return push(add(subElementName));
	}
	
	/**
	 * Returns the element being left and restores the last pushed one. If no stack was ever
	 * created, it returns the current element unchanged. Once every push has been popped, a
	 * further pop throws NoSuchElementException from the empty list.
	 */
	public Element pop() {
		Element saveElem = myElement;
		if (myElementStack!=null) {
			myElement = myElementStack.removeLast();
		}
		return saveElem;
	}
	
	/**
	 * Unwinds to the element that was current before the first push, for example root, push a,
	 * push b, popAll leaves root. It then drops the stack, so later pops change nothing until the
	 * next push.
	 */
	public void popAll() {
		while ((myElementStack!=null) && (myElementStack.size()>0)) {
			myElement = myElementStack.removeLast();
		}
		myElementStack = null;
	}
	
	
	public Element mark(Element element) {
		markElement = element;
		return element;
	}
	
	public Element getMark() {
		return markElement;
	}
	
	@Override
	public String toString() {
		return toString(myElement, false);
	}
	
	public String toString(boolean pretty) {
		return toString(myElement, pretty);
	}
	
	public static String toString(Element elem) {
		return toString(elem, false);
	}
	
	/**
	 * Serializes through an LS serializer with no XML declaration and needs the DOM already
	 * initialized. Unlike write, this path never uses the pretty-print filter or switches to the
	 * owner document. A null element gives an empty string.
	 */
	public static String toString(Element elem, boolean pretty) {
		if (elem==null) {
			return "";
		}
		LSSerializer lss = getLSSerializer();
		DOMConfiguration dconf = lss.getDomConfig();
		dconf.setParameter("xml-declaration", false);
		if (pretty==true) {
			dconf.setParameter("format-pretty-print", true);
		}
		return lss.writeToString(elem);
	}
	
	public void write(String filePath, boolean pretty) throws AspireException {
		write(myElement, filePath, pretty);
	}
	
	public static void write(Element elem, String filePath, boolean pretty) throws AspireException {
		write(elem, new File(filePath), pretty);
	}
	
	public void write(File file, boolean pretty) throws AspireException {
		write(myElement, file, pretty);
	}
	
	public void write(File file, boolean pretty, boolean ignoreComments) throws AspireException {
		write(myElement, file, pretty, ignoreComments);
	}
	
	/**
	 * Writes UTF-8 through write(Element, Writer, ...). The file stream is closed in finally even
	 * when writing fails, and I/O errors are wrapped with the file path.
	 */
	public static void write(Element elem, File file, boolean pretty) throws AspireException {
		try {
			Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
			try {
				AXML.write(elem, fw, pretty);
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			throw new AspireException("aspire.framework.AXML.file-write-error", e, "Unable to write DOM to file %s.", file.getPath());
		}
	}
	
	public static void write(Element elem, File file, boolean pretty, boolean ignoreComments) throws AspireException {
		try {
			Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
			try {
				AXML.write(elem, fw, pretty, ignoreComments);
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			throw new AspireException("aspire.framework.AXML.file-write-error", e, "Unable to write DOM to file %s.", file.getPath());
		}
	}
	
	public void write(Writer writer, boolean pretty) throws AspireException {
		write(myElement, writer, pretty);
	}
	
	/**
	 * Always passes true for ignoreComments.
	 */
	public static void write(Element elem, Writer writer, boolean pretty) throws AspireException {
		write(elem, writer, pretty, true);
	}
	
	/**
	 * elem must be non-null and must belong to a document.
	 */
	public static void write(Element elem, Writer writer, boolean pretty, boolean ignoreComments) throws AspireException {
		// In case they are writing out the document element, write out
		//  the document instead so that the document doesn't lose 
		//  any comments attached to it
		DOMSource source;
		// When elem is the root, the whole document is written, so comments and processing
		// instructions outside the root, such as those added by addStylesheet, are kept.
		if (elem==elem.getOwnerDocument().getDocumentElement()) {
			source = new DOMSource(elem.getOwnerDocument());			
		} else {
			source = new DOMSource(elem);
		}
		Result result = null;
		// Pretty output forms a chain: the identity transform emits SAX events into
		// XMLFilterPrettyPrint, which feeds a TransformerHandler that writes text to writer.
		if (pretty==true) {
			// If any step of building the chain throws, the catch below falls back to plain
			// unformatted stream output, so pretty printing is best-effort.
			try {
				XMLFilterPrettyPrint filter = new XMLFilterPrettyPrint(XMLReaderFactory.createXMLReader());
				filter.setIgnoreComments(ignoreComments);
				if (tFactory.getFeature(SAXTransformerFactory.FEATURE)) {
					TransformerHandler transformWriter = getSAXTransformHandler(); 
					filter.setContentHandler(transformWriter);
					result = new SAXResult(filter);
					transformWriter.setResult(new StreamResult(writer));
				} else {
					// Without SAX transformer support, output goes straight to the stream without
					// formatting.
					result = new StreamResult(writer);
				}
			} catch (Exception e) {
				// Could not create the pretty print SAX TransformerWriter... 
				result = new StreamResult(writer);
			}
		} else {
			result = new StreamResult(writer);
		}
		try {
			Transformer unityTransformer = getUnityTransformer();
			unityTransformer.transform(source, result);
		} catch (Exception e) {
			throw new AspireException("aspire.framework.AXML.write-element-transformer-error", e, "Unable to write out element using the unity transformer. Element node=%s", elem.getNodeName() );

		}
	}
	
	public Element add(String name) {
		return add(myElement, name);
	}
	
	public Element add(String name, String content) {
		return add(myElement, name, content);
	}
	
	/**
	 * Creates the child in the parent's owning document and appends it as the last child.
	 */
	public  static Element add(Element parentElement, String name) {
		Document doc = parentElement.getOwnerDocument();
		Element e = doc.createElement(name);
		parentElement.appendChild(e);
		return e;
	}
	

	public  Element add(Element importElement) {
		return add(myElement, importElement);
	}
	
	/**
	 * Never moves importElement. A node from the same document is deep-cloned, a node from another
	 * document is deep-imported, and the copy is appended. A null importElement returns null and
	 * adds nothing.
	 */
	public  static Element add(Element parentElement, Element importElement) {
		if (importElement==null) {
			return null;
		}
		Element e;
		if (importElement.getOwnerDocument() == parentElement.getOwnerDocument()) {
			e = (Element) importElement.cloneNode(true);
		} else {
			Document doc = parentElement.getOwnerDocument();
			e = (Element) doc.importNode(importElement, true);
		}
		parentElement.appendChild(e);
		return e;
	}
	
	/**
	 * Null content gives an empty element, while an empty string gives an element holding an empty
	 * text node.
	 */
	public  static Element add(Element parentElement, String name, String content) {
		Document ownerDocument = parentElement.getOwnerDocument();
		Element e = ownerDocument.createElement(name);
		if (content!=null) {
			Text t = ownerDocument.createTextNode(content);
			e.appendChild(t);
		}
		parentElement.appendChild(e);
		return e;
	}
	

	public  Text addTextNode( String text) {
		return addTextNode(myElement, text);
	}
	
	/**
	 * Null text adds nothing and returns null.
	 */
	public  static Text addTextNode(Element elem, String text) {
		if (text==null) {
			return null;
		}
		Document ownerDocument = elem.getOwnerDocument();
		Text t = ownerDocument.createTextNode(text);
		elem.appendChild(t);
		return t;
	}
	
	
	
	public  Element addFirst(String name) {
		return addFirst(myElement, name);
	}
	
	public  Element addFirst(String name, String content) {
		return addFirst(myElement, name, content);
	}
	
	/**
	 * insertBefore with a null reference child appends, so an empty parent still gets the new
	 * element as its only child.
	 */
	public  static Element addFirst(Element parentElement, String name) {
		Document doc = parentElement.getOwnerDocument();
		Element e = doc.createElement(name);
		parentElement.insertBefore(e, parentElement.getFirstChild());
		return e;
	}
	

	public  Element addFirst(Element importElement) {
		return addFirst(myElement, importElement);
	}
	
	/**
	 * Same copy rules as add(Element, Element), but the copy is inserted before the first existing
	 * child.
	 */
	public  static Element addFirst(Element parentElement, Element importElement) {
		if (importElement==null) {
			return null;
		}
		Element e;
		if (importElement.getOwnerDocument() == parentElement.getOwnerDocument()) {
			e = (Element) importElement.cloneNode(true);
		} else {
			Document doc = parentElement.getOwnerDocument();
			e = (Element) doc.importNode(importElement, true);
		}
		parentElement.insertBefore(e, parentElement.getFirstChild());
		return e;
	}
	
	public  static Element addFirst(Element parentElement, String name, String content) {
		Document ownerDocument = parentElement.getOwnerDocument();
		Element e = ownerDocument.createElement(name);
		if (content!=null) {
			Text t = ownerDocument.createTextNode(content);
			e.appendChild(t);
		}
		parentElement.insertBefore(e, parentElement.getFirstChild());
		return e;
	}
	
	
	public Element addCDataElement(String name, String content) {
		return addCDataElement(myElement, name, content);
	}
	
	/**
	 * A failure to create the CDATA section is swallowed, and the element is still appended, left
	 * empty.
	 */
	public  static Element addCDataElement(Element parentElement, String name, String content) {
		Document ownerDocument = parentElement.getOwnerDocument();
		Element e = ownerDocument.createElement(name);
		if (content!=null) {
			// Some parsers don't implement CDATA;
			//  in those instances the element is left empty.
			try {
				e.appendChild(ownerDocument.createCDATASection(content));
			} catch (Exception ex) {
			}
		}
		parentElement.appendChild(e);
		return e;
	}
	
	
	
	/**
	 * Finds the first direct child named name and creates it with the text if absent. Otherwise it
	 * swaps only that child's first node, whatever its type, for a new text node and keeps later
	 * children. Example: for <n>old<b/></n>, setText("n","new") gives <n>new<b/></n>. Null text
	 * changes nothing.
	 */
	public void setText(String name, String text) {
		if (text==null) {
			return;
		}
		Element e = get(name);
		if (e==null) {
			add(name,text);
		} else {
			Node firstChild = e.getFirstChild();
			if (firstChild!=null) {
				e.replaceChild(myElement.getOwnerDocument().createTextNode(text), firstChild);
			} else {
				e.appendChild(myElement.getOwnerDocument().createTextNode(text));
			}		
		}
	}
	
	/**
	 * Same first-child replacement applied to elem itself; a null text or null element is a no-op.
	 */
	public static void setText(Element elem, String text) {
		if ((text==null)||(elem==null)) {
			return;
		}
		Node firstChild = elem.getFirstChild();
		if (firstChild!=null) {
			elem.replaceChild(elem.getOwnerDocument().createTextNode(text), firstChild);
		} else {
			elem.appendChild(elem.getOwnerDocument().createTextNode(text));
		}		
	}
		
	/**
	 * Same as the instance setText(name, text), but the lookup starts from parentElem instead of
	 * the current element.
	 */
	public static void setText(Element parentElem, String childName, String text) {
		if ((text==null) || (parentElem==null)) {
			return;
		}		
		Element e = get(parentElem, childName);
		if (e==null) {
			add(parentElem, childName,text);
		} else {
			Node firstChild = e.getFirstChild();
			if (firstChild!=null) {
				e.replaceChild(parentElem.getOwnerDocument().createTextNode(text), firstChild);
			} else {
				e.appendChild(parentElem.getOwnerDocument().createTextNode(text));
			}		
		}
	}
	
	/**
	 * Unlike the other setText overloads, null content is written as an empty text node instead of
	 * being ignored.
	 */
	public void setText(String content) {
		if (myElement==null) {
			return;
		}
		if (myElement.getFirstChild()!=null) {
			myElement.replaceChild(myElement.getOwnerDocument().createTextNode(content==null?"":content), myElement.getFirstChild());
		} else {
			myElement.appendChild(myElement.getOwnerDocument().createTextNode(content==null?"":content));
		}
	}
	
	public  Element get(String name) {
		return get(myElement, name);
	}
	
	/**
	 * Scans only direct children and returns the first one whose node name equals name; deeper
	 * descendants are not searched.
	 */
	public static Element get(Element parentElement, String name) {
		if (parentElement==null) {
			return null;
		}
		NodeList nl = parentElement.getChildNodes();
		int l = nl.getLength();
		for(int i = 0;i<l;i++){
			Node childNode = nl.item(i);
			if (childNode.getNodeName().equals(name)) {
				return (Element) childNode;
			}
		}
		return null;
	}
	
	
	/**
	 * Collects every direct element child with the given name in document order; a null parent
	 * gives an empty list, never null.
	 */
	public static List<Element> getAll(Element parentElement, String name) {
		LinkedList<Element> elements = new LinkedList<Element>();
		if (parentElement==null) {
			return elements;
		}
		NodeList nl = parentElement.getChildNodes();
		int l = nl.getLength();
		for(int i = 0;i<l;i++){
			Node childNode = nl.item(i);
			if (childNode.getNodeType()!=Node.ELEMENT_NODE) {
				continue;
			}
			if (childNode.getNodeName().equals(name)) {
				elements.add((Element) childNode);
			}
		}
		return elements;
	}
	
	public String getText(String name) {
		return getText(get(name));
	}
	
	public String getText(String name, String defaultVal) {
		return getText(myElement, name, defaultVal);
	}
	
	/**
	 * Reads only the first child's value. A null element gives null, no children gives "", and a
	 * first child that is an element gives null because element nodes have no node value. So
	 * <a>x<b/>y</a> yields "x".
	 */
	public static String getText(Element e) {
		if (e==null) {
			return null;
		}
		Node firstChild = e.getFirstChild();
		if (firstChild==null) {
			return "";
		}
		return firstChild.getNodeValue();
	}
	
	public static String getText(Element parentElem, String name) {
		return getText(get(parentElem, name));
	}
	
	/**
	 * A missing child returns defaultVal, while a present child whose text comes back null returns
	 * an empty string.
	 */
	public static String getText(Element parentElem, String name, String defaultVal) {
		Element elem = get(parentElem, name);
		if (elem==null) {
			return defaultVal;
		}
		String retS = getText(get(parentElem, name));
		if (retS==null) {
			return "";
		} else {
			return retS;
		}
	}
	
	public List<Element> getChildren() {
		return getChildren(myElement);
	}
	
	/**
	 * Returns only element children and skips text, comments and other node types.
	 */
	public static List<Element> getChildren(Element parentElem) {
		LinkedList<Element> elements = new LinkedList<Element>();
		if (parentElem==null) {
			return elements;
		}
		NodeList nl = parentElem.getChildNodes();
		int l = nl.getLength();
		for(int i = 0;i<l;i++){
			Node childNode = nl.item(i);
			if (childNode.getNodeType()!=Node.ELEMENT_NODE) {
				continue;
			}
			elements.add((Element)childNode);
		}
		return elements;
	}

	public void setAttribute(String attributeName, String value) {
		myElement.setAttribute(attributeName, value);
	}
	
	/**
	 * The named child must exist; a missing one leads to a NullPointerException.
	 */
	public void setAttribute(String elementName, String attributeName, String value) {
		Element elem = get(elementName);
		elem.setAttribute(attributeName, value);
	}
	
	public void setAttribute(Element elem, String attributeName, String value) {
		elem.setAttribute(attributeName, value);
	}
	
	public String getAttribute(String attributeName) {
		return myElement.getAttribute(attributeName);
	}

	/**
	 * A missing child and a missing attribute both give an empty string, the second by DOM
	 * getAttribute's rule.
	 */
	public String getAttribute(String elementName, String attributeName) {
		Element elem = get(elementName);
		String att;
		// May not have gotten the element, if not, just say the attribute is blank
		if (elem == null) {
			att = "";
		} else {
			att = elem.getAttribute(attributeName);
		}
		return att;
	}

	public String getAttribute(Element elem, String attributeName) {
		return elem.getAttribute(attributeName);
	}
	
	public void cleanseMyElementWhitespace() {
		cleanseElementWhitespace(myElement);
	}
	
	/**
	 * Recurses into child elements and normalizes each text node with normalizeWhitespace. CDATA
	 * sections and comments stay as they are because their node types differ. A value is set only
	 * when normalization changes it.
	 */
	public void cleanseElementWhitespace(Element elem) {
		NodeList nl = elem.getChildNodes();
		for(int i=0;i<nl.getLength();i++) {
			Node n = nl.item(i);
			if (n.getNodeType()==Node.ELEMENT_NODE) {
				cleanseElementWhitespace((Element)n);
			} else if (n.getNodeType()==Node.TEXT_NODE) {
				String s = n.getNodeValue();
				String ns = normalizeWhitespace(s);
				if (!(s.equals(ns))) {
					n.setNodeValue(ns);
				}
			}
		}
	}
	
	/**
	 * Inserting before the document's first child puts the processing instruction ahead of the
	 * root. For type "text/xsl" and href "s.xsl" the data is " type="text/xsl" href="s.xsl"", with
	 * a leading space. The current element must belong to a document.
	 */
	public void addStylesheet(String type, String href) {
		Document doc = myElement.getOwnerDocument();
		ProcessingInstruction pi = doc.createProcessingInstruction("xml-stylesheet",String.format(" type=\"%s\" href=\"%s\"", type, href));
		doc.insertBefore(pi, doc.getFirstChild());
	}
	
	/**
	 * Checks only the first child node, so mixed content counts as CDATA only when a CDATA section
	 * comes first.
	 */
	public static boolean isCData(Element e) {
		if (e==null) {
			return false;
		}
		Node firstChild = e.getFirstChild();
		if (firstChild==null) {
			return false;
		}
		return (firstChild.getNodeType()==Node.CDATA_SECTION_NODE);
	}

	
	/**
	 * Format any string by condensing sequences of white space characters into a single ' ' (space)
	 * character in the result and trimming whitespace from the end result.
	 * @param s the string to normalize
	 * @return the normalized string
	 */
	public static String normalizeWhitespace(String s) {
		// Example: "  a \t\n b  " skips the two leading spaces, copies a, turns the run " \t\n "
		// into one space, copies b, adds one space for the trailing run and then removes it,
		// giving "a b".
		int l = s.length();
		StringBuilder sb = new StringBuilder(l);
		boolean inWhitespace = false;
		int iFrom;
		// This first pass only finds the index of the first non-whitespace character.
		for(iFrom=0;iFrom<l;iFrom++) {
			char c = s.charAt(iFrom);
			if (!Character.isWhitespace(c)) {
				break;
			}
		}
		for(;iFrom<l;iFrom++) {
			char c = s.charAt(iFrom);
			// Characters with code points of 32 or below, such as control characters that
			// isWhitespace rejects, are collapsed like whitespace as well.
			if ((!Character.isWhitespace(c))&(s.codePointAt(iFrom)>32)) {
				sb.append(c);
				inWhitespace=false;
			} else {
				if (inWhitespace==false) {
					sb.append(' ');
					inWhitespace=true;
				}
			}
		}
		// A whitespace run that reaches the end has left one trailing space, which is removed
		// here; empty or all-whitespace input gives "".
		if (inWhitespace==true) {
			sb.setLength(sb.length()-1);
		}
		return sb.toString();
	}

	
	
}
