package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.BranchHandler;
import com.tallanix.aspire.services.Component;

import org.w3c.dom.Element;

public class BranchHandlerFactory {	

	/**
	 *  Creates an instance of BranchHandler with a given configuration.
	 * @param config
	 * @param sourceComponent
	 * @return BranchHandler
	 * @throws AspireException
	 */
	public static BranchHandler newInstance(Element config, Component sourceComponent) throws AspireException {
            
       // If obtaining the application or its handler throws AspireException, a BranchHandlerBase
       // is returned instead. Callers therefore always receive a handler whose source component is
       // set.
       try {
            AspireApplication aspireApp = Utilities.getApplicationFromClass();
            return aspireApp.getNewBranchHandler(config, sourceComponent);
        } catch ( AspireException ae ) {       
        	
        	// No Aspire Application is available, so
        	// return a bare bones branch handler.
            
        	BranchHandler bh = new BranchHandlerBase();
        	bh.setSourceComponent(sourceComponent);
        	return bh;
        }
	}	 
}
