/*
 * Subtype of AspireException, declared by the BranchInfo pipeline-manager getters.
 */
package com.tallanix.aspire.services;

public class ComponentUnavailableException extends AspireException {

	private static final long serialVersionUID = -3045493847045667911L;

	/**
	 * msg is a String.format pattern, so a literal percent sign must be written as %%.
	 */
	public ComponentUnavailableException(String exceptionCode, String msg, Object... objects) {
		super(exceptionCode, msg, objects);
	}
	
}
