/*
 * Writes a DOM node as XML text to a writer, using a transformer from the standard transformation
 * API. The options are fixed when the serializer is created; they decide whether the XML
 * declaration is written and whether an output encoding is set. A failed transform is rethrown as
 * IllegalStateException, with the cause kept.
 */
package org.n52.security.common.xml;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes a DOM node as XML text; a failure is thrown unchecked.
 */
public class DOMSerializer {

	private final DOMSerializerOptions m_options;

	private DOMSerializer(DOMSerializerOptions options) {
		m_options = options;
	}

	public static DOMSerializer createNew(DOMSerializerOptions options) {
		return new DOMSerializer(options);
	}

	public void serialize(Node node, Writer writer) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, m_options.isOmitXMLDeclaration() ? "yes" : "no");
			// When no encoding is chosen the transformer keeps its own default. Among the shown
			// options, only encodingUTF8 sets an encoding.
			if (m_options.getEncoding() != null) {
				transformer.setOutputProperty(OutputKeys.ENCODING, m_options.getEncoding());
			}
			transformer.transform(new DOMSource(node), new StreamResult(writer));
		} catch (TransformerException e) {
			throw new IllegalStateException("Could not serialize XML: " + e.getMessage(), e);
		}
	}
}
