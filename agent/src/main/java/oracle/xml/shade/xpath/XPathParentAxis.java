/*
 * Evaluates the parent axis of an XPath step over the sequence on top of the runtime context's
 * expression stack. An attribute's parent is its owner element, and any other node's parent is its
 * DOM parent; nodes with no DOM parent are skipped. Each parent that passes the name test, or
 * every parent when the step matches any node, is filtered by the predicates. Parents that remain
 * are merged into an ordered result that replaces the input sequence.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLConstants;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class XPathParentAxis extends XPathAxis
{
  void getNodeList(XPathStep step,XPathRuntimeContext ctx) throws XSLException, XQException
  {
    OXMLSequence values = ctx.peekExprValue();
    boolean anyParent = step.anyNode;
    int nodeType = step.nodeType;
    String ns = step.nameSpace;
    String lname = step.name;
    XPathPredicate predicates = step.predicates;

    OXMLSequence set = ctx.pushExprValue();
    OXMLSequence values2 = ctx.pushExprValue();
    
    while(values.next())
    {
      XMLNode n = XPathSequence.nextNode(values);
      XMLNode parent;

      // In the DOM an attribute is not a child of its element, so its parent comes from
      // getOwnerElement instead of getParentNode.
      if (n instanceof XMLAttr)
      {
        XMLAttr a = (XMLAttr) n;
        parent = (XMLNode) a.getOwnerElement();
      }
      else
      {
        parent = (XMLNode) n.getParentNode();
        if(parent == null) 
          continue;
      }

      if(anyParent == false)
        if (!parent.checkTypeNSName(nodeType, ns, lname)) 
          continue;

      XPathSequence.addNode(set, parent);
      
      if(predicates != null)
		  predicates.filter(set, ctx);
  
      // Only a non-empty set is merged into values2.
      if(set.getItemOccurrence()!=OXMLConstants.EMPTY)
		  XPathSequence.mergeOrderedList(values2, set, true);
    }  
    values.reset();

    XPathSequence.concatSequence(values, values2);    
			
    // Pops set and values2, the two sequences pushed above.
    ctx.popExprValue(2);
  }
}
