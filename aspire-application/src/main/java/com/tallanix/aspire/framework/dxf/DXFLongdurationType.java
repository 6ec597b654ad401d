package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This DXFType is used to write elements with type="longduration". The default and style
 * if it's specified in the template.  This also writes display and help.
 *
 */
public class DXFLongdurationType implements DXFType
{
   /**
    * This method writes the display, help, default and style attributes if they
    * are provided in the template.
    * 
    * @return false because children of longduration elements should not be written out
    */
   public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath) throws AspireException
   {
      dxf.writeStringAttribute(node, "display", out, false);
      // The default is parsed as a long, so values beyond the int range such as "86400000000" are
      // accepted here, unlike the integer type.
      dxf.writeLongAttribute(node, "default", out, true);
      dxf.writeStringAttribute(node, "style", out, true);
      dxf.writeHelpNode(node, out);
      
      return false;
   }
}
