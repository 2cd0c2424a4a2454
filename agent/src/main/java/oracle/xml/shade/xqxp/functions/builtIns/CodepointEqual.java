/*
 * Implements the two-argument codepoint-equal function. It uses the context's collator for a null
 * name and falls back to the codepoint collation URI when the context has none. If either argument
 * is empty, the result is an empty sequence; otherwise it is one boolean item that is true exactly
 * when compare returns 0.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLCollator;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class CodepointEqual extends OXMLFunction {

    public String getFunctionName() {
        return "codepoint-equal";
    }

    public int getNumberArgs() {
        return 2;
    }

    public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.TBOOLEAN_ZERO_OR_ONE;
    }

    public OXMLSequenceType getArgType(int argNumber) {
        if (argNumber == 0 || argNumber == 1)
            return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
        return null;
    }

    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence seq1, OXMLSequence seq2) throws XQException {
        OXMLCollator collator = ctx.getCollator(null);
        if(collator == null)
            collator = FNUtil.getCollator("http://www.w3.org/2005/xpath-functions/collation/codepoint",ctx.getDBCharSet());

        OXMLItem item;
        OXMLItem item1 = FNUtil.getEmptyOrSingleItem(seq1);
        // The first argument is checked first, so an empty first argument returns before the
        // second is read.
        if (item1 == null) {
            return ctx.createSequence();
        }

        item = FNUtil.getEmptyOrSingleItem(seq2);
        if (item == null) {
            return ctx.createSequence();
        }

        boolean i = (collator.compare(item1.getString(),item.getString()) == 0);
        OXMLSequence rets = ctx.createSequence();
        OXMLItem itemR = ctx.createItem();
        itemR.setBoolean(OXMLSequenceType.TBOOLEAN, i);
        rets.appendItem(itemR);
        return rets;
    }
	
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence args[]) throws XQException {
        // The array form accepts exactly two sequences and raises FORT0001 for any other count.
        if (args.length != 2)
            throw new XQException("FORT0001");

        return invoke(ctx, args[0], args[1]);
    }

}
