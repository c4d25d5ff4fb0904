/*
 * Checked exception for rejected actions, with a public ErrorCode field. The no-argument and
 * ErrorCode constructors fill that field; the message and cause constructors leave it null for
 * callers to check.
 */
package com.dortavik.prime.tracking.pilot.common.exception.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;

public class InvalidActionException extends Exception {

  private static final long serialVersionUID = 1L;

  public ErrorCode errorCode;

  public InvalidActionException() {
    super(ErrorCode.INVALID_ACTION.getErrorMsg());
    this.errorCode = ErrorCode.INVALID_ACTION;
  }

  public InvalidActionException(String message, Throwable cause) {
    super(message, cause);
  }

  public InvalidActionException(String message) {
    super(message);
  }

  /**
   * Message is taken from the code, so a null code throws a NullPointerException.
   */
  public InvalidActionException(ErrorCode code) {
    super(code.getErrorMsg());
    this.errorCode = code;
  }

  public InvalidActionException(Throwable cause) {
    super(cause);
  }
}
