/*
 * Rule that stores the element captured so far into a digester parameter slot, then turns capture
 * off and clears the captured node.
 */
package com.tallanix.aspire.framework;

class CaptureNodeOffParamRule extends Rule {

	int argNum;  // index of the parameter that receives the captured element
	
	CaptureNodeOffParamRule(int argNum) {
		this.argNum = argNum;
	}
	
	void fire(SimpleDigester context) throws Exception {
		
		context.params[argNum] = context.theNode.getMyElement();
		
		context.captureNodes = false;
		context.theNode = null;
	}

	public String toString() {
		return String.format("CaptureNodeOffParamRule[%d]", argNum);
	}
}
