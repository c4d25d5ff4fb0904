/*
 * Tests whether a pilot-management update removes any pilot. It casts the shared context to the
 * allocation form and returns true when some existing pilot id is missing from the update set.
 */
package com.dortavik.prime.tracking.pilot.common.predicates.pilotManagement;

import com.dortavik.prime.tracking.pilot.common.pojo.AllocationValidationContext;
import com.dortavik.prime.tracking.pilot.common.pojo.PilotManagementPermissionValidationContext;

import java.util.function.Predicate;

public class IsDeallocation implements Predicate<PilotManagementPermissionValidationContext> {

  @Override
  public boolean test(PilotManagementPermissionValidationContext context) {
    // The cast throws ClassCastException if a context of another subtype is passed.
    AllocationValidationContext allocationValidationContext =
        (AllocationValidationContext) context;
    return allocationValidationContext.getExistingPilotIdSet().stream()
        .anyMatch(id -> !allocationValidationContext.getUpdatePilotIdSet().contains(id));
  }
}
