/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.dortavik.prime.tracking.pilot.common.exception;

public class MatchingValidationException extends RuntimeException {

	public MatchingValidationException(String msg) {
		super(msg);
	}
}
