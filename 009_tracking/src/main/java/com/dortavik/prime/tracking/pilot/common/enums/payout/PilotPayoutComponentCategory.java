/*
 * Sorts payout component categories into those whose amounts add to a payout (basic earning,
 * arrears, allowance, refund) and those taken off it (penalty, deduction).
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum PilotPayoutComponentCategory {
  BASIC_EARNING(true), PENALTY(false), ARREARS(true), DEDUCTION(false), ALLOWANCE(
      true), REFUND(true);

  private boolean addComponent;

  PilotPayoutComponentCategory(final boolean addComponent) {
    this.addComponent = addComponent;
  }

  /**
   * Negation of the single flag, so each category is exactly one of addition or deduction, never
   * both.
   */
  public boolean isDeduction() {
    return !this.addComponent;
  }

  public boolean isAddition() {
    return this.addComponent;
  }

  public boolean isAddComponent() {
    return this.addComponent;
  }
}
