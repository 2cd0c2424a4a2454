package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xslt.XSLException;

/**
Wraps an argument expression and either converts its first item to a string or
number, atomizes it, or checks it against an expected sequence type.
*/
class XPathCompatibiltyExpr extends XSLExprBase 
{
	boolean	conversion = false;
	boolean	numberConv = false;
	boolean	atomize = false;
	OXMLSequenceType eType;
	
	
	/**
	 * With conv, the first item becomes a string, or a double when nc is also set.
	 */
	XPathCompatibiltyExpr(XSLExprBase lft, boolean conv, boolean nc)
	{
		leftExpr = lft;
		conversion = conv;
		numberConv = nc;
	}

	XPathCompatibiltyExpr(XSLExprBase lft, OXMLSequenceType exp)
	{
		leftExpr = lft;
		eType = exp;
		conversion = false;
		numberConv = false;
		// Atomizing applies only when the expected type is this exact shared constant, since the
		// check compares references.
		if( eType ==  OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE)
			atomize=true;
	}

	public void evaluate(XPathRuntimeContext ctx) throws XSLException, XQException 
	{
		XPathItem item;
		
		leftExpr.evaluate(ctx);
		// Only the first item is used; null means the operand was empty.
		item = (((XPathSequence) ctx.peekExprValue()).retainFirstItem());

		if( conversion == true )
		{		
			// empty? generate an empty string or "NaN" value		
			if( item == null)
			{
				item = (XPathItem)ctx.createItem();
				if( numberConv == true )
				{
					item.setDouble(OXMLSequenceType.TDOUBLE, Double.NaN);
				}
				else
				{
					item.setString(OXMLSequenceType.TSTRING, "");
				}
				// append the value to the expr stack
				((XPathSequence) ctx.peekExprValue()).appendItem(item);
			}
				
			// stringify it if nodes or string conversion

			if(numberConv == false || item.isNode() == true)
				item.setString(OXMLSequenceType.TSTRING, item.getLexicalValue());
				
			// flip number...
			
			if( numberConv == true )
				item.convert2Double();
			
			return;
		}
		else
		{
			XPathSequence tmp = (XPathSequence) ctx.peekExprValue();
			if( atomize )
			{	
				tmp.atomizeInPlace();
			}
			else
			{
				// Outside conversion and atomizing, a value whose type does not match the expected
				// type is rejected.
				if( !tmp.isOfType(eType) )
				{	
					throw new XPathException(23006);
				}
			}
		}
		
	}
	
	int checkPosLastFN()
	{
		if (flag < 0)
			flag = leftExpr.checkPosLastFN();
		
		return flag;
	}
	
	public String getNormalizedExpr() throws XQException
	{
		return "";

	}
	
	boolean canCacheExpr()
	{
		return leftExpr.canCacheExpr();
	}
	
	void cacheSubExpr()
	{
		if (leftExpr.canCacheExpr()) 
			leftExpr = leftExpr.createCachedExpr();
	}
}
