package com.tallanix.aspire.framework;

import java.net.URL;
import java.util.LinkedList;

import javax.xml.transform.Templates;

/**
 * The pool of one xslt path in the ATransformer registry: the compiled template and the idle
 * transformers made from it.
 */
class TransformerPool {
	/**
	 * The compiled transform; null for the identity transformer.
	 */
	Templates template = null;
	/**
	 * Idle transformers; returned ones go to the tail and are taken from the head.
	 */
	LinkedList<ATransformer> transforms = null;
	/**
	 * The xslt path, which is also the key of this pool in the registry.
	 */
	String xslPath = null;
	/**
	 * The URL the template was loaded from, or null when it was loaded from the file xslPath.
	 */
	URL xslUrl = null;

	/**
	 * Constructor. ATransformer fills in the fields once the template is compiled.
	 */
	TransformerPool() {
	}

	/**
	 * Drop the template and the idle transformers, when the pool is cleared from the registry.
	 */
	void release() {
		template = null;
		if (transforms != null)
			transforms.clear();
	}
}
