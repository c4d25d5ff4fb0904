/*
 * Checked exception for an unknown logic operator; errorCode is INVALID_LOGIC_OPERATOR from the
 * no-argument constructor and null from the message one.
 */
package com.dortavik.prime.tracking.pilot.common.exception.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.ErrorCode;

public class UnknownOperatorException extends Exception {
  public ErrorCode errorCode;

  public UnknownOperatorException() {
    super(ErrorCode.INVALID_LOGIC_OPERATOR.getErrorMsg());
    this.errorCode = ErrorCode.INVALID_LOGIC_OPERATOR;
  }

  public UnknownOperatorException(String message) {
    super(message);
  }
}
