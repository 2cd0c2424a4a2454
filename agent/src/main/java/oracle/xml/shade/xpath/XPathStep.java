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

/**
 * One step of a path: an axis, a node test, optional predicates and the separator before the step.
 * It is used both to evaluate expressions and to match patterns.
 */
public class XPathStep extends XSLExprBase {

    private int nodeTestType;
    int nodeType;
    String name;
    String nameSpace;
    private XSDNode schNode;
    XPathAxis axisClass = null;
    int prevSeparator;
    boolean anyNode = false;
    private boolean  isPattern;
    boolean lazyLoad;
    boolean firstNodeOnly;
    boolean createNode = false;
    boolean defaultAxis;
    boolean firstStep;
    boolean needMerge;

    /**
     * name, nameSpace and axisClass must be non-null on this step, or the comparison throws
     * NullPointerException. anyNode, schNode and the predicates are not compared.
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
     * The clone shares axisClass with this step. schNode, createNode, defaultAxis, firstStep and
     * needMerge are not copied and keep their defaults; the base class copies the remaining state.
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

    XPathStep() {}

    /**
     * Returns null when the next token is not 3, 4, 110 or 111, or when it is 3 or 4 inside a
     * pattern. Callers must handle null.
     */
    static XPathStep parseAxisStep(XSLParseString parser, int prevSep)
        throws XSLException, XQException {
        XPathStep step = null;

        switch(parser.peekToken()) {
            case 3:
            case 4:
                if(parser.isPattern())
                    return null;
                step = new XPathStep(parser, prevSep);
                break;
            case 110:
            case 111:
                step = new XPathStep(parser, prevSep);
                break;
            default:
                break;
        }
        return step;
    }

    XPathStep(XSLParseString parseStr, int prevSep)
        throws XSLException, XQException {
        int nextToken;
        int axis;

        XPathCompileEvents comp = parseStr.getXPathCompileEvents();
        setCompatibilityFlags(parseStr.getXSLTVersion(),
                              parseStr.isBackwardCompatibilityMode(),
                              parseStr.isForwardCompatibilityMode());
        // The pattern flag is set before any token is examined, because pattern mode changes how
        // tokens 3 and 4 and explicit axes are handled.
        isPattern = parseStr.isPattern();
        prevSeparator = prevSep;
        setExprType(35651584);
        firstStep = false;
        defaultAxis = true;
        nodeType = 1;

        nextToken = parseStr.peekToken();
        // Tokens 3 and 4 outside a pattern form a complete step (any node, axis 11 or 8) with no
        // node test or predicates, so the constructor returns early. In a pattern, parseAxisStep
        // returns null for these tokens before the constructor is reached.
        if (( isPattern == false) &&
            ((nextToken == 3) ||
             (nextToken == 4))) {
            parseStr.nextToken();

            nodeTestType = 403;
            anyNode = true;

            if(nextToken == 3)
                axisClass = XPathAxis.getInstance(11);
            else {
                if(comp != null)
                    comp.reportEventsNoParam(234,2);
                axisClass = XPathAxis.getInstance(8);
            }
            setNodeType();
            return;
        }

        if((nextToken == 111) || (nextToken == 110)) {
            parseStr.nextToken();

            if(tryAxis(parseStr.getAxisType(), comp)) {
                defaultAxis = false;
                axis = axisClass.getAxisType();
                if(comp != null)
                    comp.reportEventsWithIntParam(103, 0 , axis,0);
                // Axis types 9 and 10 mark the stylesheet through setPrecedingAxis when a
                // stylesheet is present.
                if(axis == 9 || axis == 10) {
                    XSLStylesheet ss = parseStr.getStylesheet();
                    if(ss != null)
                        ss.setPrecedingAxis(true);
                }

                // Inside a pattern only axis types 3 and 2 are accepted; any other explicit axis
                // raises 1013.
                if(isPattern && axisClass.getAxisType() != 3 &&
                   axisClass.getAxisType() != 2)
                    throw new XPathException(1013, new String(parseStr.getExprString()));
                // Move to the node test
                parseStr.nextToken();
            }
            else {
                // Child axis by default
                axisClass = XPathAxis.getInstance(3);
                if(comp != null)
                    comp.reportEventsWithIntParam(103, 0,axisClass.getAxisType(),0);
            }
        } else {
            if(comp != null)
                comp.reportEventsNoParam(118, 1);
            if(comp != null)
                comp.reportEventsNoParam(109, 1);
            return;
        }

        // This remembers which node-kind event was opened, so that it is closed after event 103
        // ends. Events close in the order 103 first, then 105, 115 or 119.
        int axisEvents =0;
        nodeTestType = parseStr.getNodeTest();
        switch(nodeTestType) {
        case -2:
            throw new XPathException(1013, parseStr.getExprString());
        case 400:
            if(comp != null) {
                comp.reportEventsNoParam(209, 0);
                comp.reportEventsWithIntParam(115, 0, axisClass.getAxisType(), 0);
                axisEvents = 115;
            }
            nodeType = 7;
            nextToken = parseStr.nextToken();
            if(nextToken == 109) {
                name = parseStr.getLiteralValue();
                priority = 0.0F;
                nextToken = parseStr.nextToken();
            } else if(nextToken == 118) {
                name = parseStr.getNCName();
                priority = 0.0F;
                nextToken = parseStr.nextToken();
            } else {
                // With no target name, the name is "*", which setNodeType turns into null, so the
                // step matches any target. A literal or NCName target instead gives priority 0.
                priority = -0.5F;
                name = "*";
            }
            if(nextToken != 26)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(209, 1);
            break;
        case 401:
            if(comp != null) {
                comp.reportEventsNoParam(207, 0);
                comp.reportEventsWithIntParam(105, 0, axisClass.getAxisType(), 0);
                axisEvents = 105;
            }
            nodeType = 8;
            priority = -0.5F;
            if(parseStr.nextToken() != 26)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(207, 1);
            break;
        case 402:
            if(comp != null) {
                comp.reportEventsNoParam(212, 0);
                comp.reportEventsWithIntParam(119, 0, axisClass.getAxisType(), 0);
                axisEvents = 119;
            }
            nodeType = 3;
            priority = -0.5F;
            if(parseStr.nextToken() != 26)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(212, 1);
            break;
        case 403:
            if(comp != null)
                comp.reportEventsNoParam(205, 0);
            priority = -0.5F;
            if (parseStr.nextToken() != 26)
                throw new XPathException(1019, ")",parseStr.getCurrentToken());
            anyNode = true;
            if(comp != null)
                comp.reportEventsNoParam(205, 1);
            break;
        case 404:
            // The schema lookups below need a loaded schema. With no schema, schNode stays null
            // and every type or element reference fails with 23056.
            if(!XSLExpr.isXPath20Compatible(parseStr))
                throw new XPathException(1013, parseStr.getExprString());
            if(comp != null)
                comp.reportEventsNoParam(204, 0);
            nodeType = 9;
            if(parseStr.peekToken(117)) {
                int kindTest = parseStr.getKindTest();
                if(kindTest == 405) {
                    nextToken = parseStr.peekToken();
                    if((nextToken == 120) || (nextToken == 119)) {
                        parseStr.nextToken();
                        if(nextToken == 120) {
                            nameSpace = parseStr.getNamespace();
                            name = parseStr.getLocalName();
                        }
                        if(parseStr.peekToken(1)) {
                            if(parseStr.nextToken() != 120)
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
                    // Inside this kind test only kind test 405 or 407 is accepted; anything else
                    // raises 1013.
                    if(kindTest != 407)
                        throw new XPathException(1013, parseStr.getExprString());
                    if(parseStr.nextToken() != 120)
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
            if(parseStr.nextToken() != 26)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(204, 1);
            break;
        case 405:
            if(comp != null)
                comp.reportEventsNoParam(208, 0);
            nodeType = 1;
            nextToken = parseStr.peekToken();
            if(nextToken == 26) {
                priority = -0.5F;
            } else if((nextToken == 120) ||
                      (nextToken == 119)) {
                // Token 119 is consumed without setting a name, so the name stays null and the
                // step matches any element name.
                parseStr.nextToken();
                if(nextToken == 120) {
                    nameSpace = parseStr.getNamespace();
                    name = parseStr.getLocalName();
                }
                if(parseStr.peekToken(1)) {
                    if(!XSLExpr.isXPath20Compatible(parseStr))
                       throw new XPathException(1013, parseStr.getExprString());
                    if(parseStr.nextToken() != 120)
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
            if(parseStr.nextToken() != 26)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(208, 1);
            break;
        case 406:
            if(comp != null)
                comp.reportEventsNoParam(206, 0);
            // An attribute kind test always forces axis 2 and node type 2, overriding any axis
            // parsed before it. The type lookup passes the extra argument 2.
            axisClass = XPathAxis.getInstance(2);
            nodeType = 2;
            nextToken = parseStr.peekToken();
            if((nextToken == 120) ||
               (nextToken == 119)) {
                parseStr.nextToken();
                if(nextToken == 120) {
                    nameSpace = parseStr.getNamespace();
                    name = parseStr.getLocalName();
                }
                if(parseStr.peekToken(1)){
                    if(!XSLExpr.isXPath20Compatible(parseStr))
                        throw new XPathException(1013, parseStr.getExprString());
                    if(parseStr.nextToken() != 120)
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
            if(parseStr.nextToken() != 26)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(206, 1);
            break;
        case 407:
            if(!XSLExpr.isXPath20Compatible(parseStr))
                throw new XPathException(1013, parseStr.getExprString());
            if(comp != null)
                comp.reportEventsNoParam(211, 0);
            nextToken = parseStr.nextToken();
            if(nextToken == 120){
                nameSpace = parseStr.getNamespace();
                name = parseStr.getLocalName();
                XMLSchema schema = parseStr.getXMLSchema();
                if(schema != null){
                    schNode = schema.getElement(nameSpace, name);
                }
                if(schNode == null){
                    throw new XPathException(23056, parseStr.getQName());
                }
            } else
                throw new XPathException(1013, parseStr.getExprString());

            nextToken = parseStr.nextToken();
            if(nextToken != 26)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(211, 1);
            break;
        case 408:
            if(!XSLExpr.isXPath20Compatible(parseStr))
                throw new XPathException(1013, parseStr.getExprString());
            if(comp != null)
                comp.reportEventsNoParam(210, 0);
            nextToken = parseStr.nextToken();
            if(nextToken == 120){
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
            if(nextToken != 26)
                throw new XPathException(1019, ")", parseStr.getCurrentToken());
            if(comp != null)
                comp.reportEventsNoParam(210, 1);
            break;
        // Node tests 450 to 453 consume no further tokens here. Their priorities are -0.5, 0.0,
        // -0.25 and -0.25.
        case 450:
            name = parseStr.getLocalName();
            nameSpace = parseStr.getNamespace();
            priority = -0.5F;
            if(comp != null)
                comp.reportEventsWithIntStringParam(233, 2, nodeTestType, 0,nameSpace,name,null);
            break;
        case 451:
            name = parseStr.getLocalName();
            nameSpace = parseStr.getNamespace();
            priority = 0.0F;
            if(comp != null)
                comp.reportEventsWithStringParam(232, 2, nameSpace,name,null);
            break;
        case 452:
            name = parseStr.getLocalName();
            nameSpace = parseStr.getNamespace();
            priority = -0.25F;
            if(comp != null)
                comp.reportEventsWithIntStringParam(233, 2, nodeTestType, 0,nameSpace,name,null);
            break;
        case 453:
            name = parseStr.getLocalName();
            nameSpace = parseStr.getNamespace();
            priority = -0.25F;
            if(comp != null)
                comp.reportEventsWithIntStringParam(233, 2, nodeTestType, 0,  nameSpace,name,null);
            break;
        default:
            break;
        }
        if(comp != null) {
            comp.reportEventsNoParam(103, 1);
            switch(axisEvents){
                case 105:comp.reportEventsNoParam(axisEvents, 1);
                break;
                case 115:comp.reportEventsNoParam(axisEvents, 1);
                break;
                case 119:comp.reportEventsNoParam(axisEvents, 1);
                break;
                default:
                break;
            }
        }

        // A local name of "xmlns" always gets the xmlns namespace URI, replacing whatever
        // namespace the parser gave. This runs before setNodeType, so the URI is interned too.
        if(name != null){
            if(name.equals("xmlns")){
                nameSpace = "http://www.w3.org/2000/xmlns/";
            }
        }
        // A predicate overrides the node-test priority with 0.5. For example, a name test with
        // priority 0.0 followed by a predicate ends at 0.5.
        if(parseStr.peekToken() == 27) {
            predicates = new XPathPredicate(parseStr);
            priority = 0.5F;
        }

        // This must run after the predicates are parsed, because it calls isSimpleContext and
        // getPositionTest on them. It also turns a "*" name or namespace into null.
        setNodeType();

        if(comp != null)
            comp.reportEventsNoParam(118, 1);
        if(comp != null)
            comp.reportEventsNoParam(109, 1);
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

    @Override
    public int getAnchorType(){
        // -1 means the step is not tied to one node type because it matches any node.
        if(anyNode == false)
            return nodeType;
        else
            return -1;
    }

    @Override
    public void getAnchorName(String[] ref){
        // Only node test 451 fills ref: the namespace goes in ref[0] and the local name in ref[1].
        // Other tests leave the array unchanged.
        if(nodeTestType == 451){
            ref[0]= nameSpace.intern();
            ref[1]= name.intern();
        }
    }

    int getAxisType() {
        return axisClass.getAxisType();
    }

    // Sets the axis for the parsed axis token; returns false if no axis was given.
    private boolean tryAxis(int axisType, XPathCompileEvents comp)
        throws XSLException {

        switch(axisType) {
        case 501:
            axisClass = XPathAxis.getInstance(3);
            if(comp !=null)
                comp.reportEventsWithIntParam(230,2,axisType,0);
            break;
        case 502:
            axisClass = XPathAxis.getInstance(4);
            if(comp !=null)
                comp.reportEventsWithIntParam(230,2,axisType,0);
            break;
        case 503:
            axisClass = XPathAxis.getInstance(2);
            nodeType = 2;
            if(comp !=null)
                comp.reportEventsWithIntParam(230,2,axisType,0);
            break;
        case 504:
            axisClass = XPathAxis.getInstance(11);
            if(comp !=null)
                comp.reportEventsWithIntParam(230,2,axisType,0);
            break;
        case 505:
            axisClass = XPathAxis.getInstance(6);
            if(comp !=null)
                comp.reportEventsWithIntParam(230,2,axisType,0);
            break;
        case 506:
            axisClass = XPathAxis.getInstance(12);
            if(comp !=null)
                comp.reportEventsWithIntParam(230,2,axisType,0);
            break;
        case 507:
            axisClass = XPathAxis.getInstance(8);
            if(comp !=null)
                comp.reportEventsWithIntParam(231,2,axisType,0);
            break;
        case 508:
            axisClass = XPathAxis.getInstance(0);
            if(comp !=null)
                comp.reportEventsWithIntParam(231,2,axisType,0);
            break;
        case 509:
            axisClass = XPathAxis.getInstance(9);
            if(comp !=null)
                comp.reportEventsWithIntParam(231,2,axisType,0);
            break;
        case 510:
            axisClass = XPathAxis.getInstance(5);
            if(comp !=null)
                comp.reportEventsWithIntParam(230,2,axisType,0);
            break;
        case 511:
            axisClass = XPathAxis.getInstance(7);
            if(comp !=null)
                comp.reportEventsWithIntParam(230,2,axisType,0);
            break;
        case 512:
            axisClass = XPathAxis.getInstance(10);
            if(comp !=null)
                comp.reportEventsWithIntParam(231,2,axisType,0);
            break;
        case 513:
            axisClass = XPathAxis.getInstance(1);
            if(comp !=null)
                comp.reportEventsWithIntParam(231,2,axisType,0);
            break;
        default:
            return false;
        }
        return true;
    }

    private void setNodeType()
        throws XSLException, XQException {
        if (axisClass == null)  // no axis was set for this step
            return;

        // A "*" becomes null, which matchQName and checkTypeNSName callers treat as matching any
        // name. Other values are interned.
        nameSpace = ((nameSpace != null) && !nameSpace.equals("*") ? nameSpace.intern() : null);
        name = ((name != null) && !name.equals("*") ? name.intern() : null);

        if (predicates != null) {
            if ((prevSeparator == 6) || isPattern)
                predicates.isSimpleContext();
            predicates.getPositionTest();
        }
    }

    @Override
    public void setEvaluationHints(String hintName, Object hintValue) {
        if(predicates != null)
            return;
        if(!Boolean.TRUE.equals(hintValue))
            return;
        if("value-of".equals(hintName)) {
            firstNodeOnly = true;
        } else if("for-each".equals(hintName)) {
            if(nodeTestType == 451)
                lazyLoad = true;
        }
    }

    // implementation for XSLExpr

    @Override
    void cacheSubExpr() {
    }

    @Override
    boolean canCacheExpr() {
        if (predicates != null)
            return predicates.canCacheExpr();
        return true;
    }

    @Override
    public boolean isRelIndependent() {
        if (predicates != null)
            return predicates.isRelIndependent();
        return true;
    }

    @Override
    public boolean supportIndex() {
        int axis = getAxisType();
        if ((axis == 3) || (axis == 4) ||
            (axis == 5) || (axis == 5)) {
            if (predicates != null)
                return predicates.supportIndex();
            return true;
        } else if (axis == 2) {
            // On axis 2 an index is usable only for a fully named step (both name and namespace
            // non-null) with no predicates.
            if (predicates == null && name != null && nameSpace != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getNormalizedExpr() throws XQException {
        StringBuffer buf = new StringBuffer();

        // Separator 5 writes "/" and any other separator writes "//". For example, separator 5,
        // namespace "urn:a" and name "b" give "/{urn:a}b"; an empty namespace adds no braces.
        if ( prevSeparator == 5) {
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

        context.setCompatibilityFlags(getXSLTVersion(),
                                      isBackwardCompatibilityMode(),
                                      isForwardCompatibilityMode());

        axisType  = axisClass.getAxisType();

        // After separator 6, simple or absent predicates on axis 3 are evaluated in one pass as
        // axis 4. Any other axis first expands the context through axis 5 and then applies its own
        // axis. Axis 3 with non-simple predicates goes through getDescNodeList instead of either
        // rewrite.
        if(prevSeparator == 6) {
            if(((predicates == null) || predicates.isSimpleContext()) &&
               (axisType == 3)) {
                XPathAxis axisObj = XPathAxis.getInstance(4);
                axisObj.getNodeList(this, context);
            } else {
                if(axisType != 3) {
                    XPathAxis axisObj = XPathAxis.getInstance(5);
                    axisObj.getNodeList(null, context);
                    axisClass.getNodeList(this, context);
                } else {
                    XPathAxis.getDescNodeList(this, context);
                }
            }
        } else {
            axisClass.getNodeList(this, context);
        }
    }

    // related to predicates.

    public boolean isDescendantStep() {
        // This is true only for separator 6 followed by axis type 3.
        return ((prevSeparator == 6) &&
                (axisClass.getAxisType() == 3));
    }

    /**
     * anyNode matches everything; a null name or a null namespace matches any value in that part.
     */
    public boolean matchQName(String nsUri, String localName) {
        return (anyNode ||
                (((name == null) || name.equals(localName)) &&
                 ((nameSpace == null) || nameSpace.equals(nsUri))));
    }

    public boolean filter(int pos, TypedAttributes attrSet) {
        // A step without predicates accepts every position.
        if(predicates == null)
            return true;
        return predicates.filter(pos, attrSet);
    }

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
                OXMLSequence ps = context.pushExprValue();
                XPathSequence.getParentList(valueSeq, ps);
                axisClass.getNodeList(this, context);
                XPathSequence.intersectSequence(valueSeq, ps);
                context.popExprValue();
            }
        }
        if(valueSeq.getItemOccurrence() != 0) {
            if(prevSeparator == 5) {
                XPathSequence.getParentList(valueSeq, toSeq);
            }
            else {
                XPathAxis.getAncestor(valueSeq, toSeq, context);
            }
        }
        context.popExprValue();

        // A node is returned only when exactly one parent or ancestor was collected. Zero or
        // several items give null, even though toSeq still holds them.
        if(toSeq.getItemOccurrence() == 1) {
            toSeq.next();
            return XPathSequence.nextNode(toSeq);
        }
        else
            return null;
    }

    /**
     * This maps bnode to the node the previous step must match. Attributes map to their owner
     * element, node type 16 and other nodes to their parent, and node types 9 and 11 to nothing
     * (only when nodeType is 9). A null return means no match.
     */
    XMLNode matchPattern(XSLTContext context, XMLNode bnode, OXMLSequence aNodeSeq)
            throws XSLException, XQException {
        XMLNode rnode = null;
        short nodeType2;
        OXMLSequence valueSeq;

        nodeType2 = bnode.getNodeType();

        switch(nodeType2) {
        case 2:
            if(bnode.checkTypeNSName(nodeType, nameSpace, name)) {
                rnode = (XMLNode)((XMLAttr)bnode).getOwnerElement();
            } else
                return null;
            break;
        case 9:
        case 11:
            if (nodeType != 9) {
                return null;
            }
            break;
        case 16:
            if(!bnode.checkTypeNSName(nodeType, nameSpace, name))
                return null;
            rnode = (XMLNode)bnode.getParentNode();
            break;
        default:
            if (axisClass.getAxisType() == 2) {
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
        // the anchor; anchorCreate then keeps rnode out of the predicate's start sequence. Node
        // type 16 never takes this path.
        if(rnode == null && firstStep && nodeType2 != 16) { // use the first step
            rnode = bnode;
            anchorCreate = true;
        }
        if(predicates != null) {
            if(predicates.isSimpleContext()) {
                if(!predicates.filterNode(bnode, context))
                    return null;
            }
            else {
                // evaluate the step from the parent and check that the node is selected
                valueSeq = context.pushExprValue();
                if(!anchorCreate) {
                    XPathSequence.addNode(valueSeq, rnode);
                }
                axisClass.getNodeList(this,context);
                // now look for bNode in value sequence
                if(XPathSequence.contains(valueSeq, bnode)) {
                    // Separator 5 returns the parent directly. Otherwise the ancestors of bnode
                    // are added to aNodeSeq for the caller to test, and null is returned.
                    if(prevSeparator == 5) {
                        context.popExprValue();
                        return rnode;
                    }
                    XPathAxis.getAncestor(bnode, aNodeSeq);
                }
                context.popExprValue();
                return null;
            }
        }
        // check if the pattern is descendant.
        if(rnode == null)
            return null;
        else if(prevSeparator == 6) {
            XPathAxis.getAncestor(bnode, aNodeSeq);
            return null;
        }
        else
            return rnode;
    }

    /**
     * Returns 1 when both steps use the same axis instance, this step has no predicates, and the
     * names match (or this step matches any node). Returns 0 when the other axis is neither 3 nor
     * 2, or this step has predicates. Otherwise returns -1.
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
     * use. It uses axis 5, matches any node and uses separator 5.
     */
    static final XPathStep DESC_SELF = new XPathStep();

    static {
        DESC_SELF.axisClass = XPathAxis.getInstance(5);
        DESC_SELF.anyNode = true;
        DESC_SELF.nodeTestType = 403;
        DESC_SELF.prevSeparator = 5;
        DESC_SELF.isPattern = false;
    }
}
