/*
 * Tests whether a pilot-management update adds any pilot. It casts the shared context to the
 * allocation form and returns true when some id in the update set is missing from the existing
 * set.
 */
package com.dortavik.prime.tracking.pilot.common.predicates.pilotManagement;

import com.dortavik.prime.tracking.pilot.common.pojo.AllocationValidationContext;
import com.dortavik.prime.tracking.pilot.common.pojo.PilotManagementPermissionValidationContext;

import java.util.function.Predicate;

public class IsAllocation implements Predicate<PilotManagementPermissionValidationContext> {

  @Override
  public boolean test(PilotManagementPermissionValidationContext context) {
    // The cast throws ClassCastException if a context of another subtype is passed.
    AllocationValidationContext allocationValidationContext =
        (AllocationValidationContext) context;
    return allocationValidationContext.getUpdatePilotIdSet().stream()
        .anyMatch(id -> !allocationValidationContext.getExistingPilotIdSet().contains(id));
  }
}
