/*
 * Tests the decision servlet end to end with mock requests and responses. Before each test the
 * servlet is initialized under the name PDP from the configuration on the test classpath. Helper
 * methods build XACML request strings, send them by GET or POST and parse the answer. The cases
 * cover init failures, WSDL delivery, resets, and single, version 2, SOAP-wrapped and batched
 * requests, as well as malformed bodies, escaping and the debug trace written to standard error.
 */
package org.n52.security.service.pdp.xacml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.service.config.ServiceConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServletXACML1SOAPDecisionServiceTest {

	/**
	 * This constant and request are public so the policy finder test can build the same requests.
	 */
	public static final String XMLNS_V1 = " xmlns=\"urn:oasis:names:tc:xacml:1.0:context\"";

	private static final String XMLNS_DS = " xmlns=\"http://52North.org/security/decisionservice\"";

	private ServletXACML1SOAPDecisionService m_servlet = new ServletXACML1SOAPDecisionService();

	@BeforeEach
	void initFromSecurityConfig() throws Exception {
		// The servlet name given here is the name the service lookup uses, as the Unknown case in
		// the first test shows.
		m_servlet.init(new MockServletConfig("PDP"));
	}

	/** A request of the subject to read the resource, its names prefixed with p. */
	public static String request(String xmlns, String p, String subject, String resource) {
		// The prefix p is put on every element name, so "x:" gives x:Request, x:Subject and so on.
		// xmlns is pasted into the root tag as given, so an empty string leaves the namespace to
		// an enclosing element.
		return "<" + p + "Request" + xmlns + ">" + attribute(p, "Subject", "subject:subject-id", subject)
				+ attribute(p, "Resource", "resource:resource-id", resource)
				+ attribute(p, "Action", "action:action-id", "read") + "</" + p + "Request>";
	}

	private static String attribute(String p, String category, String id, String value) {
		return "<" + p + category + "><" + p + "Attribute AttributeId=\"urn:oasis:names:tc:xacml:1.0:" + id
				+ "\" DataType=\"http://www.w3.org/2001/XMLSchema#string\"><" + p + "AttributeValue>" + value
				+ "</" + p + "AttributeValue></" + p + "Attribute></" + p + category + ">";
	}

	private MockHttpServletResponse get(String queryString, String pathInfo) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/pdp");
		request.setQueryString(queryString);
		request.setPathInfo(pathInfo);
		MockHttpServletResponse response = new MockHttpServletResponse();
		m_servlet.service(request, response);
		return response;
	}

	private String post(String body) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pdp");
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		m_servlet.service(request, response);
		return response.getContentAsString();
	}

	private static Element parse(String xml) {
		return DOMParser.createNew().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	private static List<String> decisions(Element response) {
		List<String> decisions = new ArrayList<String>();
		// The wildcard namespace finds Decision elements in any namespace, in document order, so
		// version 1, version 2 and SOAP-wrapped answers are read the same way.
		NodeList nodes = response.getElementsByTagNameNS("*", "Decision");
		for (int i = 0; i < nodes.getLength(); i++) {
			decisions.add(nodes.item(i).getTextContent());
		}
		return decisions;
	}

	@Test
	void startFindsItsServiceOrFailsInit() throws Exception {
		assertEquals("This is the PDP Service (SOAP or plain XACML 1-XML) endpoint!", get(null, null).getContentAsString());

		// Init fails when no service is configured under the name. The three-argument init rejects
		// a configured instance that is not a decision service.
		IllegalStateException missing = assertThrows(IllegalStateException.class,
				() -> new ServletXACML1SOAPDecisionService().init(new MockServletConfig("Unknown")));
		assertTrue(missing.getMessage().startsWith("No service with name <Unknown>"), missing.getMessage());

		ServiceConfig wrongType = new ServiceConfig();
		wrongType.setInstance("no decision service");
		IllegalStateException notADecisionService = assertThrows(IllegalStateException.class,
				() -> new ServletXACML1SOAPDecisionService().init(new MockServletConfig("PDP"), wrongType, null));
		assertTrue(notADecisionService.getMessage().contains("is not a <" + XACML1DecisionService.class.getName()));
	}

	@Test
	void wsdlIsServedForQueryOrPathInAnyCase() throws Exception {
		// The WSDL is served both for the query wsdl and for the path info /WSDL, so the match
		// ignores case.
		for (MockHttpServletResponse response : new MockHttpServletResponse[] {get("wsdl", null), get(null, "/WSDL")}) {
			assertEquals("text/xml", response.getContentType());
			assertEquals("definitions", parse(response.getContentAsString()).getLocalName());
		}
		MockServletConfig missingWsdl = new MockServletConfig("PDP");
		missingWsdl.addInitParameter("wsdlPath", "/missing.wsdl");
		// After re-initializing with a wsdlPath that does not exist, the WSDL request gets a 404.
		m_servlet.init(missingWsdl);
		assertEquals(404, get("wsdl", null).getStatus());
	}

	@Test
	void resetByGet() throws Exception {
		assertEquals("Update called!", get("reset", null).getContentAsString());
	}

	@Test
	void decidesBareRequestFromPolicy() throws Exception {
		Element permit = parse(post(request(XMLNS_V1, "", "alice", "doc")));
		assertEquals(List.of("Permit"), decisions(permit));
		Element result = (Element) permit.getElementsByTagNameNS("*", "Result").item(0);
		assertEquals("doc", result.getAttribute("ResourceId"));
		// The result carries the resource as ResourceId, not ResourceID. The policy's obligations
		// come back in the policy namespace.
		assertFalse(result.hasAttribute("ResourceID"));
		assertEquals(1, permit.getElementsByTagNameNS("urn:oasis:names:tc:xacml:1.0:policy", "Obligations").getLength());

		assertEquals(List.of("Deny"), decisions(parse(post(request(XMLNS_V1, "", "bob", "doc")))));
		// Renaming the resource-id attribute leaves the request without a resource id, and the
		// service answers Indeterminate.
		assertEquals(List.of("Indeterminate"),
				decisions(parse(post(request(XMLNS_V1, "", "alice", "doc").replace("resource-id", "other")))));
	}

	@Test
	void version2RequestGetsVersion2Namespace() throws Exception {
		Element response = parse(post(request(" xmlns=\"urn:oasis:names:tc:xacml:2.0:context:schema:os\"", "", "alice", "doc")));
		assertEquals("urn:oasis:names:tc:xacml:2.0:context:schema:os", response.getNamespaceURI());
		assertEquals(List.of("Permit"), decisions(response));
	}

	@Test
	void soapEnvelopeWithPrefixedRequest() throws Exception {
		Element envelope = parse(post("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:x=\"urn:oasis:names:tc:xacml:1.0:context\"><soap:Body>"
				+ request("", "x:", "alice", "doc") + "</soap:Body></soap:Envelope>"));
		// The envelope is kept in the answer: the Body is its first child and the Response is the
		// Body's first child, so no whitespace nodes are expected there.
		Element body = (Element) envelope.getFirstChild();
		assertEquals("Envelope", envelope.getLocalName());
		assertEquals("Body", body.getLocalName());
		assertEquals("Response", body.getFirstChild().getLocalName());
		assertEquals(List.of("Permit"), decisions(body));
	}

	@Test
	void requestSetGetsOneResponseSetInOrder() throws Exception {
		// Two requests in one set give a single ResponseSet with one Response each. The decisions
		// come in request order: Permit for the first subject, Deny for the second.
		Element responseSet = parse(post("<RequestSet" + XMLNS_DS + ">" + request(XMLNS_V1, "", "alice", "doc")
				+ request(XMLNS_V1, "", "bob", "doc") + "</RequestSet>"));
		assertEquals("ResponseSet", responseSet.getLocalName());
		assertEquals(2, responseSet.getElementsByTagNameNS("*", "Response").getLength());
		assertEquals(List.of("Permit", "Deny"), decisions(responseSet));
	}

	@Test
	void resetElement() throws Exception {
		Element response = parse(post("<Reset" + XMLNS_DS + "/>"));
		assertEquals("ResetResponse", response.getLocalName());
		assertEquals("true", response.getAttribute("success"));
	}

	@Test
	void bodyThatIsNotXmlEndsWithIOError() throws Exception {
		// The body is cut off inside a Subject start tag. The reply text ends with I/O Error
		// instead of a parsed response.
		assertTrue(post("<Request" + XMLNS_V1 + "><Subject").endsWith("I/O Error"));
	}

	@Test
	void escapedResourceIdComesBackUnchanged() throws Exception {
		// The value contains an escaped ampersand, less-than and quote, an accented letter and a
		// surrogate pair. The ResourceId must come back with the same characters, unescaped.
		Element response = parse(post(request(XMLNS_V1, "", "alice", "a&amp;b&lt;&quot;\u00e9\ud83d\ude00")));
		Element result = (Element) response.getElementsByTagNameNS("*", "Result").item(0);
		assertEquals("a&b<\"\u00e9\ud83d\ude00", result.getAttribute("ResourceId"));
	}

	@Test
	void debugTraceShowsRequestAndResponse() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard error is swapped for a UTF-8 buffer and restored in the finally block, so a
		// failed post does not leave it redirected.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			post(request(XMLNS_V1, "", "alice", "doc"));
		} finally {
			System.setErr(err);
		}
		String trace = log.toString("UTF-8");
		// The trace lists each subject value with its attribute id in parentheses, then the
		// resource, the decision, and each obligation with its fulfillOn effect and its
		// assignments.
		assertTrue(trace.contains("Subject\n\talice(urn:oasis:names:tc:xacml:1.0:subject:subject-id)"), trace);
		assertTrue(trace.contains("Resource: \tdoc\nDecision: \tPermit"), trace);
		assertTrue(trace.contains("Obligation: \turn:n52:security:obligation:log-access(fulfillOn:Permit)\n"
				+ "\tread access granted(urn:n52:security:obligation:message)"), trace);
	}
}
