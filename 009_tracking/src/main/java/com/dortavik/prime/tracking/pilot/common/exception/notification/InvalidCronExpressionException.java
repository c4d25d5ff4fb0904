/*
 * Checked exception whose error code is INVALID_CRON_EXPRESSION in every case, with the code's
 * default text unless a message is given.
 */
package com.dortavik.prime.tracking.pilot.common.exception.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.ErrorCode;

public class InvalidCronExpressionException extends Exception {
  public ErrorCode errorCode = ErrorCode.INVALID_CRON_EXPRESSION;

  public InvalidCronExpressionException() {
    super(ErrorCode.INVALID_CRON_EXPRESSION.getErrorMsg());
  }

  public InvalidCronExpressionException(String message) {
    super(message);
  }
}
