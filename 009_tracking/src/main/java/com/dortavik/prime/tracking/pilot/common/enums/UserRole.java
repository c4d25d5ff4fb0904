package com.dortavik.prime.tracking.pilot.common.enums;

/**
 * Role of a user; the code is the value of the user table's integer role column. No caller states
 * the codes: PILOT 1, PSE 2 and OTHERS 0 were chosen when the enum was rebuilt.
 */
public enum UserRole {
  PILOT(1),
  PSE(2),
  OTHERS(0);

  private final int role;

  UserRole(int role) {
    this.role = role;
  }

  public int getRole() {
    return role;
  }

  /** The role code, boxed, for comparison with User.getRole(). */
  public Integer getValue() {
    return role;
  }
}
