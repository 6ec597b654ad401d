package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Interface for a block containing a type aspect of an XML node.
 */
public interface DXFType
{
  //******************************************************************************
  // INTERFACE METHODS
  //******************************************************************************

  /**
   * Write the template for this block.
   * @param dxf <code>DXFMain</code> object for the root App block.
   * @param node <code>Element</code> node from the DXF definition file.
   * @param out <code>PrintWriter</code> to write to.
   * @param myNodePath Path of this node in the Aspire XML configuration file.
   * @return <code>boolean</code> true if the resulting JSON attribute was written,
   *         false if no output was created.
   * @throws AspireException Error writing configuration.
   */
  public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath)
    throws AspireException;
}
