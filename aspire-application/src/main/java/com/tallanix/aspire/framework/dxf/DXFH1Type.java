package com.tallanix.aspire.framework.dxf;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This DXFType is used to write an H1 style header tag.  The style and value are 
 * set.
 *
 */
public class DXFH1Type implements DXFType
{
   /**
    * Writes json template attributes specific to the h1 type, which is...the style attribute
    * and the child value.
    * 
    * @param dxf the DXFMain instance
    * @param node the element node representing the h1
    * @param out a printwriter that the output is written to
    * 
    * @return false, the children of this node will not be written to file, b/c
    *                there are no child nodes.
    */
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath)
   {
      // Style precedes $ in the output. Blank style and empty text are both skipped, so an empty
      // element yields only the "type" pair.
      dxf.writeStringAttribute(node,  "style", out, true);
      // Use the $ key to write the text content
      dxf.writeNameValuePair("$", node.getTextContent(), out);
      
      return false;
  }
}
