/*
 * Thrown by GroovyJob.or after a stage sets a branch. GroovyJobHandler.runNested then processes
 * that branch label.
 */
package com.tallanix.aspire.application.groovy;

import com.tallanix.aspire.services.AspireException;

public class GroovyJobBranchException extends AspireException
{
	private static final long serialVersionUID = 1L;

	public GroovyJobBranchException(String code, String msgFormat, Object... args)
	{
		super(code, msgFormat,args);
	}
}
