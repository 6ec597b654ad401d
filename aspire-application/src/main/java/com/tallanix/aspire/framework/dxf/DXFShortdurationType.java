package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Short Duration DXF type.
 */
public class DXFShortdurationType implements DXFType
{
  //******************************************************************************
  // DXFType METHODS
  //******************************************************************************

  /**
   * Write the DynaTree nodes that describe the configuration for this node.
   * @param dxf <code>DXFMain</code> object for the root App block.
   * @param node <code>Element</code> node from the DXF definition file.
   * @param out <code>PrintWriter</code> to write to.
   * @param myNodePath Path of this node in the Aspire XML configuration file.
   * @return <code>boolean</code> true if the resulting JSON attribute was written,
   *         false if no output was created.
   * @throws AspireException Error writing configuration.
   */
  @Override
  public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath)
    throws AspireException
  {
    dxf.writeStringAttribute(node, "display", out, false);
    // Unlike the string, textarea and pulldown types, default goes through writeLongAttribute here
    // rather than writeStringAttribute.
    dxf.writeLongAttribute(node, "default", out, true);
    dxf.writeStringAttribute(node, "style", out, true);

    // The help node follows the attributes, as in the string, textarea and pulldown types.
    dxf.writeHelpNode(node, out);

    return(false);
  }
}
