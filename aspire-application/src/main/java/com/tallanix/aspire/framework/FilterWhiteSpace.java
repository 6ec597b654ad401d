package com.tallanix.aspire.framework;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSParserFilter;
import org.w3c.dom.traversal.NodeFilter;

/*
 * Parser filter that removes text nodes containing only whitespace, as long as
 * neither neighbouring sibling is itself a text node (e.g. indentation between
 * elements). All other nodes are accepted.
 */

class FilterWhiteSpace implements LSParserFilter {

	/**
	 * Whitespace text next to another text node is kept, so only standalone whitespace between
	 * non-text nodes is dropped.
	 */
	public short acceptNode(Node n) {
		if (n.getNodeType() != Node.TEXT_NODE) {
			return FILTER_ACCEPT;
		}
		else if (isAllWhiteSpace(n.getTextContent()) &&
				isNotTextNode(n.getNextSibling()) &&
				isNotTextNode(n.getPreviousSibling())) {
			return FILTER_REJECT;
		}
		return FILTER_ACCEPT;
	}
	
	/**
	 * A missing sibling counts as non-text, so whitespace at either end of an element's children
	 * can be dropped.
	 */
	boolean isNotTextNode(Node n) {
		if (n == null) {
			return true;
		}
		return (n.getNodeType() != Node.TEXT_NODE);
	}

	public int getWhatToShow() {
		return NodeFilter.SHOW_ALL;
	}

	public short startElement(Element element) {
		return LSParserFilter.FILTER_ACCEPT;
	}
	
	/**
	 * An empty sequence counts as all whitespace.
	 */
	public static boolean isAllWhiteSpace(CharSequence s) {
		int l = s.length();
		for (int i = 0; i < l; i++) {
			if (!Character.isWhitespace(s.charAt(i))) return false;
		}
		return true;
	}
}
