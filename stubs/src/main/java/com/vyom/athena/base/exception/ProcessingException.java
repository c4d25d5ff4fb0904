// Stand-in for Vyom's athena-base library: a service answered but the work failed.
package com.vyom.athena.base.exception;

public class ProcessingException extends Exception {

  private static final long serialVersionUID = 1L;

  public ProcessingException(String message) {
    super(message);
  }
}
