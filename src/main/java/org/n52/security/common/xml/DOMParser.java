/*
 * Parses an XML input source into a DOM document, using a factory that is set up from the options
 * when the parser is created. Each parse call builds a new document builder. Configuration, parse
 * and I/O errors are all rethrown as IllegalArgumentException, with the cause kept.
 */
package org.n52.security.common.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML into a DOM document; a failure is thrown unchecked.
 */
public class DOMParser {

	private final DocumentBuilderFactory m_factory = DocumentBuilderFactory.newInstance();

	private DOMParser(DOMParserOptions options) {
		m_factory.setNamespaceAware(options.isNamespaceaware());
	}

	public static DOMParser createNew() {
		return createNew(DOMParserOptions.getDefault());
	}

	public static DOMParser createNew(DOMParserOptions options) {
		return new DOMParser(options);
	}

	public Document parse(InputSource source) {
		try {
			// The parser keeps nothing from one parse to the next except the factory and its
			// namespace setting.
			return m_factory.newDocumentBuilder().parse(source);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new IllegalArgumentException("Could not parse XML: " + e.getMessage(), e);
		}
	}
}
