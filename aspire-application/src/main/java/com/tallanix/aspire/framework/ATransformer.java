package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.xml.AspireObjectToSAXEvents;

import java.io.File;
import java.io.InputStream;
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
 * Pooled wrapper around a JAXP Transformer. Pools live in a static registry keyed by the xslt path
 * or URL string. Every static method synchronizes on the class, so registry and factory state are
 * only touched under that lock. A borrowed instance belongs to one caller until returnToPool.
 */
@SuppressWarnings("unused")
public class ATransformer
{

	/**
	 * This factory is used to create transformers, setting the error listener.
	 */
	static TransformerFactory	tFactory			= null;

	/**
	 * Default Java "default" transformer factory, used to create transformers,
	 * setting the error listener.
	 */
	static TransformerFactory	defaulFactory		= null;

	/**
	 * Saxon transformer factory, used to create transformers, setting the error
	 * listener.
	 */
	static TransformerFactory	saxonFactory		= null;
	/**
	 * The registery of transformer pools, keyed by the xslt path.
	 */
	public static HashMap<String, TransformerPool>	transformRegistry	= null;

	/**
	 * Also the key of this instance's pool, or IDENTITY_TRANSFORMER for the identity transformer.
	 */
	String			xsltFile;
	/**
	 * JAXP transformers are not thread-safe, which is why each one is handed to a single borrower
	 * at a time.
	 */
	Transformer		myTransformer;

	// This constant identifies an Identity transformer.
	static final String	IDENTITY_TRANSFORMER	= "**IDENTITY**";

	public enum transformProcessor {
		JAVA, SAXON
	};

	/**
	 * Instances are only made by getInstance.
	 */
	private ATransformer(String xsltFile, Transformer transform)
	{
		this.xsltFile = xsltFile;
		this.myTransformer = transform;
	}

	/**
	 * Return this ATransformer back into the pool. Users must not call methods
	 * on the ATransform after calling this method.
	 * @throws AspireException 
	 * 
	 */
	public void returnToPool() throws AspireException
	{
		// Clear any parameters that may have been assigned to the ATransform.
		if (!xsltFile.equals(IDENTITY_TRANSFORMER))
		{
			// Otherwise parameters set by this borrower would carry over to the next one.
			this.myTransformer.clearParameters();
		}

		// Restore the output properties to those of the stylesheet (or the defaults).
		this.myTransformer.setOutputProperties(null);

		returnTransformerToPool(this);
	}

	/**
	 * Return an ATransformer to the "transformRegistry" pool.
	 * @param aTransformer 
	 * @throws AspireException 
	 */
	static synchronized void returnTransformerToPool(ATransformer aTransformer) throws AspireException
	{
		// clearPool() sets the registry to null, so returning a transformer borrowed before that
		// call throws here.
		if (transformRegistry == null)
			throw new AspireException ("aspire.framework.ATransformer.return-to-null-registroy",
					"The transformer registry is inappropriately null when attempting to return the ATransformer %s to the registory.",
					new Object[] {aTransformer.xsltFile});

		// This also throws when clearPool(path) has removed this path's pool while the transformer
		// was out.
		TransformerPool tPool = transformRegistry.get(aTransformer.xsltFile);
		if (tPool == null)
			throw new AspireException ("aspire.framework.ATransformer.return-to-null-pool",
					"The transformer pool for this transform is inappropriately null when attempting to return the ATransformer %s to the registory. The pools are created when the transformer is first retrieved, and so they must always exist when the transformer is returned to the pool.",
					new Object[] {aTransformer.xsltFile});

		// Returned transformers go to the tail, and getInstance takes from the head.
		tPool.transforms.add(aTransformer);
	}

	/**
	 * Clear an entry for the transformPool
	 * 
	 * @param xslPath
	 *            The xslPath of the transform pool to be cleared.
	 */
	public static synchronized void clearPool(String xslPath)
	{
		// Remove the transform pool from the hash map.
		if (transformRegistry == null || xslPath == null) return;
		// Transformers still borrowed from the removed pool can no longer be returned.
		TransformerPool tPool = transformRegistry.remove(xslPath);
		if (tPool == null) return;
		tPool.release();
	}

	/**
	 * Clear an entry for the transformPool
	 * 
	 * @param xslUrl
	 *            The URL for the XSL file of the transform pool to be cleared.
	 */
	public static synchronized void clearPool(URL xslUrl)
	{
		// Remove the transform pool from the hash map.
		if (xslUrl == null) return;
		// Uses the same key as the URL getInstance overloads, so the matching pool is cleared.
		clearPool(xslUrl.toString());
	}

	/**
	 * Clear all entries for the transformPool
	 */
	public static synchronized void clearPool()
	{
		if (transformRegistry == null) return;
		for (TransformerPool tPool : transformRegistry.values())
		{
			tPool.release();
		}
		// The next getInstance creates a new registry.
		transformRegistry = null;
	}

	public static synchronized ATransformer getInstance(String xslPath) throws AspireException
	{
		// A null URL makes the template load from the file xslPath.
		return getInstance(xslPath, null, transformProcessor.JAVA);
	}
	
	public static synchronized ATransformer getInstance(String xslPath, String type) throws AspireException
	{
		// type must be non-null. The match ignores case, so "saxon" selects SAXON, and any other
		// value throws.
		if(type.equalsIgnoreCase(transformProcessor.JAVA.toString()))
		{
			return getInstance(xslPath, null, transformProcessor.JAVA);
		}
		
		if(type.equalsIgnoreCase(transformProcessor.SAXON.toString()))
		{
			return getInstance(xslPath, null, transformProcessor.SAXON);
		}
		
		throw new AspireException("aspire.framework.ATransformer.unsupported-transform-processor", type);
		
	}
	
	public static synchronized ATransformer getInstance(URL xslPath,  String type) throws AspireException
	{
		if(type.equalsIgnoreCase(transformProcessor.JAVA.toString()))
		{
			return getInstance(xslPath.toString(), xslPath, transformProcessor.JAVA);
		}
		
		if(type.equalsIgnoreCase(transformProcessor.SAXON.toString()))
		{
			return getInstance(xslPath.toString(), xslPath, transformProcessor.SAXON);
		}
		
		throw new AspireException("aspire.framework.ATransformer.unsupported-transform-processor", type);
	}

	public static synchronized ATransformer getInstance(String xslPath,  transformProcessor type) throws AspireException
	{
		return getInstance(xslPath, null, type);
	}

	public static synchronized ATransformer getInstance(URL xslUrl,  transformProcessor type) throws AspireException
	{
		return getInstance(xslUrl.toString(), xslUrl, type);
	}

	public static synchronized ATransformer getInstance(URL xslUrl) throws AspireException
	{
		return getInstance(xslUrl.toString(), xslUrl, transformProcessor.JAVA);
	}

	public static synchronized ATransformer getInstance() throws AspireException
	{
		// Uses a special key with no template, so the factory's own newTransformer gives an
		// identity copy from source to result.
		return getInstance(IDENTITY_TRANSFORMER, null, transformProcessor.JAVA);
	}

	/**
	 * Shared by both factories. Its errorText collects compile messages for the
	 * cant-create-template error.
	 */
	static TransformCompileErrorListener	errorListener	= new TransformCompileErrorListener();

	/**
	 * Provide a pooled ATransformer for the given xslt path, creating the pool
	 * (and its template) on first use. When xslUrl is given, the transform is
	 * loaded from the URL, otherwise from the file xslPath.
	 */
	private static synchronized ATransformer getInstance(String xslPath, URL xslUrl,  transformProcessor type) throws AspireException
	{
		ATransformer aTransformer = null;
		
		ClassLoader cl = null;
        AspireApplication myApp = Utilities.getApplication();
        if(myApp != null)
        {
        	cl = myApp.getClass().getClassLoader();
        }
		
		if (type == transformProcessor.SAXON)
		{
			if (saxonFactory == null)
			{
				// Loaded by class name through the application's class loader. With no
				// application, cl stays null and JAXP falls back to the thread context class
				// loader.
				saxonFactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", cl);

				// set the error listener
				saxonFactory.setErrorListener(errorListener);
			}
			// tFactory is rebound on every call, and the template or identity transformer below is
			// built from it within this same synchronized call.
			tFactory = saxonFactory;
		}
		else
		{
			if (defaulFactory == null)
			{
				defaulFactory = TransformerFactory.newInstance();

				// set the error listener
				defaulFactory.setErrorListener(errorListener);
			}
			tFactory = defaulFactory;
		}
		
		if (transformRegistry == null)
		{
			transformRegistry = new HashMap<String, TransformerPool>();
		}

		// Check if there is an existing transform pool for this path.
		TransformerPool tPool = transformRegistry.get(xslPath);

		// The pool key is the path alone, so the processor type only decides which factory
		// compiles a path's template the first time that path is seen.
		if (tPool == null)
		{
			// Since there is no transform pool for this path, we need to
			// create one.
			tPool = new TransformerPool();

			// The pool is registered only after its template compiles, so a transform that fails
			// to compile is tried again on every later call.
			try
			{
				// Cleared so the error message only carries text from this compile.
				errorListener.errorText.setLength(0); // Reset the error text.

				// Create the transform template.
				if (xslPath.equals(IDENTITY_TRANSFORMER))
					tPool.template = null;
				else if (xslUrl == null)
					tPool.template = tFactory.newTemplates(new StreamSource(new File(xslPath)));
				else
				{
					InputStream xslStream = xslUrl.openStream();
					try
					{
						StreamSource sSource = new StreamSource(xslStream);
						// Setting the system id lets relative xsl:include, xsl:import and document()
						// references resolve against the URL.
						sSource.setSystemId(xslUrl.toURI().toString());

						tPool.template = tFactory.newTemplates(sSource);
					}
					finally
					{
						xslStream.close();
					}
				}

			}
			catch (Exception e)
			{
				throw new AspireException("aspire.framework.ATransformer.cant-create-template", e, 
						"Unable to create new \"Templates\" class from the xslt file %s.\nThere could be a syntax error in the transform, or the transform file may be inaccessible.\n%s%s", 
						new Object[] {xslPath, errorListener.errorText.length() > 0 ? "Additional Information\n" : "", errorListener.errorText.toString()});
			}

			tPool.transforms = new LinkedList<ATransformer>();
			tPool.xslPath = xslPath;
			tPool.xslUrl = xslUrl;

			// Save the Transform pool in the hash map.
			transformRegistry.put(xslPath, tPool);

		}

		// The pool has no upper bound. An empty pool builds a new transformer, which joins the
		// pool only when returned, so the pool grows to the largest number of transformers out at
		// once.
		if (tPool.transforms.size() == 0)
		{
			// We need to create a new transformer.

			try
			{
				// Use the transform template to create a new transformer.
				Transformer transformer = null;
				if (tPool.template == null)
					transformer = tFactory.newTransformer();
				else
					transformer = tPool.template.newTransformer();

				aTransformer = new ATransformer(xslPath, transformer);

			}
			catch (Exception e)
			{
				throw new AspireException("aspire.framework.ATransformer.cant-create-transform", e, 
						"Unable to create new transformer class from an existing templates for the xslt file %s.", 
						new Object[] {xslPath});

			}
		}
		else
			aTransformer = tPool.transforms.remove();

		return aTransformer;
	}

	public Element transformToElement(Element source) throws AspireException
	{
		// With no node given, DOMResult receives a new Document, hence the cast on return.
		DOMResult outputDR = new DOMResult();

		// Transform the doc into a DOM result
		try
		{
			myTransformer.transform(new DOMSource(source), outputDR);
		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-dom-to-dom-error", e, 
					"Unable to transform DOM to DOM using transform %s.",
					new Object[] {xsltFile});
		}

		// return the transformed DOM element.
		return ((Document) outputDR.getNode()).getDocumentElement();
	}
	
	public Element transformToElement(String inputFileName) throws AspireException
	{
		DOMResult result = new DOMResult();
		
		// Transform the doc into a DOM result
		try
		{
			myTransformer.transform(new StreamSource(new File(inputFileName)), result);
		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-file-to-dom-error", e, "Unable to transform file %s using transform %s to a DOM.", new Object[] {inputFileName, xsltFile});
		}

		return ((Document) result.getNode()).getDocumentElement();
	}

	public Element transformToElement(AspireObject ao) throws AspireException
	{
		DOMResult result = new DOMResult();

		// Transform the doc into a DOM result
		try
		{
			AspireObjectToSAXEvents aoEvents = new AspireObjectToSAXEvents(ao);
			// The system id is "/" plus the object name, so an object named "doc" gives "/doc".
			myTransformer.transform(new SAXSource(aoEvents, new InputSource("/".concat(ao.getName()))), result);

		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-object-to-dom-error", e,
					"Unable to transform AspireObject %s using transform %s to a DOM.", new Object[] {ao.getName(), xsltFile});
		}

		return ((Document) result.getNode()).getDocumentElement();
	}


	public AXML transformToAXML(String inputFileName) throws AspireException
	{
		return new AXML(transformToElement(inputFileName));
	}

	public AXML transformToAXML(Element inputElem) throws AspireException
	{
		return new AXML(transformToElement(inputElem));
	}

	public AXML transformToAXML(AspireObject ao) throws AspireException
	{
		return new AXML(transformToElement(ao));
	}
	
	public void transformToFile(Node source, String outputFileName) throws AspireException
	{
		// Transform the doc
		try
		{
			myTransformer.transform(new DOMSource(source), new StreamResult(new File(outputFileName)));
		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-dom-to-file-error", e,
					"Unable to transform DOM to file %s using transform %s.", new Object[] {outputFileName, xsltFile});
		}

	}
	
	public void transformToFile(String inputFileName, String outputFileName) throws AspireException
	{
		Source source = new StreamSource(new File(inputFileName));
		Result result = new StreamResult(new File(outputFileName));

		// Transform the doc
		try
		{
			myTransformer.transform(source, result);
		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-file-to-file-error", e,
					"Unable to transform file %s to file %s using transform %s to a DOM.", new Object[] {inputFileName, outputFileName, xsltFile});
		}
	}

	public void transformToFile(AspireObject ao, String outputFileName) throws AspireException
	{
		Source source = new SAXSource(new AspireObjectToSAXEvents(ao), new InputSource("/".concat(ao.getName())));
		Result result = new StreamResult(new File(outputFileName));

		// Transform the doc
		try
		{
			myTransformer.transform(source, result);

		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-object-to-file-error", e,
					"Unable to transform AspireObject %s to file %s using transform %s to a DOM.", new Object[] {ao.getName(), outputFileName, xsltFile});
		}
	}
	
	public void transformToStream(Node source, OutputStream outStream) throws AspireException
	{
		// Transform the doc
		try
		{
			myTransformer.transform(new DOMSource(source), new StreamResult(outStream));
		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-dom-to-stream-error", e,
					"Unable to transform DOM to an output stream using transform %s.", new Object[] {xsltFile});
		}

	}
	
	public void transformToStream(String inputFileName, OutputStream outStream) throws AspireException
	{
		Source source = new StreamSource(new File(inputFileName));
		Result result = new StreamResult(outStream);

		// Transform the doc
		try
		{
			myTransformer.transform(source, result);
		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-file-to-stream-error", e,
					"Unable to transform file %s to output stream using transform %s to a DOM.", new Object[] {inputFileName, xsltFile});
		}
	}

	public void transformToStream(AspireObject ao, OutputStream outStream) throws AspireException
	{
		Source source = new SAXSource(new AspireObjectToSAXEvents(ao), new InputSource("/".concat(ao.getName())));
		Result result = new StreamResult(outStream);

		// Transform the doc
		try
		{
			myTransformer.transform(source, result);

		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-object-to-stream-error", e,
					"Unable to transform object %s to output stream using transform %s to a DOM.", new Object[] {ao.getName(), xsltFile});
		}
	}

	public void transformToWriter(Node source, Writer outWriter) throws AspireException
	{
		// Transform the doc
		try
		{
			myTransformer.transform(new DOMSource(source), new StreamResult(outWriter));
		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-dom-to-stream-error", e,
					"Unable to transform DOM to an output stream using transform %s.", new Object[] {xsltFile});
		}

	}
	
	public void transformToWriter(String inputFileName, Writer outWriter) throws AspireException
	{
		Source source = new StreamSource(new File(inputFileName));
		Result result = new StreamResult(outWriter);

		// Transform the doc
		try
		{
			myTransformer.transform(source, result);
		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-file-to-stream-error", e,
					"Unable to transform file %s to output stream using transform %s to a DOM.", new Object[] {inputFileName, xsltFile});
		}
	}

	public void transformToWriter(AspireObject ao, Writer outWriter) throws AspireException
	{
		Source source = new SAXSource(new AspireObjectToSAXEvents(ao), new InputSource("/".concat(ao.getName())));
		Result result = new StreamResult(outWriter);

		// Transform the doc
		try
		{
			myTransformer.transform(source, result);

		}

		// Catch any errors from the transform
		catch (TransformerException e)
		{
			throw new AspireException ("aspire.framework.ATransformer.transform-object-to-stream-error", e,
					"Unable to transform object %s to output stream using transform %s to a DOM.", new Object[] {ao.getName(), xsltFile});
		}
	}	

	/**
	 * Stays set for later transforms by this borrower, and returnToPool clears it for non-identity
	 * transformers.
	 */
	public void setParam(String paramName, String paramValue)
	{
		myTransformer.setParameter(paramName, paramValue);
	}
	
	public void setOutputProperty(String property, String value)
	{
		// returnToPool restores the output properties, so this setting does not stay with the
		// transformer when it goes back to the pool.
		myTransformer.setOutputProperty(property, value);
	}	

}
