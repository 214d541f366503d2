/*
 * Stand-in for BasicPolicyFinderModule of Sun's XACML support package (com.sun.xacml.support.finder),
 * which the served sunxacml jar lacks. Own code, written from this project's callers; the matching
 * is done by the jar's AbstractPolicy.match.
 */
package com.sun.xacml.support.finder;

import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.MatchResult;
import com.sun.xacml.ctx.Status;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.PolicyFinderModule;
import com.sun.xacml.finder.PolicyFinderResult;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds, among the policies it holds, the one that applies to a request.
 */
public class BasicPolicyFinderModule extends PolicyFinderModule {

	private final Map<URI, AbstractPolicy> policies = new ConcurrentHashMap<URI, AbstractPolicy>();

	/**
	 * Holds the policy for matching; it replaces a held policy of the same id.
	 */
	public void addPolicyNoRef(AbstractPolicy policy) {
		policies.put(policy.getId(), policy);
	}

	/**
	 * Drops all held policies.
	 */
	public void clearPolicies() {
		policies.clear();
	}

	@Override
	public boolean isRequestSupported() {
		return true;
	}

	@Override
	public void init(PolicyFinder finder) {
	}

	@Override
	public PolicyFinderResult findPolicy(EvaluationCtx context) {
		AbstractPolicy applicable = null;
		for (AbstractPolicy policy : policies.values()) {
			MatchResult match = policy.match(context);
			if (match.getResult() == MatchResult.INDETERMINATE) {
				return new PolicyFinderResult(match.getStatus());
			}
			if (match.getResult() == MatchResult.MATCH) {
				if (applicable != null) {
					return new PolicyFinderResult(new Status(Collections.singletonList(Status.STATUS_PROCESSING_ERROR),
							"More than one policy applies to the request"));
				}
				applicable = policy;
			}
		}
		return applicable == null ? new PolicyFinderResult() : new PolicyFinderResult(applicable);
	}
}
