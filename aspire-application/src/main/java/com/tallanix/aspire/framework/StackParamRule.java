package com.tallanix.aspire.framework;

/**
 * Set a parameter value to the object on the top of the stack (the last object pushed).
 */
class StackParamRule extends Rule {
	int argNum;
	
	/**
	 * Constructor
	 * @param argNum - argument number for the method. Set to the index in the array of arguments
	 * to the method.
	 */
	StackParamRule(int argNum) {
		if (argNum >= SimpleDigester.MAX_PARAMS)
			throw new IllegalArgumentException(String.format("Maximum number of parameters: %d",SimpleDigester.MAX_PARAMS));
		this.argNum = argNum;
	}
	
	/**
	 * Set the parameter to the object on the top of the stack. The object is not popped.
	 */
	@Override
	void fire(SimpleDigester context) throws Exception {
		context.params[argNum] = context.stack.getLast();
	}

	/**
	 * Return a detailed description of this rule.
	 */
	@Override
	public String toString() {
		return String.format("StackParamRule[%d]",argNum);
	}
}
