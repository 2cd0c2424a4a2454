/*
 * Tests for the XSL processor: each test builds a fresh processor, compiles a stylesheet from a
 * parsed DOM document, and transforms DOCUMENT into a writer, a byte stream or a SAX print driver.
 * The assertions check the exact serialized text or bytes, so they pin down declaration format,
 * escaping, encoding and number formatting.
 */
package oracle.xml.shade.xslt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDocument;

import org.junit.Test;
import org.xml.shade.sax.ContentHandler;

public class XSLProcessorTest {

	/**
	 * Covers a parameter, a character map that turns the section sign into [S], a namespace node,
	 * a numeric perform-sort, analyze-string and a Java extension call; exclude-result-prefixes
	 * keeps the math prefix out of the result element.
	 */
	private static final String STYLESHEET = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
			+ " xmlns:math='http://www.oracle.com/XSL/Transform/java/java.lang.Math' exclude-result-prefixes='math'>"
			+ "<xsl:param name='title'/>"
			+ "<xsl:output method='xml' omit-xml-declaration='yes' use-character-maps='m'/>"
			+ "<xsl:character-map name='m'><xsl:output-character character='\u00a7' string='[S]'/></xsl:character-map>"
			+ "<xsl:template match='/'><report title='{$title}'>"
			+ "<xsl:namespace name='h'>urn:health</xsl:namespace>"
			+ "<xsl:variable name='sorted'><xsl:perform-sort select='//check'><xsl:sort select='@at' data-type='number'/></xsl:perform-sort></xsl:variable>"
			+ "<xsl:for-each select='$sorted/check'><xsl:analyze-string select='.' regex='[0-9]+'>"
			+ "<xsl:matching-substring><n><xsl:value-of select='.'/></n></xsl:matching-substring>"
			+ "<xsl:non-matching-substring><t><xsl:value-of select='.'/></t></xsl:non-matching-substring>"
			+ "</xsl:analyze-string></xsl:for-each>"
			+ "<max><xsl:value-of select='math:sqrt(64)'/></max>\u00a7</report></xsl:template></xsl:stylesheet>";

	private static final String DOCUMENT = "<checks><check at='2'>db 42 ok</check><check at='1'>\u00e9t\u00e9</check></checks>";

	/**
	 * Used to parse both stylesheets and input documents.
	 */
	private static XMLDocument parse(String xml) throws Exception {
		DOMParser parser = new DOMParser();
		parser.parse(new StringReader(xml));
		return parser.getDocument();
	}

	@Test
	public void transformsToWriter() throws Exception {
		XSLProcessor processor = new XSLProcessor();
		XSLStylesheet stylesheet = processor.newXSLStylesheet(parse(STYLESHEET));
		// The value is quoted as an XPath string literal, and the expected output shows it as
		// title="nightly".
		processor.setParam("", "title", "'nightly'");
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		processor.processXSL(stylesheet, parse(DOCUMENT), writer);
		writer.flush();
		// Trace: été has no digits, so it yields one t; "db 42 ok" splits into t "db ", n "42", t
		// " ok"; sqrt(64) gives 8.
		assertEquals("<report title=\"nightly\" xmlns:h=\"urn:health\"><t>\u00e9t\u00e9</t><t>db </t><n>42</n><t> ok</t><max>8</max>[S]</report>", out.toString());
	}

	@Test
	public void encodesOutputStream() throws Exception {
		XSLProcessor processor = new XSLProcessor();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		processor.processXSL(processor.newXSLStylesheet(parse("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output encoding='ISO-8859-1'/><xsl:template match='/'><r><xsl:value-of select='//check[2]'/></r></xsl:template></xsl:stylesheet>")),
				parse(DOCUMENT), out);
		// The declaration uses spaces around each equals sign and ends with a newline; decoding as
		// ISO-8859-1 checks that each accented letter became one byte. //check[2] selects the
		// second check in document order.
		assertEquals("<?xml version = '1.0' encoding = 'ISO-8859-1'?>\n<r>\u00e9t\u00e9</r>", new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void writesByteOrderMark() throws Exception {
		XSLProcessor processor = new XSLProcessor();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		processor.processXSL(processor.newXSLStylesheet(parse("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output encoding='UTF-8' omit-xml-declaration='yes' byte-order-mark='yes'/><xsl:template match='/'><ok/></xsl:template></xsl:stylesheet>")),
				parse(DOCUMENT), out);
		// The UTF-8 byte order mark EF BB BF comes first, then the markup, with no declaration.
		assertArrayEquals(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '<', 'o', 'k', '/', '>' }, out.toByteArray());
	}

	@Test
	public void printingWhitespaceStillEscapesText() throws Exception {
		XSLProcessor processor = new XSLProcessor();
		XSLStylesheet stylesheet = processor.newXSLStylesheet(parse("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output omit-xml-declaration='yes'/><xsl:template match='/'><r><xsl:value-of select='\"a &amp; b &lt; c\"'/></r></xsl:template></xsl:stylesheet>"));
		StringWriter out = new StringWriter();
		// The driver takes the stylesheet's output settings; the cast picks the ContentHandler
		// overload of processXSL.
		XSLSAXPrintDriver driver = new XSLSAXPrintDriver(new PrintWriter(out), stylesheet.output);
		driver.setPrintWS(true);
		processor.processXSL(stylesheet, parse(DOCUMENT), (ContentHandler) driver);
		driver.flush();
		// With whitespace printing on, the ampersand and less-than sign must still come out as
		// entity references.
		assertEquals("<r>a &amp; b &lt; c</r>", out.toString());
	}

	@Test
	public void numbersFollowDecimalFormatLocale() throws Exception {
		XSLProcessor processor = new XSLProcessor();
		processor.setDecimalFormatLocale(Locale.GERMANY);
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		processor.processXSL(processor.newXSLStylesheet(parse("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'><xsl:value-of select='1 div 4'/></xsl:template></xsl:stylesheet>")),
				parse(DOCUMENT), writer);
		writer.flush();
		// Under the German locale, 1 div 4 = 0.25 is written with a comma as the decimal
		// separator.
		assertEquals("0,25", out.toString());
	}
}
