package oracle.xml.shade.xqxp.datamodel;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;

/**
 * Sequence type for a built-in schema data type combined with an OCCURRENCE.
 */
class OXMLBuiltInType extends OXMLSequenceType 
{   

    OXMLBuiltInType() {}

    /**
     * value 0, 20, 21 and 22 pick fixed types, and any other value goes to getPrimitiveType. idx
     * must be a valid index into Occurs.
     */
    OXMLBuiltInType(int value, int idx)
    {
        switch (value) {
            case 0:
                typeNode = XSDSimpleType.untypedAtomic;
                break;

            case 20:
                typeNode = XSDSimpleType.yearMonthDuration;
                break;
                            
            case 21:
                typeNode = XSDSimpleType.dayTimeDuration;
                break;
                                
            case 22:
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
