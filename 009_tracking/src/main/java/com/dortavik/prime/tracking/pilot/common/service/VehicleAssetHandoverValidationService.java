/*
 * Contract of boolean checks that gate handover actions. They cover whether a handover may be
 * created or updated, whether the previous one is complete, and whether a pilot activity
 * qualifies. They also check whether handover is enabled at a location or hub, and whether the
 * acting person is the right one. Several checks both return a boolean and declare
 * InvalidActionException, so callers must handle a false result and a thrown rejection as two
 * distinct outcomes.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverItem;

import java.util.List;

public interface VehicleAssetHandoverValidationService {

  boolean validateCreateHandover(VehicleAssetHandover handover) throws InvalidActionException;

  /**
   * The current handover, the stored one being updated, its items, the target status and the
   * acting user id are all passed in, so the check itself needs no further lookups for these
   * values.
   */
  boolean validateUpdateHandover(VehicleAssetHandover handover,
      VehicleAssetHandover toUpdateHandover,
      List<VehicleAssetHandoverItem> items,
      VehicleAssetHandoverStatus handoverStatus,
      Long createdByid) throws InvalidActionException;

  boolean isLastHandoverComplete(VehicleAssetHandover handover, Long vntId);

  /**
   * isSkipped is a Boolean wrapper, so callers may pass null.
   */
  boolean isEligibleForHandover(PilotActivity plannedActivity,
      List<PilotActivityPlan> plannedAssignments, Boolean isSkipped, List<Long> vehicleNodeTrackingIds);

  /**
   * The two overloads identify the place differently: one by a numeric location id plus its node
   * type, the other by a hub id string.
   */
  boolean isHandoverEnabled(Long locationId, NodeType node);

  boolean isHandoverEnabled(String hubId);

  boolean isRightPersonForHandover(String hubId, Long handoverBy);

  boolean checkHandoverInitiatedForThisActivity(PilotActivity pilotActivity,
      Long pilotId, PilotDutyActionType pilotDutyActionType,
      VehicleAssetHandover vehicleAssetHandover);

  boolean checkIfHandoverCompleted(PilotActivity pilotActivity, Long pilotId,
      PilotDutyActionType pilotDutyActionType);

  /**
   * isActive is supplied by the caller rather than looked up by vnt id.
   */
  boolean isP2PInitiationAllowedAtVnt(Long vntId, boolean isActive) throws InvalidActionException;

  boolean checkIfPilotFreezeCase(PilotActivity pilotActivity, PilotActivity initiatedActivity,
      List<Long> vehicleNodeTrackingIds);
}
