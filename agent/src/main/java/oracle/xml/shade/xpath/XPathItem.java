/*
 * Holds one XPath value as an OXMLItem and applies XSLT 1.0 rules for lexical value, boolean,
 * number and comparison on top of the XQuery data model base class. Each item carries an XSLT
 * version and backward and forward compatibility flags, set through setCompatibilityFlags. From
 * these, isXPath20Compatible decides per call whether to defer to the base class or use the 1.0
 * rules here. The static getBooleanValue, getStringValue and getNumberValue convert an item in
 * place and return the result, and compareValue relies on them to bring both operands to one type.
 * prevItem and nextItem link items into a list, and the runtime context supplies the number format
 * and namespace prefix resolution.
 */
package oracle.xml.shade.xpath;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.schema.XSDTypeConstants;
import oracle.xml.shade.parser.v2.XMLComment;
import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLPI;
import oracle.xml.shade.util.XMLCompatible;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.datamodel.XMLItemConstants;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;
import oracle.xml.shade.xslt.XSLConstants;
import oracle.xml.shade.xslt.XSLNamespace;

public class XPathItem extends OXMLItem implements XSLExprConstants
{

  /**
   * Pointer to previous Item in a list
   */
  public XPathItem prevItem;

  /**
   * Pointer to next Item in a list
   */
  public XPathItem nextItem;

  /**
   * XSLT version, compared against XSLConstants.V10 and V20. Together with the two flags it picks
   * the 1.0 or 2.0 rules. copy and atomizeItem carry all three to the items they create.
   */
  private int version;
  private boolean bkwdCompFlag, fwdCompFlag;
  /**
   * Package-visible runtime context, null until setContext is called. When it is null,
   * getDecimalFormat falls back to the inherited numberFormat. convert2QName dereferences it to
   * resolve prefixes, so it must be set before that call.
   */
  XPathRuntimeContext context;
  /**
   * True only after setDocumentFragmentValue, marking the node as a result tree fragment. Below
   * V20, nodeCheck then refuses the item where a node-set is required.
   */
  private boolean typeResultTreeValue = false;
  
  public XPathItem()
  {
    super();
    nextItem = null;
    prevItem = null;
    // A new item starts untyped and unlinked.
    stype = OXMLSequenceType.TUNTYPED;
  }
 
  public void setContext(XPathRuntimeContext context)
  {
    this.context = context;
  }

  public OXMLFunctionContext getContext()
  {
    return context;
  }
  
  /**
  * Method: reset
  * 
  * <p> Clears all data from Item without disturbing the iterator
  * pointers to next and previous Items so that it may be added
  * to another list.
  */

  public void reset()
  {
    super.reset();
    // The result-tree mark is cleared with the rest of the data, so a reused item is not refused
    // by nodeCheck for a fragment it no longer holds.
    typeResultTreeValue = false;
  }
  
  /** 
   * atomize data and put it into the given Sequence
   */

  public void atomize(OXMLSequence os) throws XQException
  {
    OXMLItem i = null;

    // Only a node value is rewritten. Processing instructions and comments become strings of their
    // data, namespace nodes become strings of their node value, and any other node becomes an
    // untyped lexical value of its text. A non-node item is appended unchanged.
    if( nodeValue != null )
    {
      short itype = nodeValue.getNodeType();
      String text = null;

      switch (itype)
      {
        case XMLNode.PROCESSING_INSTRUCTION_NODE: 
        text = ((XMLPI) nodeValue).getData();
        setString(OXMLSequenceType.TSTRING, text); 
        break;
        case XMLNode.COMMENT_NODE:
        text = ((XMLComment) nodeValue).getData();
        setString(OXMLSequenceType.TSTRING, text); 
        break;
        case XMLNode.NAMESPACE_NODE: // namespace node
        text = nodeValue.getNodeValue();
        setString(OXMLSequenceType.TSTRING, text); 
        break;
        default:
        setUntypedLexical(nodeValue.getText());
      }
    }
    
    // A fresh copy is appended rather than this item itself. With a null sequence the call only
    // converts this item in place.
    if(os != null)
      os.appendItem(copy()); 
  }

  /**
   * create a copy of this XPath instance
   */

  public XPathItem copy()
  {
    // The compatibility fields are set before copyItem runs, because copyItem reads getXSLTVersion
    // to decide whether to take over the result-tree mark.
    XPathItem i = new XPathItem();
    i.version=version;
    i.bkwdCompFlag=bkwdCompFlag;
    i.fwdCompFlag=fwdCompFlag;
    i.copyItem(this);
    return(i);
  }

  public void copyItem(OXMLItem item)
  {
    super.copyItem(item);
    // Below V20 the copy inherits the result-tree mark; from V20 on it keeps its own false value.
    // The cast requires the source to be an XPathItem.
    if(getXSLTVersion() < XSLConstants.V20)
      typeResultTreeValue = ((XPathItem)item).typeResultTreeValue;
  }

  /**
   * atomize data and return it
   */

  public OXMLSequence atomize() throws XQException
  {
    return(null);
  }

  public OXMLItem atomizeItem() throws XQException
  {
    // A node gives a new untyped item holding the node's text, with this item's version and flags.
    // Any other value returns this same item, not a copy.
    if(nodeValue != null)
    {
      OXMLItem i = new XPathItem();
	  i.setUntypedLexical(nodeValue.getText()); 
	  ((XPathItem)i).version=this.version;
	  ((XPathItem)i).bkwdCompFlag=this.bkwdCompFlag;
	  ((XPathItem)i).fwdCompFlag=this.fwdCompFlag;	  
      return(i);
    }
    else
		return this;
  }

  public void setExternalObject(Object obj) throws XQException
  {
	  // Maps Java values onto XPath types. Any Number goes through doubleValue to TDOUBLE, so an
	  // Integer 3 becomes the double 3.0. A document fragment is set as a plain node, without the
	  // result-tree mark.
	  if(obj instanceof XMLDocumentFragment)
		  setNode((XMLDocumentFragment)obj);
	  else if(obj instanceof String)
		  setString(OXMLSequenceType.TSTRING, (String)obj);
	  else if(obj instanceof Number)
		  setDouble(OXMLSequenceType.TDOUBLE, ((Number)obj).doubleValue());
	  else if(obj instanceof Boolean)
		  setBoolean(OXMLSequenceType.TBOOLEAN, (Boolean)obj);
	  else
		  super.setExternalObject(obj);
  }

  /**
   * Sets the mark before the node, so that nodeCheck treats this value as a result tree fragment
   * and not a node-set.
   */
  void setDocumentFragmentValue(XMLDocumentFragment val) throws XQException
  {
    typeResultTreeValue = true;
    setNode(val);
  }
  
  /**
   * convert given Item to a boolean value
   *
   * <p><strong>Note</strong>: Due to the dynamic nature of XSLT
   * variables, this routine must turn a (possibly empty) node-list into
   * an boolean.
   */

  public static boolean getBooleanValue(OXMLItem item) throws XQException
  {
    // Strings are true when non-empty, float and double when neither NaN nor zero, and nodes when
    // present; any other type gives false. The result is written back as TBOOLEAN, so the item
    // changes type; only an item that is already boolean returns early. Example: a double 0.5
    // gives true, while a decimal held as BigDecimal 0.5 gives false, because intValue truncates
    // it to 0.
    boolean val = false;

    switch (item.getPrimitiveType())
    {
      case XSDTypeConstants.iSTRING: // string
      val=(item.getLexicalValue().length() != 0); 
      break;
      case XSDTypeConstants.iBOOLEAN: return item.getBoolean(); // already boolean
      case XSDTypeConstants.iFLOAT: 
      case XSDTypeConstants.iDOUBLE: 
      val = (Double.isNaN(item.getDouble()) || item.getDouble() == 0) ? false : true; 
      break;
      case XSDTypeConstants.iDECIMAL: 
      case XSDTypeConstants.iINTEGER: 
      // For iDECIMAL and iINTEGER, the boolean field tells whether the value is held as a
      // BigDecimal or as an int.
      val = item.getBoolean() ? (item.getDecimal().intValue() != 0) : (item.getInt() != 0);
      break;
      case XMLItemConstants.NODEVALUE: // node
      val=(item.getNode() != null); 
      break;
      default: val=false;
    }
    item.setBoolean(OXMLSequenceType.TBOOLEAN, val);
    return val;
  }

  /**
   * convert given Item to a string value
   *
   * <p><strong>Note</strong>: Due to the dynamic nature of XSLT
   * variables, this routine must turn a (possibly empty) node-list into
   * an string.
   */

  public static String getStringValue(OXMLItem item) throws XQException
  {
    // The item is retyped to TSTRING with its own lexical value, so later reads see a string.
    String val = item.getLexicalValue();
    item.setString(OXMLSequenceType.TSTRING, val);
    return(val);
  }

  boolean isNumericType()
  {
    int ptype = getPrimitiveType();
    if(ptype == XSDTypeConstants.iDOUBLE)
      return true;
    if(ptype == XSDTypeConstants.iFLOAT)
      return true;
    if(ptype == XSDTypeConstants.iINTEGER)
      return true;
    if(ptype == XSDTypeConstants.iDECIMAL)
      return true;
  
    return false;
  }
  
  /**
   * get associated string value
   */

  public String getLexicalValue() 
  {
    // Non-node items under the 1.0 rules are formatted here, and the text is cached in
    // lexicalValue. Nodes and 2.0-compatible items use the base class.
    if(!isNode() && !isXPath20Compatible())
    {
      int ptype;
	
      // An item with no type reads as the empty string.
      if (stype == null)
	  {
        lexicalValue = "";
        return(lexicalValue);
      }
      else
      {
        ptype = getPrimitiveType();

        switch( ptype )
        {
          case XSDTypeConstants.iFLOAT:
          case XSDTypeConstants.iDOUBLE:
          case XSDTypeConstants.iDECIMAL:
          case XSDTypeConstants.iINTEGER:
          {
            // NaN and the infinities skip the formatter and use Double.toString, giving NaN,
            // Infinity or -Infinity.
            if(Double.isNaN(doubleValue) || Double.isInfinite(doubleValue))
            {
              lexicalValue = Double.toString(doubleValue);
              break;
            }
            // Double.equals tells -0.0 apart from 0.0, so only negative zero matches. It prints as
            // 0 unless XMLCompatible.useBuggyBehavior reports that switch as on.
            Double zero = new Double(-0.00);
            if (new Double(doubleValue).equals(zero) && !XMLCompatible.useBuggyBehavior(9802632))
            {
              lexicalValue = "0";
              break;
            }
            else
            {
              // Integer and decimal values are first copied into doubleValue, from the BigDecimal
              // when booleanValue is set and from intValue otherwise. The formatter then sees the
              // stored number, so intValue 7 is formatted as the double 7.0.
              if(ptype == XSDTypeConstants.iINTEGER || ptype == XSDTypeConstants.iDECIMAL) 
                doubleValue = (booleanValue? ((BigDecimal)objValue).doubleValue() : (double) intValue);
              lexicalValue = getDecimalFormat().format(doubleValue);
              break;
            }
          }
          default: lexicalValue = super.getLexicalValue();
        }
      }
      return(lexicalValue);
    }
    else
      return super.getLexicalValue();
  }

  /**
   * The context's format wins, so number output follows the runtime's decimal settings. Without a
   * context the inherited numberFormat is used.
   */
  public DecimalFormat getDecimalFormat()
  {
    if(context == null)
      return numberFormat;
    return context.getNumberFormat();
  }
      
  /**
   * convert given Item to a number value
   *
   * <p><strong>Note</strong>: Due to the dynamic nature of XSLT
   * variables, this routine must turn a (possibly empty) node-list into
   * an number.
   */

  public static double getNumberValue(OXMLItem item) throws XQException
  {
    // Converts the item to a double in place; iDOUBLE is left untouched. Unparsable text fails with
    // error 1036 under the same condition as isXPath20Compatible, and gives NaN otherwise. For
    // example, " 12 " gives 12.0 after trimming, and "abc" gives NaN.
    double val = -1;
    // The cast requires an XPathItem so that its version and flags can choose between raising
    // error 1036 and returning NaN.
    XPathItem xitem = (XPathItem) item;
    
    switch (item.getPrimitiveType())
    {
      case XMLItemConstants.NODEVALUE: 
      case XSDTypeConstants.iSTRING:
        String paramLexicalVal = item.getLexicalValue().trim();

        try { 
          val=Double.parseDouble(paramLexicalVal); 
        } catch (NumberFormatException ex) { 
          if((xitem.getXSLTVersion() == XSLConstants.V20 && !xitem.isBackwardCompatibilityMode()) ||
             (xitem.getXSLTVersion() == XSLConstants.V10 && xitem.isForwardCompatibilityMode()))
            throw new XQException(new XPathException(1036,
              paramLexicalVal, "number"));
          else
            val = Double.NaN; 
        }
      break;
      // A boolean true gives 1 and false gives 0.
      case XSDTypeConstants.iBOOLEAN: val= item.getBoolean() ? 1 : 0; break;
      case XSDTypeConstants.iFLOAT: val = item.getDouble(); break;
      case XSDTypeConstants.iDOUBLE: val = item.getDouble(); return val;
      case XSDTypeConstants.iDECIMAL: 
      case XSDTypeConstants.iINTEGER: 
      val= item.getBoolean() ? item.getDecimal().doubleValue() : (double)item.getInt(); 
      break;
    }
    item.setDouble(OXMLSequenceType.TDOUBLE,val);
    return val;
  }

  public Object getExternalObject()
  {
    if(stype == null)
      return super.getExternalObject();
    else        
      return null;
  }

  public int compareValue(OXMLItem item)  throws XQException
{
	// 2.0-compatible items use the base comparison. Otherwise both operands are converted in place
	// to one shared type: double if either is iDOUBLE, else boolean if either is boolean, else
	// string. Only iDOUBLE selects the numeric branch, so an iINTEGER compared with a string is
	// compared as two strings.
	if(isXPath20Compatible())
		return super.compareValue(item);
		
    int ptype = getPrimitiveType();
    int qtype = item.getPrimitiveType();
    int val = 0;

    if( ptype == XSDTypeConstants.iDOUBLE || qtype == XSDTypeConstants.iDOUBLE )
    {
      if(ptype != XSDTypeConstants.iDOUBLE)
        getNumberValue(this);
      if(qtype != XSDTypeConstants.iDOUBLE)
        getNumberValue(item);

      // A NaN on either side gives 2 without calling compareVal.
      if( Double.isNaN(getDouble()) || Double.isNaN(item.getDouble()))
        val = 2;
      else
        val = super.compareVal(item, XSDTypeConstants.iDOUBLE);
    }
    else if( ptype == XSDTypeConstants.iBOOLEAN || qtype == XSDTypeConstants.iBOOLEAN )
    {
      getBooleanValue(this);
      getBooleanValue(item);

      val = super.compareVal(item, XSDTypeConstants.iBOOLEAN);
    }
    else
    {
      getStringValue(this);
      getStringValue(item);

      val = super.compareVal(item, 1);
    }
    return val;
  }

  public void convert2Boolean() throws XQException
  {
	  // Uses the same rules as getBooleanValue but reads the fields directly and also treats
	  // iANY_SIMPLE as a string. A boolean item returns unchanged, and 2.0-compatible items use
	  // the base rules.
	  if(isXPath20Compatible()) {
		  super.convert2Boolean();
		  return;
	  }

	  boolean val = false;
	  switch (getPrimitiveType())
	  {
		  case XSDTypeConstants.iANY_SIMPLE:
		  case XSDTypeConstants.iSTRING: 
		  val=(getLexicalValue().length() != 0);
		  break;
		  case XSDTypeConstants.iDOUBLE: 
		  case XSDTypeConstants.iFLOAT: 
		  val = (Double.isNaN(doubleValue) || doubleValue == 0) ? false : true; 
		  break;
		  case XSDTypeConstants.iBOOLEAN: return; 
		  case XSDTypeConstants.iINTEGER: 
		  case XSDTypeConstants.iDECIMAL: 
		  val = booleanValue ? (((BigDecimal)objValue).intValue() != 0) : 
			(intValue != 0); 
		  break;
		  case XMLItemConstants.NODEVALUE: 
		  val=(nodeValue != null);
		  break;
		  default: val=false;
	  }
	  setBoolean(OXMLSequenceType.TBOOLEAN, val);
  }

  protected void convert2Double() throws XQException
  {
		// Unlike getNumberValue, unparsable text always gives NaN here and never an error. Text
		// that is empty or blank after trimming gives NaN before any parsing.
		if(isXPath20Compatible()) {
			super.convert2Double();
			return;
		}

	    double dval = -1;
	    switch (getPrimitiveType())
	    {
	    case XSDTypeConstants.iANY_SIMPLE: 
	    case XSDTypeConstants.iSTRING: 
	    case XMLItemConstants.NODEVALUE:
	      String paramLexicalVal = getLexicalValue().trim();

	      int length = paramLexicalVal.length();
	      if(length == 0) {
	          dval = Double.NaN;
	          break;
	      }
		
  	      // XSLT 1.0 accepts only an optional minus sign, digits and '.'
  	      if (version == XSLConstants.V10)
  	      {
  	        // Under V10 the scan rejects anything but a leading minus, digits and dots. So "1e3"
  	        // and "+5" become NaN even though Double.parseDouble accepts them. "1.2.3" passes the
  	        // scan, then fails in parseDouble and also gives NaN.
  	        int i = 0;
 		
  	        if (paramLexicalVal.charAt(i) == '-') {
  		      i++;
  		    }
 		
  	        for (; i < length ; i++)
  	        {
  	          char ch = paramLexicalVal.charAt(i);
  	          if (('0' <= ch && ch <= '9') || ch == '.') {
  	    	    continue;
  	          }
  	          dval = Double.NaN;
  	          setDouble(OXMLSequenceType.TDOUBLE, dval);
  	          return;
  	        }
  	      }
		
  	      try { 
  	        dval=Double.parseDouble(paramLexicalVal); 
  	      } catch (NumberFormatException ex) { 
  	        dval=Double.NaN; 
  	      }
  	      break;
	    // A double item returns without change.
	    case XSDTypeConstants.iDOUBLE: return;
	    case XSDTypeConstants.iFLOAT: dval=(double)doubleValue; break;
	    case XSDTypeConstants.iBOOLEAN: dval= booleanValue ? 1 : 0; break;
	    case XSDTypeConstants.iINTEGER: 
	    case XSDTypeConstants.iDECIMAL: 
	    dval= (booleanValue ? ((BigDecimal)objValue).doubleValue() : (double)intValue); 
	    break;
	    }
	    setDouble(OXMLSequenceType.TDOUBLE, dval);	
  }
  
  protected void convert2QName() throws XQException
  {
	// Only a QName or a string is accepted. Any other type fails with error 1036, which carries
	// its lexical value.
	int ptype = getPrimitiveType();
	
	if(ptype == XSDTypeConstants.iQNAME) // nothing to be done
		return;
	
	if(ptype != XSDTypeConstants.iSTRING)
		throw(new XQException(new XPathException(1036,
			getLexicalValue(), "QName")));
	
	String name = getLexicalValue();
	// The item is retyped to iQNAME before the prefix is resolved, and context must be set for the
	// lookup.
	setValue(XSDTypeConstants.iQNAME, name);
	
	String prefix = XMLUtil.getPrefix(name);
	String uri = context.resolveNamespacePrefix(prefix);
	
	if((uri == null) && (prefix != ""))
		throw(new XQException(new XPathException(1036,
			name, "QName")));
			
	// objValue is replaced by a QName built from the resolved URI, the local part and the prefix,
	// after setValue has already set the iQNAME type.
	objValue = new QName(uri, XMLUtil.getLocalName(name), prefix);
  }
  
  /**
   * Names an item's type in XSLT 1.0 terms for error messages: "number" for the four numeric
   * types, "boolean", "string", "result tree fragment" for a fragment node and "node-set" for
   * other nodes. Any other primitive type gives null. An item with no item type gives "node-set"
   * when it has no external object, and otherwise that object's class name.
   */
  private static String getTypeString(OXMLItem item)
  {
	String op_type = null;
	if(item.getItemType() == null)
	{
		Object value = item.getExternalObject();
		if(value == null)
			return "node-set"; /* XSL specific error message*/
		else
			return (value).getClass().getName();
	}
	else
	{
		switch(item.getPrimitiveType())
		{
		case XMLItemConstants.NODEVALUE:
			if(item.getNode().getNodeType() == XMLNode.DOCUMENT_FRAGMENT_NODE)
				op_type = "result tree fragment";
			else
				op_type = "node-set";
			break;
		case XSDTypeConstants.iDECIMAL:
		case XSDTypeConstants.iINTEGER:
		case XSDTypeConstants.iFLOAT:
		case XSDTypeConstants.iDOUBLE:
			op_type = "number";
			break;
		case XSDTypeConstants.iBOOLEAN:
			op_type = "boolean";
			break;
		case XSDTypeConstants.iSTRING:
			op_type = "string";
			break;
		}
	}
	return op_type;
  } 
  
  /**
   * Until this is called, version is 0 and both flags are false. The lexical, boolean, double and
   * comparison methods, getNumberValue and copyItem all read these fields.
   */
  public void setCompatibilityFlags(int version, boolean bkwdCompFlag, boolean fwdCompFlag)
  {
	this.version=version;
	this.bkwdCompFlag=bkwdCompFlag;
	this.fwdCompFlag=fwdCompFlag;
  }

  private int getXSLTVersion()
  {
	  return version;
  }
  
  private boolean isBackwardCompatibilityMode()
  {
	  return bkwdCompFlag;
  }
  
  private boolean isForwardCompatibilityMode()
  {
	  return fwdCompFlag;
  }
  
  private static boolean isEqualValue(OXMLItem item1, OXMLItem item2)
  {
	XMLNode node1, node2;
	QName q1, q2;
	GregorianCalendar cal1, cal2;
	int ptype;
	
	// Items of different primitive types never match, for example iINTEGER holding 1 against iDOUBLE
	// holding 1.0. Types with no case below match as soon as their types agree.
	if((ptype = item1.getPrimitiveType()) != item2.getPrimitiveType()) return false;
	
	switch(ptype)
	{
		case XSDTypeConstants.iBOOLEAN:
			if(item1.getBoolean() != item2.getBoolean()) return false;
			break;
		case XSDTypeConstants.iFLOAT:
		case XSDTypeConstants.iDOUBLE:
			if(item1.getDouble() != item2.getDouble()) return false;
			break;
		case XSDTypeConstants.iDECIMAL:
			if(item1.getDecimal().compareTo(item2.getDecimal()) != 0) return false;
			break;
		case XSDTypeConstants.iINTEGER:
			if(item1.getInt() != item2.getInt()) return false;
			break;
		case XSDTypeConstants.iYEARMONTH_DURATION:
			if(item1.getYearMonthDuration() != item2.getYearMonthDuration()) return false;
			break;
		case XSDTypeConstants.iDAYTIME_DURATION:
			if(item1.getDayTimeDuration() != item2.getDayTimeDuration()) return false;
			break;
		case XSDTypeConstants.iQNAME:
			q1 = item1.getQName(); q2 = item2.getQName();
			if(q1.getPrefix() != q2.getPrefix() || q1.getNamespaceURI() != q2.getNamespaceURI() ||
				q1.getLocalPart() != q2.getLocalPart())
				return false;
			break;
		case XSDTypeConstants.iDATE_TIME:
		case XSDTypeConstants.iTIME:
		case XSDTypeConstants.iDATE:
			// Date, time and dateTime values match when the Date instants from getTime are equal.
			cal1 = item1.getCalendar();
			cal2 = item2.getCalendar();
			if(cal1.getTime().compareTo(cal2.getTime()) != 0) return false;
			break;
		// The g types compare only their own calendar fields. Two iGYEAR values in the same year
		// match whatever their months, and two iGMONTH_DAY values match whatever their years.
		case XSDTypeConstants.iGYEAR:
			cal1 = item1.getCalendar();
			cal2 = item2.getCalendar();
			if(cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) return false;
			break;
		case XSDTypeConstants.iGYEAR_MONTH:
			cal1 = item1.getCalendar();
			cal2 = item2.getCalendar();
			if(cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) ||
				cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) return false;
			break;
		case XSDTypeConstants.iGMONTH:
			cal1 = item1.getCalendar();
			cal2 = item2.getCalendar();
			if(cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) return false;
			break;
		case XSDTypeConstants.iGMONTH_DAY:
			cal1 = item1.getCalendar();
			cal2 = item2.getCalendar();
			if(cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH) ||
				cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH)) return false;
			break;
		case XSDTypeConstants.iGDAY:
			cal1 = item1.getCalendar();
			cal2 = item2.getCalendar();
			if(cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH)) return false;
			break;
		// Nodes match only when both items hold the very same object, not merely equal content.
		case XMLItemConstants.NODEVALUE:
			node1 = item1.getNode();
			node2 = item2.getNode();
			if(node1 != node2) return false;
	}
	return true;
  }

  private static boolean isValidXPathNode(XMLNode node)
  {
      if(node == null)
	return false;

      // Namespace nodes of this XSLT type are accepted before their node type is examined.
      if(node instanceof XSLNamespace)
	 return true;

	switch(node.getNodeType())
	{
	case XMLNode.ELEMENT_NODE:
	case XMLNode.ATTRIBUTE_NODE:
	case XMLNode.TEXT_NODE:
	case XMLNode.DOCUMENT_NODE:
	case XMLNode.DOCUMENT_FRAGMENT_NODE:
	case XMLNode.COMMENT_NODE:
	case XMLNode.PROCESSING_INSTRUCTION_NODE:
		return true;
	default:
		return false;
	}
  }

  /**
   * Fails with error 1036, whose message carries the type name from getTypeString. This happens
   * when the item has no node, or, below V20, when it holds a fragment marked through
   * setDocumentFragmentValue. A fragment set through setNode alone passes.
   */
  static void nodeCheck(OXMLItem item) throws XQException
  {
    XPathItem xitem = (XPathItem) item;
    XMLNode node = xitem.getNode();

    if(node == null || ((node instanceof XMLDocumentFragment) && 
							xitem.typeResultTreeValue &&
							xitem.getXSLTVersion() < XSLConstants.V20))
      throw(new XQException(new XPathException(1036,
		getTypeString(xitem), "NodeSet")));
  }

  /**
   * Example: version V20 with bkwdCompFlag set gives false, so the 1.0 rules apply, and V10 with
   * fwdCompFlag set gives true.
   */
  boolean isXPath20Compatible()
  {
	  return (getXSLTVersion() == XSLConstants.V20 && !isBackwardCompatibilityMode()) ||
			(getXSLTVersion() == XSLConstants.V10 && isForwardCompatibilityMode());
  }
}
