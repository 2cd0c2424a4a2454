/*
 * Compiles and evaluates XPath and XSLT function calls. parse reads one call from the token stream
 * and chooses between two paths. Names that the parser's function table special-cases get a
 * funcId, and their arguments go into expr1 to expr3, or into exprVector for id. Every other name
 * is resolved against the built-in function libraries by namespace, name and arity, and its
 * arguments are wrapped in conversion expressions. At run time evaluate leaves one result sequence
 * on the runtime context's value stack. It either invokes the library function on the argument
 * sequences or computes the special case in a switch over funcId. matchPattern and matchNodeList
 * answer the key and id forms that appear in XSLT patterns.
 */
package oracle.xml.shade.xpath;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

import javax.xml.shade.namespace.QName;
import javax.xml.shade.transform.Source;
import javax.xml.shade.transform.URIResolver;
import javax.xml.shade.transform.dom.DOMSource;
import javax.xml.shade.transform.sax.SAXSource;

import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.parser.schema.XSDTypeConstants;
import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.util.XMLCompatible;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionLibrary;
import oracle.xml.shade.xqxp.functions.builtIns.FNFunctionLibrary;
import oracle.xml.shade.xqxp.functions.builtIns.XDTFunctionLibrary;
import oracle.xml.shade.xqxp.functions.builtIns.XSFunctionLibrary;
import oracle.xml.shade.xslt.XSLConstants;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xslt.XSLTContext;

import org.w3c.shade.dom.Node;

import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTEND;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTFIRED;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTSTART;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_ADD_PARAMETERS;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_FUNCTION;

public class XPathFunctionCall extends XSLExprBase implements XSLConstants, XSLExprConstants {

    /**
     * Compatibility switch read once when the class loads. When it is true, a count call parsed in
     * XSLT 1.0 skips the mask test on its argument's type flags that would otherwise raise 1038.
     */
    private static final boolean useBuggyBehavior_9703053 = XMLCompatible.useBuggyBehavior(9703053);

    /**
     * Table id of a special-cased call, or -2 for calls built by the createFN helpers. The library
     * path in parse never assigns it, so it keeps its default there; evaluate checks func first
     * and does not read it in that case.
     */
    int                      funcId;
    /**
     * Resolved library function. When it is non-null, evaluate invokes it on exprVector and
     * ignores funcId; the id case also sets it after parsing.
     */
    OXMLFunction             func;
    /**
     * Arguments of the special-cased calls, in call order; which of the three are used depends on
     * funcId. They are filled by parse and read by evaluate.
     */
    XSLExprBase              expr1;
    XSLExprBase              expr2;
    XSLExprBase              expr3;
    /**
     * Literal key value (key) or id string (id) from a pattern. When the pattern used a variable
     * instead, the match methods fill it from that variable on first use and then keep it.
     */
    String                   name1;
    /**
     * Key name of a key(...) pattern, held with an empty namespace and prefix.
     */
    NSName                   nsname1;
    /**
     * Library-path arguments, and the argument of id. Exactly nargs entries are read from it; the
     * remaining indices are not used.
     */
    FastVector               exprVector;
    int                      nargs;
    /**
     * Namespace resolver taken from the parse string. At run time it turns QName strings into
     * names for element-available, function-available, system-property and key.
     */
    NSResolver               nsr;

    /**
     * Fixed QName produced by QNAMEFN.
     */
    QName                    xsqname         = null;

    private boolean          debug           = false;

    /**
     * Must be called with the function-name token next. It returns null without consuming a token
     * when that token is not TK_FUNCTION or the function type is not FN_BUILTIN. Otherwise it
     * consumes the whole call up to and including the closing parenthesis, or throws an
     * XPathException. A compile-event listener, when present, gets a start event, a parameters
     * event and an end event; a call that throws never reaches the end event.
     */
    static XSLExprBase parse(XSLParseString parseStr) throws XSLException, XQException {
        // Only a TK_FUNCTION token can start a call. Null means there is no call here, and the
        // name token is not consumed.
        if (parseStr.peekToken() != TK_FUNCTION)
            return null;
        String localName = parseStr.getLocalName();
        String namespace = parseStr.getNamespace();
        // Tells the stylesheet that last() appears somewhere. This happens before the
        // function-type check, so it runs even when the method then returns null.
        if (localName.equals("last"))
            { if (parseStr.getStylesheet() != null) parseStr.getStylesheet().setHasLastFN(); }
        // -2 means "not special-cased". The rest of parse treats that value as "resolve through
        // the function libraries and put the arguments in exprVector".
        int fid = -2;
        if (parseStr.getFunctionType() != FN_BUILTIN) {
            return null;
        }
        XPathCompileEvents compEvts = parseStr.getXPathCompileEvents();
        if ( compEvts != null )
            compEvts.reportEventsWithStringParam(TYPE_FUNCTION, EVENTSTART,  namespace, localName, null);
        // Backward compatibility covers XSLT 1.0, and XSLT 2.0 running in backward-compatible
        // mode. It decides which special cases stay special and how library arguments are
        // converted.
        boolean backCompat = false;
        if (parseStr.getXSLTVersion() == V10
                || (parseStr.getXSLTVersion() == V20 && parseStr
                        .isBackwardCompatibilityMode()))
            backCompat = true;
        // Looks the local name up in the table of special-cased names. Any name that does not give
        // a table id takes the library path.
        fid = parseStr
                .lookUp(localName, XSLParseString.functionnames);

        // In XSLT 1.0 a name that the table does not know is rejected with 1015 when its namespace
        // is not empty and not one of the Java extension namespaces. Extension calls never reach
        // this method, because they are filtered out by the FN_BUILTIN check.
        if (parseStr.getXSLTVersion() == V10
                && namespace != "" 
        			&& namespace != "http://www.oracle.com/XSL/Transform/java"
                && !namespace
                        .startsWith("http://www.oracle.com/XSL/Transform/java/")
                && fid == -2) {
            throw new XPathException(
                    1015,
                    localName);
        }
        // In XSLT 2.0 an unprefixed name is placed in the standard functions namespace. That is
        // why an unprefixed not(), boolean() or count() in 2.0 ends up on the library path below.
        if (parseStr.getXSLTVersion() == V20
                && (namespace == null || namespace.equals("")))
            namespace = "http://www.w3.org/2005/xpath-functions";

        XPathFunctionCall exp = new XPathFunctionCall();
        exp.setCompatibilityFlags(parseStr.getXSLTVersion(), parseStr
                .isBackwardCompatibilityMode(), parseStr
                .isForwardCompatibilityMode());
        // From here on the tokens are the arguments. Each branch below consumes its own arguments,
        // and the final check consumes the closing parenthesis.
        parseStr.nextToken(); // consume function name
        exp.nsr = parseStr.nsr;
        // QName is special only in the XML Schema namespace. In any other namespace it is resolved
        // through the libraries like an ordinary call.
        if (fid == QNAMEFN
                && !namespace.equals("http://www.w3.org/2001/XMLSchema"))
            fid = -2;
        // Outside backward compatibility, not, boolean and count in the functions or Schema
        // namespace are sent to the library. For example, with XSLT 2.0 and no compatibility mode,
        // not(x) becomes fn:not with one converted argument.
        if (backCompat == false
                && (fid == NOTFN || fid == BOOLEANFN || fid == COUNTFN)
                && (namespace.equals("http://www.w3.org/2005/xpath-functions") || namespace
                        .equals("http://www.w3.org/2001/XMLSchema")))
            fid = -2;
        
        // format-number is handled directly only in backward compatibility mode
        if (backCompat == false && fid == FORMATNUMBERFN)
            fid = -2;
        // Special-cased call: the funcId switch further down parses its arguments.
        if (fid != -2) {
            exp.funcId = fid;
        } else {
            // Library path: each argument is parsed as an ExprSingle until the closing
            // parenthesis. The argument count then selects the overload.
            exp.nargs = 0;
            exp.exprVector = new FastVector();
            // The loop stops at TK_RPAREN, which the final check below requires as the closing
            // token. A comma directly before it is rejected with 1019, and an empty argument list
            // leaves nargs at 0.
            while (parseStr.peekToken() != TK_RPAREN) {
                XSLExprBase expr = ExprSingle.parse(parseStr);
                exp.exprVector.addElement(expr);
                exp.nargs++;
                if (parseStr.peekToken() == TK_COMMA) {
                    parseStr.nextToken(); // consume ','
                    if (parseStr.peekToken() == TK_RPAREN)
                        throw new XPathException(
                                1019,
                                ")", parseStr.getCurrentToken());
                }
            }
            // The lookup needs an exact arity match, so substring with two arguments and substring
            // with three can resolve to different library entries. An unknown name, or a wrong
            // argument count, fails with 1018.
            exp.func = lookUp(namespace, localName, exp.nargs);
            if (exp.func == null) {
                throw new XPathException(
                        1018,
                        localName);
            }
            // In backward-compatible mode the arguments are checked statically and wrapped, so
            // that values are converted the way XPath 1.0 converts them.
            if (exp.nargs > 0 && backCompat) {
                // The three-argument forms of these four string functions are refused in this mode
                // with 1018, even when the library has such an overload.
                if (exp.nargs == 3
                        && (localName.equals("starts-with")
                                || localName.equals("substring-before")
                                || localName.equals("substring-after") || localName
                                .equals("contains"))) {
                    throw new XPathException(
                            1018,
                            localName);
                }
                for (int i = 0; i < exp.nargs; i++) {
                    XSLExprBase ex1 = (XSLExprBase) exp.exprVector
                            .elementAt(i);
                    OXMLSequenceType argType = exp.func
                            .getArgType(i);
                    // Parameters declared as ITEM_ZERO_OR_MORE accept anything, so the argument is
                    // left as parsed.
                    if (argType != OXMLSequenceType.ITEM_ZERO_OR_MORE) {
                        // The argument of sum must carry at least one of the type bits in the mask
                        // 0xa00000, or the call fails with 1038. count applies the same mask
                        // further down.
                        if (localName.equals("sum")
                                && (ex1.exprType & 0xa00000) == 0) {
                            throw new XPathException(
                                    1038,
                                    localName);
                        }

                        // A constant argument that cannot yield an atomic value is rejected for an
                        // atomic parameter. The check uses the argument's static flags, so errors
                        // are caught before run time.
                        if (!localName.equals("sum")
                                && ex1 instanceof XPathConstantExpr
                                && argType.isAnyAtomicType()
                                && !ex1
                                        .mayBeExprType(ATOMICVALUE)) {
                            throw new XPathException(
                                    1018,
                                    localName);
                        }
                        // A node-typed parameter requires an argument whose flags allow a node
                        // sequence. sum is exempt from this check because it was already checked
                        // against the mask.
                        if (!localName.equals("sum")
                                && argType.isNodeType()
                                && !ex1
                                        .mayBeExprType(NODE_SEQ)) {
                            throw new XPathException(
                                    1018,
                                    localName);
                        }

                        if (argType.isOfType(OXMLSequenceType.TSTRING)
                                || argType
                                        .isOfType(OXMLSequenceType.TSTRING_ZERO_OR_ONE)
                                || localName.equals("concat")) {
                            // concat has every argument converted to string, whatever parameter
                            // type the library declares. STRINGVALUE is what setExprType gives
                            // primitive id iSTRING.
                            if (!ex1.isExprType(STRINGVALUE))
                                exp.exprVector.setElementAt(new XPathCompatibiltyExpr(
                                        ex1, true, false),
                                        i);
                        } else if (argType
                                .isOfType(OXMLSequenceType.NUMERIC_ONE)
                                || argType
                                        .isOfTypeIgnoreOccurence(OXMLSequenceType.NUMERIC_ZERO_OR_ONE)) {
                            // DECIMALVALUE, DOUBLEVALUE and INTEGERVALUE are the flags setExprType
                            // gives primitive ids iDECIMAL, iDOUBLE and iINTEGER. An argument
                            // already carrying one of them is left unwrapped.
                            if (!ex1.isExprType(DECIMALVALUE)
                                    && !ex1.isExprType(DOUBLEVALUE)
                                    && !ex1.isExprType(INTEGERVALUE))
                                exp.exprVector.setElementAt(new XPathCompatibiltyExpr(
                                        ex1, true, true),
                                        i);
                        } else {
                            // Occurrence code 2 takes the compatibility wrapper with the declared
                            // type. Every other occurrence takes XPathConvertAsExpr, which
                            // converts the value to the declared sequence type at run time.
                            if (argType.getOccurence() == 2) {
                                XSLExprBase exprTemp = new XPathCompatibiltyExpr(
                                        ex1, argType);
                                exp.exprVector.setElementAt(exprTemp, i);
                            }
                            else {
                                XSLExprBase exprTemp = new XPathConvertAsExpr(
                                        ex1, argType);
                                exp.exprVector.setElementAt(exprTemp, i);
                            }
                        }
                    }
                }
            } else if (exp.nargs > 0) {
                // Outside backward compatibility every typed argument is wrapped in
                // XPathConvertAsExpr. Conversion to the declared parameter type then happens when
                // the argument is evaluated.
                for (int i = 0; i < exp.nargs; i++) {
                    XSLExprBase ex1 = (XSLExprBase) exp.exprVector
                            .elementAt(i);
                    OXMLSequenceType argType = exp.func
                            .getArgType(i);
                    if (argType != OXMLSequenceType.ITEM_ZERO_OR_MORE) {
                        XSLExprBase exprTemp = new XPathConvertAsExpr(ex1,
                                argType);
                        exp.exprVector.setElementAt(exprTemp, i);
                    }
                }
            }
            if (exp.func == null && fid == -2) {
                throw new XPathException(
                        1015,
                        localName);
            }
            // The static type of the call is the library's declared return type, mapped to
            // exprType flags. For example, a function returning one xs:double gets SINGLE_DOUBLE.
            setExprType(exp, exp.func.getReturnType());
        }
        // For special cases other than id, exprVector is still null at this point, so the
        // parameters event carries whatever list the handler builds from null.
        if ( compEvts != null )
            compEvts.reportEventsWithStringList(TYPE_ADD_PARAMETERS, 
            		  EVENTFIRED,  namespace, localName, null,
            		   compEvts.makeXSLExprBaseList(exp.exprVector));

        // Each special case parses its own arguments and sets the call's static type. None of them
        // consumes the closing parenthesis.
        if (fid != -2) {
            switch (exp.funcId) {
            case REGEXGROUPFN : // regex-group
                // regex-group takes exactly one argument; anything other than ')' after it fails
                // here with 1018, before the general check.
                exp.expr1 = XSLNodeSetExpr.parse(parseStr);
                if (parseStr.peekToken() != TK_RPAREN)
                    throw new XPathException(1018, "regex-group");
                exp.setExprType(STRINGVALUE);
                break;

            case CURRENTGROUPKEYFN: // current-grouping-key
                exp.setExprType(ATOMICVALUE);
                // current-grouping-key and current-group are not allowed inside a pattern, and
                // raise 22018 there.
                if (parseStr.isPatternString()) { throw new XPathException(
                        22018,
                        "current-group-key"); }
                break;

            case CURRENTGROUPFN: // current-group
                exp.setExprType(NODE_SEQ);
                if (parseStr.isPatternString()) { throw new XPathException(
                        22018, "current-group"); }
                break;

            case UNPARSEDTEXTFN: // unparsed-text
                exp.setExprType(STRING_SEQ);
                // unparsed-text takes a URI and an optional encoding. A call without an encoding
                // compiles, but evaluateUnparsedTextFN rejects it with 1053 at run time.
                exp.expr1 = ExprSingle.parse(parseStr);
                if (parseStr.peekToken() == TK_COMMA) {
                    parseStr.nextToken();// ','
                    exp.expr2 = ExprSingle.parse(parseStr);
                }
                break;

            case BOOLEANFN :
            case NOTFN :
                exp.setExprType(BOOLEANVALUE);
                // boolean and not keep one argument and test its effective boolean value at run
                // time.
                exp.expr1 = ExprSingle.parse(parseStr);
                break;

            case QNAMEFN :
                if (!namespace.equals("http://www.w3.org/2001/XMLSchema")) { throw new XPathException(
                        1018,
                        localName); }
                exp.setExprType(SINGLE_QNAME);
                // The argument must be a literal token of literal type STRING_LIT, and its text
                // becomes the QName returned at run time. Any other form fails with 1018.
                if (parseStr.nextToken() == TK_LITERAL
                        && parseStr.getLiteralType() == STRING_LIT) {
                    exp.xsqname = new QName(parseStr.getLiteralValue());
                } else {
                    throw new XPathException(
                            1018,
                            localName);
                }
                break;

            case CURRENTFN: // current
                exp.setExprType(NODE_SEQ);
                break;

            case UNPARSEDENTITYPUBLICIDFN :
                exp.setExprType(STRINGVALUE);
                exp.expr1 = ExprSingle.parse(parseStr);
                break;
            case UNPARSEDENTITYURIFN :
                exp.setExprType(STRINGVALUE);
                exp.expr1 = ExprSingle.parse(parseStr);
                break;
            case EXTELEMENTAVAILABLEFN :
                exp.setExprType(BOOLEANVALUE);
                exp.expr1 = ExprSingle.parse(parseStr);
                break;
            case EXTFUNCTIONAVAILABLEFN :
                exp.setExprType(BOOLEANVALUE);
                exp.expr1 = ExprSingle.parse(parseStr);
                if (parseStr.peekToken() == TK_COMMA) {
                    parseStr.nextToken();
                    exp.expr2 = ExprSingle.parse(parseStr);
                }
                break;
            case SYSTEMPROPERTYFN :
                exp.setExprType(STRINGVALUE);
                exp.expr1 = ExprSingle.parse(parseStr);
                break;

            // format-number needs a comma after the first argument, and takes a decimal-format
            // name as an optional third argument after a second comma. Unlike the other cases, the
            // comma is consumed with nextToken, so a wrong token is swallowed before 1018 is
            // thrown.
            case FORMATNUMBERFN: // format-number
                exp.setExprType(STRINGVALUE);
                exp.expr1 = ExprSingle.parse(parseStr);
                if (parseStr.nextToken() != TK_COMMA) { throw new XPathException(
                        1018,
                        "format-number"); }

                exp.expr2 = ExprSingle.parse(parseStr);
                if (parseStr.peekToken() != TK_RPAREN) {
                    if (parseStr.nextToken() != TK_COMMA)
                        throw new XPathException(
                                1018,
                                "format-number");
                    exp.expr3 = ExprSingle.parse(parseStr); // 3rd
                    // arg
                }
                break;

            case GENERATEIDFN: // generate-id
                exp.setExprType(STRINGVALUE);
                // generate-id with no argument leaves expr1 null, and evaluate then uses the
                // context node instead.
                if (parseStr.peekToken() != TK_RPAREN)
                { exp.expr1 = XSLNodeSetExpr.parse(parseStr); }
                break;

            case DOCUMENTFN: // document
                exp.setExprType(NODE_SEQ);
                // document keeps its URI argument in expr1 and its optional base-node argument in
                // expr2.
                exp.expr1 = ExprSingle.parse(parseStr);
                if (parseStr.peekToken() == TK_COMMA) {
                    parseStr.nextToken(); // ,
                    exp.expr2 = ExprSingle.parse(parseStr);
                }
                break;

            case KEYFN: // key
                exp.setExprType(NODE_SEQ);
                // In a pattern, key is compiled to KEYLITFN and answered by matchPattern rather
                // than evaluate. The first argument must be a literal key name, kept in nsname1
                // with no namespace.
                if (parseStr.isPattern()) {
                    // key('name', value) in a pattern
                    if ((parseStr.nextToken() == TK_LITERAL || parseStr
                            .getLiteralType() == STRING_LIT))
                        exp.nsname1 = new NSNameImpl("", parseStr
                                .getLiteralValue(), "");
                    else
                        throw new XPathException(
                                1017,
                                "Key", parseStr
                                        .getCurrentToken());
                    // Both forms of key in a pattern require a comma between the name and the
                    // value.
                    if (parseStr.nextToken() != TK_COMMA)
                        throw new XPathException(
                                1018,
                                "Key");

                    // In XSLT 1.0 the key value in a pattern must be a string literal, which is
                    // stored in name1.
                    if (parseStr.getXSLTVersion() == V10) {
                        if ((parseStr.nextToken() == TK_LITERAL || parseStr
                                .getLiteralType() == STRING_LIT)) {
                            exp.name1 = parseStr
                                    .getLiteralValue();
                        } else
                            throw new XPathException(
                                    1017,
                                    "Key", parseStr
                                            .getCurrentToken());
                    } else { // version=2.0
                        // In XSLT 2.0 the value may also be a variable reference. The token is
                        // only peeked here, so that XPathVarReference.parse still finds the '$'
                        // token when it starts. Any other form fails with 1051.
                        boolean literal = false;
                        int tokenType = parseStr.peekToken();
                        if ((tokenType == TK_LITERAL && parseStr
                                .getLiteralType() == STRING_LIT)) {
                            parseStr.nextToken();
                            exp.name1 = parseStr
                                    .getLiteralValue();
                            literal = true;
                        }
                        if (!literal) {
                            if (tokenType == TK_DOLLAR) {
                                exp.expr2 = XPathVarReference
                                        .parse(parseStr);
                                if (exp.expr2 == null)
                                    throw new XPathException(
                                            1051);
                            } else {
                                throw new XPathException(
                                        1051);
                            }
                        }
                    }
                    // Switching to KEYLITFN sends evaluation of this call to matchPattern and
                    // matchNodeList rather than to the KEYFN branch of evaluate.
                    exp.funcId = KEYLITFN;
                } else {
                    // Outside patterns key keeps its name expression in expr1 and its value
                    // expression in expr2; both are evaluated at run time.
                    exp.expr1 = ExprSingle.parse(parseStr);
                    if (parseStr.nextToken() != TK_COMMA)
                        throw new XPathException(
                                1018,
                                "Key");
                    exp.expr2 = ExprSingle.parse(parseStr);
                }
                break;

            case IDFN : // id
                exp.setExprType(NODE_SEQ);
                exp.exprVector = new FastVector();
                // In a pattern, id follows the same literal-or-variable rules as key and becomes
                // IDLITFN. A variable goes into exprVector and counts in nargs.
                if (parseStr.isPattern()) {
                    if (parseStr.getXSLTVersion() == V10) {
                        if ((parseStr.nextToken() == TK_LITERAL || parseStr
                                .getLiteralType() == STRING_LIT)) {
                            exp.name1 = parseStr
                                    .getLiteralValue();
                        } else
                            throw new XPathException(
                                    1017,
                                    "ID", parseStr
                                            .getCurrentToken());
                    } else {
                        boolean literal = false;
                        int tokenType = parseStr.peekToken();
                        if ((tokenType == TK_LITERAL && parseStr
                                .getLiteralType() == STRING_LIT)) {
                            parseStr.nextToken();
                            exp.name1 = parseStr
                                    .getLiteralValue();
                            literal = true;
                        }
                        if (!literal) {
                            if (tokenType == TK_DOLLAR) {
                                exp.exprVector.addElement(XPathVarReference
                                        .parse(parseStr));
                                exp.nargs++;
                                if (exp.exprVector
                                        .elementAt(0) == null) { throw new XPathException(
                                        1051); }
                            } else {
                                throw new XPathException(
                                        1051);
                            }
                        }
                    }
                    exp.funcId = IDLITFN;
                } else {
                    // The argument is converted to the parameter type of the library's
                    // one-argument id. That is the same wrapping the library path applies, even
                    // though id is special-cased here.
                    OXMLFunction fun = lookUp("", "id", 1);
                    OXMLSequenceType otype = fun
                            .getArgType(0);
                    XSLExprBase exprtemp = ExprSingle.parse(parseStr);
                    XSLExprBase exp1 = new XPathConvertAsExpr(exprtemp,
                            otype);
                    exp.exprVector.addElement(exp1);
                    exp.nargs++;
                }
                // When the library has an id of this arity, func becomes non-null and evaluate
                // then invokes it with exprVector instead of using the funcId switch. In a pattern
                // with a literal, nargs is 0, so the arity-0 lookup decides.
                exp.func = lookUp(namespace, localName, exp.nargs);
                break;

            case POSITIONFN: // position
                exp.setExprType(DOUBLEVALUE);
                break;

            case COUNTFN: // count
                exp.setExprType(DOUBLEVALUE);
                exp.expr1 = XSLNodeSetExpr.parse(parseStr);

                // The "for-each" evaluation hint is set whenever the compatibility switch is on,
                // the argument's flags meet the 0xa00000 mask, or the version is not XSLT 1.0. A
                // 1.0 argument that meets none of these fails with 1038.
                if ( useBuggyBehavior_9703053 || (exp.expr1.exprType & 0xa00000) != 0
                        || parseStr.getXSLTVersion() != V10){
                    exp.expr1.setEvaluationHints("for-each", Boolean.TRUE);
                }
                else
                    throw new XPathException(1038,   localName);
    			break;

            default:

                break;
            }// switch
        }

        // Every call, special or not, must end with ')'. Here that token is consumed, and anything
        // else fails with 1019 naming the token actually found.
        if (parseStr.nextToken() != TK_RPAREN) { throw new XPathException(
                1019, ")", parseStr
                        .getCurrentToken()); }
        // When expression caching is on and the whole call cannot be cached, each child that can
        // be cached is cached on its own.
        if ( parseStr.isCachingExpr() && !exp.canCacheExpr())
            exp.cacheSubExpr();
        
        if ( compEvts != null )
            compEvts.reportEventsNoParam(TYPE_FUNCTION, EVENTEND);

        return exp;
    }

    /**
     * Resolves a function by namespace, local name and arity. With the empty namespace the FN, XDT
     * and XS libraries are tried in that order and the first match wins. Otherwise the one library
     * whose namespace equals the argument exactly is asked. A namespace matching none of them
     * gives null, and so does a matching library that lacks that name and arity.
     */
    private static OXMLFunction lookUp(String namespace,
            String funcName, int nargs) {
        OXMLFunctionLibrary lib = null;
        OXMLFunction fun = null;
        if (namespace == "") {
            fun = FNFunctionLibrary.getInstance().getFunction(
                    funcName, nargs);
            if (fun == null) {
                fun = XDTFunctionLibrary.getInstance()
                        .getFunction(funcName, nargs);
                if (fun == null) fun = XSFunctionLibrary.getInstance()
                        .getFunction(funcName, nargs);
            }
            return fun;
        }
        lib = FNFunctionLibrary.getInstance();
        if (!lib.getNamespace().equals(namespace)) {
            lib = XDTFunctionLibrary.getInstance();
            if (!lib.getNamespace().equals(namespace)) {
                lib = XSFunctionLibrary.getInstance();
                if (!lib.getNamespace().equals(namespace)) return null;
            }
        }
        return lib.getFunction(funcName, nargs);
    }

    /**
     * Builds subsequence(expr, 1, 1), which yields at most the first item of expr. The argument is
     * taken as given and gets no conversion wrappers.
     */
    private static XPathFunctionCall createFNSubsequence(
            XSLParseString parseStr, XSLExprBase expr) {
        XPathFunctionCall exp = new XPathFunctionCall();
        exp.func = lookUp("", "subsequence", 3);
        exp.nargs = 3;
        exp.funcId = -2;
        exp.exprVector = new FastVector(3);
        exp.exprVector.addElement(expr);
        exp.exprVector.addElement(createXPathConstantExprFor1());
        exp.exprVector.addElement(createXPathConstantExprFor1());
        exp.nsr = parseStr.nsr;

        return exp;
    }

    /**
     * Double constant 1 with a fixed normalized text, so that every such constant gives the same
     * normalized expression.
     */
    private static XPathConstantExpr createXPathConstantExprFor1() {
        XPathConstantExpr expr = new XPathConstantExpr();
        expr.priExprValue.setDouble(OXMLSequenceType.TDOUBLE, 1d);
        expr.normalizedStr = "\"1\"";
        return expr;
    }

    /**
     * Builds a one-argument call to the named library function in the empty namespace. expr is
     * passed unwrapped, and func stays null when the libraries have no such one-argument function.
     */
    private static XPathFunctionCall createFNWithSingleArg(
            String funName, XSLParseString parseStr, XSLExprBase expr) {
        XPathFunctionCall exp = new XPathFunctionCall();
        exp.func = lookUp("", funName, 1);
        exp.nargs = 1;
        exp.funcId = -2;
        exp.exprVector = new FastVector(1);
        exp.exprVector.addElement(expr);
        exp.nsr = parseStr.nsr;

        return exp;
    }

    /**
     * Replaces each child that reports itself cacheable with its cached form, in place. Only the
     * first nargs entries of exprVector are visited.
     */
    @Override
    void cacheSubExpr() throws XQException {
        if (expr1 != null && expr1.canCacheExpr()) expr1 = expr1
                .createCachedExpr();
        if (expr2 != null && expr2.canCacheExpr()) expr2 = expr2
                .createCachedExpr();
        if (expr3 != null && expr3.canCacheExpr()) expr3 = expr3
                .createCachedExpr();
        
        if (exprVector != null){
            for (int i=0; i<nargs; i++){
                XSLExprBase expr = (XSLExprBase)exprVector.elementAt(i);
            	if (expr.canCacheExpr())
            		exprVector.setElementAt(expr.createCachedExpr(), i);
            }
        }    	
    }

    @Override
    boolean canCacheExpr(){
    	// A call with no argument expressions at all, such as position() or current(), is reported
    	// as not cacheable. Otherwise every present child must be cacheable.
    	if (expr1 == null && expr2 == null && expr3 == null && exprVector == null)
    		return false;
    	if (expr1 != null && !expr1.canCacheExpr())
    		return false;
    	if (expr2 != null && !expr2.canCacheExpr())
    		return false;
    	if (expr3 != null && !expr3.canCacheExpr())
    		return false;
    	if (exprVector != null){ 
            for (int i=0; i<nargs; i++){
                XSLExprBase expr = (XSLExprBase)exprVector.elementAt(i);
            	if (!expr.canCacheExpr())
            		return false;
            }
    	}
    	return true;
    }
    
    @Override
    public String getNormalizedExpr() throws XQException {
        // Builds the function id, then "(", then the normalized arguments joined by commas, then
        // ")", then any predicates. For example, a special call with funcId k whose single
        // argument normalizes to A gives "k(A)". Calls built by parse on the library path all
        // start with the same default id.
        String str = funcId + "(";
        if (expr1 != null) str += expr1.getNormalizedExpr();
        if (expr2 != null) str += "," + expr2.getNormalizedExpr();
        if (expr3 != null) str += "," + expr3.getNormalizedExpr();

        if (exprVector != null) {
            for (int i = 0; i < nargs; i++) {
                XSLExprBase exp = (XSLExprBase) exprVector
                        .elementAt(i);
                if (i == 0) {
                    str += exp.getNormalizedExpr();
                } else {
                    str += "," + exp.getNormalizedExpr();
                }
            }
        }

        str += ")";

        if (predicates != null)
            str += predicates.getNormalizedExpr();
        
		return str;
    }

    public OXMLFunction getOXMLFunction() {
        return func;
    }

    public int getFunctionId() {
        return funcId;
    }

    @Override
    public void evaluate(XPathRuntimeContext rctx) throws XSLException, XQException {
        // The call's version and compatibility modes are copied into the context first, so that
        // the library functions and conversion wrappers invoked below see the mode this call was
        // compiled under.
        rctx.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(),
                isForwardCompatibilityMode());

        // Library path: the arguments are evaluated onto the value stack and the function is
        // invoked on them. Afterwards the argument values are popped and only the result is left
        // pushed.
        if (func != null) {
            switch (nargs) {
                case 0 :
                    rctx.pushExprValue(func.invoke(rctx));
                    break;
                // count is identified by its function name, and with a streamable argument it
                // evaluates that argument in streaming mode; every other one-argument call
                // evaluates normally.
                case 1 : {
                    XSLExprBase nexp = (XSLExprBase)exprVector.elementAt(0);
                    // count may evaluate its argument in streaming mode
                     if( func.getFunctionName() == "count" && nexp.isStreamable() ){
                        nexp.streamingEvaluate(rctx);
                    } else {
                        nexp.evaluate(rctx);
                    }
                    // The function is invoked while its argument is still on the stack, and only
                    // then is the argument popped and the result pushed. The net stack change is
                    // one value.
                    OXMLSequence sequence = func
                            .invoke(rctx, rctx.peekExprValue());
                    rctx.popExprValue();
                    rctx.pushExprValue(sequence);
                    break;
                }

                case 2 : {
                    // Each argument is peeked as soon as it is evaluated, while it is on top. The
                    // two pops afterwards remove both, and the result is pushed in their place.
                    XSLExprBase expr = (XSLExprBase) exprVector.elementAt(0);
                    expr.evaluate(rctx);
                    OXMLSequence sequence1 = rctx.peekExprValue();
                    expr = (XSLExprBase) exprVector.elementAt(1);
                    expr.evaluate(rctx);
                    OXMLSequence sequence2 = rctx.peekExprValue();

                    rctx.popExprValue(2);
                    rctx.pushExprValue(func.invoke(rctx, sequence1,
                            sequence2));
                    break;
                }

                default : {

                    // Three or more arguments, or none at all: each value is peeked right after
                    // evaluation and restarted. Then all nargs values are popped at once before
                    // the invoke, so objs holds the only references to them.
                    OXMLSequence objs[] = new XPathSequence[nargs];
                    for (int i = 0; i < nargs; i++) {
                        XSLExprBase expr = (XSLExprBase) exprVector.elementAt(i);
                        expr.evaluate(rctx);
                        objs[i] = rctx.peekExprValue();
                        XPathSequence.restart( objs[i] );
                    }

                    rctx.popExprValue(nargs);

                    rctx.pushExprValue(func.invoke(rctx, objs));
                }
            }
            if (predicates != null)
                filterPredicates(rctx);
            return;
        }

        // Special-case path: pushExprValue() puts an empty result sequence on the stack, and the
        // branches below fill it in place.
        OXMLSequence sequence = rctx.pushExprValue();
        XMLNode current = rctx.getContextNode();

        XMLError err = rctx.getError();

        switch (funcId) {
            case REGEXGROUPFN :
                // The group number is truncated toward zero by the cast, so 2.7 selects group 2.
                int group = (int)expr1.getNumberValue(rctx);
                XPathSequence.setStringValue(sequence, ((XSLTContext)rctx).getRegexGroupValue(group));
                break;
            case CURRENTGROUPKEYFN:
                XPathItem item = null;
                // While a sorted group is being processed the key comes from the current sort
                // index. Otherwise the top of the grouping-key stack is used. A null key leaves
                // the result empty.
                if (((XSLTContext) rctx).isSortingGroup()) {
                    int idx = ((XSLTContext) rctx).getSortingGrpIdx();
                    item = ((XSLTContext) rctx).peekCurrentGroupingKey(idx);
                } else {
                    item = ((XSLTContext) rctx).peekCurrentGroupingKey();
                }
                sequence.reset();
                if (item != null)
                    sequence.appendItem(item.copy());
                break;
            case CURRENTGROUPFN:
                XPathSequence s = null;
                if (((XSLTContext) rctx).isSortingGroup()) {
                    int idx = ((XSLTContext) rctx).getSortingGrpIdx();
                    s = (XPathSequence) ((XSLTContext) rctx)
                            .getSortingGroupData(idx);
                } else {
                    s =(XPathSequence) ((XSLTContext) rctx)
                    .peekExprValue4Grouping();
                }
                // A paged node list is restarted and shared with the result rather than copied.
                // Otherwise the group's nodes are appended one by one from a clone of the stored
                // group sequence.
                if (s.pagedNodeList != null) {
                    s.pagedNodeList.start();
                    ((XPathSequence) sequence).setPagedNodeList(s.pagedNodeList);
                    break;    
                }
                s = (XPathSequence)s.clone();
                while (s.next()) {
                    XPathSequence.addNode( sequence, XPathSequence.nextNode((OXMLSequence) s) );
                }
                break;
            case UNPARSEDTEXTFN:
                evaluateUnparsedTextFN(rctx, sequence);
                break;
            
            case BOOLEANFN:
                XPathSequence.setBooleanValue(sequence,
                            expr1.testBooleanExpr(rctx));

                break;
            case NOTFN:
                XPathSequence.setBooleanValue(sequence, !expr1.testBooleanExpr(rctx));
                break;
            
            case QNAMEFN:
                XPathItem qNameItem = rctx.allocItem();
                qNameItem.setQName(OXMLSequenceType.TQNAME, xsqname);
                sequence.appendItem(qNameItem);
                break;
            case CURRENTFN:

                XMLNode currentNode = rctx.getCurrentNode();
                if (currentNode == null) {
            		throw new XPathException(23024,
                            "current");
                }
                XPathSequence.addNode( sequence, currentNode );
                
                break;
            case UNPARSEDENTITYPUBLICIDFN :
                // Both unparsed-entity functions need a context node whose source root is a
                // document or document fragment, and raise 23024 otherwise. The entity name comes
                // from the first argument.
                if ( current == null) {
                    throw new XPathException(23024);
                }
                XMLNode node = rctx.getSrcRoot( current );
                // the source root must be a document or document fragment node
                if (node.getNodeType() != Node.DOCUMENT_NODE
                        && node.getNodeType() != Node.DOCUMENT_FRAGMENT_NODE ) 
                {
                    throw new XPathException(23024);
                }
                
                String name = expr1.getStringValue(rctx);
                XPathSequence.setStringValue(sequence, rctx.getSrcContext( current ).getUnparsedEntityPublicId( name ));
                
                break;
                
            case UNPARSEDENTITYURIFN :
                
                if ( current == null ) {
                    throw new XPathException(23024);
                }
                node = rctx.getSrcRoot( current );
                if (node.getNodeType() != Node.DOCUMENT_NODE
                        && node.getNodeType() != Node.DOCUMENT_FRAGMENT_NODE ) 
                {
                    throw new XPathException(23024);
                }
                
                name = expr1.getStringValue(rctx);
                XPathSequence.setStringValue(sequence, rctx.getSrcContext( current ).getUnparsedEntityUri( name ));
                
                break;
                
            case EXTELEMENTAVAILABLEFN:
                String qName = expr1.getStringValue(rctx);
                // element-available is true only for the extension element "output" in the Java
                // extension namespace and for names listed in xsltinss in the XSLT namespace. Any
                // other name gives false.
                NSNameImpl ns = XPathSequence.resolveQname(qName, nsr, err);
                if (ns == null) err.error1(22132, 1, qName);
                String uri = ns.getNamespace();
                if (uri != null) {
                    // Interning lets the namespace be compared by reference against the string
                    // literals below, because Java interns string literals.
                    uri = uri.intern();
                    if (uri == "http://www.oracle.com/XSL/Transform/java") {
                        if (ns.getLocalName() == "output")
                            XPathSequence.setBooleanValue(sequence, true);
                        else
                            XPathSequence.setBooleanValue(sequence, false);
                    } else if (uri == "http://www.w3.org/1999/XSL/Transform") {
                        if (isXSLInstruction(ns.getLocalName()))
                            XPathSequence.setBooleanValue(sequence, true);
                        else
                            XPathSequence.setBooleanValue(sequence, false);
                    } else {
                        XPathSequence.setBooleanValue(sequence, false);
                    }
                } else {
                    XPathSequence.setBooleanValue(sequence, false);
                }
                
                break;
            case EXTFUNCTIONAVAILABLEFN:
                String qualifiedName = expr1.getStringValue(rctx);
                // Without a second argument the arity is -1, which becomes the arity passed to
                // lookUp in the namespace checks below.
                double arity = -1;
                if (expr2 != null)
                    arity = expr2.getNumberValue(rctx);
                ns = XPathSequence.resolveQname(qualifiedName, nsr,
                        err);
                if (ns == null) {
                    err.error1(22132, 1, qualifiedName );
                    break;
                }
                
                XSLStylesheet xsl = ((XSLTContext) rctx).xsl;
                // A stylesheet function with this name is available whatever arity was asked for,
                // and it is checked before any namespace rule.
                if ( xsl  != null && xsl.getUserDefinedFunctionFromPool(ns) != null){
                    XPathSequence.setBooleanValue(sequence, true);
                    break;
                }
                uri = ns.getNamespace();
                if (uri != null) {
                    uri = uri.intern();
                    // In the plain Java extension namespace only node-set is reported. With a
                    // class suffix, the suffix and the local name are passed to checkMethod. For
                    // example, a namespace ending in "/java.lang.Math" with local name "max"
                    // checks "java.lang.Math" and "max".
                    if (uri == "http://www.oracle.com/XSL/Transform/java") {
                        if (ns.getLocalName() == "node-set")
                            XPathSequence.setBooleanValue(sequence, true);
                        else
                            XPathSequence.setBooleanValue(sequence, false);
                    } else if (uri.startsWith("http://www.oracle.com/XSL/Transform/java/" )) {
                        XPathSequence.setBooleanValue(sequence,XSLExtFunctions.checkMethod( 
                                ns.getNamespace().substring("http://www.oracle.com/XSL/Transform/java/".length()),ns.getLocalName()));
                        
                    } else if (uri.startsWith( "java:" )) {
                        // Any namespace starting with "java:" is reported as available without
                        // checking the class or method.
                        XPathSequence.setBooleanValue(sequence, true);
                    } else if( uri == "" ) {
                        // In the empty namespace, XPath 1.0 names and names in the special-case
                        // table are true. Other names must resolve in the libraries at the
                        // requested arity; for example, function-available('concat', 3) asks
                        // lookUp("", "concat", 3).
                        if ( lookUpXPath10Fn( ns.getLocalName() ) )
                            XPathSequence.setBooleanValue(sequence, true);
                        else if( XSLParseString.functionnames.get( ns.getLocalName() ) == null) {
                            if ( lookUp(ns.getNamespace(), ns.getLocalName(), (new Double(arity)).intValue() ) != null)
                                    XPathSequence.setBooleanValue(sequence, true);
                            else
                                XPathSequence.setBooleanValue(sequence, false);
                        }
                        else {
                            XPathSequence.setBooleanValue(sequence, true);
                        }
                    } else {
                        // Any other namespace is answered by the libraries at the given arity.
                        // With no arity argument that lookup uses -1.
                        if ( lookUp(ns.getNamespace(), ns.getLocalName(), (new Double(arity)).intValue() ) != null)
                                XPathSequence.setBooleanValue(sequence, true);
                        else
                            XPathSequence.setBooleanValue(sequence, false);
                    }
                }
                break;
            case SYSTEMPROPERTYFN:
                qualifiedName = expr1.getStringValue(rctx);
                ns = XPathSequence.resolveQname(qualifiedName, nsr,
                        err);
                if (ns == null)
                    err.error1(22132, 1, qualifiedName);
                // The result starts as the empty string, and only names in the XSLT namespace
                // replace it. Known names get fixed answers: the version, vendor properties,
                // product name and version from the parser's release version, "no" for
                // is-schema-aware, and "yes" for serialization and backward compatibility.
                XPathSequence.setStringValue(sequence, "");
                if (ns.getNamespace().equals( "http://www.w3.org/1999/XSL/Transform" ) ) {
                    if (ns.getLocalName().equals("version"))
                        XPathSequence.setStringValue(sequence, "2.0");
                    else if (ns.getLocalName().equals("vendor")) 
                        XPathSequence.setStringValue(sequence, "Example Vendor Corp.");
                    else if (ns.getLocalName().equals("vendor-url")) 
                        XPathSequence.setStringValue(sequence, "http://www.vendor.example");
                    else if (ns.getLocalName().equals("product-name")) 
                        XPathSequence.setStringValue(sequence, XMLParser.getReleaseVersion());
                    else if (ns.getLocalName().equals("product-version")) 
                        XPathSequence.setStringValue(sequence, XMLParser.getReleaseVersion());
                    else if (ns.getLocalName().equals("is-schema-aware")) 
                        XPathSequence.setStringValue(sequence, "no");
                    else if (ns.getLocalName().equals("supports-serialization")) 
                        XPathSequence.setStringValue(sequence, "yes");
                    else if (ns.getLocalName().equals("supports-backwards-compatibility")) 
                        XPathSequence.setStringValue(sequence, "yes");
                    else
                        XPathSequence.setStringValue(sequence, "");
                }
                    
                break;
            case FORMATNUMBERFN:
                DecimalFormatSymbols ds = null;
                double number = expr1.getNumberValue(rctx);
                String pattern = expr2.getStringValue(rctx);
                // A third argument names a decimal format. It is resolved as a QName against the
                // context element, or against the context node's parent when the context node is
                // not an element, and the symbols come from that named format.
                if (expr3 != null) {
                    String decimalFormat = expr3.getStringValue(rctx);
                    XMLElement ctx = null;
                    if (!(current instanceof XMLElement))
                        ctx = ((XMLElement) ((XMLNode)current)
                                .getParentNode());
                    else
                        ctx = (XMLElement) current;

                    ns = XPathSequence.resolveQname(decimalFormat,
                            ctx, err);
                    if (ns == null)
                        err.error1(22132, 1, decimalFormat);
                    ds = ((XSLTContext) rctx)
                            .getDecimalFormat(ns);

                } else {

                    // With no format name, the XSLT context's default format is used. When there
                    // is none, or the context is not an XSLT context, the runtime's default
                    // symbols are used.
                    if (rctx instanceof XSLTContext)
                        ds = ((XSLTContext) rctx)
                                .getDecimalFormat();

                    if (ds == null)
                        ds = rctx.getDecimalFormatSymbols();

                }

                // The context's shared DecimalFormat is given these symbols and the pattern as a
                // localized pattern, and then formats the number. For example, with ',' as
                // grouping and '.' as decimal separator, "#,##0.00" formats 1234.5 as "1,234.50".
                // Afterwards the context resets it from its locale, so later users do not inherit
                // this pattern.
                DecimalFormat df = rctx.getNumberFormat();
                df.setDecimalFormatSymbols(ds);
                df.applyLocalizedPattern(pattern);
                XPathSequence.setStringValue(sequence, df.format(number));
                rctx.setNumberFormat(rctx.getDecimalFormatLocale());
                break;

            case GENERATEIDFN:
                XMLNode pure_node = null;
                // With an argument, only its first node counts; an empty argument leaves pure_node
                // null and the result is the empty string.
                if (expr1 != null) {
                    expr1.evaluate(rctx);
                    OXMLSequence narg = rctx.popExprValue();
                    if (narg.next()) {
                        pure_node = XPathSequence.nextNode( narg );
                    }
                } else {
                    pure_node = current;
                }

                if (pure_node != null) {
                    int orderId = rctx.getSrcContext(pure_node.getSrcRoot()).getOrderId();
                    String id = pure_node.getUniqueId();
                    // Nodes from documents with a positive order id get a "D" prefix, so with
                    // order id 3 and unique id U the result is "D3" followed by U. Order id 0
                    // leaves U as it is.
                    if (orderId > 0)
                        id = "D" + orderId + id;
                    XPathSequence.setStringValue(sequence, id);
                } else {
                    XPathSequence.setStringValue(sequence, "");
                }
                break;

            case DOCUMENTFN : // document
            	// XSLT 2.0 outside backward compatibility uses the fn:doc-based loader. Every
            	// other mode uses the XSLT 1.0 loader.
            	if (getXSLTVersion() == V20 && !isBackwardCompatibilityMode()) evaluateDocumentFN20((XSLTContext)rctx, sequence);
            	else evaluateDocumentFN((XSLTContext)rctx, sequence);
            	break;

            case KEYFN: // key
                // The key name is a QName string resolved through nsr. The key value expression
                // stays on the stack until the pop after the lookups.
                qName = expr1.getStringValue(rctx);
                ns = XPathSequence
                        .resolveQname(qName, nsr, err);
                if (ns == null)
                    err.error1(22132, 1, qName);
                
                expr2.evaluate(rctx);
                OXMLSequence seq = rctx.peekExprValue();
                
                // For a node sequence, each node's text is looked up separately and the matches
                // are appended in order. Otherwise the whole value's string is looked up once.
                // Either way, a null answer from getKeyNodes fails with 22052.
                if (seq.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)){
                    while (seq.next()){
                        String name2 = seq.getItem().getNode().getText();
                        OXMLSequence keyNodes = ((XSLTContext) rctx)
                                .getKeyNodes(ns, name2, current);
                        if (keyNodes == null)
                            throw new XPathException(
                                    22052,
                                    qName);
                        XPathSequence.concatSequence(sequence,
                                    (OXMLSequence) keyNodes.clone());
                    }
                }else{  
                    String name2 = XPathSequence
                            .getStringValue( seq );
                    OXMLSequence keyNodes = ((XSLTContext) rctx)
                            .getKeyNodes(ns, name2, current);
                    if (keyNodes == null)
                        throw new XPathException(
                                22052,
                                qName + " " + name2);
    
                    XPathSequence.concatSequence(sequence,
                                (OXMLSequence) keyNodes.clone());
                }
                rctx.popExprValue();
                break;

            case POSITIONFN: // position
                int pos = rctx.getContextPosition();
                // A context position of -1 means there is none. The error is reported through the
                // context's error handler and the result is left empty.
                if (pos == -1) {
                    err.error1(22217, 1,
                            "position");
                    break;
                }
                XPathSequence.setNumberValue(sequence, pos);
                break;

            case COUNTFN: // count

                int n = 0;
                // Context form 2 counts by iterating the argument. The streaming branch does the
                // same with a streamed argument, and the plain branch takes the length of the
                // popped sequence. All three pop the argument so only the count remains.
                int ctxFm = rctx.getCtxForm(); 
                if ( ctxFm == 2 ) {
                    expr1.evaluate( rctx );
                    OXMLSequence seq2 = rctx.peekExprValue();
                    while ( seq2.next() ) {
                        n++;
                    }
                    rctx.popExprValue();
                }
                else {
                    if (expr1.isStreamable() && rctx.isStreaming() ) {
                        expr1.streamingEvaluate( rctx );
                        OXMLSequence seq2 = rctx.peekExprValue();
                        while ( seq2.next() ) {
                            n++;
                        }
                        rctx.popExprValue();
                    }
                    else {
                        expr1.evaluate(rctx);
                        n = XPathSequence.getLength( rctx.popExprValue() );
                    }
                }
                XPathSequence.setNumberValue(sequence, n );
                break;

            default:
                break;
        }
        if (predicates != null)
            filterPredicates(rctx);
    }

    /**
     * Local names that the EXTELEMENTAVAILABLEFN branch of evaluate treats as XSLT instructions.
     */
    private static HashMap xsltinss = new HashMap(); 
    static {
        // Every entry maps to TRUE, so isXSLInstruction effectively tests whether the key is
        // present. Lookups are case-sensitive local names without a prefix.
        xsltinss.put( "document", Boolean.TRUE );
        xsltinss.put( "element", Boolean.TRUE );
        xsltinss.put( "attribute", Boolean.TRUE );
        xsltinss.put( "processing-instruction", Boolean.TRUE );
        xsltinss.put( "comment", Boolean.TRUE );
        xsltinss.put( "value-of", Boolean.TRUE );
        xsltinss.put( "text", Boolean.TRUE );
        xsltinss.put( "namespace", Boolean.TRUE );
        xsltinss.put( "sequence", Boolean.TRUE );
        xsltinss.put( "if", Boolean.TRUE );
        xsltinss.put( "choose", Boolean.TRUE );
        xsltinss.put( "for-each", Boolean.TRUE );
        xsltinss.put( "for-each-group", Boolean.TRUE );
        xsltinss.put( "apply-templates", Boolean.TRUE );
        xsltinss.put( "apply-imports", Boolean.TRUE );
        xsltinss.put( "call-template", Boolean.TRUE );
        xsltinss.put( "variable", Boolean.TRUE );
        xsltinss.put( "param", Boolean.TRUE );
        xsltinss.put( "number", Boolean.TRUE );
        xsltinss.put( "message", Boolean.TRUE );
        xsltinss.put( "result-document", Boolean.TRUE );
        xsltinss.put( "next-match", Boolean.TRUE );
        xsltinss.put( "copy", Boolean.TRUE );
        xsltinss.put( "copy-of", Boolean.TRUE );
        xsltinss.put( "when", Boolean.TRUE );
        xsltinss.put( "otherwise", Boolean.TRUE );
        xsltinss.put( "perform-sort", Boolean.TRUE );
        xsltinss.put( "fallback", Boolean.TRUE );
    }

    /**
     * True only when the name is present in xsltinss with value TRUE. A null name is looked up
     * like any other key.
     */
    private static boolean isXSLInstruction(String name){
        Boolean res = (Boolean)xsltinss.get(name);
        if (res != null)
            if (res.booleanValue())
                return true;
        return false;
    }
        
    /**
     * XSLT 1.0 document(): the first argument's value stays on the stack and is popped before each
     * normal return. Each URI goes to the URIResolver when there is one and it returns a source.
     * Otherwise the URI is resolved against the base, read from the document cache, or parsed and
     * cached.
     */
    private void evaluateDocumentFN(XSLTContext rctx, OXMLSequence sequence)
            throws XSLException, XQException {
        URL fileUrl = null;
        URL docUrl = null;
        String baseUri = null;

        expr1.evaluate(rctx);
        OXMLSequence seq = rctx.peekExprValue();

        URIResolver uriResolver = rctx.getURIResolver();
        DOMParser parser = rctx.getParser();

        int cnt = 0;

        // The base URI is the system id of the first node of the second argument. Any other second
        // argument leaves the base unset, and the context's base URL is used instead.
        if (expr2 != null) {

            // get base
            expr2.evaluate(rctx);
            OXMLSequence seq2 = rctx.popExprValue();

            if (seq2.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
                if (seq2.next()){
                    XMLNode xnode = seq2.getItem().getNode();

                    baseUri = xnode.getSystemId();
                }
            }
        }

        // A base that is not a valid URL fails with 1021 here, before any document is loaded.
        try {
            if (baseUri != null)
                docUrl = new URL(baseUri);
            else
                docUrl = rctx.getBaseURL();

            if (docUrl != null)
                fileUrl = docUrl;

        } catch (Exception e) {
            XPathException ex = new XPathException(1021, e.getMessage());
            ex.setException(e);
            throw ex;
        }

        // For a node set, each node's text is one URI and each loaded document is appended to the
        // result in node order.
        if (seq.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {

            while (seq.next()) {
                XMLNode node = seq.getItem().getNode();
                String furi = node.getText();

                try {
                    Source source = null;
                    // A non-null resolver result wins. A DOMSource supplies its node directly; any
                    // other source is parsed. The document is cached under the URI text as given
                    // and also registered as a source context.
                    if (!furi.equals("") && uriResolver != null) {
                        source = uriResolver.resolve(furi, baseUri);
                        if (source != null) {
                            XMLElement doc = null;
                            if (source instanceof DOMSource) {
                                doc = (XMLElement) ((DOMSource) source).getNode();
                            } else {
                                parser.parse(SAXSource
                                        .sourceToInputSource(source));
                                doc = (XMLElement) parser
                                        .getDocument();
                            }
                            rctx.addDocument(furi, doc);
                            rctx.addSourceContext(doc, (XMLDocument) doc);
                            XPathSequence.addNode(sequence, doc);
                            continue;
                        }
                    }

                    // A relative URI is resolved against the base. An empty URI keeps docUrl, so
                    // document('') loads from the base URL when one is known.
                    if (!furi.equals(""))
                        docUrl = new URL(fileUrl, furi);

                    XMLElement sdoc = null;

                    if (docUrl != null) {

                        // Documents are cached by the resolved URL string, so a URL that is
                        // already cached is not parsed again.
                        sdoc = (XMLElement) rctx.getDocument(docUrl
                                .toString());
                        if (sdoc == null) {
                            if (cnt == 0) {
                                // A secure context refuses to parse a document that is not already
                                // cached. The 21028 it throws is caught below and rethrown as
                                // 1021.
                                if (rctx.isSecure())
                                    throw new XPathException(
                                            21028,
                                            docUrl.toString());
                                parser.parse(docUrl);

                                sdoc = (XMLElement) parser
                                        .getDocument();
                                rctx.addDocument(docUrl.toString(),
                                        sdoc);
                                rctx.addSourceContext(sdoc,
                                        (XMLDocument) sdoc);
                            }
                        }
                    } else {
                        // With no URL at all, the stylesheet's own document is used. When it has
                        // none, the call fails with 1037.
                        sdoc = (XMLElement) rctx.xsl
                                .getDocument();
                        if (sdoc == null) { throw new XPathException(
                                1037,
                                "document(''), when stylesheet built using InputStream or Reader"); }
                    }

                    XPathSequence.addNode(sequence, sdoc);

                } catch (Exception e) {
                    // Every failure in this loop, including the 21028 and 1037 thrown above and
                    // any resolver, URL or parser error, surfaces as 1021 with the original
                    // exception attached.
                    XPathException ex = new XPathException(1021, e.getMessage());
                    ex.setException(e);
                    throw ex;
                }

            }
            rctx.popExprValue();
            return;
        }

        // A non-node argument is converted to one string and loaded once, by the same resolver,
        // base and cache rules as a single node.
        String furi = XPathSequence.getStringValue(seq);

        try {
            Source source;

            source = null;
            if (!furi.equals("") && uriResolver != null) {
                source = uriResolver.resolve(furi, baseUri);
                if (source != null) {
                    XMLElement doc = null;
                    if (source instanceof DOMSource) {
                        doc = (XMLElement) ((DOMSource) source).getNode();
                    } else {
                        parser.parse(SAXSource
                                .sourceToInputSource(source));
                        doc = (XMLElement) parser.getDocument();
                    }

                    // A document supplied by the resolver is registered as a source context here,
                    // and the method returns at once after popping the argument.
                    rctx.addSourceContext(doc, (XMLDocument) doc);
                    XPathSequence.addNode(sequence, doc);
                    rctx.popExprValue();
                    return;
                }
            }

            if (!furi.equals(""))
                docUrl = new URL(fileUrl, furi);

            XMLElement dn = null;

            if (docUrl != null) {
                dn = (XMLElement) rctx
                        .getDocument(docUrl.toString());
                if (dn == null) {
                    if (rctx.isSecure()) {
                        throw new XPathException(21028, docUrl.toString());
                    }
                    parser.parse(docUrl);
                    dn = (XMLElement) parser.getDocument();
                    rctx.addDocument(docUrl.toString(), dn);
                    rctx.addSourceContext(dn, (XMLDocument) dn);
                }
            } else {
                dn = (XMLElement) rctx.xsl.getDocument();
                if (dn == null) {
                    throw new XPathException(1037,
                                    "document(''), when stylesheet built using InputStream, Reader");
                }
            }

            XPathSequence.addNode(sequence, dn);

        } catch (Exception e) {
            XPathException ex = new XPathException(1021, e.getMessage());
            ex.setException(e);
            throw ex;
        }
        rctx.popExprValue();
    }

    /**
     * XSLT 2.0 document(): every item of the first argument, node or atomic, names a document
     * loaded through fn:doc. The documents are appended in item order.
     */
    private void evaluateDocumentFN20(XSLTContext rctx, OXMLSequence sequence)
            throws XSLException, XQException{
        
        URI baseUrl = null;

        expr1.evaluate(rctx);
        OXMLSequence seq = rctx.peekExprValue();

        // The second argument's first node supplies the base URI. A system id that is not a valid
        // URI fails with 1021.
        if (expr2 != null) {
            // get baseUri
            expr2.evaluate(rctx);
            OXMLSequence seq2 = rctx.popExprValue();

            if (seq2.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
                if (seq2.next()){
                    XMLNode xnode = seq2.getItem().getNode();
                    try {
                        baseUrl = new URI(xnode.getSystemId());
                    } catch (Exception e) {
                        XPathException ex = new XPathException(1021, e.getMessage());
                        ex.setException(e);
                        throw ex;
                    }
                }
            }
        }

        // fn:doc with one argument is looked up once and then invoked for each URI.
        OXMLFunction docFun = FNFunctionLibrary.getInstance().getFunction("doc", 1);
        while (seq.next()) {
            OXMLItem item = seq.getItem();
            String resUri = null;
            if (item.isNode())
                resUri = item.getNode().getText();
            else
                resUri = item.getString();
            // An item without a string value is skipped. An empty string is passed on unresolved.
            if (resUri == null) continue;
            // A URI that cannot be resolved against the base is passed on unchanged, because the
            // exception is swallowed.
            if (baseUrl != null && !resUri.equals("")) {
                try {
                    resUri = baseUrl.resolve(resUri).toString();
                } catch (Exception e) {
                }
            }

            // load the document through fn:doc
            OXMLItem uriItem = rctx.createItem();
            uriItem.setString(OXMLSequenceType.TSTRING, resUri);
            OXMLSequence seqWithUri = rctx.createSequence();
            seqWithUri.appendItem(uriItem);
            // Each URI is wrapped in a one-item string sequence for fn:doc. Only the first node of
            // its answer is kept, and an empty answer adds nothing.
            OXMLSequence docSeq = docFun.invoke(rctx, seqWithUri);
            if (docSeq.next())
                XPathSequence.addNode(sequence, docSeq.getItem().getNode());
        }
        rctx.popExprValue();
        
    }
    
    /**
     * Reads each resource named by the first argument in full and decodes it with the encoding
     * from the second argument; each URI yields one string item. An empty first argument gives
     * no items.
     */
    private void evaluateUnparsedTextFN(XPathRuntimeContext rctx, OXMLSequence sequence) throws XSLException, XQException{
        URL baseUrl = null;
        URL furl = null;
        String resUri = null;
        String encoding = null;
        expr1.evaluate(rctx);
        OXMLSequence resSeq = rctx.peekExprValue();
        // An empty first argument returns at once, after popping it, and does not check the
        // encoding.
        if (XPathSequence.getLength( resSeq ) == 0) {
            rctx.popExprValue();
            return;
        }
        if (expr2 != null) {
            // get encoding
            expr2.evaluate(rctx);
            encoding = XPathSequence.getStringValue(rctx.popExprValue());
        }
        // The encoding is required. Without a second argument encoding stays null and the call
        // fails with 1053.
        if (encoding == null)
            throw new XPathException( 1053 );

        while (resSeq.next()) {
            OXMLItem item = resSeq.getItem();
            // Node items take their base URL from their node's system id, and a malformed system
            // id fails as an XSLException. All other items use the context's base URL.
            switch(item.getPrimitiveType()) {
                case XSDTypeConstants.iBOOLEAN:
                    baseUrl = rctx.getBaseURL(); 
                    break;
                case 2097152:
                    XPathItem.nodeCheck(item);
                    String systemId = item.getNode().getSystemId();
                try {
                    baseUrl = new URL(systemId);
                } catch (MalformedURLException mue) { throw new XSLException(mue.getMessage()); }
                break;
                default:
                    baseUrl = rctx.getBaseURL(); 
                    break;
            }

            resUri = XPathItem.getStringValue(item);

            Source source = null;
            URIResolver uriResolver = rctx.getURIResolver();
            // With a URIResolver, the URL comes from the returned source's system id. Without one,
            // or when it returns null, a secure XSLT context fails with 21028 before anything is
            // read.
            if (uriResolver != null) {
                try {
                    // A resolver failure is rethrown as an XSLException with the same message.
                    source = uriResolver.resolve(resUri, baseUrl == null ? null : baseUrl.toString());
                    if (source != null)
                        furl = new URL(source.getSystemId());
                } catch (Exception e){
                    throw new XSLException(e.getMessage());
                }
            }
            if (source == null) {
                // Without a resolver source the URI is resolved against the base URL. For example,
                // base file:/a/b.xml and URI c.txt give file:/a/c.txt.
                if (rctx instanceof XSLTContext && ((XSLTContext) rctx).isSecure()) {
                    throw new XPathException( 21028, resUri );
                }
                try {
                    furl = new URL(baseUrl, resUri);
                } catch (MalformedURLException mue) { throw new XSLException(mue.getMessage());
                }
            }

            // read the whole resource
            int reqSize = 1024;
            // The resource is read one byte at a time into a buffer that doubles when full. For
            // example, 3000 bytes grow it from 1024 to 2048 to 4096, and then only the 3000 bytes
            // read are copied out for decoding.
            byte resp[] = new byte[reqSize];
            int respLen = 0;
            try (InputStream is = furl.openStream()) {
                int cr;
                while((cr = is.read()) != -1) {
                    if ((respLen + 1) > reqSize) {
                        byte newResp[] = new byte[2 * reqSize];
                        System.arraycopy(resp, 0, newResp, 0, reqSize);
                        reqSize = 2 * reqSize;
                        resp = newResp;
                        newResp = null;
                    }
                    resp[respLen++] = (byte) cr;
                }
            } catch(IOException ie) {
                throw new XSLException(ie.getMessage());
            }

            // decode with the requested encoding
            String textFile = null;
            // Decoding uses the requested charset name. An unknown name fails as an XSLException,
            // and each resource becomes one xs:string item.
            try {
                byte newResp[] = new byte[respLen];
                System.arraycopy(resp, 0, newResp, 0, respLen);
                textFile = new String(newResp, encoding);
            } catch (UnsupportedEncodingException uee) { throw new XSLException(uee.getMessage());
            }
            XPathItem xi = rctx.allocItem();
            xi.setString( OXMLSequenceType.TSTRING, textFile );
            sequence.appendItem( xi );
        }
        rctx.popExprValue();
    }
    
    @Override
    public XSLExprBase matchPattern(XMLNode node, float prio,
            XSLTContext cxt) throws XSLException, XQException {
        // The root of the node's source tree never matches a key or id pattern.
        XMLNode root = cxt.getSrcRoot(node);
        if (node == root)
            return null;
        switch (funcId) {
            case KEYLITFN : //key
                // A variable value is read on the first match and kept in name1, so later matches
                // reuse that first value. A node matches when it is among the key's nodes for that
                // value.
                if ( name1 == null)
                    name1 = expr2.getStringValue(cxt);
                OXMLSequence keyNodes = cxt.getKeyNodes( nsname1, name1, node );
                if ( XPathSequence.contains( keyNodes, node ) )
                    return this;
                break;
            case IDLITFN : // id
                if ( name1 == null)
                    name1 = ((XSLExprBase) exprVector
                            .elementAt(0)).getStringValue(cxt);
                // An id pattern matches only the element that carries that id in the node's source
                // document.
                XMLElement e = cxt.getSrcContext(node).getIDElement( name1 );
                if (e != null && e == node) {
                    return this;
                }
                break;
            default :
                break;
        }

        return null;
    }

    @Override
    boolean matchNodeList(XMLNode node, OXMLSequence seq, XSLTContext cxt) throws XSLException, XQException {
        switch (funcId) {
            case KEYLITFN : // key
                // name1 is filled lazily the same way as in matchPattern. The list matches when
                // any of its nodes is among the key nodes, and the loop advances seq as it goes.
                if (name1 == null)
                    name1 = expr2.getStringValue(cxt);
                OXMLSequence keyNodes = cxt.getKeyNodes( nsname1, name1, node );
            
                while (seq.next())
                    if (XPathSequence.contains( keyNodes, XPathSequence.nextNode(seq)))
                        return true;
                break;
            case IDLITFN : // id
                if (name1 == null)
                    name1 = ((XSLExprBase)exprVector.elementAt(0)).getStringValue(cxt);
                // True when the element with that id is among the nodes of seq.
                XMLElement e = cxt.getSrcContext( node ).getIDElement( name1 );
                if ( e != null && XPathSequence.contains( seq, e ) )
                    return true;
                break;
            default :
        }
        return false;
    }

    @Override
    int checkPosLastFN() {
        // A non-negative flag was already computed and is returned directly. Setting it to 0 first
        // marks the computation as started.
        if (flag >= 0)
            return flag;
        flag = 0;
        
        // position() sets 1 and the library's last() sets 2. Other library calls stay 0, without
        // looking at their arguments.
        if( funcId == POSITIONFN ){ //position        
            setFlag( 1 ); 
        } else if( func != null ){
            if( func.getFunctionName().equals("last"))  {
                setFlag( 2 );
            }
        } else {
        
            // Special cases merge their arguments' flags with OR. For example, one argument using
            // position() and another using last() give 1 | 2 = 3.
            if (exprVector != null)
                for (int i = 0; i < nargs; i++)
                    flag |= ((XSLExprBase) this.exprVector
                            .elementAt(i)).checkPosLastFN();
            else {
                if (expr1 != null)
                    flag |= expr1.checkPosLastFN();
                if (expr2 != null)
                    flag |= expr2.checkPosLastFN();
                if (expr3 != null)
                    flag |= expr3.checkPosLastFN();
            }
        }
        return flag;
    }

    /**
     * Maps a sequence type onto the exprType bit flags. Node types give NODEVALUE. Atomic
     * primitive id n gives 1 << n for 0 to 19 (ANYSIMPLEVALUE to NOTATIONVALUE), the two duration
     * subtypes give DURATIONVALUE, and iINTEGER gives INTEGERVALUE. Anything else stays
     * ANYSIMPLEVALUE. The occurrence then adds EMPTY_SEQ for 0, SINGLETON for 1, and SEQUENCE
     * otherwise. Example: iDOUBLE with occurrence 1 gives DOUBLEVALUE | SINGLETON = SINGLE_DOUBLE.
     */
    private static void setExprType(XSLExprBase  expr, OXMLSequenceType type) {
    	int exprType = ANYSIMPLEVALUE;
        if (type.isNode()) exprType = NODEVALUE;
    	else if (type.isOfTypeIgnoreOccurence(OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE)) {
            // map the primitive type id to its expression type flag
            switch (type.getPrimitiveId()) {
	            case XSDTypeConstants.iANY_SIMPLE: exprType = ANYSIMPLEVALUE; break;
	            case XSDTypeConstants.iSTRING: exprType = STRINGVALUE; break;
	            case XSDTypeConstants.iBOOLEAN: exprType = BOOLEANVALUE; break;
	            case XSDTypeConstants.iFLOAT: exprType = FLOATVALUE; break;
	            case XSDTypeConstants.iDOUBLE: exprType = DOUBLEVALUE; break;
	            case XSDTypeConstants.iDECIMAL: exprType = DECIMALVALUE; break;
	            case XSDTypeConstants.iDURATION: exprType = DURATIONVALUE; break;
	            case XSDTypeConstants.iDATE_TIME: exprType = DATETIMEVALUE; break;
	            case XSDTypeConstants.iTIME: exprType = TIMEVALUE; break;
	            case XSDTypeConstants.iDATE: exprType = DATEVALUE; break;
	            case XSDTypeConstants.iGYEAR_MONTH: exprType = GYEARMONTHVALUE; break;
	            case XSDTypeConstants.iGYEAR: exprType = GYEARVALUE; break;
	            case XSDTypeConstants.iGMONTH: exprType = GMONTHVALUE; break;
	            case XSDTypeConstants.iGMONTH_DAY: exprType = GMONTHDAYVALUE; break;
	            case XSDTypeConstants.iGDAY: exprType = GDAYVALUE; break;
	            case XSDTypeConstants.iHEX_BINARY: exprType = HEXBINARYVALUE; break;
	            case XSDTypeConstants.iBASE64_BINARY: exprType = BASE64BINARYVALUE; break;
	            case XSDTypeConstants.iANY_URI: exprType = ANYURIVALUE; break;
	            case XSDTypeConstants.iQNAME: exprType = QNAMEVALUE; break;
	            case XSDTypeConstants.iNOTATION: exprType = NOTATIONVALUE; break;
                case XSDTypeConstants.iYEARMONTH_DURATION: 
                case XSDTypeConstants.iDAYTIME_DURATION: exprType = DURATIONVALUE; break;
                case XSDTypeConstants.iINTEGER: exprType = INTEGERVALUE; break;
                default: break;
	        }
        }
    	// Occurrence codes outside 0 to 4 also fall back to SEQUENCE.
    	int exprOccurency = SEQUENCE;
    	switch (type.getOccurence()) {
    		case 0: exprOccurency = EMPTY_SEQ; break;
    		case 1: exprOccurency = SINGLETON; break;
    		case 2:
    		case 3:
    		case 4: exprOccurency = SEQUENCE; break;
    		default: break;
    	}
    	expr.setExprType(exprType | exprOccurency);
    }
    /**
     * Folds three type flags into the ids iINTEGER, iYEARMONTH_DURATION and iDAYTIME_DURATION,
     * which setExprType turns into INTEGERVALUE, DURATIONVALUE and DURATIONVALUE; other types keep
     * their basic type. The checks run in that order, so a type carrying both fINTEGER and
     * fYEARMONTH gets iINTEGER.
     */
    private static int getPrimitiveId(OXMLSequenceType type) {
        XSDSimpleType dt = type.getDataType();
        if (dt.hasFlag(XSDTypeConstants.fINTEGER)) return XSDTypeConstants.iINTEGER;
        if (dt.hasFlag(XSDTypeConstants.fYEARMONTH)) return XSDTypeConstants.iYEARMONTH_DURATION;
        if (dt.hasFlag(XSDTypeConstants.fDAYTIME)) return XSDTypeConstants.iDAYTIME_DURATION;
        return dt.getBasicType();
    }

    /**
     * XPath 1.0 core function names. The EXTFUNCTIONAVAILABLEFN branch of evaluate answers true for
     * them in the empty namespace.
     */
    static String[] xpath10fnnames = {"count", "position", "last", "id", "not", "true", "false", 
            "boolean", "lang", "number", "floor", "ceiling", "round", "sum", "string", "starts-with", "contains", 
            "substring-before", "substring-after", "normalize-space", "translate", "concat", "substring", "string-length"};

    /**
     * Exact, case-sensitive match against xpath10fnnames by a linear scan. A null name fails with
     * a NullPointerException.
     */
    static boolean lookUpXPath10Fn(String fname){
        for (int i=0; i < xpath10fnnames.length; i++)
            if (fname.equals(xpath10fnnames[i]))
                return true;
        return false;
    }
}
