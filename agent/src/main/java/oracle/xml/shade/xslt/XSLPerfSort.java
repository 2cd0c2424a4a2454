/*
 * Implements xsl:perform-sort. appendChild takes xsl:sort children out of the ordinary child list
 * and chains them into one XSLSort, where later keys are secondary. processAction builds the input
 * sequence, sorts it and emits the result. The input comes from the select expression when
 * present, otherwise from the top-level nodes that the sequence constructor produces. Because the
 * sort node is kept outside children, finalizeXSLNode and printChildren handle it directly.
 */
package oracle.xml.shade.xslt;

import java.io.PrintWriter;

import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

/**
 * The XSL element xsl:perform-sort (XSLT 2.0)
 *
 * <pre>
 * Content: ((xsl:fallback* &amp; (xsl:sort &amp; xsl:fallback*)), sequence-constructor)
 * Attributes:
 *   select? = expression
 * </pre>
 *
 */
class XSLPerfSort extends XSLNode implements XSLConstants
{
    /**
     * Primary sort key; each later xsl:sort is chained onto it as a secondary key, so a null value
     * means no xsl:sort has been seen.
     */
    private XSLSort sortnode; // first sort node.
    private XSLExprBase select;

    XSLPerfSort(XSLStylesheet xss) 
        throws XSLException 
    {
        super(xss);
        elementType = MISC_TEMPLATE;
    }

    /**
     * Uses xsl:sort only from the xsl namespace.
     * Checks for misplacement etc.
     */
    @Override
    public void appendChild(XSLNode child) 
        throws XSLException 
    {
        super.appendChild(child);
        // Namespace and local name are compared by reference, so they match only the same
        // instances as these literals.
        if ((child.namespace == "http://www.w3.org/1999/XSL/Transform") && (child.localName == "sort")) {
            if (sortnode == null) {
                sortnode = (XSLSort)child;
            } else {
                // Append as secondary sort key.
                sortnode.addSecondaryKey((XSLSort)child);
            }
            // super.appendChild has just added the sort node as the last child; shrinking the list
            // by one removes it again, so children holds only non-sort nodes.
            children.setSize(children.size()-1); // drop the sort node from the children
        } else {
            // This check covers only children appended after select was set; xsl:fallback, and any
            // child outside the XSL namespace, are let through.
            if(select != null){  
                // if select is present it cannot have a sequence constructor
                if ((child.localName != "fallback") && 
                    (child.namespace == "http://www.w3.org/1999/XSL/Transform")) {
                    xss.err.error0(22276, 1);
                }
            }
        }       
    }

    /**
     * Fails if there is no xsl:sort child.
     */
    @Override
    public void finalizeXSLNode()
    throws XSLException, XQException {
        // sortnode is not among the children, so it is finalized here explicitly, before the rest
        // of the node.
        if (sortnode == null) {
            xss.err.error2(1065, 1, "xsl:sort", "xsl:perform-sort");
        } else {
            sortnode.finalizeXSLNode();
        }
        super.finalizeXSLNode();
    }

    @Override
    public void setAttribute(String namespace, String qname,
                             String lname, String value) throws XSLException, XQException {
        if ((namespace == "") && (lname == "select")) {
            select = XSLExprBase.createExpression(value, this, xss);
        }
        super.setAttribute(namespace, qname, lname, value);
    }

    /**
     * Processes the xsl:perform-sort
     */
    @Override
    public void processAction(XSLTContext ctx)
        throws XSLException, XQException {
        if (ctx.isInDebugMode()) {
            addJDWPDataBefore(ctx, this, "perform-sort","",
				(byte)(-1));
        }
        setContextBaseURL(ctx);
        setDefaultCollation(ctx);
		
        if (ctx.getOSBDebugMode()){
            fireOSBDebuggerTraceEventBeforeExe(ctx, this,  
								      "xsl:perform-sort");
        }
        
        // pushExprValue supplies the sequence that getValue fills. sortNodes then runs while that
        // sequence is still pushed, and popExprValue later takes it off for the current event
        // handler.
        getValue(ctx, ctx.pushExprValue());
        sortnode.sortNodes(ctx);
        
        if (ctx.getOSBDebugMode()){
            fireOSBDebuggerTraceEventAfterExe(ctx, this,  
								      "xsl:perform-sort");
        }
   
        if (ctx.isInDebugMode()) {
            addJDWPDataAfter(this, "perform-sort","",
							 (byte)(-1),null);
        }
        ctx.getEventHandler().sequence(ctx.popExprValue());
        ctx.instructionCount();
    }

    private void getValue(XSLTContext ctx, OXMLSequence value)
        throws XSLException {
        if (select != null) {
            select.evaluate(ctx);
            // select.evaluate pushes its result, which is popped and appended to value.
            XPathSequence.concatSequence(value, ctx.popExprValue());
        } else {
            // Process children.
            XSLDocumentBuilder docBuilder = ctx.allocXSLDocumentBuilder();
            XSLEventHandler handler, lastHandler;

            handler = ctx.allocXSLEventHandler();
            handler.reset(docBuilder, docBuilder, ctx);
            docBuilder.setVariableContext(true);
            lastHandler = ctx.getEventHandler();
            ctx.setEventHandler(handler);

            processChildren(ctx);
            handler.flushEvents();

            XMLDocumentFragment doc = docBuilder.getResultFragment();
            // Each top-level node of the fragment becomes its own item: if the content creates
            // <a/><b/><c/>, value gets three element nodes to sort.
            XMLNode child = (XMLNode)doc.getFirstChild();
            while (child != null) {
                XPathSequence.addNode(value, child);
                child = (XMLNode)child.getNextSibling();
            }
            // Restoring the previous handler sends later output to the caller's handler, and the
            // pooled builder and handler are handed back for reuse.
            ctx.setEventHandler(lastHandler);
            docBuilder.setVariableContext(false);
            ctx.freeXSLDocumentBuilder(docBuilder);
            ctx.freeXSLEventHandler(handler);
        }
    }

    @Override
    void printChildren(PrintWriter pw, int indent) {
        // Printed separately, since the sort node was removed from children.
        if (sortnode != null) {
            sortnode.printXSLNode(pw, indent);
        }
        super.printChildren(pw, indent);
    }
}
