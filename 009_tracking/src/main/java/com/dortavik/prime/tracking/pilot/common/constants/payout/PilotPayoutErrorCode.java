package com.dortavik.prime.tracking.pilot.common.constants.payout;

/**
 * Outcome of a payout status change request. The message is put in front of "Status updated :"
 * in the answer, and callers find successful rows by the NO_ERROR message, so each message must
 * be distinct and none may contain another.
 */
public enum PilotPayoutErrorCode {
  NO_ERROR("Success. "),
  DUPLICATE_APPROVAL_REQUEST("Payout is already in the requested status. "),
  INVALID_APPROVAL_REQUEST("Requested status change is not allowed. "),
  UNKNOWN_ERROR("Unknown error while changing the payout status. ");

  private final String errorMsg;

  PilotPayoutErrorCode(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  public String getErrorMsg() {
    return errorMsg;
  }
}
