/*
 * Models one location step of an XPath expression or XSLT pattern: an axis, a node test and
 * optional predicates. The parsing constructor reads tokens from an XSLParseString, picks the axis
 * through tryAxis, fills name, namespace, node type and priority from the node test, reports
 * compile events when an XPathCompileEvents handler exists, then parses predicates and normalizes
 * the names in setNodeType. At run time evaluate hands node selection to the XPathAxis object,
 * with this step as the filter that axis code calls back through matchQName and filter. The two
 * matchPattern overloads run the step backwards for pattern matching, mapping a matched node to
 * the node or nodes the preceding step must match.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xslt.XSLTContext;

import org.w3c.shade.dom.Node;

import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTEND;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTFIRED;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTSTART;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_ABBREV_REVERSE_STEP;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_ALL_NODE_STEP;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_ANY_KIND_TEST;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_ATTRIBUTE_TEST;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_COMMENT_NODE_STEP;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_COMMENT_TEST;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_DOCUMENT_TEST;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_ELEMENT_TEST;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_FORWARD_AXIS;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_LOCATION_PATH;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_PI_NODE_STEP;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_PI_TEST;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_QNAME;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_REVERSE_AXIS;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_SCHEMA_ATTRIBUTE_TEST;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_SCHEMA_ELEMENT_TEST;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_STEP;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_TEXT_NODE_STEP;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_TEXT_TEST;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_WILDCARD;

public class XPathStep extends XSLExprBase {

    /**
     * Node-test code from parseStr.getNodeTest, or ANYKIND_TEST for "." and ".."; getAnchorName,
     * setEvaluationHints and isSame branch on it.
     */
    private int nodeTestType;
    /**
     * DOM node type the test matches, ELEMENT_NODE unless the attribute axis or a kind test
     * changes it; checkTypeNSName and getAnchorType read it.
     */
    int nodeType;
    /**
     * Local name to match; after setNodeType a "*" or absent name is null and means any name, and
     * any other value is interned.
     */
    String name;
    /**
     * Namespace URI to match, normalized like name: null means any namespace.
     */
    String nameSpace;
    /**
     * Schema component resolved for element(), attribute(), document-node(), schema-element() and
     * schema-attribute() tests; a failed lookup raises 23056 during parsing.
     */
    private XSDNode schNode;
    /**
     * Axis object from XPathAxis.getInstance; matchStep compares it by reference, so steps on the
     * same axis share one instance.
     */
    XPathAxis axisClass = null;
    /**
     * Token that preceded this step; TK_SLASH versus TK_SLASHSLASH decides between parent and
     * ancestor handling in evaluation and pattern matching.
     */
    int prevSeparator;
    /**
     * When true the name and type test is skipped, as for ".", "..", node() and DESC_SELF.
     */
    boolean anyNode = false;
    private boolean  isPattern;
    /**
     * Set by the for-each evaluation hint, and only for a QNAME_NT test without predicates.
     */
    boolean lazyLoad;
    /**
     * Set by the value-of evaluation hint when the step has no predicates.
     */
    boolean firstNodeOnly;
    boolean createNode = false;
    /**
     * True until an explicit axis is parsed; the "." and ".." forms leave it true.
     */
    boolean defaultAxis;
    /**
     * Reset to false by the parsing constructor; the single-node matchPattern uses it to let the
     * node itself serve as anchor when no parent is found.
     */
    boolean firstStep;
    boolean needMerge;

    /**
     * Compares this step's parse-time and base-class fields one by one. name, nameSpace and
     * axisClass of this step must be non-null, as the method declares NullPointerException for
     * that case.
     */
    boolean isSame(XPathStep xstep) throws NullPointerException {
        if(!name.equals(xstep.name)) return false;
        if(!nameSpace.equals(xstep.nameSpace)) return false;
        if(prevSeparator != xstep.prevSeparator) return false;
        if(!axisClass.isSame(xstep.axisClass)) return false;
        if(nodeTestType != xstep.nodeTestType) return false;
        if(nodeType != xstep.nodeType) return false;
        if(isPattern != xstep.isPattern) return false;
        if(lazyLoad != xstep.lazyLoad) return false;
        if(firstNodeOnly != xstep.firstNodeOnly) return false;
        if(exprType != xstep.exprType) return false;
        if(operator != xstep.operator) return false;
        if(priority != xstep.priority) return false;
        if(version != xstep.version) return false;
        if(bkwdCompFlag != xstep.bkwdCompFlag) return false;
        if(fwdCompFlag != xstep.fwdCompFlag) return false;
        return true;
    }

    /**
     * Copies the parse-time fields into a new step; axisClass is shared by reference and
     * super.clone handles the base fields, with deep passed through. firstStep, defaultAxis and
     * schNode are not copied, so the clone starts with their default values.
     */
    XPathStep clone(boolean deep) {
        XPathStep xsl = new XPathStep();
        xsl.name = name;
        xsl.nameSpace = nameSpace;
        xsl.prevSeparator = prevSeparator;
        xsl.nodeTestType = nodeTestType;
        xsl.nodeType = nodeType;
        xsl.axisClass = axisClass;
        xsl.anyNode = anyNode;
        xsl.isPattern = isPattern;
        xsl.lazyLoad = lazyLoad;
        xsl.firstNodeOnly = firstNodeOnly;
        super.clone(xsl, deep);
        return xsl;
    }

    /**
     * Leaves every field at its default; clone and the DESC_SELF instance fill the fields
     * afterwards.
     */
    XPathStep() {}

    /**
     * Returns null when the next token is not TK_DOT, TK_DOTDOT, TK_NODETEST or TK_AXIS, or when
     * it is TK_DOT or TK_DOTDOT inside a pattern. Callers must handle null.
     */
    static XPathStep parseAxisStep(XSLParseString parser, int prevSep)
        throws XSLException, XQException {
        XPathStep step = null;

        // The token is only peeked, so when null is returned it is still there for the caller.
        switch(parser.peekToken()) {
            case TK_DOT:
            case TK_DOTDOT:
                if(parser.isPattern())
                    return null;
                step = new XPathStep(parser, prevSep);
                break;
            case TK_NODETEST:
            case TK_AXIS:
                step = new XPathStep(parser, prevSep);
                break;
            default:
                break;
        }
        return step;
    }

    /**
     * Parses one step, consuming tokens from the axis or node test through any predicates. Events
     * open as TYPE_ALL_NODE_STEP and close with TYPE_ALL_NODE_STEP, then TYPE_STEP and
     * TYPE_LOCATION_PATH, except on the early "." and ".." return.
     */
    XPathStep(XSLParseString parseStr, int prevSep)
        throws XSLException, XQException {
        int nextToken;
        int axis;

        // comp may be null, so every event report below is guarded by a null check.
        XPathCompileEvents comp = parseStr.getXPathCompileEvents();
        setCompatibilityFlags(parseStr.getXSLTVersion(),
                              parseStr.isBackwardCompatibilityMode(),
                              parseStr.isForwardCompatibilityMode());
        // The pattern flag is set before any token is examined, because pattern mode changes how
        // TK_DOT, TK_DOTDOT and explicit axes are handled.
        isPattern = parseStr.isPattern();
        prevSeparator = prevSep;
        // A step always yields a node sequence.
        setExprType(NODE_SEQ);
        firstStep = false;
        defaultAxis = true;
        // Default node type; tryAxis switches it to ATTRIBUTE_NODE for the attribute axis, and
        // kind tests may override it again.
        nodeType = Node.ELEMENT_NODE;

        nextToken = parseStr.peekToken();
        // TK_DOT and TK_DOTDOT outside a pattern form a complete step (any node, SELF or PARENT)
        // with no node test or predicates, so the constructor returns early. In a pattern,
        // parseAxisStep returns null for these tokens before the constructor is reached.
        if (( isPattern == false) &&
            ((nextToken == TK_DOT) ||
             (nextToken == TK_DOTDOT))) {
            // Consumes the "." or ".." token; no node test or predicates follow in this form.
            parseStr.nextToken();

            nodeTestType = ANYKIND_TEST;
            anyNode = true;

            if(nextToken == TK_DOT)
                axisClass = XPathAxis.getInstance(XPathAxis.SELF);
            else {
                if(comp != null)
                    comp.reportEventsNoParam(TYPE_ABBREV_REVERSE_STEP,EVENTFIRED);
                axisClass = XPathAxis.getInstance(XPathAxis.PARENT);
            }
            // name and nameSpace are still null here, so setNodeType only runs its normalization
            // with no predicates to prepare.
            setNodeType();
            return;
        }

        if((nextToken == TK_AXIS) || (nextToken == TK_NODETEST)) {
            // Consumes the axis or node-test token so that getAxisType and getNodeTest describe
            // it.
            parseStr.nextToken();

            // tryAxis returns false when the token names no axis, which selects the child axis
            // below.
            if(tryAxis(parseStr.getAxisType(), comp)) {
                defaultAxis = false;
                // The axis code is read from the object tryAxis chose, not from the token value.
                axis = axisClass.getAxisType();
                if(comp != null)
                    comp.reportEventsWithIntParam(TYPE_ALL_NODE_STEP, EVENTSTART , axis,0);
                // The PRECEDING and PRECEDING_SIBLING axes mark the stylesheet through
                // setPrecedingAxis when a stylesheet is present.
                if(axis == XPathAxis.PRECEDING || axis == XPathAxis.PRECEDING_SIBLING) {
                    XSLStylesheet ss = parseStr.getStylesheet();
                    if(ss != null)
                        ss.setPrecedingAxis(true);
                }

                // Inside a pattern only the CHILD and ATTRIBUTE axes are accepted; any other
                // explicit axis raises 1013.
                if(isPattern && axisClass.getAxisType() != XPathAxis.CHILD &&
                   axisClass.getAxisType() != XPathAxis.ATTRIBUTE)
                    throw new XPathException(1013, new String(parseStr.getExprString()));
                // Move to the node test
                parseStr.nextToken();
            }
            else {
                // Child axis by default
                axisClass = XPathAxis.getInstance(XPathAxis.CHILD);
                // The default child axis is reported with the same start event as an explicit
                // axis, so consumers see a uniform event sequence.
                if(comp != null)
                    comp.reportEventsWithIntParam(TYPE_ALL_NODE_STEP, EVENTSTART,axisClass.getAxisType(),0);
            }
        } else {
            // With no axis or node test the step is left empty: axisClass stays null and only the
            // closing step and location-path events are reported.
            if(comp != null)
                comp.reportEventsNoParam(TYPE_STEP, EVENTEND);
            if(comp != null)
                comp.reportEventsNoParam(TYPE_LOCATION_PATH, EVENTEND);
            return;
        }

        // This remembers which node-kind event was opened, so that it is closed after
        // TYPE_ALL_NODE_STEP ends. Events close in the order TYPE_ALL_NODE_STEP first, then
        // TYPE_COMMENT_NODE_STEP, TYPE_PI_NODE_STEP or TYPE_TEXT_NODE_STEP.
        int axisEvents =0;
        // The test kind of the current token decides how many further tokens the switch consumes,
        // from none for name tests to a full parenthesized argument list for kind tests.
        nodeTestType = parseStr.getNodeTest();
        switch(nodeTestType) {
        case TK_ERROR:
            throw new XPathException(1013, parseStr.getExprString());
        case PI_TEST:
            if(comp != null) {
                comp.reportEventsNoParam(TYPE_PI_TEST, EVENTSTART);
                comp.reportEventsWithIntParam(TYPE_PI_NODE_STEP, EVENTSTART, axisClass.getAxisType(), 0);
                axisEvents = 115;
            }
            nodeType = Node.PROCESSING_INSTRUCTION_NODE;
            // The target name is optional: a literal or NCName gives a named test with zero
            // priority, so processing-instruction('x') sets name "x" and DEFZEROPRIORITY.
            nextToken = parseStr.nextToken();
            if(nextToken == TK_LITERAL) {
                name = parseStr.getLiteralValue();
                priority = DEFZEROPRIORITY;
                nextToken = parseStr.nextToken();
            } else if(nextToken == TK_NCNAME) {
                name = parseStr.getNCName();
                priority = DEFZEROPRIORITY;
                nextToken = parseStr.nextToken();
            } else {
                // With no target, name "*" becomes null in setNodeType, so any processing
                // instruction matches at the lower priority.
                priority = DEFNEGPRIORITY;
                name = "*";
            }
            // Every kind test must end with TK_RPAREN, otherwise 1019 is raised with ")" as the
            // expected text.
            if(nextToken != TK_RPAREN)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(TYPE_PI_TEST, EVENTEND);
            break;
        case COMMENT_TEST:
            if(comp != null) {
                comp.reportEventsNoParam(TYPE_COMMENT_TEST, EVENTSTART);
                comp.reportEventsWithIntParam(TYPE_COMMENT_NODE_STEP, EVENTSTART, axisClass.getAxisType(), 0);
                axisEvents = 105;
            }
            nodeType = Node.COMMENT_NODE;
            // comment() takes no argument and always gets DEFNEGPRIORITY.
            priority = DEFNEGPRIORITY;
            if(parseStr.nextToken() != TK_RPAREN)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(TYPE_COMMENT_TEST, EVENTEND);
            break;
        case TEXT_TEST:
            if(comp != null) {
                comp.reportEventsNoParam(TYPE_TEXT_TEST, EVENTSTART);
                comp.reportEventsWithIntParam(TYPE_TEXT_NODE_STEP, EVENTSTART, axisClass.getAxisType(), 0);
                axisEvents = 119;
            }
            nodeType = Node.TEXT_NODE;
            priority = DEFNEGPRIORITY;
            if(parseStr.nextToken() != TK_RPAREN)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(TYPE_TEXT_TEST, EVENTEND);
            break;
        case ANYKIND_TEST:
            if(comp != null)
                comp.reportEventsNoParam(TYPE_ANY_KIND_TEST, EVENTSTART);
            priority = DEFNEGPRIORITY;
            if (parseStr.nextToken() != TK_RPAREN)
                throw new XPathException(1019, ")",parseStr.getCurrentToken());
            // anyNode makes matchQName accept every node, and name stays null.
            anyNode = true;
            if(comp != null)
                comp.reportEventsNoParam(TYPE_ANY_KIND_TEST, EVENTEND);
            break;
        case DOC_TEST:
            // document-node() is accepted only when the parser is XPath 2.0 compatible.
            if(!XSLExpr.isXPath20Compatible(parseStr))
                throw new XPathException(1013, parseStr.getExprString());
            if(comp != null)
                comp.reportEventsNoParam(TYPE_DOCUMENT_TEST, EVENTSTART);
            nodeType = Node.DOCUMENT_NODE;
            // The inner element() or schema-element() test is optional; with none, only the
            // closing parenthesis is checked.
            if(parseStr.peekToken(TK_KINDTEST)) {
                int kindTest = parseStr.getKindTest();
                if(kindTest == ELEMENT_TEST) {
                    nextToken = parseStr.peekToken();
                    if((nextToken == TK_QNAME) || (nextToken == TK_STAR)) {
                        parseStr.nextToken();
                        if(nextToken == TK_QNAME) {
                            nameSpace = parseStr.getNamespace();
                            name = parseStr.getLocalName();
                        }
                        // A type name after the comma must be a QName resolvable through getType.
                        // If no schema is available schNode stays null and 23056 is raised as for
                        // an unknown type.
                        if(parseStr.peekToken(TK_COMMA)) {
                            if(parseStr.nextToken() != TK_QNAME)
                                throw new XPathException(1013, parseStr.getExprString());
                            String typeNs = parseStr.getNamespace();
                            String typeName = parseStr.getLocalName();
                            XMLSchema schema = parseStr.getXMLSchema();
                            if(schema != null){
                                schNode = schema.getType(typeNs, typeName);
                            }
                            if(schNode == null){
                                throw new XPathException(23056, parseStr.getQName());
                            }
                        }
                    }
                } else {
                    // Inside this kind test only ELEMENT_TEST or SCHEMA_ELEMENT_TEST is accepted;
                    // anything else raises 1013.
                    if(kindTest != SCHEMA_ELEMENT_TEST)
                        throw new XPathException(1013, parseStr.getExprString());
                    // schema-element() inside document-node() requires a QName naming a declared
                    // element; the lookup uses getElement instead of getType.
                    if(parseStr.nextToken() != TK_QNAME)
                        throw new XPathException(1013, parseStr.getExprString());
                    nameSpace = parseStr.getNamespace();
                    name = parseStr.getLocalName();
                    XMLSchema schema = parseStr.getXMLSchema();
                    if(schema != null){
                        schNode = schema.getElement(nameSpace, name);
                    }
                    if(schNode == null){
                        throw new XPathException(23056, parseStr.getQName());
                    }
                }
            }
            // This consumes the closing parenthesis of document-node() itself, after any inner
            // test.
            if(parseStr.nextToken() != TK_RPAREN)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(TYPE_DOCUMENT_TEST, EVENTEND);
            break;
        case ELEMENT_TEST:
            if(comp != null)
                comp.reportEventsNoParam(TYPE_ELEMENT_TEST, EVENTSTART);
            nodeType = Node.ELEMENT_NODE;
            nextToken = parseStr.peekToken();
            // element() with no argument matches any element at DEFNEGPRIORITY; name stays null.
            if(nextToken == TK_RPAREN) {
                priority = DEFNEGPRIORITY;
            } else if((nextToken == TK_QNAME) ||
                      (nextToken == TK_STAR)) {
                // TK_STAR is consumed without setting a name, so the name stays null and the
                // step matches any element name.
                parseStr.nextToken();
                if(nextToken == TK_QNAME) {
                    nameSpace = parseStr.getNamespace();
                    name = parseStr.getLocalName();
                }
                if(parseStr.peekToken(TK_COMMA)) {
                    // A type annotation in element() is rejected unless XPath 2.0 compatibility is
                    // on, even though element() itself is not.
                    if(!XSLExpr.isXPath20Compatible(parseStr))
                       throw new XPathException(1013, parseStr.getExprString());
                    if(parseStr.nextToken() != TK_QNAME)
                       throw new XPathException(1013, parseStr.getExprString());
                    String typeNs = parseStr.getNamespace();
                    String typeName = parseStr.getLocalName();
                    XMLSchema schema = parseStr.getXMLSchema();
                    if(schema != null){
                        schNode = schema.getType(typeNs, typeName);
                    }
                    if(schNode == null){
                       throw new XPathException(23056, parseStr.getQName());
                    }
                }
            }
            if(parseStr.nextToken() != TK_RPAREN)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(TYPE_ELEMENT_TEST, EVENTEND);
            break;
        case ATTR_TEST:
            if(comp != null)
                comp.reportEventsNoParam(TYPE_ATTRIBUTE_TEST, EVENTSTART);
            // An attribute kind test always forces the ATTRIBUTE axis and node type, overriding any
            // axis parsed before it. The type lookup passes the extra argument 2.
            axisClass = XPathAxis.getInstance(XPathAxis.ATTRIBUTE);
            nodeType = Node.ATTRIBUTE_NODE;
            nextToken = parseStr.peekToken();
            if((nextToken == TK_QNAME) ||
               (nextToken == TK_STAR)) {
                // attribute(*) consumes the star and leaves name null, so any attribute name
                // matches.
                parseStr.nextToken();
                if(nextToken == TK_QNAME) {
                    nameSpace = parseStr.getNamespace();
                    name = parseStr.getLocalName();
                }
                if(parseStr.peekToken(TK_COMMA)){
                    if(!XSLExpr.isXPath20Compatible(parseStr))
                        throw new XPathException(1013, parseStr.getExprString());
                    if(parseStr.nextToken() != TK_QNAME)
                        throw new XPathException(1013, parseStr.getExprString());
                    String typeNs = parseStr.getNamespace();
                    String typeName = parseStr.getLocalName();
                    XMLSchema schema = parseStr.getXMLSchema();
                    if(schema != null){
                        schNode = schema.getType(typeNs, typeName, 2);
                    }
                    if(schNode == null){
                        throw new XPathException(23056, parseStr.getQName());
                    }
                }
            }
            if(parseStr.nextToken() != TK_RPAREN)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(TYPE_ATTRIBUTE_TEST, EVENTEND);
            break;
        case SCHEMA_ELEMENT_TEST:
            if(!XSLExpr.isXPath20Compatible(parseStr))
                throw new XPathException(1013, parseStr.getExprString());
            if(comp != null)
                comp.reportEventsNoParam(TYPE_SCHEMA_ELEMENT_TEST, EVENTSTART);
            // The QName is mandatory; any other token raises 1013 before the schema lookup.
            nextToken = parseStr.nextToken();
            if(nextToken == TK_QNAME){
                nameSpace = parseStr.getNamespace();
                name = parseStr.getLocalName();
                XMLSchema schema = parseStr.getXMLSchema();
                if(schema != null){
                    // The element must be declared in the schema; no schema or no declaration both
                    // end in 23056.
                    schNode = schema.getElement(nameSpace, name);
                }
                if(schNode == null){
                    throw new XPathException(23056, parseStr.getQName());
                }
            } else
                throw new XPathException(1013, parseStr.getExprString());

            // After the QName, only TK_RPAREN may follow; a type argument is not accepted here.
            nextToken = parseStr.nextToken();
            if(nextToken != TK_RPAREN)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(TYPE_SCHEMA_ELEMENT_TEST, EVENTEND);
            break;
        case SCHEMA_ATTR_TEST:
            if(!XSLExpr.isXPath20Compatible(parseStr))
                throw new XPathException(1013, parseStr.getExprString());
            if(comp != null)
                comp.reportEventsNoParam(TYPE_SCHEMA_ATTRIBUTE_TEST, EVENTSTART);
            // Same shape as schema-element(), but the declaration is looked up with getAttribute.
            nextToken = parseStr.nextToken();
            if(nextToken == TK_QNAME){
                nameSpace = parseStr.getNamespace();
                name = parseStr.getLocalName();
                XMLSchema schema = parseStr.getXMLSchema();
                if(schema != null){
                    schNode = schema.getAttribute(nameSpace, name);
                }
                if(schNode == null){
                    throw new XPathException(23056, parseStr.getQName());
                }
            } else
                throw new XPathException(1013, parseStr.getExprString());
            nextToken = parseStr.nextToken();
            if(nextToken != TK_RPAREN)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(TYPE_SCHEMA_ATTRIBUTE_TEST, EVENTEND);
            break;
        // STAR_NT, QNAME_NT, STARNS_NT and NSSTAR_NT consume no further tokens here. Their
        // priorities are DEFNEGPRIORITY, DEFZEROPRIORITY, DEFNSSTARPRIORITY and DEFNSSTARPRIORITY.
        case STAR_NT:
            // Name and namespace come straight from the parser; a "*" part becomes null in
            // setNodeType and then matches anything.
            name = parseStr.getLocalName();
            nameSpace = parseStr.getNamespace();
            priority = DEFNEGPRIORITY;
            if(comp != null)
                comp.reportEventsWithIntStringParam(TYPE_WILDCARD, EVENTFIRED, nodeTestType, 0,nameSpace,name,null);
            break;
        case QNAME_NT:
            name = parseStr.getLocalName();
            nameSpace = parseStr.getNamespace();
            priority = DEFZEROPRIORITY;
            if(comp != null)
                comp.reportEventsWithStringParam(TYPE_QNAME, EVENTFIRED, nameSpace,name,null);
            break;
        case STARNS_NT:
            name = parseStr.getLocalName();
            nameSpace = parseStr.getNamespace();
            priority = DEFNSSTARPRIORITY;
            if(comp != null)
                comp.reportEventsWithIntStringParam(TYPE_WILDCARD, EVENTFIRED, nodeTestType, 0,nameSpace,name,null);
            break;
        case NSSTAR_NT:
            name = parseStr.getLocalName();
            nameSpace = parseStr.getNamespace();
            priority = DEFNSSTARPRIORITY;
            if(comp != null)
                comp.reportEventsWithIntStringParam(TYPE_WILDCARD, EVENTFIRED, nodeTestType, 0,  nameSpace,name,null);
            break;
        default:
            break;
        }
        // Closes the node-step event opened at the axis, then, for comment(),
        // processing-instruction() and text(), the node-kind event opened in the switch.
        if(comp != null) {
            comp.reportEventsNoParam(TYPE_ALL_NODE_STEP, EVENTEND);
            switch(axisEvents){
                case TYPE_COMMENT_NODE_STEP:comp.reportEventsNoParam(axisEvents, 1);
                break;
                case TYPE_PI_NODE_STEP:comp.reportEventsNoParam(axisEvents, 1);
                break;
                case TYPE_TEXT_NODE_STEP:comp.reportEventsNoParam(axisEvents, 1);
                break;
                default:
                break;
            }
        }

        // A step named "xmlns" always gets the xmlns namespace URI, replacing any parsed
        // namespace, so it matches namespace-declaration attributes in that namespace.
        if(name != null){
            if(name.equals("xmlns")){
                nameSpace = "http://www.w3.org/2000/xmlns/";
            }
        }
        // Predicates are parsed after the node test, and any predicate overrides the test's
        // priority: foo[1] gets DEFPOSPRIORITY instead of DEFZEROPRIORITY.
        if(parseStr.peekToken() == TK_LSQBRACE) {
            predicates = new XPathPredicate(parseStr);
            priority = DEFPOSPRIORITY;
        }

        // Must run after predicates are parsed, because it prepares them as well as normalizing
        // the names.
        setNodeType();

        if(comp != null)
            comp.reportEventsNoParam(TYPE_STEP, EVENTEND);
        if(comp != null)
            comp.reportEventsNoParam(TYPE_LOCATION_PATH, EVENTEND);
    }  // End XPathStep constructor

    int getPrevSeparator() {
        return prevSeparator;
    }

    void setPrevSeparator(int prev) {
        prevSeparator = prev;
    }

    String getLocalName() {
        return name;
    }

    void setLocalName(String qName) {
        name = qName;
    }

    String getNamespace() {
        return nameSpace;
    }

    void setNamespace(String ns) {
        nameSpace = ns;
    }

    int getNodeTestType() {
        return nodeTestType;
    }

    /**
     * A step that matches any node reports -1, so no single node type anchors it.
     */
    @Override
    public int getAnchorType(){
        if(anyNode == false)
            return nodeType;
        else
            return -1;
    }

    @Override
    public void getAnchorName(String[] ref){
        // Only QNAME_NT fills ref: the namespace goes in ref[0] and the local name in ref[1].
        // Other tests leave the array unchanged.
        if(nodeTestType == QNAME_NT){
            ref[0]= nameSpace.intern();
            ref[1]= name.intern();
        }
    }

    /**
     * Requires axisClass to be set, which the empty-step path of the constructor leaves null.
     */
    int getAxisType() {
        return axisClass.getAxisType();
    }

    // Sets the axis for the parsed axis token; returns false if no axis was given.
    private boolean tryAxis(int axisType, XPathCompileEvents comp)
        throws XSLException {

        // Forward axes report TYPE_FORWARD_AXIS and reverse axes TYPE_REVERSE_AXIS, each with the
        // raw token axis code as parameter.
        switch(axisType) {
        case CHILD_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.CHILD);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_FORWARD_AXIS,EVENTFIRED,axisType,0);
            break;
        case DESCENDANT_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.DESCENDANT);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_FORWARD_AXIS,EVENTFIRED,axisType,0);
            break;
        case ATTRIBUTE_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.ATTRIBUTE);
            // The attribute axis also switches nodeType, so a following name test matches
            // attributes instead of elements.
            nodeType = Node.ATTRIBUTE_NODE;
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_FORWARD_AXIS,EVENTFIRED,axisType,0);
            break;
        case SELF_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.SELF);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_FORWARD_AXIS,EVENTFIRED,axisType,0);
            break;
        case FOLLOWING_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.FOLLOWING);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_FORWARD_AXIS,EVENTFIRED,axisType,0);
            break;
        case NAMESPACE_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.NAMESPACE);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_FORWARD_AXIS,EVENTFIRED,axisType,0);
            break;
        case PARENT_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.PARENT);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_REVERSE_AXIS,EVENTFIRED,axisType,0);
            break;
        case ANCESTOR_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.ANCESTOR);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_REVERSE_AXIS,EVENTFIRED,axisType,0);
            break;
        case PRECEDING_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.PRECEDING);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_REVERSE_AXIS,EVENTFIRED,axisType,0);
            break;
        case DESCENDANTORSELF_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.DESC_SELF);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_FORWARD_AXIS,EVENTFIRED,axisType,0);
            break;
        case FOLLOWINGSIBLING_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.FOLLOWING_SIBLING);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_FORWARD_AXIS,EVENTFIRED,axisType,0);
            break;
        case PRECEDINGSIBLING_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.PRECEDING_SIBLING);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_REVERSE_AXIS,EVENTFIRED,axisType,0);
            break;
        case ANCESTORORSELF_AXIS:
            axisClass = XPathAxis.getInstance(XPathAxis.ANCESTOR_SELF);
            if(comp !=null)
                comp.reportEventsWithIntParam(TYPE_REVERSE_AXIS,EVENTFIRED,axisType,0);
            break;
        // A node-test token with no axis lands here, leaving axisClass and nodeType unchanged for
        // the caller's default.
        default:
            return false;
        }
        return true;
    }

    /**
     * Normalizes the name test and prepares predicates once parsing is finished. For example name
     * "*" becomes null while nameSpace "urn:x" is interned, so matching treats null as any and can
     * share the interned strings. Predicates are asked isSimpleContext only after TK_SLASHSLASH or
     * in a pattern, and getPositionTest always.
     */
    private void setNodeType()
        throws XSLException, XQException {
        if (axisClass == null)  // no axis was set for this step
            return;

        nameSpace = ((nameSpace != null) && !nameSpace.equals("*") ? nameSpace.intern() : null);
        name = ((name != null) && !name.equals("*") ? name.intern() : null);

        if (predicates != null) {
            if ((prevSeparator == TK_SLASHSLASH) || isPattern)
                predicates.isSimpleContext();
            predicates.getPositionTest();
        }
    }

    /**
     * Hints apply only to a step without predicates and only when the value is Boolean.TRUE;
     * value-of sets firstNodeOnly, for-each sets lazyLoad for QNAME_NT tests, and other hints are
     * ignored.
     */
    @Override
    public void setEvaluationHints(String hintName, Object hintValue) {
        if(predicates != null)
            return;
        if(!Boolean.TRUE.equals(hintValue))
            return;
        if("value-of".equals(hintName)) {
            firstNodeOnly = true;
        } else if("for-each".equals(hintName)) {
            if(nodeTestType == QNAME_NT)
                lazyLoad = true;
        }
    }

    // implementation for XSLExpr

    @Override
    void cacheSubExpr() {
    }

    /**
     * A step without predicates can always be cached; otherwise the predicates decide.
     */
    @Override
    boolean canCacheExpr() {
        if (predicates != null)
            return predicates.canCacheExpr();
        return true;
    }

    /**
     * Without predicates the step is relation-independent; otherwise the predicates decide.
     */
    @Override
    public boolean isRelIndependent() {
        if (predicates != null)
            return predicates.isRelIndependent();
        return true;
    }

    /**
     * Index support holds for the child and descendant axes when the predicates (if any) allow it,
     * and for the attribute axis only for a fully named step without predicates.
     */
    @Override
    public boolean supportIndex() {
        int axis = getAxisType();
        if ((axis == XPathAxis.CHILD) || (axis == XPathAxis.DESCENDANT) ||
            (axis == XPathAxis.DESC_SELF) || (axis == XPathAxis.DESC_SELF)) {
            if (predicates != null)
                return predicates.supportIndex();
            return true;
        } else if (axis == XPathAxis.ATTRIBUTE) {
            // On the ATTRIBUTE axis an index is usable only for a fully named step (both name and
            // namespace non-null) with no predicates.
            if (predicates == null && name != null && nameSpace != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getNormalizedExpr() throws XQException {
        StringBuffer buf = new StringBuffer();

        // TK_SLASH writes "/" and any other separator writes "//". For example, TK_SLASH,
        // namespace "urn:a" and name "b" give "/{urn:a}b"; an empty namespace adds no braces.
        if ( prevSeparator == TK_SLASH) {
            buf.append("/");
        } else {
            buf.append("//");
        }
        if (nameSpace != null && nameSpace.length() > 0) {
            buf.append("{");
            buf.append(nameSpace);
            buf.append("}");
        }
        buf.append(name);

        if (predicates != null) {
            buf.append(predicates.getNormalizedExpr());
        }
        return buf.toString();
    }

    //
    // expression evaluation
    //
    @Override
    public void evaluate(XPathRuntimeContext context)
        throws XSLException, XQException {
        int axisType;

        // The step's compatibility flags are copied into the runtime context before any axis code
        // runs.
        context.setCompatibilityFlags(getXSLTVersion(),
                                      isBackwardCompatibilityMode(),
                                      isForwardCompatibilityMode());

        // axisClass must be set; a step left empty by the parsing constructor cannot be evaluated.
        axisType  = axisClass.getAxisType();

        // After TK_SLASHSLASH, simple or absent predicates on the CHILD axis are evaluated in one
        // pass as DESCENDANT. Any other axis first expands the context through DESC_SELF and then
        // applies its own axis. CHILD with non-simple predicates goes through getDescNodeList
        // instead of either rewrite.
        if(prevSeparator == TK_SLASHSLASH) {
            if(((predicates == null) || predicates.isSimpleContext()) &&
               (axisType == 3)) {
                XPathAxis axisObj = XPathAxis.getInstance(XPathAxis.DESCENDANT);
                axisObj.getNodeList(this, context);
            } else {
                if(axisType != 3) {
                    XPathAxis axisObj = XPathAxis.getInstance(XPathAxis.DESC_SELF);
                    // The DESC_SELF pass is given no step object; this step's own axis is applied
                    // after it.
                    axisObj.getNodeList(null, context);
                    axisClass.getNodeList(this, context);
                } else {
                    XPathAxis.getDescNodeList(this, context);
                }
            }
        } else {
            // After TK_SLASH or any other separator the step's axis is applied directly, with this
            // step filtering the nodes.
            axisClass.getNodeList(this, context);
        }
    }

    // related to predicates.

    public boolean isDescendantStep() {
        // This is true only for TK_SLASHSLASH followed by the CHILD axis.
        return ((prevSeparator == TK_SLASHSLASH) &&
                (axisClass.getAxisType() == XPathAxis.CHILD));
    }

    /**
     * anyNode accepts everything; otherwise a null name or namespace acts as a wildcard. For name
     * "b" and nameSpace null, both ("urn:x", "b") and ("", "b") match, but ("", "c") does not.
     */
    public boolean matchQName(String nsUri, String localName) {
        return (anyNode ||
                (((name == null) || name.equals(localName)) &&
                 ((nameSpace == null) || nameSpace.equals(nsUri))));
    }

    /**
     * With no predicates every position passes; otherwise the predicates judge the position and
     * typed attributes.
     */
    public boolean filter(int pos, TypedAttributes attrSet) {
        if(predicates == null)
            return true;
        return predicates.filter(pos, attrSet);
    }

    /**
     * Runs the step backwards over a sequence: nodes of nfromSeq passing the type and name test
     * are kept, filtered by predicates, then mapped into toSeq as parents after TK_SLASH or as
     * ancestors otherwise. A single node is returned only when toSeq holds exactly one item, and
     * null in every other case.
     */
    XMLNode matchPattern(XSLTContext context,
            OXMLSequence nfromSeq, OXMLSequence toSeq)
            throws XSLException, XQException {
        XMLNode xNode;
        OXMLSequence valueSeq;
        // first match all the nodes
        valueSeq = context.pushExprValue();
        while(nfromSeq.next()) {
            xNode = XPathSequence.nextNode(nfromSeq);
            if(anyNode || xNode.checkTypeNSName(nodeType, nameSpace, name)) {
                XPathSequence.addNode(valueSeq, xNode);
            }
        }
        if(predicates != null) {
            if(predicates.isSimpleContext()) {
                // no change in sequence
                predicates.filter(valueSeq, context);
            }
            else {
                // For non-simple predicates the parents of the candidates are collected into ps,
                // the axis is re-evaluated from them with this step, and the two sequences are
                // intersected.
                OXMLSequence ps = context.pushExprValue();
                XPathSequence.getParentList(valueSeq, ps);
                axisClass.getNodeList(this, context);
                XPathSequence.intersectSequence(valueSeq, ps);
                context.popExprValue();
            }
        }
        // An empty result means no node matched, and toSeq is left untouched.
        if(valueSeq.getItemOccurrence() != EMPTY) {
            if(prevSeparator == TK_SLASH) {
                XPathSequence.getParentList(valueSeq, toSeq);
            }
            else {
                XPathAxis.getAncestor(valueSeq, toSeq, context);
            }
        }
        context.popExprValue();

        // With several anchors the caller must read toSeq itself, as null is returned.
        if(toSeq.getItemOccurrence() == EXACTLY_ONE) {
            toSeq.next();
            return XPathSequence.nextNode(toSeq);
        }
        else
            return null;
    }

    /**
     * This maps bnode to the node the previous step must match. Attributes map to their owner
     * element, namespace and other nodes to their parent, and document and document fragment
     * nodes to nothing (only when nodeType is DOCUMENT_NODE). A null return means no match.
     */
    XMLNode matchPattern(XSLTContext context, XMLNode bnode, OXMLSequence aNodeSeq)
            throws XSLException, XQException {
        XMLNode rnode = null;
        short nodeType2;
        OXMLSequence valueSeq;

        // The node kind chooses how the anchor for the previous step is found.
        nodeType2 = bnode.getNodeType();

        switch(nodeType2) {
        case Node.ATTRIBUTE_NODE:
            // The attribute must pass the type and name test; its owner element becomes the
            // anchor.
            if(bnode.checkTypeNSName(nodeType, nameSpace, name)) {
                rnode = (XMLNode)((XMLAttr)bnode).getOwnerElement();
            } else
                return null;
            break;
        case Node.DOCUMENT_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
            // Document and fragment nodes leave rnode null, and match only when this step tests
            // for a document node.
            if (nodeType != Node.DOCUMENT_NODE) {
                return null;
            }
            break;
        case XMLNode.NAMESPACE_NODE:
            // A namespace node must pass the name test; its parent becomes the anchor.
            if(!bnode.checkTypeNSName(nodeType, nameSpace, name))
                return null;
            rnode = (XMLNode)bnode.getParentNode();
            break;
        default:
            // Ordinary nodes never match a step on the attribute axis.
            if (axisClass.getAxisType() == XPathAxis.ATTRIBUTE) {
                return null;
            }
            else  if (anyNode ||
                bnode.checkTypeNSName(nodeType, nameSpace, name)) {
                rnode = (XMLNode)bnode.getParentNode();
            }
            else {
                return null;
            }
            break;
        }
        boolean anchorCreate = false;
        // When no parent was found (rnode null) and this is the first step, bnode itself becomes
        // the anchor; anchorCreate then keeps rnode out of the predicate's start sequence. A
        // namespace node never takes this path.
        if(rnode == null && firstStep && nodeType2 != XMLNode.NAMESPACE_NODE) { // use the first step
            rnode = bnode;
            anchorCreate = true;
        }
        // Predicates must also hold; the simple form tests bnode directly, the other form re-runs
        // the axis from the anchor.
        if(predicates != null) {
            if(predicates.isSimpleContext()) {
                if(!predicates.filterNode(bnode, context))
                    return null;
            }
            else {
                // evaluate the step from the parent and check that the node is selected
                valueSeq = context.pushExprValue();
                // With a self-created anchor the start sequence stays empty.
                if(!anchorCreate) {
                    XPathSequence.addNode(valueSeq, rnode);
                }
                axisClass.getNodeList(this,context);
                // now look for bNode in value sequence
                if(XPathSequence.contains(valueSeq, bnode)) {
                    if(prevSeparator == TK_SLASH) {
                        context.popExprValue();
                        return rnode;
                    }
                    XPathAxis.getAncestor(bnode, aNodeSeq);
                }
                // Reached both when bnode was not selected and after ancestors were added; the
                // stack entry is popped and null returned either way.
                context.popExprValue();
                return null;
            }
        }
        // check if the pattern is descendant.
        if(rnode == null)
            return null;
        else if(prevSeparator == TK_SLASHSLASH) {
            XPathAxis.getAncestor(bnode, aNodeSeq);
            return null;
        }
        else
            return rnode;
    }

    /**
     * Returns 1 when both steps share the same axis instance, this step has no predicates, and
     * names and namespaces are equal (both namespaces null counts as equal) or this step matches
     * any node; child::b against child::b gives 1. Otherwise 0 when the other axis code is neither
     * 3 nor 2 or this step has predicates, else -1.
     */
    int matchStep(XPathStep obj) {
        int otherAxis = obj.axisClass.getAxisType();

        if((axisClass == obj.axisClass) &&
           (predicates == null) &&
           (anyNode ||
            (name != null && name.equals(obj.name) &&
             (((nameSpace == null) && nameSpace == obj.nameSpace) ||
              ((nameSpace != null) && (nameSpace.equals(obj.nameSpace)))))))
            return 1; // equal to other;
        if(((otherAxis != 3) && (otherAxis != 2)) ||
           (predicates != null))
            return 0;
        return -1;
    }

    /**
     * This single shared instance is used by every caller, so changes to its fields affect every
     * use. It uses the DESC_SELF axis, matches any node and uses the TK_SLASH separator.
     */
    static final XPathStep DESC_SELF = new XPathStep();

    static {
        // name, nameSpace and predicates stay null, so anyNode makes matchQName accept every node
        // and filter pass every position.
        DESC_SELF.axisClass = XPathAxis.getInstance(XPathAxis.DESC_SELF);
        DESC_SELF.anyNode = true;
        DESC_SELF.nodeTestType = ANYKIND_TEST;
        DESC_SELF.prevSeparator = TK_SLASH;
        DESC_SELF.isPattern = false;
    }
}
