/*
 * Parses an optional "cast as" suffix after a comparison expression and, at run time, casts the
 * operand's value to an atomic type. parse calls ComparisonExpr.parse and wraps the result in an
 * XPathCastExpr only when a cast-as token follows; otherwise the comparison expression itself is
 * returned after its compatibility flags are set. evaluate puts the operand's value on the
 * context's expression stack, atomizes that top sequence and converts its single item in place, so
 * the cast result occupies the operand's stack slot.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.schema.XSDTypeConstants;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTEND;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.EVENTSTART;
import static oracle.xml.shade.xpath.XPathCompileEventsHandler.TYPE_CAST_EXPR;

/*
	<param> 	::= ComparisonExpr (cast as QName ('?')?)?
*/
class XPathCastExpr extends XSLExprBase
{	
	/**
	 * True when the target type ended with '?', so an empty operand yields an empty result instead
	 * of being cast.
	 */
	private boolean optional = false; // are we optional
	private OXMLSequenceType stype; 
	private NSResolver nsr = null;
	
	static XSLExprBase parse(XSLParseString ss) 
		  throws XSLException,XQException
	{
		String 		uri;
		String 		name;
		XSLExprBase expr;
		int		 	itemType;
		int			occur;
		
		XPathCompileEvents events = ss.getXPathCompileEvents();
        if (events != null)
        {
           events.reportEventsNoParam(TYPE_CAST_EXPR, EVENTSTART);
        }

		expr = ComparisonExpr.parse(ss);
		
		if (ss.peekToken(TK_CAST_AS))
		{
			// Only an atomic item type may follow; any other or missing item type raises error
			// 1013.
			if (!ss.peekToken(TK_ITEMTYPE) ||
				(ss.getItemType() != ATOMIC_TYPE))
			{
				throw new XPathException(1013, "cast as");							
			}
			
			XPathCastExpr ce = new XPathCastExpr();
			
			ce.leftExpr = expr;
			uri = ss.getNamespace();
			name = ss.getLocalName();

			ce.stype = OXMLSequenceType.createValueType(new QxName(uri, name),
														1);
			// if unsupported type...
			
			try
			{
				// Called only for its XQException on an unsupported type, which is rethrown as
				// error 1013.
				ce.stype.getDataType();
			}
			catch(XQException e)
			{
				throw new XPathException(1013, "cast as");				
			}
			
			ce.optional = false;
			
			if (ss.peekToken(TK_OCCUR))
			{
				occur = ss.getOccurIndicator();
				// '?' is the only occurrence indicator accepted; any other raises error 1013.
				if (occur != QMARK_OCCUR)
				{
					throw new XPathException(1013, "cast as");				
				}
				ce.optional = true;
			}
			
			// store the nsr for calling evaluate()
			
			itemType = ce.stype.getPrimitiveId();
			
			// The resolver is kept only for iQNAME; for any other type nsr stays null and
			// evaluate installs a null resolver.
			if(itemType == XSDTypeConstants.iQNAME)
				ce.nsr = ss.getNSResolver();
			
			expr = ce;
		}

		expr.setCompatibilityFlags(
			ss.getXSLTVersion(), ss.isBackwardCompatibilityMode(), ss.isForwardCompatibilityMode());
		
		if (events != null)
		{
			events.reportEventsNoParam(TYPE_CAST_EXPR, EVENTEND);
		}

		return expr;
	}

	// subtype may have to override this
	void cacheSubExpr() throws XQException
	{
		if (leftExpr.canCacheExpr()) 
			leftExpr = leftExpr.createCachedExpr();
	}
	
	boolean canCacheExpr()
	{
		return (leftExpr.canCacheExpr());
	}
		
	public String getNormalizedExpr() throws XQException
	{
		StringBuffer ret = new StringBuffer();
	
		// Built as the cast-as token, an optional {uri}, the type name, then the operand's
		// normalized form.
		ret.append(TK_CAST_AS);
		
		String uri = stype.getDataType().getTargetNS();
		
		if( uri != null && uri.length() > 0 )
		{
			ret.append("{");
			ret.append(uri);
			ret.append("}");
		}
		ret.append(stype.getDataType().getName());
		
		ret.append(leftExpr.getNormalizedExpr());
		
		return ret.toString();
	}
		
	int checkPosLastFN()
	{
		// A negative flag means not yet computed; the operand's result is stored and reused.
		if (flag < 0)
			flag = leftExpr.checkPosLastFN();
		
		return flag;
	}

	public void evaluate(XPathRuntimeContext ctx) throws XSLException, XQException 
	{
		OXMLSequence tmp; 
		
		ctx.setCompatibilityFlags(
			getXSLTVersion(), isBackwardCompatibilityMode(), isForwardCompatibilityMode());
		
		// evaluate with the correct namespace resolver first
		
		ctx.setNSResolver(nsr);
		
		leftExpr.evaluate(ctx);
		
		tmp = ctx.peekExprValue();
		
		// const empty
		if( tmp.getItemOccurrence() == EMPTY &&
			optional )
		{
			// For an optional cast of an empty operand, a further sequence is pushed on the stack
			// and stands as the result.
			tmp =ctx.pushExprValue();
		}
		else
		{
			// atomize the result
			
			tmp.atomizeInPlace();
			
			// more than one item
			
			if(tmp.getItemOccurrence() == MORE_THAN_ONE)
			{
				// If atomizing yields several values, for example from two nodes, the singleton
				// check fails with error 1019.
				throw new XPathException(
					1019,
					"singleton", "sequence");
			}
			
			// An empty operand without '?' stays an empty sequence; otherwise the item is
			// converted in place and the sequence is rewound for the caller.
			if( tmp.next() == true)
			{
				tmp.getItem().convert(stype);
				
				// restart the sequence
				
				XPathSequence.restart(tmp);
			}
		}
	}
}
