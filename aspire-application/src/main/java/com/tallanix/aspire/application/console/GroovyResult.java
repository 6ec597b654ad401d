package com.tallanix.aspire.application.console;

/**
 * Object that holds the result of a Groovy script evaluation. Contains the evaluation result as well as
 * whether more is expected (due to multi-line blocks)
 */
public class GroovyResult {
	/**
	 * Both fields are set only by the constructor. incomplete true means the evaluation is still
	 * waiting for more lines of a multi-line block.
	 */
	Object result;
	boolean incomplete;
	
	/**
	 * Constructor for GroovyResult
	 * 
	 * @param result The result of the script evaluation
	 * @param incomplete True if the script is still expecting additional input due to being in a multi-line block
	 */
	public GroovyResult(Object result, boolean incomplete) {
		this.result = result;
		this.incomplete = incomplete;
	}
	
	/**
	 * True if the script is still expecting additional input
	 * @return True if the script is still expecting additional input
	 */
	public boolean isIncomplete() {
		return incomplete;
	}
	
	/**
	 * Result of the script evaluation.
	 * @return result of the script evaluation
	 */
	public Object getResult() {
		return result;
	}
}
