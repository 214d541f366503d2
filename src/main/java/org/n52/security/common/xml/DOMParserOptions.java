package org.n52.security.common.xml;

/**
 * Options of a {@link DOMParser}; namespace-aware by default.
 */
public class DOMParserOptions {

	/**
	 * Read once, when a DOMParser is created; changing it later does not affect that parser.
	 */
	private boolean m_namespaceaware = true;

	/**
	 * @return new default options, so changing them changes no other parser
	 */
	public static DOMParserOptions getDefault() {
		return new DOMParserOptions();
	}

	public void setNamespaceaware(boolean namespaceaware) {
		m_namespaceaware = namespaceaware;
	}

	boolean isNamespaceaware() {
		return m_namespaceaware;
	}
}
