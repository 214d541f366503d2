/*
 * Exposes an XACML decision service over HTTP. GET returns a WSDL resource, triggers a cache
 * reset, or returns a short text banner. POST feeds the request body to an XMLChunkReader whose
 * handlers (SOAP Body, RequestSet, Request in three namespace variants, Reset) write response XML
 * into one shared PrintWriter. That writer encodes into a BlockingByteArrayPullOutputStream, which
 * a pooled task drains to the servlet output while the request is still being read. The decision
 * service comes from the service configuration during init and is used by every handler and by GET
 * reset.
 */
package org.n52.security.service.pdp.xacml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMSerializer;
import org.n52.security.common.xml.DOMSerializerOptions;
import org.n52.security.common.xml.XMLChunkHandlerAdapter;
import org.n52.security.common.xml.XMLChunkReader;
import org.n52.security.common.xml.XMLPathCtx;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;
import org.n52.security.service.config.support.AbstractSecurityServiceServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServletXACML1SOAPDecisionService extends AbstractSecurityServiceServlet {

	private static final long serialVersionUID = 3063413477079261152L;

	private static final Logger LOG = LoggerFactory.getLogger(ServletXACML1SOAPDecisionService.class);

	/**
	 * Only the namespace is reused, as the default namespace of the Envelope element that the Body
	 * handler writes.
	 */
	private static final QName SOAP_BODY =
			new QName("http://schemas.xmlsoap.org/soap/envelope/", "Body");
	
	
	private static final QName PDP_REQUESTSET_NAME =
			new QName("http://52North.org/security/decisionservice", "RequestSet");

	private static final QName PDP_RESET_NAME =
			new QName("http://52North.org/security/decisionservice", "Reset");
	
	/**
	 * The V1, V2 and no-namespace names all go to the same handler, so a bare <Request> with no
	 * namespace is evaluated like a namespaced one.
	 */
	private static final QName PDP_REQUEST_NAME_V1 =
			new QName("urn:oasis:names:tc:xacml:1.0:context", "Request");

	private static final QName PDP_REQUEST_NAME_V2 =
			new QName("urn:oasis:names:tc:xacml:2.0:context:schema:os", "Request");
	
	private static final QName PDP_REQUEST_NAME_NO_NS =
			new QName("", "Request");
	
	/**
	 * Classpath resource path used by GET ?wsdl. The init method replaces it only with a non-empty
	 * configured value.
	 */
	private String m_wsdlPath = "/org/n52/security/service/pdp/xacml/decisionservice.wsdl";
	
	private XACML1DecisionService m_decisionService;
	
	private ExecutorService m_processingService = Executors.newCachedThreadPool();
					
    public ServletXACML1SOAPDecisionService() {
		super();
	}


	public XACML1DecisionService getDecisionService() {
    	return m_decisionService;
    }

	
    @Override
    protected void init(ServletConfig servletConfig, ServiceConfig serviceConfig, SecurityConfig secConfig) {
       if (serviceConfig != null) {
    	   if (serviceConfig.getInstance() instanceof XACML1DecisionService) {
    		   m_decisionService = (XACML1DecisionService)serviceConfig.getInstance();
    		   
    		   String wsdlPath = servletConfig.getInitParameter("wsdlPath");
    		   if (wsdlPath == null || wsdlPath.length() == 0)
    			   wsdlPath = (String)serviceConfig.getProperties().get("wsdlPath");
    		   if (wsdlPath != null && wsdlPath.length() > 0)
    			   m_wsdlPath = wsdlPath;
    		   
    	   }
    	   else {
    		   throw new IllegalStateException("Service configured under name <" +servletConfig.getServletName() +"> "
    				   + "is not a <" + XACML1DecisionService.class.getName() + ">");
    	   }
       }
       else {
    	   throw new IllegalStateException("No service with name <" +servletConfig.getServletName() +"> configured, "
    			   + "please check your <security-config> configuration.");
       }
    }

    
	@Override
	public void destroy() {
		super.destroy();
		m_decisionService = null;
	}


	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String queryString = req.getQueryString();
		String pathInfo = req.getPathInfo();
		
		// The whole query string must equal "wsdl", ignoring case. So "?WSDL" matches, but
		// "?wsdl&x=1" does not and falls through to the later branches.
		boolean wsdlRequested = "wsdl".equalsIgnoreCase(queryString) || "/wsdl".equalsIgnoreCase(pathInfo);	
		if (wsdlRequested) {
			// A leading "/" makes this an absolute classpath lookup rather than one relative to
			// this class's package.
			InputStream wsdlStream = getClass().getResourceAsStream(m_wsdlPath);
			if (wsdlStream == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
				return;
			}
			resp.setContentType("text/xml");
			BufferedInputStream bis = new BufferedInputStream(wsdlStream);
			BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream());
			byte[] buf = new byte[4096];
			int bufLen;
			try {
				// Copies in 4096-byte blocks until read returns -1. The input stream is closed in
				// the finally even if a write fails.
				while ((bufLen = bis.read(buf)) != -1)
					bos.write(buf, 0, bufLen);
				bos.flush();
				bos.close();
			} finally {
				bis.close();
			}
		} else if ("reset".equalsIgnoreCase(queryString) || "/reset".equalsIgnoreCase(pathInfo)) {
			// Does the same work as a posted Reset element.
			getDecisionService().update();
			resp.setContentType("text/plain;charset=UTF-8");
	        PrintWriter writer = resp.getWriter();
	        writer.write("Update called!");
	        writer.flush();
		} else {
			resp.setContentType("text/plain;charset=UTF-8");
	        PrintWriter writer = resp.getWriter();
	        writer.write("This is the PDP Service (SOAP or plain XACML 1-XML) endpoint!");
	        writer.flush();
	        writer.close();
		}
    }


	@Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		resp.setContentType("text/xml;charset=UTF-8");
        OutputStream sout = resp.getOutputStream();

        InputSource requestSourceStream = new InputSource(req.getInputStream());
        
        // All reading and writing happen inside encodeDecisionResponse, which waits for the writer
        // task. So doPost returns only after the response stream has been closed.
        encodeDecisionResponse(requestSourceStream, sout);
        
    }


	protected void encodeDecisionResponse(InputSource requestSourceStream, final OutputStream responseDestination)
                      throws UnsupportedEncodingException {
		
		final BlockingByteArrayPullOutputStream chunkedOutStream =
				new BlockingByteArrayPullOutputStream(Integer.MAX_VALUE, 512);
        // Characters go through a UTF-8 encoder into the pull stream. Auto-flush is off, so bytes
        // reach the stream as the encoder's buffer fills or when closeSafely flushes it.
        final PrintWriter out = new PrintWriter(new OutputStreamWriter(chunkedOutStream, "UTF-8"), false);
        
        XMLChunkReader chunkReader = new XMLChunkReader();
        
        // All four handlers share `out`, so the response bytes follow the order in which the
        // reader reports element starts and ends.
        registerSoapBodyChunkHandler(out, chunkReader);
        registerRequestSetChunkHandler(out, chunkReader);
        registerRequestChunkHandler(out, chunkReader);
        registerResetChunkHandler(out, chunkReader);
        
        // streams the response chunks to the client while the request is still being processed
        Runnable responseWriter = new Runnable() {
        	public void run() {
        		try {
        			try {
						// Each chunk pulled here is copied straight to the client. The
						// closeSafely(out) call below closes the stream this loop drains.
						while (chunkedOutStream.hasNext()) {
							byte[] chunk = chunkedOutStream.next();
							responseDestination.write(chunk);
						}
        			} finally {
						// Flush and close run in the finally, so the client's response is
						// completed even if a chunk write fails. Failures are logged only.
						responseDestination.flush();
						responseDestination.close();
        			}
				} catch (Exception e) {
					LOG.error("Unexpected error while writing PDP response", e);
				}
        	}
        };
        
        // Submitted before reading starts so the output can flow while later parts of the request
        // are still being parsed.
        Future<?> responseWritingThread = m_processingService.submit(responseWriter);
        
        try {
			// Handlers run on this thread during read and append to `out` as their elements
			// complete.
			chunkReader.read(requestSourceStream);
		} catch (Exception e) {
			LOG.error("Could not evaluate PDP response", e);
			// Whatever the handlers wrote before the failure stays in the output, and this text is
			// appended after it.
			out.write("I/O Error");
        } finally {
			closeSafely(out);
		}
		try {
			// Blocks until the writer task finishes. Exceptions are only logged, so the caller
			// never sees them.
			responseWritingThread.get();
		} catch (Exception e) {
			LOG.warn("Unexpected interception while processing PDP response", e);
		}
	}


	protected void registerResetChunkHandler(final PrintWriter out, XMLChunkReader chunkReader) {
		// The content of the Reset element is ignored. Each Reset triggers one update and one
		// self-closing ResetResponse in the decision-service namespace.
		chunkReader.addHandler(PDP_RESET_NAME, new XMLChunkHandlerAdapter() {

			@Override
			public void handleChunkEnd(List<QName> currentXPath, QName handlerQName, String xmlChunk) {
				getDecisionService().update();
				
				out.write("<ResetResponse xmlns=\"");
				out.write(PDP_RESET_NAME.getNamespaceURI());
				out.write("\" success=\"true\" />");
			}
		});
	}


	private void registerRequestChunkHandler(final PrintWriter out, XMLChunkReader chunkReader) {
		
		
		XMLChunkHandlerAdapter requestChunkHandler = new XMLChunkHandlerAdapter() {
			@Override
			public void handleChunkEnd(List<QName> currentXPath, QName handlerQName, String xmlChunk) {
				// Each Request chunk is parsed as its own document with a fresh parser.
				Element request = DOMParser.createNew().parse(new InputSource(new StringReader(xmlChunk)))
				                           .getDocumentElement();
				if (LOG.isDebugEnabled()) {
					debugPDPRequest(request);
				}
				Element response = getDecisionService().evaluate(request);
				
				// Only a request whose default namespace is XACML 2.0 gets that namespace set as
				// an xmlns attribute on the response element. V1 and no-namespace requests keep
				// whatever the service returned.
				if (request.isDefaultNamespace(PDP_REQUEST_NAME_V2.getNamespaceURI())) {
					response.setAttribute("xmlns", PDP_REQUEST_NAME_V2.getNamespaceURI());
				}
				
				if (LOG.isDebugEnabled()) {
					debugPDPResponse(response);
				}
				
				// No XML declaration is written, because this output is embedded inside the
				// Envelope or ResponseSet markup that the other handlers write.
				DOMSerializer.createNew(DOMSerializerOptions.getDefaultOptions()
				                                            .omitXMLDeclaration()
				                                            .encodingUTF8())
				             .serialize(response, out);
			}

			// XPath uses local-name() so elements match whatever namespace or prefix the response
			// carries. The output is one line each for resource and decision, then each obligation
			// followed by its assignments.
			private void debugPDPResponse(Element response) {
				StringBuilder text = new StringBuilder();
				
				String resourceId = XMLPathCtx.createNew().findIn(response).text("//*[local-name() = 'Result']/@ResourceId").get();
				String decision = XMLPathCtx.createNew().findIn(response).text("//*[local-name() = 'Result']/*[local-name() = 'Decision']/text()").get();
				
				text.append("Resource: \t").append(resourceId).append("\n");
				text.append("Decision: \t").append(decision).append("\n");

				NodeList obligationNodes = XMLPathCtx.createNew().findIn(response).all("//*[local-name() = 'Obligation']").get();
				for (int i = 0; i < obligationNodes.getLength(); i++) {
					Element obligationElem = (Element) obligationNodes.item(i);
					String oblId = obligationElem.getAttribute("ObligationId");
					String fulfillOn = obligationElem.getAttribute("FulfillOn");
					text.append("Obligation: \t").append(oblId).append("(fulfillOn:" + fulfillOn + ")").append("\n");
					appendAttributeAssignments(text, XMLPathCtx.createNew().findIn(obligationElem).all(".//*[local-name()='AttributeAssignment']").get());
				}
				
				LOG.debug("PDP response\n" + text);
			}

			public void debugPDPRequest(Element request) {
				StringBuilder text = new StringBuilder();
				// Lists each direct child of the root Request under its local name. Each child is
				// followed by its AttributeValue descendants, so a value "read" whose parent has
				// AttributeId "action-id" yields "\tread(action-id)".
				NodeList requestChildNodes = XMLPathCtx.createNew().findIn(request).all("/*[local-name() = 'Request']/*").get();
				for (int i = 0; i < requestChildNodes.getLength(); i++) {
					Element requestChild = (Element) requestChildNodes.item(i);
					text.append(requestChild.getLocalName()).append("\n");
					appendAttributes(text, XMLPathCtx.createNew().findIn(requestChild).all(".//*[local-name()='AttributeValue']").get());
				}
				LOG.debug("PDP request\n" + text);
			}

			private void appendAttributes(StringBuilder text, NodeList attributeValues) {
				for (int i=0; i < attributeValues.getLength(); i++) {
					Element attributeValue = (Element) attributeValues.item(i);
					String attrValue = attributeValue.getTextContent().trim();
					// The id is read from the value's parent element, not from the AttributeValue
					// itself.
					String attrId = ((Element)attributeValue.getParentNode()).getAttribute("AttributeId");
					text.append("\t").append(attrValue).append("(" + attrId + ")").append("\n");
				}
			}
			
			private void appendAttributeAssignments(StringBuilder text, NodeList attributeAssignments) {
				for (int i=0; i < attributeAssignments.getLength(); i++) {
					Element assignment = (Element) attributeAssignments.item(i);
					String attrValue = assignment.getTextContent().trim();
					// Unlike request values, an AttributeAssignment carries its own AttributeId.
					String attrId = assignment.getAttribute("AttributeId");
					text.append("\t").append(attrValue).append("(" + attrId + ")").append("\n");
				}
			}
		};
		
		chunkReader.addHandler(PDP_REQUEST_NAME_V1, requestChunkHandler);
		chunkReader.addHandler(PDP_REQUEST_NAME_V2, requestChunkHandler);
		chunkReader.addHandler(PDP_REQUEST_NAME_NO_NS, requestChunkHandler);
	}


	private void registerRequestSetChunkHandler(final PrintWriter out, XMLChunkReader chunkReader) {
		chunkReader.addHandler(PDP_REQUESTSET_NAME, new XMLChunkHandlerAdapter() {
			// The wrapper opens at the RequestSet start and closes at its end, so each Response
			// serialized by the Request handler lands inside it.
			public void handleChunkStart(List<QName> currentXPath, QName handlerQName) {
				out.write("<ResponseSet xmlns=\"");
				out.write(PDP_REQUESTSET_NAME.getNamespaceURI());
				out.write("\">");
			}
			public void handleChunkEnd(List<QName> currentXPath, QName handlerQName, String xmlChunk) {
				out.write("</ResponseSet>");
			}
		});
	}


	private void registerSoapBodyChunkHandler(final PrintWriter out, XMLChunkReader chunkReader) {
		chunkReader.addHandler(SOAP_BODY, new XMLChunkHandlerAdapter() {
			// The XML declaration appears only when a SOAP Body is present. A plain posted
			// <Request> therefore gets a bare response element without declaration or envelope.
			public void handleChunkStart(List<QName> currentXPath, QName handlerQName) {
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				out.write("<Envelope xmlns=\"");
				out.write(SOAP_BODY.getNamespaceURI());
				out.write("\">");
				out.write("<Body>");
			}
			public void handleChunkEnd(List<QName> currentXPath, QName handlerQName, String xmlChunk) {
				out.write("</Body>");
				out.write("</Envelope>");
			}
		});
	}

	
	/**
	 * Flush and close errors are swallowed, so cleanup never masks the exception being handled.
	 */
	private void closeSafely(Writer writer) {
		if (writer != null) {
			try {
				writer.flush();
				writer.close();
			} catch (IOException e) {
			}
		}
	}

}
