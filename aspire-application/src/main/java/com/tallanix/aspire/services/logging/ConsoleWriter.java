package com.tallanix.aspire.services.logging;

/**
 * Log writer that writes to the console.
 */
public interface ConsoleWriter extends ALogWriter
{
   
}
