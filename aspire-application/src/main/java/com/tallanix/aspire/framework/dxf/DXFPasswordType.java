package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This DXFType is used to
 * write "string" elements that are intended for passwords.
 */
public class DXFPasswordType implements DXFType
{
   /**
    * This method writes json template attributes specific to the password type.
    * 
    * @param dxf the DXFMain instance
    * @param node the element node representing the password
    * @param out a printwriter that the output is written to
    * 
    * @return false, the children of this node will not be written to file
    * @throws AspireException
    */
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath) throws AspireException
   {
      // Pairs follow call order. The default is written as a plain string with no type check, and
      // blank optional values write nothing.
      dxf.writeStringAttribute(node,  "display",    out, false);
      dxf.writeStringAttribute(node,  "subDisplay", out, true);
      dxf.writeStringAttribute(node,  "default",    out, true);
      dxf.writeStringAttribute(node,  "style",      out, true);
      dxf.writeHelpNode(node, out);
      
      // this does not accept sub-nodes
      return false;
   }
}
