package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * String DXF type.
 */
public class DXFStringType implements DXFType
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
    dxf.writeStringAttribute(node, "subDisplay", out, false);
    // allowEmptyString is written as a boolean. It and the later attributes pass true as the last
    // argument, while display and subDisplay pass false.
    dxf.writeBooleanAttribute(node, "allowEmptyString", out, true);
    dxf.writeStringAttribute(node, "default", out, true);
    dxf.writeStringAttribute(node, "style", out, true);

    // Help is written after every attribute, matching the textarea and short duration types.
    dxf.writeHelpNode(node, out);

    return(false);
  }
}
