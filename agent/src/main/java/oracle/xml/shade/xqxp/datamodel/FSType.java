package oracle.xml.shade.xqxp.datamodel;

import oracle.xml.shade.xqxp.XQException;

/**
 * This class defines the semantic model for a sequence type.
 */

public interface FSType {

    /**
     * Values returned by getKind.
     */
    public static final int NONE_TYPE = 1, 
                            ITEM_TYPE_WITH_OCCURRENCE = 2, 
                            SEQUENCE_TYPE = 3, 
                            CHOICE_TYPE = 4, 
                            ALL_GROUP_TYPE = 5, 
                            PRIME_CHOICE_TYPE = 6; 

    /**
     * This instance is used to represent the () (empty sequence).
     */
    public static final FSNoneType NoneType = new FSNoneType();

    /**
     * Two groups that share numbers. The INSTANCE_OF_* values come from instanceOf, and the rest
     * come from quantifier. EXACT_ONE and INSTANCE_OF_FALSE are both 1, so never compare values
     * across groups.
     */
    public static final int INSTANCE_OF_TRUE = 0, 
                            INSTANCE_OF_FALSE = 1, 
                            INSTANCE_OF_UNKNOWN = 2, 
                            INSTANCE_OF_NOT_FALSE = 3, // used by intersection
                            EXACT_ONE = 1, 
                            ZERO_OR_ONE = 2, 
                            ONE_OR_MORE = 3, 
                            ZERO_OR_MORE = 4, 
                            UNKNOWN_QUANTIFIER = 99; 

    /**
     * To calculate the prime type from the choice type 
     * From xpath -
     * When a choice type is created, an occurrence indicator is applied to each of the alternatives in the choice, producing a set of item types with occurrence.
     */
    void calculatePrime(FSPrimeChoiceType primeChoice);

    /**
     * Returns a reference to the prime type
     * @return reference to the prime type
     */
    FSType prime();

    /**
     * Returns the quantifier for this sequence type
     * @return constant for the quantifier
     */
    int quantifier();

    /**
     * Returns the instance relationship between operand and this (operator)
     * @param operand - Argument to compare the instance of 
     * @return constant for the instance of relationship
     */
    int instanceOf(FSType operand) throws XQException;

    /**
     * Method returns the type of type object. The return value can be any of the following:
     * NONE_TYPE             
     * ITEM_TYPE_WITH_OCCURRENCE  
     * SEQUENCE_TYPE        
     * CHOICE_TYPE            
     * ALL_GROUP_TYPE          
     * PRIME_CHOICE_TYPE   
     * Sequence Type can be one of the above types.  
     * 
     * @return - int constant representing the type of type object
     */
    int getKind();

    /**
     * Checks if the operand is empty
     * @return true if the operand is empty
     */
    boolean isEmpty();
    
    /**
     * Checks if this item type is an empty sequence type, *i.e.*, it is &quot;none&quot;
     * @return true, if this is an empty sequence type
     */
    boolean isNone();

    /**
     * Appends a text form of this type to sb instead of returning one.
     */
    void toString(StringBuffer sb);
}
