package com.dortavik.prime.tracking.pilot.common.exception.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;

/**
 * Checked; a failed pilot app login, carrying the ErrorCode the app is shown.
 */
public class LoginException extends Exception {

  private static final long serialVersionUID = 1L;

  public ErrorCode errorCode;

  public LoginException(ErrorCode code) {
    super(code.getErrorMsg());
    this.errorCode = code;
  }

  public LoginException(String message) {
    super(message);
  }
}
