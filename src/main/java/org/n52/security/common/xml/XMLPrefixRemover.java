/*
 * Copies an element recursively into a new, empty document made by the same DOM implementation.
 * Each element and attribute is rebuilt under its namespace URI with only the part of its name
 * after the first colon. Attributes whose names start with xmlns are dropped. Other node types are
 * imported with their subtrees unchanged.
 */
package org.n52.security.common.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Copies an element so that no element or attribute name in it carries a prefix; namespace
 * declarations are left out of the copy.
 */
public class XMLPrefixRemover {

	public Element removePrefixes(Element element) {
		Document document = element.getOwnerDocument().getImplementation().createDocument(null, null, null);
		return (Element) copyWithoutPrefixes(element, document);
	}

	private Node copyWithoutPrefixes(Node node, Document document) {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return document.importNode(node, true);
		}
		Element copy = document.createElementNS(node.getNamespaceURI(), localName(node));
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (!attribute.getNodeName().startsWith("xmlns")) {
				copy.setAttributeNS(attribute.getNamespaceURI(), localName(attribute), attribute.getNodeValue());
			}
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			copy.appendChild(copyWithoutPrefixes(child, document));
		}
		return copy;
	}

	private static String localName(Node node) {
		String name = node.getNodeName();
		// With no colon, indexOf returns -1 and the whole name is kept. For example, "x:Request"
		// becomes "Request", and "Request" stays as it is.
		return name.substring(name.indexOf(':') + 1);
	}
}
