/*
 * Encodes infoset events into the compact binary CXML format inside the page buffers of a
 * CXMLStream. For each event a caller calls createEvent, which wipes the previous event's values,
 * then fills in data through the setters, then calls save, which writes the encoding for that
 * event type. Element names, attribute names and namespace URIs go through the stream's code
 * spaces. A first occurrence is written in full as a definition, and later ones as short token
 * ids. Optional indexing either embeds a two-byte skip length after each start tag or records
 * element offsets in a BinaryIndex handed to the stream on close.
 */
package oracle.xml.shade.comp;

import java.io.IOException;
import java.util.Stack;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.scalable.BinaryIndex;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.StreamWriter;
import oracle.xml.shade.util.QxName;

import org.w3c.shade.dom.Node;

public class CXMLWriter
        extends StreamWriter
        implements CXMLConstants
{
  /**
   * skipOffsets holds, for each open element under partial indexing, the page position of its
   * ELEM_SIZE marker. tokenDefs holds the tkDefs value saved when each such element started.
   */
  private final Stack skipOffsets,
          tokenDefs;

  /**
   * Set to TRUE whenever writeQName writes a full definition rather than a token.
   * endElementContent consults the saved copies to decide whether a skip length may be patched.
   */
  private Boolean  tkDefs;

  private DTD dtd;
  private byte[]     buf;
  private char[]     chdata;
  private int        eventType;
  private int        flags;
  private int        chdataLen;
  /**
   * pageid counts flushed pages, and writePos is the next free byte in buf. Together they form the
   * positions recorded for indexing.
   */
  private int        pageid;
  private int        writePos; 
  private QxName     qname;
  private SAXAttrList   attrs;
  private final CXMLReader.TypeInfo typeinfo,
          attrtypeinfo;
  private final CXMLStream stream;
  private short      nodeType;
  private boolean    embededIndex;
  private int        pageWidth;
  private BinaryIndex index;

  public static final int NO_INDEX      = 0;
  public static final int PARTIAL_INDEX = 1;
  public static final int FULL_INDEX    = 2;

  CXMLWriter(CXMLStream stream)
  {
    this.stream     = stream;
    // pageWidth is the number of bits in a page offset. For a buffer size of 8192, bitCount(8191)
    // is 13.
    this.pageWidth  = Integer.bitCount(this.stream.getBufferSize()-1);
    this.attrs    = new SAXAttrList(4);
    this.chdata     = new char[256];
    this.typeinfo   = new CXMLReader.TypeInfo();
    this.attrtypeinfo   = new CXMLReader.TypeInfo();
    this.pageid     = 0;
    this.writePos   = 0;
    this.buf        = this.stream.getWriteBuffer();
    this.skipOffsets = new Stack();
    this.tokenDefs   = new Stack();
    this.tkDefs      = Boolean.FALSE;
    this.dtd         = null;
    this.nodeType    = -1;
  }

  /**
   * Resets the write position and turns off embedded indexing for reuse. pageid, both stacks and
   * any full index keep their values.
   */
  public void init()
  {
     buf        = this.stream.getWriteBuffer();
     writePos   = 0;
     nodeType   = -1;
     embededIndex = false;
  }


  public BinaryStream getStream()
  {
     return stream;
  }

  void setNodeType(short nodeType)
  {
     this.nodeType = nodeType;
  }

  /**
   * PARTIAL_INDEX leaves an existing full index in place, and FULL_INDEX leaves embededIndex as it
   * was. Only another mode value clears both. When both are active, endElementContent serves the
   * full index only.
   */
  public void setIndexing(int indexMode)
  {
      if (indexMode == PARTIAL_INDEX)
      {
          embededIndex = true;
      }
      else if (indexMode == FULL_INDEX)
      {
          index = BinaryIndex.createIndex(1);
      }
      else
      {
          embededIndex = false;
          index = null;
      }
  }

  public void setVersion(String version)
  {
     stream.setVersion( version );
  }

  public void setEncoding(String encoding)
  {
     stream.setEncoding( encoding );
  }

  public void setStandalone(String standalone)
  {
     stream.setStandalone( standalone );
  }

  public void setDoctype(DTD dtd)
  {
     this.dtd = dtd;
  }

  public void setQName(QName qname)
  {
     this.qname = (QxName)qname;
  }

  public void setTypeName(QName qname)
  {
      typeinfo.typename = (QxName)qname;
  }

  public void setPrimitiveTypeId(int primid)
  {
      typeinfo.typeid = primid;
  }

  public void setGlobal(boolean isGlobal)
  {
      typeinfo.global = isGlobal;
  }

  public void setNilled(boolean isNilled)
  {
      typeinfo.nillable = isNilled;
  }

  public void setAttributes(TypedAttributes attributes)
  {
      attrs = (SAXAttrList)attributes;
  }

  public void setAttribute(QName qname, String value)
  {
     this.qname = (QxName)qname;
     setValue(value);
  }

  /**
   * A null value is stored as an empty string. chdata only ever grows, and chdataLen marks how
   * much of it is valid.
   */
  public void setValue(String value)
  {
     if (value == null)
       value = "";

     chdataLen = value.length();
     if (chdataLen > chdata.length)
        chdata = new char[chdataLen];

     value.getChars(0, chdataLen, chdata, 0);
  }

  public void setData(char[] data, int offset, int len)
  {
     if (len > chdata.length)
        chdata = new char[len];

     chdataLen = len;
     System.arraycopy(data, offset, chdata, 0, len);
  }

  public void setEventFlags(int flags)
  {
     this.flags = flags;
  }

  /**
   * Must come before the setters for an event, because clear() resets qname, flags, the text
   * length, typeinfo and dtd. The attribute list set through setAttributes is not reset.
   */
  public void createEvent(int evtType)
  {
     this.eventType = evtType;
     clear();
  }

  public boolean saveReference(InfosetReader in, InfosetReader.Offset off)
  {
     return false;
  }

  /**
   * IOExceptions are rethrown as unchecked exceptions, with the original kept as the cause.
   */
  public void save()
  {
     try
     {
        switch(eventType)
        {
           case InfosetReader.START_ELEMENT:
           {
              writeElemQName(qname);
              writeTypeInfo(typeinfo);
              writeAttributes();
              startElementContent();
           }
           break;
            
           case InfosetReader.END_ELEMENT:
           {
              endElementContent();
              writeByte(END);
           }
           break;
            
           case InfosetReader.PROCESSING_INSTRUCTION:
           {
              writeByte(PI_DEF);
              writeUTF(qname.getQName());
              writeUTF(chdata, 0, chdataLen);
              // Bit 0x80 of the event flags is stored as a one-byte boolean after the text. The
              // same applies to COMMENT.
              writeBoolean((flags & 0x80) == 0x80);
           }
           break;
            
           case InfosetReader.CHARACTERS:
           case InfosetReader.SPACE:
           {
              writeByte(CHAR_DEF);
              writeUTF(chdata, 0, chdataLen);
           }
           break;
            
           case InfosetReader.COMMENT:
           {
              writeByte(COMMENT_DEF);
              writeUTF(chdata, 0, chdataLen);
              writeBoolean((flags & 0x80) == 0x80);
           }
           break;
            
           case InfosetReader.START_DOCUMENT:
           {
               writeDocument();
           }
           break;
            
           case InfosetReader.END_DOCUMENT:
           {
              writeByte(END_CXMLDOC);
           }
           break;
            
           // Entity references and entity starts share one encoding: the ENTITYREF_DEF marker
           // followed by the name.
           case InfosetReader.ENTITY_REFERENCE:
           case InfosetReader.START_ENTITY:
           {
              writeByte(ENTITYREF_DEF);
              writeUTF(qname.getQName());
           }
           break;

           case InfosetReader.ATTRIBUTE:
           {
              writeAttrQName( qname );
              writeTypeInfo(typeinfo);
              writeUTF(chdata, 0, chdataLen);
              // For attributes, bit 0x10000 of the flags is the stored boolean.
              writeBoolean((flags & 0x10000) == 0x10000);
           }
           break;
            
           case InfosetReader.DTD:
           {
               if ( dtd != null )
                   dtd.writeNodeInfo(this, true, false);
           }
           break;

           case InfosetReader.CDATA:
           {
              writeByte(CDATA_DEF);
              writeUTF(chdata, 0, chdataLen);
           }
           break;

           // Writes the same end marker as END_ELEMENT, but without closing a skip entry or the full
           // index.
           case InfosetReader.END_ENTITY:
           {
              writeByte(END);
           }
           break;

           default:
              throw new RuntimeException();
        }
     }
     catch (IOException e)
     {
       RuntimeException re = new RuntimeException(e.getMessage());
       re.initCause(e);
       throw re;
     }
  }

  /**
   * Each attribute is written as its name and namespace, then its type info, then its value and
   * then its specified flag.
   */
  private void writeAttributes() throws IOException
  {
     int alen = attrs.getLength();
     for( int i=0; i<alen; i++)
     {
          writeQName(attrs.getQName(i),attrs.getURI(i),false);
          attrtypeinfo.typename = (QxName)attrs.getTypeName(i);
          attrtypeinfo.typeid = attrs.getPrimitiveTypeId(i);
          writeTypeInfo(attrtypeinfo);
          writeUTF(attrs.getValue(i));
          writeBoolean(attrs.isSpecified(i));
     }
  }

  /**
   * Records where this element's skip marker sits and saves the current tkDefs, then starts the
   * element with tkDefs FALSE. ELEM_SIZE is followed by a zero length that may be patched later.
   */
  void startElementContent() throws IOException
  {
      if (!embededIndex) return;
      CXMLReader.Offset cp = new CXMLReader.Offset(pageid,(short)writePos);
      this.skipOffsets.push(cp);
      this.tokenDefs.push(tkDefs);
      tkDefs = Boolean.FALSE;
      // skip marker followed by a placeholder length patched in endElementContent
      writeByte(ELEM_SIZE);
      writeShort(0);
  }

  void endElementContent() throws IOException
  {
    if (this.index != null)
        this.index.endElement();
    else if (embededIndex && !skipOffsets.isEmpty())
    {
      CXMLReader.Offset pos = (CXMLReader.Offset) this.skipOffsets.pop();
      // The length counts the bytes after the three-byte marker. A marker at 100 with writePos 150
      // gives 47. Lengths of 65535 or more are stored as 0.
      int offset = writePos - pos.pageoffset - 3;
     if (offset >= 65535)
       offset = 0;

     // The length is patched in place only when the popped flag is FALSE. Otherwise the
     // placeholder stays 0, and the next saved flag down the stack is forced to TRUE, so the
     // enclosing entry is not patched either.
     if (!((Boolean) tokenDefs.pop()).booleanValue())
     {
         buf[pos.pageoffset + 1] = (byte) ((offset >>> 8) & 0xff);
         buf[pos.pageoffset + 2] = (byte) ((offset >>> 0) & 0xff);
     }
     else if (!tokenDefs.isEmpty())
     {
               tokenDefs.pop();
               tokenDefs.push(Boolean.TRUE);
     }
    }

  }

  /**
   * A full buffer is flushed before the byte is written, so a multi-byte value can span two pages.
   */
  public void writeByte(int byteVal) throws IOException
  {
     if (writePos == CXMLStream.BUFSIZE)
        flushBuffer();
       
     buf[writePos++] = (byte)byteVal;
  }

  public void writeBoolean(boolean value) throws IOException
  {
     writeByte( value ? (byte)1 : (byte)0 );
  }

  public void writeShort(int v) throws IOException
  {
     writeByte((byte)((v >>> 8) & 0xFF));
     writeByte((byte)((v >>> 0) & 0xFF));
  }

  public void writeChar(int v) throws IOException
  {
     writeByte((byte)((v >>> 8) & 0xFF));
     writeByte((byte)((v >>> 0) & 0xFF));
  }

  public void writeInt(int v) throws IOException
  {
     writeByte((byte)((v >>> 24) & 0xFF));
     writeByte((byte)((v >>> 16) & 0xFF));
     writeByte((byte)((v >>>  8) & 0xFF));
     writeByte((byte)((v >>>  0) & 0xFF));
  }

  public void writeUTF(char[] chars, int start, int len) throws IOException
  {
     writeUTF(new String(chars, start, len));
  }

  /**
   * Writes a big-endian byte count and then the characters. Chars 1–0x7F take one byte, 0 and
   * 0x80–0x7FF take two, and the rest take three, so "é" (U+00E9) gives the prefix 00 02 followed
   * by C3 A9. Counts of 65535 or more are written as FF FF plus a four-byte length. A null string
   * is written as NULL_STRING_STRING.
   */
  public void writeUTF(String str) throws IOException
  {
     if (str == null)
       str = NULL_STRING_STRING;

     char[] chars = str.toCharArray();
     int    strlen = getStrByteSize(chars);


      if (strlen >= 65535)
      {
         writeByte(0xFF);
         writeByte(0xFF);
         writeByte((byte)((strlen >>> 24) & 0xFF));
         writeByte((byte)((strlen >>> 16) & 0xFF));
         writeByte((byte)((strlen >>>  8) & 0xFF));
         writeByte((byte)((strlen >>>  0) & 0xFF));
      }
      else
      {
         writeByte((byte)((strlen >>> 8) & 0xFF));
         writeByte((byte)((strlen >>> 0) & 0xFF));
      }


      for (int i=0; i < chars.length; i++)
      {
          char c = chars[i];
          if ((c >= 0x0001) && (c <= 0x007F))
      {
            writeByte((byte)c);
          }
          else if (c > 0x07FF)
      {
            writeByte((byte)(0xE0 | ((c >> 12) & 0x0F)));
            writeByte((byte)(0x80 | ((c >>  6) & 0x3F)));
            writeByte((byte)(0x80 | ((c >>  0) & 0x3F)));
          }
          else
      {
            writeByte((byte)(0xC0 | ((c >>  6) & 0x1F)));
            writeByte((byte)(0x80 | ((c >>  0) & 0x3F)));
          }
      }
  }

  private void writeElemQName(QxName qname) throws IOException
  {
     writeQName(qname.getQName(), qname.getNamespaceURI(), true);
  }

  private void writeAttrQName(QxName qname) throws IOException
  {
     writeQName(qname.getQName(), qname.getNamespaceURI(), false);
  }


  /**
   * For elements under full indexing, the start offset is recorded first. If the index refuses it,
   * the index is enlarged and the offset recorded again. A null id from addToken means the string
   * is new and is written in full. Otherwise id[0] gives how many of the following id bytes (1 to
   * 3) to write, while a namespace token writes only id[1].
   */
  void writeQName(String name, String nsuri, boolean isElem) throws IOException
  {
    CXMLCodeSpace cs;

    if (isElem)
    {
        cs = stream.elemCodeSpace;

        if (index != null)
        {
            if (!index.startElement(offsetToLong(pageid,writePos)))
            {
                index = index.enlargeIndex();
                index.startElement(offsetToLong(pageid,writePos));
            }
        }

    }
    else
        cs = stream.attrCodeSpace;

    byte[] id = cs.addToken(name);

    if (id == null)
    {
      writeByte(isElem ? TAG_DEF : ATTR_DEF);
      writeUTF(name);
      this.tkDefs = Boolean.TRUE;
    }
    else
    {
      writeByte(isElem ? TAG_TOKEN : ATTR_TOKEN);
      writeByte(id[1]);
      if(id[0]>1)
          writeByte(id[2]);
      if(id[0]>2)
          writeByte(id[3]);
    }

    id = stream.nsCodeSpace.addToken(nsuri);

    if (id == null)
    {
      writeByte(NS_DEF);
      writeUTF(nsuri);
      this.tkDefs = Boolean.TRUE;
    }
    else
    {
      writeByte(NS_TOKEN);
      writeByte(id[1]);
    }
  }

  /**
   * The header is the cXMLFILE characters at two bytes each, then 5 for a fragment or 4 otherwise.
   * An XML declaration follows only when a version is set, and a fragment also gets DOCFRAG_DEF.
   */
  void writeDocument() throws IOException
  {
      for (int i = 0; i < cXMLFILE_LEN; i++)
          writeChar(cXMLFILE[i]);

      // The header marks a document fragment with 5 and everything else with 4.
      if (this.nodeType == Node.DOCUMENT_FRAGMENT_NODE)
          writeByte(5);
      else 
          writeByte(4);

      if (stream.getVersion() != null)
      {
          writeByte(XMLDECL_DEF);
          writeUTF(stream.getVersion());
          writeUTF(stream.getEncoding());
          if (stream.getStandalone() != null) 
          {
              if (stream.getStandalone().equalsIgnoreCase("yes")) 
                  writeByte(STANDALONE_YES);
              else
                  writeByte(STANDALONE_NO);
          }
          else
              writeByte(STANDALONE_NONE);
      }

      if (this.nodeType == Node.DOCUMENT_FRAGMENT_NODE) 
          writeByte(DOCFRAG_DEF);
  }

  private void writeTypeInfo(CXMLReader.TypeInfo typeinfo) throws IOException
  {
  }
  
  /**
   * Hands any full index to the stream and flushes it. The writer is returned to the stream even
   * if the flush throws.
   */
  public void close()
  {
     if (this.index != null)
         this.stream.setIndex(this.index);

     try
     {
        stream.flush();
        writePos = 0;
     }
     catch (IOException e)
     {
       RuntimeException re = new RuntimeException(e.getMessage());
       re.initCause(e);
       throw re;
     }
     finally
     {
       stream.returnInfosetWriter(this);
     }
  }

  private int getStrByteSize (char[] str)
  {
     int c, count = 0;
     final int len = str.length;
     for (int i = 0; i < len; i++)
     {
        c = str[i];

        if ((c >= 0x0001) && (c <= 0x007F))
        {
           count++;
        }
        else if (c > 0x07FF)
        {
           count += 3;
        }
        else
        {
           count += 2;
        }
     }

     return count;
  }

  /**
   * Pending skip positions refer to the page being flushed, so they are discarded. Elements still
   * open across a page boundary keep a zero skip length.
   */
  private void flushBuffer() throws IOException
  {
     this.skipOffsets.clear();
     stream.flushWriBuffer();
     writePos = 0;
     pageid++;
     buf = stream.getWriteBuffer();
  }

  /**
   * An offset exactly at the end of a page is mapped to the start of the next page. With pageWidth
   * 13, page 2 at offset 5 gives (2 << 13) | 5 = 16389.
   */
  private long offsetToLong (int pageid, int offset)
  {
      if (offset == CXMLStream.BUFSIZE) 
      {
          pageid++;
          offset = 0;
      }
      return ((long)pageid << pageWidth) | offset;
  }

  public Object clone()
  {
    throw new RuntimeException();
  }
    
  private void clear()
  {
     chdataLen  = 0;
     flags      = 0;
     qname      = null;
     typeinfo.clear();
     dtd        = null;
  }
}
