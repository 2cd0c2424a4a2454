/*
 * Checks the paged storage behind the DOM. A document parsed into pages of a file must answer
 * navigation and XPath exactly as one held fully in memory. An object-backed CXMLStream must be
 * readable through a page manager. BinaryStream must write dirty pages back when their slot is
 * reused and drop them on reset.
 */
package oracle.xml.shade.scalable;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;

import oracle.xml.shade.comp.CXMLStream;
import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.shade.dom.Node;

public class BinaryStreamTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The ids of the siblings around one selected item, an XPath count, the last item's text and the one before it. */
	private static String walk(XMLDocument doc) throws Exception {
		XMLElement item = (XMLElement) doc.selectSingleNode("/items/item[@id='i700']");
		StringBuilder walked = new StringBuilder(item.getAttribute("id"));
		Node next = item, previous = item;
		// Each of the three rounds steps one sibling further in both directions: i701 and i699,
		// then i702 and i698, then i703 and i697.
		for (int i = 0; i < 3; i++) {
			next = next.getNextSibling();
			previous = previous.getPreviousSibling();
			walked.append(' ').append(((XMLElement) next).getAttribute("id")).append(' ').append(((XMLElement) previous).getAttribute("id"));
		}
		// Ids 0 to 999 with grp set to i % 7 put 143 items in group 3 (3, 10, …, 997). The last
		// child and the one before it are items 999 and 998, since no whitespace separates the
		// items.
		return walked + " " + doc.selectNodes("//item[@grp='3']").getLength() + " " + doc.valueOf("/items/item[last()]")
				+ " " + doc.getDocumentElement().getLastChild().getPreviousSibling().getTextContent();
	}

	@Test
	public void pagedDomAnswersAsPlainDom() throws Exception {
		StringBuilder xml = new StringBuilder("<items>");
		for (int i = 0; i < 1000; i++) xml.append("<item id='i").append(i).append("' grp='").append(i % 7).append("'>text of item ").append(i).append("</item>");
		xml.append("</items>");

		DOMParser plain = new DOMParser();
		plain.parse(new StringReader(xml.toString()));

		File pages = new File(folder.getRoot(), "pages.dat");
		DOMParser paged = new DOMParser();
		// PARTIAL_DOM with a FilePageManager makes the parse keep its nodes in pages of pages.dat,
		// so the second walk runs over the paged document.
		paged.setAttribute(DOMParser.PARTIAL_DOM, Boolean.TRUE);
		paged.setAttribute(DOMParser.PAGE_MANAGER, new FilePageManager(pages.getPath()));
		paged.parse(new StringReader(xml.toString()));

		String expected = "i700 i701 i699 i702 i698 i703 i697 143 text of item 999 text of item 998";
		assertEquals(expected, walk(plain.getDocument()));
		assertEquals(expected, walk(paged.getDocument()));
		// A page file larger than three times 4096 bytes shows that the paged parse actually wrote
		// its nodes out to the file.
		assertEquals(true, pages.length() > 3 * 4096);
	}

	@Test
	public void objectBackedStreamTakesPageManager() throws Exception {
		DOMParser parser = new DOMParser();
		parser.parse(new StringReader("<a><b/></a>"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		parser.getDocument().writeExternal(out);
		out.close();

		CXMLStream stream = new CXMLStream();
		stream.setObjectInput(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// While the input is open its size is unbounded.
		assertEquals((long) Integer.MAX_VALUE * BinaryStream.BUFSIZE, stream.getSize());
		// The page manager is set on the stream after its object input and before the reader is
		// taken from it.
		stream.setPageManager(new FilePageManager(new File(folder.getRoot(), "object.dat").getPath()));
		InfosetReader reader = stream.getInfosetReader();
		StringBuilder events = new StringBuilder();
		while (reader.hasNext()) {
			reader.next();
			events.append(reader.getEventType()).append(' ');
		}
		assertEquals("7 1 1 2 2 8 ", events.toString());
	}

	@Test
	public void dirtyPagesAreWrittenBackOnceAndDroppedOnReset() throws Exception {
		BinaryStream stream = new BinaryStream();
		// Page 0 is dirty when page NBUFFERS takes its slot, so it is written back then.
		for (int page = 0; page <= BinaryStream.NBUFFERS; page++) {
			stream.unload(page, true, stream.load(page, true));
		}
		// After flush the size is one BUFSIZE, the single page written back when its slot was
		// taken.
		stream.flush();
		assertEquals(BinaryStream.BUFSIZE, stream.getSize());

		// resetBuffer drops the dirty pages still held, so flushAllPagesInMemory has nothing left
		// to write and the size stays at one BUFSIZE.
		stream.resetBuffer();
		stream.flushAllPagesInMemory();
		assertEquals(BinaryStream.BUFSIZE, stream.getSize());
	}
}
