/*
 * Incentive subtypes, each optionally bound to an activity type, a pilot role and an on- or
 * off-vehicle flag. The four base-payout constants leave all three null. getByRole maps a role and
 * vehicle state to one of the four trip or dry-run subtypes, and the getters expose the stored
 * triple.
 */
package com.dortavik.prime.tracking.pilot.common.enums.incentive;

import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum IncentiveSubType {
  // Base Payout
  BASE_RATE(null, null, null),

  MAX_VALUE(null, null, null),

  MIN_DIST(null, null, null),

  MIN_CYCLE(null, null, null),

  // Trip: On Vehicle DD
  TRIP_DD(ActivityType.TRIP, PilotRole.DOUBLE_DRIVER, true),

  // Trip: On Vehicle SD
  TRIP_SD(ActivityType.TRIP, PilotRole.PRIMARY, true),

  // Dry Run : On Vehicle SD
  DR_WI_V(ActivityType.DRY_RUN, PilotRole.PRIMARY, true),

  // Dry Run : Off Vehicle SD
  DR_WO_V(ActivityType.DRY_RUN, PilotRole.PRIMARY, false);

  private static final Logger log = LoggerFactory.getLogger(IncentiveSubType.class);

  private final ActivityType activityType;

  private final PilotRole pilotRole;

  /**
   * Boxed so the base-payout constants can hold null, so unboxing getVehicle for them throws
   * NullPointerException.
   */
  private final Boolean vehicle;

  IncentiveSubType(
      final ActivityType activityType, final PilotRole pilotRole, final Boolean vehicle) {
    this.activityType = activityType;
    this.pilotRole = pilotRole;
    this.vehicle = vehicle;
  }

  /**
   * Off vehicle, the role is ignored and DR_WO_V is returned, even for a null role. On vehicle,
   * DOUBLE_DRIVER gives TRIP_DD, PRIMARY gives TRIP_SD and DRY_RUN gives DR_WI_V. Any other role
   * is logged as an error and also gets DR_WI_V, while a null role throws NullPointerException at
   * the switch.
   */
  public static IncentiveSubType getByRole(final PilotRole role, final boolean onVehicle) {
    if (onVehicle) {
      switch (role) {
        case DOUBLE_DRIVER:
          return IncentiveSubType.TRIP_DD;
        case PRIMARY:
          return IncentiveSubType.TRIP_SD;
        case DRY_RUN:
          return IncentiveSubType.DR_WI_V;
        default:
          log.error("Incentive subtype not defined for role:{}", role);
          return IncentiveSubType.DR_WI_V;
      }
    } else {
      return IncentiveSubType.DR_WO_V;
    }
  }

  public ActivityType getActivityType() {
    return activityType;
  }

  public PilotRole getPilotRole() {
    return pilotRole;
  }

  public Boolean getVehicle() {
    return vehicle;
  }
}
