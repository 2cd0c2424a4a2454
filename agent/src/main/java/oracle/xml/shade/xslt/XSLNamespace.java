package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Node;

/**
 * Namespace node attached to an element.
 */
public class XSLNamespace extends XMLNode {
    String name;
    String namespaceURI;
    XMLElement parent;

    public XSLNamespace(XMLDocument doc) {
         super(doc);
    }

    /**
     * Must be called before use. name has to be non-null whenever checkTypeNSName gets a non-null
     * lname.
     */
    public void init(String name, String ns, XMLElement parent) {
        this.name = name;
        this.namespaceURI = ns;
        this.parent = parent;
    }

    /**
     * Returns: prefix;
     */
    @Override
    public String getNodeName() {
        return name;
    }

    /**
     * Returns: namespace node type
     */
    @Override
    public short getNodeType() {
        return NAMESPACE_NODE;
    }

    @Override
    public boolean checkTypeNSName(int type, String ns, String lname) {
        // Matches only a request with no namespace and NAMESPACE_NODE type; a null lname matches
        // any prefix.
        return ns == null &&
            type == NAMESPACE_NODE &&
            (lname == null || name.equals(lname));
    }

    /**
     * Returns: Namespace URI
     */
    @Override
    public String getNodeValue() throws DOMException {
        return namespaceURI;
    }

    /**
     * Returns prefix
     */
    @Override
    public String getLocalName() {
        return name;
    }

    @Override
    public Node getParentNode() {
        return parent;
    }

    // no base URI is kept for namespace nodes
    @Override
    public String getBaseURI() {
        return null;
    }

    // used for document order as well as nodeset order
    @Override
    public int compareDocOrder(XMLNode n) {
        // A namespace node sorts directly after its parent element; against any other node it
        // takes its parent's position.
        if (n == parent) { return 1; }
        return parent.compareDocOrder(n);
    }
}
