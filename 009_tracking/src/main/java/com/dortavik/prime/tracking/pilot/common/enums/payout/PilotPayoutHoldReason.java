/*
 * Payout hold reasons, each with a fixed description read through getReasonDescription.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

/**
 * reasonDescription is the sentence form of the name.
 */
public enum PilotPayoutHoldReason {
  BANK_UNABLE_TO_ACCEPT_PAYMENT("Bank unable to accept payment");

  private final String reasonDescription;

  PilotPayoutHoldReason(String reasonDescription) {
    this.reasonDescription = reasonDescription;
  }

  /**
   * Returns the description, not the code; use name() for the constant identifier.
   */
  public String getReasonDescription() {
    return reasonDescription;
  }
}
