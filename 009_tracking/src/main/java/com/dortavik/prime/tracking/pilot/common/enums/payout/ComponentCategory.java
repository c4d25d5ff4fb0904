package com.dortavik.prime.tracking.pilot.common.enums.payout;

/**
 * addComponent: whether a component of this category adds to the payout (true) or is taken off
 * it (false). calculationPriority: order in which categories are computed and listed, earnings
 * before deductions.
 */
public enum ComponentCategory {
  BASIC_EARNING(true, 1),
  ARREARS(true, 2),
  PENALTY(false, 5),
  DEDUCTION(false, 6),
  REFUND(true, 4),
  ALLOWANCE(true, 3);

  private final boolean addComponent;
  private final int calculationPriority;

  ComponentCategory(boolean addComponent, int calculationPriority) {
    this.addComponent = addComponent;
    this.calculationPriority = calculationPriority;
  }

  public boolean isAddComponent() {
    return addComponent;
  }

  public int getCalculationPriority() {
    return calculationPriority;
  }
}
