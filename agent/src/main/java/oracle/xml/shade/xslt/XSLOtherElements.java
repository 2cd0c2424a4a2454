/*
 * Runs the element as a plain sequence constructor: it processes its children in order and reports
 * itself to debuggers as xsl:unimplemented, with before and after hooks that fire only in JDWP or
 * OSB debug mode.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.xqxp.XQException;

/**
 * XSLT 2.0 : Other versions of XSLT elements.
 * <pre>
 * Content: sequence-constructor
 * Attributes:
 *
 * </pre>
 */
class XSLOtherElements
            extends XSLNode
            implements XSLConstants
{
    XSLOtherElements(XSLStylesheet xss)
        throws XSLException
    {
        super(xss);
        elementType = MISC_ELEMENTS;
    }

    /**
     * xsl:unimplemented
     */
    @Override
    public void processAction(XSLTContext ctx)
        throws XSLException, XQException
    {
        if (ctx.isInDebugMode()) {
            addJDWPDataBefore(ctx, this, "xsl:unimplemented","",
                (byte)(-1));
        }
        // Set before processChildren so the children run with this element's base URL and default
        // collation.
        setContextBaseURL(ctx);
        setDefaultCollation(ctx);

        if (ctx.getOSBDebugMode()){
            fireOSBDebuggerTraceEventBeforeExe(ctx, this, "xsl:unimplemented");
        }

        processChildren(ctx);
        ctx.instructionCount();

        if (ctx.getOSBDebugMode()){
            fireOSBDebuggerTraceEventAfterExe(ctx, this, "xsl:unimplemented");
        }

        if (ctx.isInDebugMode()) {
            // Pairs with the before-hook above, using the same -1 marker.
            addJDWPDataAfter(this, (byte)(-1),
                ctx.getJDWPContentHandler());
        }
    }
}
