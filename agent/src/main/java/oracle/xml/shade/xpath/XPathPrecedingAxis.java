/*
 * Evaluates the preceding axis of an XPath step. For each context node it walks backward in
 * document order, entering each previous sibling at its deepest last descendant and climbing
 * through parents while skipping ancestors. Attribute and namespace nodes start the walk from
 * their owner or parent element. Matching nodes are collected per context node, filtered by
 * predicates and merged into an ordered result that replaces the input sequence on the runtime
 * context's stack.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLConstants;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLNamespace;

class XPathPrecedingAxis extends XPathAxis
{
  void getNodeList(XPathStep step, XPathRuntimeContext ctx) throws XSLException, XQException 
  {
    OXMLSequence values = ctx.peekExprValue();
    boolean anyNode = step.anyNode;
    int nodeType = step.nodeType;
    String ns = step.nameSpace;
    String lname = step.name;
    XPathPredicate predicates = step.predicates;

    OXMLSequence set = ctx.pushExprValue();
    OXMLSequence values2 = ctx.pushExprValue();
    
    int last = 0;
    
    // A positive position test from the predicates caps how many nodes are collected. Because the
    // walk meets nearer nodes first, it can stop early; zero or a negative value means no cap.
    if(predicates != null)
		last = predicates.getPositionTest();

    if(last <= 0)
		last = 0;

    while(values.next())
    {
      XMLNode x = XPathSequence.nextNode(values);
      XMLNode parent;

      if(x.getNodeType() == XMLNode.ATTRIBUTE_NODE) 
      {
        x = (XMLNode)((XMLAttr)x).getOwnerElement();
      }
      else if(x instanceof XSLNamespace)
        x = (XMLNode) x.getParentNode();

      XMLNode n = x;
      // parent is the next ancestor to skip. Each time the upward walk reaches it, it moves one
      // level higher and the loop continues without adding it. Example: for context C under P,
      // whose previous sibling S has one child T, the walk adds T, then S, and then skips P.
      parent = (XMLNode) x.getParentNode();

      while (n != null)
      {
        if (n.getPreviousSibling() != null)
        {
          // step to the deepest last descendant of the previous sibling
          n = (XMLNode) n.getPreviousSibling();
          while (n.hasChildNodes())
            n = (XMLNode) n.getLastChild();
        }
        else
        {
          n = (XMLNode) n.getParentNode();
          // ancestors are not part of the preceding axis
          if ((n != null) && (n.isSameNode(parent)))
          {
            parent = (XMLNode) parent.getParentNode();
            continue;
          }
        }

        if (n != null && (anyNode || n.checkTypeNSName(nodeType, ns, lname)))
        {
          XPathSequence.addNode(set, n);
          // The cap is checked against set's length after each addition, and reaching it ends the
          // walk for this context node.
          if(last > 0 && XPathSequence.getLength(set) == last)
            break;
        }
      }
      
      
      if(predicates != null && set.getItemOccurrence()!=OXMLConstants.EMPTY)
		  predicates.filter(set, ctx);
 
      // merge the values from each step
	  XPathSequence.mergeOrderedList(values2, set, false);

 	}
  	values.reset();

    XPathSequence.concatSequence(values, values2);    
	    
    ctx.popExprValue(2);
  }
}
