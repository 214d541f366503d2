package org.n52.security.common.xml;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * {@link XMLChunkHandler} that does nothing; override what is needed.
 */
public class XMLChunkHandlerAdapter implements XMLChunkHandler {

	/**
	 * Both callbacks are empty, so a subclass overrides only the one it needs.
	 */
	public void handleChunkStart(List<QName> currentXPath, QName handlerQName) {
	}

	public void handleChunkEnd(List<QName> currentXPath, QName handlerQName, String xmlChunk) {
	}
}
