/*
 * Checks the DOM parser on an ISO-8859-1 byte stream, on a mismatched end tag, and on XML Schema
 * validation configured through parser attributes.
 */
package oracle.xml.shade.parser.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XMLParserTest {

	@Test
	public void parsesIso88591Stream() throws Exception {
		DOMParser parser = new DOMParser();
		// The text is encoded in ISO-8859-1 to match the declaration, so the accented letters come
		// back unchanged only if the declared encoding is honoured.
		parser.parse(new ByteArrayInputStream("<?xml version='1.0' encoding='ISO-8859-1'?><city>Z\u00fcrich \u00e0 c\u00f4t\u00e9</city>"
				.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("Z\u00fcrich \u00e0 c\u00f4t\u00e9", parser.getDocument().getDocumentElement().getTextContent());
	}

	@Test(expected = XMLParseException.class)
	public void rejectsMalformedDocument() throws Exception {
		// The end tag of a arrives while b is still open, which must raise XMLParseException.
		new DOMParser().parse(new StringReader("<a><b></a>"));
	}

	@Test
	public void validatesAgainstXmlSchema() throws Exception {
		DOMParser parser = new DOMParser();
		// The schema declares count as xs:int, so the text many fails validation, and the error
		// message is expected to name the bad value.
		parser.setAttribute(XMLParser.SCHEMA_LANGUAGE, "http://www.w3.org/2001/XMLSchema");
		parser.setAttribute(XMLParser.SCHEMA_SOURCE, new ByteArrayInputStream(("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='count' type='xs:int'/></xs:schema>").getBytes(StandardCharsets.UTF_8)));
		try {
			parser.parse(new StringReader("<count>many</count>"));
			fail("an invalid value was accepted");
		} catch (XMLParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("many"));
		}
	}
}
