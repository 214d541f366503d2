/*
 * Holds the node last passed to findIn and returns suppliers that evaluate an XPath expression
 * against that node, as a string or as a node set. Each evaluation uses a new XPath object. An
 * invalid expression becomes an IllegalArgumentException that names it.
 */
package org.n52.security.common.xml;

import java.util.function.Supplier;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions on a node: {@code createNew().findIn(node).text(xpath).get()}.
 */
public class XMLPathCtx {

	private Node m_node;

	public static XMLPathCtx createNew() {
		return new XMLPathCtx();
	}

	public XMLPathCtx findIn(Node node) {
		m_node = node;
		return this;
	}

	/**
	 * @return the string value of the expression
	 */
	public Supplier<String> text(String xpath) {
		// The expression runs when get is called, against whatever node the latest findIn set.
		return () -> (String) evaluate(xpath, XPathConstants.STRING);
	}

	/**
	 * @return the nodes the expression selects
	 */
	public Supplier<NodeList> all(String xpath) {
		return () -> (NodeList) evaluate(xpath, XPathConstants.NODESET);
	}

	private Object evaluate(String xpath, QName returnType) {
		try {
			return XPathFactory.newInstance().newXPath().evaluate(xpath, m_node, returnType);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Invalid XPath <" + xpath + ">", e);
		}
	}
}
