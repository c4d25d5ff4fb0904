package com.dortavik.prime.tracking.pilot.common.enums.planning;

/** sortPriority: order of trips in lists, running trips first and closed ones last. */
public enum TripStatus {
  CLOSED(5),
  RUNNING(1),
  PLACED(2),
  PLANNED(3),
  UNPLANNED(4);

  private final int sortPriority;

  TripStatus(int sortPriority) {
    this.sortPriority = sortPriority;
  }

  public int getSortPriority() {
    return sortPriority;
  }
}
