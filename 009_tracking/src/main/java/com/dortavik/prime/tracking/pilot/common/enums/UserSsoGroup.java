package com.dortavik.prime.tracking.pilot.common.enums;

/**
 * The SSO group name, equal to the constant name.
 */
public enum UserSsoGroup {
  UNKNOWN("UNKNOWN");

  private final String group;

  UserSsoGroup(String group) {
    this.group = group;
  }

  public String getGroup() {
    return group;
  }
}
