package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This DXFType is used to write properties of a DXF alternative.  Properties
 * include the display, value and help string.
 */
public class DXFAlternativeType implements DXFType
{
   /**
    * This method writes json template attributes specific to the alternative type.
    * 
    * @param dxf the DXFMain instance
    * @param node the element node representing the alternative
    * @param out a printwriter that the output is written to
    * 
    * @return true, the children of this node will be written to file
    * @throws AspireException
    */
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodeName) throws AspireException
   {
      // Pairs appear in call order, after the "type" pair that DXFMain writes first. Help, if
      // present, comes last. Returning true lets DXFMain list this node's child elements and write
      // each as its own entry.
      dxf.writeStringAttribute(node, "display", out, false);
      dxf.writeStringAttribute(node,  "value",  out, false);
      dxf.writeHelpNode(node, out);
      
      // Return value indicates whether children are written
      return true;
   }
}
