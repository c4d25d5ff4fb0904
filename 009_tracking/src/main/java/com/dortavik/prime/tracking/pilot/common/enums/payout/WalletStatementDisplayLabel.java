/*
 * Fixed labels used in a pilot's wallet statement. Each constant carries its display text, so
 * callers should read getLabelName() rather than name() to get readable wording.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

/**
 * labelName is the sentence form of the name.
 */
public enum WalletStatementDisplayLabel {
  ADVANCE("Advance"),
  APPROVED("Approved"),
  APPROVAL_PENDING("Approval pending"),
  PAYABLE_TO_DORTAVIK("Payable to dortavik"),
  PAYABLE_FROM_DORTAVIK("Payable from dortavik"),
  DUTY_ID("Duty id"),
  TXN_ID("Txn id"),
  PENDING("Pending"),
  DEFAULT_TYPE("Default type"),
  CASH_LABEL("Cash label");

  /**
   * Set once in the constructor and never changed.
   */
  private final String labelName;

  WalletStatementDisplayLabel(String labelName) {
    this.labelName = labelName;
  }

  public String getLabelName() {
    return labelName;
  }
}
