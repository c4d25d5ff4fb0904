package com.dortavik.prime.tracking.pilot.common.exception;

/**
 * Base class to track Exceptions thrown by Prime applications.
 */
public class PrimeException extends RuntimeException {

  public PrimeException() {

  }

  public PrimeException(String s) {
    super(s);
  }

  /**
   * Picked over the varargs form when the second argument is a Throwable, so that argument becomes
   * the cause.
   */
  public PrimeException(String s, Throwable throwable) {
    super(s, throwable);
  }

  public PrimeException(String s, Throwable throwable, boolean b, boolean b1) {
    super(s, throwable, b, b1);
  }

  public PrimeException(Throwable throwable) {
    super(throwable);
  }

  /**
   * The message is a String.format pattern; a stray % throws while constructing.
   */
  public PrimeException(String message, Object... variables) {
    super(String.format(message, variables));
  }

  public PrimeException(Throwable cause, String message, Object... variables) {
    super(String.format(message, variables), cause);
  }
}
