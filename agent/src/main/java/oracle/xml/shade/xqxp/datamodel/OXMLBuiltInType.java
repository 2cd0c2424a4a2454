package oracle.xml.shade.xqxp.datamodel;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.parser.schema.XSDTypeConstants;

/**
 * Sequence type for a built-in schema data type combined with an OCCURRENCE.
 */
class OXMLBuiltInType extends OXMLSequenceType 
{   

    OXMLBuiltInType() {}

    /**
     * The primitive ids iANY_SIMPLE, iYEARMONTH_DURATION, iDAYTIME_DURATION and iINTEGER pick fixed
     * types, and any other value goes to getPrimitiveType. idx must be a valid index into Occurs.
     */
    OXMLBuiltInType(int value, int idx)
    {
        switch (value) {
            case XSDTypeConstants.iANY_SIMPLE:
                typeNode = XSDSimpleType.untypedAtomic;
                break;

            case XSDTypeConstants.iYEARMONTH_DURATION:
                typeNode = XSDSimpleType.yearMonthDuration;
                break;
                            
            case XSDTypeConstants.iDAYTIME_DURATION:
                typeNode = XSDSimpleType.dayTimeDuration;
                break;
                                
            case XSDTypeConstants.iINTEGER:
                // If the lookup throws, the exception is swallowed, typeNode keeps its prior
                // value, and setup carries on.
                try {
                    typeNode = 
                        (XSDNode) XSDSimpleType
                                 .getBuiltInDatatypesAsHashMap()
                                 .get("integer");
                } catch (XSDException exp) {}
                break;

            default:
                typeNode = XSDSimpleType.getPrimitiveType(value);
        }

        setType();
        setValueFlag();

        occur = Occurs[idx];       
   }

    public final XSDSimpleType getDataType() 
    {
        // The cast holds for every type the constructor assigns.
        return (XSDSimpleType) typeNode;
    }

    protected final XSDNode getType(XMLSchema schema) 
    {
        // schema is ignored, because built-in types need no lookup.
        return (XSDNode) typeNode;
    }
}
