package com.tallanix.aspire.services.xml;

import com.tallanix.aspire.services.AspireObject;

import java.io.File;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an AspireObject tree from SAX events. thisObj holds the root, and its push and pop calls
 * track the element currently open. Text is buffered in content until the next element boundary.
 */
public class XMLContentHandler extends DefaultHandler implements ContentHandler
{
   AspireObject myObject = null;
   AspireObject thisObj = null;
   StringBuffer content = null;
   String resourceDir = null;

   public XMLContentHandler(String resourceDir) throws Exception 
   {
      this.content = new StringBuffer();
      this.resourceDir = resourceDir;
   }

   public AspireObject getObject()
   {
      // Returns null before the first startElement, and only the complete tree once parsing has
      // finished.
      return thisObj;
   }
   
   @Override
   /**
    * Tries to resolve entities into a directory on the local disk instead of across
    * the internet.
    * 
    * @param publicId
    *            ignored
    * @param systemId
    *            the fully-qualified URL to the DTD file.
    */
   public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException 
   {
      if (resourceDir == null) {
         return null;

      } else {
         // Only the name after the last '/', or failing that the last '\', is looked up under
         // resourceDir.
         int separatorIndex = systemId.lastIndexOf('/');
         if (separatorIndex == -1) {
            separatorIndex = systemId.lastIndexOf('\\');
         }
         String inputFileName;
         if (separatorIndex == -1)
            inputFileName = systemId;
         else
            inputFileName = systemId.substring (separatorIndex, systemId.length());

         String localFileName = resourceDir + File.separator + inputFileName;
         if (!new File(localFileName).exists()) {
            System.err.printf("Attempting to fetch DTD or other resource %s failed. Going across the internet for it.\n", localFileName);
            // Returning null lets the parser resolve systemId itself.
            return null;
         }
         return new InputSource(new File(localFileName).toURI().toString());
      }
   }

   @Override
   public void characters(char[] ch, int start, int len)
         throws SAXException
         {
      //Keep the chunk only if it holds something other than white space
      for(int index = 0; index < len; index++)
         if(!Character.isWhitespace(ch[start + index]))
         {
            //Not white space, keep the whole content
            content.append(ch, start, len);
            // Setting index to len ends the loop, so a chunk is appended at most once.
            index = len;
         }
         }

   @Override
   public void startElement(String uri, String localName, String qName,
         Attributes atts) throws SAXException
         {
      // Flush pending text to the current element
      if(content.length()>0 && thisObj!=null)
      {
         thisObj.addContent(content.toString());
         content.setLength(0);
      }

      // The first element becomes the root. Every later one is added to the current element and
      // becomes current.
      if(thisObj==null)
         //Create a new object
         thisObj = new AspireObject(qName);
      else //The new object needs to be added accordingly
         thisObj.push(thisObj.add(new AspireObject(qName)));

      // Add attributes if any
      for(int index = 0; index < atts.getLength(); index++)
      {
         // Attributes are stored under their qualified names, so any prefix is kept as part of the
         // name.
         String attrName = atts.getQName(index);
         String attrValue = atts.getValue(index);
         thisObj.setAttribute(attrName, attrValue);
      }
         }

   @Override
   public void endDocument()
         throws SAXException
         {
            //Don't do anything (nothing needed)
         }

   @Override
   public void endElement(String namespace, String localName, String qName)
         throws SAXException
         {
      // Flush pending text to the current element
      if(content.length()>0)
      {
         // Text is flushed before the current element changes, so it stays attached to the element
         // that is closing.
         thisObj.addContent(content.toString());
         content.setLength(0);
      }

      // Return to the parent element unless at the root
         if(thisObj.getStackHead()!=thisObj)
            thisObj.pop();
         }

   @Override
   public void endPrefixMapping(String prefix)
         throws SAXException
         {
         }

   @Override
   public void ignorableWhitespace(char[] chars, int offset, int numChars)
         throws SAXException
         {
         }

   @Override
   public void processingInstruction(String target, String data)
         throws SAXException
         {
         }

   @Override
   public void setDocumentLocator(Locator locator)
   {
      //Do nothing here
   }

   @Override
   public void skippedEntity(String name)
         throws SAXException
         {
         }

   @Override
   public void startDocument()
         throws SAXException
         {
         }

   @Override
   public void startPrefixMapping(String prefix, String uri)
         throws SAXException
         {
         }
}
