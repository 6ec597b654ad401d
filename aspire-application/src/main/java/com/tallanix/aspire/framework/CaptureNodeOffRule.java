/*
 * Rule that ends node capture by passing the captured DOM element to a named one-argument Element
 * method on the digester's top stack object.
 */
package com.tallanix.aspire.framework;

import org.w3c.dom.Element;

class CaptureNodeOffRule extends Rule {

	String methodS;
	
	CaptureNodeOffRule(String methodS) {
		this.methodS = methodS;
	}
	
	@SuppressWarnings("unchecked")
	void fire(SimpleDigester context) throws Exception {
		
		Object destObj = context.stack.getLast();
		
		((Class<Object>)destObj.getClass()).getMethod(methodS, Element.class).invoke(destObj, context.theNode.getMyElement());
		
		context.captureNodes = false;
		context.theNode = null;
	}

}
