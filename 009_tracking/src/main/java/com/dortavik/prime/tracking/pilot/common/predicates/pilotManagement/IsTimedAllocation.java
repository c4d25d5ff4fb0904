/*
 * Decides whether a vehicle is past the point for manual allocation. It returns true when the
 * vehicle is already in, or when the ETD minus the manual allocation buffer falls before now.
 */
package com.dortavik.prime.tracking.pilot.common.predicates.pilotManagement;

import com.dortavik.prime.tracking.pilot.common.pojo.PilotManagementPermissionValidationContext;
import com.dortavik.prime.tracking.pilot.common.pojo.TimedAllocationValidationContext;

import java.util.function.Predicate;

public class IsTimedAllocation implements Predicate<PilotManagementPermissionValidationContext> {

  @Override
  public boolean test(PilotManagementPermissionValidationContext context) {
    TimedAllocationValidationContext timedAllocationValidationContext =
        (TimedAllocationValidationContext) context;
    // A null vehicleIn counts as false; for example, an ETD of 10:00 with a 30-minute buffer gives
    // 9:30, so at 9:45 the result is true.
    return Boolean.TRUE.equals(timedAllocationValidationContext.getVehicleIn())
        || timedAllocationValidationContext.getVehicleEtd()
        .minus(timedAllocationValidationContext.getManualAllocationBuffer())
        .isBefore(timedAllocationValidationContext.getNow());
  }
}
