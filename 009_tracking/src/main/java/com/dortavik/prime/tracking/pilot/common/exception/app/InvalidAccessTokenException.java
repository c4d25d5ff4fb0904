/*
 * Checked exception for access token failures that exposes a public ErrorCode field. Only the
 * no-argument and ErrorCode constructors set that field; the message, cause and message-with-cause
 * forms leave it null.
 */
package com.dortavik.prime.tracking.pilot.common.exception.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;

public class InvalidAccessTokenException extends Exception {

  private static final long serialVersionUID = 1L;

  public ErrorCode errorCode;

  /**
   * Defaults both the message and the code to INVALID_ACCESS_TOKEN.
   */
  public InvalidAccessTokenException() {
    super(ErrorCode.INVALID_ACCESS_TOKEN.getErrorMsg());
    this.errorCode = ErrorCode.INVALID_ACCESS_TOKEN;
  }

  public InvalidAccessTokenException(String message, Throwable cause) {
    super(message, cause);
  }

  public InvalidAccessTokenException(String message) {
    super(message);
  }

  /**
   * The message comes from the code's text, so a null code fails here with a NullPointerException.
   */
  public InvalidAccessTokenException(ErrorCode code) {
    super(code.getErrorMsg());
    this.errorCode = code;
  }

  public InvalidAccessTokenException(Throwable cause) {
    super(cause);
  }
}
