package com.dortavik.prime.tracking.pilot.common.enums.continuum;

/**
 * @apiNote NOTE: DON'T CHANGE THE PRIORITY OF EXISTING INTERVAL TYPES.
 * THIS WILL MESS UP ALL THE EXISTING DATA. ONLY ADD NEW INTERVAL TYPES AT THE END.
 */
public enum PCIntervalType {
  /**
   * Priorities are unique and fall with declaration order, from 15 here to -4 for ACTIVE.
   * IN_ACTIVE uses 8 while the other operational types before UNKNOWN use odd values.
   */
  ACTIVITY(false, 15, true, false),
  AWAY_REST(false, 13, true, false),
  ACTIVITY_WAIT(false, 11, false, false),
  DUTY(false, 9, true, false),
  IN_ACTIVE(false, 8, false, false),
  LEAVE(false, 7, true, false),
  POST_DUTY_HOME_REST(false, 5, true, false),
  PENALTY(false, 3, true, false),
  /**
   * Only type with removeIfHanging set.
   */
  DUTY_NOT_GIVEN(false, 1, false, true),
  UNKNOWN(false, -1, false, false),

  /**
   * NOTE: following three are non-operational intervals as they are not responsible for driver's cycle/business status, hence have priority
   * less than 1. They are here just to tag the pilot_continuum interval like to figure out the node is home node having on-boarding scheduled
   * duty/ registered pilot drove or pilot availability.
   */
  HOME_NODE(true, -2, false, false),
  /**
   * Tag intervals take priorities below UNKNOWN's -1, so every operational type outranks them.
   */
  ON_BOARDING_TYPE(true, -3, false, false),
  ACTIVE(true, -4, false, false),
  ;

  private final boolean tagInterval;
  private final int priority;
  private final boolean strongId;
  private final boolean removeIfHanging;

  /**
   * Arguments are positional in the order tagInterval, priority, strongId, removeIfHanging, so
   * swapping two booleans still compiles.
   */
  PCIntervalType(
      final boolean tagInterval, final int priority, final boolean strongId, final boolean removeIfHanging) {
    this.tagInterval = tagInterval;
    this.priority = priority;
    this.strongId = strongId;
    this.removeIfHanging = removeIfHanging;
  }

  public boolean isTagInterval() {
    return tagInterval;
  }

  public int getPriority() {
    return priority;
  }

  public boolean isStrongId() {
    return strongId;
  }

  public boolean isRemoveIfHanging() {
    return removeIfHanging;
  }
}
