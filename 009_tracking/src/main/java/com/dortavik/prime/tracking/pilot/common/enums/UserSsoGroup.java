package com.dortavik.prime.tracking.pilot.common.enums;

/**
 * The SSO group name, equal to the constant name. topologicalOrder ranks groups when a user is in
 * several: the lowest wins; UNKNOWN ranks last.
 */
public enum UserSsoGroup {
  UNKNOWN("UNKNOWN", Integer.MAX_VALUE);

  private final String group;
  private final Integer topologicalOrder;

  UserSsoGroup(String group, Integer topologicalOrder) {
    this.group = group;
    this.topologicalOrder = topologicalOrder;
  }

  public String getGroup() {
    return group;
  }

  public Integer getTopologicalOrder() {
    return topologicalOrder;
  }
}
