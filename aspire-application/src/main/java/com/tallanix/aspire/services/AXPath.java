package com.tallanix.aspire.services;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The AXPath class implements a tool to extract data from a Aspire XML document
 * using the Aspire attribute-centric XML format data structure. The XPath object
 * can be thought of as a mapping configuration for grabbing data from an AspireObject
 * and making it consumable by the program.
 * @see AspireObject
 */
public interface AXPath {

	/**
	 * Evaluates the referenced XPath for the AspireObject
	 * and returns string values of that mapping AspireObject. Primitive
	 * mapping grabs the first mapping node ONLY.
	 * @param aspireObject root node to use for XPath evaluation
	 * @return primitive value of the leaf node of XPath mapping
	 * @throws AspireException error extracting data 
	 */
	public String getString(AspireObject aspireObject) throws AspireException;
	
	/**
	 * Evaluates the referenced XPath for the DOM node
	 * and returns string values of that mapping node. Primitive
	 * mapping grabs the first mapping node ONLY.
	 * @param node root node to use for XPath evaluation
	 * @return primitive value of the leaf node of XPath mapping
	 * @throws AspireException error extracting data 
	 */
	public String getString(Node node) throws AspireException;
	
	/**
	 * Evaluates the referenced XPath for the AspireObject 
	 * and return the AspireObject that matches the XPath
	 * @param aspireObject root node to use for XPath evaluation
	 * @return AspireObject of the leaf node of XPath mapping
	 * @throws AspireException error extracting data 
	 */
	public AspireObject getElement(AspireObject aspireObject) throws AspireException;
	
	/**
	 * Evaluates the referenced XPath for the DOM node
	 * and return the DOM Element that matches the XPath
	 * @param node root node to use for XPath evaluation
	 * @return DOM Element of the leaf node of XPath mapping
	 * @throws AspireException error extracting data 
	 */
	public Element getElement(Node node) throws AspireException;

	/**
	 * Evaluates the referenced XPath for the AspireObject 
	 * and return true if the first mapping node exists 
	 * AND return false if the mapping never exists.
	 * @param aspireObject root node to use for XPath evaluation
	 * @return true if the first mapping node exists
	 * @throws AspireException error extracting data 
	 */
	public boolean exists(AspireObject aspireObject) throws AspireException;
	
	/**
	 * Evaluates the referenced XPath for the DOM node
	 * and return true if the first mapping node exists 
	 * AND return false if the mapping never exists.
	 * @param node root node to use for XPath evaluation
	 * @return true if the first mapping node exists
	 * @throws AspireException error extracting data 
	 */
	public boolean exists(Node node) throws AspireException;
	
	/**
	 * Evaluates the referenced XPath for the AspireObject 
	 * and returns the boolean value of the first mapping node.
	 * @param aspireObject root node to use for XPath evaluation
	 * @return boolean value of the first mapping node
	 * @throws AspireException error extracting data 
	 */
	public boolean getBoolean(AspireObject aspireObject) throws AspireException;
	
	/**
	 * Evaluates the referenced XPath for the DOM node
	 * and returns the boolean value of the first mapping node.
	 * @param node root node to use for XPath evaluation
	 * @return boolean value of the first mapping node
	 * @throws AspireException error extracting data 
	 */
	public boolean getBoolean(Node node) throws AspireException;

	/**
	 * Evaluates the referenced XPath for the DOM node
	 * and return a NodeList object containing all matching node meta data.
	 * @param node root node to use for XPath evaluation
	 * @return all matching node meta data
	 * @throws AspireException error extracting data 
	 */
	public NodeList getNodeList(Node node) throws AspireException;

	/**
	 * Evaluates the referenced XPath for the AspireObject 
	 * and return a Java List of AspireObjects.
	 * @param aspireObject root node XPath evaluation
	 * @return all matching node meta data as AspireObjects
	 * @throws AspireException error extracting data 
	 */
	public List<AspireObject> getElementList(AspireObject aspireObject) throws AspireException;
	
	/**
	 * Evaluates the referenced XPath for the DOM node
	 * and return a Java List of Elements.
	 * @param node root node XPath evaluation
	 * @return all matching node meta data as Elements
	 * @throws AspireException error extracting data 
	 */
	public List<Element> getElementList(Node node) throws AspireException;

	/**
	 * Evaluates the referenced XPath for the AspireObject 
	 * and return a Java List of Object objects.
	 * @param aspireObject root node XPath evaluation
	 * @return the evaluation list of Object objects
	 * @throws AspireException error extracting data
	 */
	public List<Object> getObjectList(AspireObject aspireObject) throws AspireException;

	/**
	 * Evaluates the referenced XPath for the AspireObject 
	 * and return a Java List of String objects.
	 * @param aspireObject root node XPath evaluation
	 * @return the evaluation list of String objects
	 * @throws AspireException error extracting data
	 */
	public List<String> getStringList(AspireObject aspireObject) throws AspireException;
	
	/**
	 * Evaluates the referenced XPath for the DOM
	 * and return a Java List of String objects.
	 * @param node XPath evaluation node
	 * @return the evaluation list of String objects
	 * @throws AspireException error extracting data
	 */
	public List<String> getStringList(Node node) throws AspireException;
	
	/**
	 * Turn on Lenient Mode. This indicates whether errors in XPath evaluation
	 * should be ignored.
	 * @param lenient boolean mode indicator
	 */
	public void setLenient(boolean lenient);
	
	/**
	 * Return if the XPath Lenient mode is on or off. This indicates whether 
	 * errors in XPath evaluation should be ignored.
	 * @return test result
	 */
	public boolean isLenient();
	
	/**
	 * Util method to handle compile errors. This will return a new AspireException object.
	 * @param root root node used for evaluation
	 * @param path XPath expression or path used for evaluation
	 * @return the new AspireException
	 */
	public AspireException throwCompileError(Node root, String path);
}
