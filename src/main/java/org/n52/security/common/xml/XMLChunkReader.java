/*
 * Streams a document through a namespace-aware SAX parser and rebuilds as text each element that
 * has a handler, without building a DOM of the whole document. ChunkCollector keeps three things:
 * the path of open elements, the text buffers of open chunks keyed by the depth of their root, and
 * the namespace scopes. Every start tag, text run and end tag is appended to each open buffer, so
 * nested chunks grow side by side.
 */
package org.n52.security.common.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Reads an XML stream and hands each element that a handler was added for to that handler as a
 * standalone XML text, in document order, while the rest of the stream is still being read.
 */
public class XMLChunkReader {

	private final Map<QName, XMLChunkHandler> m_handlers = new HashMap<QName, XMLChunkHandler>();

	public void addHandler(QName elementName, XMLChunkHandler handler) {
		// There is one handler per element name; adding a second handler for the same name
		// replaces the first.
		m_handlers.put(elementName, handler);
	}

	public void read(InputSource source) throws IOException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.newSAXParser().parse(source, new ChunkCollector());
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private class ChunkCollector extends DefaultHandler {

		private final List<QName> m_path = new ArrayList<QName>();

		/** The text of each open chunk, by the depth of its root element. */
		private final Map<Integer, StringBuilder> m_chunks = new TreeMap<Integer, StringBuilder>();

		private final NamespaceSupport m_namespaces = new NamespaceSupport();

		/**
		 * This flag is set when startPrefixMapping has already pushed the context for the element
		 * about to start. Each element start therefore pushes exactly one context, which
		 * endElement pops.
		 */
		private boolean m_contextPushed;

		@Override
		public void startPrefixMapping(String prefix, String uri) {
			if (!m_contextPushed) {
				m_namespaces.pushContext();
				m_contextPushed = true;
			}
			m_namespaces.declarePrefix(prefix, uri);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if (!m_contextPushed) {
				m_namespaces.pushContext();
			}
			m_contextPushed = false;
			// The key is the namespace URI plus the local name, so a handler matches the element
			// whatever prefix the document gives it.
			QName name = new QName(uri, localName);
			m_path.add(name);
			XMLChunkHandler handler = m_handlers.get(name);
			if (handler != null) {
				// The buffer key is the depth after the add. For example, an element at depth 3
				// opens key 3, and endElement removes that key when the path is 3 long again.
				m_chunks.put(m_path.size(), new StringBuilder());
			}
			for (Map.Entry<Integer, StringBuilder> chunk : m_chunks.entrySet()) {
				StringBuilder text = chunk.getValue().append('<').append(qName);
				boolean chunkRoot = chunk.getKey() == m_path.size();
				// The root of a chunk declares every prefix in scope so that its text can stand
				// alone. Other elements, and tags inside enclosing chunks, only repeat the
				// prefixes declared on that element.
				for (String prefix : Collections.list(chunkRoot ? m_namespaces.getPrefixes() : m_namespaces.getDeclaredPrefixes())) {
					if (!XMLConstants.XML_NS_PREFIX.equals(prefix)) {
						appendNamespace(text, prefix);
					}
				}
				// The default namespace is handled separately here, because getPrefixes does not
				// return it.
				if (chunkRoot && m_namespaces.getURI("") != null) {
					appendNamespace(text, "");
				}
				for (int i = 0; i < attributes.getLength(); i++) {
					text.append(' ').append(attributes.getQName(i)).append("=\"");
					appendEscaped(text, attributes.getValue(i)).append('"');
				}
				text.append('>');
			}
			if (handler != null) {
				handler.handleChunkStart(m_path, name);
			}
		}

		private void appendNamespace(StringBuilder text, String prefix) {
			text.append(prefix.isEmpty() ? " xmlns" : " xmlns:" + prefix).append("=\"");
			appendEscaped(text, m_namespaces.getURI(prefix)).append('"');
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			String characters = new String(ch, start, length);
			for (StringBuilder text : m_chunks.values()) {
				appendEscaped(text, characters);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			for (StringBuilder text : m_chunks.values()) {
				text.append("</").append(qName).append('>');
			}
			// The key is the current depth, so only a chunk rooted at this element is finished
			// here. Its end tag was appended just before.
			StringBuilder chunk = m_chunks.remove(m_path.size());
			if (chunk != null) {
				QName name = m_path.get(m_path.size() - 1);
				m_handlers.get(name).handleChunkEnd(m_path, name, chunk.toString());
			}
			m_path.remove(m_path.size() - 1);
			m_namespaces.popContext();
		}

		private StringBuilder appendEscaped(StringBuilder text, String value) {
			for (char c : value.toCharArray()) {
				switch (c) {
					case '&':
						text.append("&amp;");
						break;
					case '<':
						text.append("&lt;");
						break;
					case '"':
						text.append("&quot;");
						break;
					default:
						text.append(c);
				}
			}
			return text;
		}
	}
}
