/*
 * Handles xsl:non-matching-substring, which produces output only through reportNonMatchingNodes.
 * That method runs the element's sequence constructor with a text node holding the unmatched text
 * as the context item. getValue briefly redirects the context's event handler into a pooled
 * document builder, so that the children's output becomes one result-tree fragment. It then
 * restores the previous handler and returns the pooled builder and handler.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.parser.v2.XMLText;
import oracle.xml.shade.xpath.XPathItem;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;

/**
 * XSLT 2.0 : xsl:non-matching-substring element
 * <pre>
 * Content: sequence-constructor
 * </pre>
 */
class XSLNonMatchingSubstring
            extends XSLNode
            implements XSLConstants
{
    XSLNonMatchingSubstring(XSLStylesheet xss)
        throws XSLException
    {
        super(xss);
        elementType = INST_TEMPLATE;
    }

    @Override
    public void appendChild(XSLNode child)
        throws XSLException
    {
        super.appendChild(child);
    }

    /**
     * Does nothing, because output comes only from reportNonMatchingNodes.
     */
    @Override
    public void processAction(XSLTContext ctx)
        throws XSLException, XQException
    {
    }

    /**
     * Evaluates the content with the non-matching substring as context
     * item and reports the result.
     */
    void reportNonMatchingNodes(XSLTContext ctx, String nomatch)
        throws XSLException, XQException
    {
        setContextBaseURL(ctx);
        setDefaultCollation(ctx);

        ctx.reportNode(XPathSequence.getResultTreeValue(getValue(ctx, nomatch)));
    }

    private XPathSequence getValue(XSLTContext ctx, String nomatch)
        throws XSLException, XQException
    {
        XPathSequence nomatchvalue = new XPathSequence(ctx);
        XSLDocumentBuilder docBuilder = ctx.allocXSLDocumentBuilder();
        XSLEventHandler handler, lastHandler;

        handler = ctx.allocXSLEventHandler();
        handler.reset(docBuilder, docBuilder, ctx);
        docBuilder.setVariableContext(true);
        lastHandler = ctx.getEventHandler();
        ctx.setEventHandler(handler);

        // For nomatch "x1", the context item and the current node are both a text node whose value
        // is "x1", so "." in the content evaluates to that string.
        OXMLItem item = new XPathItem();
        XMLText n = new XMLText(nomatch);
        item.setNode(n);
        ctx.setContextItem(item);
        ctx.setCurrentNode(n);

        processChildren(ctx);
        // Flushing has to come before getResultFragment, so that buffered events reach the
        // builder.
        handler.flushEvents();

        XMLDocumentFragment doc = docBuilder.getResultFragment();
        doc.makeDocumentOrder(0);
        OXMLItem nodeItem = ctx.allocItem();
        nodeItem.setNode(doc);
        // The whole fragment goes in as a single item, whereas xsl:perform-sort adds each
        // top-level node separately.
        nomatchvalue.appendItem(nodeItem);

        ctx.setEventHandler(lastHandler);
        docBuilder.setVariableContext(false);
        ctx.freeXSLDocumentBuilder(docBuilder);
        ctx.freeXSLEventHandler(handler);
        return nomatchvalue;
    }
}
