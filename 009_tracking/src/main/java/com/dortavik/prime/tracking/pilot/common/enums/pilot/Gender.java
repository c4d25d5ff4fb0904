/*
 * Pilot gender, with a lookup from free text that ignores case.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot;

public enum Gender {
  MALE("MALE"),
  FEMALE("FEMALE");

  private final String gender;

  Gender(String gender) {
    this.gender = gender;
  }

  public String getGender() {
    return gender;
  }

  /**
   * Case-insensitive match on getGender(); null when nothing matches.
   */
  public static Gender getEnumByName(String name) {
    // A null name matches nothing, because equalsIgnoreCase(null) is false, so the loop ends and
    // null is returned.
    for (Gender e : values()) {
      if (e.getGender().equalsIgnoreCase(name)) {
        return e;
      }
    }
    return null;
  }
}
