package oracle.xml.shade.xpath;

import java.util.Hashtable;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLFunction;
import oracle.xml.shade.xslt.XSLNode;
import oracle.xml.shade.xslt.XSLStylesheet;

import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTFIRED;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_ABBREV_REVERSE_STEP;

public class XSLParseString implements XSLExprConstants {

  private XSLNode xslnode;

  private char [] expr;
  private int pos;             // stores the current position
  private int end;             // stores the end position
  private int prevpos;         // stores the previous position
  private int curToken;
  private int subToken;
  private int prevToken;
  private String qname;        // QName (prefix != "" || prefix != null ) && NCName local name; for all QNames
  private String namespace;    // Namespace or Namespace URI
  private String name;         // NCName or * or local name
  private String value;        // Value of Literal, URILiteral or PrefixedName
  private boolean peeked;      // boolean for peeking into next token without having to scan through it again.
  private int state;
  private String exprString;
  private boolean pattern;
  private boolean patternString;
  private FastVector stateStack;
  int version;
  boolean bkwdCompFlag;
  boolean fwdCompFlag;

  XSLParseString(String expression, NSResolver nsr, XSLStylesheet xss) {
    this(expression.toCharArray(), 0, nsr, xss);
  }

  /**
   * exprString covers the array from startpos to its end. The schema comes first from a
   * JXPathContext resolver, then from the stylesheet, and is otherwise created. It stays null if
   * that creation throws.
   */
  public XSLParseString(char [] expr, int startpos, NSResolver nsr, XSLStylesheet xss) {
    this.expr = expr;
    pos = startpos;
    prevpos = startpos;
    end = expr.length;
    this.nsr = nsr;
    this.xss = xss;
    state = DEFAULT;
    pattern = false;
    patternString = false;
    exprString = new String(this.expr, startpos, end - startpos);
    stateStack = new FastVector();
    if (nsr instanceof JXPathContext)
        schema = ((JXPathContext)nsr).getXMLSchema();
    else if (xss != null)
        schema = xss.getXMLSchema();
    if (schema == null) {
      try {
        schema = new XMLSchema();
      } catch (XSDException xe) {
      }
    }
    // Compile events are available only when the resolver is a JXPathContext; otherwise xpce is
    // null and every report is skipped.
    xpce = getXPathCompileEvents();
  }

  /**
   * Only DEFAULT and SEQTYPE are accepted as starting states.
   */
  void setInitState(int state_) {
    if (state_ == DEFAULT || state_ == SEQTYPE)
      state = state_;
    else
      throw new IllegalArgumentException("Invalid initial state");
  }

  public void setXSLNode(XSLNode xslnode) {
    this.xslnode = xslnode;
  }

  XSLNode getXSLNode() {
    return xslnode;
  }

  void setPattern(boolean flag) {
    pattern = flag;
  }
  
  boolean isPattern() {
    return pattern;
  }

  /**
   * A pattern string is always a pattern as well.
   */
  void setPatternString() {
    patternString = true;
    pattern = true;
  }

  boolean isPatternString() {
    return patternString;
  }

  boolean isCachingExpr() {
    return false;
  }

  XSLStylesheet getStylesheet() {
    return xss;
  }

  XMLSchema getXMLSchema() {
    return schema;
  }

  boolean hasBackwardAxis() {
    return backAxis;
  }

  /**
   * Same precedence as the schema: JXPathContext first, then the stylesheet, and null when neither
   * is present.
   */
  OXMLFunction getFunction(String namespace, String localName, int n) {
    if (nsr instanceof JXPathContext)
        return((JXPathContext)nsr).getFunction(namespace, localName, n);
    else if (xss != null)
        return xss.getFunction(namespace, localName, n);
    else
        return null;
  }

  NSResolver getNSResolver() {
    return nsr;
  }

  XPathCompileEvents getXPathCompileEvents() {
    XPathCompileEvents xpceTmp = null;
    if (nsr != null) {
      if (nsr instanceof JXPathContext) {
        xpceTmp = ((JXPathContext)nsr).getXPathCompileEvents();
      }
    }
    return xpceTmp;
  }

  /**
   * Returns true and consumes the token only if it equals the given one. Otherwise the token stays
   * pending, so the next nextToken returns it without rescanning.
   */
  boolean peekToken(int token) throws XPathException {
    if (!peeked) {
      curToken = nextToken();
    }
    peeked = !(token == curToken);
    return !peeked;
  }

  int peekToken() throws XPathException {
    if (!peeked) {
      curToken = nextToken();
      peeked = true;
    }
    return curToken;
  }

  // internal parse routines
  public int nextToken() throws XPathException {
    // A token already scanned by peekToken is returned without rescanning.
    if (peeked) {
      peeked = false;
      return curToken;
    }
   
    // prevpos is taken before whitespace is skipped, so getCurrentToken includes any leading
    // whitespace and comments. prevToken keeps the subToken of the previous token for the
    // default-namespace rule in parseDefaultState.
    prevpos = pos;
    prevToken = subToken;
    skipWhitespaceAndComment();
    // At end of input EOF is returned and state is left unchanged.
    if (pos >= end)
      return EOF;

    // Clears every per-token field so getters never report values left from an earlier token.
    // TK_ERROR marks "not set", the same value lookUp returns for a miss.
    name = null;
    namespace = null;
    qname = null;
    value = null;
    subToken = TK_ERROR;
    curToken = TK_ERROR;
    int templateState = state;

    // Each state method scans one token and returns the state for the next one. DEFAULT expects
    // the start of an operand and OPERATOR expects what may follow one. That is why '*', '+' and
    // '-' are read differently in the two states.
    switch (state) {
      case DEFAULT:
        state = parseDefaultState();
      break;

      case OPERATOR:
        state = parseOperatorState();
      break;

      case QNAME:
        state = parseQNameState();
      break;

      case SEQTYPE:
        state = parseSeqTypeState();
      break;

      case VARNAME:
        state = parseVarNameState();
      break;

      case KINDTEST:
        state = parseKindTestState();
      break;

      case KINDTESTPI:
        state = parseKindTestForPIState();
      break;
    }  

    return curToken;

  } // nextToken()

  /**
   * Namespace and local name are reported only for TK_NODETEST, TK_VARNAME, TK_FUNCTION,
   * TK_ITEMTYPE and TK_QNAME; for any other token the result is null.
   */
  String  getNamespace() {
    if (curToken == TK_FUNCTION || curToken == TK_NODETEST || curToken == TK_VARNAME
        || curToken == TK_ITEMTYPE || curToken == TK_QNAME)
      return namespace;
    return null;
  }

  String getLocalName() {
    if (curToken == TK_FUNCTION || curToken == TK_NODETEST || curToken == TK_VARNAME
        || curToken == TK_ITEMTYPE || curToken == TK_QNAME)
      return name;
    return null;
  }

  String getQName() {
    return qname;
  }

  String getNCName() {
    if (curToken == TK_NCNAME)
      return name;
    return null;
  }

  /**
   * These getters return subToken only when the current token matches, and TK_ERROR otherwise.
   */
  int getFunctionType() {
    if (curToken == TK_FUNCTION)
      return subToken;
    return TK_ERROR;
  }

  int getOperator() {
    if (curToken == TK_ADDOP 
      || (curToken ==  TK_MULTOP || curToken == TK_INTERSECTOP || curToken == TK_UNARYOP 
      || curToken == TK_COMPAREOP))
      return subToken;
    return TK_ERROR;
  }

  int getLiteralType() {
    if (curToken == TK_LITERAL)
      return subToken;
    return TK_ERROR;
  }

  String getLiteralValue() {
    if (curToken == TK_LITERAL)
      return value;
    return null;
  }

  int getNodeTest() {
    if (curToken == TK_NODETEST)
      return subToken;
    return TK_ERROR;
  }

  int getKindTest() {
    if (curToken == TK_KINDTEST)
      return subToken;
    return TK_ERROR;
  }

  int getAxisType() {
    // Reading a preceding or preceding-sibling axis sets backAxis, and it stays set for
    // the rest of this parser. Only this getter sets it; nextToken does not.
    if (curToken == TK_AXIS) {
      if (subToken == PRECEDING_AXIS || subToken == PRECEDINGSIBLING_AXIS)
        backAxis = true;       // preceding or preceding-sibling axis
      return subToken;
    }
    return TK_ERROR;
  }

  int getItemType() {
    if (curToken == TK_ITEMTYPE)
      return subToken;
    return TK_ERROR;
  }

  int getOccurIndicator() {
    if (curToken == TK_OCCUR)
      return subToken;
    return TK_ERROR;
  }

  int lookUp(String request, Hashtable table) {
    Integer i = (Integer)table.get(request);
    if (i != null)
      return i.intValue();
    return TK_ERROR;
  }

  //Returns the last nextToken parsed.
  String getCurrentToken() throws XPathException {
    return new String(expr, prevpos, pos - prevpos);
  }

  // Returns the last position of the token
  public int getCurrentPosition() {
    return pos;
  }

  // Returns the second last position of the token
  public int getPrevPosition() {
    return prevpos;
  }

  String getExprString() {
    return exprString;
  }

  public void setCompatibilityFlags(int version_, boolean bkwdCompFlag, boolean fwdCompFlag) {
    version = version_;
    this.bkwdCompFlag = bkwdCompFlag;
    this.fwdCompFlag = fwdCompFlag;
  }

  int getXSLTVersion() {
    return version;
  }

  boolean isBackwardCompatibilityMode() {
    return bkwdCompFlag;
  }

  boolean isForwardCompatibilityMode() {
    return fwdCompFlag;
  }

  private int parseDefaultState() throws XPathException {
    switch (expr[pos]) {
      case '(':
        pos++;
        curToken = TK_LPAREN;
        return DEFAULT;

      case ')':
        pos++;
        curToken = TK_RPAREN;
        return OPERATOR;

      case '@':
        pos++;
        curToken = TK_AXIS;
        subToken = ATTRIBUTE_AXIS;
        return DEFAULT;

      case '$':
        pos++;
        curToken = TK_DOLLAR;
        return VARNAME;

      case '.':
        // Tried first so ".5" is read as a number and not as '.' followed by 5.
        if (scanNumericLiteral()) {//  is Numeric literal
          return OPERATOR;
        }
        pos++;
        curToken = TK_DOT;
        if (isChar('.')) {
          curToken = TK_DOTDOT;
          if(xpce != null)
            xpce.reportEventsNoParam(TYPE_ABBREV_REVERSE_STEP, EVENTFIRED);
        }
        return OPERATOR;

      case '/':
        pos++;
        curToken = TK_SLASH;
        if (isChar('/'))
          curToken = TK_SLASHSLASH;
        return DEFAULT;

      case ']':
        pos++;
        curToken = TK_RSQBRACE;
        return OPERATOR;

      case '}':
        pos++;
        curToken = TK_RCURLYBRACE;
        return DEFAULT;

      case '?':
        pos++;
        curToken = TK_OCCUR;
        subToken = QMARK_OCCUR; // Actual match does not take place, hence  
        return DEFAULT;        // we don't determine the actual occurrance

      case '+':
        pos++;
        curToken = TK_UNARYOP;
        subToken = OP_PLUS;
        return DEFAULT;

      case '-':
        pos++;
        curToken = TK_UNARYOP;
        subToken = OP_MINUS;
        return DEFAULT;

      case '*':
        pos++;
        namespace = "*";
        name = "*";
        curToken = TK_NODETEST;
        subToken = STAR_NT;
        if (isChar(':')) {
          name = scanNCName();
          subToken = STARNS_NT;
        }
        return OPERATOR;

      case '|':
        pos++;
        curToken = TK_UNIONOP;
        return DEFAULT;

      case ',':
        pos++;
        curToken = TK_COMMA;
        return DEFAULT;

      case '\'':
        pos++;
        curToken = TK_LITERAL;
        subToken = STRING_LIT;
        scanLiteral('\'');
        return OPERATOR;

      case '"':
        pos++;
        curToken = TK_LITERAL;
        subToken = STRING_LIT;
        scanLiteral('"');
        return OPERATOR;

      default:
        // Check for numeric
        if (scanNumericLiteral())
          return OPERATOR;

        // Check for QName
        String prefix = scanNCName();
        qname = prefix;
        skipWhitespaceAndComment();
        // Whitespace and comments are skipped between the name and ':', so "name ::" is still an
        // axis. Axis names missing from axisnames give subToken TK_ERROR.
        if (isChar(':')) {
          if (isChar(':')) {
            curToken = TK_AXIS;
            subToken = lookUp(prefix, axisnames);
            return DEFAULT;
          }
          else {
            skipWhitespaceAndComment();
            namespace = nsr.resolveNamespacePrefix(prefix);
            // A prefix must resolve to a non-empty namespace, or error 1008 names the prefix.
            if (namespace == "" || namespace == null)
              throw new XPathException(1008, prefix);
            else if (isChar('*')) {
              name = "*";
              curToken = TK_NODETEST;
              subToken = NSSTAR_NT;
              return OPERATOR;
            }
             
            name = scanNCName();
            qname = qname.concat(":").concat(name);
            skipWhitespaceAndComment();
            if (isChar('(')) {
              XSLFunction xslFunction = null;
              // Only names outside the XPath functions and XML Schema namespaces are looked up
              // among the stylesheet's user-defined functions.
              if (xss != null && !(namespace.equals("http://www.w3.org/2005/xpath-functions")) && !(namespace.equals("http://www.w3.org/2001/XMLSchema")))
              {
                try
                {
                xslFunction = xss.getUserDefinedFunctionFromPool(namespace,name);
                }
                catch(XSLException e)
                {
                    throw new XPathException(e.getMessage());
                }
              }
              // A user-defined function found for version 20 or above gets FN_USERDEFINED. The
              // exception is node-set in the Java extension namespace, which gets FN_USERDEFINED
              // only when the function's override flag is set. Calls in the fn or xs namespace get
              // FN_BUILTIN, and all others get FN_EXTENSION.
              if (xss!= null && version >= 20 && xslFunction != null)
              {
                if(name.equals("node-set") && namespace.startsWith("http://www.oracle.com/XSL/Transform/java"))
                {
                  if(xslFunction.getOverride())
                    subToken = FN_USERDEFINED;
                  else
                    subToken = FN_EXTENSION;
                }
                else
                  subToken = FN_USERDEFINED;
              }
              else if (namespace.equals("http://www.w3.org/2005/xpath-functions") || namespace.equals("http://www.w3.org/2001/XMLSchema"))
                subToken = FN_BUILTIN;
              else
                subToken = FN_EXTENSION;
              curToken = TK_FUNCTION;
              namespace = namespace.intern();
              return DEFAULT;
            }
            else {
              curToken = TK_NODETEST;
              subToken = QNAME_NT;
              return OPERATOR;
            } 
          } // end if
        } // end if ':' 
        else if (isChar('(')) {
          if (prefix.equals("if")) {
            curToken = TK_IF_LPAR;
            return DEFAULT;
          } 
          else if ((subToken = lookUp(prefix, kindtests)) != -2) {
            curToken = TK_NODETEST;
            pushState(OPERATOR);
            if (subToken == PI_TEST)
              return KINDTESTPI;
            return KINDTEST;
          } 
          else {
            // An unprefixed function call gets namespace "" and subToken FN_BUILTIN.
            name = prefix;
            namespace = "";
            curToken = TK_FUNCTION;
            subToken = FN_BUILTIN;
            return DEFAULT;
          }
        } // end isChar('(')
        else if (isChar('$')) {
          // isChar('$') has already consumed the '$', so VARNAME starts on the variable name.
          if (prefix.equals("for"))
            curToken = TK_FOR_DOLLAR;
          else if (prefix.equals("some"))
            curToken = TK_SOME_DOLLAR;
          else if (prefix.equals("every"))
            curToken = TK_EVERY_DOLLAR;
          return VARNAME;
        }
        else if (prefix.equals("of") && isNCName()) {
        // XQuery
          prefix = scanNCName();
          if (prefix.equals("type")) {
            curToken = TK_OF_TYPE;
            return QNAME;
          }
          throw new XPathException(1900);
        } 
        else { // name test, i.e. element or attribute or attribute group name
          name = prefix;
          qname = name;
          // Unprefixed names take the xpath-default-namespace only when the resolver is an
          // XSLNode. They do not take it right after '@' or after the attribute or namespace axis.
          if (nsr instanceof XSLNode && prevToken != ATTRIBUTE_AXIS && prevToken != NAMESPACE_AXIS) { // then apply default namespace
            namespace = nsr.resolveNamespacePrefix("#xpath-default-namespace");
            if (namespace == null)
              namespace = "";
          }
          else {
            namespace = "";
          }
          curToken = TK_NODETEST;
          subToken = QNAME_NT;
          return OPERATOR;
        }
    } // end switch(expr[pos]) 
  
  } // Default State ends here

  private int parseOperatorState() throws XPathException {
    switch (expr[pos]) {
      case '(':
        pos++;
        curToken = TK_LPAREN;
        return DEFAULT;

      case ')':
        pos++;
        curToken = TK_RPAREN;
        return OPERATOR;

      case '.':
        pos++;
        curToken = TK_DOT;
        if (isChar('.')) {
          curToken = TK_DOTDOT;
          if(xpce != null)
            xpce.reportEventsNoParam(TYPE_ABBREV_REVERSE_STEP, EVENTFIRED);
        }
        return OPERATOR;

      case '/':
        pos++;
        curToken = TK_SLASH;
        if (isChar('/'))
          curToken = TK_SLASHSLASH;
        return DEFAULT;

      case ']':
        pos++;
        curToken = TK_RSQBRACE;
        return OPERATOR;

      case '[':
        pos++;
        curToken = TK_LSQBRACE;
        return DEFAULT;

      case '}':
        pos++;
        curToken = TK_RCURLYBRACE;
        return DEFAULT;

      case '?':
        pos++;
        curToken = TK_OCCUR;
        subToken = QMARK_OCCUR; // Actual match does not take place, hence  
        return DEFAULT;        // we don't determine the actual occurrance

      // In OPERATOR state '+' and '-' give TK_ADDOP. In DEFAULT state the same characters give
      // TK_UNARYOP.
      case '+':
        pos++;
        curToken = TK_ADDOP;
        subToken = OP_PLUS;
        return DEFAULT;

      case '-':
        pos++;
        curToken = TK_ADDOP;
        subToken = OP_MINUS;
        return DEFAULT;

      // In OPERATOR state "*" is multiplication (TK_MULTOP/OP_MULT), unless it is followed by ':'
      // as in "*:name".
      case '*': // Both MULTIPLICATION and NAMETEST needs to be covered here
        pos++;
        if (isChar(':')) {
        // supports the *:NCName syntax
          name = scanNCName();
          curToken = TK_NODETEST;
          subToken = STARNS_NT;
          return OPERATOR;
        }
        curToken = TK_MULTOP;
        subToken = OP_MULT;
        return DEFAULT;

      case '|':
        pos++;
        curToken = TK_UNIONOP;
        return DEFAULT;
        
      case ',':
        pos++;
        curToken = TK_COMMA;
        return DEFAULT;
        
      case '=':
        pos++;
        curToken = TK_COMPAREOP;
        subToken = OP_EQUAL;
        return DEFAULT;

      case '!':
        pos++;
        if(isChar('='))
        {
          curToken = TK_COMPAREOP;
          subToken = OP_NOTEQUAL;
        }
       return DEFAULT;

      // "<=" gives OP_LESSTHANEQUAL and "<<" gives OP_NODEBEFORE; a plain "<" stays OP_LESSTHAN.
      // The '>' forms follow the same pattern.
      case '<':
        pos++;
        curToken = TK_COMPAREOP;
        subToken = OP_LESSTHAN;
        if (isChar('='))
          subToken = OP_LESSTHANEQUAL;
        else if (isChar('<'))
          subToken = OP_NODEBEFORE;
        return DEFAULT;

      case '>':
        pos++;
        curToken = TK_COMPAREOP;
        subToken = OP_GREATERTHAN;
        if (isChar('='))
          subToken = OP_GREATERTHANEQUAL;
        else if (isChar('>'))
          subToken = OP_NODEAFTER;
        return DEFAULT;

      case '\'':
        pos++;
        curToken = TK_LITERAL;
        subToken = STRING_LIT;
        scanLiteral('\'');
        return OPERATOR;

      case '"':
        pos++;
        curToken = TK_LITERAL;
        subToken = STRING_LIT;
        scanLiteral('"');
        return OPERATOR;

      case '$':
        pos++;
        curToken = TK_DOLLAR;
        return VARNAME;

      default:
        if (scanNumericLiteral())
          return OPERATOR;
        String optoken = scanNCName();  // prefix of the prefix:* syntax
        // The "prefix:*" form is checked before the keywords so that a prefix spelt like a keyword
        // is still read as a name test.
        if (isChar(':') && isChar('*') ) {
          name = "*";
          curToken = TK_NODETEST;
          subToken = NSSTAR_NT;
          return OPERATOR;
        }

        skipWhitespaceAndComment();
          // Arithmetic Operators
          if (optoken.equals("to")) { 
            // range expression
            curToken = TK_RANGEOP;
            return DEFAULT;

            // XQuery Expressions
          } else if (optoken.equals("then")) {       // If Then Else
            curToken = TK_THEN;
            return DEFAULT;
          } else if (optoken.equals("else")) {
            curToken = TK_ELSE;
            return DEFAULT;
          } else if (optoken.equals("in")) {         // For Expr
            curToken = TK_IN;
            return DEFAULT;
          } else if (optoken.equals("satisfies")) {  // Quantified Expr
            curToken = TK_SATISFIES;
            return DEFAULT;
          } else if (optoken.equals("return")) {     // FLWR
            curToken = TK_RETURN;
            return DEFAULT;

            // XSLT 2.0 Expressions
          } else if (optoken.equals("instance") && isNCName()) {
            optoken = scanNCName();
            if (optoken.equals("of")) {
              curToken = TK_INSTANCE_OF;
              return SEQTYPE;
            }
            throw new XPathException(1900);
          } else if (optoken.equals("castable") && isNCName()) {
            optoken = scanNCName();
            if (optoken.equals("as")) {
              curToken = TK_CASTABLE_AS;
              return SEQTYPE;
            }
            throw new XPathException(1900);
          }
          // '$' is only peeked here and is consumed once for, some or every is matched.
          if (pos < end && expr[pos] == '$') {
            if (optoken.equals("for")) {
              pos++;
              curToken = TK_FOR_DOLLAR;
              return VARNAME;
            }
            if(optoken.equals("some")) {
              pos++;
              curToken = TK_SOME_DOLLAR;
              return VARNAME;
            } 
            else if(optoken.equals("every")) {
              pos++;
              curToken = TK_EVERY_DOLLAR;
              return VARNAME;
            }
          }
          if (optoken.equals("of") && isNCName()) {
            optoken = scanNCName();
            if (optoken.equals("type")) {
              curToken = TK_OF_TYPE;
              return QNAME;
            }
            throw new XPathException(1900);
          }
        // Supporting for XSLT2 extension
        else if (optoken.equals("cast") && isNCName()) {
            optoken = scanNCName();
            if (optoken.equals("as")) {
              curToken = TK_CAST_AS;
              return SEQTYPE;
            }
            throw new XPathException(1900);
          } 
        else if (optoken.equals("treat") && isNCName()) {
            optoken = scanNCName();
            if (optoken.equals("as")) {
              curToken = TK_TREAT_AS;
              return SEQTYPE;
            }
            throw new XPathException(1900);
          } 
          // Check if name is operator
         else {
          // opcategory gives the shared category and operators gives the exact operator. "eq"
          // yields curToken TK_COMPAREOP with subToken OP_EQ, the same category '=' gets. Unknown
          // words give TK_ERROR for both.
          curToken = lookUp(optoken, opcategory);
          subToken = lookUp(optoken, operators);
          return DEFAULT;
        }
    } // end switch(expr[pos])
  
  } // Operator State ends here

  private int parseVarNameState() throws XPathException {
    curToken = TK_VARNAME;
    String prefix = scanNCName();
    qname = prefix;
    if (isChar(':')) {
      namespace = nsr.resolveNamespacePrefix(prefix);
      if (namespace == "" || namespace == null)
        throw new XPathException(1008, prefix);
      name = scanNCName();
      qname = qname.concat(":").concat(name);
    }
    else {
      namespace = "";
      name = prefix;
    }
    return OPERATOR;
  } // VARNAME State ends here

  private int parseQNameState() throws XPathException {
    switch (expr[pos]) { 
      case '.':
        pos++;
        curToken = TK_DOT;
        if (isChar('.')) {
          curToken = TK_DOTDOT;
          if(xpce != null)
            xpce.reportEventsNoParam(TYPE_ABBREV_REVERSE_STEP, EVENTFIRED);
        }
        return OPERATOR;

      case '*':
        pos++;
        namespace = "*";
        name = "*";
        curToken = TK_NODETEST;
        subToken = STAR_NT;
        if (isChar(':')) {
          name = scanNCName();
          subToken = STARNS_NT;
        }
        return OPERATOR;
    
      default: {
        String prefix = scanNCName();
        qname = prefix;
        if (isChar(':')) {
          namespace = nsr.resolveNamespacePrefix(prefix);
          if (namespace == "" || namespace == null)
            throw new XPathException(1008, prefix);
          else if ( isChar('*') ){                   
            name = "*";                              
            curToken = TK_NODETEST;                     
            subToken = NSSTAR_NT;            
          }                                          
        }
        return OPERATOR;
      }
    } // end switch
  
  } // QName State ends here

  // Scans a SequenceType or SingleType
  private int parseSeqTypeState() throws XPathException {
    if (isChar('*')) {
      curToken = TK_OCCUR;
      subToken = STAR_OCCUR;
      return OPERATOR;
    }
    else if (isChar('+')) {
      curToken = TK_OCCUR;
      subToken = PLUS_OCCUR;
      return OPERATOR;
    }
    else if (isChar('?')) {
      curToken = TK_OCCUR;
      subToken = QMARK_OCCUR;
      return OPERATOR;
    }
    String prefix = scanNCName();
    skipWhitespaceAndComment();

    // 2.3.4 SequenceType and SingleType
    if (prefix.equals("empty-sequence")) {
      if (isChar('('))
        skipWhitespaceAndComment();

      if (isChar(')')) {
        curToken = TK_EMPTYSEQTYPE;
        return OPERATOR;
      } 
    } 
    if (prefix.equals("item")) {
      if (isChar('('))
        skipWhitespaceAndComment();

      if (isChar(')')) {
        curToken = TK_ITEMTYPE;
        subToken = ITEM_TYPE;
        skipWhitespaceAndComment();
        // An occurrence indicator after the type keeps SEQTYPE, so '*', '+' or '?' is read as an
        // indicator rather than as an operator in OPERATOR state.
        if (pos < end && (expr[pos] == '*' || expr[pos] == '+' || expr[pos] == '?'))
          return SEQTYPE;
        return OPERATOR;
      } 
    }
    else if (isChar('(')) { //<xs:kindtest>
      if ((subToken = lookUp(prefix, kindtests)) != -2) {
        pushState(SEQTYPE);
        curToken = TK_KINDTEST;
        if (subToken == PI_TEST)
          return KINDTESTPI;
        return KINDTEST;
      }
    }
    if (isChar(':')) {
      namespace = nsr.resolveNamespacePrefix(prefix);
      if (namespace == "" || namespace == null)
        throw new XPathException(1008, prefix);
      else if (namespace.equals("http://www.w3.org/2001/XMLSchema-datatypes"))
        namespace = "http://www.w3.org/2001/XMLSchema";
      name = scanNCName();
      qname = prefix.concat(":").concat(name);
      curToken = TK_ITEMTYPE; //<xs:singletype>
      subToken = ATOMIC_TYPE;
      skipWhitespaceAndComment();
      if (pos < end && (expr[pos] == '*' || expr[pos] == '+' || expr[pos] == '?'))
        return SEQTYPE;
      return OPERATOR;
    } 
    else {
      if (nsr instanceof XSLNode) {
        namespace = nsr.resolveNamespacePrefix("#xpath-default-namespace"); // rule for resolution of QName in 2.3.4 of XPath2.0
        if (namespace == null)
          namespace = "";
        else if (namespace.equals("http://www.w3.org/2001/XMLSchema-datatypes"))
          namespace = "http://www.w3.org/2001/XMLSchema";
      } 
      else
        namespace = "";
      name = prefix;
      qname = name;
      curToken = TK_ITEMTYPE; //<xs:singletype>
      subToken = ATOMIC_TYPE;
      if (pos < end && (expr[pos] == '*' || expr[pos] == '+' || expr[pos] == '?'))
        return SEQTYPE;
      return OPERATOR;
    }
  } // SEQTYPE state ends here

  private int parseKindTestState() throws XPathException {
    String prefix = null;

    // ')' closes the kind test and pops the state pushed when it opened. If an occurrence
    // indicator follows, the popped state (for example SEQTYPE) is returned so it reads the
    // indicator. A kind test nested in another goes back to the outer one. Otherwise scanning
    // continues in OPERATOR.
    if (isChar(')')) {
      curToken = TK_RPAREN;
      skipWhitespaceAndComment();
      if (pos < end && (expr[pos] == '*' || expr[pos] == '+' || expr[pos] == '?'))
        return popState();
      return popState() == KINDTEST ? KINDTEST : OPERATOR;
    } 
    else if (isChar('*')) {
      curToken = TK_STAR;
      return KINDTEST;
    } 
    else if (isChar(',')) {
      curToken = TK_COMMA;
      return KINDTEST;
    }
    else if (isChar('?')) {
      curToken = TK_OCCUR;
      subToken = QMARK_OCCUR;
      return KINDTEST;
    }

    prefix = scanNCName();
    qname = prefix;
    skipWhitespaceAndComment();

    if (isChar(':')) {
      namespace = nsr.resolveNamespacePrefix(prefix);
      if (namespace == "" || namespace == null)
        throw new XPathException(1008, prefix);
      else if (namespace.equals("http://www.w3.org/2001/XMLSchema-datatypes"))
        namespace = "http://www.w3.org/2001/XMLSchema";

      name = scanNCName();
      qname = qname.concat(":").concat(name);
      skipWhitespaceAndComment();
    }
    else {
      if (nsr instanceof XSLNode) {
        namespace = nsr.resolveNamespacePrefix("#xpath-default-namespace"); // rule for resolution of QName in 2.3.4 of XPath2.0
        if (namespace == null)
          namespace = "";
      } 
      else
        namespace = "";
      name = prefix;
    }

    // A nested element( or schema-element( pushes KINDTEST so its ')' is matched inside the kind
    // test.
    if (prefix.equals("element") && isChar('(')) {
      curToken = TK_KINDTEST;
      subToken = ELEMENT_TEST;
      pushState(KINDTEST);
      return KINDTEST;
    } 
    else if (prefix.equals("schema-element") && isChar('(')) {
      curToken = TK_KINDTEST;
      subToken = SCHEMA_ELEMENT_TEST;
      pushState(KINDTEST);
      return KINDTEST;
    } 
    else {
      // Any other name inside a kind test, such as a type name, is TK_QNAME, whose namespace and
      // local name the getters report.
      curToken = TK_QNAME;
      return KINDTEST;
    }
  } // KINDTEST state ends here

  // new parseState added for handling kindTest for PI
  private int parseKindTestForPIState() throws XPathException {
    if (isChar(')')) {
      curToken = TK_RPAREN;      // subToken ends dangling kindtest stack
      skipWhitespaceAndComment();
      if (pos < end && (expr[pos] == '*' || expr[pos] == '+' || expr[pos] == '?'))
        return popState();
      popState();
      return OPERATOR;
    }
    // nextToken has already ensured pos < end, so expr[pos] may be read here.
    if (expr[pos] == '"' || expr[pos] == '\'') {
      curToken = TK_LITERAL;
      subToken = STRING_LIT;
      pos++;
      // pos is already past the quote, so expr[pos-1] tells which delimiter closes the literal.
      if (expr[pos-1] == '"')
        scanLiteral('"');
      else
        scanLiteral('\'');
      return KINDTESTPI;
    } 
    else {
      name = scanNCName();                            // the piTarget string stored
      // TK_NCNAME is the only token for which getNCName returns the name.
      curToken = TK_NCNAME;
      return KINDTESTPI;
    }
  } // KINDTESTPI state ends here

  /**
   * Consumes the character only on a match. At end of input it returns false.
   */
  private boolean isChar(char ch) throws XPathException {
    if (pos >= end)
      return false;
    if (expr[pos] == ch) {
      pos++;
      return true;
    }
    return false;
  }

  /**
   * Loops until a pass makes no progress, so runs like "  (: a :)  (: b :) " are skipped in full.
   * Comments do not nest: the first ":)" ends one. An unclosed "(:" throws 1013.
   */
  private void skipWhitespaceAndComment() throws XPathException {
    int oldpos;
    do {
      oldpos = pos;
      while (pos < end && isWS(expr[pos]))
        pos++;
      // Following code added for filtering (: ... :) comments in XPath expression
      if (pos+1 < end && (expr[pos] == '(' && expr[pos+1] == ':')) {
        pos = pos + 2;
        while (pos+1 < end && !(expr[pos] == ':' && expr[pos+1] == ')'))
          pos++;

        if (pos+1 >= end)
          throw new XPathException(1013, getExprString());
        pos = pos + 2;
      }
    }
    while (oldpos != pos);
  } // Skip whitespaces and comment      

  private boolean isWS(char ch) {
    if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t')
      return true;
    return false;
  }

  /**
   * Looks at the next character without consuming it.
   */
  private boolean isNCName() {
    return pos < end && XMLUtil.isFirstNameChar(expr[pos]);
  }

  /**
   * The first character must be a name-start character, or 1013 is thrown. The result is interned.
   */
  private String scanNCName() throws XPathException {
    int start = pos;
    if (XMLUtil.isNameStartChar(expr[pos])) {
      pos++;
    } 
    else {
      throw new XPathException(1013, exprString);
    }
    while (pos < end && XMLUtil.isNameChar(expr[pos]))
      pos++;

    return new String(expr, start, (pos-start)).intern(); 
  }

  /**
   * Tries to read a number at pos and returns false, with pos unchanged, if none is there. "12"
   * gives INTEGER_LIT, "1.5", ".5" and "1." give DECIMAL_LIT, and "1e3" or "2.5E-1" give
   * DOUBLE_LIT. A lone "." is not a number. An exponent with no digits, as in "1e", throws 1013.
   * The caller must ensure pos < end.
   */
  private boolean scanNumericLiteral() throws XPathException {
    int oldpos = pos;
    int type = INTEGER_LIT;

    if (Character.isDigit(expr[pos])) {
      pos++;
      while (pos < end && Character.isDigit(expr[pos]))
        pos++;
    }
    if (pos < end && expr[pos] == '.') {
      type = DECIMAL_LIT;
      pos++;
      while (pos < end && Character.isDigit(expr[pos]))
        pos++;
      // Only the '.' was consumed, so step back and let the caller treat it as a context item or
      // "..".
      if (oldpos == pos-1) {
        pos--;
        return false;
      }
    }
    if (oldpos == pos)
      return false;

    // numeric literal with exponents
    if (pos < end && (expr[pos] == 'e' || expr[pos] == 'E')) {
      type = DOUBLE_LIT;
      pos++;
      if (pos < end && (expr[pos] == '+' || expr[pos] == '-'))
        pos++;

      int start = pos;
      while (pos < end && Character.isDigit(expr[pos]))
        pos++;
      if (start == pos)
        throw new XPathException(1013, getExprString());
    }
    curToken = TK_LITERAL;
    subToken = type;
    value = new String(expr, oldpos, pos-oldpos);

    return true;
  }

  /**
   * Scans a quoted literal after its opening delimiter; a doubled delimiter stands for one
   * delimiter character. For input 'a''b' the first pass yields "a", the second starts at the
   * second quote and yields "'b", so value is "a'b". A missing closing delimiter throws 1023.
   */
  private void scanLiteral(char Delimiter) throws XPathException {
    int start = pos;
    value = "";
    while (true) {
      while (pos < end && expr[pos] != Delimiter)
        pos++;
      if (pos >= end || expr[pos] != Delimiter)
        throw new XPathException(1023);
      value = value.concat(new String(expr, start, pos - start));
      pos++;
      if (pos < end && expr[pos] == Delimiter) {
        start = pos;
        pos++;
      }
      else 
        break;
    }
  }

  private int popState() {
    return ((Integer)stateStack.popElement()).intValue();
  }

  private void pushState(int state) {
    stateStack.addElement(new Integer(state));
  }

  boolean backAxis = false;
  XSLStylesheet xss;
  NSResolver nsr;
  XPathCompileEvents xpce = null;
  XMLSchema schema;

// Info of various states
  static final int DEFAULT = 1; 
  static final int OPERATOR = 2;
  static final int QNAME = 3;
  static final int SEQTYPE = 4;
  static final int VARNAME = 5;
  static final int KINDTEST = 6;
  static final int KINDTESTPI = 7;

// Axis names and their axis types
  static Hashtable axisnames = new Hashtable(20);
  static {
    axisnames.put("ancestor",           new Integer(ANCESTOR_AXIS));
    axisnames.put("ancestor-or-self",   new Integer(ANCESTORORSELF_AXIS));
    axisnames.put("attribute",          new Integer(ATTRIBUTE_AXIS));
    axisnames.put("child",              new Integer(CHILD_AXIS));
    axisnames.put("descendant",         new Integer(DESCENDANT_AXIS));
    axisnames.put("descendant-or-self", new Integer(DESCENDANTORSELF_AXIS));
    axisnames.put("following",          new Integer(FOLLOWING_AXIS));
    axisnames.put("following-sibling",  new Integer(FOLLOWINGSIBLING_AXIS));
    axisnames.put("parent",             new Integer(PARENT_AXIS));
    axisnames.put("preceding",          new Integer(PRECEDING_AXIS));
    axisnames.put("preceding-sibling",  new Integer(PRECEDINGSIBLING_AXIS));
    axisnames.put("self",               new Integer(SELF_AXIS));
    axisnames.put("namespace",          new Integer(NAMESPACE_AXIS));
  }
// Info of Function names and types
  static Hashtable functionnames = new Hashtable(20);
  static {
    functionnames.put("count", new Integer(-23));
    functionnames.put("position", new Integer(-24));
    functionnames.put("id", new Integer(-26));
    functionnames.put("key", new Integer(-28));
    functionnames.put("document", new Integer(-30));
    functionnames.put("generate-id", new Integer(-35));
    functionnames.put("current", new Integer(-156));
    functionnames.put("current-group", new Integer(-203));
    functionnames.put("current-grouping-key", new Integer(-204));
    functionnames.put("format-number", new Integer(-99));
    functionnames.put("system-property", new Integer(-110));
    functionnames.put("function-available", new Integer(-111));
    functionnames.put("element-available", new Integer(-112));
    functionnames.put("unparsed-entity-uri", new Integer(-113));
    functionnames.put("regex-group", new Integer(-205));

    functionnames.put("unparsed-entity-public-id",new Integer(-114));
    functionnames.put("unparsed-text",new Integer(-201));
    functionnames.put("QName", new Integer(-157));
    functionnames.put("not", new Integer(-158));
    functionnames.put("boolean", new Integer(-159));
    
  }

// as per Xquery
  static Hashtable kindtests = new Hashtable(20);
  static {
    kindtests.put("document-node", new Integer(404));
    kindtests.put("element",  new Integer(405));
    kindtests.put("attribute",  new Integer(406));
    kindtests.put("schema-element", new Integer(407));
    kindtests.put("schema-attribute", new Integer(408));
    kindtests.put("processing-instruction", new Integer(400));
    kindtests.put("comment", new Integer(401));
    kindtests.put("text", new Integer(402));
    kindtests.put("node", new Integer(403));
  }
  static Hashtable itemtypes = new Hashtable(20);

// Info of Operators Token for operator category
  static Hashtable operators = new Hashtable(20);
  static {
    operators.put("and", new Integer(107));
    operators.put("or", new Integer(108));
    operators.put("eq", new Integer(210));
    operators.put("ne", new Integer(211));
    operators.put("lt", new Integer(212));
    operators.put("le", new Integer(213));
    operators.put("gt", new Integer(214));
    operators.put("ge", new Integer(215));
    operators.put("is", new Integer(208));
    operators.put("isnot", new Integer(209));
    operators.put("div", new Integer(203));
    operators.put("idiv", new Integer(204));
    operators.put("mod", new Integer(205));
    operators.put("union", new Integer(102));
    operators.put("intersect", new Integer(206));
    operators.put("except", new Integer(207));
  }

// Info of the Operator Category Token
  static Hashtable opcategory = new Hashtable(20);
  static {
    opcategory.put("and", new Integer(107));
    opcategory.put("or", new Integer(108));
    opcategory.put("eq", new Integer(105));
    opcategory.put("ne", new Integer(105));
    opcategory.put("lt", new Integer(105));
    opcategory.put("le", new Integer(105));
    opcategory.put("gt", new Integer(105));
    opcategory.put("ge", new Integer(105));
    opcategory.put("is", new Integer(105));
    opcategory.put("isnot", new Integer(105));
    opcategory.put("div", new Integer(101));
    opcategory.put("idiv", new Integer(101));
    opcategory.put("mod", new Integer(101));
    opcategory.put("union", new Integer(102));
    opcategory.put("intersect", new Integer(103));
    opcategory.put("except", new Integer(103));
  }

} // XSLParseString class ends
