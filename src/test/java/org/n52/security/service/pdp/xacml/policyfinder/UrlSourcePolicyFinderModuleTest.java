/*
 * Tests when the URL policy finder module rereads its policy file. Two decision services read one
 * policy file in a temporary directory: one with a reload timeout of zero seconds, the other with
 * the module's default timeout. Both evaluate the same request from one subject before and after
 * the file changes.
 */
package org.n52.security.service.pdp.xacml.policyfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.n52.security.service.pdp.xacml.ServletXACML1SOAPDecisionServiceTest.XMLNS_V1;
import static org.n52.security.service.pdp.xacml.ServletXACML1SOAPDecisionServiceTest.request;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.service.pdp.xacml.XACML1DecisionServiceImpl;
import org.xml.sax.InputSource;

import com.sun.xacml.PDPConfig;
import com.sun.xacml.finder.AttributeFinder;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.ResourceFinder;

class UrlSourcePolicyFinderModuleTest {

	@TempDir
	Path m_dir;

	/**
	 * The module is the only policy module of the PDP configuration, which has empty attribute and
	 * resource finders. A null timeout leaves the module's own default in place.
	 */
	private XACML1DecisionServiceImpl serviceReading(Path policyFile, Long reloadTimeoutSeconds) throws Exception {
		UrlSourcePolicyFinderModule module = new UrlSourcePolicyFinderModule();
		module.setPolicySource(policyFile.toUri().toURL().toExternalForm());
		if (reloadTimeoutSeconds != null) {
			module.setPolicyReloadTimeoutSeconds(reloadTimeoutSeconds);
		}
		PolicyFinder policyFinder = new PolicyFinder();
		policyFinder.setModules(Collections.singleton(module));
		XACML1DecisionServiceImpl service = new XACML1DecisionServiceImpl();
		service.setPdpConfig(new PDPConfig(new AttributeFinder(), policyFinder, new ResourceFinder()));
		return service;
	}

	private static String decisionForAlice(XACML1DecisionServiceImpl service) {
		String request = request(XMLNS_V1, "", "alice", "doc");
		return service.evaluate(DOMParser.createNew().parse(new InputSource(new StringReader(request))).getDocumentElement())
				.getElementsByTagName("Decision").item(0).getTextContent();
	}

	@Test
	void changedPolicyIsReadOnlyAfterTheTimeout() throws Exception {
		Path policyFile = m_dir.resolve("policy.xml");
		String policy = new String(getClass().getResourceAsStream("/policy.xml").readAllBytes(), StandardCharsets.UTF_8);
		Files.writeString(policyFile, policy);
		XACML1DecisionServiceImpl reloading = serviceReading(policyFile, 0L);
		XACML1DecisionServiceImpl byDefault = serviceReading(policyFile, null);
		assertEquals("Permit", decisionForAlice(reloading));
		assertEquals("Permit", decisionForAlice(byDefault));

		// The rewrite turns each Permit effect into Deny and replaces sample-policy with
		// changed-policy. The zero-timeout service then denies, while the default-timeout service
		// still permits.
		Files.writeString(policyFile, policy.replace("Effect=\"Permit\"", "Effect=\"Deny\"").replace("sample-policy", "changed-policy"));
		assertEquals("Deny", decisionForAlice(reloading));
		assertEquals("Permit", decisionForAlice(byDefault));
	}

	@Test
	void policySourceThatIsNoPolicyFailsEvaluation() throws Exception {
		Path notAPolicy = Files.writeString(m_dir.resolve("other.xml"), "<Other/>");
		// An XML file whose root is not a policy makes evaluation throw IllegalStateException
		// instead of returning a decision.
		assertThrows(IllegalStateException.class, () -> decisionForAlice(serviceReading(notAPolicy, 0L)));
	}
}
