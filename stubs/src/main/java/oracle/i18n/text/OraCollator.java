/*
 * Stand-in for oracle.i18n.text.OraCollator of the vendor's collation jar, which no registry
 * serves. The XML library asks it for the "BINARY" collator behind the codepoint collation of
 * contains, starts-with, compare, codepoint-equal, deep-equal and their kin, and compares and
 * finds substrings with it, in Unicode code point order; any other collation name is refused.
 */
package oracle.i18n.text;

public class OraCollator {

	public static OraCollator getInstance(String name, String charset) {
		if (!"BINARY".equals(name)) {
			throw new IllegalArgumentException("Unsupported collation " + name);
		}
		return new OraCollator();
	}

	/** Negative, zero or positive as source comes before, with or after target in code point order. */
	public int compare(String source, String target) {
		int i = 0;
		while (i < source.length() && i < target.length()) {
			int a = source.codePointAt(i);
			int b = target.codePointAt(i);
			if (a != b) {
				return a < b ? -1 : 1;
			}
			i += Character.charCount(a);
		}
		return source.length() - target.length();
	}

	/** {start, end} of the first occurrence of pattern in source, or {-1, -1}. */
	public int[] matchFirst(String source, String pattern) {
		int start = source.indexOf(pattern);
		return start < 0 ? new int[] { -1, -1 } : new int[] { start, start + pattern.length() };
	}

	/** {start, end} of the last occurrence of pattern in source, or {-1, -1}. */
	public int[] matchLast(String source, String pattern) {
		int start = source.lastIndexOf(pattern);
		return start < 0 ? new int[] { -1, -1 } : new int[] { start, start + pattern.length() };
	}
}
