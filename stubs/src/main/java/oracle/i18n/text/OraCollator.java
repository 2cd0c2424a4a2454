/*
 * Stand-in for oracle.i18n.text.OraCollator of the vendor's collation jar, which no registry
 * serves. javac needs the type to choose among the OXMLItem.compareValue overloads that
 * DeepEqual calls; nothing calls its members.
 */
package oracle.i18n.text;

public abstract class OraCollator {
}
