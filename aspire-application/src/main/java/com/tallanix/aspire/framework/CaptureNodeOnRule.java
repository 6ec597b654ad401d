/*
 * Rule that switches the digester into capturing nodes when it fires.
 */
package com.tallanix.aspire.framework;

class CaptureNodeOnRule extends Rule {

	
	CaptureNodeOnRule() {
		
	}
	
	void fire(SimpleDigester context) throws Exception {
		
		context.captureNodes = true;		
	}

}
