// Stand-in for com.adventnet.utilities.xml.dom.XMLDataReader: parses an XML stream with the JDK DOM.
package com.adventnet.utilities.xml.dom;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLDataReader {

	private final Document document;

	public XMLDataReader(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		document = factory.newDocumentBuilder().parse(in);
	}

	public XMLNode getRootNode() {
		return new XMLNode(document.getDocumentElement());
	}
}
