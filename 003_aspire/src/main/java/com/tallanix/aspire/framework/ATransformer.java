package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.xml.AspireObjectToSAXEvents;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Saves declared transformers in a pool for re-use across all the documents
 * being processed.<br/><br/>
 * Supports the following interfaces to the transforms.
 * <ul>
 * <li>Transforms a Java DOM object (Node) to another Java DOM object.</li>
 * <li>Transforms a filename DOM object to another Java DOM object.</li>
 * <li>Transforms a AspireObject to another Java DOM object.</li>
 * <li>Transforms a Java DOM object (Node) to a file using a file name.</li>
 * <li>Transforms a filename to a file using a file name.</li>
 * <li>Transforms a AspireObject to a file using a file name.</li>
 * <li>Transforms a Java DOM object (Node) to a standard Java OutputStream.</li>
 * <li>Transforms a filename to a standard Java OutputStream.</li>
 * <li>Transforms a AspireObject to standard Java OutputStream.</li>
 * <li>Transforms a Java DOM object (Node) to a standard Java Writer.</li>
 * <li>Transforms a filename to a standard Java Writer.</li>
 * <li>Transforms a AspireObject to a standard Java Writer.</li>
 * <li>Supports setting global level document parameters.</li></ul>
 */
public class ATransformer {
	static TransformerFactory tFactory = null;
	static TransformerFactory defaulFactory = null;
	static TransformerFactory saxonFactory = null;
	
	/**
	 * Maps the stylesheet key to its pool. It is null until the first getInstance and again after
	 * clearPool(). The static methods here only touch it while holding the class lock.
	 */
	public static HashMap<String,TransformerPool> transformRegistry = null;
	
	String xsltFile;
	/**
	 * Not shared while lent out. The instance is handed to one caller at a time between
	 * getInstance and returnToPool.
	 */
	Transformer myTransformer;
	
	public enum transformProcessor {JAVA,SAXON};
	
	private ATransformer(String xsltFile, Transformer transform) {
		this.xsltFile = xsltFile;
		this.myTransformer = transform;
	}
	
	/**
	 * Return this transformer to the pool for later re-use by another thread.
	 */
	public void returnToPool() throws AspireException {
		// Drops parameters set by the last borrower so they do not reach the next one, and
		// restores the output properties to those of the stylesheet (or the defaults).
		if (!xsltFile.equals(IDENTITY_TRANSFORMER)) {
			myTransformer.clearParameters();
		}
		myTransformer.setOutputProperties(null);
		returnTransformerToPool(this);
	}

	/**
	 * The pool must still exist when a transformer comes back. If clearPool removed it, or cleared
	 * the whole registry, while this transformer was lent out, the return throws and the
	 * transformer is dropped.
	 */
	static synchronized void returnTransformerToPool(ATransformer aTransformer) throws AspireException {
		if (transformRegistry == null) {
			throw new AspireException("aspire.framework.ATransformer.return-to-null-registroy", "The transformer registry is inappropriately null when attempting to return the ATransformer %s to the registory.", aTransformer.xsltFile);
		}
		TransformerPool tPool = transformRegistry.get(aTransformer.xsltFile);
		if (tPool == null) {
			throw new AspireException("aspire.framework.ATransformer.return-to-null-pool", "The transformer pool for this transform is inappropriately null when attempting to return the ATransformer %s to the registory. The pools are created when the transformer is first retrieved, and so they must always exist when the transformer is returned to the pool.", aTransformer.xsltFile);
		}
		tPool.transforms.add(aTransformer);
	}
	
	/**
	 * Clear a pool of instances of the transformer and its templates.
	 * @param xsltFile
	 */
	public static synchronized void clearPool(String xsltFile) {
		if (transformRegistry == null || xsltFile == null) return;
		// Removing the pool before releasing it makes the next getInstance for this key compile
		// the stylesheet again.
		TransformerPool tPool = transformRegistry.remove(xsltFile);
		if (tPool == null) return;
		tPool.release();
	}
	
	/**
	 * Clear a pool of instances of the transformer and its templates.
	 * @param xsltUrl
	 */
	public static synchronized void clearPool(URL xsltUrl) {
		if (xsltUrl == null) return;
		clearPool(xsltUrl.toString());
	}

	/**
	 * Clear the entire pool of instances of transformers and their templates.
	 */
	public static synchronized void clearPool() {
		if (transformRegistry == null) return;
		for (TransformerPool tPool : transformRegistry.values()) {
			tPool.release();
		}
		// A null registry is rebuilt on the next getInstance. Transformers still lent out can no
		// longer be returned.
		transformRegistry = null;
	}

	/**
	 *
	 * @param xsltFile - the filename of a the XSLT file to use.
	 * @return - an Instance of a class to transform XML using XSLT
	 * @throws AspireException
	 */
	public static synchronized ATransformer getInstance(String xsltFile) throws AspireException
	{
		return getInstance(xsltFile, null, transformProcessor.JAVA);
	}
	/**
	 *
	 * @param xsltFile - the filename of a the XSLT file to use.
	 * @param type - the type of transformer to use (saxon, java)
	 * @return - an Instance of a class to transform XML using XSLT
	 * @throws AspireException
	 */
	public static synchronized ATransformer getInstance(String xsltFile, String type) throws AspireException
	{
		
		// type must not be null. It is matched case-insensitively against "java" and "saxon", and
		// any other value throws.
		if ( type.equalsIgnoreCase(ATransformer.transformProcessor.JAVA.toString())) {
			return getInstance(xsltFile, null, transformProcessor.JAVA);
		}
		else if ( type.equalsIgnoreCase(ATransformer.transformProcessor.SAXON.toString())) {
			return getInstance(xsltFile, null, transformProcessor.SAXON);
		}
		else {
			throw new AspireException("aspire.framework.ATransformer.unsupported-transform-processor", type);
		}
		
	}
	
	/**
	 *
	 * @param xsltUrl - the url of a the XSLT file to use.
	 * @param type - the type of transformer to use (saxon, java)
	 * @return - an Instance of a class to transform XML using XSLT
	 * @throws AspireException
	 */
	public static synchronized ATransformer getInstance(URL xsltUrl, String type) throws AspireException
	{
		
		if ( type.equalsIgnoreCase(ATransformer.transformProcessor.JAVA.toString())) {
			return getInstance(xsltUrl.toString(), xsltUrl, transformProcessor.JAVA);
		}
		else if ( type.equalsIgnoreCase(ATransformer.transformProcessor.SAXON.toString())) {
			return getInstance(xsltUrl.toString(), xsltUrl, transformProcessor.SAXON);
		}
		else {
			throw new AspireException("aspire.framework.ATransformer.unsupported-transform-processor", type);
		}
		
	}
	
	/**
	 *
	 * @param xsltFile - the filename of a the XSLT file to use.
	 * @param type the transform processor to use
	 * @return - an Instance of a class to transform XML using XSLT
	 * @throws AspireException
	 */
	public static synchronized ATransformer getInstance(String xsltFile, transformProcessor type) throws AspireException
	{
		return getInstance(xsltFile, null, type);
	}
	/**
	 *
	 * @param xsltUrl - the url of the XSLT file to use.
	 * @param type the transform processor to use
	 * @return - an Instance of a class to transform XML using XSLT
	 * @throws AspireException
	 */
	public static synchronized ATransformer getInstance(URL xsltUrl, transformProcessor type) throws AspireException
	{
		return getInstance(xsltUrl.toString(), xsltUrl, type);
	}
	/**
	 *
	 * @param xsltUrl - the url of the XSLT file to use.
	 * @return - an Instance of a class to transform XML using XSLT
	 * @throws AspireException
	 */
	public static synchronized ATransformer getInstance(URL xsltUrl) throws AspireException
	{
		return getInstance(xsltUrl.toString(), xsltUrl, transformProcessor.JAVA);
	}
	
	/**
	 * Get an instance that Identity Transforms the target (copies xml from source to result). 
	 * This implies that it won't perform any transformations
	 * @return the ATransformer
	 * @throws AspireException
	 */
	public static synchronized ATransformer getInstance() throws AspireException
	{
		return getInstance(IDENTITY_TRANSFORMER, (URL)null, transformProcessor.JAVA);
	}
	
	/**
	 * Error listener that captures the detailed possible error text.
	 */
	static TransformCompileErrorListener errorListener = new TransformCompileErrorListener ();
	
	/**
	 * Registry key for the pool of identity transformers. Its pool has a null template, so each
	 * transformer comes from the factory's no-argument newTransformer() and copies the source to
	 * the result unchanged.
	 */
	final static String IDENTITY_TRANSFORMER = "**IDENTITY**";
	
	/**
	 * Every public getInstance ends here under the class lock. The pool is keyed by the path
	 * string alone, and a URL is keyed by its toString(). So the processor type of the call that
	 * first builds a pool decides the compiled template for every later caller of that key.
	 */
	private static synchronized ATransformer getInstance(String xsltFile, URL xsltUrl, 
			ATransformer.transformProcessor type) throws AspireException {
		
		ATransformer aTransformer=null;
		
		// Use the application's class loader, if there is one
		ClassLoader cl = null;
		AspireApplication myApp = Utilities.getApplication();
		if (myApp != null) {
			cl = myApp.getClass().getClassLoader();
		}
		if (type == transformProcessor.SAXON){
			if (saxonFactory == null) {
				//need to initiate a specific transform processor type (i.e. saxon)
				saxonFactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", cl);
				saxonFactory.setErrorListener(errorListener);
			}
			// tFactory holds whichever factory the latest call selected. It is only read inside
			// this synchronized method.
			tFactory = saxonFactory;
		}
		else {
			if (defaulFactory == null) {
				//need to initiate default transform processor
				defaulFactory = TransformerFactory.newInstance();
				defaulFactory.setErrorListener(errorListener);
			} 
			tFactory = defaulFactory;
		}
		
		// Create the registry on first use
		if (transformRegistry == null) {
			transformRegistry = new HashMap<String,TransformerPool>();
		}
		
		TransformerPool tPool = transformRegistry.get(xsltFile);
		if (tPool == null) {
			// No previous transforms or transforms map to this xsltFile, set up a new pool.
			tPool = new TransformerPool();
			try {
				if (xsltFile.equals(IDENTITY_TRANSFORMER)) {
					tPool.template = null;
				} else if (xsltUrl == null) {
					// A plain file path resolves against the process working directory.
					errorListener.errorText.setLength(0);
					tPool.template = tFactory.newTemplates(new StreamSource(new File(xsltFile)));
				} else {
					StreamSource sSource = new StreamSource(xsltUrl.openStream());
					try {
						// A stream from openStream() has no location of its own. The system id lets
						// relative xsl:include and xsl:import references resolve against the
						// stylesheet's URL.
						sSource.setSystemId(xsltUrl.toURI().toString());
						// Empties the text gathered by the shared listener, so the exception below
						// reports only messages from this compile.
						errorListener.errorText.setLength(0);
						tPool.template = tFactory.newTemplates(sSource);
					} finally {
						sSource.getInputStream().close();
					}
				}
			} catch (Exception e) {
				throw new AspireException("aspire.framework.ATransformer.cant-create-template", e,
						"Unable to create new \"Templates\" class from the xslt file %s.\n" +
						"There could be a syntax error in the transform, or the transform file may be inaccessible.\n" +
						"%s%s",
						xsltFile,
						(errorListener.errorText.length() > 0 ? "Additional Information\n" : ""),
						errorListener.errorText.toString());
			}
			// These fields are set only after the template compiled, so a failed compile registers
			// no pool and the next call tries again.
			tPool.transforms = new LinkedList<ATransformer>();
			tPool.xslPath = xsltFile;
			tPool.xslUrl = xsltUrl;
			transformRegistry.put(xsltFile, tPool);
		}
		
		// An empty pool means every transformer for this key is either lent out or was never made,
		// so a new one is built. The pool grows to the largest number in use at once and never
		// shrinks until it is cleared.
		if (tPool.transforms.size() == 0) {
			// No previous transformers for this xsltFile.  Create a new transformer.
			try {
				Transformer transformer = null; 
				if (tPool.template == null) {
					transformer = tFactory.newTransformer();
				} else {
					transformer = tPool.template.newTransformer();
				};
				aTransformer = new ATransformer(xsltFile, transformer);
			} catch (Exception e) {
				throw new AspireException("aspire.framework.ATransformer.cant-create-transform", e,
						"Unable to create new transformer class from an existing templates for the xslt file %s.",
						xsltFile);
			}
		} else {
			// Re-use a previous transformer.
			aTransformer = (ATransformer) tPool.transforms.remove();
		}
		
		return aTransformer;
	}
	
	/**
	 * Returns an DOM element after performing a transform on a DOM object.
	 * @param source - a DOM representing the XML source file.
	 *
	 * @see javax.xml.transform.Transformer
	 */
	public Element transformToElement(Element source) throws AspireException
	{
		DOMResult outputDR = new DOMResult();
		try {
			myTransformer.transform(new DOMSource(source), outputDR);
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-dom-to-dom-error", e, "Unable to transform DOM to DOM using transform %s.", xsltFile);
		}
		// With no node given, the transformer creates a Document for the result. If the transform
		// writes no root element, getDocumentElement returns null.
		return ((Document)outputDR.getNode()).getDocumentElement();
	}
	
	/**
	 * Returns an DOM element after performing a transform on a filename source.
	 *
	 * @see javax.xml.transform.Transformer
	 */
	public Element transformToElement(String inputFileName) throws AspireException
	{
		DOMResult result = new DOMResult();
		try {
			myTransformer.transform(new StreamSource(new File(inputFileName)), result);
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-file-to-dom-error", e, "Unable to transform file %s using transform %s to a DOM.",
					inputFileName, xsltFile);
		}
		return ((Document)result.getNode()).getDocumentElement();
	}
	
	/**
	 * Returns an DOM element after performing a transform on a AspireObject.
	 *
	 * @see javax.xml.transform.Transformer
	 */
	public Element transformToElement(AspireObject ao) throws AspireException
	{
		DOMResult result = new DOMResult();
		try {
			myTransformer.transform(
	        		// Source
	        		new SAXSource(
	        				new AspireObjectToSAXEvents(ao),		// Create a xml reader on the AspireObject
	        				new InputSource("/".concat(ao.getName())) 
	        		),
	        		result);
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-object-to-dom-error", e, "Unable to transform AspireObject %s using transform %s to a DOM.",
					ao.getName(), xsltFile);
		}
		return ((Document)result.getNode()).getDocumentElement();
	}

	/**
	 * Transforms the input file to an AXML object.
	 *
	 * @see javax.xml.transform.Transformer
	 */
	public AXML transformToAXML(String inputFileName) throws AspireException
	{
		return new AXML(transformToElement(inputFileName));
	}

	/**
	 * Transforms the input Element to an AXML object.
	 *
	 * @see javax.xml.transform.Transformer
	 */
	public AXML transformToAXML(Element inputElem) throws AspireException
	{
		return new AXML(transformToElement(inputElem));
	}
	
	/**
	 * Transforms the AspireObject to an AXML object.
	 *
	 * @see javax.xml.transform.Transformer
	 */
	public AXML transformToAXML(AspireObject ao) throws AspireException
	{
		return new AXML(transformToElement(ao));
	}
	
	/**
	 * Performs a transform on a DOM object and writes to a file.
	 */
	public void transformToFile(Node source, String outputFileName) throws AspireException
	{
        try {
    		myTransformer.transform(new DOMSource(source), new StreamResult(new File(outputFileName)));
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-dom-to-file-error", e, "Unable to transform DOM to file %s using transform %s.",
					outputFileName, xsltFile);
		}
	}
	
	/**
	 * Performs a transform on a filename and writes to a file.
	 */
	public void transformToFile(String inputFileName, String outputFileName) throws AspireException
	{
		Source source = new StreamSource(new File(inputFileName));
		Result result = new StreamResult(new File(outputFileName));
        try {
    		myTransformer.transform(source, result);
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-file-to-file-error", e, "Unable to transform file %s to file %s using transform %s to a DOM.",
					inputFileName, outputFileName, xsltFile);
		}
	}
	
	/**
	 * Performs a transform on a AspireObject and writes to a file.
	 */
	public void transformToFile(AspireObject ao, String outputFileName) throws AspireException
	{
		Source source = new SAXSource(
				new AspireObjectToSAXEvents(ao),
				new InputSource("/".concat(ao.getName()))
				);
		Result result = new StreamResult(new File(outputFileName));
        try {
    		myTransformer.transform(source, result);
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-object-to-file-error", e, "Unable to transform AspireObject %s to file %s using transform %s to a DOM.",
					ao.getName(), outputFileName, xsltFile);
		}
	}
	
	/**
	 * Performs a transform on a DOM object and writes to a OutputStream.
	 */
	public void transformToStream(Node source, OutputStream outStream) throws AspireException
	{
        try {
    		myTransformer.transform(new DOMSource(source), new StreamResult(outStream));
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-dom-to-stream-error", e, "Unable to transform DOM to an output stream using transform %s.",
					xsltFile);
		}
	}
	
	/**
	 * Performs a transform on a filename to a OutputStream.
	 * @throws AspireException 
	 */
	public void transformToStream(String inputFileName, OutputStream outStream) throws AspireException 
	{
		Source source = new StreamSource(new File(inputFileName));
		Result result = new StreamResult(outStream);
        try {
    		myTransformer.transform(source, result);
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-file-to-stream-error", e, "Unable to transform file %s to output stream using transform %s to a DOM.",
					inputFileName, xsltFile);
		}
	}
	
	/**
	 * Performs a transform on a AspireObject and writes to a OutputStream.
	 */
	public void transformToStream(AspireObject ao, OutputStream outStream) throws AspireException
	{
		Source source = new SAXSource(
				new AspireObjectToSAXEvents(ao),
				new InputSource("/".concat(ao.getName()))
				);
		Result result = new StreamResult(outStream);
        try {
    		myTransformer.transform(source, result);
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-object-to-stream-error", e, "Unable to transform object %s to output stream using transform %s to a DOM.",
					ao.getName(), xsltFile);
		}
	}
	
	/**
	 * Performs a transform on a DOM object and writes to a Writer.
	 */
	public void transformToWriter(Node source, Writer outWriter) throws AspireException
	{
        try {
    		myTransformer.transform(new DOMSource(source), new StreamResult(outWriter));
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-dom-to-stream-error", e, "Unable to transform DOM to an output stream using transform %s.",
					xsltFile);
		}
	}
	
	/**
	 * Performs a transform on a filename to a Writer.
	 * @throws AspireException 
	 */
	public void transformToWriter(String inputFileName, Writer outWriter) throws AspireException 
	{
		Source source = new StreamSource(new File(inputFileName));
		Result result = new StreamResult(outWriter);
        try {
    		myTransformer.transform(source, result);
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-file-to-stream-error", e, "Unable to transform file %s to output stream using transform %s to a DOM.",
					inputFileName, xsltFile);
		}
	}
	
	/**
	 * Performs a transform on a AspireObject and writes to a Writer.
	 */
	public void transformToWriter(AspireObject ao, Writer outWriter) throws AspireException
	{
		Source source = new SAXSource(
				new AspireObjectToSAXEvents(ao),
				new InputSource("/".concat(ao.getName()))
				);
		Result result = new StreamResult(outWriter);
        try {
    		myTransformer.transform(source, result);
		} catch (TransformerException e) {
			throw new AspireException("aspire.framework.ATransformer.transform-object-to-stream-error", e, "Unable to transform object %s to output stream using transform %s to a DOM.",
					ao.getName(), xsltFile);
		}
	}
	
	/**
	 * Set the transform parameter
	 */
	public void setParam(String paramName, String paramValue) {
		// The value stays on this transformer for every later transform until returnToPool clears
		// it. Identity transformers keep it even after they are returned.
		myTransformer.setParameter(paramName, paramValue);
	}
	
	/**
	 * Set an output property of the transform
	 */
	public void setOutputProperty(String property, String value) {
		// Like parameters, this setting is cleared by returnToPool, so it does not carry over to
		// later borrowers of the same pooled transformer.
		myTransformer.setOutputProperty(property, value);
	}
}
