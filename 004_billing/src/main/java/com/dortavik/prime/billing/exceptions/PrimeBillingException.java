/*
 * Unchecked billing error carrying an application error code and message, both with generated
 * getters and setters; the message also becomes the exception's own message.
 */
package com.dortavik.prime.billing.exceptions;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PrimeBillingException extends RuntimeException {

  private Integer appErrorCode;
  private String appErrorMessage;

  @Builder
  public PrimeBillingException(Integer appErrorCode, String appErrorMessage) {
    super(appErrorMessage);
    this.appErrorCode = appErrorCode;
    this.appErrorMessage = appErrorMessage;
  }

  /**
   * Leaves appErrorCode null.
   */
  public PrimeBillingException(String appErrorMessage) {
    super(appErrorMessage);
    this.appErrorMessage = appErrorMessage;
  }
}
