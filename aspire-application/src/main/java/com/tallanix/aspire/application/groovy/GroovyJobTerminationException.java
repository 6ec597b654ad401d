/*
 * Thrown by GroovyJob.or when a stage terminates the job. GroovyJobHandler.runNested catches it,
 * clears the terminate flag and tries the onTerminate branch.
 */
package com.tallanix.aspire.application.groovy;

import com.tallanix.aspire.services.AspireException;

public class GroovyJobTerminationException extends AspireException
{
	private static final long serialVersionUID = 1L;

	boolean handled = false;

	public GroovyJobTerminationException(String code, String msgFormat, Object... args)
	{
		super(code,msgFormat,args);
		handled = false;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}
}
