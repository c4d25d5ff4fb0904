/*
 * Checked exception for an unknown logic keyword; only the no-argument constructor sets errorCode,
 * and the message constructor leaves it null.
 */
package com.dortavik.prime.tracking.pilot.common.exception.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.ErrorCode;

public class UnknownKeywordException extends Exception {
  public ErrorCode errorCode;

  public UnknownKeywordException() {
    super(ErrorCode.INVALID_LOGIC_KEYWORD.getErrorMsg());
    this.errorCode = ErrorCode.INVALID_LOGIC_KEYWORD;
  }

  public UnknownKeywordException(String message) {
    super(message);
  }
}
