package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This DXFType is used to write properties of a DXF integer node including the display,
 * sub-display, default, and help string.
 */
public class DXFIntegerType implements DXFType
{
   /**
    * This method writes json template attributes specific to the integer type.
    * 
    * @param dxf the DXFMain instance
    * @param node the element node representing the integer
    * @param out a printwriter that the output is written to
    * 
    * @return false, the children of this node will not be written to file
    * @throws AspireException
    */
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath) throws AspireException
   {
      dxf.writeStringAttribute(node, "display", out, false);
      dxf.writeStringAttribute(node, "subDisplay", out, false);
      // The default must be digits, optionally preceded by a minus sign, e.g. "-30". It is written
      // as an unquoted number. Anything else throws AspireException.
      dxf.writeIntegerAttribute(node, "default", out, true);
      dxf.writeStringAttribute(node, "style", out, true);
      dxf.writeHelpNode(node, out);
      
      return false;
   }
}
