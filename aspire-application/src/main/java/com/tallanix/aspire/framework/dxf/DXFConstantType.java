package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Writes a constant as its text content under the $ key. getTextContent joins the text of all
 * descendants, so nested element markup is flattened into one string.
 */
public class DXFConstantType implements DXFType
{
   /**
    * This method simply writes out the constant value of a constant element
    *  (this uses the $ key)
    * 
    * @param dxf the DXFMain instance
    * @param node the element node representing the constant
    * @param out a printwriter that the output is written to
    * 
    * @return false, the children of this node will not be written to file
    */
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodeName) throws AspireException
   {
      // Use the $ key to write the constant
      dxf.writeNameValuePair("$", node.getTextContent(), out);
      
      return false;   
   }
}
