// Stand-in for com.adventnet.utilities.xml.dom.XMLNode: an element of an XMLDataReader document.
package com.adventnet.utilities.xml.dom;

import org.w3c.dom.Element;

public class XMLNode {

	private final Element element;

	XMLNode(Element element) {
		this.element = element;
	}

	/** The attribute's text, or null when the element has no such attribute. */
	public Object getAttribute(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public void setAttribute(String name, String value) {
		element.setAttribute(name, value);
	}
}
