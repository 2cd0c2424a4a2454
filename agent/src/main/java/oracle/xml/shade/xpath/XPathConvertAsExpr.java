/*
 * Converts a sequence to a declared sequence type and checks it against that type, throwing
 * XPathException 23006 when it does not match. The constructors compute flags from the target type
 * once, and convert reads them. Targets that are not atomic are only type-checked. Atomic targets
 * are atomized in place, and when the target is specific rather than generic, each item may be
 * cast or promoted before the final check. evaluate runs the optional sub-expression so that its
 * result is on top of the runtime stack, then converts that top value in place.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.schema.XSDTypeConstants;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

public class XPathConvertAsExpr extends XSLExprBase
{
  /**
   * Target type. The flags below are all derived from it in the constructors.
   */
  OXMLSequenceType eType;
  boolean notgeneric;
  boolean atomic;
  boolean numeric;
  boolean flt, dbl;
  boolean str;

  /**
   * Unlike the public constructor, this one tests numeric with isOfType, not identity. It also
   * does not exclude iANY_SIMPLE targets from notgeneric.
   */
  XPathConvertAsExpr(XSLExprBase sub, OXMLSequenceType t)
  {
     this.leftExpr = sub;
     eType = t;
     atomic = this.eType.isOfType(OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE);
     notgeneric = eType != OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE && eType != OXMLSequenceType.ANYATOMIC_ONE && eType != OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
     numeric = eType.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE) || eType.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_MORE) || eType.isOfType(OXMLSequenceType.NUMERIC_ONE);
     dbl = eType.isOfTypeIgnoreOccurence(OXMLSequenceType.TDOUBLE);
     flt = eType.isOfTypeIgnoreOccurence(OXMLSequenceType.TFLOAT);
     str = eType.isOfTypeIgnoreOccurence(OXMLSequenceType.TSTRING);
  }

  /**
   * No sub-expression: the value to convert must already be on the stack, or convert is called
   * directly. notgeneric is also false when the type has primitive id iANY_SIMPLE.
   */
  public XPathConvertAsExpr(OXMLSequenceType t)
  {
     eType = t;
     atomic = eType.isOfType(OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE);
     notgeneric = eType != OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE && eType != OXMLSequenceType.ANYATOMIC_ONE && eType != OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE && eType.getPrimitiveId() != XSDTypeConstants.iANY_SIMPLE;
     numeric = eType == OXMLSequenceType.NUMERIC_ZERO_OR_ONE || eType == OXMLSequenceType.NUMERIC_ZERO_OR_MORE || eType == OXMLSequenceType.NUMERIC_ONE;
     dbl = eType.isOfTypeIgnoreOccurence(OXMLSequenceType.TDOUBLE);
     flt = eType.isOfTypeIgnoreOccurence(OXMLSequenceType.TFLOAT);
     str = eType.isOfTypeIgnoreOccurence(OXMLSequenceType.TSTRING);
  }

// Override XSLExprBase. 

  public void evaluate(XPathRuntimeContext rtCtx) throws XSLException, XQException
  {
    if (leftExpr != null) 
    {
      leftExpr.evaluate(rtCtx);
    }
    // The value is changed where it lies on the stack and nothing new is pushed, so the converted
    // sequence becomes this expression's result.
    convert((XPathSequence)rtCtx.peekExprValue());
  }

  public void convert(XPathSequence xseq) throws XSLException, XQException
  {
      // item()* accepts any sequence, so there is nothing to check or convert.
      if (eType == OXMLSequenceType.ITEM_ZERO_OR_MORE) return;
      if (!atomic)
      {
         if (!xseq.isOfType(eType))
         {  
            throw new XPathException(23006);
         }  
         return;
      }  
      // From here on the items are atomic values.
      xseq.atomizeInPlace();
      OXMLItem item = null;
      int tid;
      if (notgeneric)
      {
        while (xseq.next())
        {
           item = xseq.getItem();
           // An untyped value is cast to double when the target is numeric. For example, untyped
           // "5" becomes the double 5.0. Otherwise it is cast directly to the target type.
           if (item.matchesType(OXMLSequenceType.TUNTYPED))
           {  
              if (numeric)
              {
                item.convert(OXMLSequenceType.TDOUBLE);
              }
              else 
              {
                item.convert(eType);
              }
           }
           // Numeric promotion: a double target turns float, decimal and integer items into
           // doubles, so integer 3 becomes 3.0E0. Other types are left for the final check.
           if (dbl || flt)
           {  
             tid = item.getPrimitiveType();
             if (dbl)      
             {  
               if (tid == XSDTypeConstants.iFLOAT || tid == XSDTypeConstants.iDECIMAL || tid == XSDTypeConstants.iINTEGER)
               {  
                 item.convert(OXMLSequenceType.TDOUBLE);
               } 
             }
             else if (flt && tid == XSDTypeConstants.iDECIMAL)
             {
                // A float target promotes only iDECIMAL.
                item.convert(OXMLSequenceType.TFLOAT);
             }
           } 
           // A string target turns anyURI items into strings.
           if (str && item.matchesType(OXMLSequenceType.TANYURI)) 
           {  
              item.convert(OXMLSequenceType.TSTRING);
           }  
        }
      } 
      // Every atomic target reaches this check, whether generic or not.
      if (!xseq.isOfType(eType)) 
      {
         throw new XPathException(23006);
      }   
      // Rewinds the sequence, because the loop above advanced its cursor.
      XPathSequence.restart(xseq);
  }

  /**
   * The result is kept in flag, where a negative value means not yet computed. This method
   * dereferences leftExpr, so it needs an instance built with a sub-expression.
   */
  int checkPosLastFN()
  {
    if (flag < 0) 
    {
      flag = leftExpr.checkPosLastFN();
    }
    return flag;
  }

  public String getNormalizedExpr()  throws XQException 
  {
    return "";
  }

  /**
   * Cacheable only when the sub-expression is cacheable. With no sub-expression it is always
   * cacheable.
   */
  boolean canCacheExpr()
  {
    if (leftExpr != null) 
    {
      return leftExpr.canCacheExpr();
    }
    return true;
  }

  void cacheSubExpr()
  {
    if (leftExpr != null) 
    {
      if (leftExpr.canCacheExpr())
      {
        leftExpr = leftExpr.createCachedExpr();
      }
    }
  }
}
