/*
 * An OSGi log writer that adds nothing to ALogWriter.
 */
package com.tallanix.aspire.services.logging;

public interface OSGIWriter extends ALogWriter
{
}
