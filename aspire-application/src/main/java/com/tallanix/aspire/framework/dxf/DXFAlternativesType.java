package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This DXFType is used to write properties of a DXF alternatives node including the display,
 * help string, and key (name in constants that refers to this alternatives).
 * sub-display, sub-type, default may also be present.
 *
 */
public class DXFAlternativesType implements DXFType
{
   /**
    * This method writes json template attributes specific to the alternatives type.
    * 
    * @param dxf the DXFMain instance
    * @param node the element node representing the alternatives
    * @param out a printwriter that the output is written to
    * 
    * @return true, alternative nodes are written to file
    * @throws AspireException
    */
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodeName) throws AspireException	
   {
      // Output order follows these calls. The default is written as a plain string with no type
      // check, unlike the boolean, integer and long defaults of other types. It is written only
      // when non-blank.
      dxf.writeStringAttribute(node, "display", out, false);
      dxf.writeStringAttribute(node, "subDisplay", out, true);
      dxf.writeStringAttribute(node, "subType", out, true);
      dxf.writeDefault(node, out);
      dxf.writeStringAttribute(node, "key", out, false);

      dxf.writeHelpNode(node, out);
      
      // accepts sub-nodes, return true
      return true;
   }
}
