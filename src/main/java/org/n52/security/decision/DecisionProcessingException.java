package org.n52.security.decision;

/**
 * Thrown when a decision request cannot be processed.
 */
public class DecisionProcessingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DecisionProcessingException(Throwable cause) {
		// Unchecked, so it passes through callers that declare nothing; the cause holds the real
		// failure.
		super(cause);
	}
}
