/*
 * Supplies a minimal function context for standalone XPath function calls. It creates
 * XPathSequence and XPathItem objects, names the codepoint collation as the default, and gives a
 * date-time fixed per evaluation in a shared implicit time zone. Every other query returns null or
 * 0, and attachExternalObject discards its argument.
 */
package oracle.xml.shade.xpath;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import oracle.xml.shade.scalable.PageManagerPool;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.functions.OXMLCollator;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

public class XPathFunctionContext implements OXMLFunctionContext {

  /**
   * Created on first request and then reused, so every date-time call on this context sees the
   * same instant, until an evaluation clears it.
   */
  GregorianCalendar contextDateTime;
    
  public OXMLSequence createSequence() {
    return new XPathSequence();
  }
    
  public OXMLItem createItem() {
    return new XPathItem();
  }
    
  public String getDBCharSet() {
    return null;
  }

  public PageManagerPool getPageManagerPool() {
    return null;
  }
    
  public String getBaseURI() {
    return null;
  }
    
  public String getDefaultCollation()
  {
    return "http://www.w3.org/2005/xpath-functions/collation/codepoint";
  }
    
  public String getInScopeNamespace(String prefix) {
    return null;
  }
    
  public OXMLCollator getCollator(String collationName) {
    return null;
  }
    
  /**
   * Created lazily in the shared time zone; callers reset contextDateTime to null to get a new
   * instant.
   */
  public GregorianCalendar getDateTime() {
    if (contextDateTime == null)
      contextDateTime = new GregorianCalendar(contextTimeZone);
    return contextDateTime;
  }

  public TimeZone getImplicitTimezone() {
    return contextTimeZone;
  }
    
  public OXMLItem getContextItem() {
    return null;
  }
    
  public int getContextPosition() {
    return 0;
  }
    
  public int getContextSize() {
    return 0;
  }
    
  public void attachExternalObject(Object externalObject) {
  }
    
  public Object retrieveExternalObject() {
    return null;
  }

  /**
   * Read once when the class initializes and shared by all instances; it is not final, so code in
   * this package can replace it.
   */
  static TimeZone contextTimeZone = TimeZone.getDefault();
}
