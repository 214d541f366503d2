package org.n52.security.service.pdp.xacml;

import org.w3c.dom.Element;

/**
 * Decides XACML 1 requests.
 */
public interface XACML1DecisionService {

	/**
	 * @param request a XACML Request element
	 * @return the XACML Response element
	 */
	Element evaluate(Element request);

	/**
	 * Invalidates the caches of the finders, so that changed policies and attributes are read anew.
	 */
	void update();
}
