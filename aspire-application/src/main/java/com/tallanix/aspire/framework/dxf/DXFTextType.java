package com.tallanix.aspire.framework.dxf;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Text DXF type.
 */
public class DXFTextType implements DXFType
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
   */
  @Override
  public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath)
  {
    // getTextContent joins the text of all descendant nodes, so any markup inside the element is
    // flattened into one string under "$". Unlike the other types, no attributes or help node are
    // written.
    dxf.writeNameValuePair("$", node.getTextContent(), out);
    return(false);
  }
}
