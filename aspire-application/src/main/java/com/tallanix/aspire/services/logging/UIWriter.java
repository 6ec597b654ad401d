/*
 * A UI log writer with a settable cap on items.
 */
package com.tallanix.aspire.services.logging;

public interface UIWriter extends ALogWriter
{
   public void setMaxItems(int maxItems);
   public int  getMaxItems();
}
