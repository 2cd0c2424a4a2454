/*
 * Parses an XPath filter expression, which is a primary expression (variable, literal,
 * parenthesised expression, context item or function call) optionally followed by predicates, and
 * reports paired start and end compile events when an event listener is attached. In pattern mode,
 * only id and key function calls are accepted here, and any other function yields null. A
 * parenthesised expression becomes an XPathFilterExpr that holds the inner expression in leftExpr;
 * when no predicates follow, parse returns the inner expression itself. At run time the wrapper
 * evaluates leftExpr and then filters that result with its predicates, and it reports caching,
 * index support and relation independence only when both parts allow them.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLConstants;
import oracle.xml.shade.xslt.XSLException;

import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTEND;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTSTART;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_FILTER_EXPR;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_PRIMARY_EXPR;

class XPathFilterExpr extends XSLExprBase
{
  
  XPathFilterExpr(){}
  
  static XSLExprBase parse(XSLParseString theParseString)
     throws XSLException, XQException {

    XPathCompileEvents compEvents = theParseString.getXPathCompileEvents();
    // TYPE_FILTER_EXPR marks this expression, with a start and an end event
    if (compEvents != null)
      compEvents.reportEventsNoParam(TYPE_FILTER_EXPR, EVENTSTART);

    // In a pattern, a function call at this point is parsed only when it is id or key; for any
    // other function parse returns null without consuming the token.
    if ( theParseString.isPattern() && (theParseString.peekToken()== TK_FUNCTION))
    {
      String localName = theParseString.getLocalName();
      
      if ( localName.equals("id") || localName.equals("key"))
      {
        // Every return path reports the end event so that the TYPE_FILTER_EXPR start and end events
        // stay paired.
        if (compEvents != null)
          compEvents.reportEventsNoParam(TYPE_FILTER_EXPR, EVENTEND);      
        return XPathFunctionCall.parse(theParseString);
      } else {
        if (compEvents != null)
          compEvents.reportEventsNoParam(TYPE_FILTER_EXPR, EVENTEND);      
        return null;
      }
    }
    
    // Returns null when the next token cannot start a primary expression.
    XSLExprBase primaryExpr = getPrimaryExpr(theParseString);
    if ( primaryExpr == null )
    {
      if (compEvents != null)
        compEvents.reportEventsNoParam(TYPE_FILTER_EXPR, EVENTEND);      
      return null;
    }
    else if (( theParseString.getXSLTVersion() == XSLConstants.V20 ||
             (primaryExpr.exprType & 0xa00000) > 0 )
            && (theParseString.peekToken() == TK_LSQBRACE))
    {
      // Predicates attach to whatever primary expression was parsed, not only to the parenthesised
      // wrapper.
      primaryExpr.predicates = new XPathPredicate(theParseString);
    }

    if (primaryExpr instanceof XPathFilterExpr )
    {
      if (primaryExpr.predicates != null )
      {
        // The new filter expr primaryExpr has just been created and is not 
        // cached.
        //
        // cache sub expr which has cacheable type
        if (theParseString.isCachingExpr() && !primaryExpr.canCacheExpr())
        {
          primaryExpr.cacheSubExpr();
        }

      }
      else
      {
        // For example "(x)" with no predicates returns the expression for x directly, so
        // evaluation skips the wrapper.
        primaryExpr = primaryExpr.leftExpr; // trim the unnecessary expr
      }
    }
    
    if (compEvents != null)
      compEvents.reportEventsNoParam(TYPE_FILTER_EXPR, EVENTEND);
    return primaryExpr;
  }

  /**
   * Runs leftExpr first and then filterPredicates, so the predicates apply to the inner
   * expression's result.
   */
  public void evaluate(XPathRuntimeContext context)
     throws XSLException, XQException {
  

    leftExpr.evaluate(context);
        
    filterPredicates(context);

  }

  /**
   * Replaces leftExpr with its cached form when that is allowed, then lets the predicates cache
   * their own parts; parse calls this only when predicates is set.
   */
  void cacheSubExpr()
    throws XQException
  {
    if (leftExpr.canCacheExpr())   
      leftExpr = leftExpr.createCachedExpr();

    predicates.cacheSubExpr();
  }

  boolean canCacheExpr()
  {
    return leftExpr.canCacheExpr() && predicates.canCacheExpr();
  }

  public boolean isRelIndependent()
  {
    return leftExpr.isRelIndependent() && predicates.isRelIndependent();
  }

  public boolean supportIndex()
  {
    return leftExpr.supportIndex() && predicates.supportIndex();
  }

  /**
   * Builds "(" + inner + ")" followed by the predicates' normalized text, so the grouping survives
   * normalization.
   */
  public String getNormalizedExpr()
    throws XQException {
    StringBuffer nstr = new StringBuffer();

    nstr.append('(');
    nstr.append(leftExpr.getNormalizedExpr());
    nstr.append( ')' );
    nstr.append( predicates.getNormalizedExpr());

    return nstr.toString();
  }


  /**
   * flag memoizes the result, where a negative flag means not yet computed; the value comes from
   * leftExpr alone.
   */
  int checkPosLastFN() { return flag < 0 ? (flag = leftExpr.checkPosLastFN()) : flag; }


  /**
   * Picks the primary expression from the next token without consuming it, except for '(', and
   * returns null on any other token.
   */
  private static XSLExprBase getPrimaryExpr(XSLParseString theParseString)
     throws XSLException, XQException {
    XPathCompileEvents compEvents = theParseString.getXPathCompileEvents();

    // TYPE_PRIMARY_EXPR marks the primary expression, with a start and an end event
    if (compEvents != null)
      compEvents.reportEventsNoParam(TYPE_PRIMARY_EXPR, EVENTSTART);

    // Each case reports the TYPE_PRIMARY_EXPR end event before returning, so the start and end
    // events stay paired.
    switch( theParseString.peekToken() )
    {
      case TK_DOLLAR: {
        XSLExprBase ret = XPathVarReference.parse( theParseString );
        if (compEvents != null)  compEvents.reportEventsNoParam(TYPE_PRIMARY_EXPR, EVENTEND);    
        return ret;
      }

      case TK_LITERAL:
        {
          XSLExprBase ret = XPathConstantExpr.parse( theParseString );
          if (compEvents != null)  compEvents.reportEventsNoParam(TYPE_PRIMARY_EXPR, EVENTEND);    
          return ret;
        }
      case TK_LPAREN: {
         // Consumes the opening token. The inner expression must be followed by TK_RPAREN,
         // otherwise error 1019 is thrown.
         theParseString.nextToken();

         // The wrapper takes the inner expression's type, so the mask test in parse sees that
         // type, for example in "(a|b)[1]".
         XPathFilterExpr ret = new XPathFilterExpr();
         ret.leftExpr = XSLExpr.parse( theParseString );
         ret.setExprType( ret.leftExpr.getExprType());

         if (theParseString.nextToken() != TK_RPAREN)
            throw new XPathException( 1019, ")", theParseString.getCurrentToken());

         if (compEvents != null)  compEvents.reportEventsNoParam(TYPE_PRIMARY_EXPR, EVENTEND);    
         return ret;
      }
      case TK_DOT: {
          XSLExprBase ret = XPathContextItemExpr.parse(theParseString);
          if (compEvents != null)  compEvents.reportEventsNoParam(TYPE_PRIMARY_EXPR, EVENTEND);    
          return ret;
      }
      case TK_FUNCTION:
        {
          String localName = theParseString.getLocalName();
          theParseString.getNamespace();
          // FN_BUILTIN selects the built-in functions, where true and false become constants;
          // FN_EXTENSION selects extension functions; everything else is an XSL function.
          int cat = theParseString.getFunctionType();

          if (cat == FN_BUILTIN)
          {
            // true() and false() are parsed as constants rather than as function calls.
            if ( localName.equals("true") || localName.equals("false") ) {
              XSLExprBase ret = XPathConstantExpr.parse( theParseString );
              if (compEvents != null)  compEvents.reportEventsNoParam(TYPE_PRIMARY_EXPR, EVENTEND);    
              return ret;
            }
            else {
              XSLExprBase ret = XPathFunctionCall.parse( theParseString );
              if (compEvents != null)  compEvents.reportEventsNoParam(TYPE_PRIMARY_EXPR, EVENTEND);    
              return ret;
            }
          } 
          else if (cat == FN_EXTENSION) {  // extension functions
            XSLExprBase ret = XPathExtFunction.parse( theParseString );
            if (compEvents != null)  compEvents.reportEventsNoParam(TYPE_PRIMARY_EXPR, EVENTEND);    
            return ret;
          } 
          else {                // XSL functions
            XSLExprBase ret = XPathXSLFunction.parse( theParseString );
            if (compEvents != null)  compEvents.reportEventsNoParam(TYPE_PRIMARY_EXPR, EVENTEND);    
            return ret;
          }
        }
      default:
        {
          if (compEvents != null)  compEvents.reportEventsNoParam(TYPE_PRIMARY_EXPR, EVENTEND);    
          return null;
        }
    }
  }
}
