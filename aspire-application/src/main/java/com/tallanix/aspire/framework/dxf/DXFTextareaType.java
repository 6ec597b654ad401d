package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * TextArea DXF type.
 */
public class DXFTextareaType implements DXFType
{
  //******************************************************************************
  // DXFType METHODS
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
  @Override
  public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath)
    throws AspireException
  {
    // These are the same leading attributes as the string type, minus allowEmptyString. display
    // and subDisplay pass false as the last argument.
    dxf.writeStringAttribute(node, "display", out, false);
    dxf.writeStringAttribute(node, "subDisplay", out, false);
    dxf.writeStringAttribute(node, "default", out, true);
    dxf.writeStringAttribute(node, "style", out, true);
    // rows and cols go through writeIntegerAttribute, unlike the string-valued default and style
    // above. Like those, they pass true as the last argument.
    dxf.writeIntegerAttribute(node, "rows", out, true);
    dxf.writeIntegerAttribute(node, "cols", out, true);

    dxf.writeHelpNode(node, out);

    return(false);
  }
}
