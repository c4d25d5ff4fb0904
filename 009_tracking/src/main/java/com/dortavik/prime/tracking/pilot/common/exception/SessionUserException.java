package com.dortavik.prime.tracking.pilot.common.exception;

/**
 * This class represents exception that may occur while getting user details
 *
 */
public class SessionUserException extends Exception {

	/**
	 * A fixed value keeps serialized instances compatible across rebuilds.
	 */
	private static final long serialVersionUID = 1L;

	public SessionUserException() {
		super();
	}

	public SessionUserException(String message, Throwable cause) {
		super(message, cause);
	}

	public SessionUserException(String message) {
		super(message);
	}

	public SessionUserException(Throwable cause) {
		super(cause);
	}
}
