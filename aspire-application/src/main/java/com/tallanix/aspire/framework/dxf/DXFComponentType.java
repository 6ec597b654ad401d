/*
 * Writes a component node's template properties through DXFMain's shared writers, then returns
 * false so DXFMain closes the object without listing or visiting child elements.
 */
package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public class DXFComponentType implements DXFType
{
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath) throws AspireException
   {
      dxf.writeStringAttribute(node, "display", out, false);
      dxf.writeStringAttribute(node, "style", out, true);
      // Required like display, so a missing factory still writes an empty string.
      dxf.writeStringAttribute(node, "factory", out, false);
      dxf.writeStringAttribute(node, "subType", out, true);
      dxf.writeHelpNode(node, out);
      
      // children are not written, return false
      return false;
   }
}
