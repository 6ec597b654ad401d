package com.tallanix.aspire.framework;

/**
 * Set a parameter to a particular Object. For example, set parameter #1 to be bytes[], where bytes[]
 * is some byte array to which you have a reference.
 */
class ObjectParamRule extends Rule {
	int argNum;
	Object obj;
	ObjectParamRule(int argNum, Object obj) {
		this.argNum = argNum;
		this.obj = obj;
	}
	/* (non-Javadoc)
	 * @see com.tallanix.aspire.framework.Rule#fire(com.tallanix.aspire.framework.SimpleDigester)
	 */
	@Override
	void fire(SimpleDigester context) throws Exception {
		// Stores the object as is, with no conversion; argNum must be within the params array.
		context.params[argNum] = obj;
	}

	/**
	 * Return a detailed description of this rule.
	 */
	@Override
	public String toString() {
		return String.format("ParamRule[%d]",argNum);
	}
}
