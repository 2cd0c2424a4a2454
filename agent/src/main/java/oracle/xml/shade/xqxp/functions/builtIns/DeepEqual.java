/*
 * Implements deep-equal with two or three arguments, numParams fixing which. The collation comes
 * from the default collation name or the third argument, with FNUtil.getCollator used when the
 * context has no collator for that name. deepEQ walks both sequences in step, comparing nodes with
 * FNUtil.isEqualNode and other items with compareValue under that collation, and always returns a
 * sequence holding one boolean item.
 */
package oracle.xml.shade.xqxp.functions.builtIns;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLCollator;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

class DeepEqual extends OXMLFunction {

    private int numParams;

    DeepEqual(int np) {
        numParams = np;
    }

    public String getFunctionName() {
        return "deep-equal";
    }

    public int getNumberArgs() {
        return numParams;
    }

    public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.TBOOLEAN;
    }

    public OXMLSequenceType getArgType(int argNumber) {
        if (argNumber == 0 || argNumber == 1)
            return OXMLSequenceType.ITEM_ZERO_OR_MORE;
        if (argNumber == 2)
            return OXMLSequenceType.TSTRING;
        return null;
    }

    public OXMLSequence deepEQ(OXMLFunctionContext ctx, OXMLSequence seq1, OXMLSequence seq2, OXMLCollator coll) throws XQException {
        OXMLSequence seq = ctx.createSequence();

        boolean EQ = true;
        // next() both positions on the first item and tests emptiness, so after negation the two
        // flags mean the sequence is empty. Two empty sequences are equal, exactly one empty means
        // unequal, and only when both have an item does the loop run.
        boolean hasNext1  =  seq1.next();
        hasNext1 = !hasNext1;
        boolean hasNext2  = seq2.next();
        hasNext2 = !hasNext2;

        if (hasNext1 && hasNext2) {
            EQ = true;
        } else if (hasNext1 || hasNext2) {
            EQ = false;
        } else {
            hasNext1 = true;
            hasNext2 = true;

            while (hasNext1 && hasNext2) {
                OXMLItem oxItem1 = seq1.getItem();
                OXMLItem oxItem2 = seq2.getItem();
                // A node equals only a node; a node paired with a non-node item makes the
                // sequences unequal.
                if (FNUtil.isNode(oxItem1) && FNUtil.isNode(oxItem2)) {
                    if (!FNUtil.isEqualNode(oxItem1.getNode(), oxItem2.getNode())) {
                        EQ = false;
                        break;
                    }
                } else if (FNUtil.isNode(oxItem1) || FNUtil.isNode(oxItem2)) {
                    EQ = false;
                    break;
                } else {

                    // Two NaN values skip compareValue and count as equal; any other pair is
                    // unequal when compareValue returns non-zero or throws XQException.
                    try {
                        // NaN is special case.  deep-equal(NaN, NaN) is true,
                        //  however NaN eq NaN is false.
			            if ((!oxItem1.isNaN() || !oxItem2.isNaN()) && 
							(oxItem1.compareValue(oxItem2, coll) != 0)) {
                            EQ = false;
                            break;
                        }
                    } catch (XQException err) {
                        EQ = false;
                        break;
                    }

                }

                hasNext1 = seq1.next();
                hasNext2 = seq2.next();
            }

            // The loop stops when either side runs out, so a leftover item means different
            // lengths: (1, 2) against (1, 2, 3) ends with hasNext1 false and hasNext2 true, giving
            // false.
            if (hasNext1 || hasNext2)
                EQ = false;
        }

        OXMLItem itemR = ctx.createItem();
        itemR.setBoolean(OXMLSequenceType.TBOOLEAN, EQ);
        seq.appendItem(itemR);
        return seq;
    }

    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence seq1, OXMLSequence seq2) throws XQException {
        String collName = ctx.getDefaultCollation();
        OXMLCollator coll = ctx.getCollator(collName);
        if (coll == null)
            coll = FNUtil.getCollator(collName, ctx.getDBCharSet());

        return deepEQ(ctx, seq1, seq2, coll);
    }

    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence args[]) throws XQException {
        if (args.length != numParams)
            throw new XQException("FORT0001");

        OXMLSequence seq = null;
        if (args.length == 3) {
            // The third argument must be a single item whose string is the collation name.
            String collName = FNUtil.getSingleItem(args[2]).getString();
            OXMLCollator coll = ctx.getCollator(collName);
            if (coll == null) 
                coll = FNUtil.getCollator(collName, ctx.getDBCharSet());
            seq = deepEQ(ctx, args[0], args[1], coll);
        } else {
            seq = invoke(ctx, args[0], args[1]);
        }

        return seq;
    }
	
}
