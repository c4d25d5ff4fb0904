/*
 * Names twelve document kinds, each paired with a fixed display label. Callers choose between the
 * constant's own name() and that label, depending on which they need.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot;

public enum AssetType {
  NPA("National Permit Part A"),
  NPB("National Permit Part B"),
  NP("National Permit"),
  NPS("National Permit Part (Screenshot)"),
  INSURANCE("Insurance"),
  MOTOR_VEHICLE_TAX("Motor Vehicle Tax"),
  RC("Registration Certificate"),
  RCS("Registration Certificate (Screenshot)"),
  PUC("Pollution Certificate"),
  FITNESS_CERTIFICATE("Fitness Certificate"),
  GOI("Govt CMVR document, 1989"),
  GOI_DOUBLE_DRIVER("Govt CMVR Double Driver Amendment"),
;
  private final String name;

  AssetType(String name) {
    this.name = name;
  }

  /**
   * Returns the label, e.g. "Registration Certificate" for RC; Enum.name() still gives the short
   * identifier RC.
   */
  public String getName() {
    return this.name;
  }
}
