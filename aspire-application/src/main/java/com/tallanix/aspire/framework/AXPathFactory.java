/*
 * Builds an AXPath for an XPath string by asking the application found from the calling class for
 * a new instance.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AXPath;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;

/**
 * A factory class to construct AXPath's simply
 *
 */

public class AXPathFactory {

	/**
	 * Returns null instead of throwing when the lookup or creation raises AspireException, so
	 * callers must check for null.
	 */
	public static AXPath newInstance(String xPath) {
		try {
			AspireApplication aspireApp = Utilities.getApplicationFromClass();
			return aspireApp.getNewAXPath(xPath);
		} catch (AspireException ae) {
			return null;
		}
		
	}
	
}
