package com.dortavik.prime.tracking.pilot.common.enums;

import com.dortavik.prime.tracking.pilot.common.pojo.PilotManagementPermissionValidationContext;
import com.dortavik.prime.tracking.pilot.common.predicates.pilotManagement.IsAllocation;
import com.dortavik.prime.tracking.pilot.common.predicates.pilotManagement.IsDeallocation;
import com.dortavik.prime.tracking.pilot.common.predicates.pilotManagement.IsTempPilotAllocation;
import com.dortavik.prime.tracking.pilot.common.predicates.pilotManagement.IsTimedAllocation;
import java.util.function.Predicate;

/**
 * Actions on the pilot management panel that need a permission. requiresPermission tells whether
 * the requested change is such an action (a timed allocation needs it when the vehicle is neither
 * in nor within the allocation buffer of its ETD). The user's permissions are in the context's
 * metadata (built from getPermissionEnums and getDefaultPermission per SSO group and hub).
 * Defaults: allocation and deallocation are allowed; allocating a temp pilot and allocating
 * outside the ETD buffer are not, unless configured for the group and hub.
 */
public enum PilotManagementPermission {
  TEMP_PILOT_ALLOCATION(new IsTempPilotAllocation(),
      PilotManagementPermissionEnums.TEMP_PILOT_ALLOCATION_PERMISSION, false),
  ALLOCATION(new IsAllocation(), PilotManagementPermissionEnums.ALLOCATION_PERMISSION, true),
  DE_ALLOCATION(new IsDeallocation(), PilotManagementPermissionEnums.DE_ALLOCATION_PERMISSION,
      true),
  TIMED_ALLOCATION(new IsTimedAllocation().negate(),
      PilotManagementPermissionEnums.TIMED_ALLOCATION_PERMISSION, false);

  private final Predicate<PilotManagementPermissionValidationContext> requiresPermission;
  private final PilotManagementPermissionEnums permissionEnums;
  private final boolean defaultPermission;

  PilotManagementPermission(
      Predicate<PilotManagementPermissionValidationContext> requiresPermission,
      PilotManagementPermissionEnums permissionEnums, boolean defaultPermission) {
    this.requiresPermission = requiresPermission;
    this.permissionEnums = permissionEnums;
    this.defaultPermission = defaultPermission;
  }

  public PilotManagementPermissionEnums getPermissionEnums() {
    return permissionEnums;
  }

  public boolean getDefaultPermission() {
    return defaultPermission;
  }

  /**
   * True when the change does not need this permission, or the user has it. A permission missing
   * from the metadata's map counts as the default.
   */
  public boolean validate(PilotManagementPermissionValidationContext context) {
    if (!requiresPermission.test(context)) {
      return true;
    }
    Boolean permitted = context.getMetadata() == null
        || context.getMetadata().getPermissionMap() == null
        ? null : context.getMetadata().getPermissionMap().get(this);
    return permitted != null ? permitted : defaultPermission;
  }
}
