/*
 * Computes the following axis for every node in the input sequence that sits on top of the
 * context's value stack. For each input node it collects, in document order, the nodes that come
 * after it, excluding its descendants, and that pass the step's node test. It filters each node's
 * matches with the step's predicates and merges them into one duplicate-checked ordered list,
 * which then replaces the contents of the input sequence. Two scratch sequences are pushed on the
 * stack for this work and popped at the end.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLConstants;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLNamespace;

class XPathFollowingAxis extends XPathAxis {
    void getNodeList( XPathStep theStep
                     ,XPathRuntimeContext context
                     ) 
        throws XSLException, XQException
    {
        // The input is read before the two pushes, so it is the caller's sequence.
        OXMLSequence input = (OXMLSequence)context.peekExprValue();
        boolean anyNode = theStep.anyNode;
        int nodeType = theStep.nodeType;
        String nameSpace = theStep.nameSpace;
        String name = theStep.name;
        XPathPredicate predicates = theStep.predicates;
        OXMLSequence node = (OXMLSequence)context.pushExprValue();
        OXMLSequence nodeList = (OXMLSequence)context.pushExprValue();

        while (input.next())
        {
            XMLNode item = XPathSequence.nextNode(input);
        
            boolean visitedTree = false;
            // An attribute or namespace node starts from its owner element, and visitedTree skips
            // the sibling search, so the walk below begins at that element's first child and the
            // element's own content counts as following.
            if (item.getNodeType() == XMLNode.ATTRIBUTE_NODE)
            {
                visitedTree = true;
                item = (XMLNode)((XMLAttr)item).getOwnerElement();
            }
            else if (item instanceof XSLNamespace)
            {
                visitedTree = true;
                item = (XMLNode)item.getParentNode();
            }
        
            XMLNode i = item;
        
            //find next node following current one in document order not including descendants
            while (!visitedTree && i != null)
            {
                // Climbs ancestors until one has a next sibling, which is the first following
                // node; for <a><b><c/></b><d/></a>, starting at c climbs to b and takes d.
                if (i.getNextSibling() != null)
                {
                    i = (XMLNode)i.getNextSibling();
                    if (anyNode ||
                        i.checkTypeNSName(nodeType, nameSpace, name))
                        XPathSequence.addNode(node, i);
                    break;
                }
                else
                {
                    i = (XMLNode)i.getParentNode();
                }
            }

            // add all descendants of current node
            while (i != null)
            {
                XMLNode j = i;
                i = (XMLNode)j.getFirstChild();
                if (i == null)        
                    i = (XMLNode)j.getNextSibling();
                if (i == null)
                {
                    // find parent-next-sibling-parent...
                    XMLNode k = (XMLNode)j.getParentNode();
                
                    while (k != null) // Incase: <a><b><c/></b><d/></a>
                    {
                        i = (XMLNode)k.getNextSibling();
                        if (i != null)
                            break;
                        k = (XMLNode)k.getParentNode();
                    }
                }
                if (i != null && (anyNode || i.checkTypeNSName(nodeType, nameSpace, name)))
                    XPathSequence.addNode(node, i); 
            }

        
            // Predicates run per input node, on that node's matches only, and are skipped when
            // there are none.
            if (predicates != null && node.getItemOccurrence() != OXMLConstants.EMPTY)
            {
                predicates.filter(node, context);
            }
            XPathSequence.mergeOrderedList(nodeList, node, true); // check duplication before merging
        }
        // The input is emptied and refilled with the merged result, so the step's output replaces
        // its input in place.
        input.reset();
        XPathSequence.concatSequence(input, nodeList);
        context.popExprValue(2);
    }
}
