package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This DXFType is used to write properties of a DXF boolean node including the display,
 * sub-display, default, and help string.
 *
 * That is,  element with type="boolean"
 */
public class DXFBooleanType implements DXFType
{
   /**
    * This method writes json template attributes specific to the boolean type.
    * 
    * @param dxf the DXFMain instance
    * @param node the element node representing the boolean
    * @param out a printwriter that the output is written to
    * 
    * @return false, the children (help node) of this node will not be written to file
    * @throws AspireException
    */
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath) throws AspireException
   {
      // The default is trimmed and lower-cased, so " TRUE " is accepted and written as the
      // unquoted JSON value true. Any other text throws AspireException.
      dxf.writeStringAttribute(node,  "display", out, false);
      dxf.writeStringAttribute(node,  "subDisplay", out, true);
      dxf.writeBooleanAttribute(node, "default", out, true);
      
      dxf.writeHelpNode(node, out);
      
      // accepts children but no child elements other than help
      return false;
   }
}
