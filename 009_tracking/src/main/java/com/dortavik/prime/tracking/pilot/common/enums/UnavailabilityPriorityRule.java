package com.dortavik.prime.tracking.pilot.common.enums;

public enum UnavailabilityPriorityRule {
  RULE_A,
  RULE_B,
  RULE_C,
  RULE_D
}
