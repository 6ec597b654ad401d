package com.tallanix.aspire.services;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception class that is used by Aspire Framework components. This class
 * carries an error code and an exception message, optionally with the
 * component that raised the error.
 */
public class AspireException extends Exception 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The message field stays null when a constructor receives only a cause, so getMsg() then
	 * returns null.
	 */
	String exceptionCode;
	String exceptionMsg;

	/**
	 * Instantiates a new aspire exception.
	 * 
	 * @param exceptionCode exception code to use for the error
	 * @param msg message format to use for the error
	 * @param objects format arguments for the message
	 */
	public AspireException(String exceptionCode, String msg, Object... objects) {
		// msg is a format string. A literal '%' must be written as '%%', or String.format throws
		// while the exception is being built.
		super(String.format(msg,objects));
		this.exceptionCode = exceptionCode;
		this.exceptionMsg = String.format(msg,objects);
	}

	/**
	 * Instantiates a new aspire exception.
	 * 
	 * @param exceptionCode exception code to use for the error
	 * @param cause original cause throwable of the error
	 */
	public AspireException(String exceptionCode, Throwable cause) {
		// Throwable(cause) takes the cause's toString() as its message. exceptionMsg is left null
		// here.
		super(cause);
		this.exceptionCode = exceptionCode;
	}	
	
	/**
	 * Instantiates a new aspire exception.
	 * 
	 * @param exceptionCode exception code to use for the error
	 * @param cause original cause throwable of the error
	 * @param msg message format to use for the error
	 * @param objects format arguments for the message
	 */
	public AspireException(String exceptionCode, Throwable cause, String msg, Object... objects) {
		super(String.format(msg,objects),cause);
		this.exceptionCode = exceptionCode;
		this.exceptionMsg = String.format(msg,objects);
	}
	
	/**
	 * Instantiates a new aspire exception.
	 * 
	 * @param component component that raised the error
	 * @param exceptionCode exception code to use for the error
	 * @param msg message format to use for the error
	 * @param objects format arguments for the message
	 */
	public AspireException(Component component, String exceptionCode, String msg, Object... objects) {
		// The component suffix goes into getMessage() only. getMsg() keeps the bare formatted
		// text.
		super(String.format(msg,objects)+getComponentExtra(component));
		this.exceptionCode = exceptionCode;
		this.exceptionMsg = String.format(msg,objects);
	}

	/**
	 * Instantiates a new aspire exception.
	 * 
	 * @param component component that raised the error
	 * @param exceptionCode exception code to use for the error
	 * @param cause original cause throwable of the error
	 */
	public AspireException(Component component, String exceptionCode, Throwable cause) {
		// cause must not be null, because its getMessage() is read here. The cause is passed
		// to super, so getCause() returns it for this constructor.
		super(cause.getMessage()+getComponentExtra(component),cause);
		this.exceptionCode = exceptionCode;
	}	
	
	/**
	 * Instantiates a new aspire exception.
	 * 
	 * @param component component that raised the error
	 * @param exceptionCode exception code to use for the error
	 * @param cause original cause throwable of the error
	 * @param msg message format to use for the error
	 * @param objects format arguments for the message
	 */
	public AspireException(Component component, String exceptionCode, Throwable cause, String msg, Object... objects) {
		super(String.format(msg,objects)+getComponentExtra(component),cause);
		this.exceptionCode = exceptionCode;
		this.exceptionMsg = String.format(msg,objects);
	}
	
	/**
	 * Example: component "a" with factory "f" gives " (component='a', componentFactory='f')". With
	 * no factory it gives " (component='a')", and a null component gives "".
	 */
	private static String getComponentExtra(Component cmpnt) {
		String res = null;
		if(cmpnt != null) {
			res = " (component='"+cmpnt.getName()+"'";
			if(cmpnt.getComponentFactory() != null) 
				res = res + ", componentFactory='"+cmpnt.getComponentFactory().getName()+"'";
		}
		return (res == null)? "" : res+")";
	}

	/**
	 * Returns exception code of this Aspire exception.
	 * 
	 * @return String of exception code
	 */
	public String getCode() {
		return this.exceptionCode;
	}

	/**
	 * Returns message of this Aspire exception.
	 * 
	 * @return String of exception message
	 */
	public String getMsg() {
		return this.exceptionMsg;
	}
	
	
	/**
	 * Produces "AspireException(code): " plus a newline, followed by the full stack trace. Any
	 * exception while building the text is swallowed, and whatever was appended so far is
	 * returned.
	 */
	public String getDescription() {
		StringBuffer sb = new StringBuffer();
		PrintWriter pw = null;
		try {
			sb.append(String.format("AspireException(%s): \n", getCode()));

			StringWriter swTrace = new StringWriter();
			pw = new PrintWriter(swTrace);
			this.printStackTrace(pw);
			
			StringBuffer swTraceSB = swTrace.getBuffer();
			if(swTraceSB != null)
				sb.append(swTraceSB);

		} catch(Exception d) {
			// Ignore
		} finally {
			if(pw != null)
				pw.close();
		}
		return sb.toString();
	}

}
