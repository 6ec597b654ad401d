/*
 * A log writer to a file, with a settable maximum size.
 */
package com.tallanix.aspire.services.logging;

public interface FileWriter extends ALogWriter
{
   public long getMaxSize();
   
   public void setMaxSize(long maxSize);
   

}
