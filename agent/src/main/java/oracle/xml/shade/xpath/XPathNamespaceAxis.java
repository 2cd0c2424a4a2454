/*
 * Evaluates the namespace axis of an XPath step over the sequence on top of the runtime context's
 * expression stack. For each element it gathers the namespace nodes that pass the step's name
 * test, filters them with the step's predicates and merges them into an ordered result. Two
 * scratch sequences are pushed for the loop and popped afterwards, and the result is written back
 * into the input sequence.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLConstants;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

class XPathNamespaceAxis extends XPathAxis
{
  void getNodeList(XPathStep step, XPathRuntimeContext ctx) throws XSLException, XQException
  {
    OXMLSequence values = ctx.peekExprValue();
    boolean anyType = step.anyNode;
    String lname = step.name;
    String ns = step.nameSpace;
    // An empty namespace is handed to the name test as null.
    if(ns == "")
      ns = null;
    XPathPredicate predicates = step.predicates;

    OXMLSequence set = ctx.pushExprValue();
    OXMLSequence values2 = ctx.pushExprValue();
    
    while(values.next())
    {
      XMLNode n = XPathSequence.nextNode(values);
      // Only elements have namespace nodes, so any other node adds nothing.
      if(n.getNodeType() != XMLNode.ELEMENT_NODE)
       continue;
      
	  XMLNode[] nsnodes = ctx.getNSNodes((XMLElement) n);
	         
	  for(int i=0; i<nsnodes.length; i++)
	  {
	    XMLNode n1 = nsnodes[i];
	    // 16: namespace node type
	    if(n1.checkTypeNSName(16, ns, lname))
		  XPathSequence.addNode(set, n1);
	  }

      if(predicates != null && set.getItemOccurrence()!=OXMLConstants.EMPTY)
		  predicates.filter(set, ctx);
  
	  // need to merge the ordering of the nodes without duplication.
	  XPathSequence.mergeOrderedList(values2, set, false);
    }
    // The input sequence is reset and then receives the merged nodes, so the caller sees the axis
    // result in the same sequence object.
    values.reset();

    XPathSequence.concatSequence(values, values2);    
	    
    // Pops set and values2, the two sequences pushed above.
    ctx.popExprValue(2);
  }
}
