/*
 * Parses a run of bracketed XPath predicates and applies them at runtime. The constructor reads
 * each "[expr]" group from the parse string into a list in source order. Most static queries
 * (caching, relation independence, index support, streamability, position and last() use) combine
 * the answers of the individual predicates, and some cache their result in a field. The runtime
 * methods apply the predicates in different ways: to a whole sequence, to one node, to a streamed
 * node with a position counter per predicate, or to a numeric index. Most of them save and restore
 * the context node around evaluation.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTEND;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTFIRED;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTSTART;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_ADD_PREDICATES;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_PREDICATE;

public class XPathPredicate implements XSLExprConstants {
    FastVector predicates;
    /**
     * Fixed from the size of predicates once parsing ends, so the loops below never see later
     * additions.
     */
    int predicateSize;

    /**
     * Cached result of getPositionTest for the first predicate; -1 means not yet computed, so a -1
     * result is recomputed on every call.
     */
    private int position = -1;

    private int simpleCtx = -1;
    /**
     * Cached bitmask from checkPosLastFN; -1 until first computed, and any computed mask is at
     * least 0.
     */
    int flag = -1;

    static final int OTHER_TEST = 0;
    static final int CHILD_VALUE = 1;
    static final int ATTR_VALUE = 2;
    static final int POSITION_TEST = 3;

    //Predicates ::= ("[" PredicateExpr "]")*
    XPathPredicate(XSLParseString p) throws XSLException, XQException {
        XPathCompileEvents compileEvents = p.getXPathCompileEvents();
        // Compile events are only reported when the parse string carries a listener.
        boolean needReport = (compileEvents != null);
        if (needReport)
            compileEvents.reportEventsNoParam(TYPE_PREDICATE, EVENTSTART);
        boolean isPattern = p.isPattern();
        // Predicate bodies are parsed as ordinary expressions even inside a match pattern; the
        // caller's mode is put back after the loop.
        p.setPattern(false); //set non-pattern parsing mode during parsing predicates.

        predicates = new FastVector(5);
        // Consumes consecutive bracket groups: "a[1][@x]" yields two entries, and a step without
        // brackets yields an empty list.
        while (p.peekToken() == TK_LSQBRACE) {
            p.nextToken();
            predicates.addElement(XSLExpr.parse(p));
            // Each predicate must be closed by "]"; any other token raises error 1019 naming the
            // token found.
            if (p.nextToken() != TK_RSQBRACE)
                throw new XPathException(1019, "]", p.getCurrentToken());
        }
        predicateSize = predicates.size();

        p.setPattern(isPattern);

        if (needReport) {
            compileEvents.reportEventsNoParam(TYPE_PREDICATE, EVENTEND);
            // After the end event, fires an add-predicates event carrying the parsed expressions
            // and this object.
            compileEvents.reportEventsWithObjectParam(TYPE_ADD_PREDICATES, EVENTFIRED, null,
                                           compileEvents.makeXSLExprBaseList(predicates), this);
        }
    }

    /**
     * Swaps each cacheable predicate for its cached form in place, leaving the others untouched.
     */
    void cacheSubExpr() throws XQException {
        for (int i = 0; i < predicateSize; i++) {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            if (expr.canCacheExpr())
                predicates.setElementAt(expr.createCachedExpr(), i);
        }
    }

    //A predicate can be cached, if and only if all its sub expr can be cached.
    boolean canCacheExpr() {
        for (int i = 0; i < predicateSize; i++){
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            if (!expr.canCacheExpr())
                return false;
        }

        return true;
    }

    public boolean isRelIndependent() {
        for (int i = 0; i < predicateSize; i++) {
            if (!((XSLExprBase)predicates.elementAt(i)).isRelIndependent())
                return false;
        }

        return true;
    }

    //Is this predicate support access by numeric index?
    public boolean supportIndex() {
        for (int i = 0; i < predicateSize; i++) {
            if (!((XSLExprBase)predicates.elementAt(i)).supportIndex())
                return false;
        }

        return true;
    }
    
    public String getNormalizedExpr() throws XQException {
        StringBuffer value = new StringBuffer();
        for (int i = 0; i < predicateSize; i++) {
            XSLExprBase pred = (XSLExprBase)predicates.elementAt(i);
            value.append('[');
            value.append(pred.getNormalizedExpr());
            value.append(']');
        }
        
        return value.toString();
    }

    /**
     * Result is memoised in simpleCtx. A predicate that may be numeric, such as [2], or that uses
     * position or last() marks the context as not simple and stops the scan. A variable reference
     * or extension function leaves the state undetermined, so this returns false and rescans on
     * the next call. An empty list is simple.
     */
    boolean isSimpleContext() {
      if (simpleCtx == -1) {
        simpleCtx = 0; //1: not simple; 0: simple; -1: undetermined.
        for (int i = 0; i < predicateSize; i++) {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            if (expr.mayBeExprType(NUMERICVALUE) ||
                expr.checkPosLastFN()>0) {
                simpleCtx = 1;
                break;
            }
            if (expr instanceof XPathVarReference || 
                expr instanceof XPathExtFunction) {
                simpleCtx = -1;
                break;
            }
        }
      }

      return (simpleCtx == 0);
    }

    int checkPosLastFN() {
        // With no predicates the mask is 0 and is cached like any other.
        if (flag >= 0)
            return flag;
        int pos = 0;
        for (int i = 0; i < predicateSize; i++) {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            if (expr.mayBeExprType(NUMERICVALUE)) 
                pos |= 1;
            pos |= expr.checkPosLastFN();
        }

        flag = pos;
        return flag;
    }

    /**
     * Returns true only when every predicate is a positive position test or an attribute
     * expression; an empty list counts as streamable.
     */
    boolean isStreamable() {
        for (int i = 0; i < predicateSize; i++) {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            if (expr.getPositionTest() > 0)
                continue;
            if (expr.isAttrExpr())
                continue;
            return false;
        }

        return true;
    }

    //return >0 if [N], N>0 is returned.
    int getPositionTest() {
        if (position != -1)
            return position;

        // Only the first predicate is examined, so at least one predicate must exist.
        XSLExprBase expr = (XSLExprBase)predicates.elementAt(0);
        position = expr.getPositionTest();

        return position;
    }

    //Certain predicates can be filtered only by the attributes value, but need not create NodeRef.
    //In this case, reduce very much object creation.
    //return false if the node is not pass the predicates test
    boolean filter(int position, TypedAttributes attrs) {
        for (int i = 0; i < predicateSize; i++) {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            //If this is position test, only compare the position.
            int pos = expr.getPositionTest(); 
            if (pos != -1) {
                if (position != pos)
                    return false;
            } else {
                //assume expr == "EQ_EXPR(child_expr, STRING)"
                XPathStep child = (XPathStep)expr.leftExpr;
                XPathConstantExpr cons = (XPathConstantExpr)expr.rightExpr;
                boolean hasAttr = false;
                for (int j = 0; j < attrs.getLength(); j++) {
                    String name = attrs.getLocalName(j);
                    String uri = attrs.getURI(j);
                    String value = attrs.getValue(j);
                    if (child.matchQName(uri, name)) {
                        if (!value.equals(XPathItem.getStringValue(cons.getValue())))
                            return false;
                        else {
                            hasAttr = true;
                            break;
                        }
                    }
                }

                if (!hasAttr)
                    return false;
            }
        }

        return true;
    }

    /**
     * Predicates run one after another over the shrinking sequence. Each item gets a 1-based
     * position; a numeric result keeps the item only when it equals that position, and any other
     * result is tested as a boolean. For items a, b, c, the predicate [2] keeps b, and a following
     * [1] then keeps b again.
     */
    void filter(OXMLSequence itr, XPathRuntimeContext ctx) throws XSLException, XQException {
        //use a new buffer to store the value
        OXMLSequence value = ctx.pushExprValue();
        int size = XPathSequence.getLength(itr);
        int oldSize = ctx.setContextSize(size);
        int oldPos = ctx.getContextPosition();
        XMLNode oldContextNode = ctx.getContextNode();

        //each predicate is applied consecutively to the result of the previous one
        for (int i = 0; i < predicateSize; i++) {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            value.reset();
            int pos = 1;
            while (itr.next()) {
                XPathItem node = (XPathItem)itr.getItem();
                // Nodes, and items not marked XPath 2.0 compatible, become the context node; other
                // items become the context item.
                if (node.isNode() || !node.isXPath20Compatible())
                    ctx.setContextNode(node.getNode());
                else
                    ctx.setContextItem(node);
                ctx.setContextPosition(pos);
                expr.evaluate(ctx);
                OXMLSequence evalRes = ctx.popExprValue();
                boolean res = false;
                if (evalRes.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
                    res = (XPathSequence.getNumberValue(evalRes) == pos);
                else
                    res = XPathSequence.getBooleanValue(evalRes);
                if (res) {
                    // Survivors are copied into freshly allocated items rather than kept as
                    // references to the iterator's items.
                    XPathItem tempNode = ctx.allocItem();
                    tempNode.copyItem(node);
                    value.appendItem(tempNode);
                }
                pos++; //inc the position
            }
            // The context size becomes the survivor count, so last() in the next predicate sees
            // the narrowed set.
            ctx.setContextSize(XPathSequence.getLength(value));
            itr.reset();
            // The iterator is emptied and refilled with the survivors, giving the next predicate
            // its input.
            XPathSequence.concatSequence(itr, value);
        }

        //restore context side
        ctx.setContextSize(oldSize);
        ctx.setContextPosition(oldPos);
        ctx.setContextNode(oldContextNode);
        // Discards the buffer pushed at the start, restoring the value stack depth.
        ctx.popExprValue();
  }

    //returns the position given by the last integral numeric predicate, or 0
    int getPosition(XPathRuntimeContext ctx) throws XSLException, XQException {
        // Matched by the pop after the loop.
        ctx.pushExprValue();
        int posPred = 0;

        for (int i = 0; i < predicateSize; i++) {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            int pos = 1;
            expr.evaluate(ctx);
            OXMLSequence evalRes = ctx.popExprValue();
            if (evalRes.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE) &&
                XPathSequence.getNumberValue(evalRes) - (int)XPathSequence.getNumberValue(evalRes) == 0) {
                posPred = (int)XPathSequence.getNumberValue(evalRes);
            }
        }

        ctx.popExprValue();
        return posPred;
    }

    /**
     * All predicates must hold as booleans; evaluation stops at the first false one. A numeric
     * result is converted to a boolean here instead of being compared to a position.
     */
    boolean filterNode(XMLNode node, XPathRuntimeContext ctx) throws XSLException, XQException {
        //Save the context node and restore it afterwards.
        XMLNode oldNode = ctx.getContextNode();
        ctx.setContextNode(node);

        for (int i = 0; i < predicateSize; i++) {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            expr.evaluate(ctx);
            OXMLSequence evalRes = ctx.popExprValue();
            if (!XPathSequence.getBooleanValue(evalRes)) {
                //restore ctx node
                ctx.setContextNode(oldNode);
                return false;
            }
        }
        //restore ctx node
        ctx.setContextNode(oldNode);
        return true;
    }

    boolean filterStreamNode(XMLNode node, int[] pos, XPathRuntimeContext ctx) throws XSLException, XQException {
        XMLNode oldNode = ctx.getContextNode();
        ctx.setContextNode(node);
        
        for (int i = 0; i < predicateSize; i++) {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            if (pos != null) {
                pos[i]++;
                ctx.setContextPosition(pos[i]);
            }
            expr.evaluate(ctx);
            OXMLSequence evalRes = ctx.popExprValue();           
            if (evalRes.isOfType(OXMLSequenceType.NUMERIC_ONE)) {
                // A single numeric result must equal the predicate's counter, or the existing
                // context position when no counters are given.
                if (XPathSequence.getNumberValue(evalRes) - (pos != null ? pos[i] : ctx.getContextPosition()) != 0) {
                    ctx.setContextNode(oldNode);
                    return  false;
                }
            } else if (!XPathSequence.getBooleanValue(evalRes)) {
                ctx.setContextNode(oldNode);
                return false;
            }
        }

        //restore ctx node
        ctx.setContextNode(oldNode);
        return true;
    }

    /**
     * Same position and boolean rules as filterStreamNode, but keyed by a numeric index; the
     * context node is neither changed nor restored.
     */
    boolean filterIndex(long index, int[] pos, XPathRuntimeContext ctx) throws XSLException, XQException {
        ctx.setContextIndex(index);

        for (int i = 0; i < predicateSize; i++) {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            if (pos != null) {
                pos[i]++;
                ctx.setContextPosition(pos[i]);
            }
            expr.evaluate(ctx);
            OXMLSequence evalRes = ctx.popExprValue();           
            if (evalRes.isOfType(OXMLSequenceType.NUMERIC_ONE)) {
                if (XPathSequence.getNumberValue(evalRes) - (pos != null ? pos[i] : ctx.getContextPosition()) != 0) {
                    return  false;
                }
            } else if (!XPathSequence.getBooleanValue(evalRes)) {
                return false;
            }
        }

        return true;
    }
}
