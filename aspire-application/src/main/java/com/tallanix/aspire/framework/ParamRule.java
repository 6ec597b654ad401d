package com.tallanix.aspire.framework;

/**
 * Set a parameter value to the current content of an element or attribute.
 */
class ParamRule extends Rule {
	int argNum;
	
	/**
	 * Constructor
	 * @param argNum - argument number for the method. Set to the index in the array of arguments
	 * to the method.
	 */
	ParamRule(int argNum) {
		// Slots 0 to 14 are accepted; values are stored as text and converted when a method or
		// constructor rule fires.
		if (argNum >= 15)
			throw new IllegalArgumentException(String.format("Maximum number of parameters: %d",15));
		this.argNum = argNum;
	}
	
	/**
	 * Set the parameter to the current input content
	 */
	@Override
	void fire(SimpleDigester context) throws Exception {
		context.params[argNum] = context.currentContent.toString();
	}

	/**
	 * Return a detailed description of this rule.
	 */
	@Override
	public String toString() {
		return String.format("ParamRule[%d]",argNum);
	}
}
