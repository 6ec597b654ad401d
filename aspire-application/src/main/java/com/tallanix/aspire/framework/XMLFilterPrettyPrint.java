package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.StringUtilities;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * SAX filter which indents the events passing through it, so that the content handler (a
 * TransformerHandler writing to a stream) writes the XML pretty printed: each element,
 * comment and processing instruction on its own line, indented by two spaces per level.
 * Whitespace-only text between elements is replaced by the indentation, and an element holding
 * only text stays on one line. Other text is written as it is, with no indentation added next
 * to it.
 */
public class XMLFilterPrettyPrint extends XMLFilterImpl implements LexicalHandler {
	/**
	 * The indentation added for each level.
	 */
	static final String INDENT = "  ";

	/**
	 * When true, comments are dropped instead of being passed on.
	 */
	boolean ignoreComments = false;

	/**
	 * Current element depth (0 outside the document element).
	 */
	int depth = 0;

	/**
	 * Text received since the last element, comment or processing instruction. It is held back
	 * until it is known whether it is only whitespace (dropped) or content (written as is).
	 */
	StringBuilder pendingText = new StringBuilder();

	/**
	 * True when the current element has had a child element, comment or processing instruction,
	 * in which case its end tag goes on a new line.
	 */
	boolean hasChildren = false;

	/**
	 * True inside a CDATA section, whose text is passed on at once.
	 */
	boolean inCDATA = false;

	/**
	 * True inside the DTD, whose events are passed on untouched.
	 */
	boolean inDTD = false;

	/**
	 * True until the first node of the document has been written.
	 */
	boolean atDocumentStart = true;

	/**
	 * Constructor
	 * @param parent - the parent reader of this filter.
	 */
	public XMLFilterPrettyPrint(XMLReader parent) {
		super(parent);
	}

	/**
	 * Set whether comments are dropped (true) or written (false).
	 */
	public void setIgnoreComments(boolean ignoreComments) {
		this.ignoreComments = ignoreComments;
	}

	/**
	 * Write a new line and the indentation for the given depth.
	 */
	void indent(int level) throws SAXException {
		StringBuilder sb = new StringBuilder("\n");
		for (int i = 0; i < level; i++)
			sb.append(INDENT);
		super.characters(sb.toString().toCharArray(), 0, sb.length());
	}

	/**
	 * Pass on the pending text unless it is only whitespace; then clear it.
	 * @return true if text was passed on
	 */
	boolean flushText() throws SAXException {
		boolean written = false;
		if (!StringUtilities.isAllWhiteSpace(pendingText)) {
			char[] text = pendingText.toString().toCharArray();
			super.characters(text, 0, text.length);
			written = true;
		}
		pendingText.setLength(0);
		return written;
	}

	/**
	 * Start a new line for a child (element, comment or processing instruction) at the current
	 * depth, unless it follows text, which is then left as it is. The document now has a node.
	 */
	void startChildLine() throws SAXException {
		if (!flushText())
			indent(depth);
		hasChildren = true;
		atDocumentStart = false;
	}

	/**
	 * Reset the state for a new document.
	 */
	@Override
	public void startDocument() throws SAXException {
		depth = 0;
		pendingText.setLength(0);
		hasChildren = false;
		inCDATA = false;
		inDTD = false;
		atDocumentStart = true;
		super.startDocument();
	}

	/**
	 * End the document with a new line after the last node.
	 */
	@Override
	public void endDocument() throws SAXException {
		pendingText.setLength(0);
		if (!atDocumentStart)
			indent(0);
		super.endDocument();
	}

	/**
	 * Put the start tag on its own line.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		startChildLine();
		super.startElement(uri, localName, qName, atts);
		depth++;
		hasChildren = false;
	}

	/**
	 * Put the end tag on its own line if the element had children; an element with only text
	 * (or nothing) is closed on the same line.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		depth--;
		boolean wroteText = flushText();
		if (hasChildren && !wroteText)
			indent(depth);
		super.endElement(uri, localName, qName);
		hasChildren = true;
	}

	/**
	 * Hold the text back until the next element boundary, except inside CDATA.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inCDATA)
			super.characters(ch, start, length);
		else
			pendingText.append(ch, start, length);
	}

	/**
	 * Ignorable whitespace is replaced by the indentation.
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	/**
	 * Put the processing instruction on its own line.
	 */
	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		startChildLine();
		super.processingInstruction(target, data);
	}

	/**
	 * The content handler as a LexicalHandler, or null if it is not one.
	 */
	LexicalHandler getLexicalHandler() {
		ContentHandler ch = getContentHandler();
		return (ch instanceof LexicalHandler) ? (LexicalHandler) ch : null;
	}

	/**
	 * Put the comment on its own line, unless comments are ignored.
	 */
	@Override
	public void comment(char[] ch, int start, int length) throws SAXException {
		LexicalHandler lh = getLexicalHandler();
		if (ignoreComments || lh == null)
			return;
		if (!inDTD)
			startChildLine();
		lh.comment(ch, start, length);
	}

	/**
	 * Pass on the DOCTYPE.
	 */
	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		inDTD = true;
		LexicalHandler lh = getLexicalHandler();
		if (lh != null)
			lh.startDTD(name, publicId, systemId);
	}

	/**
	 * Pass on the end of the DOCTYPE.
	 */
	@Override
	public void endDTD() throws SAXException {
		inDTD = false;
		LexicalHandler lh = getLexicalHandler();
		if (lh != null)
			lh.endDTD();
	}

	/**
	 * Entity boundaries are not passed on; the entity text is written as plain text.
	 */
	@Override
	public void startEntity(String name) throws SAXException {
	}

	/**
	 * Entity boundaries are not passed on; the entity text is written as plain text.
	 */
	@Override
	public void endEntity(String name) throws SAXException {
	}

	/**
	 * Write the text held back so far (unless it is only whitespace), then start the CDATA
	 * section, whose text is passed on as it comes.
	 */
	@Override
	public void startCDATA() throws SAXException {
		flushText();
		inCDATA = true;
		LexicalHandler lh = getLexicalHandler();
		if (lh != null)
			lh.startCDATA();
	}

	/**
	 * End the CDATA section.
	 */
	@Override
	public void endCDATA() throws SAXException {
		LexicalHandler lh = getLexicalHandler();
		if (lh != null)
			lh.endCDATA();
		inCDATA = false;
	}
}
