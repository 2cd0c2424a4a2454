/*
 * Checks the compressed binary XML form. A parsed document written by writeExternal is read back
 * by XMLDocument.readExternal or replayed by CXMLParser as SAX events, and a SAX parse into
 * CXMLHandlerBase produces the same form. The shared sample has a namespace prefix, an attribute,
 * text and a processing instruction, so each path is compared on all of these. The last test
 * checks that a failing flush during close is raised, not dropped.
 */
package oracle.xml.shade.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.SAXParser;
import oracle.xml.shade.parser.v2.XMLDocument;

import org.junit.Test;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.helpers.DefaultHandler;

public class CXMLTest {

	/**
	 * The root carries two attributes, the xmlns:h declaration and at, which is why the handler
	 * test expects 2 on h:report.
	 */
	private static final String XML = "<h:report xmlns:h='urn:health' at='1'><check>db<?mark ok?></check><h:check/></h:report>";

	/**
	 * Closing the ObjectOutputStream before taking the bytes pushes out whatever it still buffers,
	 * so the returned array holds the whole document.
	 */
	private static byte[] compressed() throws Exception {
		DOMParser parser = new DOMParser();
		parser.parse(new StringReader(XML));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		parser.getDocument().writeExternal(out);
		out.close();
		return bytes.toByteArray();
	}

	private static String print(XMLDocument doc) throws Exception {
		StringWriter out = new StringWriter();
		doc.print(new PrintWriter(out));
		return out.toString();
	}

	@Test
	public void documentSurvivesWriteAndReadExternal() throws Exception {
		DOMParser parser = new DOMParser();
		parser.parse(new StringReader(XML));
		XMLDocument read = new XMLDocument();
		// Both documents are printed to text, so the comparison covers the whole tree, not node
		// identity.
		read.readExternal(new ObjectInputStream(new ByteArrayInputStream(compressed())));
		assertEquals(print(parser.getDocument()), print(read));
	}

	@Test
	public void saxParseIntoHandlerKeepsDeclaration() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		SAXParser parser = new SAXParser();
		parser.setContentHandler(new CXMLHandlerBase(out));
		// The bytes are encoded in ISO-8859-1, where é takes a single byte, so getting é back
		// shows the declared encoding was applied. The document read back must also keep the
		// encoding and standalone values from the declaration.
		parser.parse(new ByteArrayInputStream("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?><a>\u00e9</a>".getBytes(StandardCharsets.ISO_8859_1)));
		out.close();
		XMLDocument read = new XMLDocument();
		read.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("ISO-8859-1 yes \u00e9", read.getEncoding() + " " + read.getStandalone() + " " + read.getDocumentElement().getTextContent());
	}

	@Test
	public void parserReportsElementsToContentHandler() throws Exception {
		StringBuilder events = new StringBuilder();
		CXMLParser parser = new CXMLParser();
		// Each event is appended as a short token and a space, so the expected string records
		// order as well as content. The prefix mapping wraps the root element, and check, which
		// has no namespace, reports an empty uri.
		parser.setContentHandler(new DefaultHandler() {
			@Override
			public void startPrefixMapping(String prefix, String uri) {
				events.append("xmlns:").append(prefix).append('=').append(uri).append(' ');
			}

			@Override
			public void endPrefixMapping(String prefix) {
				events.append("/xmlns:").append(prefix).append(' ');
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				events.append('<').append(qName).append('{').append(uri).append('}').append(atts.getLength()).append(' ');
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				events.append("</").append(qName).append("> ");
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				events.append(new String(ch, start, length)).append(' ');
			}

			@Override
			public void processingInstruction(String target, String data) {
				events.append("?").append(target).append('=').append(data).append(' ');
			}
		});
		// CXMLParser reads the object stream made by compressed() and replays it to this handler.
		parser.parse(new ObjectInputStream(new ByteArrayInputStream(compressed())));
		assertEquals("xmlns:h=urn:health <h:report{urn:health}2 <check{}0 db ?mark=ok </check> <h:check{urn:health}0 </h:check> </h:report> /xmlns:h ",
				events.toString());
	}

	@Test
	public void writerCloseReportsFailedFlush() throws Exception {
		// A one-element array lets the anonymous stream see a flag that is set later. While the
		// flag is false, every byte is silently discarded.
		boolean[] failing = {false};
		ObjectOutputStream out = new ObjectOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				if (failing[0]) throw new IOException("disk full");
			}
		});
		CXMLStream stream = new CXMLStream();
		stream.setObjectOutput(out);
		CXMLWriter writer = (CXMLWriter) stream.getInfosetWriter();
		// createEvent and save run while writes still succeed, and the flag is set only
		// afterwards. Any IOException therefore comes from close, and it is expected as the cause
		// of a RuntimeException.
		writer.createEvent(7);
		writer.save();
		failing[0] = true;
		try {
			writer.close();
			fail("close returned after a failed flush");
		} catch (RuntimeException e) {
			assertEquals("disk full", e.getCause().getMessage());
		}
	}
}
