package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLConstants;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

/**
 * Process the self axis.
 */
class XPathSelfAxis extends XPathAxis {
  /**
   * Keep the nodes of the current node list that match the step's node test
   * and predicates.
   * @param step       The current step that is being processed
   * @param context    The current runtime context
   */

  void getNodeList(XPathStep step, XPathRuntimeContext context)
       throws XSLException, XQException {

      // The input must be read before the pushes below move the top of the stack.
      OXMLSequence curValues = context.peekExprValue();
      boolean anyNode = step.anyNode;
      int nodeType = step.nodeType;
      String namespace = step.nameSpace;
      String name = step.name;
      XPathPredicate predicate = step.predicates;

      // Two scratch entries are used: one for each candidate node and one for the merged result.
      OXMLSequence tmpValues = context.pushExprValue();
      OXMLSequence newValues = context.pushExprValue();

      while(curValues.next()) {
      // search through the current nodelist
        XMLNode curNode = XPathSequence.nextNode(curValues);
        if(anyNode||curNode.checkTypeNSName(nodeType, namespace, name)){
          XPathSequence.addNode(tmpValues, curNode);
          // The predicate sees a one-node list. The node is kept only if it survives.
          if(predicate != null) {
            predicate.filter(tmpValues, context);
          } /*if*/
          if ( tmpValues.getItemOccurrence() != OXMLConstants.EMPTY  ) {
            // The merge keeps the result in document order.
            XPathSequence.mergeOrderedList(newValues,tmpValues,true);

          }
        }
      }
      // The input entry is refilled with the result. After popping both scratch entries, it is
      // back on top.
      curValues.reset();
      //into the curValues
      XPathSequence.concatSequence(curValues,newValues);
      context.popExprValue(2);
  }
}
