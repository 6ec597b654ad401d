package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This DXFType is used to write properties of a DXF application node including the
 * display string, style, type flag and help string.
 *
 */
public class DXFApplicationType implements DXFType
{
   /**
    * This method writes json template attributes specific to the application type.
    * 
    * @param dxf the DXFMain instance
    * @param node the element node representing the appn
    * @param out a printwriter that the output is written to
    * 
    * @return false, the children of this node will not be written to file
    * @throws AspireException
    */
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath) throws AspireException
   {
      // Returning false means nested elements never get template entries. Help text is still
      // emitted, because writeHelpNode searches all descendants for the first dxf:help element.
      dxf.writeStringAttribute(node, "display", out, false);
      dxf.writeStringAttribute(node, "style", out, true);
      dxf.writeStringAttribute(node, "typeFlag", out, true);
      dxf.writeHelpNode(node, out);
      
      // children of the application node are not written
      return false;
   }
}
