/*
 * Serializes SAX events from an XSLT transformation as XML, XHTML, HTML or plain text, following
 * the settings of an XSLOutput object. init reads those settings and may write the XML
 * declaration; when no method is set, the first element, comment, processing instruction or
 * non-whitespace text decides it. Start tags are left open with their closing '>' pending in
 * needClosingTag, so later events first call writeClosingTag, and endElement can still choose
 * between a self-closing tag and an end tag. The flags elemEmpty, textPrinted and firstElement,
 * shared by all event handlers, decide where newlines and indentation go.
 */
package oracle.xml.shade.xslt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Stack;

import oracle.xml.shade.parser.v2.XMLContentHandler;
import oracle.xml.shade.parser.v2.XMLDeclPI;
import oracle.xml.shade.parser.v2.XMLOutputStream;
import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.util.UnicodeUtil;
import oracle.xml.shade.util.XMLUtil;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.SAXException;

public class XSLSAXPrintDriver
    extends XMLContentHandler implements XSLConstants
{
    
  boolean printWriter; // true when the output goes to a PrintWriter
  /**
   * Every write in this class goes through this stream; its encoding is changed only in the
   * OutputStream form, see setEncoding.
   */
  XMLOutputStream out;
  XSLOutput xslOut;
  /**
   * Expanded names of the open elements, as {uri}local or just local, used to decide whether text
   * belongs in a CDATA section; created only when cdata-section-elements are set, so every push,
   * pop and peek is guarded by cdataElements.
   */
  private Stack<String> elemNames;
  String buffer = null;
  /**
   * Set when printProlog runs, so the byte order mark and doctype are written at most once, before
   * the first element.
   */
  boolean prolog = false;
  /**
   * True from a start tag until content is written inside it; endElement then picks a self-closing
   * form or an end tag directly after the start tag.
   */
  boolean elemEmpty = true;
  /**
   * True when the last thing written was text, which suppresses the newline and indentation before
   * the next tag.
   */
  boolean textPrinted = false;
  boolean disableOutEsc = false;
  /**
   * Value restored by the enable-output-escaping processing instruction; setDisableOutEsc updates
   * both fields together.
   */
  boolean old_doe = this.disableOutEsc;
  boolean firstElement = true;
  /**
   * True inside an HTML script or style element, whose text is written unescaped; cleared at the
   * next HTML end tag.
   */
  boolean scriptORstyle = false;
  private boolean cdataElements = false;
  boolean characterMapped = false;
  HashMap mappings;
  /**
   * INONE skips all normalization: attributes, comments and text are only normalized when the
   * form differs from it.
   */
  int normalizationform = XSLOutput.INONE;
  private boolean extencspecified = false;
  private String extEncoding;
  /**
   * True while a start tag has been written without its closing '>'.
   */
  boolean needClosingTag = false;
  /**
   * One of HTML, XML, TEXT, UNKNOWN or XHTML; stays UNKNOWN until a method setting or the first
   * output event fixes it.
   */
  private int outMethod = UNKNOWN;
  /**
   * Local name of the most recently started element, compared in endElement for XHTML.
   */
  String prevElem = "";
  boolean printWS = false;
  boolean isCalled = false;
  boolean escape = false;

  /**
   * Values for outMethod.
   */
  static int HTML=0, XML=1, TEXT=2, UNKNOWN=3, XHTML=4;


  /**
   * The PrintWriter form sets printWriter, so later encoding changes are skipped; init still has
   * to run before any event.
   */
  public XSLSAXPrintDriver(PrintWriter pw, XSLOutput xslOut)
  {
    super();
    this.out = new XMLOutputStream(pw);
    this.printWriter = true;
    this.xslOut = xslOut;
  }

  /**
   * The byte stream form lets setEncoding and setOutputEncoding change the stream encoding.
   */
  public XSLSAXPrintDriver(OutputStream os, XSLOutput xslOut)
  {
    super();
    this.out = new XMLOutputStream(os);
    this.printWriter = false;
    this.xslOut = xslOut;
  }

  void setXSLOutput(XSLOutput xslOut)
  {
    this.xslOut = xslOut;
  }

  XSLOutput getXSLOutput()
  {
    return this.xslOut;
  }

  /**
   * Whether to ignore the whitespace facet. When set, XSLSAXPrintDriver
   * treats all whitespaces as significant.
   */
  public void setPrintWS(boolean printWS)
  {
    this.printWS = printWS;
  }

  /**
   * Whether to escape the non-ASCII characters in the output.
   */
  public void setEscapeNonASCII(boolean escape)
  {
    this.escape = escape;
  }

  void init() throws SAXException
  {
    init(false);
  }

  /**
   * Must run before events arrive: it copies the XSLOutput settings into fields, creates the
   * element-name stack only when CDATA section elements exist, sets the encoding and writes the
   * XML declaration for the xml method unless skipXmlDecl is true. An IOException becomes a
   * SAXException carrying only its message.
   */
  void init(boolean skipXmlDecl) throws SAXException
  {
    try
    {
      // Read the settings of the output object
      this.cdataElements = this.xslOut.isCDATASectionElement();
      characterMapped = xslOut.isCharacterMapped();
      if (characterMapped)
        this.mappings = this.xslOut.getMappings();

      normalizationform = this.xslOut.normalizationForm();

      // The stack has to exist before the first startElement, which pushes onto it whenever
      // cdataElements is true.
      if (this.cdataElements)
        elemNames = new Stack<String>();

      setEncoding(this.xslOut.getEncoding());
      String method = this.xslOut.getMethod();
      setOutMethod(method);


      if (!skipXmlDecl && outMethod == XML)
      {
        printXMLDecl();
      }
    }
    catch (IOException io)
    {
      throw new SAXException(io.getMessage());
    }
  }

  /**
   * Null, empty or unrecognized names leave outMethod unchanged, so an unknown method stays
   * UNKNOWN and is decided later from the output.
   */
  private void setOutMethod(String method)
  {
    if (method == null || method == "")
      return;

    if (method.equals("html"))
    {
      outMethod = HTML;
    }
    else if (method.equals("xhtml"))
    {
      outMethod = XHTML;
    }
    else if (method.equals("text"))
    {
      outMethod = TEXT;
    }
    else if (method.equals("xml"))
    {
      outMethod = XML;
    }
  }

  void setDisableOutEsc(boolean tmpDisableOutEsc)
  {
    disableOutEsc = tmpDisableOutEsc;
    old_doe = disableOutEsc;
  }

  /**
   * Output to a PrintWriter is already characters, so no stream encoding applies there.
   */
  void setEncoding(String enc) throws IOException
  {
    if (!printWriter)
    {
      out.setEncoding(enc, true, true);
    }
  }

  /**
   * Records an external encoding even when it is empty: extencspecified then steers the META
   * content type in startElement, while only a non-empty value changes the stream encoding.
   */
  void setOutputEncoding(String OutEnc) throws IOException
  {
    extencspecified = true;
    extEncoding = OutEnc;
    if (!printWriter && !OutEnc.equals(""))
    {
      out.setEncoding(OutEnc, true, true);
    }
  }

  public void flush() throws IOException
  {
    this.out.flush();
    this.out.finalFlush();
  }

  void flushDebugStream() throws IOException
  {
    out.flushDebugStream();
  }

  void close() throws IOException
  {
    out.close();
  }

  /**
   * When neither this driver nor XSLOutput has a method, settles on XML, records it in XSLOutput
   * and writes the declaration; otherwise it does nothing.
   */
  void printXMLDeclIfUnknownOutMethod() throws IOException
  {
    String method = this.xslOut.getMethod();
    if (outMethod == UNKNOWN && method.equals(""))
    {
      outMethod = XML;
      xslOut.setMethod("xml");
      printXMLDecl();
    }
  }

  /* Writes the xml decl */
  void printXMLDecl() throws IOException
  {
    String encoding = null;
    String standalone = null;
    // omit-xml-declaration takes precedence over every other setting.
    if (this.xslOut.getOmitXMLDecl())
      return;

    // If no encoding was specified and getOraOmitXMLEncoding is true, encoding stays null and the
    // declaration is printed with a null encoding.
    if (this.xslOut.isEncodingSpecified())
      encoding = this.xslOut.getEncoding();
    else if (!this.xslOut.getOraOmitXMLEncoding())
    {
      //Without an explicit encoding, use the XDK default encoding,
      //falling back to UTF-8.
      encoding = XMLParser.getXDKDefaultEncoding("UTF-8");
    }

    if (this.xslOut.getStandalone() != "")
      standalone = this.xslOut.getStandalone();

    XMLDeclPI.printXMLDecl(out, this.xslOut.getVersion(), encoding,
      standalone);
  }

  /* Writes doc type, if any */
  void printProlog(String uri, String localname,
    String qname) throws IOException
  {
    // Set before any output, so startElement calls this only once.
    this.prolog = true;

    /*
     * Write the byte order mark
     */
    if (xslOut.getBOM())
      out.writeChars("\uFEFF");

    // For a first element html in the XHTML namespace the method becomes xhtml; html in any case
    // with no namespace gives html, and neither writes a declaration; anything else, such as svg,
    // gives xml, and the declaration is written here after any byte order mark.
    if (outMethod == UNKNOWN)
    {
      if (localname.equals("html") &&
        uri.equals("http://www.w3.org/1999/xhtml"))
      {
        outMethod = XHTML;
        xslOut.setMethod("xhtml");
      }
      else if (localname.equalsIgnoreCase("html") && uri.equals(""))
      {
        outMethod = HTML;
        xslOut.setMethod("html");
      }
      else
      {
        outMethod = XML;
        printXMLDecl();
      }
    }

    String publicId = xslOut.getDoctypePublic();
    String systemId = xslOut.getDoctypeSystem();

    // With only a public id, XML and XHTML write no doctype at all, since publicId is cleared and
    // nothing opens the declaration; HTML writes <!DOCTYPE html PUBLIC followed by the quoted id,
    // a space and '>'. With a system id, each non-text method writes the doctype, naming PUBLIC
    // before the system id when a public id is set and SYSTEM otherwise.
    if ((systemId != "" || publicId != "") && outMethod != TEXT)
    {
      boolean doctypeOpened = false;

      if (publicId != "" && systemId == "")
        if (outMethod == XHTML || outMethod == XML)
          publicId = "";
        else
        {
          this.out.writeChars("<!DOCTYPE ");
          this.out.writeChars(qname);
          this.out.write(' ');
          doctypeOpened = true;
        }
      else
      {
        this.out.writeChars("<!DOCTYPE ");
        this.out.writeChars(qname);
        this.out.write(' ');
        doctypeOpened = true;
      }
      if (publicId != "")
      {
        this.out.writeChars("PUBLIC ");
        this.out.writeQuotedString(publicId);
        this.out.write(' ');
      }
      else if (systemId != "")
      {
        this.out.writeChars("SYSTEM ");
      }
      if (systemId != "")
        this.out.writeQuotedString(systemId);
      if (doctypeOpened)
      {
        this.out.writeChars(">");
        this.out.writeNewLine();
      }
    }

    // Without indent=yes the stream switches to compact style for everything after the prolog.
    if (!xslOut.getIndent())
    {
      out.setOutputStyle(XMLOutputStream.COMPACT);
    }
  }


  public void startElement(String uri, String localname,
    String qname, Attributes attrs)
    throws SAXException
  {
    isCalled = true;
    try
    {
      // An XSLOutput method set after init is picked up here; if it is xml and the prolog has not
      // run, the declaration is written now, because printProlog writes it only while the method
      // is still UNKNOWN.
      if (outMethod == UNKNOWN)
      {
        String method = this.xslOut.getMethod();
        setOutMethod(method);
        if (!prolog && outMethod == XML)
           printXMLDecl();
      }

      // The text method writes no markup; endElement returns early the same way, so the indent
      // level stays balanced.
      if (outMethod == TEXT)
         return;

      //Clear out any pending close tags.
      writeClosingTag();

      if (this.prolog == false)
      {
        printProlog(uri, localname, qname);
      }
      else
      {
        // Each tag after the first starts on a new indented line unless text was just written; in
        // HTML the inline elements in hasHtmlIndentTag stay on the same line.
        if (!textPrinted && !firstElement)
        {
          if (outMethod == HTML)
          {
            if (checkHtmlIndentTag(localname.toLowerCase()))
              ;
            else
            {
              out.writeNewLine();
              out.writeIndent();
            }
          }
          else
          {
            out.writeNewLine();
            out.writeIndent();
          }
        }
      }
      if (outMethod == HTML &&
       (localname.equalsIgnoreCase("script") ||
       localname.equalsIgnoreCase("style")))
         scriptORstyle = true;

      firstElement = false;
      elemEmpty = true;
      textPrinted = false;

      // Pushed for every element written, so the pop in endElement stays matched; the {uri}local
      // form is what checkCDATASectionElement is given.
      if (this.cdataElements)
      {
        String tempQName;
        if (uri != null && !uri.equals(""))
        {
          tempQName = "{"+uri+"}"+localname;
        }
        else
          tempQName = localname;
        this.elemNames.push(tempQName);
      }

      //Open an element.
      out.writeChars("<");
      out.writeChars(qname);

      printAttributes(localname, attrs);

      // The '>' is deferred so that an element ending with no content can be closed with '/>'
      // instead.
      needClosingTag = true;
      out.addIndent(1);


      // In HTML and XHTML, head is closed at once and, when include-content-type is set, a
      // content-type meta element is written as its first child. Example for HTML with media type
      // text/html and encoding UTF-8: <META http-equiv="Content-Type" content="text/html;
      // charset=UTF-8">; XHTML writes <meta ... /> instead.
      if ((outMethod == HTML || outMethod == XHTML) &&
          localname.equalsIgnoreCase("head"))
      {
        //head tag is '>' terminated
        writeClosingTag();
        if (xslOut.getIncludeContentType())
        {
          out.writeNewLine();
          out.writeIndent();
        }

        String contentType;
        String endTagChar;

        if (outMethod == XHTML)
        {
          contentType = "<meta";
          endTagChar = " />";
        }
        else
        {
          contentType = "<META";
          endTagChar = ">";
        }

        // The charset comes from the external encoding when it is non-empty, from XSLOutput when
        // none was given, and is left out when an empty external encoding was given.
        if (extencspecified && !extEncoding.equals("") && xslOut.getIncludeContentType())
        {
          contentType += " http-equiv=\"Content-Type\" content=\""+xslOut.getMediaType()+"; charset="+extEncoding+"\"" + endTagChar;

          out.writeChars(contentType);
        }
        else if (!extencspecified && xslOut.getIncludeContentType())
        {
          contentType += " http-equiv=\"Content-Type\" content=\""+xslOut.getMediaType()+"; charset="+xslOut.getEncoding()+"\"" + endTagChar;

          out.writeChars(contentType);
        }
        else if (xslOut.getIncludeContentType())
        {
          contentType += " http-equiv=\"Content-Type\" content=\""+xslOut.getMediaType()+"\"" + endTagChar;

          out.writeChars(contentType);
        }
        // head now has content, so endElement writes a full end tag.
        elemEmpty = false;
      }
    }
    catch (IOException e)
    {
      throw new SAXException(e.getMessage());
    }
    prevElem = localname;
  }

  void printAttributes(String localname, Attributes attrs) 
                throws SAXException, IOException
  {
    int len = attrs.getLength();
    for (int i = 0; i < len; i++)
    {
      out.writeChars(" ");
      out.writeChars(attrs.getQName(i));
      String value = attrs.getValue(i);
   
      if (normalizationform != XSLOutput.INONE)
      {
         value = UnicodeUtil.normalizeUnicodeByJdkOrGdk (value, normalizationform);
         if (value == null)
            continue;
      }

      if (outMethod == HTML || outMethod == XHTML)
      {
        // Element and attribute names are lowercased so the table lookups ignore case.
        String localName = attrs.getLocalName(i).toLowerCase();
        localname = localname.toLowerCase();

        // A boolean attribute whose value equals its name in any case is minimized: for input
        // checked="checked" only " checked" is written, because the name is already out before
        // this test.
        if (checkHtmlAttribute(localname, localName, booleanAttrs) &&
            localName.equalsIgnoreCase(value))
            continue;

        //If the HTML attribute is a URI, escape it.
        if (checkHtmlAttribute(localname, localName, uriAttrs))
        {
          value = XMLUtil.encodeURL(value);
          /* For XSLT 2.0 with escaping of URI attributes on, also
            normalize the value as RFC 2396 requires.
          */
          if (this.xslOut.getXSLTVersion() >= V20 && 
               this.xslOut.getEscapeURIAttributes())
          {
            value = UnicodeUtil.normalize2RFC2396(value);
          }
        }
      }

      out.writeChars("=");
      out.write('"');

      // A null value gives an empty pair of quotes.
      int valueLen = 0;
      if (value != null)
        valueLen = value.length();

      for (int j = 0; j < valueLen; j++)
      {
        /* In HTML output an ampersand followed by '{' is written
           unescaped; every other ampersand is written as '&amp;'.
        */
        if (value.charAt(j) == '&')
        {
          if (outMethod == HTML)
          {
            if ((j+1) < valueLen && value.charAt(j+1) == '{')
            {
              out.write('&');
            }
            else
            {
              out.writeChars("&amp;");
            }
          }
          else
          {
            out.writeChars("&amp;");
          }
        }
        else if (value.charAt(j) == '<')
        {
          out.writeChars("&lt;");
        }
        else if (value.charAt(j) == '\"')
        {
          out.writeChars("&quot;");
        }
        else if (value.charAt(j) == '\r' && (outMethod == XML || outMethod == XHTML))
        {
          out.writeChars("&#xD;");
        }
        else if (value.charAt(j) == '\n' && (outMethod == XML || outMethod == XHTML))
        {
          out.writeChars("&#xA;");
        }
        else if (value.charAt(j) == '\t' && (outMethod == XML || outMethod == XHTML))
        {
          out.writeChars("&#x9;");
        }
        else if (characterMapped == false)
        {
          // With setEscapeNonASCII, characters above 128 become decimal references, e.g. é (233)
          // becomes &#233;. Mapped characters skip this and go through the mapping instead.
          if (escape && value.charAt(j)>128)
          {
            out.writeChars("&#");
            out.writeChars(Integer.toString(value.charAt(j)));
            out.write(';');
          }
          else
            out.write(value.charAt(j));
        }
        else
          write(value.charAt(j));
      }
      out.write('"');
    }
  }

  public void endElement(String uri, String localname, String qname)
    throws SAXException
  {
    try
    {
      if (outMethod == TEXT)
        return;

      // The indent level drops before any newline, so the end tag lines up with its start tag.
      out.addIndent(-1);
      if (this.cdataElements)
        this.elemNames.pop();

      if (outMethod == HTML)
      {
        scriptORstyle = false;

        //Empty HTML elements get no end tag
        if (emptyTags.get(localname.toLowerCase()) != null &&
            uri.equals(""))
        {
          elemEmpty = false;
          textPrinted = false;
	  writeClosingTag();
          return;
        }
      }

      // For XHTML the empty-element table alone decides: br or img take the self-closing form,
      // while other elements such as p get an end tag even when empty; this lookup is
      // case-sensitive.
      if (outMethod == XHTML)
      {
        if (emptyTags.get(localname) != null)
          elemEmpty = true;
        else
          elemEmpty = false;
      }

      // Empty elements: HTML writes the pending '>' and an end tag, giving <p></p>; XML writes
      // '/>' in place of the pending '>', giving <p/>, and XHTML writes ' />', giving <br />.
      if (elemEmpty == true)
      {
        if (outMethod == HTML)
        {
          writeClosingTag();
          out.writeChars("</");
          out.writeChars(qname);
          out.write('>');
        }
        else
        {
          if (outMethod == XHTML)
            out.writeChars(" ");
          out.writeChars("/>");
        }
      }
      else
      {
        //!elemEmpty
        if (textPrinted == false)
        {
          //!textPrinted
          if (outMethod == XHTML && prevElem.equals(localname))
          {
            //The previous element is this one
            writeClosingTag();
            if (localname.equals("head") && xslOut.getIncludeContentType())
            {
              out.writeNewLine();
              out.writeIndent();
            }
          }
          else
          {
            out.writeNewLine();
            out.writeIndent();
          }
        }
        out.writeChars("</");
        out.writeChars(qname);
        out.write('>');
      }

      // Reset so the parent, which now has content, gets a full end tag and the next sibling
      // starts on a new line.
      elemEmpty = false;
      textPrinted = false;
      needClosingTag = false;
    }
    catch (IOException e)
    {
      throw new SAXException(e.getMessage());
    }
  }

  public void comment(char ch[], int start, int length)
    throws SAXException
  {
    try
    {
      if (outMethod == TEXT)
        return;

      // A comment before any element fixes the method as XML and writes the declaration first.
      if (outMethod == UNKNOWN)
      {
        outMethod = XML;
        printXMLDecl();
      }

      //Clear out any pending close tags.
      writeClosingTag();

      if (!textPrinted && !firstElement)
      {
        out.writeNewLine();
        out.writeIndent();
      }

      firstElement = false;
      elemEmpty = false;
      textPrinted = false;

      // Normalization may return a new array, so start and length are reset to cover all of it; a
      // null result writes no comment text.
      if (normalizationform != XSLOutput.INONE)
      {
          ch = UnicodeUtil.normalizeUnicodeByJdkOrGdk(ch,start,length,normalizationform);
          if (ch == null)
              return;
          start = 0; length = ch.length;
      }

      out.writeChars("<!--");
      int offset = start + length;
      for (int i = start; i < offset; i++)
        out.write(ch[i]);
      out.writeChars("-->");
    }
    catch (IOException e)
    {
      throw new SAXException(e.getMessage());
    }
  }

  public void processingInstruction(String target, String data)
                throws SAXException
  {
    // These two targets are signals, not output: the first turns escaping off for following text,
    // the second restores the value last given to setDisableOutEsc, or false if it was never
    // called. They act even under the text method, since they are checked first.
    if (target.equals("javax.xml.shade.transform.disable-output-escaping"))
    {
      disableOutEsc = true;
      return;
    }
    else if (target.equals("javax.xml.shade.transform.enable-output-escaping"))
    {
      disableOutEsc = this.old_doe;
      return;
    }

    try
    {
      if (outMethod == TEXT)
        return;
      if (outMethod == UNKNOWN)
      {
        outMethod = XML;
        printXMLDecl();
      }
      //Clear out any pending close tags.
      writeClosingTag();

      if (!textPrinted && !firstElement)
      {
        out.writeNewLine();
        out.writeIndent();
      }

      firstElement = false;
      elemEmpty = false;
      textPrinted = false;

      out.writeChars("<?");
      out.writeChars(target);
      out.write(' ');
      out.writeChars(data);
      // HTML processing instructions end with '>' alone.
      if (outMethod == HTML)
        out.writeChars(">");
      else
        out.writeChars("?>");
    }
    catch (IOException e)
    {
      throw new SAXException(e.getMessage());
    }
  }

  public void characters(char[] ch, int start, int lenchars)
    throws SAXException
  {
    // Set before any early return, so even whitespace dropped below counts as content for
    // endElement and suppresses the next newline.
    elemEmpty = false;
    textPrinted = true;

    if (normalizationform != XSLOutput.INONE)
    {
        ch = UnicodeUtil.normalizeUnicodeByJdkOrGdk(ch,start,lenchars,normalizationform);
        if (ch == null)
            return;
        start = 0; lenchars = ch.length;
    }

    try
    {
      //Clear out any pending close tags.
      writeClosingTag();

      // With no method yet, whitespace-only text is dropped unless printWS is set, while any other
      // character fixes the method as XML. Example: a newline and two spaces are skipped; "hi"
      // writes the declaration and then the text.
      if (outMethod == UNKNOWN)
      {
        boolean allAreWS = true;
        for (int i = start; i < start + lenchars; i++)
        {
          if (!XMLUtil.isWhiteSpaceChar(ch[i]))
          {
            allAreWS = false;
            break;
          }
        }
        if (allAreWS == false)
        {
          outMethod = XML;
          printXMLDecl();
        }
        else
        {
          if (printWS)
             ; //do nothing
          else
             return;
        }
      }

      int loop = start + lenchars;
      // Text on this path is written without escaping: the text method, disabled output escaping
      // and HTML script or style content.
      if (outMethod == TEXT || disableOutEsc || scriptORstyle)
      {
        for (int i = start; i < loop; i++)
          if (characterMapped == false)
            out.write(ch[i]);
          else
            write(ch[i]);
      }
      else if (this.cdataElements &&
          !this.elemNames.empty() &&
          this.xslOut.checkCDATASectionElement(
                     this.elemNames.peek()))
      {
        out.writeChars("<![CDATA[");
        for (int i = start; i < loop; i++)
        {
          /* Split the section so that ]]> never appears inside it
          */
          if (ch[i] == '>' && i > 1)
          {
            if (ch[i-1] == ']'&& ch[i-2] == ']')
              out.writeChars("]]><![CDATA[");
            out.write(ch[i]);
          }
          else if (characterMapped == false)
            out.write(ch[i]);
          else
            write(ch[i]);
        }
        out.writeChars("]]>");
      }
      else
      {
        // i advances by the chars each code point used, one for a BMP character and two for a
        // surrogate pair, so U+1F600 starting at index 3 moves i to 5.
        for (int i = start; i < loop; /* increment later */)
        {
          /* Characters outside of the BMP are written as whole code points
             instead of separate surrogate characters
          */
          int extendedCharCode = Character.codePointAt(ch, i);
          if (extendedCharCode == '&')
          {
            out.writeChars("&amp;");
          }
          else if (extendedCharCode == '<')
          {
            out.writeChars("&lt;");
          }
          else if (extendedCharCode == '>')
          {
            /* '>' is escaped for HTML output, after "]]" and when
             * characters are mapped
             */
            if (outMethod != HTML &&
                !(i > 1 && ch[i-1] == ']' && ch[i-2] == ']') &&
                characterMapped == false)
              out.write(extendedCharCode);
            else
              out.writeChars("&gt;");
          }
          else if (extendedCharCode == 160)
          {
            /*
             In HTML and XHTML output methods, the non-breaking space is
             output as a character entity reference.
            */
            if (outMethod == HTML || outMethod == XHTML)
              out.writeChars("&nbsp;");
            else if (characterMapped == false)
              out.write(extendedCharCode);
            else
              write(extendedCharCode);
          }
          else
          {
            if (characterMapped == false)
            {
              // This works on code points, so a supplementary character becomes one reference such
              // as &#128512;, not two surrogates.
              if (escape && extendedCharCode > 128)
              {
                out.writeChars("&#");
                out.writeChars(Integer.toString(extendedCharCode));
                out.write(';');
              }
              else
                out.write(extendedCharCode);
            }
            else
              write(extendedCharCode);
          }
          if (Character.isSupplementaryCodePoint(extendedCharCode))
            i++;
          i++;
        }
      }
    }
    catch (IOException e)
    {
      throw new SAXException(e.getMessage());
    }
  }

  /**
   * Looks up the attribute's element list and returns true when that comma-separated string
   * contains elemName; attributes not in the table give false.
   */
  private boolean checkHtmlAttribute(String elemName,
    String attrName,
    HashMap hmap)
  {
    String elements = null;

    if ((elements = (String)hmap.get(attrName))!=null)
    {
      if (elements.indexOf(elemName) != -1)
        return true;
    }
    return false;
  }

  /**
   * True for HTML inline elements, which get no newline before their start tag.
   */
  private boolean checkHtmlIndentTag(String tag)
  {
    if (hasHtmlIndentTag.get(tag) != null)
      return true;
    return false;
  }

  /**
   * A mapped character is replaced by its mapping string, written without escaping; an unmapped
   * one is written as is.
   */
  private void write(int c) throws IOException
  {
    char[] mapChar = mapChar(c, mappings);
    if (mapChar == null)
    {
      out.write(c);
    }
    else
    {
      for (int i = 0; i < mapChar.length; i++)
        out.write(mapChar[i]);
    }
  }


  /**
   * Keys are Character objects, so the code point is narrowed to char only after supplementary
   * code points are ruled out; null means no mapping.
   */
  private char[] mapChar(int codePoint, HashMap mapMaster)
  {
     //Supplementary characters are never mapped.
     if (Character.isSupplementaryCodePoint(codePoint)) return null;

     char currChar = (char)codePoint;

     Character key = Character.valueOf(currChar);
     String str = (String) mapMaster.get(key);
     if (str != null)
        return str.toCharArray();
     return null;
  }

  /**
   * Handlers call this before writing content, so the open start tag gets its '>' first; with no
   * tag open it writes nothing.
   */
  private void writeClosingTag() throws IOException
  {
    if (needClosingTag)
    {
      out.writeChars(">");
      needClosingTag = false;
    }
  }

  /* HTML elements that have no end tag */
  private static final HashMap emptyTags =
    new HashMap(20);

  /* boolean attributes, minimized when the value equals the attribute name */
  private static final HashMap booleanAttrs =
    new HashMap(20);

  /* URI attributes */
  private static final HashMap uriAttrs =
    new HashMap(20);

  /* inline html elements that get no line break before them */
  private static final HashMap hasHtmlIndentTag =
    new HashMap();

  /**
   * Keys are lowercase names; booleanAttrs and uriAttrs map an attribute name to a comma-separated
   * list of the elements it applies to, read by checkHtmlAttribute, while the other two tables
   * only test whether a name is present.
   */
  static
  {
    hasHtmlIndentTag.put("tt", "tt");
    hasHtmlIndentTag.put("i", "i");
    hasHtmlIndentTag.put("b", "b");
    hasHtmlIndentTag.put("big", "big");
    hasHtmlIndentTag.put("small", "small");
    hasHtmlIndentTag.put("em", "em");
    hasHtmlIndentTag.put("strong", "strong");
    hasHtmlIndentTag.put("dfn", "dfn");
    hasHtmlIndentTag.put("code", "code");
    hasHtmlIndentTag.put("samp", "samp");
    hasHtmlIndentTag.put("kbd", "kbd");
    hasHtmlIndentTag.put("var", "var");
    hasHtmlIndentTag.put("cite", "cite");
    hasHtmlIndentTag.put("abbr", "abbr");
    hasHtmlIndentTag.put("acronym", "acronym");
    hasHtmlIndentTag.put("a", "a");
    hasHtmlIndentTag.put("img", "img");
    hasHtmlIndentTag.put("object", "object");
    hasHtmlIndentTag.put("br", "br");
    hasHtmlIndentTag.put("script", "script");
    hasHtmlIndentTag.put("map", "map");
    hasHtmlIndentTag.put("q", "q");
    hasHtmlIndentTag.put("sub", "sub");
    hasHtmlIndentTag.put("sup", "sup");
    hasHtmlIndentTag.put("span", "span");
    hasHtmlIndentTag.put("bdo", "bdo");
    hasHtmlIndentTag.put("input", "input");
    hasHtmlIndentTag.put("select", "select");
    hasHtmlIndentTag.put("textarea", "textarea");
    hasHtmlIndentTag.put("label", "label");
    hasHtmlIndentTag.put("button", "button");
    hasHtmlIndentTag.put("u", "u");
    hasHtmlIndentTag.put("s", "s");
    hasHtmlIndentTag.put("strike", "strike");
    hasHtmlIndentTag.put("applet", "applet");
    hasHtmlIndentTag.put("font", "font");
    hasHtmlIndentTag.put("basefont", "basefont");
    hasHtmlIndentTag.put("iframe", "iframe");

    /* empty tags */
    emptyTags.put("area", "area");
    emptyTags.put("base", "base");
    emptyTags.put("basefont", "basefont");
    emptyTags.put("br", "br");
    emptyTags.put("col", "col");
    emptyTags.put("frame", "frame");
    emptyTags.put("hr", "hr");
    emptyTags.put("img", "img");
    emptyTags.put("input", "input");
    emptyTags.put("isindex", "isindex");
    emptyTags.put("link", "link");
    emptyTags.put("meta", "meta");
    emptyTags.put("param", "param");

    /* boolean attributes */
    booleanAttrs.put("checked", "input");
    booleanAttrs.put("compact", "dir, menu, dl, ol, ul");
    booleanAttrs.put("declare", "object");
    booleanAttrs.put("defer", "script");
    booleanAttrs.put("disabled", "button, input, optgroup, option, select, textarea");
    booleanAttrs.put("ismap", "img");
    booleanAttrs.put("multiple", "select");
    booleanAttrs.put("nohref", "area");
    booleanAttrs.put("noresize", "frame");
    booleanAttrs.put("noshade", "hr");
    booleanAttrs.put("nowrap", "td, th");
    booleanAttrs.put("readonly", "textarea, input");
    booleanAttrs.put("selected", "option");

    /* URI-valued attributes */
    uriAttrs.put("action", "form");
    uriAttrs.put("archive", "object");
    uriAttrs.put("background", "body");
    uriAttrs.put("cite", "blockquote, del, ins");
    uriAttrs.put("classid", "object");
    uriAttrs.put("codebase", "object, applet");
    uriAttrs.put("data", "object");
    uriAttrs.put("href", "a, area, base");
    uriAttrs.put("longdesc", "img, frame");
    uriAttrs.put("profile", "head");
    uriAttrs.put("src", "script, input, frame, img");
    uriAttrs.put("usemap", "img, input");
  }
}
