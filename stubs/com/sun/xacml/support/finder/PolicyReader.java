/*
 * Stand-in for PolicyReader of Sun's XACML support package (com.sun.xacml.support.finder), which
 * the served sunxacml jar lacks. Own code, written from this project's callers; the parsing is
 * done by the jar's Policy and PolicySet.
 */
package com.sun.xacml.support.finder;

import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.ParsingException;
import com.sun.xacml.Policy;
import com.sun.xacml.PolicySet;
import com.sun.xacml.finder.PolicyFinder;

import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Reads a Policy or PolicySet document.
 */
public class PolicyReader {

	private final PolicyFinder finder;

	private final Logger logger;

	/**
	 * @param finder handed to a PolicySet for its references, may be null
	 */
	public PolicyReader(PolicyFinder finder, Logger logger) {
		this.finder = finder;
		this.logger = logger;
	}

	/**
	 * @throws ParsingException when the document cannot be read or is no Policy or PolicySet
	 */
	public AbstractPolicy readPolicy(URL url) throws ParsingException {
		Element root;
		try (InputStream in = url.openStream()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new ParsingException("Could not read policy from <" + url + ">", e);
		}
		logger.fine("Read policy document <" + url + ">");
		if ("Policy".equals(root.getNodeName())) {
			return Policy.getInstance(root);
		}
		if ("PolicySet".equals(root.getNodeName())) {
			return PolicySet.getInstance(root, finder);
		}
		throw new ParsingException("<" + url + "> holds no Policy or PolicySet but <" + root.getNodeName() + ">");
	}
}
