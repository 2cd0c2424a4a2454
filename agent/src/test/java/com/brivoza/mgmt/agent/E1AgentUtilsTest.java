/*
 * Checks that E1AgentUtils.extractXMLValue reads an XPath from an XML file as the named Java type,
 * and returns null when the path matches nothing or the file doesn't exist.
 */
package com.brivoza.mgmt.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class E1AgentUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void extractsAttributeValueOrNull() throws Exception {
		File xml = folder.newFile("scf-manifest.xml");
		Files.write(xml.toPath(), "<scf-manifest version=\"920\"><size>42</size></scf-manifest>".getBytes(StandardCharsets.UTF_8));
		assertEquals("920", E1AgentUtils.extractXMLValue(xml.getPath(), "/scf-manifest/@version", "java.lang.String", null));
		// The type name java.lang.Integer makes the text 42 come back as an Integer, which equals
		// the int literal once it is boxed.
		assertEquals(42, E1AgentUtils.extractXMLValue(xml.getPath(), "/scf-manifest/size", "java.lang.Integer", null));
		assertNull(E1AgentUtils.extractXMLValue(xml.getPath(), "/scf-manifest/@release", "java.lang.String", null));
		assertNull(E1AgentUtils.extractXMLValue(new File(folder.getRoot(), "missing.xml").getPath(), "/scf-manifest/@version", "java.lang.String", null));
	}
}
