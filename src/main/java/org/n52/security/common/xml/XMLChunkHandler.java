package org.n52.security.common.xml;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Told by an {@link XMLChunkReader} when an element it was added for starts and ends.
 */
public interface XMLChunkHandler {

	/**
	 * @param currentXPath the open elements, the started one last
	 */
	void handleChunkStart(List<QName> currentXPath, QName handlerQName);

	/**
	 * @param xmlChunk the ended element as a standalone XML text, with every namespace in scope
	 *        declared on its root
	 */
	void handleChunkEnd(List<QName> currentXPath, QName handlerQName, String xmlChunk);
}
