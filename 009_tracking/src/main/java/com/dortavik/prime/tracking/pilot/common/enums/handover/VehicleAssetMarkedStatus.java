package com.dortavik.prime.tracking.pilot.common.enums.handover;

public enum VehicleAssetMarkedStatus {

  /**
   * Statuses are compared by their rank; a higher rank is a better status.
   */
  PRESENT(2),
  PRESENT_CHALLAN(1),
  ABSENT(-1),
  /**
   * RECHECK(0) outranks ABSENT(-1) despite declaration order.
   */
  RECHECK(0)
  ;

  private Integer rank;

  private VehicleAssetMarkedStatus(Integer pRank) {
    this.rank = pRank;
  }

  /**
   * Strict comparison, so equal ranks return false; a null argument throws NullPointerException.
   */
  public boolean isBetterThan(VehicleAssetMarkedStatus other) {
    return this.rank > other.rank;
  }
}
