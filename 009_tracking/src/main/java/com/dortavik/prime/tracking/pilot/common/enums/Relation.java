/*
 * Family relations, each holding its own name as its string, looked up by getEnumByName ignoring
 * case.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum Relation {
  SON("SON"),
  DAUGHTER("DAUGHTER"),
  WIFE("WIFE"),
  SPOUSE("SPOUSE"),
  SELF("SELF");

  private final String relation;

  Relation(String relation) {
    this.relation = relation;
  }

  public String getRelation() {
    return relation;
  }

  /**
   * Case-insensitive match on getRelation(); null when nothing matches.
   */
  public static Relation getEnumByName(String name) {
    for (Relation e : values()) {
      // equalsIgnoreCase returns false for a null argument, so a null name falls through to return
      // null; "wife" matches WIFE.
      if (e.getRelation().equalsIgnoreCase(name)) {
        return e;
      }
    }
    return null;
  }
}
