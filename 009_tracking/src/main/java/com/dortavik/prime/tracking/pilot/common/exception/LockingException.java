/*
 * Unchecked exception that carries an optional integer application error code beside its message.
 * It can be built directly or through the nested builder, whose build step always goes through the
 * two-argument constructor. The error message is kept in its own field as well as in the
 * superclass message, so the two can diverge once a setter is used.
 */
package com.dortavik.prime.tracking.pilot.common.exception;

public class LockingException extends RuntimeException {

  private Integer appErrorCode;
  private String errorMessage;

  public LockingException(Integer appErrorCode, String errorMessage) {
    super(errorMessage);
    this.appErrorCode = appErrorCode;
    this.errorMessage = errorMessage;
  }

  /**
   * Leaves appErrorCode null, so callers reading the code must handle a missing value.
   */
  public LockingException(String errorMessage) {
    super(errorMessage);
    this.errorMessage = errorMessage;
  }

  public static LockingExceptionBuilder builder() {
    return new LockingExceptionBuilder();
  }

  public Integer getAppErrorCode() {
    return this.appErrorCode;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  public void setAppErrorCode(final Integer appErrorCode) {
    this.appErrorCode = appErrorCode;
  }

  /**
   * Changes only the field read by getErrorMessage; getMessage keeps the text passed to the
   * constructor.
   */
  public void setErrorMessage(final String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public static class LockingExceptionBuilder {

    private Integer appErrorCode;
    private String errorMessage;

    LockingExceptionBuilder() {
    }

    public LockingExceptionBuilder appErrorCode(final Integer appErrorCode) {
      this.appErrorCode = appErrorCode;
      return this;
    }

    public LockingExceptionBuilder errorMessage(final String errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    /**
     * Any builder field never set is passed on as null, e.g. only errorMessage set gives a null
     * appErrorCode.
     */
    public LockingException build() {
      return new LockingException(this.appErrorCode, this.errorMessage);
    }

    public String toString() {
      return "LockingException.LockingExceptionBuilder(appErrorCode=" + this.appErrorCode + ", errorMessage=" + this.errorMessage
          + ")";
    }
  }
}
