/*
 * A checked exception for the application, so callers must catch or declare it; every constructor
 * forwards its message, cause and flags unchanged to Exception.
 */
package com.dortavik.prime.dataportal.common.exception;

public class PrimeException  extends Exception {

	/**
	 * The no-argument form leaves both the message and the cause null.
	 */
	public PrimeException() {
		super();
	}

	public PrimeException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}

	public PrimeException(String errorMessage) {
		super(errorMessage);
	}

	/**
	 * @see Exception#Exception(String, Throwable, boolean, boolean)
	 */
	public PrimeException(String errorMessage, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(errorMessage, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * @see Exception#Exception(Throwable)
	 */
	public PrimeException(Throwable cause) {
		super(cause);
	}
	
	
}
