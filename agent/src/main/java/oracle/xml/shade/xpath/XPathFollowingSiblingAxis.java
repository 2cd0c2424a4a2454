/*
 * Computes the following-sibling axis for each node in the input sequence on top of the context's
 * value stack. For each input node it collects the later siblings that pass the step's node test,
 * filters them with the step's predicates and merges them into a duplicate-checked ordered list,
 * which then replaces the input's contents. Two scratch sequences are pushed for this work and
 * popped at the end.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLConstants;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class XPathFollowingSiblingAxis extends XPathAxis {
    void getNodeList( XPathStep theStep
                     ,XPathRuntimeContext context
                     ) 
        throws XSLException, XQException
    {
        OXMLSequence input = (OXMLSequence)context.peekExprValue();
        boolean anyNode = theStep.anyNode;
        int nodeType = theStep.nodeType;
        String nameSpace = theStep.nameSpace;
        String name = theStep.name;
        XPathPredicate predicates = theStep.predicates;
        OXMLSequence node = (OXMLSequence)context.pushExprValue();
        OXMLSequence nodeList = (OXMLSequence)context.pushExprValue();
        int lastPosition = 0;
    
        // With a positive position test, collection stops early; for example a test of 2 stops
        // after the second matching sibling, since later siblings cannot pass.
        if (predicates != null && predicates.getPositionTest() > 0)
            lastPosition = predicates.getPositionTest();
  
        while (input.next())
        {
            XMLNode n = XPathSequence.nextNode(input);
            // Starts at the next sibling, so the context node itself is never included.
            n = (XMLNode)n.getNextSibling();
            
            while (n != null)
            {
                if (anyNode ||
                    n.checkTypeNSName(nodeType, nameSpace, name))
                {
                    XPathSequence.addNode(node, n);
              
                    if (lastPosition > 0 && 
                        XPathSequence.getLength(node) == lastPosition)
                        break;
                }
                n = (XMLNode)n.getNextSibling();
            }
            // Predicates are skipped when an input node has no matching siblings.
            if (predicates != null && node.getItemOccurrence() != OXMLConstants.EMPTY)
            {
                predicates.filter(node, context);
            }
            XPathSequence.mergeOrderedList(nodeList, node, true); // check duplication before merging

        }
        // The input sequence is emptied and refilled with the merged result.
        input.reset();
        XPathSequence.concatSequence(input, nodeList);
        context.popExprValue(2);
    }
}
