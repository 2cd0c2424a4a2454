/*
 * Checks XPath evaluation on one shared library document. XPath 1.0 location paths go through
 * selectNodes. XPath 2.0 expressions run inside an XSLT 2.0 stylesheet whose only template prints
 * value-of the expression as text. The document is parsed once for the whole class and only read
 * by the tests.
 */
package oracle.xml.shade.xpath;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xslt.XSLProcessor;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.shade.dom.NodeList;

public class XPathTest {

	private static XMLDocument doc;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void parse() throws Exception {
		DOMParser parser = new DOMParser();
		parser.parse(new StringReader("<lib xmlns:x='urn:x'><shelf id='s1'><book n='1'>A</book><book n='2'>B</book></shelf>"
				+ "<shelf id='s2'><book n='3'>C</book><book n='4'>D</book><book n='5'>E</book></shelf></lib>"));
		doc = parser.getDocument();
	}

	private static String texts(String xpath) throws Exception {
		NodeList nodes = doc.selectNodes(xpath);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++) {
			XMLNode node = (XMLNode) nodes.item(i);
			// Attribute and text nodes give their node value. Element nodes have a null node
			// value, so they give their text content instead.
			text.append(i > 0 ? "," : "").append(node.getNodeValue() != null ? node.getNodeValue() : node.getTextContent());
		}
		return text.toString();
	}

	/** The text of an XPath 2.0 expression evaluated by an XSLT 2.0 value-of on the document. */
	private static String value(String xpath) throws Exception {
		return value(xpath, new XSLProcessor());
	}

	private static String value(String xpath, XSLProcessor processor) throws Exception {
		DOMParser parser = new DOMParser();
		// The expression is placed inside a double-quoted select attribute, so it must not contain
		// a double quote, which is why the tests use single-quoted literals.
		parser.parse(new StringReader("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
				+ " xmlns:xs='http://www.w3.org/2001/XMLSchema'><xsl:output method='text'/>"
				+ "<xsl:template match='/'><xsl:value-of select=\"" + xpath + "\"/></xsl:template></xsl:stylesheet>"));
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		// The stylesheet is compiled from its parsed document and applied to the shared document.
		// The PrintWriter is flushed before the StringWriter is read, so all output has reached
		// it.
		processor.processXSL(processor.newXSLStylesheet(parser.getDocument()), doc, writer);
		writer.flush();
		return out.toString();
	}

	@Test
	public void axesWithPredicates() throws Exception {
		assertEquals("C,D,E", texts("//book[@n='2']/following::book"));
		assertEquals("D,E", texts("//book[@n='3']/following-sibling::*"));
		assertEquals("A,B,C", texts("//book[@n='4']/preceding::book"));
		// Reverse axes count positions back from the context node, so preceding-sibling [2] of
		// book 5 is book 3, not book 4.
		assertEquals("C", texts("//book[@n='5']/preceding-sibling::book[2]"));
		// Only shelf s2 has a book with n above 3, and its text content joins its books' texts
		// into CDE.
		assertEquals("CDE", texts("/lib/descendant::shelf[book[@n > 3]]"));
		// In shelf 2 only book 3 has an n divisible by 3. The shelf has no n, so the predicate is
		// false for the shelf itself.
		assertEquals("C", texts("//shelf[2]/descendant-or-self::*[@n mod 3 = 0]"));
		// A context node without children doesn't end the step for the nodes after it.
		assertEquals("E", texts("(//book[@n='1']/text() | //shelf[2])//book[last()]"));
		assertEquals("s2", doc.selectSingleNode("//book[.='D']/parent::shelf/@id").getNodeValue());
		assertEquals("B", texts("//book/self::*[@n='2']"));
		// The namespace axis includes the urn:x declaration inherited from lib, and the predicate
		// keeps only that node.
		assertEquals("urn:x", texts("//shelf[1]/namespace::*[. = 'urn:x']"));
	}

	@Test
	public void castAndCastable() throws Exception {
		// Book 5's n plus 7 gives 12, and the count of two shelves cast to xs:double prints as 2
		// in XPath 2.0's string form.
		assertEquals("12 true false 2", value("(xs:integer(//book[@n='5']/@n) + 7) cast as xs:string, '12' castable as xs:integer, 'x' castable as xs:integer, count(//shelf) cast as xs:double"));
	}

	@Test
	public void stringAndSequenceFunctions() throws Exception {
		// normalize-unicode composes e plus U+0301 into the single codepoint 233 in both forms.
		// deep-equal treats NaN as equal to NaN, and the two shelves differ in attributes and
		// children.
		assertEquals("true false true false true 233 233 true false false", value("contains('health', 'alt'), contains('health', 'Alt'), contains('x', ''),"
				+ " codepoint-equal('a', 'A'), codepoint-equal('caf\u00e9', 'caf\u00e9'), string-to-codepoints(normalize-unicode('e\u0301')),"
				+ " string-to-codepoints(normalize-unicode('e\u0301', 'FULLY-NORMALIZED')),"
				+ " deep-equal(xs:double('NaN'), xs:double('NaN')), deep-equal((1, 2), (1, 2, 3)), deep-equal(//shelf[1], //shelf[2])"));
	}

	@Test
	public void unparsedText() throws Exception {
		// unparsed-text on an empty sequence returns an empty sequence, so string-join has only A
		// and z to join.
		assertEquals("A-z", value("string-join((//book[@n='1'], unparsed-text((), 'UTF-8'), 'z'), '-')"));
		File file = folder.newFile("note.txt");
		Files.write(file.toPath(), "noted".getBytes(StandardCharsets.UTF_8));
		XSLProcessor processor = new XSLProcessor();
		// A resolver that answers null leaves the URI to the default resolution.
		processor.setURIResolver((href, base) -> null);
		// The file URI is absolute, so when the resolver gives null the file is read directly from
		// that URI.
		assertEquals("noted", value("unparsed-text('" + file.toURI() + "', 'UTF-8')", processor));
	}
}
