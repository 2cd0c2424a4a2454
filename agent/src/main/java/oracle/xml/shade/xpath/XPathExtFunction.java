/*
 * Compiles and runs a call to an extension function. parse reads the namespace and local name from
 * the token stream. The namespace becomes the class name, or marks the Java extension namespace
 * through oraExtNS. The arguments are parsed as comma-separated ExprSingle expressions, and any
 * function bound for that name and arity is stored. evaluate then chooses one path: node-set
 * conversion of a result tree fragment, a user-defined XSL function from the stylesheet's pool, a
 * bound OXMLFunction, or a reflective Java call through XSLExtFunctions. The reflective call first
 * checks the security manager in secure mode and reuses constructors or methods cached per thread.
 * Each path leaves its result on top of the runtime stack before predicates filter it.
 */
package oracle.xml.shade.xpath;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xslt.XSLConstants;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLFunction;
import oracle.xml.shade.xslt.XSLSecurityManager;
import oracle.xml.shade.xslt.XSLTContext;

import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTEND;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTSTART;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_ORACLE_EXT_FUNC;

/**
 * Extension function class.
 */

public class XPathExtFunction extends XSLExprBase
{
    /**
     * Java class name taken from the namespace. It stays null for the bare Java extension
     * namespace.
     */
    private String classname;
    private String fnname;
    /**
     * Compiled argument expressions, in call order.
     */
    FastVector exprVector;
    /**
     * Function bound at parse time for this name and arity. When it is non-null, evaluate calls it
     * instead of using reflection.
     */
    private OXMLFunction func = null;

     /** hash table for class/method cache */
    private Hashtable methodHash;

    /** class/method cache size */
    static final int CACHE_SIZE = 64;

    static XSLExprBase parse(XSLParseString pString)
        throws XSLException, XQException {
        // Returning null tells the caller that the token is not an extension function.
        if (pString.peekToken() != TK_FUNCTION ||  
            pString.getFunctionType() != FN_EXTENSION)
            return null;

        XPathExtFunction expr = new XPathExtFunction();

        // Get the class name from the qualified function name.
        String className = pString.getNamespace();
        if (className.equals("http://www.oracle.com/XSL/Transform/java"))
        {
          expr.oraExtNS = true;
        } 
        else if (className.startsWith("http://www.oracle.com/XSL/Transform/java/"))
        {
          // Keeps the part after the namespace prefix. For example, a namespace of the prefix
          // followed by "java.lang.Math" gives the class name "java.lang.Math".
          expr.classname = 
            className.substring("http://www.oracle.com/XSL/Transform/java/".length());
          expr.oraExtNS = true;
        }
        else
        {
          // Any other namespace is used unchanged as the class name.
          expr.classname = className;
        }

        // Stored so that evaluate can copy these modes into the runtime context.
        expr.setCompatibilityFlags(pString.getXSLTVersion(), 
                                   pString.isBackwardCompatibilityMode(),
                                   pString.isForwardCompatibilityMode());

        // Consume the qualified function name token
        pString.nextToken();
        expr.setExprType(EXTENSIONVALUE);

        // Get the function name from the qualified function name.
        expr.fnname = pString.getLocalName();
        XPathCompileEvents eventParser = pString.getXPathCompileEvents();
        if (eventParser != null) eventParser.reportEventsWithStringParam(
          TYPE_ORACLE_EXT_FUNC, EVENTSTART, className,
          expr.fnname, expr.classname);

        // Reset the expression vector.
        expr.exprVector = new FastVector();

        // Loop till you find a ')'.
        if (pString.peekToken() != TK_RPAREN)
        {
            // The first argument is parsed outside the loop, so each later argument must be
            // preceded by a comma. Any other token throws XPathException 1020.
            XSLExprBase thisExpr = ExprSingle.parse(pString);
            // An argument is replaced by its cached form only when caching is on and the argument
            // allows it.
            if (pString.isCachingExpr() && thisExpr.canCacheExpr())
                thisExpr = thisExpr.createCachedExpr();
            expr.exprVector.addElement(thisExpr);
            while (pString.peekToken() != TK_RPAREN) 
            {
                // arguments must be separated by ','
                if (pString.nextToken() != TK_COMMA)
                    throw new XPathException (1020);
                thisExpr = ExprSingle.parse(pString);
                if (pString.isCachingExpr() && thisExpr.canCacheExpr())
                    thisExpr = thisExpr.createCachedExpr();
                expr.exprVector.addElement(thisExpr);
            }
        }

        pString.nextToken(); // consume the ')'.

        // Get and store assigned function 
        expr.func = pString.getFunction(className, expr.fnname, 
                                          expr.exprVector.size());

         // new class/method cache
        expr.methodHash = new Hashtable(20);

        if (expr.fnname == "node-set")
        {
          // An explicit class name clears oraExtNS, so evaluate sends this call to the
          // user-defined path.
          if (expr.classname != null && expr.classname.length()>0)
          {
            expr.oraExtNS = false;
          }
          expr.setExprType(NODE_SEQ);
          if (pString.getXSLTVersion() >= XSLConstants.V20 && expr.oraExtNS)
          {
            if (eventParser != null) 
            {
              eventParser.reportEventsNoParam(TYPE_ORACLE_EXT_FUNC, EVENTEND);
            }
            // In XSLT 2.0 and later, node-set under the Java extension namespace is dropped and
            // its first argument is used directly. The end event is reported here because this
            // return skips the report below.
            return (XSLExprBase)expr.exprVector.elementAt(0);
          } 
        }
        if (eventParser != null) eventParser.reportEventsNoParam(TYPE_ORACLE_EXT_FUNC, EVENTEND);
        return expr;
    }

// Override XSLExprBase. 

    boolean mayBeExprType(int type)
    {
        // Any result type is possible, so this answers true for every type.
        return true;
    }

    void cacheSubExpr()
    {
       // do not cache sub expr's for Ext Fn calls.
    }

    boolean canCacheExpr()
    {
       // do not cache sub expr's for Ext Fn calls.
       return false;
    }

    /**
     * Builds the text "class.function(args)". For example, class C, function f and arguments a and
     * b give "C.f(a,b)".
     */
    public String getNormalizedExpr()  throws XQException 
    {
        StringBuffer buf = new StringBuffer();
        int len = this.exprVector.size();

        buf.append(this.classname);
        buf.append('.');
        buf.append(this.fnname);
        buf.append('(');
        if (len > 0) {
          buf.append(((XSLExprBase)this.exprVector.elementAt(0)).
                     getNormalizedExpr());
          for (int i=1; i<len; i++) {
              buf.append(',');
              buf.append(((XSLExprBase)this.exprVector.elementAt(i)).
                         getNormalizedExpr());
          }
        }
        buf.append(')');
        return buf.toString();
    }

    int checkPosLastFN()
    {
        for (int i = 0; i < this.exprVector.size(); i++)
        {
            XSLExprBase ex = (XSLExprBase)this.exprVector.elementAt(i);
            // ORs the flags of all the arguments into flag.
            flag |= ex.checkPosLastFN();
        }
        return flag;
    }
    
    public void evaluate(XPathRuntimeContext rtCtx) throws XSLException, XQException
    {
	    rtCtx.setCompatibilityFlags(getXSLTVersion(),
                                    isBackwardCompatibilityMode(),
                                    isForwardCompatibilityMode());

        int numParams = this.exprVector.size();
        XSLFunction fn = null;
        // A pooled user-defined function is looked up only when no bound function exists, the
        // namespace is not the Java extension one, a class name is present and the context is an
        // XSLTContext.
        if (func == null && !oraExtNS && fnname != null && classname != null)
        {
          if (rtCtx instanceof XSLTContext)
          {
             fn = ((XSLTContext)rtCtx).xsl.getUserDefinedFunctionFromPool(
               classname, fnname);
          }
        }
        
        if (fnname == "node-set" && func == null)
        {
          if (!oraExtNS)  
          {
            throw new XPathException(1015, 
                                     classname+":"+fnname);
          }
          // Evaluates the single argument. Its value must be a result tree fragment, or
          // XPathException 1019 is thrown. The value on the stack is then reset and refilled with
          // the fragment node.
          XSLExprBase e = (XSLExprBase)exprVector.elementAt(0);
          e.evaluate(rtCtx);
          OXMLSequence expr = rtCtx.peekExprValue();
          XMLDocumentFragment df = XPathSequence.getResultTreeValue(expr);
          if (df == null)
          {
            throw new XPathException(1019, "result-tree-fragment", 
                                     XPathSequence.getTypeString(expr));
          }
          expr.reset();
          XPathSequence.addNode(expr, df);
        }
        else if (func == null && !oraExtNS && fnname != null) 
        {
          // Throws XPathException 1015 when no pooled function was found, including when the
          // context is not an XSLTContext.
          if (fn == null)
          {
            throw new XPathException(1015, 
                                     fnname);
          }
          int size = exprVector.size();
          // Evaluates the arguments in order, leaving their values on the stack for processAction.
          for (int i = 0; i < size; i++)
          {
            XSLExprBase e = (XSLExprBase)exprVector.elementAt(i);
            e.evaluate(rtCtx);
          }
          fn.processAction((XSLTContext)rtCtx);
        } 
        else if (func == null && !oraExtNS) 
        {
          // Reached when there is no bound function, no Java extension namespace and no function
          // name.
          throw new XPathException(1016, "http://www.oracle.com/XSL/Transform/java/");
        }
        else if (func != null)
        {
          // Call standard function
          OXMLSequence[] params = new OXMLSequence[numParams];
          for (int i = 0; i < numParams; i++)
          {
            XSLExprBase e = (XSLExprBase)exprVector.elementAt(i);
            e.evaluate(rtCtx);
            params[i] = rtCtx.peekExprValue();
          }
          // Pops every argument value before pushing the function's result, so the net stack
          // change is one entry.
          rtCtx.popExprValue(numParams);
          rtCtx.pushExprValue(func.invoke(rtCtx, params));
        } 
        else 
        {
          // A secure XSLTContext needs a security manager that approves this class and function.
          // Otherwise XPathException 21028 is thrown.
          if (rtCtx instanceof XSLTContext && ((XSLTContext)rtCtx).isSecure())
          {
            XSLSecurityManager sm = ((XSLTContext)rtCtx).getSecurityManager();
            if (sm == null || !sm.checkExtensionFunction(classname, fnname))
            {
                throw new XPathException(21028, classname);
            }
          }
          // Call an java extension
          OXMLSequence node = rtCtx.pushExprValue();
          FastVector oVal = new FastVector(numParams);

          for (int i = 0; i < this.exprVector.size(); i++)
          {
              // Get the value of parameter i.
              XSLExprBase expr = (XSLExprBase)this.exprVector.elementAt(i);

              expr.evaluate(rtCtx);

              oVal.addElement(rtCtx.peekExprValue());
          }
          evaluateMethod(classname, fnname, oVal, node);
          rtCtx.popExprValue(numParams);
        }
        if (predicates != null)
        {
          filterPredicates(rtCtx);
        }
    }

    /**
     * Resolves and runs a Java constructor or method with the argument values in oVal, writing the
     * result into node. methodHash is keyed by the calling thread and holds one Method or
     * Constructor per thread for this expression instance. The first call in a thread resolves the
     * target, and later calls from that thread reuse the cached entry. The method name "new"
     * selects a constructor.
     */
    void evaluateMethod(String classname, String methodname, FastVector oVal, OXMLSequence node) 
        throws XPathException, XQException {
        Method m = null;
        Constructor cons = null;
        int method = -1;

        // get calling method from cache
        Object currentThread = null;
        Object cachedMethod = null;

        currentThread = Thread.currentThread();

        if (currentThread == null)
        {
          cachedMethod = null;
        }
        else
        {
          cachedMethod = methodHash.get(currentThread); 
        }

        if (cachedMethod == null)
        {
          // Clear all entries once the cache is full
          if (methodHash.size() >= CACHE_SIZE)
          {
            // When 64 threads have entries, the whole cache is cleared rather than single entries
            // being evicted.
            methodHash.clear();
          }
          
          // Constructor
          if (methodname.equals("new"))
          {
             cons = XSLExtFunctions.getConstructor(classname, oVal);
             method = CONSTRUCTOR;
            
             // Cache constructor
             if (currentThread != null)
             {
               methodHash.put(currentThread, (Object)cons);     
             }
          }
          else
          {
             // Static or instance method
             m = XSLExtFunctions.getMethod(classname, methodname, oVal);
             // Cache method
             if (currentThread != null)
             {
               methodHash.put(currentThread, (Object)m);
             }
          }
        }
        else
        {
          if (cachedMethod instanceof Method)           
          {
             m = (Method)cachedMethod; 
          } 
          else // it is a constructor 
          {
             cons = (Constructor)cachedMethod;
             method = CONSTRUCTOR;
          }
        }

        // the non-constructor case
        if (method == -1) 
        {
           // Whether a cached or newly found method is called with an instance depends on its
           // static modifier.
           if (Modifier.isStatic(m.getModifiers()))
           {
              method = STATIC_METHOD;
           }
           else
           {
              method = INST_METHOD;
           }
        }
        switch (method) 
        {
          case CONSTRUCTOR:
            XSLExtFunctions.callConstructor(cons, oVal, node);
            break;
		  case INST_METHOD:
            XSLExtFunctions.callMethod(m, oVal, node);
		    break;
          case STATIC_METHOD:
            XSLExtFunctions.callStaticMethod(m, oVal, node);
            break;
        }
    }

    /**
      * Function calling methods (cached)
      */
    static final int CONSTRUCTOR = 0;
    /**
     * Dispatch codes used by evaluateMethod, together with CONSTRUCTOR.
     */
    static final int INST_METHOD = 1;
    static final int STATIC_METHOD = 2;

    /**
     * True when the namespace is the Java extension namespace, with or without a class suffix.
     * evaluate's branches depend on it.
     */
    private boolean oraExtNS = false;

}
