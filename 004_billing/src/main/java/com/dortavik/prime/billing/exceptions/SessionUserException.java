/*
 * Unchecked exception offering RuntimeException's four standard constructor forms, each forwarding
 * message and cause unchanged, with no added state.
 */
package com.dortavik.prime.billing.exceptions;

public class SessionUserException extends RuntimeException {
  public SessionUserException() {}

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
