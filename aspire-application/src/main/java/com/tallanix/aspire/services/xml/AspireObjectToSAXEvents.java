/*
 * Replays an AspireObject tree as SAX events through the XMLReader interface, so a ContentHandler
 * can be fed from an in-memory object instead of parsed text. Only the content handler is kept;
 * features, properties and the other handlers are accepted and ignored. parse disregards its input
 * and walks the object given to the constructor: startDocument, an optional stylesheet processing
 * instruction, a depth-first element walk, then endDocument. A flag rejects a parse that starts
 * while another is running on the same instance.
 */
package com.tallanix.aspire.services.xml;

import com.tallanix.aspire.services.AspireObject;

import java.io.IOException;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The goal of this class is to effectively emulate a SaxParser and write a simple function to write an AO
 * to SAX Events.
 *
 */
public class AspireObjectToSAXEvents implements XMLReader{

   protected ContentHandler contentHandler = null;
   protected DTDHandler dtdHandler = null;
   protected EntityResolver entityResolver = null;
   protected ErrorHandler errorHandler = null;

   /**
    * Set at the start of parse and cleared in its finally block, so an overlapping or reentrant
    * parse fails instead of interleaving events.
    */
   protected boolean isParsing = false;

   AspireObject ao;

   /**
    * Only the reference is stored; the tree is walked on each parse call, so changes made between
    * calls show up in the events.
    */
   public AspireObjectToSAXEvents(AspireObject ao){
      this.ao = ao;
   }
   
   @Override
   public boolean getFeature(String name) throws SAXNotRecognizedException,
                                                 SAXNotSupportedException
   {
      // Every feature reads as false and setFeature discards its value, so no feature changes the
      // output.
      return false;
   }
   
   @Override
   public void setFeature(String name, boolean value) throws SAXNotRecognizedException,
                                                             SAXNotSupportedException
   {
   }
   
   @Override
   public Object getProperty(String name)
   {
      return null;
   }
   
   @Override
   public void setProperty(String name, Object value)
   {
   }
   
   @Override
   public void setEntityResolver(EntityResolver resolver)
   {
      
   }
   
   @Override
   public EntityResolver getEntityResolver()
   {
      return null;
   }
   
   @Override
   public void setDTDHandler(DTDHandler handler)
   {
   }
   
   @Override
   public DTDHandler getDTDHandler()
   {
      return null;
   }
   
   @Override
   public void setContentHandler(ContentHandler handler)
   {
      // Rejecting null keeps contentHandler null only when none was ever set, which parse treats
      // as "emit nothing".
      if (handler == null) 
      {
         throw new NullPointerException("ContentHandler");
      }
      
      this.contentHandler = handler;
   }
   
   @Override
   public ContentHandler getContentHandler()
   {
      return contentHandler;
   }
   
   @Override
   public void setErrorHandler(ErrorHandler handler)
   {
   }
   
   @Override
   public ErrorHandler getErrorHandler()
   {
      return null;
   }
   
   @Override
   public void parse(InputSource input) throws IOException,
                                               SAXException
   {
      // The check and the set happen together under the lock, so two threads cannot both pass the
      // guard.
      synchronized(this) {
         if (isParsing) 
         {
            throw new SAXException("Parsing already in progress");
         }

         isParsing = true;
     }

     try {
        // With no content handler, parse emits no events and returns normally.
        if(contentHandler!=null)
        {
           contentHandler.startDocument();
           
           // The stylesheet string becomes the whole processing-instruction data, sent before the
           // root element.
           if(ao.getStyleSheet()!=null)
              contentHandler.processingInstruction("xml-stylesheet", ao.getStyleSheet());
           
           parseChildren(ao);
           
           contentHandler.endDocument();
        }

    } finally {
        // Cleared even when a handler throws, so later parse calls are not refused.
        isParsing = false;
    }
   }

   
   /**
    * Emits one element for obj: the start tag with attributes, its content, then each child
    * recursively, then the end tag. The no-namespace form is used throughout: empty URI, the name
    * as both local and qualified name.
    */
   private void parseChildren(AspireObject obj)
         throws SAXException
         {
      String nodeName = obj.getName();

      //Create the attributes
      AttributesImpl list = new AttributesImpl();

      // Attributes whose value is null are left out; the rest get an empty type string.
      for(String attribute : obj.getAttributeNames())
         if(obj.getAttribute(attribute)!=null)
            list.addAttribute("", attribute, attribute, "", obj.getAttribute(attribute));

      contentHandler.startElement("", nodeName, nodeName, list);

      Object content = obj.getContent();
      if(content!=null)
      {
         // List content is a mixed sequence handled by parseContentList; any other value is
         // written as a single text run via toString.
         if(content instanceof List<?>)
         {
            List<Object> contentList = (List<Object>) content;
            parseContentList(contentList, obj);
         }
         else
         {
            // CDATA markers go out only when the handler also implements LexicalHandler; otherwise
            // the same text still arrives as plain characters.
            if(obj.isCData() && contentHandler instanceof LexicalHandler)
            {
               // If content is CDATA, treat it appropriately (Only works for LexicalHandler)
               LexicalHandler lh = (LexicalHandler) contentHandler;
               lh.startCDATA();
            }

            // The whole string goes in one characters call: for content "abc" that is the array
            // [a,b,c], start 0, length 3.
            contentHandler.characters(content.toString().toCharArray(), 0, content.toString().length());

            if(obj.isCData() && contentHandler instanceof LexicalHandler)
            {
               // If content is CDATA, treat it appropriately (Only works for LexicalHandler)
               LexicalHandler lh = (LexicalHandler) contentHandler;
               lh.endCDATA();
            }
         }
      }

      // Do recursively for all children
      for (AspireObject child : obj.getChildren())
      {
         parseChildren(child);
      }

      contentHandler.endElement("", nodeName, nodeName);
         }

   /**
    * Walks mixed content in order: AspireObject items become nested elements, nested lists are
    * flattened recursively, and anything else is sent as text. The CDATA flag comes from the
    * owning element obj, so every text item in one list is wrapped the same way.
    */
   private void parseContentList(List<Object> contentList, AspireObject obj)
         throws SAXException
         {
      for(Object item : contentList)
      {
         if(item instanceof AspireObject)
            parseChildren((AspireObject)item);
         else if(item instanceof List<?>)
            parseContentList((List<Object>)item, obj);
         else
         {
            if(obj.isCData() && contentHandler instanceof LexicalHandler)
            {
               // If content is CDATA, treat it appropriately (Only works for LexicalHandler)
               LexicalHandler lh = (LexicalHandler) contentHandler;
               lh.startCDATA();
            }

            contentHandler.characters(item.toString().toCharArray(), 0, item.toString().length());

            if(obj.isCData() && contentHandler instanceof LexicalHandler)
            {
               // If content is CDATA, treat it appropriately (Only works for LexicalHandler)
               LexicalHandler lh = (LexicalHandler) contentHandler;
               lh.endCDATA();
            }
         }
      }
         }

   @Override
   public void parse(String systemId) throws IOException, SAXException {
      // The systemId is only wrapped; parse ignores the InputSource, so this emits the stored tree
      // whatever id is given.
      parse(new InputSource(systemId));
   }

}
