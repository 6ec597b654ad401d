package com.tallanix.aspire.framework;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Error listener of the transformer factories. It collects the messages reported while an
 * xslt is compiled, so that they can be added to the error when the template cannot be created.
 */
class TransformCompileErrorListener implements ErrorListener {
	/**
	 * The collected messages, one a line. ATransformer resets it before a compile.
	 */
	StringBuffer errorText = new StringBuffer();

	/**
	 * Record the warning and carry on.
	 */
	@Override
	public void warning(TransformerException exception) throws TransformerException {
		append("Warning", exception);
	}

	/**
	 * Record the error and carry on.
	 */
	@Override
	public void error(TransformerException exception) throws TransformerException {
		append("Error", exception);
	}

	/**
	 * Record the error and rethrow it, since processing cannot go on.
	 */
	@Override
	public void fatalError(TransformerException exception) throws TransformerException {
		append("Fatal error", exception);
		throw exception;
	}

	/**
	 * Append one line: the kind, the location (when known) and the message.
	 */
	private void append(String kind, TransformerException exception) {
		errorText.append(kind).append(": ").append(exception.getMessageAndLocation()).append('\n');
	}
}
