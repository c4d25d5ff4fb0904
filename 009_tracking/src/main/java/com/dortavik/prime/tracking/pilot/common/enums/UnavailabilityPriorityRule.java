package com.dortavik.prime.tracking.pilot.common.enums;

/**
 * Rules that order pending leave requests for smart approval. A higher precedence order weighs
 * more (a boolean rule adds 2^order to the score).
 */
public enum UnavailabilityPriorityRule {
  RULE_A(4, "No leave applied in the current month"),
  RULE_B(3, "No leave applied in the past 21 days"),
  RULE_C(2, "Total leave duration"),
  RULE_D(1, "Leave application time (first come, first served)");

  private final Integer precedenceOrder;
  private final String rule;

  UnavailabilityPriorityRule(Integer precedenceOrder, String rule) {
    this.precedenceOrder = precedenceOrder;
    this.rule = rule;
  }

  public Integer getPrecedenceOrder() {
    return precedenceOrder;
  }

  public String getRule() {
    return rule;
  }
}
