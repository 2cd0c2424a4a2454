/*
 * Handles xsl:output-character by recording its character and string attributes, which
 * getCharacter and getString expose.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.xqxp.XQException;

/**
 * Handler class for xsl:output-character element (XSLT 2.0)
 */

public class XSLOutputCharacter extends XSLNode
{
    /**
     * character holds the character attribute and replaced holds the string attribute; both stay
     * null until setAttribute sees them.
     */
    private String character, replaced; // ATtribute values.

    XSLOutputCharacter(XSLStylesheet xss) throws XSLException {
        super(xss);
        elementType = EMPTY;
    }

    @Override
    public void setAttribute(String ns, String qname,
                             String lname, String value)
                throws XSLException, XQException {
        if((ns == "") && (lname == "character")){
            character = value;
        } else if((ns == "") && (lname == "string")){
            replaced = value;
        }
        super.setAttribute(ns, qname, lname, value);
    }

    @Override
    public void startContent() throws XSLException {
        // Each missing attribute is checked separately and reported as error 22220, with the
        // attribute name and this element's qualified name.
        if(character == null){
            xss.err.error2(22220, 1, "character", getQualifiedName());
        }

        if(replaced == null){
            xss.err.error2(22220, 1, "string", getQualifiedName());
        }

    }

    @Override
    public void finalizeXSLNode()
    throws XSLException, XQException {
        super.finalizeXSLNode();
    }

    String getCharacter() {
        return character;
    }

    String getString(){
            return replaced;
    }
}
