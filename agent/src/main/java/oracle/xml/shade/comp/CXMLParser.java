/*
 * Replays a stored CXML event stream as SAX ContentHandler calls. The two public parse methods
 * wrap a file name or an ObjectInput in a CXMLStream, take its reader, and hand it to the
 * package-private parse loop, which pulls events one at a time and maps each to the matching SAX
 * callback. The qnames and nsAttrs stacks are instance fields and are never cleared, so they carry
 * over between parse calls on the same instance. A ContentHandler must be set first, because every
 * reported event calls it directly.
 */
package oracle.xml.shade.comp;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Stack;

import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.util.QxName;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.SAXException;

/**
 * Replays a CXML event stream as SAX callbacks. qnames and nsAttrs hold one entry per open
 * element. START_ELEMENT and START_ENTITY push to both and END_ELEMENT pops from both, so start and
 * end events must balance.
 */
public class CXMLParser implements CXMLConstants
{
   ContentHandler contentHandler;
   ErrorHandler errorHandler;
   /**
    * One entry per open element, or null for an open entity. END_ELEMENT pops it to learn which
    * element name to report.
    */
   Stack  qnames   = new Stack();
   /**
    * Runs in parallel with qnames. Each entry is the list of prefixes declared on that element, or
    * null when it declared none.
    */
   Stack<ArrayList>  nsAttrs = new Stack<ArrayList>();


   public  void setContentHandler(ContentHandler h)
   {
      contentHandler = h;
   }

   public ContentHandler getContentHandler()
   {
      return contentHandler;
   }

   public void setErrorHandler(ErrorHandler h)
   {
      errorHandler = h;
   }

   public ErrorHandler getErrorHandler()
   {
      return errorHandler;
   }

   /**
    * The file is read through a BufferedInputStream wrapped in an ObjectInputStream. The finally
    * block closes both the file stream and the CXMLStream even when parsing throws.
    */
   public void parse(String fileName) throws IOException, SAXException
   {
      BufferedInputStream fin = null;
      CXMLStream stream = null;
      try
      {
         fin = new BufferedInputStream(new FileInputStream(fileName));
         stream = new CXMLStream();
         stream.setObjectInput( new ObjectInputStream(fin) );
         parse((CXMLReader)stream.getInfosetReader());
      }
      finally
      {
         if (fin != null)
            fin.close();
         if (stream != null)
            stream.close();
      }
   }

   /**
    * The caller supplies the ObjectInput. Only the CXMLStream built around it is closed here.
    */
   public void parse(ObjectInput ois) throws IOException, SAXException
   {
      CXMLStream stream = null;
      try
      {
         stream = new CXMLStream();
         stream.setObjectInput( ois );
         parse((CXMLReader)stream.getInfosetReader());
      }
      finally
      {
         if ( stream != null )
            stream.close();
      }
   }

   /**
    * Each turn advances the reader and then dispatches on its event type. An unknown type code
    * ends parsing with a SAXException that carries that code.
    */
   void parse(CXMLReader reader) throws IOException, SAXException
   {
      while  (reader.hasNext())
      {
          reader.next();

          switch (reader.getEventType())
          {
             case InfosetReader.START_ELEMENT:{
                QxName qname = (QxName)reader.getQName();
                qnames.push(qname);

                SAXAttrList attrs = (SAXAttrList)reader.getAttributes();
                // Prefix mappings are reported before startElement and remembered, so END_ELEMENT can
                // end the same prefixes after endElement. Elements without declarations push null,
                // which keeps both stacks at the same depth.
                if( reader.nsDecl )
                {
                    ArrayList prefixes = new ArrayList();
                    int attlen = attrs.getLength();
                    for( int i=0; i<attlen; i++)
                    {
                        // For xmlns:p="uri" the prefix is p. A bare xmlns attribute is handled by
                        // the next branch and declares the default prefix "", so xmlns="uri" maps
                        // "" to uri.
                        if (attrs.getPrefix(i)== "xmlns")
                        {
                            String prefix = attrs.getLocalName(i);
                            String nsuri = attrs.getValue(i);
                            contentHandler.startPrefixMapping(prefix, nsuri);
                            prefixes.add(prefix);
                        }
                        else if(attrs.getLocalName(i)== "xmlns")
                        {
                            String prefix = "";
                            String nsuri = attrs.getValue(i);
                            contentHandler.startPrefixMapping(prefix, nsuri);
                            prefixes.add(prefix);
                        }
                     }
                     // The list keeps declaration order, and END_ELEMENT ends the prefixes in that
                     // same order.
                     nsAttrs.push(prefixes);
                  }
                  else
                      nsAttrs.push(null);

                  // The attribute list is passed on unchanged, so any xmlns attributes stay
                  // visible to the handler as ordinary attributes.
                  contentHandler.startElement(qname.getNamespaceURI(),
                                              qname.getLocalPart(),
                                              qname.getQName(),
                                              attrs);
               }
               break;
               case InfosetReader.END_ELEMENT: {
                  QxName qname = (QxName)qnames.pop();
                  // A null entry is the placeholder pushed by START_ENTITY, so no endElement is
                  // reported for it.
                  if (qname != null)
                      contentHandler.endElement(qname.getNamespaceURI(),
                                                qname.getLocalPart(),
                                                qname.getQName());
                  // Prefix mappings end only after endElement, mirroring the order used at the
                  // start tag.
                  ArrayList prefixes = nsAttrs.pop();
                  if (prefixes != null)
                  {
                     int plen = prefixes.size();
                     for (int i = 0; i < plen; i++)
                     {
                       contentHandler.endPrefixMapping((String)prefixes.get(i));
                     }
                  }
               }
               break;
               // CDATA sections reach the handler as plain character data, with no separate
               // boundary event.
               case InfosetReader.CHARACTERS:
               case InfosetReader.CDATA:{
                  contentHandler.characters(reader.getData(),
                                            reader.getDataStart(),
                                            reader.getDataLength());
               }
               break;
               case InfosetReader.SPACE:{
                  contentHandler.ignorableWhitespace(reader.getData(),
                                                     reader.getDataStart(),
                                                     reader.getDataLength());
               }
               break;
               case InfosetReader.START_DOCUMENT:{
                  contentHandler.startDocument();
               }
               break;
               case InfosetReader.END_DOCUMENT: {
                   contentHandler.endDocument();
               }
               break;
               case InfosetReader.START_ENTITY:{
                   // placeholders so that the matching end event pops without reporting an element
                   qnames.push(null);
                   nsAttrs.push(null);
               }
               break;
               case InfosetReader.PROCESSING_INSTRUCTION: {
                  QxName qname = (QxName)reader.getQName();
                  String data = reader.getValue();
                  // The processing-instruction target is the local part of the stored name.
                  contentHandler.processingInstruction(qname.getLocalPart(),data);
               }
               break;
               // These events make no SAX call and leave both stacks untouched. This includes
               // END_ENTITY, so the placeholders pushed by START_ENTITY come off only on an
               // END_ELEMENT event.
               case InfosetReader.COMMENT:
               case InfosetReader.ENTITY_REFERENCE:
               case InfosetReader.DTD:
               case InfosetReader.END_ENTITY:
                  break;

              default:
                throw new SAXException("Error parsing stream "+reader.getEventType());
           }
      }
   }


}
