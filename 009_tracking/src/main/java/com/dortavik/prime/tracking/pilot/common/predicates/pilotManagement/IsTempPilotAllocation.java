/*
 * Tests whether an update newly adds a temporary pilot: some id in the update set must be absent
 * from the existing set and be marked temporary in the isTemp map.
 */
package com.dortavik.prime.tracking.pilot.common.predicates.pilotManagement;

import com.dortavik.prime.tracking.pilot.common.pojo.AllocationValidationContext;
import com.dortavik.prime.tracking.pilot.common.pojo.PilotManagementPermissionValidationContext;

import java.util.function.Predicate;

public class IsTempPilotAllocation implements Predicate<PilotManagementPermissionValidationContext> {

  @Override
  public boolean test(PilotManagementPermissionValidationContext context) {
    AllocationValidationContext allocationValidationContext =
        (AllocationValidationContext) context;
    return allocationValidationContext.getUpdatePilotIdSet().stream()
        .anyMatch(id -> !allocationValidationContext.getExistingPilotIdSet().contains(id)
            && Boolean.TRUE.equals(allocationValidationContext.getIsTempMap().get(id)));
  }
}
