package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This DXFType is used to write properties of a DXF parent node including the display,
 * banner, and help string.
 *
 */
public class DXFParentType implements DXFType
{
   /**
    * This method writes json template attributes specific to the parent type.
    * 
    * @param dxf the DXFMain instance
    * @param node the element node representing the parent
    * @param out a printwriter that the output is written to
    * 
    * @return true because children of parent elements represent the children of the parent
    * @throws AspireException
    */
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath) throws AspireException
   {
      // multiple must be "true" or "false" in any case. minCount and maxCount must be optionally
      // negative integers. Otherwise AspireException is thrown, and each value is written only
      // when present.
      dxf.writeBooleanAttribute(node,  "multiple",  out, true);
      dxf.writeStringAttribute(node,  "display", out, false);
      dxf.writeStringAttribute(node,  "banner",  out, true);
      dxf.writeIntegerAttribute(node, "minCount", out, true);
      dxf.writeIntegerAttribute(node, "maxCount", out, true);
      // Returning true makes DXFMain write a "children" array of child names, then each non-help
      // child as its own entry.
      dxf.writeHelpNode(node, out);
      
      // Return value indicates whether children are written
      return true;
   }
}
