package com.dortavik.prime.tracking.pilot.common.exception;

/**
 * Base class to track Exceptions thrown by Prime applications.
 */
public class PrimeCheckedException extends RuntimeException {

  /**
   * The class extends RuntimeException, so it is unchecked and needs no throws clause.
   */
  public PrimeCheckedException(String message) {
    super(message);
  }
}
