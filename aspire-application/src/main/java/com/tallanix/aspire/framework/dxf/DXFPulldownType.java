package com.tallanix.aspire.framework.dxf;

import com.tallanix.aspire.services.AspireException;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Pulldown DXF type.
 */
public class DXFPulldownType implements DXFType
{
  //******************************************************************************
  // DXFType METHODS
  //******************************************************************************

  /**
   * Write the DynaTree nodes that describe the configuration for this node.
   * @param dxf <code>DXFMain</code> object for the root App block.
   * @param node <code>Element</code> node from the DXF definition file.
   * @param out <code>PrintWriter</code> to write to.
   * @param myNodePath Path of this node in the Aspire XML configuration file.
   * @return <code>boolean</code> true if the resulting JSON attribute was written,
   *         false if no output was created.
   * @throws AspireException Error writing configuration.
   */
  @Override
  public boolean writeTemplate(DXFMain dxf, Element node, PrintWriter out, String myNodePath)
    throws AspireException
  {
    dxf.writeStringAttribute(node, "display", out, false);
    dxf.writeStringAttribute(node, "default", out, true);
    dxf.writeStringAttribute(node, "style", out, true);

    dxf.writeHelpNode(node, out);

    // Create JSON options string
    StringBuffer         optionsSB = new StringBuffer();
    NodeList             nl;
    Element              elem;
    int                  i;

    // getElementsByTagNameNS returns matching descendants at any depth in document order, so
    // nested option elements are listed too.
    nl = node.getElementsByTagNameNS(DXFMain.NAMESPACE_URI, "option");
    for (i = 0; i < nl.getLength(); i++)
    {
      elem = (Element)(nl.item(i));
      // Only the first option opens the bracket, so no array text exists until an option is found.
      if (i == 0)
        optionsSB.append('[');
      else
        optionsSB.append(", ");

      // Option value and optional display text
      optionsSB.append('{');
      optionsSB.append(String.format("\"value\":\"%s\"",
                       DXFMain.jsonEncode(elem.getTextContent())));

      if (elem.hasAttribute("display"))
      {
        optionsSB.append(String.format(", \"display\":\"%s\"",
                         DXFMain.jsonEncode(elem.getAttribute("display"))));
      }
      optionsSB.append('}');
    }

    // After the loop i is the option count. With none, no options pair is written at all; two
    // options give [{"value":"a"}, {"value":"b", "display":"B"}].
    if (i > 0)
    {
      optionsSB.append(']');
      dxf.writeNameValuePair("options", optionsSB, out);
    }

    return(false);
  }
}
