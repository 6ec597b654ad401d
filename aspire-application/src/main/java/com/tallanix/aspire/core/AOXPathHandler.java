package com.tallanix.aspire.core;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jxpath.DynamicPropertyHandler;
import org.apache.commons.jxpath.JXPathException;

/**
 * Lets JXPath walk AspireObjects. A property name starting with one of the AXPathImpl prefixes
 * asks for content, for the contents of all matching children, or for an attribute. Any other name
 * asks for the child objects with that name.
 */
public class AOXPathHandler implements DynamicPropertyHandler {
	@Override
  public Object getProperty(Object object, String propertyName) {
		AspireObject ao = (AspireObject)object;
		
		Object obj = null;
		try {
  		// Check for a "__dot__", which is used to request the content 
  		if (propertyName.startsWith(AXPathImpl.NODE_INDICATOR_PREFIX))
  			obj = ao.getContent();
  		// Check for a "__obj__", which is used to return a list of the contents of all matching children
  		else if (propertyName.startsWith(AXPathImpl.OBJECT_INDICATOR_PREFIX)) {
  			List<Object> resultList = new ArrayList<Object>();
  			// Only the first occurrence of the prefix is stripped, so "__obj__title" looks up the
  			// children named "title".
  			List<AspireObject> list = ao.getAll(propertyName.replaceFirst(AXPathImpl.OBJECT_INDICATOR_PREFIX, ""));
  			for (AspireObject item: list) {
  				resultList.add(item.getContent());
  			}
  			obj = resultList;
  		}
  		// Check for a "__attr__" which is used to request an attribute
  		else if (propertyName.startsWith(AXPathImpl.ATTRIBUTE_INDICATOR_PREFIX)) {
  			// Turns "__attr__id" into "@id", the form passed to getAttribute here.
  			propertyName = "@" + propertyName.substring((AXPathImpl.ATTRIBUTE_INDICATOR_PREFIX).length());
  			obj = ao.getAttribute(propertyName);
  		}
  		// For a normal node request
  		// Will always get a list
  		else {
  			List<AspireObject> objList = ao.getAll(propertyName);
  			// No matching children gives null, not an empty list, so JXPath sees the step as not
  			// found.
  			if (objList.size() > 0)
  				obj = objList;
  		}
      return obj;
    } catch (AspireException e) {
    	return null;
    }
  }
  
	@Override
  public String[] getPropertyNames(Object object) {
		ArrayList<String> props = new ArrayList<String>();
		AspireObject ao = (AspireObject)object;
		// Add the "__dot__" entry, which is used to request the content of the node
		props.add(AXPathImpl.NODE_INDICATOR_PREFIX + ao.getName());
		// Add the children to the list
		List<AspireObject> children = ao.getChildren();
		if (children != null && children.size() > 0) {
			for(int index = 0; index < children.size(); index++) {
				props.add(children.get(index).getName());
				props.add(AXPathImpl.OBJECT_INDICATOR_PREFIX + children.get(index).getName());
			}
		}
		// Add the attributes to the list
		List<String> attrList = ao.getAttributeNames();
		if (attrList != null && attrList.size() > 0) {
			for(int index = 0; index < attrList.size(); index++)
				props.add(AXPathImpl.ATTRIBUTE_INDICATOR_PREFIX + attrList.get(index));
		}
	  // The list always holds at least the __dot__ entry. With one entry the given array is
	  // filled; with more, a new array is made. Either way there is no trailing null.
	  return props.toArray(new String[1]);
  }
  
	@Override
  public void setProperty(Object object, String propertyName, Object value) {
		AspireObject ao = (AspireObject)object;
		
		try {
	    // Failures are passed on, so a caller can tell whether the value was added.
	    ao.add(propertyName, value);
    } catch (AspireException e) {
    	// Failures to set a property are reported to the caller
    	throw new JXPathException("Cannot set property " + propertyName, e);
    }
  }
}
