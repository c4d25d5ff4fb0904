package com.dortavik.prime.tracking.pilot.common.enums;

import com.dortavik.athena.utility.enums.DrivingBehavior;

public enum MeasuredEntityType {
  OVER_SPEEDING,
  VOLATILITY,
  VEHICLE_IDLING,
  HARSH_BRAKING;

  /** The entity of the same name as the behaviour, or null for a behaviour not measured here. */
  public static MeasuredEntityType getByDrivingBehaviour(DrivingBehavior drivingBehavior) {
    if (drivingBehavior == null) {
      return null;
    }
    for (MeasuredEntityType type : values()) {
      if (type.name().equals(drivingBehavior.name())) {
        return type;
      }
    }
    return null;
  }
}
