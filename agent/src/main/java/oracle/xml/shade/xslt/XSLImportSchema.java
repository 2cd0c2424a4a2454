/*
 * Represents an XSLT 2.0 xs:import-schema instruction. setAttribute records the namespace and
 * schema-location values. When the element's content ends, endContent builds the schema through
 * createXMLSchema, unless a schema was already supplied through setXMLSchema. The schema location
 * is resolved through an EntityResolver when one is set, otherwise against the stylesheet base
 * URL, otherwise as an absolute URL. validateImportSchemaNode checks those attributes against an
 * embedded schema document, convert2XMLElement turns them back into an xs:import element, and at
 * run time the instruction does nothing.
 */
package oracle.xml.shade.xslt;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDBuilder;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDNamespaceContext;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.xqxp.XQException;

import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;

/**
 *  XSLT 2.0: xs:import-schema element
 *        implementation class
 *<pre>
 * Content:  xs:schema?
 * Attributes:
 *   namespace? = uri-reference
 *   schema-location? = location
 *</pre>
 */

class XSLImportSchema
                extends XSLNode
                implements XSLConstants 
{
    /**
     * Value of the namespace attribute; stays null until setAttribute sees it.
     */
    String nsvalue;
    String slvalue;  

    /**
     * Built or supplied schema; once it is non-null, createXMLSchema returns it without building
     * again.
     */
    XMLSchema schema;
    EntityResolver entityResolver;
    int importprecedence = 0;
    /**
     * Embedded xs:schema document; when it is set, validateImportSchemaNode rejects a
     * schema-location attribute and requires the namespace attribute to match the document's
     * targetNamespace.
     */
    XMLDocument  embededom;    
   
    XSLImportSchema(XSLStylesheet xss) 
        throws XSLException
    {
        super(xss);
        elementType = MISC_TEMPLATE;
    }
    
    XMLElement convert2XMLElement(XMLDocument doc)
    {
        // The new element uses XML Schema attribute names, so schema-location becomes
        // schemaLocation; a null or empty value adds no attribute, so namespace="" yields a bare
        // xs:import.
        XMLElement elem = 
              (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", 
              "xs:import");
        
        if (nsvalue != null && nsvalue.length() > 0) {
            elem.setAttribute("namespace", nsvalue);
        }
        
        if (slvalue != null && slvalue.length() > 0) {
            elem.setAttribute("schemaLocation", slvalue);
        }
        
        return elem;
       
    }
    String getNamespaceValue()
    {
    	return nsvalue;
    }
    
    String getSchemaLocationvalue()
    {
    	return slvalue;
    }
    
    /**
     * Schema import only matters when the stylesheet is compiled, so executing it emits nothing.
     */
    @Override
    public void processAction(XSLTContext ctx)
        throws XSLException, XQException
    {
    }

    @Override
    public void setAttribute(String namespace, 
                             String qname,
                             String lname,
                             String value)
         throws XSLException, XQException
    {
        // These are == comparisons, so they match only when the given strings are the same
        // instances as the literals; unprefixed attributes carry the empty namespace.
        if (("" == namespace) && ("namespace" == lname)) {
            nsvalue = value;
        } 
        
        if (("" == namespace) && ("schema-location" == lname)){
            slvalue = value;
        }
        super.setAttribute(namespace, qname, lname, value);
    }

    /**
     * Content: xs:schema?
     */
    @Override
    public void startContent()
        throws XSLException
    {
        super.startContent();
    }
    
    public void setEntityResolver(EntityResolver resolver)
    {
        entityResolver = resolver;
    }

    @Override
    void endContent() 
        throws XSLException, XQException
    {
        super.endContent();
        // An XSDException from building the schema is reported as error 24000 instead of being
        // propagated.
        try {
            schema = createXMLSchema();
        } catch (XSDException e) {
            xss.err.error0(24000, 1);
        } 
    }
    
    @Override
    public void finalizeXSLNode()
	throws XSLException, XQException
    {
        super.finalizeXSLNode();
    }

    void setXMLSchema(XMLSchema scheme)
    {
        schema = scheme;
    }
    void setEmbededSchemaDOM(XMLDocument doc)
    {
    	embededom = doc;
    }
    
    XMLDocument getEmbededSchemaDOM()
    {
        return embededom;
    }
    
    private XMLSchema createXMLSchema() throws XSDException
    {
        if (schema != null) {
            return schema;
        }
        
        // Both attributes are needed to build; if either is missing, the method returns null and
        // schema stays unset.
        if(nsvalue != null && slvalue != null){
            XSDBuilder builder = new XSDBuilder();
            // The builder resolves QName prefixes with the prefix table taken from
            // getPrefixHash().
            builder.setXMLProperty("XDK_Namespace_Context", 
                                   new XSDNamespaceContext(getPrefixHash()));
            URL location = null;
            try{
                if (entityResolver != null) {
                    // The resolver's system id is where the schema is read from.
                    InputSource source = entityResolver.resolveEntity("", slvalue);
                    // If the resolver returns no source, or a source without a system id, location
                    // stays null.
                    if (source != null && source.getSystemId() != null)
                        location = new URL(source.getSystemId());
                } else if (baseURL != null){
                    // Relative locations resolve against the stylesheet base: with baseURL
                    // file:/a/b/style.xsl and schema-location s.xsd, location becomes
                    // file:/a/b/s.xsd.
                    location = new URL(baseURL, slvalue);     
                } else {
                    location = new URL(slvalue);     
                }               
            } catch(MalformedURLException e){
            	xss.err.error0(24000, 1);
            } catch (IOException | SAXException e) { 
            	xss.err.error0(24000, 1);
        	}                        
            return builder.build(nsvalue, location);
        }
        return null;
    }

    int validateImportSchemaNode()
    {
    	//its schema location can be given in two ways
        //either in the location attribute or embedded using xs:schema inside
 		//both cant be present
    	if(embededom != null && slvalue != null) {
            xss.err.error0(1130, 1);
            return -1;
    	}
    	if (embededom != null && nsvalue != null) {
    		String tns = embededom.getDocumentElement().getAttribute("targetNamespace");
    		// When both are present, the embedded schema's target namespace must equal the
    		// namespace attribute.
    		if (tns != null && !tns.equals(nsvalue)) {
                xss.err.error2(1131, 1, "namespace", "xs:schema");
                return -1;
            }
    	}
    	return 0;
    }

}
