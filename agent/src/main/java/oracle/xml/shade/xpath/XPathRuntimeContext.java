/*
 * Holds the state an XPath evaluation runs against. It tracks a context that can be a node, an
 * item or a binary index (chosen by ctxForm), plus its size and position. It keeps a stack of
 * reusable sequences for intermediate expression values, a stack of variable values and a free
 * list of recycled items. It also keeps per-document source contexts for cross-document ordering,
 * collators, known documents and a namespace-node cache. Evaluators push and pop values around
 * each step. reset() rebuilds all of this and then calls init(), which also runs on its own to
 * clear per-run tables.
 */
package oracle.xml.shade.xpath;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.xml.shade.namespace.QName;
import javax.xml.shade.transform.URIResolver;
import javax.xml.shade.xpath.XPathVariableResolver;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XSLTContext;
import oracle.xml.shade.scalable.BinaryNav;
import oracle.xml.shade.scalable.PageManagerPool;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.functions.OXMLCollator;
import oracle.xml.shade.xqxp.functions.OXMLCollatorResolver;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;
import oracle.xml.shade.xslt.XSLConstants;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLNamespace;
import oracle.xml.shade.xslt.XSLSourceContext;

/**
 * Implements OXMLFunctionContext, so function code gets its collators, dates, sequences and items
 * from this object.
 */
public class XPathRuntimeContext extends XSLTContext implements OXMLFunctionContext
    ,XSLConstants {
    /**
     * Only one of contextNode, contextItem or ctxIdx describes the context at a time; ctxForm says
     * which, and each setter switches it.
     */
    protected XMLNode      contextNode;
    protected XMLNode      currentNode;
    protected OXMLItem     contextItem;
    protected int          contextSize;
    protected int          contextPos;
    /**
     * Built on the first getDateTime call and kept until reset, so every call within one run sees
     * the same instant.
     */
    protected GregorianCalendar contextDateTime;

    protected TimeZone     contextTimeZone;
    protected XPathContext    jxContext;
    protected XMLSchema       schema;
    /**
     * varValuesIndex is the next free slot, not the top entry.
     */
    protected XPathSequence[] varValues;
    protected int          varValuesIndex;
    private  HashMap<XSLExprBase, StreamingSequence> streamValues;

    private URL            baseUrl;
    private BinaryNav	   binNav;
    /**
     * Defaults to 0, which equals NODE, so a new context starts in node form.
     */
    int ctxForm;
    long ctxIdx;	  	// holds binary index
    /**
     * Maps each source root to its XSLSourceContext; numSourceContext counts registrations, and
     * onlySourceContext and onlySrcRoot keep the first one as a fast path.
     */
    private Hashtable      sourceContext;
    private HashMap<String, XMLElement> knownDocs;
    private HashMap<String, OXMLCollator> knownCollators;
    /**
     * Kept in step with the defaultcollation URI, but only setDefaultCollation changes it.
     */
    private OXMLCollator defaultCollator = OXMLCollator.CODE_POINT_COLLATOR;
    private int             numSourceContext;
    private XSLSourceContext onlySourceContext;
    private XMLElement    onlySrcRoot;

    /**
     * Slots hold pre-built sequences that are reused across pushes; valueStackIndex points at the
     * top slot, and -1 means empty.
     */
    protected OXMLSequence[] valueStack;
    private int            valueStackSize;
    protected int          valueStackIndex;
    private XPathVariableResolver varResolver;
    private URIResolver uriResolver;
    private OXMLCollatorResolver collatorResolver;
    protected int	   version;
    protected boolean      bkwdCompFlag;
    protected boolean      fwdCompFlag;
    protected String defaultcollation = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
    private Hashtable      nsTable;
    private OXMLSequence   curNodeList;
    private OXMLSequence   altNodeList;
    private NSResolver nsResolver;
    private HashMap cachedValues;

    static OXMLCollator caseblindCollator = new CaseblindCollator();
    public static String caseblindString 
	      = "http://www.w3.org/xslts/collation/caseblind";

    /**
     * Free list of recycled items linked by nextItem. Items from firstFreeItem up to, but not
     * including, lastFreeItem are available. The tail is never handed out, so the list counts as
     * empty when both point to the same item.
     */
    private XPathItem firstFreeItem;
    private XPathItem lastFreeItem;

    protected boolean debug = false;

    private boolean isDebugMode = false;

    private boolean streaming = true;

    private boolean enableException = false;


    /**
     * Does not call init(), so the caseblind collator is registered only after init() or reset().
     */
    public XPathRuntimeContext() {
        sourceContext             = new Hashtable(20);
	knownDocs	 = new HashMap(20);
	knownCollators = new HashMap(20);

        valueStackSize             = 10;
        valueStackIndex            = -1;
        valueStack                 = new XPathSequence[valueStackSize];
        for(int i = 0; i < valueStackSize; i++)
            valueStack[i] = new XPathSequence(this);

        varValuesIndex    = 0;
        baseUrl           = null;
	// Internal data structure
	streamValues = new HashMap<XSLExprBase, StreamingSequence>(64);
	// A single item that is both head and tail means the free list starts empty.
	firstFreeItem = new XPathItem();
	firstFreeItem.setContext(this);
	lastFreeItem = firstFreeItem;
    }

    private Locale dfLocale = Locale.US;
    private java.text.DecimalFormat numberFormat;
    private java.text.DecimalFormatSymbols DFS;

    /*
     * Sets the locale
     */
    public void setDecimalFormatLocale(Locale dfLocale) {
        this.dfLocale = dfLocale;
        setNumberFormat(dfLocale);
    }
    /* Get the decimal format locale */
    Locale getDecimalFormatLocale() {
        return dfLocale;
    }


    /**
     * Built once from the locale current at the first call, then cached; NaN and Infinity are
     * spelled the same whatever the locale.
     */
    public DecimalFormatSymbols getDecimalFormatSymbols() {
        if(DFS != null) return DFS;
        DFS = new DecimalFormatSymbols(dfLocale);
        DFS.setNaN("NaN");
        DFS.setInfinity("Infinity");
        return DFS;
    }

    /*
     * Set the number formatter to the locale.
     */
    void setNumberFormat(Locale locale) {
        // Grouping is off and up to 100 fraction digits are kept, so 1234.5 formats as "1234.5"
        // rather than "1,234.5".
        numberFormat= (DecimalFormat) DecimalFormat.getInstance(locale);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(100);
    }

    /*
     * Get the number formatter. Defaults to the US locale if none was set.
     */
    public DecimalFormat getNumberFormat() {
        if (numberFormat == null) {
          numberFormat= (DecimalFormat) DecimalFormat.getInstance(Locale.US);
          numberFormat.setGroupingUsed(false);
          numberFormat.setMaximumFractionDigits(100);
        }
        return numberFormat;
    }


    /**
     * In INDEX form a new BinaryNode is built from ctxIdx and binNav on every call; any other
     * ctxForm value gives null.
     */
    public XMLNode getContextNode() throws XSLException {
      if (ctxForm == NODE)
        return contextNode;
      else if (ctxForm == ITEM)
        return contextItem.getNode();
      else if (ctxForm == INDEX)
        return new BinaryNode(ctxIdx,binNav);
      else 
        return null;
    }

    void setBinaryNav(BinaryNav binNav) {
      this.binNav = binNav;
    }

    BinaryNav getBinaryNav() {
      return binNav;
    }

    long getContextIndex() {
      return ctxIdx;
    }

    int getCtxForm() {
      return ctxForm;
    }

    int getXSLTVersion() {
	return version;
    }

    public XMLNode getJDWPContextNode() throws XSLException {
            return contextNode;
    }

   XPathContext getXPathContext() {
        return jxContext;
    }

    void setXPathContext(XPathContext jxContext) {
        this.jxContext = jxContext;
    }

    public int getContextSize() {
        return contextSize;
    }

    public int getContextPosition() {
        return contextPos;
    }

    public void setVarResolver(XPathVariableResolver varResolver) {
        this.varResolver = varResolver;
    }

    public void setXMLSchema(XMLSchema schema) {
        this.schema = schema;
    }

    public XMLSchema getXMLSchema() {
        return schema;
    }

    public void setURIResolver(URIResolver uriResolver) {
	this.uriResolver = uriResolver;
    }

    public void setOXMLCollatorResolver(OXMLCollatorResolver col)
    {
	collatorResolver = col;
    }

    public URIResolver getURIResolver() {
	return uriResolver;
    }

    /**
     * Converts the NSName into a QName for the external resolver; gives null when no resolver was
     * set.
     */
    protected Object getVariable(NSName nsName) {
        if(varResolver != null)
            return varResolver.
                resolveVariable(new QName(nsName.getNamespace(), 
                                          nsName.getLocalName()));
        return null;
    }

    /**
     * The index counts back from varValuesIndex. After pushing a then b (varValuesIndex 2), index
     * 1 gives b and index 2 gives a. The name is not consulted, and a negative index gives null.
     */
    public OXMLSequence getVariable(NSName nsName, int index) {
        if (index >= 0)
          return varValues[varValuesIndex-index];
          else
          return null;
    }

    /* Lazily created node lists shared within this context. */

    public OXMLSequence getCurNodeList()
    {
        // Created on first use and reused afterwards; reset() resets it and then drops it.
        if ( curNodeList == null )
             curNodeList = new XPathSequence(this);
	 return curNodeList;
    }

     public OXMLSequence getAltNodeList()
     {
       if ( altNodeList == null )
            altNodeList = new XPathSequence(this);
	return altNodeList;
    }

     public OXMLSequence createSequence() {
        return new XPathSequence(this);
    }

    public OXMLItem createItem() {
      return allocItem();
    }

    public String getDBCharSet() {
        return null;
    }

    public String getBaseURI() {
        if(baseUrl == null)
            return null;
        return baseUrl.toString();
    }

    public String getDefaultCollation() {
        return defaultcollation;
    }

    /**
     * Takes a whitespace-separated list and picks the first URI that is either the codepoint
     * collation or already in knownCollators, through init or an earlier getCollator. Returns the
     * chosen URI. Returns null for empty input or when nothing matches, and in those cases leaves
     * the default unchanged.
     */
    public String setDefaultCollation(String collations) {
        if (collations == null  || collations.length() == 0) {
          return null;
        }

        StringTokenizer tok=new StringTokenizer(collations," \t\n\r\f");
	OXMLCollator col;
        while(tok.hasMoreTokens())
          {
            String collation = (String) tok.nextToken();
	    col = knownCollators.get(collation);
            //check collation here
            if (collation.equals("http://www.w3.org/2005/xpath-functions/collation/codepoint" ) || col != null)
              {
                defaultcollation = collation;
		if (col != null)
		  defaultCollator = col;
		else
		  defaultCollator = OXMLCollator.CODE_POINT_COLLATOR;
                return collation;
              }
          }
        return null;
    }


    public String getInScopeNamespace(String prefix) {
        return null;
    }

    public String resolveNamespacePrefix(String prefix) {
       if ( nsResolver != null )
       	return nsResolver.resolveNamespacePrefix(prefix);
       else
       	return null;
    }

    public void setNSResolver(NSResolver resolver) {
      nsResolver = resolver;
    }

    public GregorianCalendar getDateTime() {
        if(contextDateTime == null) {
            contextDateTime = new GregorianCalendar(getImplicitTimezone());
        }
        return contextDateTime;
    }

    /**
     * If the default zone is in daylight time now, it is frozen into a fixed-offset zone. For
     * example, a raw offset of -5h plus 1h of DST savings gives -4h. The result is cached until
     * reset, so the implicit timezone cannot shift during a run.
     */
    public TimeZone getImplicitTimezone() {
        if (contextTimeZone == null) {
           java.util.TimeZone defaultTimeZone = java.util.TimeZone.getDefault();
           Date d = new java.util.Date();
	   if (defaultTimeZone.inDaylightTime(d)) {
             SimpleTimeZone tz = new SimpleTimeZone(defaultTimeZone.getDSTSavings() +defaultTimeZone.getRawOffset(), "");
             contextTimeZone = tz;
           }
           else
             contextTimeZone = defaultTimeZone;
        }
        return contextTimeZone;
     }

     /**
      * Outside ITEM form, a fresh item is taken from the free list on each call and wrapped around
      * the node. In INDEX form the built BinaryNode is also stored in contextNode, but ctxForm
      * stays INDEX.
      */
     public OXMLItem getContextItem() {
        if (ctxForm == ITEM)
          return contextItem;
        contextItem = allocItem();
        if (ctxForm == NODE)
          contextItem.setNode(contextNode);
        else
        if (ctxForm == INDEX) {
          contextNode = new BinaryNode(ctxIdx, binNav);
          contextItem.setNode(contextNode);
        }
        return contextItem;
    }

    public void setContextItem(OXMLItem contextItem) {
        this.contextItem = contextItem;
        ctxForm = ITEM;
    }

    public void attachExternalObject(Object ref) {

    }

    public Object retrieveExternalObject() {
      return null;
    }

    /**
     * Clears per-run tables and both stack pointers, and re-registers the caseblind collator under
     * caseblindString.
     */
    public void init() {
	sourceContext.clear();
        knownDocs.clear();
	knownCollators.put(caseblindString,caseblindCollator);
        varValuesIndex    = 0;
        varValues         = null;
        valueStackIndex   = -1;
	nsTable		  = null;

     }

    /* Resets all runtime state, then calls init(). */

    public void reset() {
      // The value stack is rebuilt with new sequences instead of resetting the old ones, so
      // sequences handed out earlier are no longer part of the stack.
      valueStackSize             = 10;
      valueStackIndex            = -1;
      valueStack                 = new XPathSequence[valueStackSize];
      for(int i = 0; i < valueStackSize; i++)
      {
        valueStack[i] = new XPathSequence(this);

      }
      streamValues.clear();
      // Clearing drops collators resolved earlier; init() then puts back only the caseblind one,
      // and others are resolved again on demand.
      knownCollators.clear();
      // Exceptions from resetting the node lists are ignored because both lists are discarded
      // below anyway.
      if (curNodeList != null) {
        try {
        curNodeList.reset();
        }
        catch(XQException e){
        }
      }

      if(altNodeList != null) {
        try {
        altNodeList.reset();
        }
        catch(XQException e){
        }
      }
      if (cachedValues != null) {
        cachedValues.clear();
      }
      // A fresh one-item free list drops all recycled items.
      firstFreeItem = new XPathItem();
      firstFreeItem.setContext(this);
      lastFreeItem = firstFreeItem;
      currentNode = null;
      contextNode = null;
      contextDateTime = null;
      contextTimeZone = null;
      streaming = true;
      onlySourceContext = null;
      onlySrcRoot = null;
      curNodeList = null;
      altNodeList = null;
      numSourceContext = 0;
      init();

    }

    /**
     * No bounds check: peeking at an empty stack (index -1) throws ArrayIndexOutOfBoundsException.
     * Level 0 is the top.
     */
    public OXMLSequence peekExprValue() {
        return  valueStack[valueStackIndex];
    }

    public OXMLSequence peekExprValue(int level) {
        return valueStack[valueStackIndex - level];
    }

    /**
     * The returned sequence stays in its slot, and the next pushExprValue() resets and reuses it,
     * so callers must finish with it before pushing again.
     */
    public OXMLSequence popExprValue() {
      return valueStack[valueStackIndex--];
    }

    /**
     * Discards several levels at once, for example the two scratch sequences XPathSelfAxis pushes.
     */
    public void popExprValue(int popLevel) {
      valueStackIndex-= popLevel;
    }

    /**
     * The index is incremented before the compare, so the stack grows exactly when the new top
     * would fall past the last slot, for example at index 10 with size 10.
     */
    public OXMLSequence pushExprValue() {
        OXMLSequence values;
        if( valueStackSize == ++valueStackIndex  ) {
          enlargeValueStackSize();
        }
        values =  valueStack[valueStackIndex];
        try {
          values.reset();
        } catch(XQException e) {
          //ignore
        }
        return values;
    }

    /**
     * Puts the caller's sequence into the new top slot, resetting the previous occupant unless it
     * is the same object. The caller's sequence then stays in that slot, and a later
     * pushExprValue() at that level resets it.
     */
    public void pushExprValue(OXMLSequence values) {
        valueStackIndex++;
        if(valueStackSize == valueStackIndex)  {
          enlargeValueStackSize();
        }
	if(values != valueStack[valueStackIndex]) {
          try {
            valueStack[valueStackIndex].reset();
          } catch(XQException e) {
            //ignore
          }
	}
        valueStack[valueStackIndex] = values;
    }

    public URL getBaseURL() {
        return baseUrl;
    }

    public void setBaseURL(URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * With exactly one registered source, its root is returned without asking the node.
     */
    protected XMLElement getSrcRoot(XMLNode contextNode)
    {
        if ( numSourceContext == 1) return onlySrcRoot;

        XMLElement srcRoot = contextNode.getSrcRoot();

       return srcRoot;
    }

   protected XMLElement getSrcRoot() throws XSLException
    {
        if ( numSourceContext == 1) return onlySrcRoot;

        XMLElement srcRoot = contextNode.getSrcRoot();

       return srcRoot;
    }

    public XSLSourceContext getSrcContext(XMLNode contextNode) {
       // Roots not seen before are registered here, so their order id reflects the order in which
       // they were first met. The single registered source answers only for its own nodes.
       if ( numSourceContext == 1 && contextNode.getSrcRoot() == onlySrcRoot) return onlySourceContext;
        // Nodes without a source root get no source context.
        XMLElement srcRoot = (XMLElement)contextNode.getSrcRoot();
        XMLDocument srcDoc;
        if(srcRoot == null)
            return null;

        XSLSourceContext srcContext =
        (XSLSourceContext)(sourceContext.get(srcRoot));

        if(srcContext != null) {
            return srcContext;
        } else {
            // A document node is its own document; any other root uses its owner document.
            if(srcRoot.getNodeType() == XMLNode.DOCUMENT_NODE) {
                srcDoc =(XMLDocument) srcRoot;
            } else {
                srcDoc = (XMLDocument) srcRoot.getOwnerDocument();
           }
        } /*if*/
        addSourceContext(srcRoot, srcDoc);
        return (XSLSourceContext) sourceContext.get(srcRoot);
    }

    /**
     * Compare the documents of two XML Nodes, return negative (N1 < N2),
     * 0 (N1 == N2) or positive (N1 > N2)
     */
    int compareDocument(XMLNode n1, XMLNode n2) {
        // Identical nodes compare equal without a lookup; otherwise the order comes from
        // XSLSourceContext.compareTo on the two source contexts.
        if(n1 == n2) return(0);
        return(getSrcContext(n1).compareTo(getSrcContext(n2)));
    }
    /**
     * Compare two nodes in document order; negative if N1 comes before N2,
     * 0 if equal, positive if N1 comes after N2
     */
    int compareDocOrder(XMLNode n1, XMLNode n2) {
        // The documents are compared first through their roots; the node's own compareDocOrder
        // runs only when both nodes share a document.
        int rc = compareDocument(getSrcRoot(n1), getSrcRoot(n2));
        if(rc == 0) {
            return n1.compareDocOrder(n2);
        } else
            return rc;
    }

    /**
     * A null or codepoint URI gives the codepoint collator. Other URIs are looked up in the cache,
     * then in the resolver with the base URI, and a found collator is cached. With no match and no
     * resolver the result is null.
     */
    public OXMLCollator getCollator(String collation) {
      if (collation != null && 
          !collation.equals("http://www.w3.org/2005/xpath-functions/collation/codepoint" ))
        {
          OXMLCollator col = knownCollators.get(collation);
	  if (col == null) {
	    if (collatorResolver != null)
	      col = collatorResolver.resolveCollator(collation,getBaseURI());
	    if (col != null)
              knownCollators.put(collation,col);
          }
          return col;
	}
      else
         return OXMLCollator.CODE_POINT_COLLATOR;
    }

    public OXMLCollator getDefaultCollator() {
      return defaultCollator;
    }

    public XMLElement getDocument( String uri ) {
      return knownDocs.get(uri);
    }

    public void addDocument( String uri, XMLElement doc ) {
      knownDocs.put(uri,doc);
    }

    /**
     * The order id is the count before registration, so the first source gets 0 and becomes the
     * fast-path entry. Registering the same root twice replaces the map entry but still raises the
     * count.
     */
    public void addSourceContext(XMLElement srcRoot, XMLDocument srcDoc) {
        XSLSourceContext sourceCtx = new XSLSourceContext(srcRoot, srcDoc);
        sourceCtx.setOrderId(numSourceContext);
        if (numSourceContext == 0) {
          onlySourceContext = sourceCtx;
          onlySrcRoot = srcRoot;
        }
        numSourceContext = numSourceContext + 1;
        sourceContext.put(srcRoot, sourceCtx);
    }

    public void setContextNode(XMLNode contextNode)
    {
        this.contextNode  = contextNode;
        ctxForm = NODE;
    }

    void setContextIndex(long ctxIdx) {
        this.ctxIdx  = ctxIdx;
        ctxForm = INDEX;
    }

    /**
     * Returns the old size so the caller can restore it after a nested evaluation.
     */
    public int setContextSize(int contextSize) {
        int prevValue = this.contextSize;
        this.contextSize = contextSize;
        return prevValue;
    }

    public void setContextPosition(int contextPos) {
        this.contextPos = contextPos;
    }

    public void setCurrentNode(XMLNode currentNode) {
      this.currentNode = currentNode;
    }

    public XMLNode getCurrentNode() {
      return currentNode;
    }

    /*Used for variable resolution */
    public void pushVariable(OXMLSequence sequence) {
      if (varValues == null)
        varValues = new XPathSequence[256];
      if ( varValuesIndex == varValues.length ) {
        XPathSequence[] temp = new XPathSequence[2*varValues.length];
        System.arraycopy (varValues, 0, temp, 0, varValues.length);
       varValues = temp;
      }
      varValues[varValuesIndex++] = (XPathSequence)sequence;
     }

    /**
     * Just lowers the index; the slots are overwritten by later pushes.
     */
    public void popVariable(int popLevel) {
      varValuesIndex -= popLevel;
    }


    /**
     * Get all the in scope namespace nodes of node.
     * The result is cached per element.
     */
    public XMLNode[] getNSNodes(XMLElement elem) {
        // Results are cached per element in nsTable, which init() drops.
        if (nsTable == null)
            nsTable = new Hashtable(20);

        XSLNamespace nsList[] = (XSLNamespace[])nsTable.get(elem);
        if (nsList != null)
            return(nsList);

        String defaultNS = elem.resolveNamespacePrefix("#default");
        Hashtable ns_attrlist = elem.getAllNamespaceAttrs();
        XMLDocument ownerDoc = elem.getDocument();
        // The extra slot is for the xml prefix, and another is added for a non-empty default
        // namespace. For example, an element with two entries in its namespace-attribute table and
        // no default namespace gets an array of 3.
        int numNodes = ns_attrlist.size() + 1; // count ns="http://www.w3.org/XML/1998/namespace"
        int nodeAdded = 0;
        // All namespace nodes of an element share one id, with the element's document order plus
        // one in the upper 32 bits. A docOrderId of 4 gives 5 << 32 = 21474836480.
        long nodeId = ((long) (1 + elem.getDocOrderId())) << 32;
        if (defaultNS != null && !defaultNS.equals("")) {
            nsList = new XSLNamespace[numNodes+1];
            XSLNamespace nsNode = new XSLNamespace(ownerDoc);
            nsNode.init("", defaultNS, elem);
            nsNode.setNodeId(nodeId);
            nsList[nodeAdded++] = nsNode;
        }
        else {
          nsList = new XSLNamespace[numNodes];
        }
       XSLNamespace nsNode = new XSLNamespace(ownerDoc);
       nsNode.init("xml", "http://www.w3.org/XML/1998/namespace", elem);
       nsNode.setNodeId(nodeId);
       nsList[nodeAdded++] = nsNode;

       if (ns_attrlist != null) {

          Enumeration nsAttr = ns_attrlist.keys();
          while (nsAttr.hasMoreElements()) {
                String localName = (String)nsAttr.nextElement();
                String nsURI = (String)ns_attrlist.get(localName);
                XSLNamespace nsNodeVal = new XSLNamespace(ownerDoc);
                nsNodeVal.init(localName, nsURI, elem);
                nsNodeVal.setNodeId(nodeId);
                nsList[nodeAdded++] = nsNodeVal;
          }
        }
        nsTable.put(elem, nsList);
        return(nsList);
    }

    /**
     * Walks from the head until it reaches the tail, so the tail itself is not counted.
     */
    private int getFreeListLength() {
      XPathItem item = firstFreeItem;
      int length = 0;
      while (item != lastFreeItem) {
        length++;
        item = item.nextItem;
      }
      return length;
    }

    /**
     * Flags are set on every allocation because recycled items may carry flags from an earlier
     * setCompatibilityFlags. A reused item has its links cleared so it no longer points into the
     * free list.
     */
    public XPathItem allocItem() {
      XPathItem item;
      if (firstFreeItem == lastFreeItem) {
        item = new XPathItem();
        item.setContext(this);
        item.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
        return item;
      }
      else {
        item = firstFreeItem;
        item.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
        firstFreeItem = firstFreeItem.nextItem;
        item.nextItem = null;
        item.prevItem = null;
        return item;
      }
    }


    /**
     * Appends after the current tail, and the freed item becomes the new tail.
     */
    public void freeItem(XPathItem item) {
      lastFreeItem.nextItem = item;
      lastFreeItem = item;
    }

    /**
     * The caller must have linked first to last through nextItem, since the whole chain is spliced
     * in as is.
     */
    public void freeItem(XPathItem first, XPathItem last) {
      lastFreeItem.nextItem = first;
      lastFreeItem = last;
    }

    /**
     * Keyed by expression and created on first use; reset() clears it.
     */
    public void cacheValue(XSLExprBase expr, Object value) {
      if (cachedValues == null)
        cachedValues = new HashMap();
      cachedValues.put(expr,value);
    }

    public Object getCachedValue(XSLExprBase expr) {
      if (cachedValues == null)
        return null;
      return cachedValues.get(expr);
    }

    /**
     * Doubles the stack, for example 10 to 20 slots, and fills only the new slots with fresh
     * sequences; existing slots keep their sequences.
     */
    private void enlargeValueStackSize()  {
        int newSize = valueStackSize * 2;
        XPathSequence[] temp = new XPathSequence[newSize];
        System.arraycopy (valueStack, 0, temp, 0, valueStackSize);
        for(int i = valueStackSize; i < newSize; i++) {
            temp[i] = new XPathSequence(this);
        }
        valueStack = temp;
        valueStackSize = newSize;
    }

    /**
     * Applied to items as allocItem hands them out; items already allocated keep their old flags.
     */
    public void setCompatibilityFlags(int version, boolean bkwdCompFlag, boolean fwdCompFlag) {
      this.version = version;
      this.bkwdCompFlag = bkwdCompFlag;
      this.fwdCompFlag = fwdCompFlag;
    }

    /**
    * Set the current mode to streaming mode.
    **/
    public void setStreaming(boolean streaming) {
      // Debug mode always wins, so streaming cannot be turned on while debugging.
      if (isDebugMode) {
        this.streaming = false;
      }
      else
        this.streaming = streaming;
    }

    /**
    * Tests whether we are currently in streaming mode.
    *
    * returns true if we are
    * in streaming mode else false.
    **/
    public boolean isStreaming() {
      return streaming;
    }

    /**
     * Streaming sequences are stored per expression; reset() clears them.
     */
    StreamingSequence getStreamValue(XSLExprBase expr) {
      return streamValues.get(expr);
    }

    void saveStreamValue(XSLExprBase expr, StreamingSequence seq) {
      streamValues.put(expr, seq);
    }

  public PageManagerPool getPageManagerPool()
  {
      return null;
  }

  /**
   * Tests whether we are currently in debug mode.
   * returns true if we
   * are in debug mode
   */
  public boolean isInDebugMode() {
    return isDebugMode;
  }

  /**
   * Enables or disables debug mode; debug mode turns streaming off.
   *
   */
  public void setDebugMode(boolean val) {
    // Turning debug mode off does not turn streaming back on; setStreaming must be called for
    // that.
    this.isDebugMode = val;
    if (isDebugMode) {
      streaming = false;
    }
  }

  void setEnableException(boolean enabled) {
    enableException = enabled;
  }

  boolean getEnableException() {
    return enableException;
  }

   /**
    * Compares case-insensitively by uppercasing both strings and then comparing code points.
    */
   static class CaseblindCollator extends OXMLCollator {

     public int compare( String s1, String s2) {
        String tmp1 = s1.toUpperCase();
        String tmp2 = s2.toUpperCase();

	int len1 = tmp1.length();
	int len2 = tmp2.length();

	int i = 0, j = 0;
        // Both indices move together, and twice for a supplementary code point, so they stay on
        // the same char in each string. "abc" against "ABD" returns -1 at 'C' versus 'D'.
        while (i < len1 && j < len2) {
          int ch1 = tmp1.codePointAt(i);
          int ch2 = tmp2.codePointAt(j);
	  if (ch1 < ch2)
	    return -1;
	  else if (ch1 > ch2)
	    return 1;
	  else {
            if (Character.isSupplementaryCodePoint(ch1)) {
              i++;
	      j++;
            }
	    i++;
            j++;
          }
        }
	// Reached only when one string is a prefix of the other; the shorter sorts first, so "ab"
	// against "ABC" returns -1, and "ab" against "AB" returns 0.
	if (len1 == len2)
	  return 0;
	else if (len1 < len2)
	  return -1;
	else
	  return 1;
     }

     /**
      * Returns the first or the last index of the uppercased pattern in the uppercased input, or
      * -1 when it does not occur.
      */
     public int match(String input_str,
                            String pattern,
			    boolean startFromBeginning) {

       String tmp1 = input_str.toUpperCase();
       String tmp2 = pattern.toUpperCase();
       if (startFromBeginning)
         return tmp1.indexOf(tmp2);
       else
         return tmp1.lastIndexOf(tmp2);
      }

  }

  /**
   * Values of ctxForm.
   */
  static final int NODE	= 0;
  static final int ITEM	= 1;
  static final int INDEX = 2;
}
