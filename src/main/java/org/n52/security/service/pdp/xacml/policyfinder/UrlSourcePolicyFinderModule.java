package org.n52.security.service.pdp.xacml.policyfinder;

import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.ParsingException;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.PolicyFinderResult;
import com.sun.xacml.support.finder.BasicPolicyFinderModule;
import com.sun.xacml.support.finder.PolicyReader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Policy finder module which reads its policy from a URL source. The policy
 * is read on initialization and re-read on lookup once the reload timeout
 * has passed (i.e. not more often than the timeout)
 */
public class UrlSourcePolicyFinderModule extends BasicPolicyFinderModule {

	private URL policySource;
	/**
	 * Starts below any clock reading, so the first loadPolicy call always reads the policy.
	 */
	private long nextPolicyReload = -1L;
	private long policyReloadTimeoutSeconds = 30L;
	private PolicyFinder finder;

	@Override
	public void init(PolicyFinder finder) {
		this.finder = finder;
		loadPolicy(finder);
	}

	private void loadPolicy(PolicyFinder finder) {
		// Between reload deadlines this is a no-op, so lookups reuse the policy already added.
		if (!policyTimedOut()) {
			return;
		}

		PolicyReader policyReader = new PolicyReader(finder, LOG);

		try {
			AbstractPolicy policy = policyReader.readPolicy(policySource);
			// A re-read replaces the policy read before, also when its id has changed.
			clearPolicies();
			addPolicyNoRef(policy);

			// Set only after a successful read, so a failed parse leaves the policy due and the
			// next lookup retries. With the default of 30 seconds, the next read is allowed 30000
			// ms after this one.
			nextPolicyReload = System.currentTimeMillis() + (getPolicyReloadTimeoutSeconds() * 1000L);
		} catch (ParsingException e) {
			// A parse failure during a lookup surfaces as this unchecked exception from
			// findPolicy.
			throw new IllegalStateException("Could not initialize Policy Finder Module for URL <" + policySource.toExternalForm() + ">", e);
		}
	}

	private boolean policyTimedOut() {
		return System.currentTimeMillis() >= nextPolicyReload;
	}

	/**
	 * Synchronized, so only one lookup re-reads the policy and none sees it while it is replaced.
	 */
	@Override
	public synchronized PolicyFinderResult findPolicy(EvaluationCtx context) {
		// Reloads pass the finder from init, so a re-read policy set can resolve its references.
		loadPolicy(finder);
		return super.findPolicy(context);
	}

	private static final Logger LOG = Logger.getLogger(UrlSourcePolicyFinderModule.class.getName());

	public String getPolicySource() {
		return policySource.toExternalForm();
	}

	public void setPolicySource(String policySource) {
		try {
			this.policySource = new URL(policySource);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Could not set URL for Policy Finder Module", e);
		}
	}

	public long getPolicyReloadTimeoutSeconds() {
		return policyReloadTimeoutSeconds;
	}

	/**
	 * use -1 to completely disable the timeout
	 * @param policyReloadTimeoutSeconds reload interval in seconds
	 */
	public void setPolicyReloadTimeoutSeconds(long policyReloadTimeoutSeconds) {
		this.policyReloadTimeoutSeconds = policyReloadTimeoutSeconds;
	}

}
