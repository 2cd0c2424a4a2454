/*
 * Computes the descendant axis. For each context node in the sequence on top of the runtime stack,
 * it walks that node's subtree in document order, excluding the node itself. Nodes that pass the
 * step's node test are collected, and the step's predicates are applied to each context node's
 * matches. The matches are merged into an ordered result that replaces the input sequence. A
 * positional predicate such as [3] lets the walk stop early.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLConstants;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

import org.w3c.shade.dom.Node;

class XPathDescendantAxis extends XPathAxis 
{

  void getNodeList(XPathStep step, XPathRuntimeContext rtCtx)
    throws XSLException, XQException
  {
    OXMLSequence exprVal = rtCtx.peekExprValue();
    // The step is read without a null check, so callers must pass one.
    boolean anyNode = step.anyNode;
    int nodeType = step.nodeType;
    String nameSpace = step.nameSpace;
    String name = step.name;
    XPathPredicate predicate = step.predicates;
    XMLNode node, node1;

    OXMLSequence tmpList = rtCtx.pushExprValue();
    OXMLSequence result = rtCtx.pushExprValue();

    // n holds the positional predicate's value, so [3] gives 3. Zero means no early stop.
    int n = 0;
    if (predicate != null && predicate.getPositionTest() > 0)
    {
      n = predicate.getPositionTest();
    }

    while (exprVal.next())
    {
      XMLNode nextNode = XPathSequence.nextNode(exprVal);
      node = nextNode;
      node1 = nextNode;

      // Non-elements and elements without children contribute nothing.
      if (!(node1 instanceof XMLElement) || !node1.hasChildNodes())
        continue;

      while (node != null) 
      {
        // Each pass moves to the next node in preorder: the first child, else the next sibling,
        // else the next sibling of the nearest ancestor below the context node.
        node = (XMLNode)node1.getFirstChild();
        if (node == null) 
        {
          // catch next sibling
          node = (XMLNode)node1.getNextSibling();          
        }
        if (node == null)
        {
          // catch nearest ancestor's next sibling
          node1 = (XMLNode)node1.getParentNode();
          while (!node1.isSameNode(nextNode))
          {
            node = (XMLNode)node1.getNextSibling();
            if (node != null) break;
            node1 = (XMLNode)node1.getParentNode();
          }
        }
        if (node != null)
        {
          if (anyNode && node.getNodeType() != Node.DOCUMENT_TYPE_NODE ||
            node.checkTypeNSName(nodeType, nameSpace, name))
          {
            XPathSequence.addNode(tmpList, node);
            // if position predicate exists, we can early terminate
            if (n > 0 && XPathSequence.getLength(tmpList) == n) 
            {
              break;
            }
          }
          // The accepted node becomes the base for the next preorder step.
          node1 = node;
        }
      }
      if (predicate != null && tmpList.getItemOccurrence() != OXMLConstants.EMPTY)
      {
        predicate.filter(tmpList, rtCtx);
      }
      XPathSequence.mergeOrderedList(result, tmpList, true);
    }

    // Maintain parent sequence in the document order
    exprVal.reset();
    XPathSequence.concatSequence(exprVal, result);
    // Pops the two scratch sequences, leaving the refilled exprVal on top.
    rtCtx.popExprValue(2);
  }
}
