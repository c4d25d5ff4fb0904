package com.dortavik.prime.tracking.pilot.common.enums.notification;

/**
 * Errors of the notification engine; the message is the sentence form of the name.
 */
public enum ErrorCode {
  INVALID_LOGIC_KEYWORD("Invalid logic keyword"),
  SQL_LOGIC_ERROR("Sql logic error"),
  INVALID_LOGIC_OPERATOR("Invalid logic operator"),
  DEVICE_NOT_FOUND("Device not found"),
  INVALID_CRON_EXPRESSION("Invalid cron expression");

  private final String errorMsg;

  ErrorCode(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  public String getErrorMsg() {
    return errorMsg;
  }
}
