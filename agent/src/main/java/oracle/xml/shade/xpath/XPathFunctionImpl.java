/*
 * Adapts a library function to the JAXP XPathFunction interface. The constructor builds one
 * argument converter per parameter from the function's declared argument types. evaluate wraps
 * each Java argument in a sequence, converts it, invokes the function, and maps the result back to
 * a Node or NodeList, a Boolean, a Double or a String, depending on the declared return type.
 */
package oracle.xml.shade.xpath;

import java.util.List;

import javax.xml.shade.xpath.XPathFunction;
import javax.xml.shade.xpath.XPathFunctionException;

import oracle.xml.shade.parser.schema.XSDTypeConstants;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;

import org.w3c.shade.dom.NodeList;

public class XPathFunctionImpl implements XPathFunction {

  XPathFunctionContext context;
  OXMLFunction function;
  int nargs;
  XPathConvertAsExpr argCvts[];

  /**
   * nargs fixes how many entries evaluate reads from the argument list, one converter each.
   */
  public XPathFunctionImpl(OXMLFunction function, int nargs) {
    this.function = function;
    this.nargs = nargs;
    argCvts = new XPathConvertAsExpr[nargs];
    for (int i = 0; i < nargs; i++) {
      OXMLSequenceType argType = function.getArgType(i);
      argCvts[i] = new XPathConvertAsExpr(argType);
    }
    // One context per instance, reused by every evaluate call.
    context = new XPathFunctionContext();
  }

  public Object evaluate(List args) throws XPathFunctionException {
    Object argsValue[] = null;
    // Each evaluation takes the current date-time afresh.
    context.contextDateTime = null;
    try {
      XPathSequence[] argsSeq = new XPathSequence[nargs];
      for (int i = 0; i < nargs; i++) {
        XPathSequence seq = (XPathSequence)context.createSequence();
        argsSeq[i] = seq;
        // If args has fewer than nargs entries, get throws, and the catch below turns that into an
        // XPathFunctionException.
        Object arg = args.get(i);
        OXMLItem item = context.createItem();
        // XMLNode is tested before NodeList, so a value of both types is passed as a single node;
        // a value of any other type leaves the sequence empty.
        if (arg instanceof XMLNode) {
          item.setNode((XMLNode)arg);
          seq.appendItem(item);
        } else if (arg instanceof Boolean) {
          item.setBoolean(OXMLSequenceType.TBOOLEAN, (Boolean)arg);
          seq.appendItem(item);
        } else if (arg instanceof Double) {
          item.setDouble(OXMLSequenceType.TDOUBLE, (Double)arg);
          seq.appendItem(item);
        } else if (arg instanceof String) {
          item.setString(OXMLSequenceType.TSTRING, (String)arg);
          seq.appendItem(item);
        } else if (arg instanceof NodeList) {
          NodeList nodeList = (NodeList)arg;
          for (int j = 0; j < nodeList.getLength(); j++) {
            item.setNode((XMLNode)nodeList.item(j));
            seq.appendItem(item);
            // Each node gets its own item; a new one is created after every append.
            item = context.createItem();
          }
        }
        // Converts the sequence to the parameter's declared type before the call.
        argCvts[i].convert(seq);
      }
      XPathSequence res = (XPathSequence)function.invoke(context, argsSeq);
      OXMLSequenceType retType = function.getReturnType();
      if (retType.isNode()) {
        NodeList ret = res.getNodeList();
        // A single node is returned as itself; zero or several nodes are returned as the NodeList.
        if (ret.getLength() == 1)
          return ret.item(0);
        return ret;
      }
      // primitive type ids: 2 is boolean, 3, 4, 5 and 22 are numeric
      switch (retType.getPrimitiveId()) {
        case XSDTypeConstants.iBOOLEAN: {
          return new Boolean(res.getBooleanValue());
        }
        case XSDTypeConstants.iFLOAT:
        case XSDTypeConstants.iDOUBLE:
        case XSDTypeConstants.iDECIMAL:
        case XSDTypeConstants.iINTEGER: {
          return new Double(res.getNumberValue());
        }
        // Any other return type is returned as its string value.
        default: {
          return res.getStringValue();
        }        
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
      throw new XPathFunctionException(ex.getMessage());
    }
  }

}
