/*
 * Checks JXPathFactory. XPaths built from it are evaluated against parsed documents. Functions it
 * resolves by name in the XPath functions namespace take their arguments as a Java list and return
 * Java values. The string functions that depend on collation are expected to compare by Unicode
 * codepoint.
 */
package oracle.xml.shade.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.shade.namespace.QName;
import javax.xml.shade.xpath.XPathConstants;
import javax.xml.shade.xpath.XPathFunction;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.shade.dom.NodeList;

public class JXPathTest {

	private static final String FN = "http://www.w3.org/2005/xpath-functions";

	private static XMLDocument parse(String xml) throws Exception {
		DOMParser parser = new DOMParser();
		parser.parse(new StringReader(xml));
		return parser.getDocument();
	}

	@Test
	public void evaluatesExpressionOnDocument() throws Exception {
		XMLDocument doc = parse("<checks><check ms='12'>db</check><check ms='30'>os</check></checks>");
		// 12 plus 30 makes 42. NUMBER asks for a Double, and the delta of 0 demands an exact
		// match.
		assertEquals(42.0, (Double) new JXPathFactory().newXPath().evaluate("sum(/checks/check/@ms)", doc, XPathConstants.NUMBER), 0);
		// With no return type the result is a string, and only the os check has ms above 20.
		assertEquals("os", new JXPathFactory().newXPath().evaluate("/checks/check[@ms > 20]", doc));
	}

	@Test
	public void resolvedFunctionsEvaluateArguments() throws Exception {
		JXPathFactory factory = new JXPathFactory();
		assertEquals("DB OK", factory.resolveFunction(new QName(FN, "upper-case"), 1).evaluate(Arrays.asList("db ok")));
		assertEquals(2.5, factory.resolveFunction(new QName(FN, "abs"), 1).evaluate(Arrays.asList(-2.5)));
		assertEquals(Boolean.TRUE, factory.resolveFunction(new QName(FN, "matches"), 2).evaluate(Arrays.asList("health", "^he.*h$")));
		NodeList checks = parse("<c><v>a</v><v>b</v></c>").getElementsByTagName("v");
		// A NodeList argument is counted by its nodes, two v elements, and the count comes back as
		// a Double.
		assertEquals(2.0, factory.resolveFunction(new QName(FN, "count"), 1).evaluate(Arrays.asList(checks)));
	}

	@Test
	public void resolvedFunctionTakesCurrentDateTimeAtEachEvaluation() throws Exception {
		XPathFunction now = new JXPathFactory().resolveFunction(new QName(FN, "current-dateTime"), 0);
		Object first = now.evaluate(Collections.emptyList());
		// The pause lets the clock move on between the two calls, so equal results would mean the
		// time was fixed when the function was resolved.
		Thread.sleep(20);
		assertNotEquals(first, now.evaluate(Collections.emptyList()));
	}

	private static Object call(String function, String first, String second) throws Exception {
		return new JXPathFactory().resolveFunction(new QName(FN, function), 2).evaluate(Arrays.asList(first, second));
	}

	@Test
	public void resolvedCollationFunctionsUseCodepoints() throws Exception {
		assertEquals(Boolean.TRUE, call("contains", "spring", "rin"));
		assertEquals(Boolean.FALSE, call("contains", "spring", "ring "));
		assertEquals(Boolean.TRUE, call("starts-with", "spring", "spr"));
		assertEquals(Boolean.TRUE, call("ends-with", "singing", "ing"));
		assertEquals("a", call("substring-before", "a-b-c", "-"));
		assertEquals("b-c", call("substring-after", "a-b-c", "-"));
		// U+FFFF is a single char, while the surrogate pair encodes U+10000. Compared by codepoint
		// U+FFFF comes first and the answer is -1. Compared by UTF-16 chars, the high surrogate
		// D800 would sort below FFFF and the answer would be 1.
		assertEquals(-1.0, call("compare", "\uFFFF", "\uD800\uDC00"));
		// b is greater than a at the first character, so the other string's extra length plays no
		// part.
		assertEquals(1.0, call("compare", "b", "abc"));
		assertEquals(Boolean.FALSE, call("codepoint-equal", "abc", "abC"));
	}
}
