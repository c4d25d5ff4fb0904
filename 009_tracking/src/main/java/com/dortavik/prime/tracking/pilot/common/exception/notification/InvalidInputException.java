package com.dortavik.prime.tracking.pilot.common.exception.notification;

/**
 * Checked; the uploaded notification input cannot be used.
 */
public class InvalidInputException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidInputException(String message) {
    super(message);
  }
}
