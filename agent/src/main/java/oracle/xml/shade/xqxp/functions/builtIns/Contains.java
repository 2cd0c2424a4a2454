/*
 * Implements contains with two or three arguments, the count fixed at construction in numParams.
 * The two-argument path uses the context's default collation, and the three-argument path uses the
 * collation named by the third argument. In both, a name the context has no collator for is
 * resolved through the substring-collator factory, and both end in the private contains, which
 * returns one boolean item.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLCollator;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class Contains extends OXMLFunction {

    private int numParams;

    Contains(int np) {
        numParams = np;
    }

    public String getFunctionName() {
        return "contains";
    }

    public int getNumberArgs() {
        return numParams;
    }

    public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.TBOOLEAN;
    }

    public OXMLSequenceType getArgType(int argNumber) {
        if (argNumber == 0 || argNumber == 1)
            return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
        if (argNumber == 2)
            return OXMLSequenceType.TSTRING;
        return null;
    }


    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence seq1, OXMLSequence seq2) throws XQException {
        String collName = ctx.getDefaultCollation();
        OXMLCollator collator = ctx.getCollator(collName);
        if (collator == null)
            collator = FNUtil.getSubstringCollator(collName, ctx.getDBCharSet());

        return contains(ctx, seq1, seq2, collator);
    }

    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence args[]) throws XQException {
        // A call whose argument count differs from the configured arity fails with FORT0001, so a
        // two-argument instance never reads a collation.
        if (args.length != numParams)
            throw new XQException("FORT0001");

        OXMLSequence seq = null;
        switch (args.length) {
            case 2:
                seq = invoke(ctx, args[0], args[1]);
                break;
            case 3:
                OXMLItem coll = FNUtil.getSingleItem(args[2]);
                OXMLCollator collator = ctx.getCollator(coll.getString());
                if (collator == null)
                    collator = FNUtil.getSubstringCollator(coll.getString(), ctx.getDBCharSet());

                seq = contains(ctx, args[0], args[1], collator);
                break;
            default         : break;
        }

        return seq;
    }

    private OXMLSequence contains(OXMLFunctionContext ctx, OXMLSequence seq1, OXMLSequence seq2, OXMLCollator coll) throws XQException {
        // item1 is the string searched for (second argument) and item2 the string searched in
        // (first argument); an empty sequence counts as the empty string.
        OXMLItem item1 = FNUtil.getEmptyOrSingleItem(seq2);

        OXMLItem item2 = FNUtil.getEmptyOrSingleItem(seq1);

        String string1 = (item1 == null) ? "" : item1.getString(); 
        String string2 = (item2 == null) ? "" : item2.getString();
        boolean i = false;

        // Order matters: an empty search string gives true even against an empty string, so ("",
        // "") is true while ("", "a") is false. Otherwise a null collator falls back to indexOf,
        // e.g. ("abc", "b") finds index 1 and gives true.
        if (string1.length() == 0)
            i = true;
        else if (string2.length() == 0)
            i = false;
        else if (coll == null)
            i = (string2.indexOf(string1) != -1);
        else
            i = (coll.match(string2, string1, true) != -1);

        OXMLSequence rets = ctx.createSequence();
        OXMLItem itemR = ctx.createItem();
        itemR.setBoolean(OXMLSequenceType.TBOOLEAN, i);
        rets.appendItem(itemR);
        return rets;
    }
}
