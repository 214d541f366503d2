/*
 * Evaluates XACML requests with a Sun XACML PDP. The request element is stripped of prefixes,
 * parsed into a RequestCtx, evaluated by a lazily created PDP, then encoded and re-parsed into a
 * DOM through a pipe with a helper thread. The DOM is patched with namespaces and a renamed
 * attribute. The update method invalidates the caches of the policy, attribute and resource finder
 * modules under the same lock that guards PDP creation. setPdpConfig must be called before either
 * method, or getPdpConfig throws IllegalStateException.
 */
package org.n52.security.service.pdp.xacml;

import com.sun.xacml.PDP;
import com.sun.xacml.PDPConfig;
import com.sun.xacml.ParsingException;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.finder.AttributeFinderModule;
import com.sun.xacml.finder.PolicyFinderModule;
import com.sun.xacml.finder.ResourceFinderModule;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserOptions;
import org.n52.security.common.xml.XMLPrefixRemover;
import org.n52.security.decision.DecisionProcessingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XACML1DecisionServiceImpl implements XACML1DecisionService {
	private static final Logger LOG = LoggerFactory.getLogger(XACML1DecisionServiceImpl.class);

    private static final String NAMESPACE_XACML_CONTEXT = "urn:oasis:names:tc:xacml:1.0:context";
    private static final String NAMESPACE_XACML_POLICY = "urn:oasis:names:tc:xacml:1.0:policy";

    
    private PDPConfig m_pdpConfig;
	
	private PDP m_pdp;
    
    /**
     * Guards lazy PDP creation and cache invalidation. The evaluation in evaluate runs outside
     * this lock.
     */
    private Object m_lock = new Object();
    
    
    public XACML1DecisionServiceImpl() {
		super();
	}
    
    /**
     * Built once on first use from the current config. Calling setPdpConfig later does not rebuild
     * an existing PDP.
     */
    public PDP getPdp() {
    	synchronized (m_lock) {
    		if (m_pdp == null) {
    			m_pdp = new PDP(getPdpConfig());
    		}
		}
    	return m_pdp;
    }
    
    
    public PDPConfig getPdpConfig() {
        if (m_pdpConfig == null)
            throw new IllegalStateException("property <pdpConfig> not configured properly");
        return m_pdpConfig;
    }


    public void setPdpConfig(PDPConfig pdpConfig) {
        m_pdpConfig = pdpConfig;
    }

    @Override
    public Element evaluate(Element request) {
    	Element requestWithoutDefaultNS = new XMLPrefixRemover().removePrefixes(request);
		try {
			// Parsing works on the prefix-stripped copy. A ParsingException is rethrown wrapped in
			// DecisionProcessingException.
			RequestCtx requestCtx = RequestCtx.getInstance(requestWithoutDefaultNS);
	        ResponseCtx response = getPdp().evaluate(requestCtx);
			return  toElement(response);
		} catch (ParsingException e) {
			throw new DecisionProcessingException(e);
		}
    }
    
    
    @Override
    public void update() {
        synchronized (m_lock) {
        	if (LOG.isTraceEnabled()) {
        		LOG.trace("XACML1DecisionServiceImpl.update(started)");
        	}
        	
			// The same raw iterator variable is reused for all three module lists. Each module is
			// cast to the finder type of its list.
			Iterator<?> it = getPdpConfig().getPolicyFinder().getModules().iterator();
			while (it.hasNext()) {
				PolicyFinderModule pfm = (PolicyFinderModule) it.next();
				pfm.invalidateCache();
			}

			it = getPdpConfig().getAttributeFinder().getModules().iterator();
			while (it.hasNext()) {
				AttributeFinderModule afm = (AttributeFinderModule) it.next();
				afm.invalidateCache();
			}

			it = getPdpConfig().getResourceFinder().getModules().iterator();
			while (it.hasNext()) {
				ResourceFinderModule rfm = (ResourceFinderModule) it.next();
				rfm.invalidateCache();
			}
        	
        	if (LOG.isTraceEnabled()) {
        		LOG.trace("XACML1DecisionServiceImpl.update(finished)");
        	}
		}
    }


	// encodes the response in a separate thread and parses it back into a DOM through a pipe
	private static Element toElement(final ResponseCtx response) {
		// Encoding and parsing must run on different threads: a pipe's buffer fills and blocks the
		// writer, so doing both on one thread could deadlock.
		final PipedInputStream pipedInput = new PipedInputStream();
		final PipedOutputStream pipedOutput;
		try {
			pipedOutput = new PipedOutputStream(pipedInput);
		} catch (IOException e) {
			throw new IllegalStateException("can't create a connected pipe: " + e);
		}
		final Thread encoder = new Thread(new Runnable() {
			public void run() {
				try {
					// Rewrites the results of the passed ResponseCtx in place before encoding.
					escapeResourceIds(response);
					response.encode(pipedOutput);
				} catch (Exception e) {
					if (LOG.isErrorEnabled())
						LOG.error("Error during encoding of ResponseCtx", e);
				}
				finally {
					try {
						// Closing gives the parser end-of-stream. After an encoding error it
						// therefore sees only what was written up to that point.
						pipedOutput.close();
					}
					catch (IOException e) {
					}
				}
			}
			private void escapeResourceIds(ResponseCtx response) {
				ArrayList<Result> escapedResults = new ArrayList<Result>();
				Set<Result> orgResults = response.getResults();
				for (Result result : orgResults) {
					String resource = result.getResource();
					// A result may have no resource id, e.g. one for a request without resource-id.
					String escapedResource = resource == null ? null : xmlEscape(resource);
					escapedResults.add(new Result(result.getDecision(), result.getStatus(),
					                              escapedResource, result.getObligations()));
				}
				// Clearing and refilling keeps the same Set instance that the ResponseCtx holds,
				// so encode sees the escaped results.
				orgResults.clear();
				orgResults.addAll(escapedResults);
			}
			// Replaces the five XML special characters with entities, for example "a<b&c" becomes
			// "a&lt;b&amp;c".
			private String xmlEscape(String t) {
				StringBuilder sb = new StringBuilder();
				for (int i=0; i < t.length(); i++) {
					char c = t.charAt(i);
					switch (c) {
						case '&':
							sb.append("&amp;");
							break;
						case '<':
							sb.append("&lt;");
							break;
						case '>':
							sb.append("&gt;");
							break;
						case '\'':
							sb.append("&apos;");
							break;
						case '\"':
							sb.append("&quot;");
							break;
						default:
							// Characters beyond '~' become numeric references, e.g. 'é' becomes
							// "&#233;", so the encoded output stays ASCII; a surrogate pair becomes
							// the one reference of its code point.
							if (c > '~') {
								int codePoint = t.codePointAt(i);
								sb.append("&#" + codePoint + ";");
								i += Character.charCount(codePoint) - 1;
							} else
								sb.append(c);
					}
				}
				return sb.toString();
			}
		}, "responseEncoder");
		
		InputStreamReader isr = null;
		try {
			// Decodes the pipe's bytes with the platform default charset.
			isr = new InputStreamReader(pipedInput);
			
			// Started only after the reader exists. The parse below then blocks on the pipe until
			// the encoder closes it.
			encoder.start();
			
			DOMParserOptions options = DOMParserOptions.getDefault();
			// Not namespace-aware, so getElementsByTagName matches plain names like "Result" and
			// "xmlns" is set as an ordinary attribute.
			options.setNamespaceaware(false);
			
			Document result = DOMParser.createNew(options).parse(new InputSource(isr));
			makeDocValid(result);
			
			return result.getDocumentElement();
		} finally {
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
				}
			}
		}
	}


    private static void makeDocValid(Document pDoc) {
        // The root gets the XACML 1.0 context namespace, and each Obligations element gets the
        // policy namespace.
        pDoc.getDocumentElement().setAttribute("xmlns", NAMESPACE_XACML_CONTEXT);
        
        NodeList lResultNodes = pDoc.getElementsByTagName("Result");
        int resultCount = lResultNodes.getLength();
		for (int i = 0; i < resultCount; i++) {
			Element lElem = (Element) lResultNodes.item(i);
			if (!lElem.hasAttribute("ResourceId")) {
				fixResourceIdTypo(lElem);
			}
		}
        
        NodeList lObNodes = pDoc.getElementsByTagName("Obligations");
        int obligationsCount = lObNodes.getLength();
        for (int i = 0; i < obligationsCount; i++) {
            Element lElem = (Element) lObNodes.item(i);
            lElem.setAttribute("xmlns", NAMESPACE_XACML_POLICY);
        }
        
        // Merges adjacent text nodes left by parsing and editing.
        pDoc.normalize();
    }

	// renames a "ResourceID" attribute to "ResourceId"
	protected static void fixResourceIdTypo(Element lElem) {
		// getAttribute returns "" when the attribute is absent. So a Result with neither spelling
		// ends up with ResourceId="".
		String lAttr = lElem.getAttribute("ResourceID");
		lElem.setAttribute("ResourceId", lAttr);
		lElem.removeAttribute("ResourceID");
	}

}
