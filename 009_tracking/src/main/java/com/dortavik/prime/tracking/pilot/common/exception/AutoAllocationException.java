/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.dortavik.prime.tracking.pilot.common.exception;

public class AutoAllocationException extends RuntimeException {

	public AutoAllocationException(String msg) {
		super(msg);
	}
}
