/*
 * Represents an XPath union expression as an ordered list of operand expressions, and handles
 * building, evaluating and pattern-matching it. parse reads one IntersectExceptExpr and wraps it
 * in a new instance only when a union token follows; it then adds each further operand and rejects
 * any operand whose type can never be a node. union builds the same shape directly from path
 * expressions. The static queries (caching, index support, position/last flags) combine the
 * answers of all operands. evaluate merges operand results on the runtime context's value stack,
 * and the two matchPattern overloads pick the highest-priority operand that matches.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLTContext;

import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTEND;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTSTART;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_UNION_EXPR;

// -------------------------------------------------------------------------------------
// Classes
// XSLNodeSetExpr  extended from XSLExprBase
//      void setExprVector(FastVector exprVector)
//      FastVector getExprVector()
// -------------------------------------------------------------------------------------

class XSLNodeSetExpr extends XSLExprBase {

    /**
     * Operands in source order; evaluate and getNormalizedExpr read element 0 without checking, so
     * the list must hold at least one XSLExprBase before either is called.
     */
    private FastVector exprVector;

    // -------------------------------------------------------------------------------------
    XSLNodeSetExpr() throws XSLException {
        super();
        // The result is marked as a node sequence before any operand exists; the empty list is
        // filled later by union or parse.
        super.setExprType(NODE_SEQ);
        exprVector = new FastVector();
    }

    // -------------------------------------------------------------------------------------
    FastVector getExprVector() {
        return exprVector;
    }

    // -------------------------------------------------------------------------------------
    void setExprVector(FastVector exprVector) {
        // Stores the given vector itself, not a copy, so changes made through the caller's
        // reference are seen here; every element must be an XSLExprBase because all readers cast
        // to it.
        this.exprVector = exprVector;
    }

    // -------------------------------------------------------------------------------------
    static XSLNodeSetExpr union(PathExpr[] paths) throws XSLException {
        // paths[0] supplies the compatibility flags, so an empty array throws
        // ArrayIndexOutOfBoundsException; paths are appended in array order with none of the
        // node-type checks or priority updates that parse performs.
        int i = 0;
        int size = paths.length;
        XSLNodeSetExpr retExp = new XSLNodeSetExpr();
        retExp.setCompatibilityFlags(paths[0].getXSLTVersion(), paths[0].isBackwardCompatibilityMode(), paths[0].isForwardCompatibilityMode());
        while (i < size) {
            PathExpr next = paths[i++];
            retExp.exprVector.addElement(next);
        }
        return retExp;
    }

    //--------------------------------------------------------------------------------------------------
    static XSLExprBase parse(XSLParseString parseString) throws XSLException, XQException {
        XPathCompileEvents events = parseString.getXPathCompileEvents();

        XSLExprBase lhs = IntersectExceptExpr.parse(parseString);
        // An operand with no union token after it is returned unchanged, so a plain path is never
        // wrapped in a one-element union.
        if (parseString.peekToken() == TK_UNIONOP) {

            XSLNodeSetExpr retExpr;
            if (events != null) {
                // Opens the event for the whole union; its end event is sent after the last
                // operand, and each later operand gets its own start/end pair nested inside.
                events.reportEventsWithBooleanParam(TYPE_UNION_EXPR, EVENTSTART, true, false);
            }

            retExpr = new XSLNodeSetExpr();
            retExpr.setCompatibilityFlags(parseString.getXSLTVersion(), parseString.isBackwardCompatibilityMode(), parseString.isForwardCompatibilityMode());
            retExpr.exprVector.addElement(lhs);

            // An operand whose static type can never be a node fails at compile time with 1038;
            // types that may be nodes pass here and are checked again in evaluate.
            if (!lhs.mayBeExprType(NODEVALUE)) {

                //UnionExpr is supposed to operate only on nodesets
                throw new XPathException(1038);
            }

            // Each further union token adds one more operand to the same list, so a chain of three
            // operands gives one flat three-element union, not nested unions.
            while (parseString.peekToken(TK_UNIONOP)) {

                if (events != null) {
                    events.reportEventsWithBooleanParam(TYPE_UNION_EXPR, EVENTSTART, true, false);
                }
                XSLExprBase next = IntersectExceptExpr.parse(parseString);
                if (!next.mayBeExprType(NODEVALUE)) {
                    throw new XPathException(1038);
                }

                retExpr.exprVector.addElement(next);
                // The union's priority is never lowered here; it rises whenever a later operand
                // has a higher priority, and matchPattern callers compare against it.
                if (retExpr.priority < next.priority) {
                    retExpr.priority = next.priority;
                }
                if (events != null) {
                    events.reportEventsWithBooleanParam(TYPE_UNION_EXPR, EVENTEND, true, false);
                }
            }
            lhs = retExpr;

            // If some operand cannot be cached, the union as a whole cannot be, but every operand
            // that can is still replaced by its cached form.
            if (parseString.isCachingExpr()) {
                if (!retExpr.canCacheExpr()) {
                    retExpr.cacheSubExpr();
                }
            }
            if (events != null) {
                events.reportEventsWithBooleanParam(TYPE_UNION_EXPR, EVENTEND, true, false);
            }
        }
        return lhs;
    }

    // -------------------------------------------------------------------------------------
    void cacheSubExpr() throws XQException {
        // Replaces cacheable operands in place at the same index, so operand order seen by
        // evaluate and getNormalizedExpr is unchanged; other operands stay as they are.
        int i, size = exprVector.size();
        for (i = 0; i < size; i++) // for each sub expression
        {
            XSLExprBase e = (XSLExprBase)exprVector.elementAt(i);
            if (e.canCacheExpr()) {
                XSLExprBase cexpr = e.createCachedExpr();
                exprVector.setElementAt(cexpr, i);
            }
        }
    }

    // -------------------------------------------------------------------------------------
    boolean canCacheExpr() {
        // True only when every operand is cacheable; the scan stops at the first that is not, and
        // an empty list gives true.
        int i, size = exprVector.size();
        for (i = 0; i < size; i++) // for each sub expression
        {
            XSLExprBase e = (XSLExprBase)exprVector.elementAt(i);
            if (!e.canCacheExpr()) {
                return false;
            }
        }
        return true;
    }

    // -------------------------------------------------------------------------------------
    public boolean isRelIndependent() {
        // Same all-operands rule as canCacheExpr: the first operand returning false ends the scan.
        int i, size = exprVector.size();
        for (i = 0; i < size; i++) // for each sub expression
        {
            XSLExprBase e = (XSLExprBase)exprVector.elementAt(i);
            if (!e.isRelIndependent()) {
                return false;
            }
        }
        return true;
    }

    // -------------------------------------------------------------------------------------
    public boolean supportIndex() {
        // True only when every operand supports an index, again stopping at the first false.
        int i, size = exprVector.size();
        for (i = 0; i < size; i++) // for each sub expression
        {
            XSLExprBase e = (XSLExprBase)exprVector.elementAt(i);
            if (!e.supportIndex()) {
                return false;
            }
        }
        return true;
    }

    // -------------------------------------------------------------------------------------
    public String getNormalizedExpr() throws XQException {
        // Joins the operands' normalized forms with TK_UNIONOP between them, so operands
        // normalized to p and q give p, the token, then q; element 0 is read first, so an empty
        // list throws.
        XSLExprBase e = (XSLExprBase)exprVector.elementAt(0);
        StringBuffer sb = new StringBuffer(e.getNormalizedExpr());
        int i, size = exprVector.size();
        for (i = 1; i < size; i++) // for each sub expression
        {
            e = (XSLExprBase)exprVector.elementAt(i);
            sb.append(TK_UNIONOP);
            sb.append(e.getNormalizedExpr());
        }
        return sb.toString();
    }

    // -------------------------------------------------------------------------------------
    int checkPosLastFN() {
        // flag caches the answer: a negative value means not yet computed, and once set it is
        // returned without rescanning. The value is the bitwise OR of the operands' flags, e.g.
        // operand flags 1 and 2 give 3.
        if (flag >= 0) {
            return flag;
        }
        flag = 0;
        int i, size = exprVector.size();
        for (i = 0; i < size; i++) {
            XSLExprBase e = (XSLExprBase)exprVector.elementAt(i);
            flag |= e.checkPosLastFN();
        }
        return flag;
    }

    // -------------------------------------------------------------------------------------
    public void evaluate(XPathRuntimeContext ctx) throws XSLException, XQException {
        // The first operand's result is left on the value stack as the accumulator; each later
        // result is popped and merged into it, so the union ends up as the value the first operand
        // pushed.
        ctx.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(), isForwardCompatibilityMode());
        int i, size = exprVector.size();
        XSLExprBase e = (XSLExprBase)exprVector.elementAt(0);
        e.evaluate(ctx);
        XPathSequence seq = (XPathSequence)ctx.peekExprValue();
        // Error 1038 is raised only when an operand is not statically node-typed and its runtime
        // value is not a node sequence either.
        if (!e.isExprType(NODEVALUE) && !seq.isNodeSequence()) {
            throw new XPathException(1038);
        }
        for (i = 1; i < size; i++) {
            e = (XSLExprBase)exprVector.elementAt(i);
            e.evaluate(ctx);
            XPathSequence xps = (XPathSequence)ctx.popExprValue();
            if (!e.isExprType(NODEVALUE) && !xps.isNodeSequence()) {
                throw new XPathException(1038);
            }
            XPathSequence.mergeSequence(seq, xps);
        }
    }

    // -------------------------------------------------------------------------------------
    public XSLExprBase matchPattern(XMLNode xn, float maxPriority, XSLTContext ctx) throws XSLException, XQException {
        // Only operands with priority above maxPriority are tried, and each match raises
        // maxPriority, so a later operand must be strictly higher to replace the earlier one. With
        // priorities 0.5 and 0.5 and maxPriority -0.5, the first match wins because 0.5 is not
        // above 0.5. Returns the operand itself, or null when none matches.
        XSLExprBase strongestExpr = null;
        int i, size = exprVector.size();
        for (i = 0; i < size; i++) // for each sub expression
        {
            XSLExprBase e = (XSLExprBase)exprVector.elementAt(i);
            float priority = e.getPriority();
            if (priority <= maxPriority) {
                continue;
            }
            XSLExprBase result = e.matchPattern(xn, maxPriority, ctx);
            if (result != null) {
                strongestExpr = e;
                maxPriority = priority;
            }
        }
        return strongestExpr;
    }
        
    //-----------------------------------------------------------------------------------------
    public int matchPattern(XSLExprBase expr, float maxPriority) throws XSLException
    {
        int size = exprVector.size();
        int rval = -1;
        // If @expr is NodeSetExpr, and the @this is a hybrid NodeSetExpr.
        if(expr instanceof XSLNodeSetExpr) {
            XSLNodeSetExpr nsExpr = (XSLNodeSetExpr)expr;
            int allStr = 0, size2 = nsExpr.exprVector.size();

            // Each argument operand's result (1, 0 or -1) is summed; the sum equals the count only
            // if all are 1 and its negative only if all are -1, so results 1, 1, -1 sum to 1 and
            // give 0. An argument with no operands sums to 0 and gives 1.
            for(int i=0;i<size2;i++)
                allStr += matchPattern((XSLExprBase)nsExpr.exprVector.elementAt(i), maxPriority);

            // All are strong
            if(allStr == size2)
                return 1;
            // All are weak
            if(allStr == -1*size2)
                return -1;

            // There are strong and the weak mixed.
            return 0;
        }
        // @this and @expr are ColExpr
        // @this may match only one expr, but any one of them is enough
        // return '1' even that there is more than one matching.
        // 
        for(int i=0;i<size;i++)
        {
            // rval stays -1 unless a stronger operand gives a positive result; a stronger operand's
            // mixed result (0) is returned at once.
            XSLExprBase e = (XSLExprBase)exprVector.elementAt(i);
            float priority = e.getPriority(); 

            // Ok, this is possible, but we only interested in 
            // stronger expression.

            if(priority<=maxPriority)
                continue;
            
            int nextState = e.matchPattern(expr, maxPriority);
            if(nextState==0)
                return 0;

            if(nextState>0)
            {
                rval = nextState;
                // Raising the bar means later operands are consulted only when their priority is
                // strictly higher, as in the node overload.
                maxPriority = priority;
            }
        }

        return rval;
    }


    //-----------------------------------------------------------------------------------------
    public void setPriority(float p) throws XSLException {
        // Every operand and the union itself end with the same priority p, so later matching
        // cannot prefer one operand over another by priority.
        int i, size = exprVector.size();
        for (i = 0; i < size; i++) {
            XSLExprBase e = (XSLExprBase)exprVector.elementAt(i);
            e.setPriority(p);
        }
        priority = p;
    }

}
