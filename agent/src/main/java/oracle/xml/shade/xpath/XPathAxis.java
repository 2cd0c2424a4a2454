package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLConstants;
import oracle.xml.shade.xslt.XSLException;

/**
 * Base class for axes.
 */
public class XPathAxis implements XSLConstants
{
	//------------------------------------------------------
	static XPathAxis[] axes;
	/**
	 * Must equal the number of axis constants below, because it sizes the shared table and bounds
	 * getInstance.
	 */
	static final int NUM_AXES = 13;

	boolean forward = true;
	int axisType = 0;
	
	/**
	 * These values index the axes table, so they must stay dense from 0 to NUM_AXES - 1.
	 */
	static final int ANCESTOR				= 0;
	static final int ANCESTOR_SELF			= 1;
	static final int ATTRIBUTE				= 2;
	static final int CHILD					= 3;
	static final int DESCENDANT				= 4;
	static final int DESC_SELF				= 5;
	static final int FOLLOWING			 	= 6;
	static final int FOLLOWING_SIBLING	 	= 7;
	static final int PARENT				 	= 8;
	static final int PRECEDING 			 	= 9;
	static final int PRECEDING_SIBLING 		= 10;
	static final int SELF 				 	= 11;
	static final int NAMESPACE 				= 12;
	
	//------------------------------------------------------
	static
	{
		// The table is filled once when the class loads, and every caller shares these single
		// instances.
		if(axes == null)
		{
			int i;
			
			axes = new XPathAxis[NUM_AXES];
			axes[ANCESTOR]     			= new XPathAncestorAxis();
			axes[ANCESTOR_SELF]     	= new XPathAncestorOrSelfAxis();
			axes[ATTRIBUTE]    			= new XPathAttributeAxis();		
			axes[CHILD]					= new XPathChildAxis();
			axes[DESCENDANT]			= new XPathDescendantAxis();
			axes[DESC_SELF]				= new XPathDescOrSelfAxis();
			axes[FOLLOWING]				= new XPathFollowingAxis();
			axes[FOLLOWING_SIBLING]     = new XPathFollowingSiblingAxis();
			axes[PARENT]				= new XPathParentAxis();
			axes[PRECEDING]				= new XPathPrecedingAxis();
			axes[PRECEDING_SIBLING]     = new XPathPrecedingSiblingAxis();
			axes[SELF]					= new XPathSelfAxis();
			axes[NAMESPACE]				= new XPathNamespaceAxis();
				
			// Only ancestor, ancestor-or-self, preceding and preceding-sibling get forward =
			// false; every other axis, including parent and self, counts as forward.
			for(i=0; i<NUM_AXES; i++)
			{
				// Each instance reports the slot it is stored under as its type.
				axes[i].axisType = i;
				switch(i)
				{
					case ANCESTOR:
					case ANCESTOR_SELF:						
					case PRECEDING:						
					case PRECEDING_SIBLING:
						axes[i].forward = false;
						break;
						
					default:
						axes[i].forward = true;
				}
			}
		}
	}
	//------------------------------------------------------
	boolean isSame(XPathAxis ax)
	{
		if(forward != ax.forward)
			return false;
		
		if(axisType != ax.axisType)
			return false;
			
		return true;
	}
	/**
	 * Returns the shared instance, or null for an out-of-range type such as -1 or 13.
	 */
	static XPathAxis getInstance(int type)
	{
		if((type >=0) && (type < NUM_AXES))
			return axes[type];
		
		return null;
	}
	//------------------------------------------------------
	final int getAxisType()
	{
		return axisType;
	}
	final boolean isForward()
	{
		return forward;
	}
	
	/**
	 * Sets an attribute on el when one side of the expression is a single attribute step with no
	 * filter or predicates. The other side gives the value. The left side is tried first, so when
	 * both sides are paths the left one names the attribute. Returns el, or null when the
	 * expression has any other shape.
	 */
	static XMLElement addAttribute(XMLElement	el, XSLExprBase exp, XPathRuntimeContext ctx)
		throws XSLException
	{
		String val;
		XPathStep step;
		FastVector steps;
		PathExpr pp;
		XSLExprBase dpp;
		String nmspace;
		String name;
		
		if ((el == null) || (exp.operator != XSLExprConstants.OP_EQUAL))
		{
			return null;
		}
		
		XMLDocument document = (XMLDocument)el.getOwnerDocument();
						
		if (exp.leftExpr instanceof PathExpr)
		{
			pp = (PathExpr) exp.leftExpr;
			dpp = exp.rightExpr;
		}
		else if (exp.rightExpr instanceof PathExpr)
		{
			pp = (PathExpr) exp.rightExpr;
			dpp = exp.leftExpr;
		}
		else
		{
			return null;
		}

		steps = pp.getStepVector();
		
		// so far only try and make attribute
		// work for one level	
		
		if ((pp.filter != null) || (steps.size() != 1) || !(steps.elementAt(0) instanceof XPathStep))
			return null;

		step = (XPathStep) steps.elementAt(0);
		
		if ((step.getAxisType() != XPathAxis.ATTRIBUTE) || (step.predicates != null))
			return null;
		
		// The value side is evaluated only after every shape check has passed.
		val = dpp.getStringValue(ctx);
		
		nmspace = step.nameSpace;
		name  = step.name;
		
		// A null or empty namespace keeps the bare local name; otherwise a prefix in scope on el
		// is found or made up.
		if ((nmspace != null) && (nmspace.length() != 0))
		{
			name = getNewPrefix(el, nmspace) + ':' + name;
		}
    	el.setAttributeNS(nmspace, name, val);
    	
    	return el;
	}
	
	/**
	 * Reuses a non-empty prefix already bound to the URI. Otherwise it tries "xsi" for the
	 * schema-instance namespace or "ns0", then ns1, ns2 and so on until a prefix is not in scope.
	 * For example, with ns0 and ns1 bound it returns ns2. If "xsi" is taken, the search starts at
	 * ns1.
	 */
	static String getNewPrefix(XMLElement node, String name)
	{
		String pre;
		String prefix;
		int index;
		
		pre = node.lookupPrefix(name);
		// An empty prefix means the default namespace and cannot form a prefixed name, so it is
		// not reused.
		if ((pre != null) && (pre.length() > 0))
			return pre;
		
		index = 0;
		
		if(name.equals("http://www.w3.org/2001/XMLSchema-instance"))
			prefix = "xsi";
		else
			prefix = "ns" + index;
		
		while (node.resolveNamespacePrefix(prefix) != null)
		{
			index++;
			prefix = "ns" + index;
		}
				
		return prefix;
	}
	/**
	 * return the previous node of the given node
	 */
     public static XMLNode getProceedingNode(XMLNode currNode)
     	throws XSLException
     {
      	 XMLNode pn;
      	 
      	 pn = null;
      	 
         // The node just before in document order is the deepest last descendant of the previous
         // sibling. With no previous sibling it is the parent, which is null for the root.
         if (currNode.getPreviousSibling() != null)
         {
         	pn = (XMLNode)currNode.getPreviousSibling();

			/* Find the last descendant of the previous sibling. */
			
				while (pn.hasChildNodes() == true)
				{
					pn = (XMLNode) pn.getLastChild();	
				}
            }
			else
			{
				pn = (XMLNode)currNode.getParentNode();
		    }
            
		return pn;
	}
	
	/*
	    getAncestor() helper function, collecting the ancestors of every node
	    in the given sequence.
	*/
	static OXMLSequence getAncestor(OXMLSequence testNode,
										   OXMLSequence ancestors,
										   XPathRuntimeContext ctx)
		throws XSLException, XQException
	{
		OXMLSequence arr;
		XMLNode 		node;
		XMLNode		temp, parent;
		
		// This scratch sequence is reused for each input node and popped once at the end.
		arr = ctx.pushExprValue();
		while (testNode.next() == true)
		{
			node = XPathSequence.nextNode(testNode);
			/* Create a temporary node list to create the proper order from child to parent.
			After the order has been determined, merge it into the ancestors. */
			arr.reset();
			// The DOM gives an attribute no parent, so its owner element is taken as its first
			// ancestor.
			if (node instanceof XMLAttr)
			{
				temp = (XMLNode)((XMLAttr)node).getOwnerElement();
			}
			else
			{
				temp = (XMLNode)node.getParentNode();
			}
			while(temp != null)
			{
				// arr fills from the nearest ancestor up to the root, which is reverse document
				// order, hence false in the merge.
				XPathSequence.addNode(arr, temp);
				parent = temp;
				temp = (XMLNode)parent.getParentNode();
			}	 // while
			XPathSequence.mergeOrderedList(ancestors, arr, false);
		}	
		ctx.popExprValue();
		return ancestors;
	}
	/**
		Adds the ancestors of the given node to the sequence and returns it.
	*/	
	static OXMLSequence getAncestor(XMLNode node, OXMLSequence ancestors) 
							  throws XSLException, XQException	
	{
		XMLNode		parent;

		if (node instanceof XMLAttr)
		{
			parent = (XMLNode)((XMLAttr)node).getOwnerElement();
		}
		else
		{
			parent = (XMLNode)node.getParentNode();
		}
		// Ancestors are appended nearest first, up to the root.
		while (parent != null)
		{
			XPathSequence.addNode(ancestors, parent);
			node = parent;
			parent = (XMLNode)node.getParentNode();
		}
	 	return ancestors;
	}

//-----------------------extend point -------------------
		
	static void getDescNodeList(XPathStep step, XPathRuntimeContext ctx)
				throws XSLException, XQException 
	{
		boolean forward;
		OXMLSequence arr;			// node list of from getNodeList
		OXMLSequence result;		// node list of the result expr. eval
		OXMLSequence sl;			// context node list
		OXMLSequence cur;			// node list of the current node
		XMLNode currNode;	
		XMLNode lastContext;
		XPathAxis axis;
		
		// Applies the step's axis to each context node and to every node below it. The walk
		// follows document order without recursion, and the combined result replaces the context
		// sequence.
		sl = ctx.peekExprValue();	// context node list
		axis = step.axisClass;
		forward = axis.isForward();
		
		// Three scratch sequences are pushed above sl; each exit pops all three.
		arr = ctx.pushExprValue();	
		result = ctx.pushExprValue();
		cur = ctx.pushExprValue();
		
		// loop through the context node list
		 		
		while (sl.next() == true)
		{
			XMLNode temp;
			temp = XPathSequence.nextNode(sl);
			currNode = temp;
			lastContext = temp;
			
			if (!(lastContext instanceof XMLElement) ||
				!lastContext.hasChildNodes())
			{
				// No children, so go on with the next context node
				
				continue;
			}
			arr.reset();
			cur.reset();
			XPathSequence.addNode(cur, temp);

			// Apply axis to to "self" node
			
			axis.getNodeList(step, ctx);
			XPathSequence.mergeOrderedList(arr, cur, forward);
			
			// Tries the first child, then the next sibling, then climbs to the nearest ancestor
			// with a next sibling. Reaching lastContext leaves currNode null, so the walk never
			// leaves the context node's subtree.
			while (currNode != null)
			{
				// get the first child
				
				currNode = (XMLNode)temp.getFirstChild();
				if ( null == currNode )
				{
					// get next sibling
					
					currNode = (XMLNode)temp.getNextSibling();    
				}
				if ( null == currNode )
				{   
					temp = (XMLNode)temp.getParentNode();
					
					while ( false == temp.isSameNode(lastContext) )
					{
						// find the next sibling of its parent
						
						currNode = (XMLNode)temp.getNextSibling();   
						if ( currNode != null )
						{
							break;
						}
						temp = (XMLNode)temp.getParentNode();   
					}  
				}
				if (null != currNode)
				{
					// Process self axis of next node
					
					cur.reset();
					XPathSequence.addNode(cur, currNode);
					axis.getNodeList(step, ctx);                             
					
					// merge the new result nodes into the list
					XPathSequence.mergeOrderedList(arr, cur, forward);
					temp = currNode;
				}   
			} 
			// merge the nodes of this context node into the result
			XPathSequence.mergeOrderedList(result, arr, forward);
		}   
		// The context sequence is emptied and refilled with the step result.
		sl.reset();
		XPathSequence.concatSequence(sl, result);
		ctx.popExprValue(3);
	}
	
	// overload this to implement axis itself
	
	void getNodeList(XPathStep step, XPathRuntimeContext ctx)
		throws XSLException, XQException 
	{}

}
