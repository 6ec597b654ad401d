package com.tallanix.aspire.framework.dxf;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This class represents a dxf:br element.  The writeTemplate method in this class effectively
 * writes out a &lt;br/&gt; HTML element.
 */
public class DXFBrType implements DXFType
{
   /**
    * This method simply writes out the html element <br>
    *  (this uses the $ key)
    * 
    * @param dxf the DXFMain instance
    * @param node the element node representing the <br> html tag
    * @param out a printwriter that the output is written to
    * 
    * @return false, the children of this node will not be written to file
    */
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath)
   {
      // Use the $ key to write the text content of the <br>
      dxf.writeNameValuePair("$", node.getTextContent(), out);
      
      // The $ pair holds the element's text content. An empty element writes no $ pair, because
      // writeNameValuePair skips empty strings.
      return false;
   }
}
