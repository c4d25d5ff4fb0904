package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

public enum VehiclePositionWrtNode {
  Pending,
  At,
  Passed;

  /**
   * Only the actual in and out timestamps are used, and vnt must not be null. An out time with no
   * in time still counts as Passed.
   */
  public static VehiclePositionWrtNode getPostion(VehicleNodeTracking vnt) {
    if (vnt.getActualInTimestamp() == null && vnt.getActualOutTimestamp() == null) {
      return Pending;
    } else if (vnt.getActualInTimestamp() != null && vnt.getActualOutTimestamp() == null) {
      return At;
    } else if (vnt.getActualInTimestamp() != null && vnt.getActualOutTimestamp() != null) {
      return Passed;
    } else if (vnt.getActualInTimestamp() == null && vnt.getActualOutTimestamp() != null) {
      // Out marked without an earlier in: treated as passed
      return Passed;
    }
    // All combinations are covered above; this point is not reached
    return Passed;
  }
}
