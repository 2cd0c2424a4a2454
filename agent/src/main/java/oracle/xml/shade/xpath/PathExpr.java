/*
 * Compiles and runs an XPath path expression: an optional leading filter expression followed by a
 * vector of steps separated by '/' or '//'. The static parse method reads the filter and builds
 * the step list through the parsing constructor. It may then swap that list through the
 * stylesheet's path table and rewrite it relative to the enclosing instruction's context path. At
 * run time evaluate feeds the filter's result, or the context node, through each entry on the
 * runtime context's value stack, while streamingEvaluate and evaluateBinary instead chain one
 * sequence object per step. The two matchPattern methods test XSLT patterns by walking the steps
 * from last to first.
 */
package oracle.xml.shade.xpath;

import java.util.ArrayList;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.scalable.BinaryNav;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.XMLCompatible;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLConstants;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLNode;
import oracle.xml.shade.xslt.XSLStylesheet;
import oracle.xml.shade.xslt.XSLTContext;

import org.w3c.shade.dom.Node;

import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTEND;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTFIRED;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTSTART;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_ABSOLUTE_LOCATION_PATH;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_ADD_STEPS;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_PATH_EXPR;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_RELATIVE_LOCATION_PATH;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_RELATIVE_PATH_EXPR;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_UNION_EXPR;

public class PathExpr extends XSLExprBase
{
  /**
   * Primary expression evaluated before the first step; null when the path starts with a step, '/'
   * or '//'.
   */
  XSLExprBase filter;
  /**
   * True only for a path that began with a single '/', so pattern matching then requires the
   * source root to be among the final candidates.
   */
  private boolean matchroot = false;
  /**
   * True when the path began with '/' or '//'; evaluation then starts from the source root instead
   * of the context node.
   */
  boolean root = false;
  private FastVector stepVector;
  /**
   * Step list after path-table replacement; parse sets it either to the current steps or, when
   * stepVector is put back to the parsed snapshot, to the replaced ones. convertAbs2Rel reads it
   * from the context path as the prefix to strip.
   */
  private FastVector expandedStepVector; // expanded pathexpr 
  /**
   * Two-slot array filled from the last step's getAnchorName and copied out by
   * getAnchorName(String[]).
   */
  private String[] anchorName;
  private int valid = -1;
  /**
   * -1 until set; 1 after a leading '/', then overwritten by the last step's anchor type when the
   * path ends in an axis step.
   */
  int anchorType = -1;

  /**
   * Set by convertAbs2Rel; true when the steps were made relative to the context path or the
   * context path had no expanded steps.
   */
  private boolean relative = false;

  /**
   * Copies the step references into a new vector of the same size, so adding or removing entries
   * does not touch the source; the steps themselves are shared.
   */
  private static FastVector clone(FastVector q) {
    int qsize = q.size();
    
    FastVector xq = new FastVector(qsize);
    
    for (int i=0; i<qsize; i++)
      xq.addElement((XPathStep)q.elementAt(i));
    return xq;
  }

  /**
   * When useSteps is false the clone has no step vectors and the caller must set them; the filter
   * object and the anchorName array are shared with this instance.
   */
  PathExpr clone(boolean useSteps) {
    PathExpr pathExpr = new PathExpr();
    pathExpr.filter = filter;
    pathExpr.root = root;
    pathExpr.matchroot = matchroot;
    if (useSteps) {
      pathExpr.stepVector = clone(stepVector);
      pathExpr.expandedStepVector = clone(expandedStepVector);
    }
    pathExpr.anchorName = anchorName;
    pathExpr.anchorType = anchorType;
    super.clone(pathExpr, useSteps);
    return pathExpr;
  }
  void setRelative(boolean flag) {
    relative = flag;
  } 
  boolean useRelative() {
    return relative;
  }

  PathExpr() {
  }

  // separator tokens: 5 is '/', 6 is '//'
  PathExpr(XSLParseString exprStr, XSLExprBase filter) throws XSLException, XQException {
    // The caller has already consumed the filter, if any, so the next token is the separator after
    // it. Each step is parsed knowing the separator before it, tracked in previousSep.
    XPathCompileEvents compileEvents = exprStr.getXPathCompileEvents();
    int xsltVersion = exprStr.getXSLTVersion();
    ArrayList lastComponent = null;

    if (compileEvents != null) {
      compileEvents.reportEventsNoParam(TYPE_PATH_EXPR, EVENTSTART);
    }
    stepVector = new FastVector();
    anchorName = new String[2];

    int previousSep;
    boolean addmatchroot = false;
    int peek = exprStr.peekToken();
    previousSep = TK_SLASH;
    super.setExprType(NODE_SEQ);
    this.filter = filter;
    // With a filter, the separator that follows it is consumed and recorded; without one, a
    // leading '/' or '//' marks the path absolute, and a relative path keeps TK_SLASH as its
    // implied separator.
    if (this.filter != null) {
      previousSep = peek;
      exprStr.nextToken();
    } else {
      // A single '/' also sets matchroot and anchorType 1; addmatchroot lets a bare '/' with no
      // following step be accepted below.
      if (peek == TK_SLASH) {
        root = true;
        matchroot = true;
        previousSep = TK_SLASH;
        exprStr.nextToken();
        addmatchroot = true;
        anchorType = 1;
      } else  if (peek == TK_SLASHSLASH)
      {
        root = true;
        previousSep = TK_SLASHSLASH;
        exprStr.nextToken();
      }
    }
    if (compileEvents != null) {
      if (root) {
        compileEvents.reportEventsNoParam(TYPE_ABSOLUTE_LOCATION_PATH, EVENTSTART);
      } else {
        compileEvents.reportEventsNoParam(TYPE_RELATIVE_PATH_EXPR, EVENTSTART);
        compileEvents.reportEventsNoParam(TYPE_RELATIVE_LOCATION_PATH, EVENTSTART);
      }
    }

    XSLExprBase e = null;
    // In XSLT 2.0 expressions, but not patterns, a step may be any filter expression, so that is
    // tried first; otherwise only an axis step is accepted.
    if (xsltVersion == XSLConstants.V20 && !exprStr.isPattern()) {
      e = XPathFilterExpr.parse(exprStr);
    }
    if (e == null) {
      e = XPathStep.parseAxisStep(exprStr, previousSep);
    }

    if (compileEvents != null && e instanceof XPathStep) {
      lastComponent = compileEvents.addXPathStep((XPathStep)e);
    }

    // A missing first step raises error 1013 unless the path was a lone '/'. A lone '/' closes its
    // compile events and returns with an empty step vector, skipping the anchor and ordering setup
    // below.
    if (e == null) {
      if (!addmatchroot) {
        throw new XPathException(1013, new String(exprStr.getExprString()));
      } else {
        if (compileEvents != null) {
          if (root) {
            compileEvents.reportEventsNoParam(TYPE_ABSOLUTE_LOCATION_PATH, EVENTEND);
          } else {
            compileEvents.reportEventsNoParam(TYPE_RELATIVE_PATH_EXPR, EVENTEND);
            compileEvents.reportEventsNoParam(TYPE_RELATIVE_LOCATION_PATH, EVENTEND);
          }
          compileEvents.reportEventsNoParam(TYPE_PATH_EXPR, EVENTEND);
        }
        return;
      }
    }

    // In a pattern, the first step is marked as such unless the pattern starts at root. A step
    // with node type DOCUMENT_NODE on its default axis is given the SELF axis.
    if (exprStr.isPattern() && e instanceof XPathStep) {
      XPathStep step = (XPathStep)e;
      if (!matchroot) {
        step.firstStep = true;
      }
      if (step.nodeType == Node.DOCUMENT_NODE && step.defaultAxis) {
        step.axisClass = XPathAxis.getInstance(XPathAxis.SELF);
      }
    }
    // A non-step after '//' becomes a descendant-or-self step followed by the expression. A bare
    // context item without predicates adds nothing beyond that step, so it is omitted: '//.'
    // stores only DESC_SELF.
    if (!(e instanceof XPathStep) && previousSep != TK_SLASH) {
      stepVector.addElement(XPathStep.DESC_SELF);
      if (!(e instanceof XPathContextItemExpr) || e.predicates != null)
        stepVector.addElement(e);
    } else {
      stepVector.addElement(e);
    }
    // Only a relative path with no filter and a single step keeps that step's priority; a filter,
    // a root, or any further step (set in the loop) gives DEFPOSPRIORITY.
    if (this.filter == null && !root) {
      priority = e.priority;
    } else {
      priority = DEFPOSPRIORITY;
    }
    peek = exprStr.peekToken();
    // Each further separator is consumed and the next step parsed with it; a separator not
    // followed by a step raises error 1013.
    while (peek == TK_SLASH || peek == TK_SLASHSLASH) {
      previousSep = peek;
      exprStr.nextToken();
      e = null;

      if (xsltVersion == XSLConstants.V20 && !exprStr.isPattern()) {
        e = XPathFilterExpr.parse(exprStr);
      }
      if (e == null) {
        e = XPathStep.parseAxisStep(exprStr, previousSep);
      }
      if (e == null) {
        throw new XPathException(1013, new String(exprStr.getExprString()));
      }
      if (compileEvents != null && e instanceof XPathStep) {
        lastComponent = compileEvents.addXPathStep((XPathStep)e);
      }
      if (!(e instanceof XPathStep) && previousSep != TK_SLASH) {
        stepVector.addElement(XPathStep.DESC_SELF);
        if (!(e instanceof XPathContextItemExpr) || e.predicates != null)
          stepVector.addElement(e);
      } else {
        stepVector.addElement(e);
      }
      priority = DEFPOSPRIORITY;
      peek = exprStr.peekToken();
    }

    // The anchor comes from the last entry only when it is an axis step; otherwise the value from
    // a leading '/' or the -1 default remains, and anchorName keeps empty slots.
    if (e instanceof XPathStep) {
      XPathStep lastStep = (XPathStep)e;
      anchorType = lastStep.getAnchorType();
      lastStep.getAnchorName(anchorName);
    }

    if (compileEvents != null) {
      if (root) {
        compileEvents.reportEventsNoParam(TYPE_ABSOLUTE_LOCATION_PATH, EVENTEND);
      } else {
        compileEvents.reportEventsNoParam(TYPE_RELATIVE_PATH_EXPR, EVENTEND);
        compileEvents.reportEventsNoParam(TYPE_RELATIVE_LOCATION_PATH, EVENTEND);
      }
      compileEvents.reportEventsNoParam(TYPE_PATH_EXPR, EVENTEND);
      compileEvents.reportEventsWithObjectParam(TYPE_ADD_STEPS, EVENTFIRED, this, lastComponent, null);
    }

    // Once a step on the ancestor, ancestor-or-self, descendant or descendant-or-self axis, a step
    // after '//', or a filter expression has been seen, later results may be out of document
    // order. Any later CHILD step is then flagged to merge
    // its results. A filter other than a context item makes the path unordered from the start.
    boolean exprUnorder = false;

    if (this.filter != null && !(this.filter instanceof XPathContextItemExpr)) { 
      exprUnorder = true; 
    }

    if (stepVector != null) {
      XSLExprBase step;
      int size = stepVector.size();
      for (int i = 0; i < size; i++) {
        step = (XSLExprBase)stepVector.elementAt(i);
        if (step instanceof XPathStep) {
          XPathStep tmpStep = (XPathStep)step;
          int axis = tmpStep.getAxisType();
          // For example in 'a//b/c', b follows '//', so c, a CHILD step, gets needMerge; in
          // 'a/b/c' nothing is flagged.
          if (axis == XPathAxis.ANCESTOR ||  
              axis == XPathAxis.ANCESTOR_SELF ||
              axis == XPathAxis.DESCENDANT ||
              axis == XPathAxis.DESC_SELF ||
              tmpStep.prevSeparator == TK_SLASHSLASH) {
            // following steps may leave document order
            exprUnorder = true;
          } else {
            if (exprUnorder && axis == XPathAxis.CHILD) {
              tmpStep.needMerge = true;
            }
          }
        } else if (step instanceof XPathFilterExpr) {
          // possibly reverse eg, last()[1]
          exprUnorder = true;
        }
      }
    }
  }

  void setStepVector(FastVector qs) {
    stepVector = qs;
  }

  FastVector getStepVector() {
    return stepVector;
  }

  // resolve abs path
  void setExpandedStepVector(FastVector qs) {
    expandedStepVector = qs;
  }

  FastVector getExpandedStepVector() {
    return expandedStepVector;
  }

  /**
   * Entry point for a path: a filter expression alone is returned unless a separator follows it.
   * The result may be the parsed path, a replacement from the path table, or a node-set expression
   * holding several paths.
   */
  static XSLExprBase parse(XSLParseString xslStr) throws XSLException, XQException {
    XSLExprBase e = XPathFilterExpr.parse(xslStr);
    XSLStylesheet stylesheet = null;
  	XMLPathTable pathTable = null;
    PathExpr pathExpr = null;  // abs path
    XSLNodeSetExpr nodeSetExpr = null;  // rel path to nodeset or abs path to nodeset  
    if (e != null) {
      // A filter whose expression type shares no bits with this mask is returned at once with
      // priority 0.5, even if a separator follows.
      if ((e.exprType & 0xa00000) <= 0) {
        e.setPriority(0.5f);
        return e;
      }
      int peek = xslStr.peekToken();
      if (peek != TK_SLASH && peek != TK_SLASHSLASH)
        return e;
    }
    
    // parsing pathexpr
    XPathCompileEvents compileEvents = xslStr.getXPathCompileEvents();
    
    if (compileEvents != null) {
      compileEvents.reportEventsNoParam(TYPE_PATH_EXPR, EVENTSTART);
    }
    
    pathExpr = new PathExpr(xslStr, e);
    pathExpr.setCompatibilityFlags(xslStr.getXSLTVersion(), xslStr.isBackwardCompatibilityMode(), xslStr.isForwardCompatibilityMode());
    stylesheet = xslStr.getStylesheet();
    // The path table comes from the stylesheet or, outside XSLT, from a JXPathContext namespace
    // resolver; with neither, the parsed path is returned without expanded steps.
    if ( stylesheet != null)
        pathTable = stylesheet.getXMLPathTable();
    else {
      if ((xslStr.nsr != null) && (xslStr.nsr instanceof JXPathContext) )
        pathTable = ((JXPathContext)(JXPathContext)xslStr.nsr).getXMLPathTable();
    }
    if (pathTable != null) {
      // The parsed steps are snapshotted before the table lookup so they can be compared with, and
      // later put back over, the replacement.
      FastVector stepvector = clone(pathExpr.stepVector); 
      e = pathTable.getReplacePath(pathExpr);
      e.setCompatibilityFlags(xslStr.getXSLTVersion(), xslStr.isBackwardCompatibilityMode(), xslStr.isForwardCompatibilityMode());
      if (e instanceof PathExpr) {
        PathExpr res = (PathExpr)e;
        // An equal step vector means the table changed nothing: the expanded steps are the parsed
        // ones and no relative rewriting is attempted.
        if (stepvector.equals(res.getStepVector())) {
          pathExpr.expandedStepVector = pathExpr.stepVector; 
          if (compileEvents != null) {
            compileEvents.reportEventsNoParam(TYPE_PATH_EXPR, EVENTEND);
          }
          return pathExpr;
        }
        else
          pathExpr = res;
        
      } else if ( e instanceof XSLNodeSetExpr) {
        nodeSetExpr = (XSLNodeSetExpr)e;
        pathExpr = null;
      }
      
      // Without an enclosing XSL node there is no context path, so the replacement's own steps
      // become its expanded steps.
      XSLNode xslnode = xslStr.getXSLNode();
      if (xslnode == null) {
        if (pathExpr != null) {
          pathExpr.expandedStepVector = pathExpr.stepVector; 
          if (compileEvents != null) {
            compileEvents.reportEventsNoParam(TYPE_PATH_EXPR, EVENTEND);
          }
          return pathExpr;
        }
        
        // Every member of a node-set replacement is cast to PathExpr and given its own steps as
        // expanded steps.
        if (nodeSetExpr != null) {
          int size = ((XSLNodeSetExpr)e).getExprVector().size(); 
          for (int i=0; i<size; i++) {
            pathExpr = (PathExpr)((XSLNodeSetExpr)e).getExprVector().elementAt(i); 
            pathExpr.expandedStepVector = pathExpr.stepVector; 
          }
          if (compileEvents != null) {
            compileEvents.reportEventsWithBooleanParam(TYPE_UNION_EXPR, EVENTEND, true, false); 
          }
          return e;
        }
      } else {
        // The parent context expression of the XSL node is the path the replacement is rewritten
        // against.
        XSLExprBase ctx = xslnode.getParentCtxExpr(); 
        if (pathExpr != null) {
          pathExpr = pathExpr.convertAbs2Rel(ctx);
          // When the replacement starts with the context path's expanded steps, only the remainder
          // is kept in both vectors: context /a/b and replacement /a/b/c leave [c]. Otherwise the
          // replacement's steps become the expanded steps and stepVector reverts to the parsed
          // snapshot.
          if (pathExpr.useRelative()) {
            pathExpr.expandedStepVector = pathExpr.stepVector; 
            if (compileEvents != null) {
              compileEvents.reportEventsNoParam(TYPE_PATH_EXPR, EVENTEND);
            }
            return pathExpr;
          } else { 
            pathExpr.expandedStepVector = pathExpr.stepVector;   
            pathExpr.setStepVector(stepvector);  
            if (compileEvents != null) {
              compileEvents.reportEventsNoParam(TYPE_PATH_EXPR, EVENTEND);
            }
            return pathExpr;
          }
        }
        else { 
          if (nodeSetExpr != null) {
            // Each member is handled like the single-path case above; members that are not made
            // relative all receive the same snapshot of this path's parsed steps.
            FastVector resvector = nodeSetExpr.getExprVector();
            for (int i=0; i<resvector.size(); i++) {
                PathExpr aexpr = (PathExpr)resvector.elementAt(i); 
                
                aexpr = aexpr.convertAbs2Rel(ctx);      
                if (aexpr.useRelative()) { 
                  aexpr.expandedStepVector = aexpr.stepVector; 
                  resvector.setElementAt(aexpr, i);
                } else { 
                  aexpr = (PathExpr)resvector.elementAt(i);
                  aexpr.expandedStepVector = aexpr.stepVector; 
                  aexpr.setStepVector(stepvector);  
                }
            }
            ((XSLNodeSetExpr)e).setExprVector(resvector);
            if (compileEvents != null) {
              compileEvents.reportEventsWithBooleanParam(TYPE_UNION_EXPR, EVENTEND, true, false); 
            }
            return e;
          } 
        }
      }
    }
    
    if (compileEvents != null) {
      compileEvents.reportEventsNoParam(TYPE_PATH_EXPR, EVENTEND);
    }
    
    return pathExpr;
  }

  /**
   * Streamable only if there is no filter other than a context item and every entry is a plain step
   * on the CHILD, ATTRIBUTE or SELF axis. At most one step may follow '//', and that step may not
   * carry a predicate that sets flags. No step may set bit 0x2.
   */
  public boolean isStreamable() {
    if ((filter != null) && !(filter instanceof XPathContextItemExpr)) {
      return false;
    }

    int npaths = stepVector.size();
    boolean hasDesc = false;

    for (int i = 0; i < npaths; i++) {
      if (!(stepVector.elementAt(i) instanceof XPathStep)) {
        return false;
      }

      XPathStep pathStep = (XPathStep)stepVector.elementAt(i);
      int axisType = pathStep.getAxisType();
      int flags = 0;
      XPathPredicate predi = pathStep.predicates;

      if (predi != null) {
        flags = predi.checkPosLastFN();
      }

      // For example 'a//b/c' passes, while 'a//b//c' fails at c because a second '//' is seen.
      if (pathStep.prevSeparator == TK_SLASHSLASH) {
        if (hasDesc || (flags > 0)) {
          return false;
        }
        hasDesc = true;
      }

      if ((axisType != XPathAxis.CHILD) && (axisType != XPathAxis.ATTRIBUTE) && 
          (axisType != XPathAxis.SELF)) {
        return false;
      }
      if ((flags & 0x2) > 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns a new list holding the same step objects, so callers can change the list without
   * touching stepVector.
   */
  public ArrayList getStepList() {
    ArrayList al = new ArrayList(stepVector.size());

    for (int idx = 0; idx < stepVector.size(); idx++) {
      al.add(stepVector.elementAt(idx));
    }
    return al;
  }

  public int getAnchorType() {
    return anchorType;
  }

  /**
   * The caller's array must have at least two slots; both are overwritten.
   */
  public void getAnchorName(String [] an) {
    an[0] = anchorName[0];
    an[1] = anchorName[1];
  }
  
  /**
   * Hints go only to the last entry, and only when it is an axis step; an empty path ignores them.
   */
  public void setEvaluationHints(String hintstr, Object hintobj) {
    int size = stepVector.size();
    
    if (size != 0 && (XSLExprBase)stepVector.elementAt(size-1) instanceof XPathStep ) 
      ((XPathStep)stepVector.elementAt(size-1)).setEvaluationHints(hintstr, hintobj);
  }

  /**
   * The result is cached in flag, where a negative value means not yet computed; only the filter
   * contributes, so the steps' predicates are not counted here.
   */
  int checkPosLastFN() {
    if (flag >= 0) {
      return flag;
    }
    flag = 0;
    if (filter != null) {
      flag |= filter.checkPosLastFN();
    }
    return flag;
  }

  /**
   * Replaces the filter with its cached form when the filter allows caching; steps are left
   * unchanged.
   */
  void cacheSubExpr() throws XQException {
    if (filter != null) {
      if (filter.canCacheExpr())  {
        filter = filter.createCachedExpr();
      }
    }
  }

  /**
   * True only when the filter, if present, and every entry of stepVector report true.
   */
  public boolean isRelIndependent() {
    if (filter != null && !filter.isRelIndependent()) {
      return false;
    }

    int size = stepVector.size();

    for (int i = 0; i < size; i++) {
      XSLExprBase tmpStep = (XSLExprBase)stepVector.elementAt(i);

      if (!tmpStep.isRelIndependent()) {
        return false;
      }
    }
    return true;
  }

  /**
   * A relative path with no filter depends on the context node and is never cacheable; otherwise
   * the filter, if any, and every step must allow caching.
   */
  boolean canCacheExpr() {
    if (filter != null) {
      if (!filter.canCacheExpr()) {
        return false;
      }
    }
    else if (!root) {
      return false;
    }

    int size = stepVector.size();

    for (int i = 0; i < size; i++) {
      XSLExprBase tmpStep = (XSLExprBase)stepVector.elementAt(i);

      if (!tmpStep.canCacheExpr()) {
        return false;
      }
    }
    return true;
  }

  /**
   * True only when the filter, if present, and every entry of stepVector support an index.
   */
  public boolean supportIndex() {
    if (filter != null && !filter.supportIndex()) {
      return false;
    }

    int size = stepVector.size();

    for (int i = 0; i < size; i++) {
      XSLExprBase tmpStep = (XSLExprBase)stepVector.elementAt(i);
      if (!tmpStep.supportIndex()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Concatenates the filter's and each step's normalized text; this method inserts no separators
   * of its own.
   */
  public String getNormalizedExpr() throws XQException {
    StringBuffer exprBuffer = new StringBuffer(); 
    if (filter != null) exprBuffer.append(filter.getNormalizedExpr());
    int size = stepVector.size();
    for (int i = 0; i < size; i ++) {
      XSLExprBase step = (XSLExprBase)stepVector.elementAt(i);
      exprBuffer.append(step.getNormalizedExpr());
    }
    return exprBuffer.toString();
  }

  /**
   * Works on the runtime context's value stack: the filter's result, or a new sequence holding the
   * context node or its source root, is pushed, and each entry then works on the top of the stack.
   * Binary-form contexts (form 2) go to evaluateBinary instead.
   */
  public void evaluate(XPathRuntimeContext ctx) throws XSLException, XQException {
    ctx.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(), isForwardCompatibilityMode());
    if (ctx.getCtxForm() == 2) {
      evaluateBinary(ctx);
      return;
    }

    int pos = 1;
    boolean isNodeSeq = true;
    XMLNode contextNode;
    // Context node and position are saved because non-step entries overwrite them for each input
    // item; they are restored at the end.
    XMLNode saveContextNode = ctx.getContextNode();
    int saveContextPos = ctx.getContextPosition();
    OXMLSequence srcSeq = null;

    contextNode = saveContextNode;
    if (filter != null) {
      filter.evaluate(ctx);
    } else {
      // new the source input
      srcSeq = ctx.pushExprValue();
      if (root) {
        contextNode = ctx.getSrcRoot(contextNode); 
      }
      XPathSequence.addNode(srcSeq, contextNode);
    }

    int size = stepVector.size();
    XSLExprBase eval = null;

    for (int i = 0; i < size; i++) {
      if ((eval = (XSLExprBase)stepVector.elementAt(i)) instanceof XPathStep) {
        eval.evaluate(ctx);
      } else {
        // A non-step entry is evaluated once per node of the previous result, with that node as
        // context and positions counted from 1. The first result stays on the stack as the
        // accumulator; each later one is popped and merged into it, so three input nodes give one
        // kept result and two merges.
        OXMLSequence previous = ctx.peekExprValue();
        pos = 1;
        isNodeSeq = true;
        boolean ispositive = false;
        while(previous.next()) {
          ispositive = true;
          ctx.setContextNode(XPathSequence.nextNode(previous));
          ctx.setContextPosition(pos);

          eval.evaluate(ctx);

          // Atomic results are allowed only from the last entry (error 23055 otherwise), and node
          // and atomic results may not mix across input nodes (error 23054).
          if (pos == 1)
          {
            isNodeSeq = ((XPathSequence)ctx.peekExprValue()).isNodeSequence();
            if (!isNodeSeq && (i < size -1))
              throw new XPathException(23055, "");
          } else {
            XPathSequence stepSeq = (XPathSequence)ctx.popExprValue();
            XPathSequence curr = (XPathSequence)ctx.peekExprValue();

            if (stepSeq.isNodeSequence()) {
              if (isNodeSeq) {
                XPathSequence.mergeSequence(curr, stepSeq);
              } else {
                throw new XPathException(23054, "");
              }
            } else { 
              if (i < size -1) {
                throw new XPathException(23055, "");
              } else if (isNodeSeq) {
                throw new XPathException(23054, "");
              } else {
                // Atomic items are copied one by one onto the accumulator.
                while (stepSeq.next()) {
                  XPathItem item = ((XPathItem)stepSeq.getItem()).copy();
                  curr.appendItem(item);
                }
              }
            }
          }
          pos ++;
        }
        // With no input nodes nothing was pushed, so the empty previous sequence stays as the
        // result; otherwise the accumulator is popped and passed with the rewound previous
        // sequence to concatSequence.
        if (ispositive) {
          previous.reset();
          XPathSequence.concatSequence(previous, ctx.popExprValue());
        }
      }
      srcSeq = ctx.peekExprValue();

      // With the XMLCompatible switch off, the result is put into document order after every step
      // on a non-forward axis; with it on, only the last entry is checked, once after the loop.
      if (!XMLCompatible.useBuggyBehavior(11935596)) {
        if (eval != null && (eval instanceof XPathStep)) {
          XPathAxis axis = ((XPathStep)eval).axisClass;
          if (axis != null && axis.isForward() == false) {
            XPathSequence.makeDocOrder(srcSeq);
          }
        }
      }
      // With an XPath context that has exceptions enabled, an empty result after entry i records
      // an error describing the path up to that step.
      if ((ctx.getXPathContext() != null) && (ctx.getEnableException())) {
        if (XPathSequence.getLength(ctx.peekExprValue()) == 0) {
          ctx.getXPathContext().setError(getError(i));
        }
      }
    }
    if (XMLCompatible.useBuggyBehavior(11935596)) {
      if (eval != null && (eval instanceof XPathStep)) {
        XPathAxis axis = ((XPathStep)eval).axisClass;
        if (axis != null && axis.isForward() == false) {
          XPathSequence.makeDocOrder(srcSeq);
        }
      }
    }

    ctx.setContextNode(saveContextNode);
    ctx.setContextPosition(saveContextPos);
  }

  // optimized for streamability
  public void streamingEvaluate(XPathRuntimeContext ctx) throws XSLException, XQException {
    int size = stepVector.size();
    XMLNode contextNode = ctx.getContextNode();

    if (root) {
      contextNode = ctx.getSrcRoot(contextNode);
    }

    // Pushes a sequence whose streamResult is the last link of a chain of StreamNodeSequence
    // objects, one per kept step, headed by one built on the context node or source root.
    XPathSequence srcSeq = (XPathSequence)ctx.pushExprValue();

    StreamNodeSequence streamResult = (StreamNodeSequence)ctx.getStreamValue(this);
    StreamNodeSequence endStep = null;
    boolean newStream = true;

    // A chain cached for this expression is reused, reset to the new context node, only when it
    // has finished; a busy cached chain is left alone and a new chain is built without being
    // cached.
    if (streamResult != null) {
      newStream = false;
      if (streamResult.isDone()) {
        streamResult.reset(contextNode);
      } else {
        streamResult = null;
      } 
    }
    if (streamResult == null) {
      streamResult = new StreamNodeSequence(null, ctx, null, contextNode);

      endStep = streamResult;
      for (int i = 0; i < size; i++) {
        XPathStep pathStep = (XPathStep)stepVector.elementAt(i);
        // A SELF step after '/' without predicates is left out of the chain, and the node
        // before it passes straight through.
        if (pathStep.getAxisType() != XPathAxis.SELF || 
            pathStep.prevSeparator == TK_SLASHSLASH || 
            pathStep.predicates != null) {
          endStep = new StreamNodeSequence(pathStep, ctx, endStep, null); 
        }
      }
      // the last step of the chain is cached and returned
      streamResult = endStep;
      if (newStream) {
        ctx.saveStreamValue(this, streamResult);
      }
    } 
    srcSeq.streamResult = streamResult;
    srcSeq.started = true;
  }

  /**
   * Builds the same chain as streamingEvaluate from BinarySequence objects, but never caches it.
   * The navigator is moved to the document node for an absolute path, or to the context index
   * otherwise, and only the head carries that index.
   */
  public void evaluateBinary(XPathRuntimeContext ctx) throws XSLException, XQException {
    int size = stepVector.size();
    BinaryNav nav = ctx.getBinaryNav();
    long contextIndex = ctx.getContextIndex();
    if (root) {
      // Got root node
      nav.document();
      contextIndex = nav.getCurrentIndex();
    } else {
      nav.seekToIndex(contextIndex);
    }
    XPathSequence srcSeq = (XPathSequence)ctx.pushExprValue();
    BinarySequence endStep = new BinarySequence(null, ctx, null, contextIndex);

    BinarySequence tmp = endStep;
    for (int i = 0; i < size; i++) {
      XPathStep pathStep = (XPathStep)stepVector.elementAt(i);
      if ((pathStep.getAxisType() != XPathAxis.SELF) || 
        (pathStep.prevSeparator == TK_SLASHSLASH) || 
        (pathStep.predicates != null)) {
        endStep = new BinarySequence(pathStep, ctx, tmp, -2l); // invalid context index
        tmp = endStep; 
      }
    }
    srcSeq.streamResult = endStep;
    srcSeq.started = true;
  }

  public void setPriority(float priority) throws XSLException {

    this.priority = priority;
  }

  // for XSLT
  public XSLExprBase matchPattern(XMLNode node, float priority, XSLTContext ctx) throws XSLException, XQException {
    // Steps are tried from last to first, each taking the current candidate node or, after a step
    // returned null, the candidate sequence. A null return means the step's candidates were
    // written to tmpSeq, which then becomes curSeq.
    OXMLSequence curSeq = ctx.getCurNodeList();
    OXMLSequence tmpSeq = ctx.getAltNodeList();
    XMLNode curnode = node;
    int size = stepVector.size();
    curSeq.reset();

    for (int i = size-1; i >= 0; i--) {
      XSLExprBase xstep = (XSLExprBase)stepVector.elementAt(i);
      XPathStep step = null;
      // Any non-step entry makes the pattern unmatchable here.
      if (xstep instanceof XPathStep) {
        step = (XPathStep)xstep;
      } else {
        return null;
      }
      tmpSeq.reset();
      if (curnode != null) {
        curnode = step.matchPattern(ctx, curnode, tmpSeq);
      } else {
        // An empty candidate sequence ends the match early.
        if (curSeq.getItemOccurrence() == EMPTY) return null;
        curnode = step.matchPattern(ctx, curSeq, tmpSeq); 
      }
      if (curnode == null) {  
        OXMLSequence tmp = curSeq;
        // it will add node into allocate array
        curSeq = tmpSeq;   
        tmpSeq = tmp;
      }
    }

    // After the first step is tried, an absolute pattern matches only if the source root is among
    // the candidates; a pattern with a filter passes all candidates to the filter; otherwise any
    // candidate left means a match.
    if (matchroot) {
      XMLElement root = ctx.getSrcRoot(node);        

      if (curnode != null) {
        if (curnode == root) 
          return this;
        else
          return null;
      } else {
        if (XPathSequence.contains(curSeq, root)) 
          return this;
        else 
          return null;
      }
    } else if (filter != null) {
      if (curnode != null) {
        XPathSequence.addNode(curSeq, curnode);
      }

      if (filter.matchNodeList(node, curSeq, ctx)) {
        return this;
      } else {
        return null;  // no match
      }
    } else {
      if (curnode != null || curSeq.getItemOccurrence() != EMPTY) {
        return this;
      } else {
        return null;
      }
    }
  }

  /**
   * Compares this pattern with another compiled path by their steps from the end: -1 for no match,
   * 0 for an inexact match and 1 for an exact one.
   */
  public int matchPattern(XSLExprBase xsltExpr, float priority) throws XSLException {
    if (!(xsltExpr instanceof PathExpr))
      return -1; // no match

    PathExpr pathExpr = (PathExpr)xsltExpr;
    int psize = stepVector.size();
    int expsize = pathExpr.stepVector.size();
    int exact = 1;
    // e, /e, //e all too general
    if (matchroot && (psize < expsize || (psize == expsize && !pathExpr.matchroot)))
      return -1;

    // For example, this 'a/b' against 'x/a/b' compares b with b and a with a, then the leftover x
    // decides; this 'x/a/b' against 'a/b' runs out of the other path's steps and gives 0.
    int i = psize -1;
    while (i >= 0) { 
      if (--expsize < 0) {
        exact = 0;
        break;
      }
      XPathStep step = (XPathStep)stepVector.elementAt(i);
      XSLExprBase pathstep = (XSLExprBase)pathExpr.stepVector.elementAt(expsize);

      if (!(pathstep  instanceof XPathStep)) {
        return -1;  // no match
      }
      // matchStep returns a negative value for a mismatch and 0 for an inexact step match, which
      // limits the whole result to at most 0.
      int ret = step.matchStep((XPathStep)pathstep);

      if (ret <0) {
        return -1;
      } else if (ret == 0) {
        exact = 0;
      } 
      i --;
    }
    // Any steps left over in the other path must be on CHILD_AXIS or ATTRIBUTE_AXIS, or the match
    // is not exact.
    for (i=expsize-1; i>=0; i--) {
      XPathStep step = (XPathStep)pathExpr.stepVector.elementAt(i);
      if (step != null ) {
        if (step.getAxisType() != CHILD_AXIS && step.getAxisType() != ATTRIBUTE_AXIS)
          return 0; // not exact 
      }
    }
    // A filter in front of this path makes any match inexact.
    if (filter != null)
      return 0; // not exact match
    return exact;
  }

  /**
   * Builds the error for an empty result after step stepnum, casting every entry up to it to
   * XPathStep. For steps a, b[2], c and stepnum 2 the path text is '/a/b[2]/c'; for stepnum 0 it
   * is just '/a', with no bracket even when the step has a position test.
   */
  private XPathError getError(int stepnum) {
    XPathStep step = (XPathStep)stepVector.elementAt(stepnum);
    XPathError error = new XPathError();
    String xpath = "";
    if (stepnum == 0) {
      xpath = "/" + step.name;
    } else {
      for (int i=0; i<=stepnum; i++) {
        xpath = xpath + "/" + ((XPathStep)stepVector.elementAt(i)).name;
        if (((XPathStep)stepVector.elementAt(i)).predicates != null)
          if (((XPathStep)stepVector.elementAt(i)).predicates.getPositionTest() != 0)
            xpath = xpath + "[" + ((XPathStep)stepVector.elementAt(i)).predicates.getPositionTest() + "]";    
      }
    }
    if (step.predicates != null)
      error.setPosition(step.predicates.getPositionTest());
    error.setXpath(xpath);
    // The missing node is the failing step's name; the parent is the step before it, when there is
    // one.
    error.setMissingNode(new QName(step.nameSpace, step.name));
    if (stepnum >0)
      error.setParentNode(new QName(((XPathStep)stepVector.elementAt(stepnum -1)).nameSpace, ((XPathStep)stepVector.elementAt(stepnum -1)).name));

    return error;
  }

  // rewrites the steps relative to the given context expression
  private PathExpr convertAbs2Rel(XSLExprBase ctx) { 
    FastVector vec = getStepVector(); 
    // The left operand is read before the assignment, so this compares the old vector with the
    // returned one and sets it only when a new vector came back.
    if (vec != (vec = convertAbs2Rel(vec, ctx)))
      setStepVector(vec); 
    return this; 
  }
  
  /**
   * A variable reference is unwrapped to its path. Only a path context with expanded steps leads
   * to prefix stripping; a path context with no expanded steps marks this path relative unchanged,
   * and any other context leaves it not relative.
   */
  private FastVector convertAbs2Rel(FastVector vec, XSLExprBase ctx) {
    XSLExprBase cctx = ctx; 
    setRelative(false); 
    if (cctx != null && cctx instanceof XPathVarReference)
      cctx = ((XPathVarReference)cctx).getPathExpr(); 
    if (cctx != null && cctx instanceof PathExpr) {
      FastVector ncvec = ((PathExpr)cctx).getExpandedStepVector(); 
      if (ncvec == null || ncvec.size() == 0) {
        setRelative(true); 
      } 
      else return resolveAbs2Rel(vec, ncvec); 
    } 
    return vec; 
  }
  /**
   * Strips the context's steps when they are a prefix of this path, matched position by position
   * with isSame, and marks the path relative. For context /a/b and path /a/b/c the result is [c];
   * equal lengths give an empty vector. A shorter path, a mismatch or a NullPointerException
   * during comparison returns the vector unchanged and not relative.
   */
  private FastVector resolveAbs2Rel(FastVector vec, FastVector nctx) {
    setRelative(false); 
    int nodelen = nctx.size(); 
    int curnodelen = vec.size(); 
    if (curnodelen < nodelen) 
      return vec; 
    XPathStep node;
    XPathStep node2; 
    for (int i=0; i<nodelen; i++) { 
      node = (XPathStep)vec.elementAt(i);  
      node2 = (XPathStep)nctx.elementAt(i);
      try {
        if (!node.isSame(node2))
          return vec; 
      }
      catch (NullPointerException ne) {
        return vec; 
      }
    }
    FastVector curv = new FastVector(curnodelen-nodelen); 
    for (int j=0, i=nodelen; i<curnodelen; i++) 
      curv.addElement(vec.elementAt(i)); 
    setRelative(true); 
    return curv;  
  }
}
