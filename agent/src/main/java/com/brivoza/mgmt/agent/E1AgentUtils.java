package com.brivoza.mgmt.agent;

import java.io.File;
import java.util.logging.Logger;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.XMLNode;

/**
 * Helpers of the agent that work with the bundled XML library.
 */
public class E1AgentUtils {

	private static Logger logger = Logger.getLogger("com.brivoza.mgmt.agent.E1AgentUtils");

	/**
	 * Returns the value of the single node that xpath selects in xmlFile: the String itself for
	 * java.lang.String, else an instance of returnType made by its String constructor. Returns
	 * null when the file can't be read, is malformed or nothing matches.
	 */
	public static Object extractXMLValue(String xmlFile, String xpath, String returnType, NSResolver nsResolver){
		try{
			logger.fine("E1AgentUtils:extractXMLValue -  Reading "+xpath+" from "+xmlFile);
			DOMParser parser = new DOMParser();
			parser.parse(new File(xmlFile).toURI().toURL());
			XMLNode node = (XMLNode) (nsResolver == null ? parser.getDocument().selectSingleNode(xpath)
					: parser.getDocument().selectSingleNode(xpath, nsResolver));
			if(node == null){
				logger.fine("E1AgentUtils:extractXMLValue -  No node matches "+xpath+" in "+xmlFile);
				return null;
			}
			String value = node.getTextContent();
			if("java.lang.String".equals(returnType)) return value;
			return Class.forName(returnType).getConstructor(String.class).newInstance(value);
		}catch(Exception e){
			logger.severe("E1AgentUtils.extractXMLValue : Unable to read "+xpath+" from "+xmlFile+" : "+e);
			return null;
		}
	}
}
