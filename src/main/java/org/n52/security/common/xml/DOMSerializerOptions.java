package org.n52.security.common.xml;

/**
 * Options of a {@link DOMSerializer}; by default the XML declaration is written.
 */
public class DOMSerializerOptions {

	private boolean m_omitXMLDeclaration;

	/**
	 * Null means no ENCODING output property is set at all.
	 */
	private String m_encoding;

	public static DOMSerializerOptions getDefaultOptions() {
		return new DOMSerializerOptions();
	}

	/**
	 * Setters mutate this object and return it, so calls can be chained.
	 */
	public DOMSerializerOptions omitXMLDeclaration() {
		m_omitXMLDeclaration = true;
		return this;
	}

	public DOMSerializerOptions encodingUTF8() {
		m_encoding = "UTF-8";
		return this;
	}

	boolean isOmitXMLDeclaration() {
		return m_omitXMLDeclaration;
	}

	String getEncoding() {
		return m_encoding;
	}
}
