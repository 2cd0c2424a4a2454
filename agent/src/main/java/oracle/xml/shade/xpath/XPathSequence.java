/*
 * Holds an XPath result either as a doubly linked chain of XPathItem objects taken from and
 * returned to an XPathRuntimeContext, or as one of three alternative sources: a StreamingSequence,
 * a PagedNodeList, or a chain of sibling elements walked lazily. Callers iterate with next() and
 * then read the current position through getItem, getItemString or nextNode, which check lazyNode,
 * streamResult and pagedNodeList to decide where the value comes from. Most static helpers instead
 * walk firstItem to lastItem directly, so they see only the linked items. The merge and concat
 * helpers splice the second list into the first and leave the second empty, and intersect and
 * except unlink items from the first. The comparison and arithmetic helpers write their result
 * back into the first argument. String helpers for normalizing, translating, tokenizing and QName
 * resolution are kept alongside.
 */
package oracle.xml.shade.xpath;

import java.util.ArrayList;

import oracle.xml.shade.parser.schema.XSDTypeConstants;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.PagedNodeList;
import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLNodeList;
import oracle.xml.shade.parser.v2.XMLParser;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.NSNameImpl;
import oracle.xml.shade.util.XMLCompatible;
import oracle.xml.shade.util.XMLError;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLItem;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.datamodel.XMLItemConstants;
import oracle.xml.shade.xqxp.functions.builtIns.FNUtil;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLTContext;

import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;

/**
 * Sequence of XPath items kept as a doubly linked list.
 * @exclude
 */
public class XPathSequence extends OXMLSequence implements XSLExprConstants
{
    /**
     * Size of Sequence
     */
    private int length;

    /**
     * Pointer of type XPathItem to first item
     */
    private XPathItem firstItem;

    /**
     * Pointer of type XPathItem to last item
     */
    private XPathItem lastItem;

    /**
     * Runtime Context
     */
    final XPathRuntimeContext ctx;

    /**
     * Set once next() has been called for the first time.
     */

    boolean started;

    /**
     * Pointer to current element
     */
    private XPathItem iterItem;


    /**
     * When set, next and getLength use this paged list's own cursor and count instead of the
     * linked items; setPagedNodeList also wraps its first node as firstItem.
     */
    PagedNodeList pagedNodeList;


    /**
     * When non-null, next, getItem, getItemString and nextNode read from this stream; getItem
     * allocates a new item around the stream's current node on every call.
     */
    StreamingSequence streamResult;


    /**
     * Current element of a lazily walked sibling chain, set by setLazyLoad; next advances it with
     * getNextSiblingByName, and getLength counts the chain from here to its end.
     */
    public XMLElement lazyNode;


    /**
     * Short aliases so the rows of optable stay readable.
     */
    private static final boolean T = true;
    private static final boolean F = false;

    /**
     * Column offsets into optable: general comparisons subtract OPBASE_GEN from the operator and
     * value comparisons subtract OPBASE_VAL, so op 216 in compareGeneral and op 210 in
     * compareValue both select column 0.
     */
    private static final int OPBASE_GEN = 216;
    private static final int OPBASE_VAL = 210;


    /**
     * Constructor for XPathSequence
     */
    public XPathSequence(XPathRuntimeContext ctx)
    {
        // The context allocates and frees items and compares document order, so methods that do
        // any of these need it to be non-null.
        this.ctx = ctx;
        lastItem = null;
        firstItem = null;
        iterItem = null;
        started =  false;
        iterItem = null;
    }


    public XPathSequence()
    {
        // Without a context, any method that reaches ctx (reset with items, removeItem, copyInto,
        // the static setters) cannot be used on this sequence.
        this.ctx = null;
        lastItem = null;
        firstItem = null;
        iterItem = null;
        started =  false;
        iterItem = null;
    }

    /**
     */
    public String getStripStringVal(XSLTContext ctx) throws XSLException
    {
        // Without a stream, the result is the current item's lexical value. With a stream, the
        // first child of the stream's current node decides: the empty string if the context
        // classifies that child as strippable whitespace, otherwise getItemString. A stream with
        // no current node, or a node with no children, also falls back to getItemString.
        String ret = null;
        if (streamResult == null) {
        
            ret = getItemString();
        }
        else {
            XMLNode n = streamResult.getNode();
            if (n == null) ret = getItemString();
            else {
                n = (XMLNode) n.getFirstChild();
                if (n == null) {
                    ret = getItemString();
                }
                else {
                    ret = (ctx.isStrippedWS(n)? "" : getItemString());
                }
            }
        }

        return ret;
    }


    /**
     * Method reset
     */
    public void reset(boolean b) throws XQException
    {
        // Clears every storage and iteration mode together, so the sequence returns to an empty,
        // unstarted linked list. When b is true and items exist, the whole chain from firstItem to
        // lastItem goes back to the context in one call. Passing false only drops the references,
        // for items that must stay usable elsewhere.
        started = false;
        streamResult = null;
        if (b && length > 0)
            ctx.freeItem(firstItem, lastItem);
        lastItem     = null;
        firstItem    = null;
        iterItem     = null;
        length       = 0;
        lazyNode  = null;
        pagedNodeList = null;

    }

    public void reset() throws XQException
    {
        // The default form recycles the items.
        reset(true);
    }


    /**
     * Method getFirstItem
     *
     */
    public XPathItem getFirstItem()
    {
        return firstItem;
    }



    /**
     * Cuts the list down to its first item and returns every later item to the context. length is
     * forced to 1, and the survivor's next link is cleared so that iteration stops after it.
     * Example: a list a, b, c frees b through c and leaves a alone with length 1.
     */
    XPathItem retainFirstItem()
    {
        // Equal ends mean the list already holds zero or one item, so nothing is freed or
        // relinked.
        if (firstItem != lastItem) //may be zero
        {
            ctx.freeItem(firstItem.nextItem, lastItem);
            length = 1;
            lastItem = firstItem;
            lastItem.nextItem = null;
        }

        return firstItem;
    }


    /**
     * Method setLazyLoad
     *
     */
    void setLazyLoad() throws XQException
    {
        // Switches to lazy sibling mode, starting from the first item's node, which the cast
        // requires to be an XMLElement. The linked items stay in place, so the first next() still
        // lands on firstItem.
        if (firstItem != null)
        {
            lazyNode = (XMLElement) firstItem.getNode();
        }
    }

    public void setPagedNodeList(PagedNodeList pagedNodeList)
    {
        // The paged list is advanced once and its first node is wrapped in a new firstItem, so
        // first-item helpers can read it. length is left alone because getLength asks the paged
        // list instead.
        this.pagedNodeList = pagedNodeList;

        if (pagedNodeList.next())
        {
            XMLNode val = pagedNodeList.getNode();
            firstItem = ctx.allocItem();
            firstItem.setNode(val); //take the first
        }
    }



    /**
     * Method isOfType
     *
     */
    public boolean isOfType(OXMLSequenceType type) throws XQException
    {
        // Checks the occurrence code from type against the current length first, then each item
        // against the item type. With length 0 only the codes 0, 2 and 4 match. With length 1 code
        // 0 is rejected. With more items codes 0, 1 and 2 are rejected. Only the length field and
        // the linked items are consulted.
        boolean result = false;
        int occ = type.getOccurence();
        if (length == 0)
        {
            result = (occ == 0 || occ == 2 || occ == 4);
        }
        else if (length == 1)
        {
            if (occ ==  0)
                return false;

            // A single node is matched against the type with matchNode. A single atomic value
            // compares item types: both null counts as a match, and exactly one null counts as a
            // mismatch.
            if (firstItem.isNode())
            {
                result = type.matchNode(firstItem.getNode());
            }
            else
            {
                OXMLSequenceType itemType = firstItem.getItemType();
                if (itemType != null && type != null)
                {
                    result = firstItem.matchesType(type);
                }
                else if (itemType != null || type != null)
                {
                    result = false;
                }
                else result = true;
            }
        }
        else //length is >  1
        {
            if (occ == 0 ||
                occ == 2 ||
                occ == 1)
                return false;



            // Every item must pass. A node that fails matchNode ends the check at once, and each
            // item's type must also match with occurrence ignored, because the cardinality was
            // already accepted above.
            XPathItem ps = firstItem;
            result = true;
            while (ps != null && result)
            {
                if (ps.isNode())
                {
                    if (! type.matchNode(ps.getNode()))
                        return false;
                }
                result = ps.getItemType().isOfTypeIgnoreOccurence(type);
                ps = ps.nextItem;
            }

        }

        return result;
    }


    /**
     * Method isNodeSequence
     *
     */
    boolean isNodeSequence()
    {
        // Streaming sources report true without inspection. Otherwise each linked item is checked,
        // the first atomic value gives false, and an empty list gives true.
        if (isStreaming()) return true;

        XPathItem ps = firstItem;
        while (ps != null)
        {
            if (!ps.isNode())
                return false;

            ps = ps.nextItem;
        }

        return true;
    }

    /**
     */
    public boolean hasTextNode()
    {
        // Gives false only when the stream cannot yield text: either a BinarySequence, or a
        // StreamNodeSequence whose step targets one node type other than text. Non-streaming
        // sequences and every other stream case give true.
        if (streamResult != null) {
            if (streamResult instanceof BinarySequence) return false;
            
            XPathStep stp = ((StreamNodeSequence) streamResult).step;
            if (stp != null) {
                if (!stp.anyNode && stp.nodeType != XMLNode.TEXT_NODE) return false;
            }
        }

        return true;
    }


    /**
     * Method isStreaming
     *
     */
    public boolean isStreaming()
    {
        // Any one of the three alternative sources counts as streaming; toArrayList refuses such
        // sequences.
        return (streamResult != null || pagedNodeList != null || lazyNode != null);
    }


    /**
     * Method next
     *
     *
     * @return true/false
     *
     */
    public boolean next() throws XQException
    {
        // The first call after construction, reset or restart always positions on firstItem,
        // whatever the mode, and reports whether it exists. Later calls advance in fixed priority:
        // lazy sibling chain, then stream, then paged list, then linked list. Example: a two-item
        // linked list gives true, true, false, and a further call gives false again because
        // iterItem is already null.
        if (!started) //is { reset() and  new XPathSequence() called}
        {
            started = true;
            iterItem = firstItem;
        }
        else if (lazyNode != null)
        {
            lazyNode = lazyNode.getNextSiblingByName();

            if (lazyNode != null) return true;
            else
            {
                iterItem = null;
                return false;
            }
        }
        else if (streamResult != null)
        {
            try
            {
                // Stream errors are rethrown as XQException, so callers handle only one exception
                // type.
                return streamResult.next();
            }
            catch(XSLException e)
            {
                throw new XQException(e);
            }
        }
        else if (pagedNodeList != null)
        {
            // The paged list keeps its own cursor. iterItem is cleared at the end so that getItem
            // reports no item.
            if (pagedNodeList.next()) return true;
            else
            {
                iterItem = null;
                return false;
            }
        }
        else if (iterItem  ==  null)
        {
            return false;
        }
        else
        {
            iterItem =  iterItem.nextItem;
        }

        if (iterItem ==  null) //reached end of this sequence
            return false;
        else
            return true;
    }




    /**
     * Method getItem
     *
     * @return XPath Item
     *
     */
    public OXMLItem getItem() throws XQException
    {
        // In stream mode each call allocates a new item wrapping the stream's current node, so two
        // calls at one position give two distinct items. Otherwise it returns the item chosen by
        // the last next(). That is null before the first next() and after the end.
        if (streamResult != null)
        {
            iterItem = (XPathItem) ctx.allocItem();
            iterItem.setNode(streamResult.getNode());
        }

        return iterItem;
    }




    /**
     * Method getItemString
     *
     *
     * @return lexical value of the current item
     *
     */
    public String getItemString() throws XQException
    {
        // Stream nodes give their text directly, without allocating an item. Linked mode requires
        // a current item, meaning next() must have returned true.
        if (streamResult != null)
        {
            return streamResult.getNode().getText();
        }
        return iterItem.getLexicalValue();
    }




    /**
     *This is to append an item to the sequence
     *@param  item the item to append
     */
    public void appendItem(OXMLItem item) throws XQException
    {
        // Links item after lastItem and clears its next link, so any chain that already hangs off
        // the appended item is cut away. The cast means only XPathItem instances can be appended.
        // The sequence counts as empty if either end pointer is null.
        XPathItem i = (XPathItem) item;

        if (firstItem == null || lastItem == null)
        {
            lastItem = i;
            firstItem = i;
        }
        else
        {
            lastItem.nextItem = i;
            i.prevItem = lastItem;
            lastItem = i;
        }

        i.nextItem = null;
        length++;
    }



    /**
     * Method atomizeInPlace
     *
     */
    public void atomizeInPlace() throws XQException
    {
        // Atomizes each linked item in place, keeping the same item objects and links. Streaming
        // sources are not touched.
        XPathItem i = firstItem;
        while (i != null)
        {
            i.atomize(null);
            i = i.nextItem;
        }
    }

    public OXMLSequence atomize() throws XQException
    {
        // Builds a new sequence on the same context from the result of atomizeItem for each item.
        // This sequence's links are not modified.
        OXMLSequence ns = new XPathSequence(ctx);
        XPathItem i = firstItem;
        while (i != null)
        {
            ns.appendItem((XPathItem) i.atomizeItem());
            i = i.nextItem;
        }
        return ns;
    }



    /**
     * Method getEffectiveBooleanValue
     *
     * @return
     *
     */
    public boolean getEffectiveBooleanValue() throws XQException
    {
        // In stream mode the answer is whatever next() reports, and the call moves the iteration
        // forward.
        if (streamResult != null)
        {
            if (next()) return true;
            else return false;
        }


        // Outside 1.0 compatibility mode, stricter rules apply: empty is false and a node first is
        // true. Otherwise exactly one atomic value is required and is judged by its primitive
        // type. Example: a single double NaN gives false, while a single string 0 gives true
        // because only the string's length is checked.
        if (!XMLParser.getIs1010Compatible())
        {
            boolean ret = false;
            if (length == 0) ret = false;
            else if (FNUtil.isNode(firstItem)) ret = true;
            else
            {

                // Several items that do not start with a node raise the same error as an
                // unsupported primitive type.
                if (length != 1)
                    throw new XQException(new XPathException(23034));

                switch (firstItem.getPrimitiveType()) {
                    case XSDTypeConstants.iANY_SIMPLE:
                    case XSDTypeConstants.iSTRING:
                        ret = (firstItem.getString().length() != 0);
                        break;
                    case XSDTypeConstants.iBOOLEAN:
                        ret = (firstItem.getBoolean());
                        break;
                    case XSDTypeConstants.iFLOAT:
                    case XSDTypeConstants.iDOUBLE:
                        double dd = firstItem.getDouble();
                        if (Double.isNaN(dd)) ret = false;
                        else ret = (dd != 0.0);

                        break;
                    case XSDTypeConstants.iDECIMAL:
                    case XSDTypeConstants.iINTEGER:
                        // Decimals and integers within range are tested through the int value.
                        // Others fall back to the decimal's double value, so a very large value
                        // still counts as non-zero.
                        if (firstItem.withinRange())
                            ret = (firstItem.getInt() != 0);
                        else
                            ret = (firstItem.getDecimal().doubleValue() != 0.0);
                        break;
                    default:
                        throw new XQException(new XPathException(23034));
                }
            }

            return ret;
        }

        // In compatibility mode, empty is false, and any sequence of two or more items is true
        // whatever it holds. A single item is tested against each type in turn and gives false at
        // the first type check that finds a falsy value. Anything that gets through, including a
        // single node, is true.
        if (length == 0) return false;
        else if (length == 1) //sequence contains a single atomic value
        {
            if (isOfType(OXMLSequenceType.TBOOLEAN))
            {
                boolean b = firstItem.getBoolean();
                if (!b)
                    return false;
            }
            if (isOfType(OXMLSequenceType.TSTRING) ||
                isOfType(OXMLSequenceType.ANYATOMIC_ONE))
            {
                if (firstItem.getString() != null &&
                    firstItem.getString().equals(""))
                    return false;
            }
            if (isOfType(OXMLSequenceType.TDECIMAL))
            {
                if (firstItem.getDecimal().intValue() == 0)
                    return false;
            }
            if (isOfType(OXMLSequenceType.TINTEGER))
            {
                if (firstItem.getInt() == 0)
                    return false;
            }
            if (isOfType(OXMLSequenceType.TDOUBLE) ||
                isOfType(OXMLSequenceType.TFLOAT))
            {
                if (Double.isNaN(firstItem.getDouble()) ||
                    firstItem.getDouble() == 0.0)
                    return false;
            }
        }
        return true;
    }



    /**
     * Method clone
     *
     * @return an Object
     *
     */
    public Object clone()
    {

        // The clone uses the same context and starts unstarted, because copyInto copies items but
        // not the iteration position.
        XPathSequence ns = new XPathSequence(ctx);

        copyInto(ns);

        return ns;
    }


    /**
     * Copies the items of this sequence into the given sequence.
     *
     */
    public void copyInto(XPathSequence ns)
    {
        // A paged sequence is shared rather than copied: the same paged list object is rewound and
        // installed into ns, so both sequences then use one cursor.
        if (pagedNodeList != null)
        {
            pagedNodeList.start();
            ns.setPagedNodeList(pagedNodeList);
            return;
        }

        // Only linked items are copied beyond this point; stream and lazy sources are not carried
        // over, and items already in ns are kept ahead of the copies.
        if (this.firstItem == null)
            return;

        XPathItem i = this.firstItem;

        while (i != null)
        {
            // Each item is duplicated into a fresh context item so the two lists never share item
            // objects. appendItem declares XQException, but the body shown never throws it, so the
            // catch is empty.
            XPathItem ni = (XPathItem) ctx.allocItem();

            ni.copyItem(i);
            try
            {
                ns.appendItem(ni);
            }
            catch(XQException e) {}

            i = i.nextItem;
        }
    }

    /**
     * Method setObjectValue
     *
     */
    boolean setObjectValue(Object v)
    {
        // Converts a Java value into items appended after any existing ones. A sequence is
        // iterated and each item copied, a DOM NodeList or single Node becomes node items, and a
        // String, Double or Boolean becomes one typed atomic item. Returns false for null or any
        // other type, leaving the sequence unchanged.
        if (v == null)	return false;

        if (v instanceof OXMLSequence)
        {

            OXMLSequence result = (OXMLSequence) v;
            XPathItem rix;
            // Iterating the source with next() moves that sequence's cursor as a side effect.
            while (result.next())
            {
                rix = (XPathItem) result.getItem();
                OXMLItem xi = (XPathItem) ctx.allocItem();
                xi.copyItem(rix);

                try
                {
                    appendItem(xi);
                }
                catch(XQException e){}
            }

        }
        else if (v instanceof NodeList)
        {
            // Entries must be XMLNode instances because of the cast.
            NodeList l = (NodeList) v;
            int len = l.getLength();
            for(int i=0; i<len; ++i)
            {
                XMLNode n = (XMLNode) l.item(i);

                OXMLItem ni = ctx.allocItem();
                ni.setNode(n);
                try
                {
                    appendItem(ni);
                }
                catch(XQException e){}

            }
        }
        else if (v instanceof Node)
        {
            OXMLItem i = ctx.allocItem();
            i.setNode((XMLNode) v);
            try
            {
                appendItem(i);
            }
            catch(XQException e){}
        }
        else if (v instanceof String)
        {
            OXMLItem i = ctx.allocItem();
            i.setString(OXMLSequenceType.TSTRING, (String) v);
            try
            {
                appendItem(i);
            }
            catch(XQException e){}
        }
        else if (v instanceof Double)
        {
            OXMLItem i = ctx.allocItem();
            i.setDouble(OXMLSequenceType.TDOUBLE, ((Double) v).doubleValue());
            try
            {
                appendItem(i);
            }
            catch(XQException e){}
        }
        else if (v instanceof Boolean)
        {
            OXMLItem i = ctx.allocItem();
            i.setBoolean(OXMLSequenceType.TBOOLEAN, ((Boolean) v).booleanValue());
            try
            {
                appendItem(i);
            }
            catch(XQException e){}
        }
        else return false;

        return true;
    }


    /**
     * Method getItemOccurrence
     *
     *
     * @return 0 for an empty sequence, 1 for a single item, 2 for more
     *
     */
    public int getItemOccurrence() throws XQException
    {
        // Reads only the length field; getLength is the variant that consults paged and lazy
        // sources.
        if (length == 0)
            return 0;
        else if (length == 1)
            return 1;
        else
            return 2;
    }



    /**
     * Method toArrayList
     *
     * @return an ArrayList
     */
    public ArrayList<OXMLItem> toArrayList()
    {
        // Returns the linked item objects themselves, not copies, in list order. The initial
        // capacity is the length field.
        if (isStreaming()) throw new UnsupportedOperationException();

        ArrayList<OXMLItem> a = new ArrayList<OXMLItem>(length);

        XPathItem i = firstItem;
        while (i != null)
        {
            a.add(i);
            i = i.nextItem;
        }
        return a;
    }


    /**
     * Method restart
     *
     */
    static void restart(OXMLSequence ns)
    {
        // Rewinds the iteration without touching items or sources, so the next call to next()
        // starts from firstItem again. compareGeneral10 depends on this after peeking with next().
        XPathSequence i = (XPathSequence) ns;
        i.started = false; //ie hard reset
        i.iterItem =  null;
    }





    /**
     * Method getLength
     *
     *
     * @return Length
     *
     */
    public static int getLength(OXMLSequence s)
    {
        // The result depends on the mode. Lazy sequences count the current element plus every
        // further sibling reached by getNextSiblingByName, paged sequences ask the list, and all
        // others use the length field. Example: a lazy node with two further matching siblings
        // gives 3.
        XPathSequence ps = (XPathSequence) s;

        if (ps.lazyNode != null)
        {
            int x = 0;
            XMLElement node = ps.lazyNode;

            while (node != null)
            {
                node = node.getNextSiblingByName();
                ++x;
            }

            return x;
        }
        else if (ps.pagedNodeList != null)
        {
            return ps.pagedNodeList.getLength();
        }
        else
        {
            return ((XPathSequence) s).length;
        }
    }



    /**
     * Wraps the node in an item from the sequence's own context and appends it, without any order
     * or duplicate check, unlike mergeNode.
     */
    public static void addNode(OXMLSequence seq, XMLNode n) throws XQException
    {
        XPathSequence s = (XPathSequence) seq;
        XPathItem i = s.ctx.allocItem();
        i.setNode(n);
        seq.appendItem(i);
    }






    /**
     * Returns the node at the current iteration position for whichever source is active, so it
     * belongs after a next() that returned true. For linked items, nodeCheck is applied to the
     * current item before its node is returned.
     */
    public static XMLNode nextNode(OXMLSequence s)
        throws XQException
    {
        XPathSequence ps = (XPathSequence) s;

        if (ps.lazyNode != null)
        {
            return ps.lazyNode;
        }
        else
        {
            if (ps.pagedNodeList != null)
            {
                return ps.pagedNodeList.getNode();
            }
            else
            {
                if (ps.streamResult != null) return ps.streamResult.getNode();
                XPathItem item = (XPathItem) s.getItem();
                XPathItem.nodeCheck(item);
                return (XMLNode) item.getNode();
            }
        }
    }


    /**
     * Splices all of s2 after s1 in constant time, with no order or duplicate checks. s2 is then
     * emptied without freeing anything, since s1 now links its items. Example: s1 = a, b and s2 =
     * c gives s1 = a, b, c with length 3, and s2 becomes empty.
     */
    public static void concatSequence(OXMLSequence s1, OXMLSequence s2)
    {
        XPathSequence r = (XPathSequence) s1;
        XPathSequence v = (XPathSequence) s2;

        if (v.firstItem == null) return;
        else if (r.firstItem == null)
        {
            r.firstItem = v.firstItem;
            r.lastItem = v.lastItem;
        }
        else
        {
            r.lastItem.nextItem = v.firstItem;
            v.firstItem.prevItem = r.lastItem;

            r.lastItem = v.lastItem;
        }

        r.length += v.length;

        v.firstItem = null;
        v.lastItem = null;
        v.length = 0;
    }


    /**
     * Method mergeNodeSequence
     *
     */
    public static void mergeNodeSequence(OXMLSequence s1, OXMLSequence s2)
    {
        XPathSequence r = (XPathSequence) s1;
        XPathSequence v = (XPathSequence) s2;

        // The fast paths need both lists in document order. If v lies wholly after r's tail it is
        // appended; if it lies wholly before r's head it is prepended. Overlapping ranges, and a
        // node shared at the ends, fall back to mergeSequence, which drops the duplicate.
        if (v.firstItem == null) return;

        // Document order is decided by the first sequence's context.
        XPathRuntimeContext ctx = r.ctx;

        if (r.firstItem == null)
        {
            r.firstItem = v.firstItem;
            r.lastItem = v.lastItem;
        }
        else if (ctx.compareDocOrder(v.firstItem.getNode(), r.lastItem.getNode()) > 0)
        {
            //append after the last item
            r.lastItem.nextItem = v.firstItem;
            v.firstItem.prevItem = r.lastItem;

            r.lastItem = v.lastItem;
        }
        else if (ctx.compareDocOrder(r.firstItem.getNode(), v.lastItem.getNode()) <= 0)
        {
            // mergeSequence already updates r's length and empties v, so the bookkeeping below is
            // skipped.
            mergeSequence(s1, s2);
            return;
        }
        else
        {
            //prepend before the first item
            v.lastItem.nextItem = r.firstItem;
            r.firstItem.prevItem = v.lastItem;

            r.firstItem = v.firstItem;
        }

        // Each fast path moves every item of v, so the whole count transfers. v is then emptied
        // but not freed, because r now links its items.
        r.length += v.length;

        v.firstItem = null;
        v.lastItem = null;
        v.length = 0;
    }


    /**
     * Merges v into r by walking both lists together: src is the next unplaced item of v and dest
     * is a cursor in r. A src that comes before dest is inserted ahead of it. Otherwise dest
     * advances, and once dest is r's tail the rest of v is attached after it in one step. The
     * result is in document order only if both inputs already are.
     */
    static void mergeSequence(OXMLSequence s1, OXMLSequence s2)
    {
        XPathSequence r = (XPathSequence) s1;
        XPathSequence v = (XPathSequence) s2;

        if (v.firstItem == null)
        {
            return;
        }

        if (r.firstItem != null)
        {
            XPathItem src  = v.firstItem;
            XPathItem dest = r.firstItem;

            // len counts the v items not yet placed, so the remaining tail can be added to
            // r.length in one step.
            int len = v.length;

            XPathRuntimeContext ctx = ((XPathSequence) s1).ctx;

            while (src != null)
            {
                int c = ctx.compareDocOrder(src.getNode(), dest.getNode());

                // src goes before dest, and dest stays put because the following v item may also
                // come before it.
                if (c < 0)
                {
                    XPathItem next = src.nextItem;

                    src.nextItem = dest;
                    src.prevItem = dest.prevItem;

                    dest.prevItem = src;
                    // When dest was r's head there is no predecessor to relink; the head pointer
                    // is repaired after the loop.
                    if (src.prevItem != null)
                        src.prevItem.nextItem = src;

                    src = next;


                    ++r.length;
                    --len;
                }
                else
                {
                    // A duplicate needs both an equal document-order result and nodes from the
                    // same document. The duplicate item is freed instead of inserted.
                    if (c == 0
                        && src.getNode().getDocument() == dest.getNode().getDocument())
                    {
                        r.ctx.freeItem(src);
                        src =  src.nextItem;
                        --len;
                    }
                    // When dest is r's last item, the remaining v items are attached after it as
                    // one block, and their count is added at once.
                    if (dest.nextItem == null && src != null)
                    {
                        dest.nextItem = src;
                        src.prevItem = dest;

                        r.length += len;
                        break;
                    }
                    else dest = dest.nextItem;
                }
            }

            // Insertions before the old head, or a tail extension, are detected through the end
            // items' links. Example: r = b, d and v = a, e: a is inserted before b and e is
            // attached after d, so firstItem becomes a, lastItem becomes e, and length is 4.
            if (r.firstItem.prevItem != null)
                r.firstItem = v.firstItem;
            if (r.lastItem.nextItem != null)
                r.lastItem = v.lastItem;
        }
        else
        {
            // An empty r simply takes over v's list and count.
            r.firstItem = v.firstItem;
            r.lastItem = v.lastItem;

            r.length = v.length;
        }

        // v is emptied without freeing, because its remaining items are now linked into r.
        v.firstItem = null;
        v.lastItem = null;
        v.length = 0;
    }


    /**
     * Method makeDocOrder
     *
     *
     */
    static void makeDocOrder(OXMLSequence ns)
    {
        // Compares only the first and last nodes. If the first comes after the last, every item's
        // links are swapped and the two ends exchanged, which reverses the list in linear time.
        // Lists holding zero or one item, or already starting before they end, are left untouched.
        XPathSequence n = (XPathSequence) ns;

        if (n.firstItem == null || n.firstItem == n.lastItem)
            return;


        XPathRuntimeContext ctx = n.ctx;

        int c = ctx.compareDocOrder(n.firstItem.getNode(), n.lastItem.getNode());
        if (c > 0)
        {
            // Swapping next and prev on each item reverses the direction of travel. temp holds the
            // old next pointer, so the walk keeps moving through the original order.
            XPathItem i = n.firstItem;
            XPathItem temp;
            while (i != null)
            {
                temp = i.nextItem;
                i.nextItem = i.prevItem;
                i.prevItem = temp;

                i = temp;
            }

            temp = n.firstItem;
            n.firstItem = n.lastItem;
            n.lastItem = temp;
        }
    }



    /**
     * Method mergeOrderedList
     *
     */
    static void mergeOrderedList(OXMLSequence s1, OXMLSequence s2, boolean sort)
    {
        // With sort true, the merge follows ascending document order through mergeSequence.
        // Otherwise the same splice walk runs with the test reversed, inserting src before dest
        // when src sorts after it, which keeps a list in descending document order descending.
        if (sort)
        {
            mergeSequence(s1, s2);
            return;
        }

        XPathSequence r = (XPathSequence) s1;
        XPathSequence v = (XPathSequence) s2;

        if (v.firstItem == null) return;

        if (r.firstItem != null)
        {
            XPathItem src  = v.firstItem;
            XPathItem dest = r.firstItem;

            int len = v.length;

            while (src != null)
            {
                int c = r.ctx.compareDocOrder(src.getNode(), dest.getNode());

                if (c > 0)
                {
                    XPathItem next = src.nextItem;

                    src.nextItem = dest;
                    src.prevItem = dest.prevItem;

                    dest.prevItem = src;
                    if (src.prevItem != null)
                        src.prevItem.nextItem = src;

                    src = next;


                    ++r.length;
                    --len;
                }
                else
                {
                    // Unlike mergeSequence, equal order alone marks a duplicate here, without the
                    // same-document test.
                    if (c == 0)
                    {
                        r.ctx.freeItem(src);
                        src =  src.nextItem;
                        --len;
                    }

                    if (dest.nextItem == null && src != null)
                    {
                        dest.nextItem = src;
                        src.prevItem = dest;
                        r.length += len;
                        break;
                    }
                    else dest = dest.nextItem;
                }
            }

            // Head and tail are repaired the same way as in mergeSequence.
            if (r.firstItem.prevItem != null)
                r.firstItem = v.firstItem;
            if (r.lastItem.nextItem != null)
                r.lastItem = v.lastItem;
        }
        else
        {
            r.firstItem = v.firstItem;
            r.lastItem = v.lastItem;

            r.length = v.length;
        }

        v.firstItem = null;
        v.lastItem = null;
        v.length = 0;
    }



    /**
     * Method intersectSequence
     *
     */
    static void intersectSequence(OXMLSequence s1, OXMLSequence s2)
    {
        // Keeps in s1 only the items whose node is the same node as some item of s2, using a
        // nested scan of up to the size of s1 times the size of s2 comparisons. s2 is only read.
        // Identity is tested with isSameNode, not with document order.
        XPathItem i = ((XPathSequence) s1).firstItem;
        XPathItem j;

        while (i != null)
        {
            j = ((XPathSequence) s2).firstItem;

            while (j != null)
            {
                if (i.getNode().isSameNode(j.getNode()))
                    break;

                j = j.nextItem;
            }

            // The inner scan ran off the end, so no match exists, and i is unlinked from s1 and
            // returned to the context.
            if (j == null)
                ((XPathSequence) s1).removeItem(i);
            i = i.nextItem;

        }
    }



    /**
     * Method exceptSequence
     *
     *
     */
    static void exceptSequence(OXMLSequence s1, OXMLSequence s2)
    {
        // The reverse of intersectSequence: an item of s1 is removed when a node identical to its
        // node appears anywhere in s2. Example: s1 = a, b, c and s2 = b leaves a, c.
        XPathItem i = ((XPathSequence) s1).firstItem;
        XPathItem j;

        while (i != null)
        {
            j = ((XPathSequence) s2).firstItem;

            while (j != null)
            {
                if (i.getNode().isSameNode(j.getNode()))
                    break;
                j = j.nextItem;
            }

            if (j != null)
                ((XPathSequence) s1).removeItem(i);
            i = i.nextItem;

        }

        return;
    }

    /**
     * This sets boolean value in a sequence.
     */
    public static void setBooleanValue(OXMLSequence s, boolean b) throws XQException
    {
        // Replaces the whole content with one boolean item. reset returns the old items to the
        // context first, so item references taken from s beforehand may be reused by later
        // allocations.
        s.reset();

        XPathItem i = ((XPathSequence) s).ctx.allocItem();
        i.setBoolean(OXMLSequenceType.TBOOLEAN, b);
        s.appendItem(i);
    }


    public static void setNumberValue(OXMLSequence s, double d) throws XQException
    {
        // Same pattern, storing one double item.
        s.reset();

        XPathItem i = ((XPathSequence) s).ctx.allocItem();
        i.setDouble(OXMLSequenceType.TDOUBLE, d);
        s.appendItem(i);
    }

    public static void setStringValue(OXMLSequence s, String val) throws XQException
    {
        // Same pattern, storing one string item.
        s.reset();

        XPathItem i = ((XPathSequence) s).ctx.allocItem();
        i.setString(OXMLSequenceType.TSTRING, val);
        s.appendItem(i);
    }


    public static void setExtensionValue(OXMLSequence s, Object val)
                              throws  XQException
    {
        // A DOM NodeList is spread into one node item per entry, in list order. Any other object,
        // including null, becomes a single item holding that external object.
        if (val instanceof NodeList)
        {
            int length = ((NodeList) val).getLength();
            s.reset();

            for(int j=0; j<length; ++j)
            {

                XMLNode node = (XMLNode) ((NodeList) val).item(j);

                XPathItem i = ((XPathSequence) s).ctx.allocItem();
                i.setNode(node);
                s.appendItem(i);
            }
        } else
        {
            s.reset();

            XPathItem i = ((XPathSequence) s).ctx.allocItem();
            i.setExternalObject(val);
            s.appendItem(i);
        }
    }

    public static void setDocumentFragmentValue(OXMLSequence s, XMLDocumentFragment df)
    throws XQException
    {
        // The fragment becomes the single item through the item's own fragment setter.
        s.reset();
        XPathItem i = ((XPathSequence) s).ctx.allocItem();
        i.setDocumentFragmentValue(df);
        s.appendItem(i);
    }


    public static void setNodeValue(OXMLSequence s, XMLNode val)
                     throws XQException
    {
        // Same pattern, storing one node item.
        s.reset();

        XPathItem i = ((XPathSequence) s).ctx.allocItem();
        i.setNode(val);
        s.appendItem(i);
    }



    public static boolean getBooleanValue(OXMLSequence s)
                       throws XQException
    {
        // Looks only at the first linked item, so later items and streaming sources are ignored.
        // An empty sequence gives false.
        XPathItem i = ((XPathSequence) s).firstItem;

        if (i == null)
            return false;
        else return (XPathItem.getBooleanValue(i));
    }



    public static String getStringValue(OXMLSequence s)
                         throws XQException
    {
        // An empty sequence gives the empty string here, while the instance getStringValue gives
        // null.
        OXMLItem i  = ((XPathSequence) s).firstItem;
        if (i == null) return "";
        return(i.getLexicalValue());

    }



    public static double getNumberValue(OXMLSequence s)
                        throws XQException
    {
        // An empty sequence gives NaN.
        XPathItem i = ((XPathSequence) s).firstItem;

        if (i == null) return Double.NaN;
        else return XPathItem.getNumberValue(i);

    }


    static Object getExtensionValue(OXMLSequence s)
                         throws XQException
    {
        // Unlike the other static getters, an empty sequence is an error here rather than a
        // default value.
        OXMLItem i = ((XPathSequence) s).firstItem;
        if (i == null)
            throw new XQException(new XPathException(1900));
        else return (i.getExternalObject());

    }


    /**
     * Moves the cursor on every call. In stream mode the answer is whether next() succeeds;
     * otherwise it is the boolean value of the item next() lands on, so a second call reads the
     * following item.
     */
    boolean getBooleanValue() throws XQException
    {
        if (streamResult != null)
        {
            if (next())  return true;
            else return false;
        }
        else
        {
            if (next()) return XPathItem.getBooleanValue(getItem());
            else return false;
        }
    }


    String getStringValue() throws XQException
    {
        // Gives null when no item remains.
        if (next()) return XPathItem.getStringValue(getItem());
        else return null;
    }


    double getNumberValue() throws XQException
    {
        // Gives NaN when no item remains.
        if (next()) return XPathItem.getNumberValue(getItem());
        else return Double.NaN;
    }


    Object getExtensionValue() throws XQException
    {
        // Running out of items is an error rather than a null result.
        if (next()) return getItem().getExternalObject();
        else throw new XQException(new XPathException(1900));
    }


    Object getObjectValue() throws XQException
    {
        // Drains the iteration into one Java object. A single node comes back as itself, several
        // nodes are gathered into an XMLNodeList in iteration order, and an atomic value becomes a
        // Boolean, Double or String. When nothing is produced, an empty XMLNodeList is returned.
        Object res = null;
        XMLNodeList l = null;
        OXMLItem i;

        while (next())
        {
            i = getItem();
            if (i.isNode())
            {
                if (res == null)
                {
                    res = i.getNode();
                }
                else
                {
                    // The list is created only at the second node, so a single-node result stays a
                    // bare node. The first node is moved into the list before the new one.
                    if (l == null)
                    {
                        l = new XMLNodeList();
                        l.addNode((XMLNode) res);
                        res = l;
                    }
                    l.addNode(i.getNode());
                }
            }
            else
            {
                // The primitive type code picks the wrapper: 2 gives a Boolean, 3 or 4 a Double, 5
                // or 22 a Double from the int or decimal value, and 1, 17, 18 or 19 the string.
                // Other codes leave res as it was.
                int x = i.getPrimitiveType();
                if (x == 2)
                    res = new  Boolean(i.getBoolean());
                if (x == 3 || x == 4)
                    res = new Double(i.getDouble());
                if (x == 5 || x == 22)
                {
                    if (i.withinRange()) res = new Double(i.getInt());
                    else res = new Double(i.getDecimal().doubleValue());
                }
                else if (x == 1  || x == 17 ||
                         x == 18 || x == 19)
                    res = i.getString();

                // An atomic value must be the last item. Peeking with next() detects any further
                // item and raises FOTY0001.
                if (next()) throw new XQException("FOTY0001");
                else break;
            }
        }
        if (res != null) return res;
        else return new XMLNodeList();
    }



    public static XMLDocumentFragment getResultTreeValue(OXMLSequence s)
    {
        // The first item's node is returned only when it is a document fragment. Any other
        // content, or an empty sequence, gives null.
        XPathItem pi = ((XPathSequence) s).firstItem;
        if (pi != null)
        {
            XMLNode node = (XMLNode) pi.getNode();
            if (node instanceof XMLDocumentFragment)
            {
                return((XMLDocumentFragment) node);
            }
        }

        return null;
    }


    public static NodeList getNodeList(OXMLSequence s)
    {
        // Copies the node references of all linked items into a new XMLNodeList in list order,
        // passing each item through nodeCheck first. Streaming sources are not consulted.
        XMLNodeList l = new XMLNodeList();
        XPathItem i = ((XPathSequence) s).firstItem;
        while (i != null)
        {
            XPathItem.nodeCheck(i);
            XMLNode n = (XMLNode) i.getNode();
            l.addNode(n);
            i = i.nextItem;
        }
        return l;
    }



    public static XMLNode[] getNodeArray(OXMLSequence s)
    {
        // The array size comes from getLength, and entries are filled from the linked items in
        // list order.
        XMLNode[] l = new XMLNode[getLength(s)];
        XPathItem i = ((XPathSequence) s).firstItem;

        int j = 0;
        while (i != null)
        {
            XPathItem.nodeCheck(i);
            XMLNode n = (XMLNode) i.getNode();
            l[j++] = n; 
            i = i.nextItem;
        }
        return l;

    }




    NodeList getNodeList() 
    {
        // Unlike the static version, this iterates with next() and nextNode, so it draws from
        // whichever source is active and uses up the iteration.
        XMLNodeList l = new XMLNodeList();
        while (next()) {
            XMLNode n = nextNode(this);
            l.addNode(n);
        }
        return l;
    }


    /**
     * Method getParentList
     *  Appends the parent (or owner element) of each node to parent.
     *
     */
    static void getParentList(OXMLSequence node, OXMLSequence parent)
    					throws XSLException, XQException
    {
        // Appends one item for each input node that has a parent: an attribute contributes its
        // owner element, and any other node its parent node. Items come from the input sequence's
        // context, and duplicates are kept, so two children of one element add that element twice.
        XPathItem i = ((XPathSequence) node).firstItem;
        while (i != null)
        {
            XPathItem.nodeCheck(i);
        
        	XMLNode n = (XMLNode) i.getNode();
            XMLNode p;
        	if (n instanceof XMLAttr)
            {
                p = (XMLNode) ((XMLAttr) n).getOwnerElement();
            }
            else
            {
                p = (XMLNode) n.getParentNode();
            }
            
            if (p != null)
            {
                OXMLItem pi = (XPathItem) ((XPathSequence) node).ctx.allocItem();
                pi.setNode(p);
                parent.appendItem(pi);
            }
    
            i = i.nextItem;
        }
    }



    public static void compareValue(OXMLSequence s1, OXMLSequence s2, int op)
                         throws XQException
    {

        // Cardinality comes from the length field of each operand.
        int occ = s1.getItemOccurrence();
        int occ2 = s2.getItemOccurrence();

        // An empty operand makes the result an empty s1. Two singletons are compared. Any other
        // cardinality raises an error.
        if (occ == EMPTY || occ2 == EMPTY)
            s1.reset();
        else if (occ == EXACTLY_ONE && occ2 == EXACTLY_ONE)
        {
            XPathSequence a1 = (XPathSequence) s1;
            XPathSequence a2 = (XPathSequence) s2;

            // Atomizing in place changes both operand sequences before s1 is overwritten with the
            // result.
            a1.atomizeInPlace();
            a2.atomizeInPlace();

            XPathItem i1 = (XPathItem) a1.firstItem;
            XPathItem i2 = (XPathItem) a2.firstItem;

            int r = 0;

            // Untyped operands are turned into strings, so an untyped value is compared as a
            // string, never as a number.
            if (i1.matchesType(OXMLSequenceType.TUNTYPED))
            {
                String untype = XPathItem.getStringValue(i1);
                i1.setString(OXMLSequenceType.TSTRING, untype);
            }

            if (i2.matchesType(OXMLSequenceType.TUNTYPED))
            {
                String untype = XPathItem.getStringValue(i2);
                i2.setString(OXMLSequenceType.TSTRING, untype);
            }

            r = i1.compareValue(i2);
            // The compareValue result is shifted by 2 to select an optable row from 0 to 4, and
            // the operator minus OPBASE_VAL selects the column. Example: equal operands give r =
            // 0, so row 2, and op = OPBASE_VAL selects column 0, which holds T.
            boolean b = optable[r + 2][op - OPBASE_VAL];
            setBooleanValue(s1, b);
        }
        else
            throw new XQException(new XPathException(1900));
    }



    /**
     * General comparison that is true if any pair of atomized items, one from each sequence,
     * satisfies op. s1 items form the outer loop and s2 items the inner one. s1 is replaced by the
     * resulting boolean.
     */
    public static void _compareGeneral (OXMLSequence s1, OXMLSequence s2, int op, boolean is1010)
                             throws XQException
    {
        boolean b = false;
        XPathSequence a1 = (XPathSequence) s1;
        XPathSequence a2 = (XPathSequence) s2;

        if (is1010)
        {
            if (s1.isOfType(OXMLSequenceType.NODE_ONE) &&
                s2.isOfType(OXMLSequenceType.TBOOLEAN))
            {
                XPathItem i2 = a2.firstItem;
                boolean b2 = (a1.length > 0);
                i2.setBoolean(OXMLSequenceType.TBOOLEAN, b2);

                XPathItem i1 = a2.firstItem;
                XPathItem.getBooleanValue(i1);
                if (optable[i2.compareVal(i1, 2) + 2][op - OPBASE_GEN]) b = true;
                setBooleanValue(s1, b);

                return;
            }
            if (s1.isOfType(OXMLSequenceType.TBOOLEAN) &&
                s2.isOfType(OXMLSequenceType.NODE_ONE))
            {
                XPathItem i2 = a2.firstItem;
                boolean b2 = (a1.length > 0);
                i2.setBoolean(OXMLSequenceType.TBOOLEAN, b2);

                XPathItem i1 = a2.firstItem;
                XPathItem.getBooleanValue(i1);
                if (optable[i1.compareVal(i2, 2) + 2][op - OPBASE_GEN]) b = true;
                setBooleanValue(s1, b);

                return;
            }
        }

        a1.atomizeInPlace();
        a2.atomizeInPlace();

        XPathItem i1 = a1.firstItem;
        XPathItem i2;

        int r = 0;



        // Each s1 item scans s2 until its first match; once b is true it stays true for the rest
        // of the outer loop.
        while (i1 != null)
        {
            i2  = a2.firstItem;
            while (i2 != null)
            {

                // Untyped operands are converted toward the other side. Two untyped values become
                // strings. One untyped value becomes a double against a numeric, and otherwise
                // takes the other item's type.
                if (i1.matchesType(OXMLSequenceType.TUNTYPED) &&
                    i2.matchesType(OXMLSequenceType.TUNTYPED))
                {
                    String s3 = i1.getLexicalValue();
                    i1.setString(OXMLSequenceType.TSTRING, s3);
                    s3 = i2.getLexicalValue();
                    i2.setString(OXMLSequenceType.TSTRING, s3);
                }
                else
                    if (i1.matchesType(OXMLSequenceType.TUNTYPED))
                    {
                        if (i2.matchesType(OXMLSequenceType.NUMERIC_ONE))
                        {
                            i1.convert(OXMLSequenceType.TDOUBLE);
                        }
                        else
                        {
                            i1.convert(i2.getItemType());
                        }
                    }
                    else
                        if (i2.matchesType(OXMLSequenceType.TUNTYPED))
                        {
                            if (i1.matchesType(OXMLSequenceType.NUMERIC_ONE))
                            {
                                i2.convert(OXMLSequenceType.TDOUBLE);
                            }
                            else
                            {
                                i2.convert(i1.getItemType());
                            }
                        }

                // In compatibility mode, a numeric on either side forces both operands to double.
                if (is1010 && (i1.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE) ||
                               i2.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE)))
                {
                    i1.convert(OXMLSequenceType.TDOUBLE);
                    i2.convert(OXMLSequenceType.TDOUBLE);
                }

                r = i1.compareValue(i2);

                if (optable[r + 2][op - OPBASE_GEN])
                {
                    b = true;
                    break;
                }
                i2 = i2.nextItem;
            }

            i1 = i1.nextItem;
        }

        setBooleanValue(s1, b);
    }

    /**
     * True for the equality and inequality operators of both operator families.
     */
    private static boolean isEqualRelationalOperator(int op) {
        switch (op) {
            case OP_EQ: 
            case OP_NE:
            case OP_EQUAL:
            case OP_NOTEQUAL:
                return true;
        }
        return false;
    }

    /**
     * True for the four ordering operators of both families. compareGeneral uses it to decide
     * whether two non-numeric operands are turned into doubles in compatibility mode.
     */
    private static boolean isNonEqualRelationalOperator(int op) {
        switch (op) {
            case OP_LT: 
            case OP_LE: 
            case OP_GT: 
            case OP_GE: 
            case OP_LESSTHAN:
            case OP_LESSTHANEQUAL:
            case OP_GREATERTHAN:
            case OP_GREATERTHANEQUAL:
                return true;
        }
        return false;
    }

    /**
     * Existential general comparison: as soon as any pair, i1 from s1 and i2 from s2, satisfies op
     * under optable, s1 is replaced by true and the method returns. Node items are atomized in
     * place when first reached, so both input sequences are modified.
     */
    public static void compareGeneral(OXMLSequence s1, OXMLSequence s2, int op, boolean is1010)
                           throws XQException
    {
        boolean b = false;
        XPathSequence a1 = (XPathSequence) s1;
        XPathSequence a2 = (XPathSequence) s2;

        // compareGeneral10 may first replace one side by its boolean value when the other side is
        // a single boolean, so the loop below then compares two booleans.
        if (is1010)
            compareGeneral10(a1, a2, op);

        XPathItem i1 = a1.firstItem;
        XPathItem i2;

        int r = 0;

        while (i1 != null)
        {
            int x1 = i1.getPrimitiveType();
            // The atomized item stays in the sequence, so when a later outer round reaches an s2
            // item again, that item is no longer a node.
            if (x1 == XMLItemConstants.NODEVALUE) //node: atomize first
            {
                i1.atomize(null);
                x1 = i1.getPrimitiveType();
            }
            i2  = a2.firstItem;
            while (i2 != null)
            {

                int x2 = i2.getPrimitiveType();
                if (x2 == XMLItemConstants.NODEVALUE)
                {
                    i2.atomize(null);
                    x2 = i2.getPrimitiveType();
                }

                // Primitive type 0 is handled as untyped. Two untyped values compare as strings,
                // and one untyped value becomes a double against a numeric, or otherwise the other
                // item's type. Example: an untyped 2 against the double 3 becomes the double 2
                // before comparison.
                if (x1 == 0) //untyped
                {
                    if (x2 == 0)
                    {
                        i1.setString(OXMLSequenceType.TSTRING, i1.getLexicalValue());
                        i2.setString(OXMLSequenceType.TSTRING, i2.getLexicalValue());
                    }
                    else //convert the untyped one to the other type
                    {

                        if (i2.isNumericType())
                            i1.convert(OXMLSequenceType.TDOUBLE);
                        else i1.convert(i2.getItemType());
                    }
                }
                else if (x2 == 0)
                    if (i1.isNumericType())
                    {
                        i2.convert(OXMLSequenceType.TDOUBLE);
                    }
                    else
                    {
                        i2.convert(i1.getItemType());
                    }


                // Compatibility mode then forces a numeric comparison when either side is numeric.
                // For ordering operators it also does so when neither side is, unless the
                // XMLCompatible switch for that key is set.
                if (is1010)
                {
                    if (i1.isNumericType()) i2.convert(OXMLSequenceType.TDOUBLE);
                    else if (i2.isNumericType()) i1.convert(OXMLSequenceType.TDOUBLE);
                    else
                        if (isNonEqualRelationalOperator(op) &&
                            !XMLCompatible.useBuggyBehavior(9294329))
                        {
                            i1.convert(OXMLSequenceType.TDOUBLE);
                            i2.convert(OXMLSequenceType.TDOUBLE);
                        }
                }

                r = i1.compareValue(i2);

                // Same optable indexing as compareValue, except that columns are offset by
                // OPBASE_GEN. The first pair that satisfies op ends the method.
                if (optable[r + 2][op - OPBASE_GEN])
                {
                    setBooleanValue(s1, true);
                    return;
                }
                i2 = i2.nextItem;
            }

            i1 = i1.nextItem;
        }


        // No pair matched. In compatibility mode, an empty side facing a single boolean is treated
        // as false and compared with that boolean under op; otherwise the result stays false.
        if (a1.length == 0)
        {
            if (is1010 && s2.isOfType(OXMLSequenceType.TBOOLEAN))
            {
                // A standalone item is created here rather than taken from the context pool.
                XPathItem i2a = new XPathItem();
                boolean b2 = false;
                i2a.setBoolean(OXMLSequenceType.TBOOLEAN, b2);

                XPathItem i1a = a2.firstItem;
                b = optable[i2a.compareValue(i1a) + 2][op - OPBASE_GEN];
            }
        }
        else if (a2.length == 0)
        {
            if (is1010)
                if (s1.isOfType(OXMLSequenceType.TBOOLEAN))
                {
                    XPathItem i2a = new XPathItem();
                    boolean b2 = false;
                    i2a.setBoolean(OXMLSequenceType.TBOOLEAN, b2);

                    XPathItem i1a = a1.firstItem;
                    b = optable[i1a.compareValue(i2a) + 2][op - OPBASE_GEN];
                }
        }
        setBooleanValue(s1, b);
    }

    /**
     * When one side is a single boolean, replaces the other sequence
     * by its boolean value.
     */
    private static void compareGeneral10(OXMLSequence a1, OXMLSequence a2, int op) throws XQException
    {
        // Peeks with next() to learn whether either sequence is exactly one item of primitive type
        // 2. If neither is, both are rewound and nothing changes. Otherwise the other sequence is
        // replaced by its boolean value. An empty side ends the method at once.
        XPathSequence x1 = (XPathSequence) a1;
        XPathSequence x2 = (XPathSequence) a2;

        if (!x1.next())
        {
            restart(x1);
            return;
        }

        if (!x2.next())
        {
            restart(x2);
            return;
        }

        XPathItem i1 = (XPathItem) x1.getItem();
        XPathItem i2 = (XPathItem) x2.getItem();

        OXMLSequence out;
        int x1a = i1.getPrimitiveType();
        int x2a = i2.getPrimitiveType();

        // A second successful next() means more than one item, so together with the type test this
        // identifies a singleton of primitive type 2.
        if (x1.next() || x1a != 2)
        {
            if (x2.next() || x2a != 2)
            {
                restart(x1);
                restart(x2);
                return;
            }
            else
            { // second sequence is the boolean
                out = a1;
            }
        }
        else
        {
            out = a2;
        }

        // Both cursors are rewound before returning, because compareGeneral walks firstItem
        // directly and the replacement below resets out.
        restart(x1);    //reset both sequences now, dont use next anymore
        restart(x2);

        // getBooleanValue reads only out's first item, and setBooleanValue then replaces all of
        // out with that single boolean.
        boolean b = getBooleanValue(out);
        setBooleanValue(out, b);
    }



    /**
     * Method compareNodeAndOrder
     *
     *
     */
    public static void compareNodeAndOrder(OXMLSequence o1, OXMLSequence o2, int op)
                	                       throws XQException
    {
        // Node identity or order comparison: each operand must be empty or one node, otherwise an
        // error is raised. If both hold a node, the first item writes the result into a new item,
        // which then replaces o1's content. If either is empty, o1 becomes empty.
        if (o1.isOfType(OXMLSequenceType.NODE_ZERO_OR_ONE)
            && o2.isOfType(OXMLSequenceType.NODE_ZERO_OR_ONE))
        {
            if (o1.getItemOccurrence() != EMPTY
                && o2.getItemOccurrence() != EMPTY)
            {
                // The result item is created before reset, so the comparison can still read o1's
                // first item, which reset returns to the context.
                OXMLItem i = ((XPathSequence) o1).ctx.createItem();
                ((XPathSequence) o1).firstItem.compareNodes(((XPathSequence) o2).firstItem, op, i);

                o1.reset();
                o1.appendItem(i);
            }
            else
            {
                o1.reset();
            }
        }
        else
        {
            throw new XQException(new XPathException(1900));
        }
    }



    /**
     */
    private static int compareBoolean(boolean b1, boolean b2)
    {
        // Orders false before true: equal values give 0, false against true gives -1, and true
        // against false gives 1.
        if (b1 == b2)
            return 0;
        return (b1 == false? -1 : 1);
    }


    public static void arithmetic(OXMLSequence s1, OXMLSequence s2, int op)
                       throws XQException
    {
        // Both operands are reduced to the double of their first item, NaN when empty, and s1 is
        // replaced by the single double result.
        double num = arithmetic(getNumberValue(s1), getNumberValue(s2), op);
        setNumberValue(s1, num);
    }


    /**
     */
    public static double arithmetic (double num1, double num2, int op)
                          throws XQException
    {
        // Works purely on doubles; an unknown op gives 0.0 rather than an error.
        switch(op)
        {
        case OP_PLUS:

            return num1 + num2;

        case OP_MINUS:

            return num1 - num2;

        case OP_MULT:

            return num1 * num2;

        case OP_DIV:

            return num1 / num2;

        case OP_IDIV:

            // Integer division first truncates both operands to int, then subtracts the remainder
            // so the int division is exact. Example: 7.9 and 2.5 become 7 and 2, giving (7 - 1) /
            // 2 = 3. A divisor that truncates to 0 falls back to floating division, so 5 with
            // divisor 0 gives Infinity.
            Double d1 = new Double(num1);
            Double d2 = new Double(num2);
            int int1 = d1.intValue();
            int int2 = d2.intValue();
            if (int2 == 0) return num1/num2;
            else return (int1 - (int1 % int2))/int2;

        case OP_MOD:

            // Java's % on doubles keeps the sign of the dividend, so -7 mod 2 gives -1.0.
            return (num1 % num2);

        default:

            return 0.0;
        }
    }


    /**
     * Method arithmetic20
     *
     */
    public static void arithmetic20(OXMLSequence o1, OXMLSequence o2, int op)
                	throws XSLException, XQException
    {
        // Typed arithmetic: both operands are atomized in place, an empty operand makes the result
        // empty, and more than one item on either side raises an error. An untyped singleton is
        // cast to integer for integer division and to double for every other operator. The first
        // item then computes into a new result item, which replaces o1's content.
        o1.atomizeInPlace();
        o2.atomizeInPlace();

        if (o1.getItemOccurrence() == EMPTY || o2.getItemOccurrence() == EMPTY)
        {
            o1.reset(); //result is empty
        }
        else if (o1.getItemOccurrence() == MORE_THAN_ONE || o2.getItemOccurrence() == MORE_THAN_ONE)
        {
            throw new XPathException(23006);
        }
        else
        {
            XPathItem i1 = (XPathItem) (((XPathSequence) o1).firstItem);
            XPathItem i2 = (XPathItem) ((XPathSequence) o2).firstItem;

            if (o1.isOfType(OXMLSequenceType.TUNTYPED))
            {
                if (op == OP_IDIV)
                {
                    i1.convert(OXMLSequenceType.TINTEGER);
                }
                else
                {
                    i1.convert(OXMLSequenceType.TDOUBLE);
                }
            }

            if (o2.isOfType(OXMLSequenceType.TUNTYPED))
            {
                if (op == OP_IDIV)
                {
                    i2.convert(OXMLSequenceType.TINTEGER);
                }
                else
                {
                    i2.convert(OXMLSequenceType.TDOUBLE);
                }
            }

            // As in compareNodeAndOrder, the result item is created before o1 is reset, so i1
            // stays valid during the calculation.
            OXMLItem result = (XPathItem) ((XPathSequence) o1).ctx.createItem();
            i1.arithmetic(i2, op, result);

            o1.reset();
            o1.appendItem(result);
        }
    }



    /**
     * Method getTypeString, for extension(), applies only to internal objects.
     *
     * @return the type of object in an output NodeList
     *
     */
    public static String getTypeString(OXMLSequence out)
                        throws XQException
    {
        // Maps the sequence to the XSLT 1.0 type names, testing in order. A single
        // document-fragment node is a result tree and any node sequence is a node-set; string,
        // boolean and double singletons follow. Anything else reports the class name of the first
        // item's external object, or null when it has none.
        if (out.isOfType(OXMLSequenceType.NODE_ONE) &&
            ((XPathSequence) out).firstItem.getNode() instanceof XMLDocumentFragment) return RESULTTREE;
        else if (out.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
        {
            return NODESET;
        }
        else if (out.isOfType(OXMLSequenceType.TSTRING))
        {
            return STRING;
        }
        else if (out.isOfType(OXMLSequenceType.TBOOLEAN))
        {
            return BOOLEAN;
        }
        else if (out.isOfType(OXMLSequenceType.TDOUBLE))
        {
            return NUMBER;
        }
        else if (getExtensionValue(out) != null)
        {
            return getExtensionValue(out).getClass().getName();
        }

        return null;
    }


    /**
     * Checks whether the sequence can be converted to the given Java type.
     *
     */
    public static boolean checkType(OXMLSequence o, Class c) throws XPathException
    {
        // Decides whether the sequence can be passed as a Java argument of class c. A single item
        // carrying an external object is judged only by whether that object's class is assignable
        // to c. Otherwise c is accepted if it is a supertype of String, Float, Double, Integer or
        // Boolean, or one of the primitives int, float, double or boolean, all of which
        // convertType produces. Any exception is wrapped in an XPathException.
        String name = c.getName();
        try
        {
            if (((XPathSequence) o).length == 1 && ((XPathSequence) o).firstItem.getExternalObject() != null)
            {

                if (c.isAssignableFrom(((XPathSequence) o).firstItem.getExternalObject().getClass()))
                {
                    return true;
                }
                else return false;
            }


            // Supertypes pass too, so Object or CharSequence is accepted through the String test.
            if (c.isAssignableFrom(Class.forName("java.lang.String"))	||
                c.isAssignableFrom(Class.forName("java.lang.Float"))	||
                c.isAssignableFrom(Class.forName("java.lang.Double"))	||
                c.isAssignableFrom(Class.forName("java.lang.Integer"))	||
                c.isAssignableFrom(Class.forName("java.lang.Boolean"))	||
                name.equals( "int" ) 									||
                name.equals("float")									||
                name.equals("double")									||
                name.equals("boolean"))
            {
                return true;
            }
            else	if (o.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
            {
                // A fragment node is accepted only for an XMLDocumentFragment target; other node
                // sequences only for XMLNodeList.
                if (((XPathSequence) o).firstItem.getNode() instanceof XMLDocumentFragment)
                {
                    if (c.isAssignableFrom(Class.forName("oracle.xml.shade.parser.v2.XMLDocumentFragment")))
                    {
                        return true;
                    } 
                    else return false;
                }
                if (c.isAssignableFrom(Class.forName("oracle.xml.shade.parser.v2.XMLNodeList")))
                {
                    return true;
                }
                return false;
            }
            else return false;

        }
        catch(Exception e)
        {
            XPathException x3 = new XPathException(1900, e.getMessage());
            x3.setException(e);
            throw x3;
        }
    }



    /**
     * Converts the sequence to a value of the given Java type.
     */
    static Object convertType(OXMLSequence o, Class c) throws XPathException
    {
        // Converts by the target class name. String, Float, Double, Integer and Boolean, boxed or
        // primitive, come from the first item through the static getters. An Integer truncates the
        // double toward zero, so a first item 3.7 passed to an int parameter becomes 3.
        String type = c.getName();
        try
        {
            if (type.equals("java.lang.String"))
                return getStringValue(o);
            else if (type.equals("java.lang.Float") || type.equals("float"))
                return new Float(getNumberValue(o));
            else if (type.equals("java.lang.Double") || type.equals("double") )
                return new Double(getNumberValue(o));
            else if (type.equals("java.lang.Integer") || type.equals("int"))
                return new Integer((int) getNumberValue(o));
            else if (type.equals("java.lang.Boolean") || type.equals("boolean"))
                return new Boolean(getBooleanValue(o));
            else if (type.equals("java.lang.Object"))
            {
                // For Object targets the conversion picks a natural type: an empty sequence, by
                // getLength, becomes an empty XMLNodeList, and then the string, numeric, boolean
                // and node tests apply in that order. When none of them returns, control falls
                // through to the handling below.
                if (o == null)
                    return  getExtensionValue(o);
                else
                    if (getLength(o) ==   0)
                        return new XMLNodeList();
                    else
                        if (o.isOfType(OXMLSequenceType.TSTRING))
                            return getStringValue(o);
                        else
                            if (o.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_MORE))
                                return new Double(getNumberValue(o));
                            else
                                if (o.isOfType(OXMLSequenceType.TBOOLEAN))
                                    return new  Boolean(getBooleanValue(o));
                                else
                                    if (o.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
                                        if (((XPathSequence) o).firstItem.getNode() instanceof XMLDocumentFragment)
                                            return (XMLDocumentFragment)(((XPathSequence) o).firstItem.getNode());
                                        else
                                            return (XMLNodeList) getNodeList(o);
                                    else
                                        if (o.isOfType(OXMLSequenceType.TBOOLEAN))
                                            return getExtensionValue(o);
            }



            // Any other target receives a fragment, a node list, or the external object of the
            // first item.
            if (o.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
            {
                if (((XPathSequence) o).firstItem.getNode() instanceof XMLDocumentFragment)
                {
                    return (XMLDocumentFragment) (((XPathSequence) o).firstItem.getNode());
                }
                else
                {
                    return getNodeList(o);
                }
            }
            else
            {
                return getExtensionValue(o);
            }
        }
        catch(Exception e)
        {
            // Any failure in the branches above, casts included, is reported as an XPathException
            // carrying the original exception.
            XPathException x2 = new XPathException(1900, e.getMessage());
            x2.setException(e);
            throw x2;
        }
    }



    /**
     * Method mergeNode
     *
     */
    public static void mergeNode(OXMLSequence s, XMLNode node) throws XQException
    {
        // Inserts node into a list kept in document order, skipping it if an item already sits at
        // the same position. The scan stops at the first item after node and inserts before it;
        // reaching the end appends. Example: items a, c and a node b between them give a, b, c
        // with length 3, and merging b again changes nothing.
        XPathSequence p = (XPathSequence) s;
        XPathItem i = p.firstItem;
        while (i != null)
        {
            int r = p.ctx.compareDocOrder(i.getNode(), node);
            if (r < 0)
            {
                i = i.nextItem;
            }
            else if (r == 0)
            {
                return;        //present - so don't add
            }
            else
            {
                // The first item that follows node is the insertion point.
                break;
            }
        }

        XPathItem ai = p.ctx.allocItem();
        ai.setNode(node);

        if (i == null)
        {
            s.appendItem(ai);
        }
        else
        {
            // Manual insertion: when i was the head there is no predecessor, so firstItem moves to
            // the new item. length is updated here because appendItem is not used on this path.
            ai.nextItem = i;
            ai.prevItem = i.prevItem;
            if (i.prevItem != null)
            {
                i.prevItem.nextItem = ai;
            }
            else
            {
                p.firstItem = ai;
            }
            i.prevItem = ai;
            ++(p.length);
        }
    }



    /**
     * Strips leading and trailing whitespace and collapses inner runs
     * of whitespace to a single space.
     *
     * @param  s the string to normalize
     */
    public static String normalizeString(String s) throws XQException
    {
        // Builds the result in a buffer no longer than the input. Leading whitespace is skipped,
        // each inner run of whitespace becomes one space, and a trailing run is dropped.
        // Character.isWhitespace decides what counts as whitespace. Example: two spaces, a, a tab
        // and a space, b, then a space gives the three characters a, space, b.
        char[] charArray = s.toCharArray();
        int len = charArray.length;
        char[] rep = new char[len];
        int j = 0;
        int q = 0;
        int p = 0;

        for (p = 0; p < len && Character.isWhitespace(charArray[p]); ++p)
        {
            ;
        }

        while (p < len)
        {
            if (!Character.isWhitespace(charArray[p]))
                rep[j++] = charArray[p++];
            else
            {
                for (q = p; q < len && Character.isWhitespace(charArray[q]); ++q)
                {
                    ;
                }
                // A whitespace run that reaches the end is trailing, so the text built so far is
                // returned without it.
                if (q == len) return new String(rep, 0, j);
                else
                    rep[j++] = (char) '\u0020';
                p = q;
            }

        }

        return new String(rep, 0, j);

    }




    /**
     * Method translateString
     *
     * @param s arg string
     * @param t replace pattern
     * @param r replacement string
     * @return
     */
    public static String translateString(String s, String t, String r)
                          throws XQException
    {
        // Maps each character of s through t and r by position. A character found at index q of t
        // is replaced by r's character at q, or removed when r is shorter than q + 1; characters
        // not in t are copied. indexOf finds the first occurrence, so a character repeated in t
        // uses its first mapping. Example: s = abc, t = ab, r = x gives xc.
        char []  charArray = s.toCharArray();
        int len = charArray.length;
        char [] rep = new char[len];
        int j = 0;
        int q = 0;
        for (int p = 0; p < len; ++p)
        {
            if ((q = t.indexOf(s.charAt(p))) != -1)
            {
                if (q <= (r.length() - 1))
                    rep[j++] = r.charAt(q);
            }
            else
                rep[j++] = charArray[p];

        }
        return new String(rep, 0, j);
    }




    /**
     * Method tokenize
     *
     *
     * @param ns
     */
    static void tokenize(String s, FastVector ns) throws XQException
    {
        // Splits s on runs of Character.isWhitespace characters and appends each token to ns in
        // order. Leading and trailing whitespace produce no empty tokens, and an empty or
        // all-whitespace string adds nothing. Example: a space, a, two spaces, bc, a space adds a
        // and bc.
        char[] charArray = s.toCharArray();
        int len = charArray.length;
        int q = 0;
        int p = 0;

        while (p < len && Character.isWhitespace(charArray[p]))
            ++p;

        while (p < len)
        {
            q = p;
            while (p < len && !Character.isWhitespace(charArray[p]))
                ++p;

            ns.addElement(new String(charArray, q, p - q));
            while (p < len && Character.isWhitespace(charArray[p]))
                ++p;
        }
    }



    /**
     * Method resolveQname
     * Resolves the QName against the given namespace resolver.
     * @param qname contains the raw name, may or may not have prefix,
     *
     *@return the resolved name, or null if the name is not valid
     */
    public static NSNameImpl resolveQname (String qname, NSResolver stack, XMLError sink)
    {
        // Returns null only when the name fails validation. A prefix the resolver cannot bind is
        // reported to sink as error 22240, and the name is still returned with a null URI.
        String prefix = XMLUtil.getPrefix(qname);
        String uri = "";
        try
        {
            XMLUtil.validateQualifiedName(qname);
        }
        catch(Exception e)
        {
            return null;
        }

        if (prefix != "")
            uri = stack.resolveNamespacePrefix(prefix);

        if (uri == null)
            sink.error1(22240, 1, qname);


        return new NSNameImpl(prefix,
                                          XMLUtil.getLocalName(qname), uri);
    }



    /**
     * is node n1 present in ns.
     *
     */
    static boolean contains(OXMLSequence l, XMLNode n1)
                 throws XQException
    {
        // Linear scan by node identity with isSameNode. Every visited item passes through
        // nodeCheck, and an empty sequence gives false.
        XPathItem ptr = ((XPathSequence) l).firstItem;
        while (ptr != null)
        {
            XPathItem.nodeCheck(ptr);
            XMLNode n2 = (XMLNode) ptr.getNode();
            if (n1.isSameNode(n2))
                return true;
            ptr =  ptr.nextItem;
        }
        return false;
    }



    /**
     * Used by intersect and except.
     *
     * @param n the  node to be deleted.
     */
    public void removeItem(XPathItem n)
    {
        // Unlinks n from this list and returns it to the context, so n must belong to this list.
        // The four cases are sole item, head, tail and middle. A one-item list is emptied without
        // checking which item was passed.
        --length;
        if (firstItem == lastItem)     //1 item
        {
            firstItem = null;
            lastItem = null;
        }
        else if (n == firstItem)     //at beg
        {
            firstItem = firstItem.nextItem;
            firstItem.prevItem = null;
        }
        else if (n == lastItem)     //at end
        {
            lastItem = lastItem.prevItem;
            lastItem.nextItem = null;
        }
        else   //in the middle
        {
            n.prevItem.nextItem = n.nextItem;
            n.nextItem.prevItem = n.prevItem;
        }

        ctx.freeItem(n);
    }


    /**
     * Operator truth table
     *<p>
     * The truth table for the binary operators, indexed by comparison
     * result + 2 and operator offset.
     *
     */
    private final static boolean[] [] optable =
    {
        {F,F,F,F,F,F},
        {F,T,T,T,F,F},
        {T,F,F,T,F,T},
        {F,T,F,F,T,T},
        {F,T,F,F,F,F}
    };

    /**
     *<p>
     * Variable BOOLEAN
     *<p>
     * @exclude
     */
    public  final static String BOOLEAN = "boolean";

    /**
     * Variable NODESET
     *<p>
     * @exclude
     */
    public  final static String NODESET = "node-set";

    /**
     * Variable NUMBER
     *<p>
     * @exclude
     */
    public  final static String NUMBER = "number";

    /**
     * Variable STRING
     *<p>
     * @exclude
     */
    public  final static String STRING = "string";

    /**
     * Variable RESULTTREE
     *<p>
     * @exclude
     */
    public  final static String RESULTTREE = "result tree fragment";


    /**
     * Method print
     *
     * Prints the node names of this sequence to standard error.
     *
     */
    static void print(OXMLSequence n, String str)
    {

        // Debug helper that writes the label, the length field and each item's node name on one
        // line of standard error, or the word null for an item with no node.
        XPathSequence l = (XPathSequence) n;
        System.err.print(str + " NL [" + l.length + "] ");
        XPathItem g = l.firstItem;
        while (g != null)
        {
            if (g.getNode() != null)
                System.err.print(g.getNode().getNodeName() + " ");
            else System.err.print("null ");
            g = g.nextItem;
        }

        System.err.println();

    }

}
