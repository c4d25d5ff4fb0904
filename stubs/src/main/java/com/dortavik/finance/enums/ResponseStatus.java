// Stand-in for the maker's finance library: error codes of finance answers (only the members this project calls).
package com.dortavik.finance.enums;

public enum ResponseStatus {
  BAD_REQUEST(400, "Bad request"),
  NOT_FOUND(404, "Not found"),
  INTERNAL_ERROR(500, "Internal error");

  private final Integer errorCode;
  private final String errorMessage;

  ResponseStatus(Integer errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  public Integer getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
