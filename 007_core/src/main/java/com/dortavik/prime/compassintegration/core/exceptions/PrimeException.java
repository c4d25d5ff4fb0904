/*
 * Unchecked exception whose constructors each pass their arguments straight to RuntimeException,
 * so callers need not declare it.
 */
package com.dortavik.prime.compassintegration.core.exceptions;

public class PrimeException extends RuntimeException {

  public PrimeException() {
    super();
  }

  public PrimeException(String message) {
    super(message);
  }

  public PrimeException(String message, Throwable throwable) {
    super(message, throwable);
  }

  /**
   * The two flags decide whether suppressed exceptions are recorded and whether a stack trace is
   * filled in.
   */
  public PrimeException(String message, Throwable throwable,
                        boolean enableSuppression, boolean writableStackTrace) {
    super(message, throwable, enableSuppression, writableStackTrace);
  }

  public PrimeException(Throwable throwable) {

    super(throwable);
  }
}
