/*
 * Stand-in for oracle.i18n.util.LocaleMapper of the vendor's i18n jar, which no registry serves.
 * The XML library asks it for the Java name of a document's or an output's encoding; the answer
 * comes from java.nio.charset.Charset.
 */
package oracle.i18n.util;

import java.nio.charset.Charset;

public class LocaleMapper {

	/** The Java name of the charset whose IANA name is given, or null when Java knows none. */
	public static String getJavaCharacterSet(int type, String ianaName) {
		try {
			return Charset.forName(ianaName).name();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
