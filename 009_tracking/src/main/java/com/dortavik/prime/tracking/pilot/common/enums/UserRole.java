package com.dortavik.prime.tracking.pilot.common.enums;

/**
 * Role of a user; the code is the value of the user table's integer role column. The callers that
 * query the column with a literal give pilots 2 and PSEs 12; no caller states a code for OTHERS.
 */
public enum UserRole {
  PILOT(2),
  PSE(12),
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
