/*
 * Unchecked base exception whose constructors mirror RuntimeException. It adds two overloads that
 * build the message with String.format from a template and arguments.
 */
package com.dortavik.prime.tracking.pilot.common.exception;

/**
 * Base class to track Exceptions thrown by Prime applications.
 */
public class PrimeException extends RuntimeException {

  public PrimeException() {

  }

  public PrimeException(String message) {
    super(message);
  }

  public PrimeException(String message, Throwable cause) {
    super(message, cause);
  }

  public PrimeException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public PrimeException(Throwable cause) {
    super(cause);
  }

  /**
   * A single String argument still binds to the plain String constructor, and (String, Throwable)
   * binds to the cause constructor, so formatting only applies with extra arguments; e.g. ("Trip
   * %s missing", 42) gives "Trip 42 missing".
   */
  public PrimeException(String message, Object... variables) {
    super(String.format(message, variables));
  }

  /**
   * Cause comes first so that a Throwable is not mistaken for a format argument.
   */
  public PrimeException(Throwable cause, String message, Object... variables) {
    super(String.format(message, variables), cause);
  }
}
