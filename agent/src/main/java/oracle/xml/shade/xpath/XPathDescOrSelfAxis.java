/*
 * Computes the descendant-or-self axis. For each context node in the sequence on top of the
 * runtime stack, it walks the subtree in document order and keeps the nodes that pass the step's
 * node test. It then applies the step's predicates to that node's matches and merges them into one
 * ordered result, which replaces the input sequence's contents.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLConstants;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

import org.w3c.shade.dom.Node;

class XPathDescOrSelfAxis extends XPathAxis
{

  void getNodeList(XPathStep step, XPathRuntimeContext rtCtx)
    throws XSLException, XQException
  {
    OXMLSequence exprVal = rtCtx.peekExprValue();
    boolean anyNode = true;
    int nodeType = 0;
    String nameSpace = "";
    String name = "";
    XPathPredicate predicate = null;
    XMLNode node, node1;
    
    // A null step acts as node() with no predicates, so every node except a doctype matches.
    if (step != null)
    {
      anyNode = step.anyNode;
      nodeType = step.nodeType;
      nameSpace = step.nameSpace;
      name = step.name;
      predicate = step.predicates;
    }
    
    OXMLSequence tmpList = rtCtx.pushExprValue();
    OXMLSequence result = rtCtx.pushExprValue();

    while (exprVal.next())
    {
      XMLNode nextNode = (XMLNode)XPathSequence.nextNode(exprVal);
      node = nextNode;
      node1 = nextNode;
      while (node != null)
      {
        // && binds before ||, so a node matches either as a non-doctype node under an any-node
        // test or through the type/namespace/name check.
        if (anyNode && node.getNodeType() != Node.DOCUMENT_TYPE_NODE ||
          node.checkTypeNSName(nodeType, nameSpace, name))
        {
          XPathSequence.addNode(tmpList, node);
        }
        XMLNode curNode = node;
        node = (XMLNode)node.getFirstChild();
        if (node == null)
        {
          // A node with no children climbs up until it finds an ancestor with a next sibling. It
          // stops at the context node, so the walk never leaves that node's subtree.
          while (!curNode.isSameNode(node1))
          {
            node = (XMLNode)curNode.getNextSibling();
            if (node != null) break;
            curNode = (XMLNode)curNode.getParentNode();
          }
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
    // Pops the two scratch sequences, which leaves exprVal, now holding the result, on top.
    rtCtx.popExprValue(2);
  }
  
}
