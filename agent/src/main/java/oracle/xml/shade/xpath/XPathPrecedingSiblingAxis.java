/*
 * Evaluates the preceding-sibling axis of an XPath step over the sequence on top of the runtime
 * context's expression stack. For each node it walks previous siblings from nearest to farthest
 * and keeps those that pass the name test. It then filters them with the predicates and merges
 * them into an ordered result that replaces the input sequence.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLConstants;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class XPathPrecedingSiblingAxis extends XPathAxis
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

    while(values.next())
    {
      XMLNode p =  XPathSequence.nextNode(values);

      // Starting at the previous sibling leaves out the context node itself, and a node with no
      // previous sibling adds nothing. For siblings A, B and C with context C, the set receives B
      // and then A.
      p = (XMLNode) p.getPreviousSibling();

      while(p != null)
      {
        if (anyNode || p.checkTypeNSName(nodeType, ns, lname))
			XPathSequence.addNode(set, p);

        p = (XMLNode) p.getPreviousSibling();
      }
      
      if(predicates != null && set.getItemOccurrence()!=OXMLConstants.EMPTY)
		  predicates.filter(set, ctx);
  
      // need to merge the ordering of the nodes without duplication.
	  XPathSequence.mergeOrderedList(values2, set, false);
    }
    values.reset();

    XPathSequence.concatSequence(values, values2);    
	    
    // Pops set and values2, the two sequences pushed above.
    ctx.popExprValue(2);
  }
}
