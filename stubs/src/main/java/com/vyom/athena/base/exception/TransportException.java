// Stand-in for Vyom's athena-base library: a call to another service could not be made or answered.
package com.vyom.athena.base.exception;

public class TransportException extends Exception {

  private static final long serialVersionUID = 1L;

  public TransportException(String message) {
    super(message);
  }

  public TransportException(String message, Throwable cause) {
    super(message, cause);
  }
}
