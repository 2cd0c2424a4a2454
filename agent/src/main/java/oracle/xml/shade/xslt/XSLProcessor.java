package oracle.xml.shade.xslt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.shade.transform.TransformerException;
import javax.xml.shade.transform.URIResolver;
import javax.xml.shade.xpath.XPathFunctionResolver;

import oracle.xml.shade.jaxp.JXUtil;
import oracle.xml.shade.jdwp.XSLDebugProp;
import oracle.xml.shade.jdwp.XSLJDWPDebugger;
import oracle.xml.shade.jdwp.XSLJDWPUtil;
import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.v2.DocumentBuilder;
import oracle.xml.shade.parser.v2.SAXParser;
import oracle.xml.shade.parser.v2.XMLContentHandler;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.parser.v2.XMLDocumentHandler;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLParseException;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.PageManager;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.xpath.XMLPathTable;
import oracle.xml.shade.xpath.XPathException;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.functions.OXMLCollatorResolver;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;

public class XSLProcessor implements XSLConstants {
 /**
   * Attribute names accepted by setAttribute
   */
  public static final String ESCAPE_CHARACTERS =
                                     "EscapeNonASCIICharacters";
  public static final String STREAMING_PROCESSING =
                                     "StreamingProcessing" ;
  public static final String OXMLCOLLATOR_RESOLVER =
                                     "OXMLCollator_Resolver";
  public static final String SECURITY_MANAGER = 
      						"XSL_SECURITY_MANAGER";

  public XSLProcessor() {
    context = new XSLTContext();
    parser = new SAXParser();
    xslBuilder = new XSLBuilder();
    docBuilder = new DocumentBuilder();
    eventHandler = new XSLEventHandler();
    // Each processor starts with the shared static default lexical handler.
    lexHandler = sLexHandler;
  }

 /**
   * This class encapsulates different XSLT versions
   */
  public static final class XSLTVersion {
    XSLTVersion(int version) {
      this.version = version;
    }
    int version;
  };

 //class variables

  public static final XSLTVersion XSLT10 = new XSLTVersion(V10);
  public static final XSLTVersion XSLT20 = new XSLTVersion(V20);

  /*package-private*/ XSLBuilder xslBuilder;

  private URL baseURL;
  private final SAXParser parser;
  private final DocumentBuilder docBuilder;
  private LexicalHandler lexHandler;
  private final XSLEventHandler eventHandler;

 //context used for each transformation

  private final XSLTContext context;
  private Hashtable params;
  private XMLPathTable pathtable;

  private XMLError err;
  private OutputStream errOut;
  private boolean warnings;
  private Locale errLocale;
  private XSLDebugProp debugProp;

  //encoding set by user      
  private boolean extencspecified = false;
  private String extEncoding;
  private Connection domConn;
  private String domKind;

  public void setTransformMonitor (TransformMonitor t) {
     context.setTranformMonitor(t);
  }


  public void setFunctionResolver(XPathFunctionResolver functionResolver) {
     xslBuilder.setFunctionResolver(functionResolver);
  }

  /**
   * Sets the XSLT debug listener and the content handler used with it.
   */
  public void setXSLTDebugListener(XSLTDebuggerTraceEventsListener dbgListener,
		                   XMLContentHandler contentHandler) { 
    
     context.setOSBDebugListener(dbgListener);
     context.setOSBDebugContentHandler(contentHandler);
     // A null listener switches debug mode off but leaves the streaming setting as it was.
     if (dbgListener != null) {
       context.setOSBDebugMode(true);
       // The streaming mode is taken from the listener, overriding any STREAMING_PROCESSING
       // attribute.
       context.setStreaming(dbgListener.getStreamingMode());
     }
     else {
     	context.setOSBDebugMode(false);
     }
  }
  /**
   * Set the pathtable defined by the application.  The table is
   * passed on to the stylesheet builder and stays in place for all
   * processXSL calls with this processor until a new table is specified.
   */
  public void setPathTable(XMLPathTable pathtable) {
    this.pathtable = pathtable;
    xslBuilder.setXMLPathTable(pathtable);
  }

  /*=========================================================================*
   *                    processXSL methods for XMLDocuments                    *
   *=========================================================================*/

  /**
   * Processes the XML document with the stylesheet and directs the results
   * to contentHandler, which implements the standard SAX ContentHandler
   * interface.
   * @param stylesheet an XSL stylesheet
   * @param document an XML document to process
   * @exception XSLException
   * @see XSLStylesheet
   */
  public void processXSL(XSLStylesheet stylesheet, XMLDocument document, 
                      ContentHandler contentHandler) throws XSLException {
    processXSL(stylesheet, (XMLElement) document, contentHandler);
  }

  /**
   * Processes the XML document with the stylesheet and directs the results
   * to handler, which implements the XMLDocumentHandler interface.  
   * @param stylesheet an XSL stylesheet
   * @param document an XML document to process
   * @exception XSLException
   * @see XSLStylesheet
   */
  public void processXSL(XSLStylesheet stylesheet, XMLDocument document, 
			 XMLDocumentHandler handler) throws XSLException {
    // This is stored in the field so the core method can use it as the lexical handler. The
    // finally block there resets it after the call.
    XMLContentHandler lexHandler = new XMLContentHandler(handler);
    this.lexHandler = lexHandler;
    processXSL(stylesheet, document, lexHandler);
  }

  
  /**
   * Processes the XML document with the stylesheet and directs the results
   * to out.
   * @param stylesheet an XSL stylesheet
   * @param document an XML document to process
   * @param out an OutputStream to receive the results
   * @exception IOException
   * @exception XSLException
   * @see XSLStylesheet
   */
  public void processXSL(XSLStylesheet stylesheet, XMLDocument document, 
			 OutputStream out) throws XSLException, IOException {
    // The field is set so the print driver also receives lexical events. flush is reached only if
    // the transformation did not throw.
    XSLSAXPrintDriver h = getPrintHandler(stylesheet, out);   
    lexHandler = h; 
    processXSL(stylesheet, document, h);
    h.flush();
  }


  /**
   * Processes the XML document with the stylesheet and directs the results
   * to writer.
   * @param stylesheet an XSL stylesheet
   * @param document an XML to process
   * @param writer a PrintWriter to receive the results
   * @exception IOException
   * @exception XSLException
   * @see XSLStylesheet
   */
  public void processXSL(XSLStylesheet stylesheet, XMLDocument document, 
			 PrintWriter writer) throws XSLException, IOException {
    XSLSAXPrintDriver h = getPrintHandler(stylesheet, writer);
    lexHandler = h;
    processXSL(stylesheet, document, h);
    h.flush();
  }


  /**
   * Processes an XML document with the stylesheet and returns the results.
   * If the THICK DOM kind is set on the XSLProcessor, the resulting
   * document fragment is built with the DOM connection provided.
   * @param stylesheet an XSL stylesheet
   * @param document an XML document to process
   * @return XMLDocumentFragment the document fragment containing the result
   * @exception XSLException
   * @see XSLStylesheet
   */
  public XMLDocumentFragment processXSL(XSLStylesheet stylesheet, XMLDocument document) 
        throws XSLException {
    XSLDocumentBuilder ad;
      if ("oracle.xml.shade.parser.XMLDocument.THICK".equals(domKind))
	ad = new XSLDocumentBuilder(domConn);
      else
        ad = new XSLDocumentBuilder();

    // The builder receives both content and lexical events. THICK uses the connection given
    // through setAttribute, and null if none was given.
    lexHandler = ad;
    processXSL(stylesheet, document, (ContentHandler) ad);
    return ad.getResultFragment();
  }

  /*=========================================================================*
   *                  processXSL methods for XMLElements                     *
   *=========================================================================*/


  /**
   * Processes the XML element with the stylesheet and directs the results
   * to contentHandler, which implements the standard SAX ContentHandler
   * interface.
   * @param stylesheet an XSL stylesheet
   * @param element an XML element to process
   * @exception XSLException
   * @see XSLStylesheet
   */
  public void processXSL(XSLStylesheet stylesheet, XMLElement element, 
                      ContentHandler contentHandler) throws XSLException {
    // The debug properties are created once and then kept. The stream, URL and Reader overloads
    // replace them on each call.
    if (debugProp == null)
      debugProp = new XSLDebugProp();
    if (debugProp.debug()) {
      // The debugger is set up and started before init(), and the stylesheet is given the same
      // suspend flag as the debugger.
      XSLJDWPUtil.printForTest("Debug properties set");
      XSLJDWPDebugger jDebuggerObj = new XSLJDWPDebugger(stylesheet);
      jDebuggerObj.setTransportType(debugProp.getTransport());
      jDebuggerObj.setServer(debugProp.getServer());
      jDebuggerObj.setHostName(debugProp.getHostname());
      jDebuggerObj.setPort(debugProp.getPort());
      jDebuggerObj.setSuspend(debugProp.getSuspend());
      stylesheet.setSuspendFlag(debugProp.getSuspend());
      jDebuggerObj.setErrorStream(errOut);
      stylesheet.setJDWPDebugger( jDebuggerObj );
      jDebuggerObj.run();
    }
    try {
      // init() resets the error list and the context before any state for this run is set.
      init();

      // A handler that also implements LexicalHandler takes over lexical events. Otherwise the
      // field set by the calling overload, or the shared default, is used.
      if (contentHandler instanceof LexicalHandler) {
        lexHandler = (LexicalHandler)contentHandler;
      }

      eventHandler.reset( contentHandler, lexHandler, context);
      if( reportDocEvents( eventHandler) ) {
      	eventHandler.startDocument();
      }

      if( element instanceof XMLDocument ) {
         /* The document itself is added to the context
          * before any templates are applied.
          */
      	 context.addSourceContext( element, (XMLDocument)element );
      } else {
  	 // For a plain element, the source root and its owner document are registered instead of the
  	 // element itself.
  	 context.addSourceContext( element.getSrcRoot(), 
                                   (XMLDocument)element.getOwnerDocument());
      }
      context.setEventHandler( eventHandler );
      eventHandler.set2ndHandler();
      // The starting element is the only item of the initial context, at position 1 of 1.
      context.setContextSize( 1 );
      context.setContextPosition( 1 );
      context.setContextNode( element );
      context.setCurrentNode( element );
      context.setStyleSheet( stylesheet );
      context.setIsJAXP(isJAXP);
      // Parameters are passed only when at least one has been set.
      if (params != null) { 
        if (!debugProp.debug())
          stylesheet.execute(context, params);
        else {
          context.setDebugMode(true);
          context.setJDWPContentHandler(contentHandler);
          stylesheet.executeDebug(context, params, contentHandler);  
        }
      }
      else {    	
        if (!debugProp.debug())
          stylesheet.execute(context);
        else {
          context.setDebugMode(true);
          context.setJDWPContentHandler(contentHandler);
          stylesheet.executeDebug(context, contentHandler);
        }
      }

      //Close the infoset reader on the document when it is a lazy node.
      if((element instanceof XMLDocument) &&
       	 element.isNodeFlag(XMLNode.LAZY_NODE)) {
        InfosetReader reader = ((XMLDocument)element).getInfosetReader();
    	 if (reader != null) {
           reader.close();
         }
      }

      if(reportDocEvents(eventHandler)) {
          eventHandler.endDocument();
      }
      eventHandler.flushEvents();
    } catch (XSLException ex) {
      // A message of exactly "TERMINATE PROCESSING" ends the run without an error. endDocument and
      // flushEvents are then skipped, because execution stopped before them.
      if (!ex.getMessage().equals("TERMINATE PROCESSING")) {
        throw ex;
      }
    } catch (XQException ex) {
      //a wrapped TERMINATE PROCESSING exception is thrown to the caller.
      Exception exp = ex.getException();
      // A wrapped TERMINATE PROCESSING is rethrown unchanged, unlike the direct case above, which
      // is swallowed.
      if (exp != null && exp instanceof XSLException) {
        if (exp.getMessage().equals("TERMINATE PROCESSING")) {
          throw (XSLException) exp;
        }
      }
      //report the XPath error id if the exception wraps an object of XPathException type
      if (exp != null && exp instanceof XPathException) {
          int errId = ((XPathException) exp).getErrorID();
          err.error0(errId, 1);
	  throw new XSLException(err, exp);          
      }

      String errId = null, msg = null;
      // The XPath error id is a numeric string. When it is present, its message replaces the
      // exception's own text.
      errId = XMLError.getXPathErrorID(ex.getErrorCode());    

      if (errId == null) {
        msg = ex.getMessage();
        if (msg != null && msg.length() > 0) {
          // A non-empty message is reported under 23001. An empty or missing one falls back to
          // 23002.
          err.error1(23001, 1, msg);
	  msg = err.getMessage0(23001);
        }
        else {
  	  err.error0(23002, 1);
	  msg = err.getMessage0(23002);
        }
      }
      else {
       msg = err.getMessage0(Integer.parseInt(errId));
      }
      
      throw new XSLException(msg);
    } finally {
      // This always runs, so the context, the event handler and the lexical handler are back to
      // their defaults after each call. Callers must set this.lexHandler again before every call.
      context.reset();
      eventHandler.reset( null, null, context);
	  // The default lexical handler is one static instance shared by all processors.
	  lexHandler = sLexHandler;
    }
    
  }

  /**
   * Processes the XML element with the stylesheet and directs the results
   * to handler, which implements the XMLDocumentHandler interface.  
   * @param stylesheet an XSL stylesheet
   * @param element an XML element to process
   * @exception XSLException
   * @see XSLStylesheet
   */
  public void processXSL(XSLStylesheet stylesheet, XMLElement element, 
			 XMLDocumentHandler handler) throws XSLException {
    XMLContentHandler lexHandler = new XMLContentHandler(handler);
    this.lexHandler = lexHandler;
    processXSL(stylesheet, element, lexHandler);
  }

  /**
   * Processes the XML element with the stylesheet and directs the results
   * to out.
   * @param stylesheet an XSL stylesheet
   * @param element an XML element to process
   * @param out an OutputStream to receive the results
   * @exception IOException
   * @exception XSLException
   * @see XSLStylesheet
   */
  public void processXSL(XSLStylesheet stylesheet, XMLElement element, OutputStream out) 
                  throws IOException, XSLException { 
    XSLSAXPrintDriver h = getPrintHandler(stylesheet, out);
    lexHandler = h; 
    processXSL(stylesheet, element, h);
    h.flush();
  }


  /**
   * Processes the XML element with the stylesheet and directs the results
   * to writer.
   * @param stylesheet an XSL stylesheet
   * @param element an XML element to process
   * @param writer a PrintWriter to receive the results
   * @exception IOException
   * @exception XSLException
   * @see XSLStylesheet
   */
  public void processXSL(XSLStylesheet stylesheet, XMLElement element, PrintWriter writer) 
                  throws IOException, XSLException {
    XSLSAXPrintDriver h = getPrintHandler(stylesheet, writer);
    lexHandler = h;                 
    processXSL(stylesheet, element, h);
    h.flush(); 
  }
  
  /**
   * Processes an XML element with the stylesheet and returns the results.
   * If the THICK DOM kind is set on the XSLProcessor, the resulting
   * document fragment is built with the DOM connection provided.
   * @param stylesheet an XSL stylesheet
   * @param element an XML element to process
   * @return XMLDocumentFragment the document fragment containing the result
   * @exception XSLException
   * @see XSLStylesheet
   */
  public XMLDocumentFragment processXSL(XSLStylesheet stylesheet, XMLElement element) 
        throws XSLException {
    XSLDocumentBuilder ad;
      if ("oracle.xml.shade.parser.XMLDocument.THICK".equals(domKind))
        ad = new XSLDocumentBuilder(domConn);
      else
        ad = new XSLDocumentBuilder();
    lexHandler = ad;
    
    processXSL(stylesheet, element, (ContentHandler) ad);
    return ad.getResultFragment();
  }


  /*=========================================================================*
   *           processXSL methods for XMLDocumentFragments                   *
   *=========================================================================*/



  public void processXSL(XSLStylesheet stylesheet,
                         XMLDocumentFragment fragment, 
			 XMLDocumentHandler handler) throws XSLException {
    // Fragments are processed as elements, so they share the element overloads' handler setup.
    processXSL(stylesheet, (XMLElement) fragment, handler);
  }


  public void processXSL(XSLStylesheet stylesheet, XMLDocumentFragment fragment, 
			 OutputStream out) 
                  throws IOException, XSLException { 
    processXSL(stylesheet, (XMLElement)fragment, out);
  }


  public void processXSL(XSLStylesheet stylesheet, XMLDocumentFragment fragment, 
			 PrintWriter writer) 
                  throws IOException, XSLException {
    processXSL(stylesheet, (XMLElement)fragment, writer);
  }

  
  public XMLDocumentFragment processXSL(XSLStylesheet stylesheet,  
			 XMLDocumentFragment fragment) 
                  throws XSLException {
    return processXSL(stylesheet, (XMLElement)fragment);
  }


  /*=========================================================================*
   *               processXSL  methods for InputStreams                      *
   *=========================================================================*/


  /**
   * Processes an XML document with the stylesheet and returns the results.
   * It is assumed that the XML document has not already been parsed, so the input to 
   * the XSLProcessor is in the form of an InputStream; to compensate, this method 
   * does more work than the equivalent method which accepts an XMLDocument.  
   * If the THICK DOM kind is set on the XSLProcessor, the resulting
   * document fragment is built with the DOM connection provided.
   * @param stylesheet an XSL stylesheet
   * @param in the InputStream for the XML document to process
   * @param base the base URL for any references 
   * @return XMLDocumentFragment the document fragment containing the result
   * @exception XSLException
   * @see XSLStylesheet
   */
  public XMLDocumentFragment processXSL(XSLStylesheet stylesheet, InputStream in, 
					URL base) throws XSLException {
    XMLDocumentFragment result;
    try{
      /* 
       * The input is first parsed into an XMLDocument with the DocumentBuilder;
       * that document is then passed to the transformation.
       */
      init();
      // The debug properties are re-created for each parse, so the builder's debug mode follows
      // the current settings.
      debugProp = new XSLDebugProp();
      docBuilder.setDebugMode(debugProp.debug() );
      parser.setContentHandler(docBuilder);
      parser.setBaseURL(base);
      parser.parse(in);
    }
    catch (Exception ex) {
      // reportException always throws, so the document below is read only after a successful
      // parse.
      reportException(ex, 1005);
    }
    finally {
      // The per-call base applies only to this parse. The processor's own base URL is put back
      // even when parsing fails.
      parser.setBaseURL(baseURL);
    }
    
    // The document must be taken before the next processXSL call, because its init() resets the
    // document builder.
    XMLDocument d = docBuilder.getDocument();

    result = processXSL(stylesheet, d);
    return result;
  }

  
  /*=========================================================================*
   *               processXSL  methods for URLs                              *
   *=========================================================================*/

  public XMLDocumentFragment processXSL(XSLStylesheet stylesheet, URL source, URL base) 
    throws XSLException {
    XMLDocumentFragment result;
    try{
      /* 
       * Parsed into an XMLDocument first, as for the InputStream above
       */
      init();
      debugProp = new XSLDebugProp();
      docBuilder.setDebugMode(debugProp.debug() );
      parser.setContentHandler(docBuilder);
      parser.setBaseURL(base);
      parser.parse(source);
    }
    catch (Exception ex) {
      reportException(ex, 1006);
    }
    finally {
      parser.setBaseURL(baseURL);
    }
    
    XMLDocument d = docBuilder.getDocument();

    result = processXSL(stylesheet, d);
    return result;
  }
  
  /*=========================================================================*
   *               processXSL  methods for Readers                           *
   *=========================================================================*/

  public XMLDocumentFragment processXSL(XSLStylesheet stylesheet, Reader reader, URL base) 
              throws XSLException {
    XMLDocumentFragment result;
    try{
      init();
      debugProp = new XSLDebugProp();
      docBuilder.setDebugMode(debugProp.debug() );
      parser.setContentHandler(docBuilder);
      parser.setBaseURL(base);
      parser.parse(reader);
    }
    catch (Exception ex) {
      reportException(ex, 1007);
    }
    finally {
      parser.setBaseURL(baseURL);
    }
    
    XMLDocument d = docBuilder.getDocument();

    result = processXSL(stylesheet, d);
    return result;

  }

  /*=========================================================================*
   *         Methods for creating and preparing XSL Stylesheets              *
   *=========================================================================*/
  
  /**
   * Builds an XSL Stylesheet from an XML document.
   * @param document The XMLDocument containing the XSL Stylesheet 
   * from which a stylesheet will be built 
   * @exception XSLException
   * @see XSLStylesheet
   */
  public XSLStylesheet newXSLStylesheet(XMLDocument document)
    throws XSLException {
       
    XSLStylesheet result;
     
    try {
      init();
      // The DOM is replayed as SAX events into the stylesheet builder, and the source document is
      // kept on the resulting stylesheet.
      document.reportSAXEvents(xslBuilder);
    } catch (Exception ex) {
      reportException(ex, 1900);
    }
    result = xslBuilder.getStylesheet();
    result.setDocument(document);
    return result;
  }

  /**
   * Builds an XSL Stylesheet from an InputStream.  
   * @param in the InputStream from which the stylesheet will be built
   * @exception XSLException
   * @see XSLStylesheet
   */
  public XSLStylesheet newXSLStylesheet(InputStream in) 
    throws XSLException {

    XSLStylesheet result;
       
    try {
      init();
      parser.setContentHandler(xslBuilder);
      parser.parse(in);
    } catch (Exception ex) {
      reportException(ex, 1000);
    }
    result = xslBuilder.getStylesheet();
    return result;
  }


  /**
   * Builds an XSL Stylesheet from a URL.  
   * @param url the URL for the source document for the stylesheet
   * @exception XSLException
   * @see XSLStylesheet
   */
  public XSLStylesheet newXSLStylesheet(URL url)
    throws XSLException {
       
    XSLStylesheet result;
    
    try {
      init();
      // This goes through setBaseURL, so the stylesheet URL stays as the processor's base URL for
      // all later calls.
      setBaseURL(url);
      parser.setContentHandler(xslBuilder);
      parser.parse(url);
    } catch (Exception ex) {
      reportException(ex, 1000);
    }
    result = xslBuilder.getStylesheet();
    return result;
  }

  /**
   * Builds an XSL Stylesheet from a Reader.  
   * @param reader the Reader from which the stylesheet will be built
   * @exception XSLException
   * @see XSLStylesheet
   */
  public XSLStylesheet newXSLStylesheet(Reader reader)
    throws XSLException {
       
    XSLStylesheet result;
    
    try {
      init();
      parser.setContentHandler(xslBuilder);
      parser.parse(reader);
    } catch (Exception ex) {
      reportException(ex, 1000);
    }
    result = xslBuilder.getStylesheet();
    return result;
  }


  /*=========================================================================*
   *                             Utility methods                             *
   *=========================================================================*/

  public void setAttribute(String name, Object value)
    throws IllegalArgumentException {
    // Interning lets the == comparisons below match the string literals and constants, which are
    // interned. A null name throws NullPointerException.
    name = name.intern();
    // Secure processing is passed to both the builder and the context, so compile time and run
    // time follow the same setting.
    if ( name == "http://javax.xml.XMLConstants/feature/secure-processing" &&
         value instanceof Boolean) {
	boolean isSecure = ((Boolean)value).booleanValue();
    	context.setSecure(isSecure);
	xslBuilder.setSecure(isSecure);
    } else if (name ==  SECURITY_MANAGER &&
    			value instanceof XSLSecurityManager) {
    	context.setSecurityManager((XSLSecurityManager)value);
    } else if (name == "http://www.w3.org/2001/XMLSchema" &&
               value instanceof XMLSchema) {
        xslBuilder.setXMLSchema((XMLSchema)value);
	context.setXMLSchema((XMLSchema)value);
    } else if (name == "oracle.xml.shade.parser.DOMParser.PartialDOM" &&
               value instanceof Boolean) {
        context.getParser().setAttribute(name, value);
    } else if (name == "oracle.xml.shade.parser.DOMParser.PageManager" &&
               value instanceof PageManager) {
        context.setPageManager((PageManager)value);
     	context.getParser().setAttribute(name, value);
    } else if (name == "oracle.xml.shade.parser.XMLDocument.Connection" &&
	       value instanceof Connection) {
        // The connection is kept here for THICK result fragments, and is also given to the
        // document builder and the context.
        this.domConn = (Connection)value;
	docBuilder.setAttribute(name, value);
        context.setConnection(domConn);
    } else if (name == STREAMING_PROCESSING && value instanceof Boolean) {
      boolean b = ((Boolean)value).booleanValue();
      context.setStreaming(b);
    } else if (name.equals(ESCAPE_CHARACTERS) && 
                              value instanceof Boolean) {
      this.escape = ((Boolean)value).booleanValue();
    } else if (name == "oracle.xml.shade.parser.XMLDocument.Kind" &&
               value instanceof String) {
      // Only the THICK and THIN kinds are accepted. Any other string throws
      // IllegalArgumentException.
      if (value.equals("oracle.xml.shade.parser.XMLDocument.THICK") ||
          value.equals("oracle.xml.shade.parser.XMLDocument.THIN")) {
	this.domKind = (String)value; 
	docBuilder.setAttribute(name, value);
        this.context.setDOMKind((String)value);
      }
      else {
        throw new IllegalArgumentException();
      }
    } else if (name == OXMLCOLLATOR_RESOLVER && 
	         value instanceof OXMLCollatorResolver) {
      this.context.setOXMLCollatorResolver((OXMLCollatorResolver)value);
    } else throw new IllegalArgumentException();
  }



  public final void setErrorStream(OutputStream ostream)
    throws IOException {
    this.errOut = ostream;
  }


  public void setLocale(Locale locale){
    this.errLocale = locale;
  }

  public void setDecimalFormatLocale(Locale locale) { 
    context.setDecimalFormatLocale(locale); 
  }

  public final void showWarnings(boolean show){
    this.warnings = show;
  }

  public void set2029Compatibility(boolean value) {
    xslBuilder.set2029Compatibility(value);
  } 

  public void setBaseURL(URL base) {
    this.baseURL = base;
    parser.setBaseURL(base);
    xslBuilder.setBaseURL(base);
  }

  public void setEntityResolver(EntityResolver entResolver) {
    parser.setEntityResolver(entResolver);
    xslBuilder.setEntityResolver(entResolver);
  }

  public void setURIResolver(URIResolver uriResolver) {
    context.setURIResolver(uriResolver);
  }

  public void setOutputURIResolver(OutputURIResolver outURIResolver) {
    context.setOutputURIResolver(outURIResolver);
  }

  public void setParam(String namespaceURI, String localName, 
                       Object param) throws XSLException {
    // The table is created on first use. The other parameter methods treat a null table as empty.
    if (params == null)
      params = new Hashtable(20);
    // Keys are built the same way in set, get and remove, so lookups match on namespace URI and
    // local name. Hashtable rejects a null value with NullPointerException.
    params.put(new NSNameImpl("", localName, namespaceURI), param);
  }

  public Object getParam(String namespaceURI, String localName) throws XSLException {
    Object ret = null;
    if (params != null) {
      NSNameImpl key = new NSNameImpl("", localName, namespaceURI);
      ret = params.get(key);
    }
    return ret;
  }

  public void removeParam(String namespaceURI, String localName) 
    throws XSLException {
    if (params != null)
      params.remove(new NSNameImpl("", localName, namespaceURI));
  }

  public void resetParams() throws XSLException {
    if (params != null)
      params.clear();
  }

  public static boolean supportsJDWP(){
    return true;
  }

  /*=========================================================================*
   *                             Private methods                             *
   *=========================================================================*/



  private void reportException(Exception ex, int errorcode)
    throws XSLException {
    // Nested SAXExceptions are unwrapped recursively. A wrapped XSLException is rethrown as is,
    // without adding an error entry.
    if (ex instanceof SAXException) {
      Exception inner = ((SAXException)ex).getException();
      if (inner != null) {
        if (inner instanceof XPathException) {
          XPathException xe = (XPathException) inner;
          err.error(xe.errId, 1, xe.errParams);
        }
        else if (inner instanceof XSLException)
	  throw (XSLException) inner;
	else
          reportException(inner, errorcode);
      }
      else 
        err.error1( errorcode, 1, ex.getMessage());
    }
    else if (!(ex instanceof XMLParseException )) {
      err.error1( errorcode, 1, ex.getMessage());
    }

    
    // If flushing the error stream fails, the IOException is recorded as error 1900 instead of
    // replacing the original failure.
    try {
      err.flushErrorStream();
    } 
    catch(IOException e) {
      err.setException(e);
      err.error1(1900, 1,
		 e.getMessage());
    }
    
    // This method never returns normally. Every path throws.
    throw new XSLException(err, err.getFirstError(),ex);
  }

  /**
   * Initializes the XSLProcessor by properly initializing all members
   */
  private void init() {
    // The error object is created once and reused. Stream, locale and warning settings are copied
    // into it on every init(), so setErrorStream, setLocale and showWarnings reach later calls.
    if (this.err != null) {
      this.err.reset();
    } else {
      this.err = new XMLError();
    }
    if (errOut != null) {
      this.err.setErrorStream(errOut);
    }
    if (this.errLocale != null) {
      this.err.setLocale(errLocale);
    }
    this.err.showWarnings(this.warnings);
    
    // Every component is re-pointed at the same error object, so all of them record into a single
    // error list per call.
    this.context.init();
    this.context.setError(err);
    this.docBuilder.reset();
    this.docBuilder.setXMLError(err);
    docBuilder.retainCDATASection(false);
    this.xslBuilder.reset();
    this.xslBuilder.setError(err);
    this.parser.reset();
    this.parser.setError(err);
    // Whitespace is always kept and CDATA sections are not retained, regardless of earlier calls.
    this.parser.setPreserveWhitespace(true);
  }

  //set the encoding for output.
  public void setOutputEncoding(String encoding) {
    extencspecified = true;
    this.extEncoding = encoding;
  }

  //set the XSLT version
  public void setXSLTVersion(XSLTVersion version) {
    // Versions compare by identity. The constructor is package-private, so outside the package
    // only the two constants can be passed.
    if (version == XSLT10)
     xslBuilder.setXSLTVersion(V10);
    else if (version == XSLT20)
      xslBuilder.setXSLTVersion(V20);
    else 
      throw new IllegalArgumentException();
  }

  /**
   *  @param version 10 for XSLT version 1.0, any other value for XSLT version 2.0
   */ 
  public void setXSLTVersion(int version) {    
    // Only 10 selects XSLT 1.0. Every other value, for example 1 or 30, selects 2.0.
    if (version == V10)
      setXSLTVersion(XSLT10);
    else 
      setXSLTVersion(XSLT20);
  }

  //set to true if output must be escaped for non ASCII characters.
  private boolean escape = false;

  private static final XMLContentHandler sLexHandler = 
				new XMLContentHandler();

  private XSLOutput m_xslOutput = null;
  /**
   * OPTIONAL: setXSLOutput sets an XSLOutput object
   * which overrides the output settings in the stylesheet.
   */
  public void setXSLOutput(XSLOutput xslOutput) {
    m_xslOutput = xslOutput;
  }

   // set if current processor is a JAXP one
  private boolean isJAXP = false;
  public void setIsJAXP(boolean isJAXP) {
    this.isJAXP = isJAXP;
  }

  private XSLSAXPrintDriver getPrintHandler (XSLStylesheet stylesheet,
  					 OutputStream out) throws IOException {
    XSLSAXPrintDriver h = null;
    // An XSLOutput set on the processor replaces the stylesheet's output settings entirely.
    if (m_xslOutput == null) {
      h = new XSLSAXPrintDriver(out, stylesheet.output);
    } else {
      h = new XSLSAXPrintDriver(out, m_xslOutput);
    }
    // The encoding is applied after the output settings, so setOutputEncoding overrides both the
    // stylesheet and the XSLOutput.
    if (extencspecified) {
	h.setOutputEncoding(extEncoding); 	
    } 	
    if (escape) {
       h.setEscapeNonASCII(true);
    }
    return h;  
  }

  private XSLSAXPrintDriver getPrintHandler (XSLStylesheet stylesheet,
  					 PrintWriter out) throws IOException {
    XSLSAXPrintDriver h = null;
    if (m_xslOutput == null) {
      h = new XSLSAXPrintDriver(out, stylesheet.output);
    } else {
      h = new XSLSAXPrintDriver(out, m_xslOutput);
    }
    if (extencspecified) {
	h.setOutputEncoding(extEncoding); 	
    } 	
    if (escape) {
       h.setEscapeNonASCII(true);
    }
    return h;  
  }


  /**
   * Get pre-configured xsl parameter, or null if no such parameter 
   * has been found.
   * @param name Parameter name
   * @return Parameter value
   * @throws TransformerException in case of error
   */
  public Object getParam(String name)
    throws TransformerException, IOException {
    Object ret = null;
    if (params != null) {
      // The name is split with JXUtil, so it matches a parameter set with the same URI and local
      // name.
      NSNameImpl key =
        new NSNameImpl("", JXUtil.getLocalName(name), JXUtil.getURI(name));
      ret = params.get(key);
    }
    return ret;
  }

  static boolean getDebugMode() {
    // Debug mode is on only when the property is exactly "true".
    if (getProperty("oracle.xml.shade.parser.debugmode","false").equals("true")) {
	return true;
    }
    else
	return false;
  }

  /**
   * This static is initialised before reportedCHClasses because that field tokenises it. Moving
   * this declaration below that one would pass null to stringTokens and fail class initialisation.
   */
  private static String reportCHClasses =
        getProperty("oracle.xml.reportdocevents","none");

  /**
   * The property is read and split once, when the class loads. Changing the system property later
   * has no effect. The default "none" yields the single token "none".
   */
  private static String reportedCHClasses[] = stringTokens(reportCHClasses, ",");

  private static String getProperty(final String propertyName,
                                    final String defaultVal) {
    try {
      // The property is read with the caller's privileges lifted. If access is still denied, the
      // default is returned.
      String ret = (String)AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          return System.getProperty(propertyName, defaultVal);
        }});
      return ret;
    } catch (AccessControlException ex) {
    }
    return defaultVal;
  }  


  private static String[] stringTokens(String list, String delim) {
    StringTokenizer st = new StringTokenizer(list, delim);
    String[] listTokens = new String[st.countTokens()];
    int i=0;
    while (st.hasMoreElements()) {
      listTokens[i++] = st.nextToken();
    } 
    return listTokens;
  }


  /**
   * Return true if ContentHandler/LexicalHandler events
   * need to be reported (used for debug purposes only)
   */
  public static boolean reportDocEvents (Object obj) {
    // The list is never null, because stringTokens always returns an array. An empty property
    // gives a zero-length list, so the loop below runs zero times and the result is false.
    String[] list = reportedCHClasses;      
    if (obj instanceof ContentHandler ||
	obj instanceof XSLEventHandler) {
      if (list != null) {
        // "#all" only turns reporting on when it is the sole entry. Combined with class names, it
        // is treated as a class name like the rest.
        if (list.length == 1 && list[0].equals("#all"))
	  return true;
      }
      else
	return false;
      for (int i=0; i<list.length; i++) {
        Class c = null;
        try {
	  // The class lookup is repeated on every call. Names that cannot be loaded are skipped rather
	  // than reported.
	  c = Class.forName(list[i]); 
        }catch (ClassNotFoundException cfe) {
	  continue;
	}
        // The match is on the exact class, so subclasses of a listed class are not reported.
        if (obj.getClass() == c)
          return true;
      }
      return false;
    }
    else
      return false;
    
  }
}
